// Stand-in for the Bedrock protocol library's LoginPacket.
package org.dravavex.protocol.bedrock.packet;

import java.security.PublicKey;

import org.dravavex.protocol.common.PacketSignal;

/**
 * Identity comes as plain fields here, while a real login carries it inside signed tokens.
 */
public class LoginPacket implements BedrockPacket {
    private int protocolVersion;
    // The identity that sign-in would have vouched for
    private String xuid;
    private String displayName;
    private PublicKey publicKey;

    public int getProtocolVersion() {
        return this.protocolVersion;
    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public String getXuid() {
        return this.xuid;
    }

    public void setXuid(String xuid) {
        this.xuid = xuid;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /**
     * The client's EC public key, or null when it sent none.
     */
    public PublicKey getPublicKey() {
        return this.publicKey;
    }

    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    @Override
    public PacketSignal handle(BedrockPacketHandler handler) {
        return handler.handle(this);
    }
}
