/*
 * Runs the offline-cache context-menu actions once for every screen that AppHost.screens lists,
 * each against the track URL in remote_track_url served by a local StreamServer on port 8765.
 * Every test opens the screen in a fresh AppHost, invokes menu entries by number on one list row,
 * and checks the cache service's record, the file on disk and the audio service. Reopening builds
 * a new host, so only what the cache keeps on storage carries across.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collection;

import stubs.StreamServer;

/** The offline cache from every screen's context menu, on the remote track the stand-in serves. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class CacheScreensTest {
    /**
     * Each row holds a title resource id and a screen name; the name only labels the run.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> screens() {
        return AppHost.screens();
    }

    private final int title;
    private AppHost host;
    private Activity screen;
    private int remote;
    private String uri;
    private StreamServer server;

    public CacheScreensTest(int title, String name) {
        this.title = title;
    }

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new StreamServer(8765, false);
        open();
        // Read after open because it needs the screen's resources; the tests compare cache records
        // and the playing item against this exact string.
        uri = screen.getString(R.string.remote_track_url);
    }

    private void open() {
        host = new AppHost();
        screen = host.open(title).get();
        // The row two before the end of the list is the one every menu action targets; with seven
        // rows that is index 5.
        remote = ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount() - 2;
    }

    @After
    public void tearDown() {
        // Null when aReplyTypedTextHtmlIsRefused has already stopped the server itself.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void downloadAndPlayPlaysTheCachedCopy() {
        assertTrue(host.contextMenu(screen, remote, 11));

        assertEquals(CacheItem.CacheState.DOWNLOADED, host.cacheService.getItem(uri).state);
        assertTrue(new File(host.cacheService.getPath(uri)).isFile());
        assertTrue(host.audioService.isPlaying());
        assertEquals(uri, host.audioService.getCurrentItem().uri);
        // isStreaming being false shows the track plays from the cached file, not from the URL.
        assertFalse("played from the cache, not streamed", host.audioService.isStreaming());
    }

    @Test
    public void aQueuedDownloadCanBeCancelled() {
        assertTrue(host.pick(screen, remote, 12));
        assertTrue(host.contextMenu(screen, remote, 13));

        assertEquals(CacheItem.CacheState.CANCELLED, host.cacheService.getItem(uri).state);
        assertFalse(host.cacheService.isCached(uri));
    }

    @Test
    public void aCachedTrackIsRewoundAndDeleted() {
        host.contextMenu(screen, remote, 12);
        File copy = new File(host.cacheService.getPath(uri));
        assertTrue(copy.isFile());

        assertTrue(host.contextMenu(screen, remote, 14));
        // A second of playback moves the position forward, so the later reset to under 100 ms can
        // be seen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(host.contextMenu(screen, remote, 18));
        assertTrue(host.audioService.getPosition() < 100);
        // The cache record's stored playback position is cleared to 0 as well.
        assertEquals(0, host.cacheService.getItem(uri).playbackPosition);

        assertTrue(host.contextMenu(screen, remote, 19));
        assertFalse(copy.exists());
        assertFalse(host.cacheService.isCached(uri));
    }

    @Test
    public void theCacheSurvivesARestartOfTheApp() {
        host.contextMenu(screen, remote, 12);
        File copy = new File(host.cacheService.getPath(uri));

        // open builds a new host and screen; the cache record and its path must come back
        // unchanged.
        open();

        assertTrue(host.cacheService.isCached(uri));
        assertEquals(copy, new File(host.cacheService.getPath(uri)));
        assertTrue("a cached track is offered for playing", host.contextMenu(screen, remote, 14));
    }

    @Test
    public void aReplyTypedTextHtmlIsRefused() throws Exception {
        // The stream server is stopped first to free port 8765 for the HTML server, and set to
        // null so tearDown does not stop it again.
        server.stop();
        server = null;
        HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        page.createContext("/", exchange -> {
            byte[] body = "<html><body>Not here</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // A 200 reply of fixed length; only its text/html type sets it apart from a track.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        try {
            host.contextMenu(screen, remote, 12);
        } finally {
            // Stopped in finally with no delay, so the port is released even if the menu call
            // throws.
            page.stop(0);
        }

        assertEquals(CacheItem.CacheState.ERROR, host.cacheService.getItem(uri).state);
        assertFalse(host.cacheService.isCached(uri));
    }
}
