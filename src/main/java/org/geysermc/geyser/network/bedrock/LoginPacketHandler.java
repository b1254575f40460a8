/*
 * Runs the Bedrock login sequence for one session as a strict stage machine: a network settings
 * request, then the login, then, when encryption asks for it, the client handshake. handlePacket
 * rejects and disconnects on any packet the current stage does not name. The settings step picks
 * the codec for the client's protocol and turns on zlib compression. The login step starts
 * encryption and either waits for the handshake or finishes at once. finishLogin applies
 * version-specific mappings, registers the pending session and hands the connection to
 * UpstreamPacketHandler.
 */
package org.geysermc.geyser.network.bedrock;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.util.OptionalInt;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.dravavex.protocol.bedrock.codec.BedrockCodec;
import org.dravavex.protocol.bedrock.codec.compat.BedrockCompat;
import org.dravavex.protocol.bedrock.data.PacketCompressionAlgorithm;
import org.dravavex.protocol.bedrock.netty.codec.compression.CompressionStrategy;
import org.dravavex.protocol.bedrock.netty.codec.compression.SimpleCompressionStrategy;
import org.dravavex.protocol.bedrock.netty.codec.compression.ZlibCompression;
import org.dravavex.protocol.bedrock.packet.BedrockPacket;
import org.dravavex.protocol.bedrock.packet.ClientToServerHandshakePacket;
import org.dravavex.protocol.bedrock.packet.LoginPacket;
import org.dravavex.protocol.bedrock.packet.NetworkSettingsPacket;
import org.dravavex.protocol.bedrock.packet.PlayStatusPacket;
import org.dravavex.protocol.bedrock.packet.RequestNetworkSettingsPacket;
import org.dravavex.protocol.common.PacketSignal;
import org.dravavex.protocol.common.util.Zlib;
import org.geysermc.geyser.GeyserImpl;
import org.geysermc.geyser.api.event.bedrock.SessionInitializeEvent;
import org.geysermc.geyser.registry.BlockRegistries;
import org.geysermc.geyser.registry.Registries;
import org.geysermc.geyser.session.GeyserSession;
import org.geysermc.geyser.text.GeyserLocale;
import org.geysermc.geyser.util.LoginEncryptionUtils;
import org.geysermc.geyser.util.VersionCheckUtils;

public class LoginPacketHandler extends LoggingPacketHandler {

    /**
     * Name of the one-shot handler inserted right after bedrock-encryption-decoder (see markEncryptedInput).
     * It records that input has passed the encryption decoder while the handshake is pending.
     */
    private static final String ENCRYPTED_INPUT_MARKER = "geyser-encrypted-input-marker";

    /**
     * Each stage accepts exactly one packet class; DONE accepts none, so any packet that arrives
     * while login work runs, or before the handler swap, causes a disconnect.
     */
    private enum Stage {
        NETWORK_SETTINGS(RequestNetworkSettingsPacket.class),
        LOGIN(LoginPacket.class),
        HANDSHAKE(ClientToServerHandshakePacket.class),
        DONE(null);

        private final @Nullable Class<? extends BedrockPacket> expected;

        Stage(@Nullable Class<? extends BedrockPacket> expected) {
            this.expected = expected;
        }

        /**
         * isInstance also accepts subclasses of the expected class; a null expectation (DONE)
         * rejects every packet.
         */
        boolean expects(BedrockPacket packet) {
            return this.expected != null && this.expected.isInstance(packet);
        }
    }

    /**
     * Built once in the constructor and installed on the peer only after the network settings
     * response is sent.
     */
    private final CompressionStrategy compressionStrategy;
    private Stage stage = Stage.NETWORK_SETTINGS;
    /** Set by the marker handler once input has passed the encryption decoder. */
    private boolean encryptedInputSeen = false;
    /**
     * Kept as a field because finishLogin may run later, after the handshake round trip, and still
     * needs the login's version to choose block and item mappings.
     */
    private int loginProtocolVersion;

