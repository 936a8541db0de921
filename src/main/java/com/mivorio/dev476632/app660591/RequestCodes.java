package com.mivorio.dev476632.app660591;

import java.util.concurrent.atomic.AtomicInteger;

// Hands out a distinct request code for each PendingIntent, so that no two share their extras
final class RequestCodes {
    private static final AtomicInteger counter = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return counter.incrementAndGet();
    }
}
