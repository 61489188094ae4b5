package com.elbetec.mobility;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Registre unique des appels : pour chaque salle, l'instant (elapsedRealtime)
 * où son appel a pris fin.
 */
final class CallLedger {
    private static final CallLedger SHARED = new CallLedger();
    private final Map<String, Long> ended = new ConcurrentHashMap<>();

    private CallLedger() {}

    static CallLedger shared() {
        return SHARED;
    }

    void end(String room, long elapsedRealtime) {
        ended.put(room, elapsedRealtime);
    }
}