    public LoginPacketHandler(GeyserImpl geyser, GeyserSession session) {
        super(geyser, session);

        // The compression level comes from the advanced Bedrock config and is passed through
        // unchecked.
        ZlibCompression compression = new ZlibCompression(Zlib.RAW);
        int compressionLevel = this.geyser.config().advanced().bedrock().compressionLevel();
        compression.setLevel(compressionLevel);
        this.compressionStrategy = new SimpleCompressionStrategy(compression);
    }

    @Override
    public PacketSignal handlePacket(BedrockPacket packet) {
        // Packets for an already closed session are swallowed as handled without being dispatched.
        if (this.session.isClosed()) {
            return PacketSignal.HANDLED;
        }

        // Implicitly checking for encrypted packets
        if (!this.stage.expects(packet) || (this.stage == Stage.HANDSHAKE && !this.encryptedInputSeen)) {
            // Reached when the packet is not the current stage's class, or in HANDSHAKE before any
            // input has passed the marker behind the encryption decoder, which rejects a handshake
            // that did not come through decryption.
            this.geyser.getLogger().debug("Disconnecting on " + packet.getClass().getSimpleName() + " in login stage " + this.stage);
            this.session.disconnect("Invalid packet received!");
            return PacketSignal.HANDLED;
        }

        // Only packets the stage expects reach the superclass dispatch.
        return super.handlePacket(packet);
    }

    /**
     * @return true if we have a stored BedrockCodec associated with that protocol.
     */
    private boolean setCorrectCodec(int protocolVersion) {
        // Now that we know the protocol version, we can get the codec and attempt to support it
        BedrockCodec packetCodec = GameProtocol.getBedrockCodec(protocolVersion);
        // A null codec means the version is unsupported, and the comparison with the default
        // protocol chooses which disconnect to send.
        if (packetCodec == null) {
            String supportedVersions = GameProtocol.getAllSupportedBedrockVersions();
            if (protocolVersion > GameProtocol.DEFAULT_BEDROCK_PROTOCOL) {
                // Too early to translate a message
                String disconnectMessage = GeyserLocale.getLocaleStringLog("geyser.network.outdated.server", supportedVersions);
                // If the client runs the latest Bedrock release, point to the download page
                OptionalInt latestRelease = VersionCheckUtils.getLatestBedrockRelease();
                // If the client's version equals the latest known Bedrock release, a download link
                // is added to the outdated-server message.
                if (latestRelease.isPresent() && latestRelease.getAsInt() == protocolVersion) {
                    disconnectMessage += "\n" + GeyserLocale.getLocaleStringLog("geyser.version.new.on_disconnect", "https://geysermc.org/download");
                }
                this.session.disconnect(disconnectMessage);
            } else if (protocolVersion < GameProtocol.DEFAULT_BEDROCK_PROTOCOL) {
                // Use a compatibility codec so the older client can receive the disconnect
                this.session.getUpstream().getSession().setCodec(BedrockCompat.disconnectCompat(protocolVersion));
                this.session.disconnect(GeyserLocale.getLocaleStringLog("geyser.network.outdated.client", supportedVersions));
            } else {
                // The default protocol is expected to always have a codec, so reaching this branch
                // is treated as an internal error rather than a client problem.
                throw new IllegalStateException("Default codec of protocol version " + protocolVersion + " should have been found");
            }
            // The session is already disconnected here, so the caller returns without sending
            // network settings.
            return false;
        }

        // Later packets are decoded with this client's codec.
        this.session.getUpstream().getSession().setCodec(packetCodec);
        return true;
    }

    @Override
    public PacketSignal handle(RequestNetworkSettingsPacket packet) {
        if (!setCorrectCodec(packet.getProtocolVersion())) {
            // Connection will be closed, return.
            return PacketSignal.HANDLED;
        }

        NetworkSettingsPacket responsePacket = new NetworkSettingsPacket();
        responsePacket.setCompressionAlgorithm(PacketCompressionAlgorithm.ZLIB);
        // Tells the client to use zlib with a threshold of 512.
        responsePacket.setCompressionThreshold(512);

        // The response goes out before the peer's compression is switched on, so that the client
        // can read it.
        this.session.sendUpstreamPacketImmediately(responsePacket);
        this.session.getUpstream().getSession().getPeer().setCompression(this.compressionStrategy);

        // The stage advances only once a codec is found.
        this.stage = Stage.LOGIN;
        return PacketSignal.HANDLED;
    }

