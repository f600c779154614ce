/*
 * Records a finished download in a cache file from a foreground worker thread and reports it by
 * local broadcast. Each request takes the map AudioCacheService holds for the file; if there is
 * none, it loads one from the file, or makes a new one when no file exists. It marks the key as
 * downloaded at its path and writes the whole map back over the file. The reply echoes the
 * autoplay extras so the receiver can start playback.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED: records a finished download, KEY at PATH, in the cache file
 * AUDIO_CACHE_FILENAME that is not the current one, then broadcasts SAVED (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT) or ERROR (KEY).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PACKAGE = "com.mivorio.dev.sholawat.terbaru.dan.tersedih";
    public static final String SAVED = PACKAGE + ".AudioCacheUpdater.broadcast.SAVED";
    public static final String ERROR = PACKAGE + ".AudioCacheUpdater.broadcast.ERROR";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = PACKAGE + ".extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = PACKAGE + ".extra.KEY";
    public static final String EXTRA_PATH = PACKAGE + ".extra.PATH";
    public static final String EXTRA_AUTOPLAY = PACKAGE + ".extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = PACKAGE + ".extra.AUTOPLAY_INTENT";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this, R.id.audio_cache_updater_notification);
    }

    /**
     * The file's registered map, when there is one, is its newest copy: it is updated too, so a
     * later selectFile of that file finds the download.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheUpdater.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheUpdater.EXTRA_KEY);
        String path = intent.getStringExtra(AudioCacheUpdater.EXTRA_PATH);
        Intent reply = new Intent().addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheUpdater.EXTRA_KEY, key);
        File file = getFileStreamPath(filename);
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // A loaded or new map has no listeners, so the deletion and status callbacks fire
                // only for a registered map.
                map = file.isFile() ? AudioCacheMap.load(file) : new AudioCacheMap(null);
            }
            // setPath comes first and may delete the key's earlier copy before the new path is
            // stored; that deletion stays even if the save below fails.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.save(file);
            // Autoplay is false and the PendingIntent is null when the request carried none; these
            // extras are sent only with SAVED.
            reply.setAction(AudioCacheUpdater.SAVED).putExtra(AudioCacheUpdater.EXTRA_PATH, path)
                    .putExtra(AudioCacheUpdater.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheUpdater.EXTRA_AUTOPLAY, false))
                    .putExtra(AudioCacheUpdater.EXTRA_AUTOPLAY_INTENT, (PendingIntent) intent.getParcelableExtra(AudioCacheUpdater.EXTRA_AUTOPLAY_INTENT));
        } catch (IOException ex) {
            // When load or save fails, the reply holds only the key, without the path.
            reply.setAction(AudioCacheUpdater.ERROR);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
