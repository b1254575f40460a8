// Stand-in for the Bedrock protocol library's ServerToClientHandshakePacket.
package org.dravavex.protocol.bedrock.packet;

import java.security.PublicKey;

import org.dravavex.protocol.common.PacketSignal;

public class ServerToClientHandshakePacket implements BedrockPacket {
    private PublicKey serverKey;
    private byte[] salt;

    public PublicKey getServerKey() {
        return this.serverKey;
    }

    public void setServerKey(PublicKey serverKey) {
        this.serverKey = serverKey;
    }

    public byte[] getSalt() {
        return this.salt;
    }

    public void setSalt(byte[] salt) {
        this.salt = salt;
    }

    @Override
    public PacketSignal handle(BedrockPacketHandler handler) {
        return handler.handle(this);
    }
}
