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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The jobs of the Audio297259 screen, opened from the home screen as a user would. */
@RunWith(RobolectricTestRunner.class)
public class Audio297259Test {
    private AppHost host;
    private Audio297259 screen;

    @Before
    public void setUp() {
        host = new AppHost();
        ActivityController<Audio297259> controller = host.open(R.string.Audio297259_activity_title);
        screen = controller.get();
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

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    @Test
    public void theTracksPlayAndTheControlsFollowTheService() {
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Sholawat Nada 2", ((AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(1)).title);
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));

        list().findViewHolderForAdapterPosition(1).itemView.performClick();
        host.settle();
        assertTrue(host.audioService.isPlaying());
        assertEquals("Sholawat Nada 2", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_total));
        assertEquals(AppHost.TRACK_MILLIS, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Sholawat Nada 2", host.audioService.getCurrentItem().title);

        click(R.id.prev);
        assertEquals("Sholawat Nada 1", host.audioService.getCurrentItem().title);
        click(R.id.next);
        assertEquals("Sholawat Nada 2", host.audioService.getCurrentItem().title);

        click(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
    }

    @Test
    public void shareAndStopFromTheMenu() {
        list().findViewHolderForAdapterPosition(0).itemView.performClick();
        host.settle();

        menu(R.id.share);
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Sholawat Nada 1"), shared.getStringExtra(Intent.EXTRA_TEXT));

        menu(R.id.stop);
        assertTrue(host.audioService.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals("", text(R.id.track_title));
    }
}
