package org.geysermc.geyser.registry.type;

/**
 * The block translation of one Bedrock protocol version.
 */
public record BlockMappings(int protocolVersion) {
}
