// Stand-in for the Bedrock protocol library's packet handler.
package org.dravavex.protocol.bedrock.packet;

import org.dravavex.protocol.common.PacketSignal;

public interface BedrockPacketHandler {

    default PacketSignal handlePacket(BedrockPacket packet) {
        return packet.handle(this);
    }

    default PacketSignal handle(RequestNetworkSettingsPacket packet) {
        return PacketSignal.UNHANDLED;
    }

    default PacketSignal handle(NetworkSettingsPacket packet) {
        return PacketSignal.UNHANDLED;
    }

    default PacketSignal handle(LoginPacket packet) {
        return PacketSignal.UNHANDLED;
    }

    default PacketSignal handle(ServerToClientHandshakePacket packet) {
        return PacketSignal.UNHANDLED;
    }

    default PacketSignal handle(ClientToServerHandshakePacket packet) {
        return PacketSignal.UNHANDLED;
    }

    default PacketSignal handle(PlayStatusPacket packet) {
        return PacketSignal.UNHANDLED;
    }

    default PacketSignal handle(ResourcePacksInfoPacket packet) {
        return PacketSignal.UNHANDLED;
    }

    default PacketSignal handle(DisconnectPacket packet) {
        return PacketSignal.UNHANDLED;
    }
}
