package com.mivorio.dev886230.app1021315;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. PendingIntents that differ only in their extras are the same
 * to the system, so each one gets a code of its own.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
