/*
 * Tests AudioCacheService against a real HTTP server on a free localhost port. The server serves
 * an asset track as audio and an HTML page under an .ogg name. Each test builds the service fresh,
 * reaches it through its binder, and then plays the system's part by hand. runStartedServices pops
 * the intents the service started and hands each to a new loader, saver or updater, or to the one
 * shared FileDownloader, idling the main looper in between so local broadcasts arrive in order.
 * Some tests instead deliver single intents out of the usual order to pin down the timing between
 * a download, a cancel, a selection change and a save.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import static org.junit.Assert.assertArrayEquals;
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
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives AudioCacheService as a screen does, bound or sent its intents, and runs the services it
 * starts on the intents it gave them. The remote track is served from here over http on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix, with its trailing dot, of every action and extra name used below.
     */
    private static final String PACKAGE = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.";
    /**
     * The selected cache file, kept in the app's files directory and reached through
     * getFileStreamPath.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    private Application context;
    private HttpServer server;
    private byte[] track;
    private String trackUrl;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    private FileDownloader downloader;
    /**
     * Keeps every matching local broadcast in arrival order; last searches them from the newest.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Started intents for components outside the cache, kept for assertions such as the autoplay
     * start.
     */
    private final List<Intent> otherServices = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        AppHost.newProcess();
        // The service is given mounted external storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run inline on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try (InputStream in = context.getAssets().open("Audio297251/sholawat_1.ogg")) {
            track = in.readAllBytes();
        }
        // Port 0 asks for any free port, and the URL is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        serve("/files/sholawat.ogg", "audio/ogg", track);
        // An .ogg path answered as text/html, for the refused-download test.
        serve("/files/page.ogg", "text/html; charset=utf-8", "<html></html>".getBytes(StandardCharsets.UTF_8));
        server.start();
        trackUrl = "http://localhost:" + server.getAddress().getPort() + "/files/sholawat.ogg";

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(PACKAGE + "AudioCache.broadcast." + action);
        }
        // Lets broadcasts that carry CATEGORY_DEFAULT match, since a filter missing one of an
        // intent's categories rejects it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        startService();
        // One downloader serves the whole test, so a cancel and the request it later handles reach
        // the same instance.
        downloader = Robolectric.buildIntentService(FileDownloader.class).create().get();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        server.stop(0);
        // Null registrations for both files the tests use leave no cache map behind for the next
        // test.
        AudioCacheService.registerCache(CACHE_FILE, null);
        AudioCacheService.registerCache("Audio359484_cache.dat", null);
    }

    private void serve(String path, String type, byte[] body) {
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            // A fixed length of body.length makes the server send a Content-Length header.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** Creates the service and binds it, as a screen's cache connection does. */
    private void startService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The service is reached through the binder a screen would get, not through the
        // controller.
        service = (AudioCacheService) ((ServiceBinder) controller.get().onBind(new Intent(context, AudioCacheService.class))).serviceRef.get();
    }

    /** Runs the started cache services in order, with the broadcasts between; others are kept. */
    private void runStartedServices() {
        // Idles before the first intent and after each one, so each service's broadcast arrives
        // before the next intent is handled. Loaders, savers and updaters are built fresh for each
        // intent.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent = shadowOf(context).getNextStartedService(); intent != null; intent = shadowOf(context).getNextStartedService()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                downloader.onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildIntentService(AudioCacheLoader.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildIntentService(AudioCacheSaver.class).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildIntentService(AudioCacheUpdater.class).create().get().onHandleIntent(intent);
            } else {
                otherServices.add(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The DOWNLOAD intent a screen sends while the service is not bound. */
    private void download(String url, PendingIntent autoplay) {
        // AUTOPLAY is true exactly when a PendingIntent is given; startId is 1.
        service.onStartCommand(new Intent(PACKAGE + "AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class)
                .putExtra(PACKAGE + "extra.FROM_URI", url)
                .putExtra(PACKAGE + "extra.AUTOPLAY", autoplay != null)
                .putExtra(PACKAGE + "extra.AUTOPLAY_INTENT", autoplay), 0, 1);
        runStartedServices();
    }

    private Intent last(String broadcast) {
        shadowOf(Looper.getMainLooper()).idle();
        // Idles first, so broadcasts still queued on the main looper are counted; the newest match
        // wins.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(PACKAGE + "AudioCache.broadcast." + broadcast)) {
                return broadcasts.get(i);
            }
        }
        throw new AssertionError("no " + broadcast);
    }

    @Test
    public void aRemoteTrackDownloadsThenPlays() throws IOException {
        Intent play = new Intent(PACKAGE + "audio.action.PLAY", null, context, AudioService.class)
                .putExtra(PACKAGE + "extra.TRACK_INDEX", 2);
        // The PendingIntent wraps an AudioService PLAY for track 2. The start it triggers after
        // the download lands in otherServices.
        download(trackUrl, PendingIntent.getService(context, 1, play, PendingIntent.FLAG_IMMUTABLE));

        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(trackUrl).state);
        assertTrue(service.isCached(trackUrl));
        assertArrayEquals(track, Files.readAllBytes(new File(service.getPath(trackUrl)).toPath()));
        assertEquals(service.getPath(trackUrl), last("DOWNLOADED").getStringExtra(PACKAGE + "extra.TO_PATH"));
        assertEquals(2, otherServices.get(0).getIntExtra(PACKAGE + "extra.TRACK_INDEX", -1));
        // The service has left the foreground once the download ends.
        assertTrue(shadowOf(service).isForegroundStopped());

        // A second request finds the copy, and the download notification does not come back.
        assertTrue(service.startDownload(trackUrl, false, false, null));
        assertEquals(trackUrl, last("ALREADY_IN_CACHE").getStringExtra(PACKAGE + "extra.FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aQueuedDownloadCanBeCancelled() {
        service.startDownload(trackUrl, false, false, null);
        assertEquals(CacheItem.CacheState.QUEUED, service.getItem(trackUrl).state);
        // The downloader's request is taken but not yet handled.
        Intent request = shadowOf(context).getNextStartedService();

        // The cancel reaches the downloader while the request waits in its queue.
        service.cancelDownload(trackUrl);
        // The cancel arrives through onStartCommand, as a new start would, before the waiting
        // request is handled; startId is 2.
        downloader.onStartCommand(shadowOf(context).getNextStartedService(), 0, 2);
        downloader.onHandleIntent(request);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(trackUrl).state);
        // A cancelled download leaves no file at the cache path.
        assertFalse(new File(service.getPath(trackUrl)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aCachedTrackCanBeDeleted() {
        download(trackUrl, null);
        String path = service.getPath(trackUrl);

        // Deleting returns true, removes the file and resets the entry to READY; the DELETED
        // broadcast reports the old path.
        assertTrue(service.deleteCache(trackUrl));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(new File(path).exists());
        assertFalse(service.isCached(trackUrl));
        assertEquals(CacheItem.CacheState.READY, service.getItem(trackUrl).state);
        assertEquals(path, last("DELETED").getStringExtra(PACKAGE + "extra.TO_PATH"));
    }

    @Test
    public void aReplyTypedHtmlIsRefused() {
        String pageUrl = trackUrl.replace("sholawat.ogg", "page.ogg");
        download(pageUrl, null);

        assertEquals(CacheItem.CacheState.ERROR, service.getItem(pageUrl).state);
        assertFalse(new File(service.getPath(pageUrl)).exists());
        // The ERROR broadcast's FILE extra names the refused content type.
        assertTrue(last("ERROR").getStringExtra(PACKAGE + "extra.FILE").contains("text/html"));
    }

    @Test
    public void theCacheAndItsPlaybackPositionsOutliveTheService() {
        // Downloaded before a screen bound and selected its file: the first selection keeps it.
        download(trackUrl, null);
        service.selectFile(CACHE_FILE);
        runStartedServices();
        // 42000 ms is stored in the selected cache and must survive the save and the reload below.
        service.setPlaybackPosition(trackUrl, 42000);
        service.onStartCommand(new Intent(PACKAGE + "AudioCache.action.SAVE_CACHE", null, context, AudioCacheService.class)
                .putExtra(PACKAGE + "extra.FILENAME", CACHE_FILE), 0, 2);
        runStartedServices();
        assertEquals(CACHE_FILE, last("SAVED").getStringExtra(PACKAGE + "extra.FILENAME"));

        // A new process: no map is registered, so selecting the file loads it.
        controller.destroy();
        AudioCacheService.registerCache(CACHE_FILE, null);
        startService();
        service.selectFile(CACHE_FILE);
        runStartedServices();

        assertEquals(CACHE_FILE, last("LOADED").getStringExtra(PACKAGE + "extra.FILENAME"));
        assertTrue(service.isCached(trackUrl));
        assertTrue(new File(service.getPath(trackUrl)).exists());
        assertEquals(42000, service.getItem(trackUrl).playbackPosition);
        // A screen's rewind.
        service.setPlaybackPosition(trackUrl, 0);
        // Zero is stored as a position, not ignored.
        assertEquals(0, service.getItem(trackUrl).playbackPosition);
    }

    @Test
    public void aPreloadedCacheFileIsMergedIntoTheSelectedOneThenDeleted() throws IOException {
        AudioCacheMap screenCache = new AudioCacheMap(null);
        // A map saved under the screen's file name, with the track marked downloaded.
        screenCache.setDownloaded(trackUrl, true);
        screenCache.save(context.getFileStreamPath("Audio359484_cache.dat"));

        service.selectFile(CACHE_FILE);
        // Preloading after selection must merge these entries into the selected map and delete the
        // preloaded file.
        service.preloadFile("Audio359484_cache.dat");
        runStartedServices();

        assertTrue(service.isCached(trackUrl));
        assertFalse(context.getFileStreamPath("Audio359484_cache.dat").exists());
    }

    @Test
    public void aDownloadForACacheFileNoLongerSelectedIsRecordedInThatFile() throws IOException {
        service.selectFile("Audio359484_cache.dat");
        runStartedServices();
        service.startDownload(trackUrl, false, false, null);
        // The request is held while the selection moves to another file, so the download ends for
        // a file no longer selected.
        Intent request = shadowOf(context).getNextStartedService();
        service.selectFile(CACHE_FILE);
        downloader.onHandleIntent(request);
        runStartedServices();

        assertTrue(AudioCacheMap.load(context.getFileStreamPath("Audio359484_cache.dat")).isCached(trackUrl));
        assertEquals(trackUrl, last("DOWNLOADED").getStringExtra(PACKAGE + "extra.FROM_URI"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /** The SAVE_CACHE intent for a file. */
    private void saveCache(String filename) {
        service.onStartCommand(new Intent(PACKAGE + "AudioCache.action.SAVE_CACHE", null, context, AudioCacheService.class)
                .putExtra(PACKAGE + "extra.FILENAME", filename), 0, 2);
    }

    @Test
    public void aDownloadThatEndsWhileTheCacheIsSavingIsSavedWhenTheServiceEnds() throws Exception {
        service.selectFile(CACHE_FILE);
        runStartedServices();
        service.startDownload(trackUrl, false, false, null);
        Intent request = shadowOf(context).getNextStartedService();
        // The save request and the download's request are both pending before either runs.
        saveCache(CACHE_FILE);
        AudioCacheSaver saver = Robolectric.buildIntentService(AudioCacheSaver.class).create().get();
        // The download's end comes some milliseconds after the save started, as on a device.
        Thread.sleep(5);
        // The saver writes the map before the download's end reaches the service, and replies after.
        downloader.onHandleIntent(request);
        saver.onHandleIntent(shadowOf(context).getNextStartedService());
        shadowOf(Looper.getMainLooper()).idle();

        // Destroying the service must save the map again. runStartedServices runs that save, and
        // the loaded file must then hold the track.
        controller.destroy();
        runStartedServices();
        assertTrue(AudioCacheMap.load(context.getFileStreamPath(CACHE_FILE)).isCached(trackUrl));
    }

    @Test
    public void savingAFileOtherThanTheSelectedOneLeavesItsEntries() throws IOException {
        AudioCacheMap screenCache = new AudioCacheMap(null);
        screenCache.setDownloaded(trackUrl, true);
        screenCache.save(context.getFileStreamPath("Audio359484_cache.dat"));
        service.selectFile(CACHE_FILE);
        runStartedServices();

        // Saving the unselected file must keep the entries already in it rather than write the
        // selected map's entries.
        saveCache("Audio359484_cache.dat");
        runStartedServices();

        assertTrue(AudioCacheMap.load(context.getFileStreamPath("Audio359484_cache.dat")).isCached(trackUrl));
    }
}
