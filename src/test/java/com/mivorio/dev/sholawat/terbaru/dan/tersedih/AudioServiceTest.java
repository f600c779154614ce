/*
 * Exercises the audio service through its start-command actions and follows what it reports
 * through local broadcasts, as a bound screen would. setUp collects every service broadcast into
 * one list, binds to the host's service, and gives it a playlist expanded from one screen's
 * resource arrays. send, states and last then drive commands and read that list back. Time moves
 * only when a test idles Robolectric's main looper, so queued broadcasts and the timed end of a
 * track run only then.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Drives AudioService as a screen does: bound, sent its actions, followed by its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the service's action, extra and broadcast names; it ends in a dot so names
     * are appended directly, e.g. PACKAGE + "broadcast.ERROR".
     */
    private static final String PACKAGE = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.";
    private static final int TRACK_MILLIS = AppHost.TRACK_MILLIS;

    private Application context;
    private AppHost host;
    private AudioService service;
    private Playlist playlist;
    /**
     * Every matching broadcast in arrival order; JUnit builds a new test instance per test method,
     * so each test starts with an empty list.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        host = new AppHost();
        context = host.app;
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(PACKAGE + "broadcast." + action);
        }
        // A filter with a category still matches broadcasts that carry none, and adding the
        // default category lets those that do carry it match too.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);

        Intent start = new Intent(PACKAGE + "audio.action.START", null, context, AudioService.class);
        // The binder is cast to ServiceBinder and its serviceRef read, so the tests call methods
        // on the very service instance the host created and bound.
        service = (AudioService) ((ServiceBinder) host.audioService.onBind(start)).serviceRef.get();

        // The path and owner are set on the expander before build, so the built playlist is the
        // Audio297251 one the service plays.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio297251/playlist_779293_688754_297251";
        expander.ownerClassName = PACKAGE + "Audio297251";
        playlist = expander.fromResources(context, R.array.Audio297251_track_files, R.array.Audio297251_track_titles,
                R.array.Audio297251_track_descriptions, R.array.Audio297251_track_types).build();
        service.setPlaylist(playlist);
    }

    /**
     * Delivers one command as the system would, with flags 0 and start id 1; -1 is passed as the
     * track index for commands that don't pick a track. The 20 ms of looper time lets posted work,
     * such as preparing and starting a track, finish before the test checks state.
     */
    private void send(String action, int trackIndex) {
        service.onStartCommand(new Intent(action, null, context, AudioService.class)
                .putExtra(PACKAGE + "extra.TRACK_INDEX", trackIndex), 0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    private List<String> states() {
        // LocalBroadcastManager hands broadcasts over on the main looper, so idling first makes
        // sure the newest ones are in the list.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATE_CHANGED")) {
                states.add(intent.getStringExtra(PACKAGE + "extra.STATE"));
            }
        }
        return states;
    }

    /**
     * Returns the newest broadcast with exactly that action by scanning backward; because it
     * throws when none exists, a bare call asserts that the broadcast was sent.
     */
    private Intent last(String broadcast) {
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(PACKAGE + "broadcast." + broadcast)) {
                return broadcasts.get(i);
            }
        }
        throw new AssertionError("no " + broadcast);
    }

    @Test
    public void playPauseResumeSeekAndStop() {
        send(service.getPlayAction(), 1);
        assertEquals(List.of("Preparing", "Playing"), states());
        assertTrue(service.isPlaying());
        // Track index 1 is the second entry, so its now-playing text is "Sholawat Nada 2".
        assertEquals("Sholawat Nada 2", last("NOW_PLAYING_TEXT_CHANGED").getStringExtra(PACKAGE + "extra.NOW_PLAYING_TEXT"));
        last("TRACK_CHANGED");
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        assertEquals(TRACK_MILLIS, service.getDuration());

        // The pause action toggles: sent once it pauses, sent again it resumes.
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPauseAction(), -1);
        assertTrue(service.isPlaying());

        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, last("POSITION_CHANGED").getIntExtra(PACKAGE + "extra.SEEK_POSITION", -1));
        // At least 500 rather than equal, because playback keeps running while the looper idles.
        assertTrue(service.getPosition() >= 500);

        send(service.getStopAction(), -1);
        assertTrue(service.isStopped());
        // After stop the position reads -1, not 0.
        assertEquals(-1, service.getPosition());
        // states() idles and rebuilds the list on every call; the last recorded state must be
        // Stopped.
        assertEquals("Stopped", states().get(states().size() - 1));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        send(service.getPlayAction(), 0);
        // From track 0, previous wraps to 3 and next from 3 wraps back to 0, so the playlist holds
        // four tracks.
        send(service.getPreviousAction(), -1);
        assertEquals(3, playlist.getCurrentIndex());
        send(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());

        // At a track's end: ONE_TRACK plays it again, OFF moves on and stops after the last track.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Idling 50 ms past the track length lets the end of track 0 fire; autoPlayCount of 1
        // shows it was restarted once automatically.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 50));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        assertEquals(1, service.autoPlayCount);

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Track 3 is the last, so with OFF there is no next track and playback ends stopped.
        send(service.getPlayAction(), 3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 50));
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 3);
        // ALL_TRACKS instead wraps from track 3 back to track 0 and keeps playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MILLIS + 50));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aMissingAssetIsReportedAsAnError() {
        // Pointing the first item at an absent file makes it fail to play; the service must end
        // stopped and send a non-empty error message.
        playlist.getItem(0).uri = "missing.ogg";
        send(service.getPlayAction(), 0);
        assertTrue(service.isStopped());
        assertTrue(last("ERROR").getStringExtra(PACKAGE + "extra.ERROR_MESSAGE").length() > 0);
    }

    @Test
    public void playOfAnotherPlaylistLoadsItThroughItsManagerFirst() throws Exception {
        Audio297251_PlaylistManager.setCurrentPlaylist(playlist);
        // Saving the current playlist to Audio297251_playlist.json first gives the later load
        // intent a file to read.
        Robolectric.buildIntentService(Audio297251_PlaylistManager.class).create().get()
                .onHandleIntent(new Intent(PACKAGE + "Audio297251.PlaylistManager.action.SAVE")
                        .putExtra(PACKAGE + "PlaylistManager.extra.FILENAME", "Audio297251_playlist.json"));
        // With no playlist set, the service can only play by loading one through the manager.
        service.setPlaylist(null);
        Intent loadIntent = Audio297251_PlaylistManager.createLoadIntent(context, "Audio297251_playlist.json");

        // The extras name the playlist, the manager's action prefix and a PendingIntent that
        // starts the manager's load; FLAG_IMMUTABLE keeps the wrapped intent exactly as built.
        service.onStartCommand(new Intent(service.getPlayAction(), null, context, AudioService.class)
                .putExtra(PACKAGE + "extra.TRACK_INDEX", 1)
                .putExtra(PACKAGE + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(PACKAGE + "extra.PLAYLIST_MANAGER_PREFIX", Audio297251_PlaylistManager.getActionPrefix())
                .putExtra(PACKAGE + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1, loadIntent, PendingIntent.FLAG_IMMUTABLE)), 0, 1);
        // Playback does not start at once; it waits for the manager to load the playlist.
        assertFalse(service.isPlaying());

        // settle runs the pending load and the service's reaction to it before the checks below.
        host.settle();

        assertTrue(service.isPlaying());
        assertTrue(service.getPlaylist().isSamePlaylist(playlist));
        // Track index 1 of the loaded playlist resolves to sholawat_2.ogg.
        assertEquals("sholawat_2.ogg", service.getCurrentItem().uri);
    }
}
