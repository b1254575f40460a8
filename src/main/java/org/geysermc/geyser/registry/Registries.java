/*
 * Item mappings for every supported Bedrock protocol, built when this class is initialized.
 */
package org.geysermc.geyser.registry;

import org.geysermc.geyser.registry.type.ItemMappings;

public final class Registries {
    public static final VersionedRegistry<ItemMappings> ITEMS = VersionedRegistry.create(ItemMappings::new);

    private Registries() {
    }
}
