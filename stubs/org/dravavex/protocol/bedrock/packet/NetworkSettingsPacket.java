// Stand-in for the Bedrock protocol library's NetworkSettingsPacket.
package org.dravavex.protocol.bedrock.packet;

import org.dravavex.protocol.bedrock.data.PacketCompressionAlgorithm;
import org.dravavex.protocol.common.PacketSignal;

public class NetworkSettingsPacket implements BedrockPacket {
    private PacketCompressionAlgorithm compressionAlgorithm;
    private int compressionThreshold;

    public PacketCompressionAlgorithm getCompressionAlgorithm() {
        return this.compressionAlgorithm;
    }

    public void setCompressionAlgorithm(PacketCompressionAlgorithm compressionAlgorithm) {
        this.compressionAlgorithm = compressionAlgorithm;
    }

    public int getCompressionThreshold() {
        return this.compressionThreshold;
    }

    public void setCompressionThreshold(int compressionThreshold) {
        this.compressionThreshold = compressionThreshold;
    }

    @Override
    public PacketSignal handle(BedrockPacketHandler handler) {
        return handler.handle(this);
    }
}
