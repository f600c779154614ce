/*
 * Runs StreamInfoTask, AssetInfoTask and FileInfoTask directly, against listeners that store what
 * they receive in fields, then checks those fields. finish waits for the background part and idles
 * the main looper, so the reporting callback has run before any assertion. Stream tests aim the
 * task at a real local endpoint: a StreamServer answering well or badly, a bare HttpServer, or a
 * port that was freed and left closed. Tag tests register metadata with Robolectric's retriever.
 * Everything opened goes into opened, and tearDown closes it.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_DATE;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addException;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import stubs.StreamServer;

/** The track-info lookups: a stream's status from its server, and the tags of assets and files. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private final List<AutoCloseable> opened = new ArrayList<>();
    /**
     * Stays null unless onResult is called.
     */
    private AudioItemResult result;
    private String errorUri;
    private int errorCode;
    /**
     * Starts as a non-null placeholder, so a null afterwards proves the callback ran with null.
     */
    private TrackInfo trackInfo = new TrackInfo("unset", null, null, null);

    private final StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener() {
        @Override
        public void onResult(AudioItemResult result) {
            TrackInfoTaskTest.this.result = result;
        }

        @Override
        public void onError(String streamUri, int code) {
            errorUri = streamUri;
            errorCode = code;
        }
    };

    private final TrackInfoCallback tagCallback = new TrackInfoCallback() {
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            TrackInfoTaskTest.this.trackInfo = trackInfo;
        }
    };

    @After
    public void tearDown() throws Exception {
        for (AutoCloseable closeable : opened) {
            closeable.close();
        }
    }

    /** Runs the task's background, then its report on the main looper. */
    private static void finish(TrackInfoTask<?, ?> task) throws Exception {
        // The 30-second cap turns a hung task into a failure instead of a blocked run.
        task.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String startStreamServer(boolean badStatus) throws Exception {
        StreamServer server = new StreamServer(0, badStatus);
        // Port 0 lets the server take any free port, which getPort then reports.
        opened.add(server::stop);
        return "http://localhost:" + server.getPort() + "/stream";
    }

    /**
     * Opens a connection, reads one byte and leaves the connection open in opened. Each call adds
     * one of the listeners the status page is expected to count.
     */
    private void listen(String streamUri) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(streamUri).openConnection();
        InputStream in = connection.getInputStream();
        opened.add(in);
        in.read();
    }

    @Test
    public void streamInfoTaskReadsTheServersStatusPage() throws Exception {
        String streamUri = startStreamServer(false);
        listen(streamUri);
        listen(streamUri);

        StreamInfoTask task = new StreamInfoTask(streamListener);
        task.execute(streamUri);
        finish(task);

        // Two listeners from one address, on the 22 kbit/s tone titled "Sholawat Siaran Langsung".
        assertEquals(2, result.currentListeners);
        // Both connections share one address, so unique listeners is 1 and peak equals the current
        // count of 2.
        assertEquals(1, result.uniqueListeners);
        assertEquals(2, result.peakListeners);
        assertEquals(32, result.maxListeners);
        assertEquals(1, result.streamStatus);
        assertEquals(22, result.bitrate);
        assertEquals("Sholawat Siaran Langsung", result.getSongTitle());
    }

    @Test
    public void streamInfoTaskReportsAReplyThatIsNoStatusReply() throws Exception {
        String streamUri = startStreamServer(true);

        StreamInfoTask task = new StreamInfoTask(streamListener);
        task.execute(streamUri);
        finish(task);

        // A bad reply must never reach onResult, only onError with the stream uri and -1.
        assertNull(result);
        assertEquals(streamUri, errorUri);
        assertEquals(-1, errorCode);
    }

    @Test
    public void streamInfoTaskReportsAServerWithoutStatusPage() throws Exception {
        // No context is registered, so every request to this server gets a 404, which the task
        // must report as -3.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.start();
        opened.add(() -> server.stop(0));
        String streamUri = "http://localhost:" + server.getAddress().getPort() + "/stream";

        StreamInfoTask task = new StreamInfoTask(streamListener);
        task.execute(streamUri);
        finish(task);

        assertEquals(streamUri, errorUri);
        assertEquals(-3, errorCode);
    }

    @Test
    public void streamInfoTaskReportsAServerThatDoesNotAnswer() throws Exception {
        int port;
        // The socket closes when the try ends, leaving the port with nothing listening. The
        // refused connection must be reported as -2.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String streamUri = "http://localhost:" + port + "/stream";

        StreamInfoTask task = new StreamInfoTask(streamListener);
        task.execute(streamUri);
        finish(task);

        assertEquals(streamUri, errorUri);
        assertEquals(-2, errorCode);
    }

    @Test
    public void assetInfoTaskReadsTheAssetsTags() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AssetFileDescriptor file = context.getAssets().openFd("Audio359484/sholawat_1.ogg");
        // The tags sox wrote into the asset; an Ogg file carries its year as DATE.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(),
                file.getLength());
        addMetadata(source, METADATA_KEY_TITLE, "Sholawat 359484 nada 1");
        addMetadata(source, METADATA_KEY_ARTIST, "Mivorio");
        addMetadata(source, METADATA_KEY_ALBUM, "Sholawat Audio359484");
        addMetadata(source, METADATA_KEY_DATE, "2026");

        AssetInfoTask task = new AssetInfoTask(tagCallback);
        // The metadata was registered under a DataSource built from the same descriptor, offset
        // and length the task is given.
        task.execute(file);
        finish(task);

        assertEquals("Sholawat 359484 nada 1", trackInfo.title);
        assertEquals("Mivorio", trackInfo.artist);
        assertEquals("Sholawat Audio359484", trackInfo.album);
        assertEquals("2026", trackInfo.year);
    }

    @Test
    public void fileInfoTaskReadsTheTagsOfARemoteFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The uri comes from a string resource, and its tags are registered directly under that
        // string.
        String uri = context.getString(R.string.remote_track_url);
        // The tags of stubs/media/sholawat_jarak_jauh.ogg, which the stream server serves there.
        addMetadata(uri, METADATA_KEY_TITLE, "Sholawat Jarak Jauh");
        addMetadata(uri, METADATA_KEY_ARTIST, "Mivorio");
        addMetadata(uri, METADATA_KEY_ALBUM, "Sholawat Jarak Jauh");
        addMetadata(uri, METADATA_KEY_DATE, "2026");

        FileInfoTask task = new FileInfoTask(tagCallback);
        task.execute(uri);
        finish(task);

        assertEquals("Sholawat Jarak Jauh", trackInfo.title);
        assertEquals("Mivorio", trackInfo.artist);
        assertEquals("Sholawat Jarak Jauh", trackInfo.album);
        assertEquals("2026", trackInfo.year);
    }

    @Test
    public void fileInfoTaskReportsNoTagsForAudioItCannotRead() throws Exception {
        String path = "/sdcard/Music/broken.ogg";
        // The retriever throws IllegalArgumentException for this path. The task must then call
        // back with null rather than leave the placeholder.
        addException(DataSource.toDataSource(path), new IllegalArgumentException());

        FileInfoTask task = new FileInfoTask(tagCallback);
        task.execute(path);
        finish(task);

        assertNull(trackInfo);
    }
}
