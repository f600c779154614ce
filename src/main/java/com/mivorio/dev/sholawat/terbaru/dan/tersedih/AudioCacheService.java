/*
 * Keeps an in-memory audio cache map for one named cache file at a time, and drives separate
 * loader, saver, updater and file downloader services by starting them with intents and listening
 * for their replies as local broadcasts. Public methods, called by a bound client or through
 * onStartCommand actions, start, cancel or delete downloads against the current map. Four inner
 * receivers turn the helpers' replies into map status changes, pending-download bookkeeping and
 * this service's own AudioCache broadcasts. A static registry keyed by cache file name holds maps:
 * startSaver registers a map before starting the saver, and a LOADED reply is resolved by looking
 * the file name up there. Change and save time stamps decide whether a save is due, and an
 * active-download counter keeps the service in the foreground until it drops to zero.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The current map lives in cache and its file name in currentFileName; the receivers below and the
 * public methods all read and replace these two fields.
 */
public class AudioCacheService extends Service implements PlaybackListener {
    /**
     * Static registry from cache file name to map. It is created lazily by registerCache, so it is
     * null until the first registration, and because it is static it outlives any one service
     * instance in the process.
     */
    private static Map<String, AudioCacheMap> cacheMap;

    /**
     * In-process broadcasts only; set in onCreate, so every method that broadcasts needs onCreate
     * to have run first.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * When not null, gets each status change after the STATUS_CHANGE broadcast has gone out.
     */
    private PlaybackListener.StatusListener listener;

    /**
     * Urls of downloads this service tracks. An empty set is never kept: every removal site sets
     * the field back to null once the set empties, and isDownloading treats null as nothing
     * tracked.
     */
    private Set<String> pendingDownloads;

    /**
     * Each of the four receivers is registered in onCreate only while its field is null and
     * unregistered and nulled in onDestroy.
     */
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * File name of the save in progress, or "" when none. startSaver refuses a second save of the
     * same name while it is set, and saver replies for any other name are ignored.
     */
    private String savingFileName;

    /**
     * Handles replies for both normal loads and merge-and-delete preloads.
     */
    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * File name of the load started by startLoader, or "" when none; CANCELLED, ERROR and
     * FILE_NOT_FOUND replies for other names are ignored.
     */
    private String loadingFileName;

    private AudioCacheUpdaterReceiver updaterReceiver;

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Used to post download progress under the same id as the foreground notification, so progress
     * replaces it in place.
     */
    private NotificationManager notificationManager;

    /**
     * Built lazily by getNotificationBuilder and then reused, so each progress update only changes
     * text and progress.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * A save is due only while lastChangeTime is later than lastSaveTime. Every status change
     * moves lastChangeTime, and only a SAVED reply for the file being saved moves lastSaveTime,
     * to saveStartTime, so changes made while the save ran are still due.
     */
    private long lastChangeTime;

    /**
     * Example: a change at 100, a save started at 150, another change at 170 and SAVED at 200
     * leave lastSaveTime at 150; hasChanges then finds 170 > 150, so the next persistIfChanged
     * saves again.
     */
    private long lastSaveTime;

    /**
     * Set by startSaver when it starts the saver; copied into lastSaveTime only by a matching
     * SAVED reply.
     */
    private long saveStartTime;

    /**
     * Raised by startDownload and lowered by finished, cancelled or failed replies for counted
     * downloads; clamped at 0, and reaching 0 saves any due changes and leaves the foreground.
     */
    private int activeDownloads;

    /**
     * "" means no file is selected yet, which selectFile treats differently from a switch between
     * two files.
     */
    private String currentFileName = "";

    /**
     * A file whose load waits for the running save to end; any of SAVED, CANCELLED or ERROR from
     * the saver starts it.
     */
    private String pendingFileName = "";

