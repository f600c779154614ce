/*
 * Answers whether the offline cache and its automatic downloads may run. Both rest on the external
 * storage state, which is read afresh on each call.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import android.os.Environment;

/**
 * When the offline cache may be used. Its files live on external storage (see
 * AudioCacheMap.getDirectory()), so it can be used only while that storage is mounted.
 */
public class CachePreferences {
    public static boolean isCacheEnabled() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Queued downloads start on their own whenever the cache can take them.
     */
    public static boolean isAutoDownloadEnabled() {
        // Tied to isCacheEnabled, so auto-download stops whenever storage is unmounted.
        return CachePreferences.isCacheEnabled();
    }
}
