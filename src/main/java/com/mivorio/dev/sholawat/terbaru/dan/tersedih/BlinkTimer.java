/*
 * Repeats a caller's Runnable on the main thread every 500 ms. The repeat runnable runs tick and
 * then reposts itself, and start and stop add and remove that one runnable on a single Handler.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop, to blink a view.
 */
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            BlinkTimer.this.tick.run();
            // Reposting after tick runs means each interval is counted from the end of the
            // previous tick.
            BlinkTimer.this.handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        // Removing first keeps a second start from running two chains. The first tick comes one
        // interval after start, not at once.
        this.handler.removeCallbacks(this.repeat);
        this.handler.postDelayed(this.repeat, INTERVAL_MILLIS);
    }

    public void stop() {
        this.handler.removeCallbacks(this.repeat);
    }
}
