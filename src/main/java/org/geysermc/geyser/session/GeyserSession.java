/*
 * Tracks one Bedrock client: its upstream session, identity and version mappings, the last two
 * filled in after construction. Packets go out through the upstream session; disconnect sends the
 * client a reason, while forciblyCloseUpstream just closes the channel. isClosed counts either
 * path, since it also checks the channel itself.
 */
package org.geysermc.geyser.session;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.dravavex.protocol.bedrock.BedrockServerSession;
import org.dravavex.protocol.bedrock.packet.BedrockPacket;
import org.geysermc.geyser.GeyserImpl;
import org.geysermc.geyser.registry.type.BlockMappings;
import org.geysermc.geyser.registry.type.ItemMappings;

/**
 * One Bedrock client's connection, from its first packet until it closes.
 */
public final class GeyserSession {
    private final GeyserImpl geyser;
    private final UpstreamSession upstream;
    /**
     * Set only by disconnect; a plain channel close leaves it false.
     */
    private volatile boolean closed;
    // Set from the login, as sign-in vouched for it
    private volatile @Nullable String xuid;
    private volatile @Nullable String bedrockUsername;
    private volatile @Nullable BlockMappings blockMappings;
    private volatile @Nullable ItemMappings itemMappings;

    public GeyserSession(GeyserImpl geyser, BedrockServerSession bedrockSession) {
        this.geyser = geyser;
        this.upstream = new UpstreamSession(bedrockSession);
    }

    public UpstreamSession getUpstream() {
        return this.upstream;
    }

    public boolean isClosed() {
        return this.closed || !this.upstream.getSession().getPeer().getChannel().isOpen();
    }

    /**
     * Tells the client why, then closes the connection.
     */
    public void disconnect(String reason) {
        // A later call returns here without logging or sending again.
        if (this.closed) {
            return;
        }
        this.closed = true;
        // Before setIdentity runs, the name is unknown and a generic label is logged instead.
        this.geyser.getLogger().info((this.bedrockUsername == null ? "A Bedrock client" : this.bedrockUsername) + " was disconnected: " + reason);
        this.upstream.getSession().disconnect(reason);
    }

    public void forciblyCloseUpstream() {
        // Closes without telling the client and without setting closed; isClosed still reports
        // true through the channel.
        this.upstream.getSession().getPeer().getChannel().close();
    }

    public void sendUpstreamPacket(BedrockPacket packet) {
        this.upstream.getSession().sendPacket(packet);
    }

    public void sendUpstreamPacketImmediately(BedrockPacket packet) {
        this.upstream.getSession().sendPacketImmediately(packet);
    }

    public void setIdentity(String xuid, String bedrockUsername) {
        this.xuid = xuid;
        this.bedrockUsername = bedrockUsername;
    }

    public @Nullable String xuid() {
        return this.xuid;
    }

    public @Nullable String bedrockUsername() {
        return this.bedrockUsername;
    }

    public @Nullable BlockMappings getBlockMappings() {
        return this.blockMappings;
    }

    public void setBlockMappings(BlockMappings blockMappings) {
        this.blockMappings = blockMappings;
    }

    public @Nullable ItemMappings getItemMappings() {
        return this.itemMappings;
    }

    public void setItemMappings(ItemMappings itemMappings) {
        this.itemMappings = itemMappings;
    }
}
