/*
 * Holds the mutable record the offline cache keeps for each url, with one shared empty record for
 * urls that have no entry.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

/**
 * One url's entry in the offline cache: the name of its copy in the cache directory, whether that
 * copy is complete, what the cache or the player last did with it, and how far it was played.
 */
public class CacheItem {
    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * Shared by every caller of empty(), so a write to its fields shows in every later empty()
     * result.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** The copy's file name in AudioCacheMap.getDirectory(), or null before a download. */
    public String fileName;
    public boolean downloaded;
    /**
     * The last thing the cache or the player did with this url; NONE until something acts on it.
     */
    public CacheState state = CacheState.NONE;
    /** Percent, as told through setProgress. */
    public int progress;
    /** Milliseconds. */
    public int playbackPosition;

    public static CacheItem empty() {
        return CacheItem.EMPTY;
    }
}
