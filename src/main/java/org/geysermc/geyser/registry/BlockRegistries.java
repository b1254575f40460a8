/*
 * Block mappings for every supported Bedrock protocol, each built when this class is initialized.
 */
package org.geysermc.geyser.registry;

import org.geysermc.geyser.registry.type.BlockMappings;

public final class BlockRegistries {
    public static final VersionedRegistry<BlockMappings> BLOCKS = VersionedRegistry.create(BlockMappings::new);

    private BlockRegistries() {
    }
}
