package org.geysermc.geyser.session;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The sessions that have logged in on Bedrock, by XUID. They stay pending until their connection
 * ends, as the Java side that would take them further is outside this program.
 */
public final class SessionManager {
    /**
     * Keyed by XUID. The key must not be null when a session is added, because ConcurrentHashMap
     * throws on a null key.
     */
    private final Map<String, GeyserSession> pendingSessions = new ConcurrentHashMap<>();

    public void addPendingSession(GeyserSession session) {
        // A second put with the same XUID replaces the first session's entry rather than refusing
        // it.
        this.pendingSessions.put(session.xuid(), session);
    }

    public boolean isXuidAlreadyPending(String xuid) {
        return this.pendingSessions.containsKey(xuid);
    }

    public @Nullable GeyserSession sessionByXuid(String xuid) {
        return this.pendingSessions.get(xuid);
    }

    public @Nullable GeyserSession sessionByName(String name) {
        // This is a linear scan. If two pending sessions share a name apart from case, which one
        // is found depends on the map's order.
        return this.pendingSessions.values().stream()
            .filter(session -> name.equalsIgnoreCase(session.bedrockUsername()))
            .findFirst()
            .orElse(null);
    }

    public void removeSession(GeyserSession session) {
        // Only this session's entry goes: a refused second login with the same XUID leaves the first.
        if (session.xuid() != null) {
            this.pendingSessions.remove(session.xuid(), session);
        }
    }

    public void disconnectAll(String reason) {
        this.pendingSessions.values().forEach(session -> session.disconnect(reason));
    }
}
