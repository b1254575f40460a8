// Stand-in for the Bedrock protocol library's outbound packet wrapper: the packet and, once encoded, its bytes.
package org.dravavex.protocol.bedrock.netty;

import io.netty.buffer.ByteBuf;

import org.dravavex.protocol.bedrock.packet.BedrockPacket;
import org.jspecify.annotations.Nullable;

public class BedrockPacketWrapper {
    private final BedrockPacket packet;
    private @Nullable ByteBuf packetBuffer;

    public BedrockPacketWrapper(BedrockPacket packet) {
        this.packet = packet;
    }

    public BedrockPacket getPacket() {
        return this.packet;
    }

    public @Nullable ByteBuf getPacketBuffer() {
        return this.packetBuffer;
    }

    public void setPacketBuffer(ByteBuf packetBuffer) {
        this.packetBuffer = packetBuffer;
    }
}
