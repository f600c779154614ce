/*
 * Holds one reading of a stream server's status figures as values that never change after
 * construction.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

/**
 * A stream server's status as its Shoutcast v1 status page gives it. streamStatus is 1 while a
 * source feeds the stream and 0 while the stream is off the air; bitrate is in kbit/s.
 */
public class AudioItemResult {
    /**
     * Its figures are the same as those of a real off-air status with no listeners, so only the
     * reference sets it apart.
     */
    private static final AudioItemResult NONE = new AudioItemResult(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int streamStatus;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /** The figures in the order the status page lists them. */
    public AudioItemResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** Stands for "no status"; screens tell it apart by identity. */
    public static AudioItemResult none() {
        return AudioItemResult.NONE;
    }

    /** The song the stream plays now, "" when the server names none. */
    public String getSongTitle() {
        return this.songTitle;
    }
}
