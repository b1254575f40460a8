/*
 * Subclasses inherit handlePacket, so every packet they receive is logged at debug level and
 * captured as BEDROCK_IN before it reaches their handle methods.
 */
package org.geysermc.geyser.network.bedrock;

import org.dravavex.protocol.bedrock.packet.BedrockPacket;
import org.dravavex.protocol.bedrock.packet.BedrockPacketHandler;
import org.dravavex.protocol.common.PacketSignal;
import org.geysermc.geyser.GeyserImpl;
import org.geysermc.geyser.network.bedrock.nethernet.NetherNetPacketCapture;
import org.geysermc.geyser.session.GeyserSession;

/**
 * Logs and captures each packet from the client before dispatching it to its handle method.
 */
public class LoggingPacketHandler implements BedrockPacketHandler {
    protected final GeyserImpl geyser;
    protected final GeyserSession session;

    /**
     * Package-private, so only handlers in this package can be built on it.
     */
    LoggingPacketHandler(GeyserImpl geyser, GeyserSession session) {
        this.geyser = geyser;
        this.session = session;
    }

    @Override
    public PacketSignal handlePacket(BedrockPacket packet) {
        // The username is null until the login sets it, so earlier packets log "from null".
        this.geyser.getLogger().debug("Received " + packet.getClass().getSimpleName() + " from " + this.session.bedrockUsername());
        NetherNetPacketCapture.packet(this.session, NetherNetPacketCapture.Direction.BEDROCK_IN, packet);
        return BedrockPacketHandler.super.handlePacket(packet);
    }
}
