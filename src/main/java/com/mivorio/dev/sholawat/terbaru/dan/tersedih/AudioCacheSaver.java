/*
 * Writes a registered cache map to app-private storage from a foreground worker thread and reports
 * the result by local broadcast. onCreate first moves the service to the foreground. Each queued
 * request then looks up the map by file name in AudioCacheService and writes it over the file with
 * AudioCacheMap.save.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService.getCache(FILENAME) returns into the app's file FILENAME,
 * then broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PACKAGE = "com.mivorio.dev.sholawat.terbaru.dan.tersedih";
    public static final String SAVED = PACKAGE + ".AudioCacheSaver.broadcast.SAVED";
    public static final String ERROR = PACKAGE + ".AudioCacheSaver.broadcast.ERROR";
    public static final String EXTRA_FILENAME = PACKAGE + ".extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheService starts the saver and the updater with startForegroundService, so each shows
     * a notification at once, on the channel AudioCacheService made.
     */
    static void startInForeground(Service service, int notificationId) {
        // Android expects a service started with startForegroundService to call startForeground
        // promptly. That is why both services call this from onCreate, before any request is
        // handled.
        service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(service.getString(R.string.app_name)).build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startInForeground(this, R.id.audio_cache_saver_notification);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // ERROR is the default, so both a file name with no registered map and a failed write give
        // ERROR.
        String action = AudioCacheSaver.ERROR;
        if (map != null) {
            try {
                map.save(getFileStreamPath(filename));
                action = AudioCacheSaver.SAVED;
            } catch (IOException ex) {
                // The reply stays ERROR.
            }
        }
        // The reply carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that category
        // to match it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheSaver.EXTRA_FILENAME, filename));
    }
}
