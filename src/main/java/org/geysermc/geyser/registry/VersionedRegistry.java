/*
 * Maps each supported protocol version to a value built for it; lookups fall back to the closest
 * lower supported version.
 */
package org.geysermc.geyser.registry;

import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.function.IntFunction;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.dravavex.protocol.bedrock.codec.BedrockCodec;
import org.geysermc.geyser.network.bedrock.GameProtocol;

/**
 * One entry per supported Bedrock protocol version.
 */
public final class VersionedRegistry<T> {
    private final NavigableMap<Integer, T> entries = new TreeMap<>();

    static <T> VersionedRegistry<T> create(IntFunction<T> loader) {
        VersionedRegistry<T> registry = new VersionedRegistry<>();
        for (BedrockCodec codec : GameProtocol.SUPPORTED_BEDROCK_CODECS) {
            registry.entries.put(codec.protocolVersion(), loader.apply(codec.protocolVersion()));
        }
        return registry;
    }

    /**
     * @return the entry of the newest supported version not above {@code version}
     */
    public @Nullable T forVersion(int version) {
        // floorEntry picks the greatest key not above version: with 819 and 827 loaded, 825 gets
        // 819's entry, 900 gets 827's, and 800 gets null.
        Map.Entry<Integer, T> entry = this.entries.floorEntry(version);
        return entry == null ? null : entry.getValue();
    }
}
