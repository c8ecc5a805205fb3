/*
 * Hands out request codes that are unique within the process, from an atomic counter, so
 * concurrent callers never get the same one; the first code is 1001.
 */
package com.ixlerel.dev14624.app1071807;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents: each call gives a new one, so PendingIntents that differ only in their
 * extras never replace one another.
 */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
