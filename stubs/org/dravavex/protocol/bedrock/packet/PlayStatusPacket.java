// Stand-in for the Bedrock protocol library's PlayStatusPacket.
package org.dravavex.protocol.bedrock.packet;

import org.dravavex.protocol.common.PacketSignal;

public class PlayStatusPacket implements BedrockPacket {
    private Status status;

    public Status getStatus() {
        return this.status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Only login success exists here; the real statuses also cover failed logins and player spawn.
     */
    public enum Status {
        LOGIN_SUCCESS
    }

    @Override
    public PacketSignal handle(BedrockPacketHandler handler) {
        return handler.handle(this);
    }
}
