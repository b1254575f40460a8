package org.geysermc.geyser.network.bedrock;

import org.dravavex.protocol.bedrock.packet.ResourcePacksInfoPacket;
import org.geysermc.geyser.GeyserImpl;
import org.geysermc.geyser.session.GeyserSession;

/**
 * Handles a client once it has logged in.
 */
public class UpstreamPacketHandler extends LoggingPacketHandler {

    public UpstreamPacketHandler(GeyserImpl geyser, GeyserSession session) {
        super(geyser, session);
    }

    /**
     * This program serves no resource packs, so the list it sends is empty.
     */
    public void sendResourcePacksInfo() {
        // This is queued like other upstream packets, not sent immediately.
        this.session.sendUpstreamPacket(new ResourcePacksInfoPacket());
    }
}
