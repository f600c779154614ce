/*
 * Drives every playlist screen from AppHost.screens() except Audio359484, with one test instance
 * per screen, through its playback controls and menu actions. Each parameter row gives a title
 * resource and a name. setUp opens the screen for that title from a fresh host. Each test then
 * taps rows, buttons and menu items, and checks both the screen's views and host.audioService. A
 * row tap is always followed by host.settle() before any check reads the service.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The jobs of the playlist screens beside Audio359484 (which Audio359484Test covers), each
 * through its own code, opened from the home screen as a user would.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistScreensTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>(AppHost.screens());
        // The filter matches on the name column, so screen[1] must stay the name. The list is
        // copied into an ArrayList first, so the removal never touches the collection
        // AppHost.screens() returned.
        screens.removeIf(screen -> screen[1].equals("Audio359484"));
        return screens;
    }

    private final int title;
    private AppHost host;
    private Activity screen;

    /**
     * The name only labels the test through the runner's "{1}" pattern, so only title is kept.
     */
    public PlaylistScreensTest(int title, String name) {
        this.title = title;
    }

    @Before
    public void setUp() {
        host = new AppHost();
        screen = host.open(title).get();
    }

    @Test
    public void aTappedTrackPlaysAndThePlayerControlsFollowTheService() {
        // Every screen under test lists four rows and shows the no_track text until a row is
        // tapped.
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(screen.getString(R.string.no_track), host.text(screen, R.id.track_title));

        host.row(screen, 1).performClick();
        host.settle();
        assertTrue(host.audioService.isPlaying());
        assertEquals("Sholawat Nada 2", host.text(screen, R.id.track_title));
        // Row 1 is the second track. Its total time reads 0:02, and one second of main-looper time
        // moves the current time to 0:01.
        assertEquals("0:02", host.text(screen, R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", host.text(screen, R.id.time_current));

        host.click(screen, R.id.pause);
        assertTrue(host.audioService.isPaused());
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        // Half a second of looper time while paused must flip the current-time view's visibility,
        // which is the blink the assertion message names.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals("the time blinks while paused", before, time.getVisibility());
        host.click(screen, R.id.play);
        assertTrue(host.audioService.isPlaying());

        // From the second track, next reaches the third. Two prevs from there land on the first,
        // so each prev steps back one track here.
        host.click(screen, R.id.next);
        assertEquals("Sholawat Unduhan", host.audioService.getCurrentItem().title);
        host.click(screen, R.id.prev);
        host.click(screen, R.id.prev);
        assertEquals("Sholawat Nada 1", host.audioService.getCurrentItem().title);
    }

    @Test
    public void modeButtonsShareAndStop() {
        // Row 0 is played first, so share has a current title to put into its text.
        host.row(screen, 0).performClick();
        host.settle();

        host.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        host.click(screen, R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());

        // Share must start an ACTION_SEND whose text is listening_to formatted with the playing
        // title. Stop must leave the service stopped and the play button visible again.
        host.menu(screen, R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Sholawat Nada 1"), shared.getStringExtra(Intent.EXTRA_TEXT));

        host.menu(screen, R.id.stop);
        assertTrue(host.audioService.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }
}