    /**
     * Attached to every map this service adopts, so a map's file deletion becomes either a DELETED
     * broadcast or an ERROR broadcast carrying a localized message with the path.
     */
    private AudioCacheMap.DeletionListener cacheCallback = new AudioCacheMap.DeletionListener() {

        @Override
        public final void onFileDeleted(String url, String path, boolean deleted) {
            if (deleted) {
                AudioCacheService.this.broadcastDeleted(url, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created with the service object; onCreate replaces it only when it is the EMPTY sentinel and
     * then attaches statusListener.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheCallback);

    /**
     * Attached to every adopted map; it turns each status change into dirty state and a
     * STATUS_CHANGE broadcast.
     */
    private PlaybackListener.StatusListener statusListener = new PlaybackListener.StatusListener() {
        @Override
        public final void onStatusChanged(String url, CacheItem.CacheState cacheState) {
            // Any status change, even one back to the same state, makes hasChanges true until a
            // save started after it completes.
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            // The state is sent by enum name, so receivers can map it back with
            // CacheState.valueOf.
            intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.STATUS", cacheState.name());
            intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FILE", url);
            AudioCacheService.this.broadcastManager.sendBroadcast(intent);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStatusChanged(url, cacheState);
            }
        }
    };

    /**
     * All three saver replies act only for the file now being saved, clear savingFileName and
     * start a waiting load; only SAVED advances lastSaveTime, so a cancelled or failed save leaves
     * its changes due.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    // saveStartTime rather than the current time, so status changes that happened
                    // while the saver ran still count as unsaved.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    AudioCacheService.this.broadcastManager.sendBroadcast(new Intent().setAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCache.broadcast.SAVED").addCategory("android.intent.category.DEFAULT").putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FILENAME", filename));
                    AudioCacheService.this.savingFileName = "";
                    // startLoader already clears pendingFileName when it starts that name; the
                    // reset after it also covers the case where startLoader skipped because the
                    // same name was already loading.
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FILENAME");
                if (filename != null && filename.equals(AudioCacheService.this.savingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFileName = "";
                    if (AudioCacheService.this.pendingFileName != null && AudioCacheService.this.pendingFileName.length() > 0) {
                        AudioCacheService.this.startLoader(AudioCacheService.this.pendingFileName);
                        AudioCacheService.this.pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED has two paths: with MERGE_AND_DELETE the reply comes from a preloadFile request and
     * is folded into the current map; otherwise it completes the load of the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache into the current one, then delete its file
                        if (filename.length() > 0 && !filename.equals(AudioCacheService.this.currentFileName)) {
                            // When the registry has no map under that name nothing happens: the
                            // file is neither deleted nor flagged.
                            AudioCacheMap cache = AudioCacheService.getCache(filename);
                            if (cache != null) {
                                cache.deletionListener = AudioCacheService.this.cacheCallback;
                                cache.statusListener = AudioCacheService.this.statusListener;
                                // The loaded map takes the current map's entries and then replaces
                                // it; a map identical to the current one, or no current map, skips
                                // the merge.
                                if (!(cache == AudioCacheService.this.cache || AudioCacheService.this.cache == null)) {
                                    cache.merge(AudioCacheService.this.cache);
                                }
                                AudioCacheService.this.cache = cache;
                                // The adopted map is registered under the current file name, so
                                // the preloaded file's entries now belong to the current file.
                                AudioCacheService.registerCache(AudioCacheService.this.currentFileName, AudioCacheService.this.cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; deletion runs in the background and its result
                                // is not used.
                                File fs = AudioCacheService.this.getFileStreamPath(filename);
                                String path = fs.getAbsolutePath();
                                if (fs.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean deleted) {
                                        }
                                    }).execute(new String[]{path});
                                }
                                // Flags the file so preloadFile will not request it again.
                                AudioCacheService.markNotFound(AudioCacheService.this, filename);
                                // Drops the registry entry under the preloaded name, so getCache
                                // no longer returns the adopted map under that name.
                                if (!(filename == null || filename.length() <= 0 || AudioCacheService.cacheMap == null)) {
                                    AudioCacheService.cacheMap.remove(filename);
                                }
                                // Marks the merge as a change, so the next persistIfChanged writes
                                // the merged entries into the current file.
                                AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                                AudioCacheService.this.broadcastLoaded(filename);
                            }
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFileName)) {
                        // If the loader put a new map in the registry, the placeholder made by
                        // switchCache is merged into it and replaced; if the registry still holds
                        // the placeholder, newCache equals cache and no merge happens.
                        AudioCacheService.this.switchCache(filename, true);
                        if (filename.equals(AudioCacheService.this.pendingFileName)) {
                            AudioCacheService.this.pendingFileName = "";
                        }
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(filename);
                        AudioCacheService.this.loadingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FILENAME");
                // Only the load in progress is reported as cancelled.
                if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastCancelled(filename);
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FILENAME");
                // A preload that finds no file is flagged silently; a normal load of the file in
                // progress reports an error instead.
                if (intent.getBooleanExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(AudioCacheService.this.loadingFileName)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            } else if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FILENAME");
                // Reports an error only when the reply is not from a preload and names the file
                // now loading; preload errors stay silent.
                if (!(intent.getBooleanExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.MERGE_AND_DELETE", false) || filename == null || !filename.equals(AudioCacheService.this.loadingFileName))) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFileName = "";
                }
            }
        }
    }

    /**
     * Replies from the updater, which is started for downloads that finished while a different
     * cache file was current.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.KEY");
                // An empty key returns before the autoplay intent is sent.
                if (key == null || key.length() <= 0) {
                    return;
                }
                String path = intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.PATH");
                if (intent.getBooleanExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            // A canceled sender throws CanceledException, which is ignored, so
                            // playback simply does not start.
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                // A tracked key gets the same bookkeeping as a finished download, with DOWNLOADED
                // broadcast before the counter drops; an untracked key only gets the broadcast.
                if (AudioCacheService.this.isDownloading(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.broadcastDownloaded(key, path);
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        // Saves before leaving the foreground; stopForeground(true) also removes
                        // the progress notification.
                        AudioCacheService.this.persistIfChanged();
                        AudioCacheService.this.stopForeground(true);
                        return;
                    }
                    return;
                }
                AudioCacheService.this.broadcastDownloaded(key, path);
            } else if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.KEY");
                if (key == null || key.length() <= 0 || !AudioCacheService.this.isDownloading(key)) {
                    return;
                }
                if (AudioCacheService.this.pendingDownloads != null) {
                    AudioCacheService.this.pendingDownloads.remove(key);
                    if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                        AudioCacheService.this.pendingDownloads = null;
                    }
                }
                AudioCacheService.this.activeDownloads--;
                if (AudioCacheService.this.activeDownloads <= 0) {
                    AudioCacheService.this.activeDownloads = 0;
                    AudioCacheService.this.persistIfChanged();
                    AudioCacheService.this.stopForeground(true);
                }
            } else if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Same bookkeeping as CANCELLED, also without a broadcast of its own.
                String key = intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.KEY");
                if (key != null && key.length() > 0 && AudioCacheService.this.isDownloading(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.persistIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Downloader replies name the source url in FROM_URI and the cache file that was current when
     * the download started in AUDIO_CACHE_FILENAME. A reply is applied to the current map when it
     * belongs to the current file or its url already has an entry there.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.AUDIO_CACHE_FILENAME");
            // Example: a download started under "a", then selectFile("b"); a reply naming "a" has
            // isCurrentFile false, is applied here only if b's map holds that url, and DOWNLOADED
            // is also forwarded to the updater.
            boolean isCurrentFile = audioCacheFileName != null && audioCacheFileName.equals(AudioCacheService.this.currentFileName);
            if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // Re-adding the key is harmless because the pending set ignores duplicates;
                    // the counter is not raised here, since startDownload already counted this
                    // download.
                    if (isCurrentFile || AudioCacheService.this.cache.contains(key)) {
                        String path = intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.TO_PATH");
                        // The status change runs statusListener, which broadcasts STATUS_CHANGE
                        // and marks the cache dirty.
                        AudioCacheService.this.cache.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                        AudioCacheService.this.addPendingDownload(key);
                        AudioCacheService.this.broadcastManager.sendBroadcast(new Intent().setAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCache.broadcast.DOWNLOADING").addCategory("android.intent.category.DEFAULT").putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FROM_URI", key).putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.TO_PATH", path));
                        return;
                    }
                    return;
                }
                return;
            }
            if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    boolean processed = false;
                    if (isCurrentFile || AudioCacheService.this.cache.contains(key)) {
                        String path = intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.TO_PATH");
                        // The downloaded flag is set before the status, so a listener that reacts
                        // to DOWNLOADED already sees the flag.
                        AudioCacheService.this.cache.setDownloaded(key, true);
                        AudioCacheService.this.cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = (PendingIntent) intent.getParcelableExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Must run before the key is removed from pendingDownloads, because
                        // isDownloading reads that set; current-file replies always lower the
                        // counter, others only when tracked.
                        if (isCurrentFile || AudioCacheService.this.isDownloading(key)) {
                            processed = true;
                        }
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        // DOWNLOADED is broadcast for every reply applied here, whether or not it
                        // lowers the counter.
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        if (processed) {
                            AudioCacheService.this.activeDownloads--;
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.persistIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    if (!isCurrentFile) {
                        // The download belongs to another cache file: let the updater record it there
                        String path = intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.TO_PATH");
                        // Forwarding needs a file name, key and path that are all non-empty;
                        // otherwise the reply is dropped after any local handling.
                        if (!(audioCacheFileName == null || audioCacheFileName.length() <= 0 || key == null || key.length() <= 0 || path == null || path.length() <= 0)) {
                            Intent fileCacheUpdater = new Intent("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies all extras of the downloader's reply, then overwrites the
                                // three the updater reads by name.
                                fileCacheUpdater.putExtras(intent.getExtras());
                            }
                            fileCacheUpdater.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.AUDIO_CACHE_FILENAME", audioCacheFileName).putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.KEY", key).putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.PATH", path);
                            // ContextCompat uses startForegroundService on API 26 and up and
                            // startService below.
                            ContextCompat.startForegroundService(AudioCacheService.this, fileCacheUpdater);
                            return;
                        }
                        return;
                    }
                    return;
                } else {
                    return;
                }
            } else if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FROM_URI");
                // Progress for a url unknown to the current map and not from the current file is
                // ignored.
                if (key == null || key.length() <= 0 || (!isCurrentFile && !AudioCacheService.this.cache.contains(key))) {
                    return;
                }
                // Missing byte counts default to 0; a max of 0 shows no progress bar.
                int progress = (int) intent.getLongExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.PROGRESS_BYTES", 0);
                int max = (int) intent.getLongExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.TOTAL_BYTES", 0);
                String path = intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.TO_PATH");
                // File name part of the target path
                String fileName = "";
                // Example: "/data/x/song.mp3" gives "song.mp3"; with no slash the last backslash
                // is used; with neither separator the whole path is shown; a null path leaves "".
                if (path != null) {
                    fileName = path;
                    int pos = path.lastIndexOf('/');
                    if (pos < 0) {
                        pos = path.lastIndexOf('\\');
                    }
                    if (pos >= 0) {
                        fileName = path.substring(pos + 1);
                    }
                }
                // Reuses the foreground notification id, so each update replaces the notification
                // set up by startDownload.
                AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, AudioCacheService.this.getNotificationBuilder().setContentText(fileName).setProgress(max, progress, false).build());
                return;
            } else if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FROM_URI");
                // The CANCELLED status is recorded whenever the reply applies; the pending set and
                // counter change only for current-file or tracked downloads.
                if (key != null && key.length() > 0 && (isCurrentFile || AudioCacheService.this.cache.contains(key))) {
                    AudioCacheService.this.cache.setStatus(key, CacheItem.CacheState.CANCELLED);
                    if (isCurrentFile || AudioCacheService.this.isDownloading(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.persistIfChanged();
                            AudioCacheService.this.stopForeground(true);
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            } else if ("com.mivorio.dev.sholawat.terbaru.dan.tersedih.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FROM_URI");
                // Errors for urls outside the current map from other files are ignored entirely.
                if (key == null || key.length() <= 0 || !(isCurrentFile || AudioCacheService.this.cache.contains(key))) {
                    return;
                }
                AudioCacheService.this.cache.setStatus(key, CacheItem.CacheState.ERROR);
                String message = intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    // The downloader's message goes out in the FILE extra; without a message
                    // broadcastError sends FILE as an empty string.
                    AudioCacheService.this.broadcastManager.sendBroadcast(new Intent().setAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCache.broadcast.ERROR").addCategory("android.intent.category.DEFAULT").putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FILE", message));
                } else {
                    AudioCacheService.this.broadcastError();
                }
                if (isCurrentFile || AudioCacheService.this.isDownloading(key)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(key);
                        if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                            AudioCacheService.this.pendingDownloads = null;
                        }
                    }
                    AudioCacheService.this.activeDownloads--;
                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.persistIfChanged();
                        AudioCacheService.this.stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * A null or empty file name is ignored; a null map removes that name's entry instead of
     * storing it.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (AudioCacheService.cacheMap == null) {
                AudioCacheService.cacheMap = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (AudioCacheService.cacheMap != null) {
                if (cacheMap != null) {
                    AudioCacheService.cacheMap.put(filename, cacheMap);
                } else {
                    AudioCacheService.cacheMap.remove(filename);
                }
            }
        }
    }

    /**
     * Null for a null or empty name, before any registration, or when nothing is registered under
     * the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheMap != null) {
            return cacheMap.get(filename);
        }
        return null;
    }

    /**
     * Stores a "notfound_"-prefixed flag in the private "AudioCacheService" preferences; apply
     * writes it in the background, and nothing in this class clears it.
     */
    private static void markNotFound(Context context, String filename) {
        SharedPreferences preferences;
        if (filename != null && filename.length() > 0) {
            preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as saveStartTime counts as
     * saved.
     */
    private boolean hasChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Saves the current map under the current file name; startSaver drops the call when that name
     * is empty or already being saved.
     */
    private void persistIfChanged() {
        if (hasChanges()) {
            startSaver(currentFileName, cache);
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            // Uses the "audio_cache" channel created in onCreate; only-alert-once and ongoing keep
            // repeated progress updates quiet and undismissable.
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache").setContentTitle(getString(R.string.status_downloading)).setCategory("service").setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    private void startSaver(String filename, AudioCacheMap cacheMap) {
        // A save of a name already being saved is dropped, not queued; changes after its
        // saveStartTime stay due through hasChanges.
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(this.savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is registered before the intent goes out, which carries only the file name.
            registerCache(filename, cacheMap);
            intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FILENAME", filename);
            this.savingFileName = filename;
            this.saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * The current file saves the in-memory map; any other name uses the registry, and with nothing
     * registered startSaver does nothing.
     */
    private void saveCache(String filename) {
        startSaver(filename, this.currentFileName.equals(filename) ? cache : getCache(filename));
    }

    /**
     * If no map is registered for the file, a placeholder is registered and a load is started;
     * with mergeTemp the placeholder takes the outgoing map's entries. Entries added meanwhile are
     * merged when LOADED arrives. currentFileName is set in both cases.
     */
    private void switchCache(String filename, boolean mergeTemp) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            AudioCacheMap outgoing = cache;
            // The placeholder gets the deletion callback and status listener at once, so changes
            // made while the load runs are broadcast and mark the cache dirty.
            cache = new AudioCacheMap(cacheCallback);
            cache.statusListener = statusListener;
            if (mergeTemp && outgoing != null) {
                cache.merge(outgoing);
            }
            registerCache(filename, cache);
            startLoader(filename);
        } else {
            // Rebinds both listeners, so deletions and status changes of the adopted map reach
            // this service.
            newCache.deletionListener = cacheCallback;
            newCache.statusListener = statusListener;
            // The identity check avoids merging a map into itself.
            if (mergeTemp && cache != null && newCache != cache) {
                newCache.merge(cache);
            }
            cache = newCache;
        }
        currentFileName = filename;
    }

    /**
     * One load per name at a time. Starting a different name replaces loadingFileName, so replies
     * for the earlier name are then ignored by the CANCELLED, ERROR and FILE_NOT_FOUND branches;
     * LOADED is matched against currentFileName instead.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FILENAME", filename);
            this.loadingFileName = filename;
            // A plain startService, unlike the saver and updater, which are started as foreground
            // services.
            startService(intent);
            if (filename.equals(this.pendingFileName)) {
                this.pendingFileName = "";
            }
        }
    }

    final void broadcastLoaded(String filename) {
        this.broadcastManager.sendBroadcast(new Intent().setAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCache.broadcast.LOADED").addCategory("android.intent.category.DEFAULT").putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FILENAME", filename));
    }

    final void broadcastCancelled(String filename) {
        this.broadcastManager.sendBroadcast(new Intent().setAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCache.broadcast.CANCELLED").addCategory("android.intent.category.DEFAULT").putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FILENAME", filename));
    }

    /**
     * FILE is sent empty, so receivers of this error cannot tell which file or url failed.
     */
    final void broadcastError() {
        this.broadcastManager.sendBroadcast(new Intent().setAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCache.broadcast.ERROR").addCategory("android.intent.category.DEFAULT").putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FILE", ""));
    }

    /**
     * Like the other setters below, a no-op once onDestroy has nulled cache.
     */
    public final void setProgress(String url, int percent) {
        if (cache != null) {
            cache.setProgress(url, percent);
        }
    }

    /**
     * The cache keeps each url's playback position; a rewind sets it to 0.
     */
    public final void setPlaybackPosition(String url, int position) {
        if (cache != null) {
            cache.setPlaybackPosition(url, position);
        }
    }

    /**
     * Creates the set on first use; ArraySet ignores a url already present.
     */
    private void addPendingDownload(String url) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(url);
    }

    final void broadcastDownloaded(String url, String pathname) {
        this.broadcastManager.sendBroadcast(new Intent().setAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCache.broadcast.DOWNLOADED").addCategory("android.intent.category.DEFAULT").putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FROM_URI", url).putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.TO_PATH", pathname));
    }

    final void broadcastDeleted(String url, String pathname) {
        this.broadcastManager.sendBroadcast(new Intent().setAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCache.broadcast.DELETED").addCategory("android.intent.category.DEFAULT").putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FROM_URI", url).putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.TO_PATH", pathname));
    }

    /**
     * Unlike broadcastError, FILE carries the url and ERROR_MESSAGE the text.
     */
    final void broadcastErrorMessage(String url, String message) {
        this.broadcastManager.sendBroadcast(new Intent().setAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCache.broadcast.ERROR").addCategory("android.intent.category.DEFAULT").putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.ERROR_MESSAGE", message).putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FILE", url));
    }

    public final void setDownloaded(String url, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(url, downloaded);
        }
    }

    public final void setStatus(String url, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(url, status);
        }
    }

    /**
     * filename must not be null. Same file as now: nothing. No file yet: switch with merge, so
     * entries gathered before any file was chosen are kept. Otherwise the outgoing map is
     * registered and saved, then the switch runs without merge; with no map at all it goes
     * straight to that switch.
     */
    public final void selectFile(String filename) {
        if (filename.length() > 0) {
            if (this.cache != null) {
                if (filename.equals(this.currentFileName)) {
                    return;
                }
                if (this.currentFileName == null || this.currentFileName.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                // Registering first keeps the outgoing map reachable through getCache after cache
                // points elsewhere.
                registerCache(this.currentFileName, this.cache);
                saveCache(this.currentFileName);
            }
            switchCache(filename, false);
        }
    }

    /**
     * Skips a file flagged earlier and the current file; found is true when the flag is set. The
     * request goes straight to the loader with MERGE_AND_DELETE rather than through startLoader,
     * so loadingFileName is left untouched.
     */
    public final void preloadFile(String filename) {
        if (filename.length() > 0) {
            boolean found = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                found = prefs != null && prefs.getBoolean("notfound_" + filename, false);
            }
            if (!found && !filename.equals(this.currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FILENAME", filename);
                intent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * True only for urls in the pending set; a null url or no set gives false.
     */
    final boolean isDownloading(String url) {
        return this.pendingDownloads != null && url != null && this.pendingDownloads.contains(url);
    }

    /**
     * Downloads without forcing a reload and without autoplay.
     */
    public final boolean download(String fromURL) {
        return startDownload(fromURL, false, false, null);
    }

    /**
     * Returns true when the url is already tracked, already cached with its file present, or a
     * download was started; false with no map, an empty url, or caching disabled.
     */
    public final boolean startDownload(String url, boolean reloadFile, boolean startPlaybackAfterDownload, PendingIntent playPendingIntent) {
        if (isDownloading(url)) {
            return true;
        }
        if (!(this.cache == null || url == null || url.length() <= 0)) {
            // A cached entry whose file has gone falls through and is downloaded again; reloadFile
            // skips this check.
            if (!reloadFile && this.cache.isCached(url)) {
                String pathname = this.cache.getPath(url);
                if (new File(pathname).exists()) {
                    // Setting READY also runs statusListener, so the cache counts as changed.
                    this.cache.setStatus(url, CacheItem.CacheState.READY);
                    this.broadcastManager.sendBroadcast(new Intent().setAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCache.broadcast.ALREADY_IN_CACHE").addCategory("android.intent.category.DEFAULT").putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FROM_URI", url).putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.TO_PATH", pathname));
                    return true;
                }
            }
            if (CachePreferences.isCacheEnabled()) {
                // Every start re-posts the foreground notification with empty text before the
                // counter rises.
                startForeground(R.id.audio_download_notification, getNotificationBuilder().setContentText("").build());
                this.activeDownloads++;
                this.cache.setStatus(url, CacheItem.CacheState.QUEUED);
                new File(this.cache.getDirectory()).mkdirs();
                // A fresh path is generated and stored, then read back for TO_PATH.
                this.cache.setPath(url, this.cache.generatePath(url));
                Intent startSvc = new Intent(this, FileDownloader.class);
                startSvc.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FROM_URI", url);
                startSvc.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.TO_PATH", this.cache.getPath(url));
                startSvc.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.ACCEPT_HEADER", "audio/*");
                startSvc.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.AUTOPLAY", startPlaybackAfterDownload);
                // Records the file current now, so replies can be matched after a later file
                // switch.
                startSvc.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                startSvc.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.TIMESTAMP", System.currentTimeMillis());
                if (playPendingIntent != null) {
                    startSvc.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.AUTOPLAY_INTENT", playPendingIntent);
                }
                // OVERWRITE is always sent false here; reloadFile only decides whether the
                // cached-copy check above runs.
                startSvc.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.OVERWRITE", false);
                // Anonymous ArrayList subclass holding the single type "text/html".
                startSvc.putStringArrayListExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.UNACCEPTABLE_MIME_TYPES", new ArrayList<String>() {
                    private static final long serialVersionUID = 1;

                    {
                        add("text/html");
                    }
                });
                startService(startSvc);
                // Tracked only after the start request; DOWNLOADING replies add the url again
                // without harm.
                addPendingDownload(url);
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING urls get a CANCEL request; the counter and pending set change
     * when the downloader's CANCELLED reply arrives.
     */
    public final void cancelDownload(String url) {
        if (this.cache != null && url != null && url.length() > 0) {
            CacheItem.CacheState s = this.cache.getStatus(url);
            if (s == CacheItem.CacheState.QUEUED || s == CacheItem.CacheState.DOWNLOADING) {
                Intent cancelIntent = new Intent("com.mivorio.dev.sholawat.terbaru.dan.tersedih.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FROM_URI", url);
                cancelIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
                startService(cancelIntent);
            }
        }
    }

    public final boolean deleteCache(String url) {
        // False when no map, an empty url, caching disabled, or the url not cached.
        if (this.cache == null || url == null || url.length() <= 0 || !CachePreferences.isCacheEnabled() || !this.cache.isCached(url)) {
            return false;
        }
        String pathname = this.cache.getPath(url);
        // An entry without a path counts as deleted without any status change.
        if (pathname == null || pathname.length() <= 0) {
            return true;
        }
        if (new File(pathname).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onComplete(boolean deleted) {
                    if (deleted) {
                        // The callback reads the cache field when it runs, so it updates whatever
                        // map is current at that time.
                        AudioCacheService.this.cache.setDownloaded(url, false);
                        AudioCacheService.this.cache.setStatus(url, CacheItem.CacheState.READY);
                        AudioCacheService.this.broadcastDeleted(url, pathname);
                        return;
                    }
                    AudioCacheService.this.broadcastErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, pathname));
                }
            }).execute(new String[]{pathname});
            return true;
        }
        // A file already gone is cleared synchronously, and no DELETED broadcast is sent on this
        // path.
        this.cache.setDownloaded(url, false);
        this.cache.setStatus(url, CacheItem.CacheState.READY);
        return true;
    }

    public final CacheItem getItem(String canonName) {
        // With no map this returns CacheItem.empty() rather than null.
        return this.cache != null ? this.cache.getItem(canonName) : CacheItem.empty();
    }

    public final boolean hasEntry(String canonName) {
        if (this.cache != null) {
            return this.cache.contains(canonName);
        }
        return false;
    }

    public final boolean isCached(String canonName) {
        if (this.cache != null) {
            return this.cache.isCached(canonName);
        }
        return false;
    }

    public final String getPath(String canonName) {
        // Returns "" with no map.
        return this.cache != null ? this.cache.getPath(canonName) : "";
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a ServiceBinder built around this instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind for later binds instead of onBind.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, since the receiver registrations below depend on it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // The literal equals Context.NOTIFICATION_SERVICE.
        this.notificationManager = (NotificationManager) getSystemService("notification");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW lets download progress show without sound. VISIBILITY_SECRET hides
            // the notification on the lockscreen.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // The EMPTY sentinel is never used as the live map; a fresh map takes its place before the
        // listener is attached.
        if (this.cache == null || this.cache == AudioCacheMap.EMPTY) {
            this.cache = new AudioCacheMap(this.cacheCallback);
        }
        this.cache.statusListener = this.statusListener;
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev.sholawat.terbaru.dan.tersedih.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.FileDownloader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                // Clearing savingFileName here means no save from an earlier instance blocks
                // startSaver.
                this.savingFileName = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                // Likewise a fresh instance starts with no load in progress.
                this.loadingFileName = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every action returns START_NOT_STICKY, so Android does not recreate the service after
        // killing it; START and SET_ITEM only make sure it is running.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCache.action.START")) {
            return START_NOT_STICKY;
        }
        if (action.equals("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FILENAME");
            // Without a FILENAME extra the current file is used; if none is selected either,
            // startSaver does nothing.
            if ((filename == null || filename.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                filename = this.currentFileName;
            }
            // With ONLY_IF_CHANGED set, the save runs only while hasChanges is true.
            if (!intent.getBooleanExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.ONLY_IF_CHANGED", false) || hasChanges()) {
                saveCache(filename);
                return START_NOT_STICKY;
            }
        } else if (action.equals("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FILENAME");
            // Same fallback as SAVE_CACHE; an empty result makes startLoader do nothing.
            if ((filename == null || filename.length() == 0) && this.currentFileName != null && this.currentFileName.length() > 0) {
                filename = this.currentFileName;
            }
            startLoader(filename);
            return START_NOT_STICKY;
        } else if (action.equals("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCache.action.SET_ITEM")) {
            return START_NOT_STICKY;
        } else {
            if (action.equals("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCache.action.DOWNLOAD")) {
                // The OVERWRITE extra is passed as reloadFile.
                startDownload(intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.AUTOPLAY", false), (PendingIntent) intent.getParcelableExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.AUTOPLAY_INTENT"));
                return START_NOT_STICKY;
            } else if (!action.equals("com.mivorio.dev.sholawat.terbaru.dan.tersedih.AudioCache.action.DELETE")) {
                return START_NOT_STICKY;
            } else {
                deleteCache(intent.getStringExtra("com.mivorio.dev.sholawat.terbaru.dan.tersedih.extra.FROM_URI"));
                return START_NOT_STICKY;
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so no helper reply runs against the map being torn down.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing savingFileName before persistIfChanged means a save still running cannot
            // block this last save.
            this.savingFileName = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFileName = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Saves due changes under the current file before the map is detached.
        persistIfChanged();
        if (this.cache != null) {
            // The map can stay in the static registry, so its listeners are cleared to stop it
            // calling back into this destroyed service.
            this.cache.statusListener = null;
            this.cache.deletionListener = null;
        }
        // With cache null, the public setters and queries fall back to their no-map results.
        this.cache = null;
        super.onDestroy();
    }
}
