/*
 * Hands out increasing int request codes from one process-wide atomic counter that starts at 1, so
 * concurrent callers never get the same code within a process.
 */
package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes that differ from each other, so that PendingIntents that are equal but for their
 * extras are not merged into one.
 */
public final class RequestCodeGenerator {
    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private RequestCodeGenerator() {
    }

    public static int next() {
        // After Integer.MAX_VALUE the counter wraps to Integer.MIN_VALUE.
        return NEXT.getAndIncrement();
    }
}
