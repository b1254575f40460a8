// Stand-in for the Bedrock protocol library's DisconnectPacket.
package org.dravavex.protocol.bedrock.packet;

import org.dravavex.protocol.common.PacketSignal;

public class DisconnectPacket implements BedrockPacket {
    private String kickMessage;

    public String getKickMessage() {
        return this.kickMessage;
    }

    public void setKickMessage(String kickMessage) {
        this.kickMessage = kickMessage;
    }

    @Override
    public PacketSignal handle(BedrockPacketHandler handler) {
        return handler.handle(this);
    }
}
