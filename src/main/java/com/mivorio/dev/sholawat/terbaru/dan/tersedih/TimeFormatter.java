/*
 * Formats playback positions for the player's time labels, dropping any part of a second.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import java.util.Locale;

public final class TimeFormatter {
    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from an hour on. A negative time reads "0:00".
     */
    public static String format(int millis) {
        // Example: 3,725,000 ms gives 3725 s, which reads "1:02:05"; 1,999 ms reads "0:01".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0 ?
                String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60) :
                String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
