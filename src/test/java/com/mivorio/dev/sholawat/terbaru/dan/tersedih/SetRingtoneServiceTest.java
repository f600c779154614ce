/*
 * Calls SetRingtoneService.onHandleIntent directly with the extras the screens send, then idles
 * the main looper so its local broadcasts reach the receiver registered in setUp. The receiver
 * records only action names. Each test reads the outcome from four places: broadcasts, the
 * resolver's recorded inserts, the bytes in written and the RingtoneManager defaults. Every call
 * uses the Audio297251 playlist built from resources and passes its folder along with the item.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives SetRingtoneService as the screens start it, on a track of the Audio297251 playlist. With
 * no media provider here, the content resolver records each MediaStore insert and hands out the
 * stream registered for the row's uri.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every action and extra name is this prefix plus a suffix, so renaming them in the service
     * needs the same change here.
     */
    private static final String PREFIX = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.SetRingtoneService.";

    private Application context;
    private ShadowContentResolver resolver;
    private Playlist playlist;
    private ByteArrayOutputStream written;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = shadowOf(context.getContentResolver());
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        // An intent with categories only matches a filter that lists each of them, so DEFAULT is
        // added and broadcasts carrying it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.path = "Audio297251/playlist_779293_688754_297251";
        playlist = expander.fromResources(context, R.array.Audio297251_track_files, R.array.Audio297251_track_titles,
                R.array.Audio297251_track_descriptions, R.array.Audio297251_track_types).build();
    }

    /**
     * Starts the service as the screens do for the item and type, and returns the uri of the row
     * it adds next; what is copied into that row lands in written.
     */
    private Uri setTone(AudioItem item, int type) {
        // Same prediction as the screens use: one past the recorded inserts, taken before the
        // service inserts.
        Uri next = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                String.valueOf(resolver.getInsertStatements().size() + 1));
        // A new stream per call means written holds only this call's copy.
        written = new ByteArrayOutputStream();
        resolver.registerOutputStream(next, written);
        // onHandleIntent runs on the test thread rather than a worker, so the copy and insert are
        // done when it returns.
        Robolectric.buildIntentService(SetRingtoneService.class).create().get().onHandleIntent(
                new Intent(context, SetRingtoneService.class)
                        .putExtra(PREFIX + "AUDIO_ITEM", item)
                        .putExtra(PREFIX + "AUDIO_FOLDER", playlist.folder)
                        .putExtra(PREFIX + "RINGTONE_TYPE", type));
        // Local broadcasts are delivered from the main looper, so idling it puts this call's
        // action into broadcasts before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
        return next;
    }

    @Test
    public void eachTypeCopiesTheTrackToItsFolderAndBecomesOnlyThatTypesDefault() throws Exception {
        AudioItem item = playlist.getItem(0);
        byte[] asset;
        // The asset's own bytes, which the service's copy must match exactly.
        try (InputStream in = context.getAssets().open("Audio297251/" + item.uri)) {
            asset = in.readAllBytes();
        }
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};
        Uri[] tones = new Uri[3];
        for (int t = 0; t < 3; t++) {
            tones[t] = setTone(item, types[t]);
            assertArrayEquals(asset, written.toByteArray());
            assertEquals(PREFIX + "RINGTONE_SET", broadcasts.get(broadcasts.size() - 1));
            // Each setTone adds exactly one insert, so insert t belongs to call t. For t = 1 the
            // row must sit in the notifications folder, keep item.uri as its display name, and set
            // IS_NOTIFICATION true with IS_RINGTONE and IS_ALARM false.
            ContentValues values = resolver.getInsertStatements().get(t).getContentValues();
            assertEquals(folders[t], values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            assertEquals(item.uri, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            for (int f = 0; f < 3; f++) {
                assertEquals(f == t, values.getAsBoolean(flags[f]));
            }
        }
        // The defaults are checked only after all three calls, so a later type must not have
        // replaced an earlier type's default.
        for (int t = 0; t < 3; t++) {
            assertEquals(tones[t], RingtoneManager.getActualDefaultRingtoneUri(context, types[t]));
        }

        // A file track is read from its path.
        File file = File.createTempFile("tone", ".ogg", context.getCacheDir());
        // A file track's uri is its absolute path. Its three bytes must arrive unchanged, and its
        // row replaces tones[0] as the ringtone default.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        AudioItem fileItem = new AudioItem(file.getAbsolutePath(), "File tone", null, AudioItem.TrackType.FILE);
        Uri fileTone = setTone(fileItem, RingtoneManager.TYPE_RINGTONE);
        assertArrayEquals(new byte[] {1, 2, 3}, written.toByteArray());
        assertEquals(fileTone, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aTrackThatCannotBeReadEndsInErrorWithNothingAddedOrSet() {
        // The only broadcast must be ERROR. With no insert and no default, the failure has to come
        // before any row is added.
        setTone(new AudioItem("missing.ogg", "Missing", null, AudioItem.TrackType.ASSET), RingtoneManager.TYPE_RINGTONE);

        assertEquals(List.of(PREFIX + "ERROR"), broadcasts);
        assertTrue(resolver.getInsertStatements().isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
