package com.dorvarel.radioscatolicas;

import java.util.concurrent.atomic.AtomicInteger;

final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    /**
     * A number not given before in this process.
     */
    static int next() {
        return lastId.incrementAndGet();
    }
}