    @Override
    public PacketSignal handle(LoginPacket loginPacket) {
        // New logins are refused during a shutdown or reload, and the stage stays at LOGIN.
        if (this.geyser.isShuttingDown() || this.geyser.isReloading()) {
            // Don't allow new logins
            this.session.disconnect(GeyserLocale.getLocaleStringLog("geyser.core.shutdown.kick.message"));
            return PacketSignal.HANDLED;
        }

        // Setting DONE before encryption starts means that any packet arriving while encryption is
        // set up, including a second login, is rejected.
        this.stage = Stage.DONE;
        this.loginProtocolVersion = loginPacket.getProtocolVersion();
        // The call returns whether a client handshake is awaited, and it may close the session,
        // which is checked next.
        boolean awaitingHandshake = LoginEncryptionUtils.encryptPlayerConnection(this.session, loginPacket);
        if (this.session.isClosed()) {
            this.session.forciblyCloseUpstream();
            return PacketSignal.HANDLED;
        }

        if (awaitingHandshake) {
            // Wait for ClientToServerHandshake before finishing the login
            this.stage = Stage.HANDSHAKE;
            // The marker is added after the stage becomes HANDSHAKE, so a handshake packet is
            // accepted only after bytes have passed through the decoder.
            markEncryptedInput();
        } else {
            // No handshake round trip needed, finish immediately.
            finishLogin();
        }
        return PacketSignal.HANDLED;
    }

    @Override
    public PacketSignal handle(ClientToServerHandshakePacket packet) {
        // Setting DONE first rejects a duplicate handshake.
        this.stage = Stage.DONE;
        finishLogin();
        return PacketSignal.HANDLED;
    }

    private void markEncryptedInput() {
        // The encryption decoder must already be in the pipeline; Netty's addAfter throws if the
        // named handler is absent.
        this.session.getUpstream().getSession().getPeer().getChannel().pipeline()
            .addAfter("bedrock-encryption-decoder", ENCRYPTED_INPUT_MARKER, new ChannelInboundHandlerAdapter() {
                @Override
                public void channelRead(ChannelHandlerContext ctx, Object msg) {
                    // The flag is set before the message is forwarded, so by the time handlePacket
                    // sees the decoded packet, encryptedInputSeen is already true.
                    encryptedInputSeen = true;
                    // One-shot: remove itself, then pass the message on.
                    ctx.pipeline().remove(this);
                    ctx.fireChannelRead(msg);
                }
            });
    }

    private void finishLogin() {
        // A matching XUID that is either pending or active causes a disconnect before any
        // mappings, registration or handler swap.
        if (this.geyser.getSessionManager().isXuidAlreadyPending(this.session.xuid()) || this.geyser.getSessionManager().sessionByXuid(this.session.xuid()) != null) {
            this.session.disconnect(GeyserLocale.getLocaleStringLog("geyser.auth.already_loggedin", this.session.bedrockUsername()));
            return;
        }

        // Set the block translation based off of version
        this.session.setBlockMappings(BlockRegistries.BLOCKS.forVersion(this.loginProtocolVersion));
        this.session.setItemMappings(Registries.ITEMS.forVersion(this.loginProtocolVersion));

        // Registering as pending before the event and the status packet makes a concurrent login
        // with the same XUID fail the check above.
        this.geyser.getSessionManager().addPendingSession(this.session);

        this.geyser.eventBus().fire(new SessionInitializeEvent(this.session));

        PlayStatusPacket playStatus = new PlayStatusPacket();
        playStatus.setStatus(PlayStatusPacket.Status.LOGIN_SUCCESS);
        this.session.sendUpstreamPacket(playStatus);

        UpstreamPacketHandler handler = new UpstreamPacketHandler(this.geyser, this.session);
        // After this swap, this handler stops receiving packets; the DONE stage only covers the
        // gap before it.
        this.session.getUpstream().getSession().setPacketHandler(handler);

        // Resource pack info is sent by the new handler after it has been installed.
        handler.sendResourcePacksInfo();
    }
}
