package com.mivorio.dev661033.app662325;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out fresh PendingIntent request codes, so that pending intents for different tracks do
 * not replace one another.
 */
public final class IdGenerator {

    /**
     * The first id is 1001; ids are fresh only within one process, as the counter restarts with
     * it.
     */
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
