package com.elbetec.mobility;

import java.util.concurrent.atomic.AtomicInteger;

/*
 * Compte les activités démarrées : l'application est au premier plan tant
 * que ce compte est positif.
 */
final class AppForeground {
    private static final AtomicInteger started = new AtomicInteger();

    private AppForeground() {}

    static void onStart() {
        started.incrementAndGet();
    }

    static void onStop() {
        started.decrementAndGet();
    }
}
