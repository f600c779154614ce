/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent opens the track
 * from the assets or from a file path, copyToMediaStore writes it into the shared audio collection
 * and returns a content uri, and that uri becomes the system default for the requested type. Any
 * IOException or RuntimeException along the way turns the final local broadcast into ERROR instead
 * of RINGTONE_SET, so listeners learn the outcome only through that broadcast. Streams are copied
 * with a small buffered loop.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * IntentService that makes a playlist track the default ringtone, notification sound or alarm
 * sound. The track (an asset of the playlist's folder, or a file) is copied into the shared folder
 * for its type, added to the MediaStore and set as the default for the type. RINGTONE_SET or ERROR
 * is broadcast locally when done.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev.sholawat.terbaru.dan.tersedih.SetRingtoneService";
    /**
     * A parcelable AudioItem; for an asset track its uri is a name relative to the folder extra.
     */
    public static final String EXTRA_AUDIO_ITEM = PREFIX + ".AUDIO_ITEM";
    /**
     * The asset folder, joined to the item's uri as folder/uri; it is not used for file tracks.
     */
    public static final String EXTRA_AUDIO_FOLDER = PREFIX + ".AUDIO_FOLDER";
    /** A RingtoneManager type: TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    public static final String EXTRA_RINGTONE_TYPE = PREFIX + ".RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + ".RINGTONE_SET";
    public static final String ERROR = PREFIX + ".ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER);
        // A missing type extra defaults to TYPE_RINGTONE.
        int type = intent.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = SetRingtoneService.RINGTONE_SET;
        // The track is opened first, so one that can't be read adds nothing to the MediaStore.
        try (InputStream in = item.isAsset()
                ? this.getAssets().open(folder + "/" + item.uri)
                : new FileInputStream(item.uri)) {
            Uri uri = this.copyToMediaStore(in, item, type);
            // A null uri would silence the type instead of setting the track.
            if (uri == null) {
                throw new IOException("Not added to the MediaStore: " + item.uri);
            }
            // Writing a system default needs the WRITE_SETTINGS grant; without it a
            // SecurityException is thrown and caught below as a RuntimeException.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            action = SetRingtoneService.ERROR;
        }
        Intent status = new Intent(action);
        // The default category lets receivers whose intent filters list CATEGORY_DEFAULT match the
        // action.
        status.addCategory(Intent.CATEGORY_DEFAULT);
        // A local broadcast reaches only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(status);
    }

    /**
     * Writes the track into the shared folder for the type and returns its MediaStore uri, the row
     * marked as a tone of that type only. Before Android 10 the file is written by path (which
     * needs WRITE_EXTERNAL_STORAGE); from 10 on the MediaStore places it by its relative path, and
     * a row whose copy fails is removed again.
     */
    private Uri copyToMediaStore(InputStream in, AudioItem item, int type) throws IOException {
        // TYPE_NOTIFICATION and TYPE_ALARM choose their own folders; any other value, including
        // TYPE_RINGTONE, goes to the Ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        // Only the last path segment is kept, so a track "tones/a.mp3" is written as "a.mp3".
        String name = new File(item.uri).getName();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // For each of the three RingtoneManager types exactly one of these flags is true.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        ContentResolver resolver = this.getContentResolver();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Android 10 on, the location is given as RELATIVE_PATH instead of an absolute
            // file path.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream out = resolver.openOutputStream(uri)) {
                SetRingtoneService.copy(in, out);
            } catch (IOException | RuntimeException e) {
                // The inserted row is removed when the copy fails, so no empty entry stays in the
                // MediaStore, and the error is then rethrown.
                resolver.delete(uri, null, null);
                throw e;
            }
            return uri;
        }
        // A file of the same name in that folder is overwritten.
        File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        // The result of mkdirs is ignored; a folder that can't be made shows up as an IOException
        // from FileOutputStream.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            SetRingtoneService.copy(in, out);
        }
        // DATA links the new row to the written file by its absolute path.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        // insert can return null, which onHandleIntent turns into an error.
        return resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // read returns -1 at end of stream; the callers' try-with-resources close both streams.
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
