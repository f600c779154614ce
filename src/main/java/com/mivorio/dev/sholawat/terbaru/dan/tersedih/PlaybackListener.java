/*
 * Callback interface through which cache code reports per-url download progress, a downloaded flag
 * and a cache state back to a player; the nested listener hears only state changes.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

/**
 * What a player tells the offline cache about the urls it plays. AudioCacheService takes it.
 */
public interface PlaybackListener {
    /**
     * Told each time a url's cache state changes.
     */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.CacheState state);
    }

    void setProgress(String url, int percent);

    void setDownloaded(String url, boolean downloaded);

    void setStatus(String url, CacheItem.CacheState state);
}
