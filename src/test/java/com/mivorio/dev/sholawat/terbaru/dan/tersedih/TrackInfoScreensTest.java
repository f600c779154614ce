/*
 * Opens track info (context menu group 6) on every screen and reads the dialog it shows. For the
 * asset case, tags are registered with Robolectric's metadata retriever under a DataSource key.
 * setUp's descriptor transform makes that key depend only on the file a descriptor reads and its
 * offset. For the stream cases, a StreamServer on 8765 answers either normally or badly, and
 * tearDown stops any server still held. The second parameter is used as the asset folder name.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collection;

import stubs.StreamServer;

/** Track info (context menu group 6) on every playlist screen: an asset's tags, a stream's status. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoScreensTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static Collection<Object[]> screens() {
        return AppHost.screens();
    }

    private final int title;
    private final String folder;
    private AppHost host;
    private Activity screen;
    private int streamRow;
    private StreamServer server;

    public TrackInfoScreensTest(int title, String folder) {
        this.title = title;
        this.folder = folder;
    }

    @Before
    public void setUp() {
        // The retriever's data source for an asset is the file its descriptor reads, at its offset.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> {
            try {
                // The transform reads the descriptor's private fd by reflection and resolves
                // /proc/self/fd to the file behind it. The key is that path plus "@" and the
                // offset, so the test's descriptor and the screen's descriptor for one asset give
                // equal keys.
                Field fd = FileDescriptor.class.getDeclaredField("fd");
                fd.setAccessible(true);
                return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + fd.getInt(descriptor))) + "@" + offset;
            } catch (Exception ex) {
                // Any failure here fails the test, instead of yielding a key that could never
                // match.
                throw new AssertionError(ex);
            }
        });
        host = new AppHost();
        screen = host.open(title).get();
        // As in the other screen tests, the stream is the last row.
        streamRow = ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount() - 1;
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private String shown(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        // A hidden view reads as "", so a row the dialog hides compares equal to an empty string.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    @Test
    public void anAssetTracksTagsAreShown() throws Exception {
        AssetFileDescriptor file = screen.getAssets().openFd(folder + "/sholawat_1.ogg");
        DataSource asset = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        // After this, only the key built from the descriptor is needed.
        file.close();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Sholawat " + folder);
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_DATE, "2026");

        // The tags registered for this folder's sholawat_1.ogg must appear in the artist, album
        // and year rows.
        assertTrue(host.contextMenu(screen, 0, 6));

        assertEquals("Mivorio", shown(R.id.artist_text));
        assertEquals("Sholawat " + folder, shown(R.id.album_text));
        assertEquals("2026", shown(R.id.year_text));
    }

    @Test
    public void aStreamsServerStatusIsShown() throws Exception {
        server = new StreamServer(8765, false);

        host.contextMenu(screen, streamRow, 6);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // A normal reply must give a status row that starts with the online text and a title row
        // that ends with the stream's current title.
        assertTrue(shown(R.id.shoutcast_text).startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(shown(R.id.title_text).endsWith("Sholawat Siaran Langsung"));
    }

    @Test
    public void aStreamWhoseServerFailsIsReportedThenNotAskedAgain() throws Exception {
        server = new StreamServer(8765, true);

        // A bad reply must end in the unable_to_get_track_info toast.
        host.contextMenu(screen, streamRow, 6);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        // The bad reply is remembered: the stream's own title and description show at once.
        server.stop();
        server = null;
        host.contextMenu(screen, streamRow, 6);
        // With no server left, the second lookup must still show an empty status row and the
        // item's own title.
        assertEquals("", shown(R.id.shoutcast_text));
        assertEquals("Radio Sholawat", shown(R.id.title_text));
    }
}
