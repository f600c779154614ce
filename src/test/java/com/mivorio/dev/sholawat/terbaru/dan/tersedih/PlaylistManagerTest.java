/*
 * Exercises the Audio359484 playlist manager by handing it intents directly, the way that screen
 * does, and checks the broadcasts it sends and the status and playlist it exposes statically. Each
 * action gets a fresh service instance and runs synchronously on the test thread, so a test's
 * steps happen strictly in order. expandAndSave is the common start: it fills a wildcard playlist
 * with five tracks from the resource arrays and writes it to Audio359484_playlist.json in app
 * storage. The load, cancel and staleness tests then read that file back.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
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
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Drives Audio359484_PlaylistManager as the Audio359484 screen does, on that screen's arrays. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names belong to this screen's manager, while EXTRA has no screen part
     * because every manager uses the same extra names.
     */
    private static final String PREFIX = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio359484.PlaylistManager.";
    private static final String EXTRA = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.PlaylistManager.extra.";
    private static final String FILENAME = "Audio359484_playlist.json";

    private Application context;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private void handle(Intent intent) {
        // A new instance per call, with onHandleIntent invoked directly instead of through the
        // IntentService queue and worker thread, so the work is done when handle returns.
        Robolectric.buildIntentService(Audio359484_PlaylistManager.class).create().get().onHandleIntent(intent);
    }

    private Intent action(String action) {
        return new Intent(PREFIX + "action." + action, null, context, Audio359484_PlaylistManager.class);
    }

    /**
     * Takes the very last broadcast and asserts its action, so a different broadcast arriving
     * after the expected one fails the test, and an empty list throws.
     */
    private Intent last(String broadcast) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = broadcasts.get(broadcasts.size() - 1);
        assertEquals(PREFIX + "broadcast." + broadcast, intent.getAction());
        return intent;
    }

    private void expandAndSave() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio359484/playlist_779293_688754_359484";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.ownerClassName = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio359484";
        // The pending playlist is built without fromResources, so its tracks come only from the
        // arrays sent with EXPAND.
        Audio359484_PlaylistManager.setPendingPlaylist(expander.build());
        // SAVE_AFTER_EXPANDING makes this one intent both expand and write the file, sending
        // PLAYLIST_EXPANDED first and PLAYLIST_SAVED last.
        handle(action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio359484_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio359484_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio359484_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio359484_track_types)
                .putExtra(EXTRA + "FILENAME", FILENAME)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    @Test
    public void expandWithSaveExpandsTheWildcardAndWritesTheFile() {
        expandAndSave();

        assertEquals(FILENAME, last("PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
        // The expanded broadcast is the first one received, and its playlist id is the owner class
        // name set in expandAndSave.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
        assertEquals("com.mivorio.dev.sholawat.terbaru.dan.tersedih.Audio359484",
                broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, Audio359484_PlaylistManager.readStatus(context));
        Playlist expanded = Audio359484_PlaylistManager.getLoadedPlaylist();
        // Five tracks: index 2 is "Sholawat 3" at sholawat_3.ogg, and index 4 is a live stream.
        assertEquals(5, expanded.size());
        assertEquals("sholawat_3.ogg", expanded.getItem(2).uri);
        assertEquals("Sholawat 3", expanded.getItem(2).title);
        assertTrue(expanded.getItem(4).type.isLiveStream());
        assertEquals("Audio359484", expanded.folder);
        // getFileStreamPath resolves the name in the app's private files directory, where the
        // manager wrote it.
        assertTrue(context.getFileStreamPath(FILENAME).isFile());
    }

    @Test
    public void loadReadsTheSavedPlaylistBack() {
        expandAndSave();
        Playlist saved = Audio359484_PlaylistManager.getLoadedPlaylist();
        // Clearing the pending playlist makes the following load depend only on the saved file.
        Audio359484_PlaylistManager.setPendingPlaylist(null);

        handle(Audio359484_PlaylistManager.createLoadIntent(context, FILENAME));

        assertEquals(saved.id, last("PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A file just written loads with status FRESH, replacing the SAVED status left by
        // expandAndSave.
        assertEquals(PlaylistStatus.FRESH, Audio359484_PlaylistManager.readStatus(context));
        Playlist loaded = Audio359484_PlaylistManager.getLoadedPlaylist();
        assertTrue(loaded.matches(saved));
        assertEquals(saved.title, loaded.title);
    }

    @Test
    public void loadReportsMissingStaleAndUnreadableFiles() {
        // Before any save there is no file, which is reported as NOT_FOUND.
        handle(action("LOAD").putExtra(EXTRA + "FILENAME", FILENAME));
        assertEquals("NOT_FOUND", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        expandAndSave();
        File file = context.getFileStreamPath(FILENAME);
        // Backdating the file by two days makes a load without a max-age extra report STALE, so
        // the default allowed age is under two days.
        assertTrue(file.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2)));
        handle(action("LOAD").putExtra(EXTRA + "FILENAME", FILENAME));
        assertEquals("STALE", last("PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, Audio359484_PlaylistManager.readStatus(context));

        // A max age of 0, as the screens send while track info is shown, takes a file of any age.
        handle(action("LOAD").putExtra(EXTRA + "FILENAME", FILENAME).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
        // Only the action is checked here: the final broadcast must be PLAYLIST_LOADED.
        last("PLAYLIST_LOADED");
    }

    @Test
    public void aSavedFileThatIsNoPlaylistIsALoadErrorOnEveryScreensManager() throws Exception {
        // Every screen's manager is checked the same way; screen[1] is the name that builds its
        // prefix, file name and class name.
        for (Object[] screen : AppHost.screens()) {
            String name = (String) screen[1];
            String prefix = "com.mivorio.dev.sholawat.terbaru.dan.tersedih." + name + ".PlaylistManager.";
            // A new list and receiver for each screen, listening only for that screen's
            // PLAYLIST_NOT_LOADED, so get(0) is this screen's result even though earlier receivers
            // stay registered.
            List<Intent> notLoaded = new ArrayList<>();
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    notLoaded.add(intent);
                }
            }, filter);
            // The saved file holds only "<html>", which cannot be read as a playlist.
            try (FileOutputStream out = context.openFileOutput(name + "_playlist.json", Context.MODE_PRIVATE)) {
                out.write("<html>".getBytes(StandardCharsets.UTF_8));
            }
            // The class name comes from the prefix, e.g. "...Audio297251.PlaylistManager." becomes
            // "...Audio297251_PlaylistManager"; reflection is needed because the class is only
            // known at run time.
            Class<? extends IntentService> manager = Class.forName(prefix.replace(".PlaylistManager.", "_PlaylistManager"))
                    .asSubclass(IntentService.class);
            Method handle = manager.getDeclaredMethod("onHandleIntent", Intent.class);
            // onHandleIntent is protected in IntentService, so it is made accessible before it is
            // invoked.
            handle.setAccessible(true);

            // A max age of 0 accepts the file whatever its age, so the read failure is what gets
            // reported.
            handle.invoke(Robolectric.buildIntentService(manager).create().get(), new Intent(prefix + "action.LOAD", null, context, manager)
                    .putExtra(EXTRA + "FILENAME", name + "_playlist.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L));
            shadowOf(Looper.getMainLooper()).idle();

            // The screen name is the assertion message, so a failure names the manager that broke.
            assertEquals(name, "ERROR_LOADING", notLoaded.get(0).getStringExtra(EXTRA + "STATUS"));
        }
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndFailsWithoutFilename() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio359484/playlist_779293_688754_359484";
        Playlist playlist = expander.fromResources(context, R.array.Audio359484_track_files, R.array.Audio359484_track_titles,
                R.array.Audio359484_track_descriptions, R.array.Audio359484_track_types).build();
        // Index 1 is set before saving to check that the current index survives the round trip.
        playlist.setCurrentIndex(1);
        Audio359484_PlaylistManager.setPendingPlaylist(playlist);

        handle(action("SAVE").putExtra(EXTRA + "FILENAME", FILENAME));
        last("PLAYLIST_SAVED");
        // The file is read back with PlaylistLoader rather than through the manager, checking what
        // was actually written.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.open(context, FILENAME);
        } catch (java.io.IOException ex) {
            throw new AssertionError(ex);
        }
        assertEquals(1, loader.read(context).getCurrentIndex());

        // Without a FILENAME extra the save fails, and the final broadcast is ERROR with status
        // ERROR_SAVING.
        handle(action("SAVE"));
        assertEquals("ERROR_SAVING", last("ERROR").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsALoad() {
        expandAndSave();
        // One instance takes both calls, so the load runs on the same manager the cancel was sent
        // to.
        Audio359484_PlaylistManager manager = Robolectric.buildIntentService(Audio359484_PlaylistManager.class).create().get();

        // CANCEL is sent through onStartCommand and the LOAD is handled directly after it; the
        // load must end as cancelled, with the file name in the ERROR broadcast and
        // CANCELLED_LOADING as the stored status.
        manager.onStartCommand(action("CANCEL"), 0, 1);
        manager.onHandleIntent(Audio359484_PlaylistManager.createLoadIntent(context, FILENAME));

        Intent error = last("ERROR");
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(FILENAME, error.getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio359484_PlaylistManager.readStatus(context));
    }
}
