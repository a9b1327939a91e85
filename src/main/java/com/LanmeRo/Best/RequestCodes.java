package com.LanmeRo.Best;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, each one not handed out before in this process. */
public final class RequestCodes {

    private static final AtomicInteger counter = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return counter.incrementAndGet();
    }
}
