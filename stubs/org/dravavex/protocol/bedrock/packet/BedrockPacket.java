// Stand-in for the Bedrock protocol library's packet: plain data, serialized whole by the stand-in codec.
package org.dravavex.protocol.bedrock.packet;

import java.io.Serializable;

import org.dravavex.protocol.common.PacketSignal;

public interface BedrockPacket extends Serializable {
    PacketSignal handle(BedrockPacketHandler handler);
}
