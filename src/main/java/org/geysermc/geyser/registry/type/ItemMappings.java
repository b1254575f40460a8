package org.geysermc.geyser.registry.type;

/**
 * The item translation of one Bedrock protocol version.
 */
public record ItemMappings(int protocolVersion) {
}
