/*
 * Exercises one playlist screen end to end through AppHost. Each test gets a fresh host, opens the
 * screen by tapping its title on the home screen, acts through views, menus and context menus, and
 * checks both the views and the shared AudioService. Every action goes through the host's settle,
 * so started services and posted work have run before any assertion. The expected titles and
 * counts rest on the screen's playlist expanding to five rows, with "Sholawat 2" at row 1 and
 * "Sholawat 3" at row 2.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The jobs of the Audio359484 screen, opened from the home screen as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Audio359484Test {
    private AppHost host;
    private ActivityController<Audio359484> controller;
    private Audio359484 screen;

    @Before
    public void setUp() {
        // A new host per test clears the static state that a previous test's services left behind.
        host = new AppHost();
        controller = host.open(R.string.Audio359484_activity_title);
        screen = controller.get();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return host.text(screen, id);
    }

    private void click(int id) {
        host.click(screen, id);
    }

    private void menu(int id) {
        host.menu(screen, id);
    }

    /**
     * The click starts playback through the service, so settle must run before any view is
     * checked.
     */
    private void tapRow(int position) {
        host.row(screen, position).performClick();
        host.settle();
    }

    @Test
    public void theScreenShowsItsExpandedTracks() {
        assertEquals(5, list().getAdapter().getItemCount());
        // Opening the screen has already expanded and saved its playlist before this first check.
        assertEquals(PlaylistStatus.SAVED, Audio359484_PlaylistManager.readStatus(screen));
        assertEquals("Sholawat 3", ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(2)).title);
        // No track has played yet, so the title shows the placeholder.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollowTheService() {
        tapRow(1);

        assertTrue(host.audioService.isPlaying());
        assertEquals("Sholawat 2", text(R.id.track_title));
        // AppHost reports every track as 2000 ms, so TimeFormatter shows "0:02".
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(AppHost.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertTrue(list().findViewHolderForAdapterPosition(1).itemView.isActivated());
    }

    @Test
    public void playPausePreviousAndNext() {
        // Play with no track chosen starts at "Sholawat 1".
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Sholawat 1", host.audioService.getCurrentItem().title);

        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        View time = screen.findViewById(R.id.time_current);
        int before = time.getVisibility();
        // Half a second of main-looper time is enough for the paused time label to change its
        // visibility.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNotEquals("the time blinks while paused", before, time.getVisibility());

        click(R.id.next);
        assertEquals("Sholawat 2", host.audioService.getCurrentItem().title);
        // The second prev, taken from "Sholawat 1", reaches "Radio Sholawat".
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Radio Sholawat", host.audioService.getCurrentItem().title);
    }

    @Test
    public void draggingTheSeekBarSeeksTheTrack() {
        tapRow(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Sent as a user drag (fromUser true). 1500 ms shows as "0:01" because TimeFormatter drops
        // the part of a second.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.settle();

        assertTrue(host.audioService.getPosition() >= 1500);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossARestart() {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);

        // A full teardown followed by a fresh open checks that the modes come back without the
        // destroyed activity.
        controller.pause().stop().destroy();
        Audio359484 again = host.<Audio359484>open(R.string.Audio359484_activity_title).get();
        shadowOf(again).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so the check marks reflect the restored modes.
        again.onPrepareOptionsMenu(shadowOf(again).getOptionsMenu());
        MenuItem shuffleOn = shadowOf(again).getOptionsMenu().findItem(R.id.shuffle_mode_on);
        MenuItem repeatAll = shadowOf(again).getOptionsMenu().findItem(R.id.repeat_mode_all);
        assertTrue(shuffleOn.isChecked());
        assertTrue(repeatAll.isChecked());

        ((RecyclerView) again.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        host.settle();
        // The modes restored in the new screen must reach the service once a track is played from
        // it.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
    }

    @Test
    public void sharingTellsWhatIsPlayingAndATrack() {
        tapRow(1);
        menu(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Sholawat 2"), shared.getStringExtra(Intent.EXTRA_TEXT));

        // Group 4 is the share item in row 3's context menu; its text names the track and its
        // remote URL.
        host.contextMenu(screen, 3, 4);
        shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getString(R.string.listening_to, "Sholawat Unduhan " + screen.getString(R.string.remote_track_url)),
                shared.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgain() {
        Playlist before = Audio359484_PlaylistManager.getLoadedPlaylist();
        menu(R.id.refresh);

        Playlist after = Audio359484_PlaylistManager.getLoadedPlaylist();
        // Compared by identity, so refresh must load a new Playlist object rather than keep the
        // old one.
        assertTrue(after != before);
        assertEquals(PlaylistStatus.SAVED, Audio359484_PlaylistManager.readStatus(screen));
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void goToCurrentTrackStopAndUpFromTheMenu() {
        tapRow(0);
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        menu(R.id.stop);
        assertTrue(host.audioService.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Up leads back to the home screen.
        menu(android.R.id.home);
        // Up starts MainActivity and finishes this screen.
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aScreenRecreatedWhileFetchingAnAssetsTrackInfoStillShowsIt() {
        List<Runnable> fetches = new ArrayList<>();
        // The executor only collects tasks, and they are never run here, so the track-info lookup
        // started by context group 6 does not finish before the check.
        ShadowPausedAsyncTask.overrideExecutor(fetches::add);
        host.pick(screen, 0, 6);

        // Rotated before the tags arrive. Android reopens the managed "getting track info" dialog
        // (3) while the new screen's playlist still loads; Robolectric's recreate does not.
        screen = controller.recreate().get();
        screen.showDialog(3);
        host.settle();

        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        assertEquals("Sholawat 1", title.getText().toString());
    }
}
