package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the Audio376383 screen, opened from the home screen as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Audio376383Test {
    private AppHost host;
    private Audio376383 screen;

    @Before
    public void setUp() {
        host = new AppHost();
        screen = host.<Audio376383>open(R.string.Audio376383_activity_title).get();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void tapRow(int position) {
        list().scrollToPosition(position);
        host.settle();
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        host.settle();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollowTheService() {
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));

        tapRow(1);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Sholawat Nada 2", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(AppHost.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Sholawat Nada 2", host.audioService.getCurrentItem().title);

        click(R.id.next);
        assertEquals("Sholawat Unduhan", host.audioService.getCurrentItem().title);
        click(R.id.prev);
        click(R.id.prev);
        assertEquals("Sholawat Nada 1", host.audioService.getCurrentItem().title);
    }

    @Test
    public void modesShareAndStop() {
        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

        tapRow(3);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());

        menu(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Radio Sholawat") + " " + screen.getString(R.string.stream_url),
                shared.getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.stop);
        assertTrue(host.audioService.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }
}
