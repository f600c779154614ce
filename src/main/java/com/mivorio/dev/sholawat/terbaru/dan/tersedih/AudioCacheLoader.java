/*
 * Loads a saved offline cache file on a background thread, hands its map to AudioCacheService and
 * reports the outcome by local broadcast. The file is found with getFileStreamPath and parsed by
 * AudioCacheMap.load. The reply carries the file name and merge flag back, so the receiver can
 * tell which request it answers.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files and registers its map with
 * AudioCacheService.registerCache, then broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME
 * and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PACKAGE = "com.mivorio.dev.sholawat.terbaru.dan.tersedih";
    public static final String LOADED = PACKAGE + ".AudioCacheLoader.broadcast.LOADED";
    public static final String FILE_NOT_FOUND = PACKAGE + ".AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String ERROR = PACKAGE + ".AudioCacheLoader.broadcast.ERROR";
    public static final String EXTRA_FILENAME = PACKAGE + ".extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = PACKAGE + ".extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheLoader.EXTRA_FILENAME);
        // The merge flag is only echoed back, and it is false when the request had none; what
        // merging means is up to the broadcast's receiver.
        Intent reply = new Intent().addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheLoader.EXTRA_FILENAME, filename)
                .putExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheLoader.EXTRA_MERGE_AND_DELETE, false));
        File file = getFileStreamPath(filename);
        // A file that does not exist and a path that is a directory both end as FILE_NOT_FOUND
        // without calling load.
        if (!file.isFile()) {
            reply.setAction(AudioCacheLoader.FILE_NOT_FOUND);
        } else {
            try {
                // The map is registered before the LOADED reply is sent, so a receiver acting on
                // LOADED can already fetch it from AudioCacheService.
                AudioCacheService.registerCache(filename, AudioCacheMap.load(file));
                reply.setAction(AudioCacheLoader.LOADED);
            } catch (IOException ex) {
                reply.setAction(AudioCacheLoader.ERROR);
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
