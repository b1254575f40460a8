// Stand-in for the Bedrock protocol library's ClientToServerHandshakePacket.
package org.dravavex.protocol.bedrock.packet;

import org.dravavex.protocol.common.PacketSignal;

public class ClientToServerHandshakePacket implements BedrockPacket {

    @Override
    public PacketSignal handle(BedrockPacketHandler handler) {
        return handler.handle(this);
    }
}
