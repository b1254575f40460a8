/*
 * Routes events to listeners by the event's exact runtime class.
 */
package org.geysermc.geyser.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Hands each fired event to the listeners subscribed to its class.
 */
public final class GeyserEventBus {
    private final Map<Class<?>, List<Consumer<Object>>> listeners = new ConcurrentHashMap<>();

    public <T> void subscribe(Class<T> type, Consumer<? super T> listener) {
        this.listeners.computeIfAbsent(type, key -> new CopyOnWriteArrayList<>())
            .add(event -> listener.accept(type.cast(event)));
    }

    public void fire(Object event) {
        // Looks up event.getClass() exactly, so listeners subscribed to a supertype or interface
        // are not called, and an event nobody subscribed to is dropped.
        this.listeners.getOrDefault(event.getClass(), List.of()).forEach(listener -> listener.accept(event));
    }
}
