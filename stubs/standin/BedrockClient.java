// Stand-in for the Bedrock client, the program on the far side of the wire.
package standin;

import io.netty.channel.DefaultEventLoopGroup;
import io.netty.channel.EventLoopGroup;
import io.netty.util.concurrent.DefaultThreadFactory;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.spec.ECGenParameterSpec;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.dravavex.netty.channel.nethernet.NetherNetChannel;
import org.dravavex.protocol.bedrock.BedrockPeer;
import org.dravavex.protocol.bedrock.BedrockServerSession;
import org.dravavex.protocol.bedrock.netty.codec.compression.SimpleCompressionStrategy;
import org.dravavex.protocol.bedrock.netty.codec.compression.ZlibCompression;
import org.dravavex.protocol.bedrock.packet.BedrockPacket;
import org.dravavex.protocol.bedrock.packet.BedrockPacketHandler;
import org.dravavex.protocol.bedrock.packet.ClientToServerHandshakePacket;
import org.dravavex.protocol.bedrock.packet.DisconnectPacket;
import org.dravavex.protocol.bedrock.packet.LoginPacket;
import org.dravavex.protocol.bedrock.packet.NetworkSettingsPacket;
import org.dravavex.protocol.bedrock.packet.RequestNetworkSettingsPacket;
import org.dravavex.protocol.bedrock.packet.ServerToClientHandshakePacket;
import org.dravavex.protocol.common.PacketSignal;
import org.dravavex.protocol.common.util.Zlib;
import org.geysermc.geyser.network.bedrock.GameProtocol;
import org.geysermc.geyser.platform.standalone.GeyserStandalone;
import org.jspecify.annotations.Nullable;

import tel.schich.libdatachannel.PeerConnection;

/**
 * Connects over NetherNet and answers the login sequence; every packet received is printed and kept.
 */
public final class BedrockClient implements BedrockPacketHandler {
    private static final EventLoopGroup GROUP = new DefaultEventLoopGroup(1, new DefaultThreadFactory("bedrock-client", true));

    private final int protocolVersion;
    private final @Nullable String name;
    private final @Nullable String xuid;
    private final @Nullable KeyPair keyPair;
    private final PeerConnection peer;
    private final NetherNetChannel channel;
    private final BedrockServerSession session;
    private final BlockingQueue<BedrockPacket> received = new LinkedBlockingQueue<>();

    public BedrockClient(int protocolVersion, @Nullable String name, @Nullable String xuid, boolean withKey) throws Exception {
        this.protocolVersion = protocolVersion;
        this.name = name;
        this.xuid = xuid;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp384r1"));
        this.keyPair = withKey ? generator.generateKeyPair() : null;
        this.peer = PeerConnection.connect();
        this.channel = new NetherNetChannel(this.peer, null);
        this.session = new BedrockServerSession(new BedrockPeer(this.channel));
        this.session.setPacketHandler(this);
        GROUP.register(this.channel).sync();
    }

    /**
     * Connects one client per name, in the background, and runs the program's start here.
     */
    public static void main(String[] names) throws Exception {
        Thread clients = new Thread(() -> {
            for (String name : names) {
                try {
                    // The xuid is the name's hash read as unsigned, so a hash of -1 gives
                    // 4294967295; a real one comes from sign-in.
                    new BedrockClient(GameProtocol.DEFAULT_BEDROCK_PROTOCOL, name, Long.toString(name.hashCode() & 0xFFFFFFFFL), true).login();
                } catch (Exception e) {
                    System.out.println("[" + name + "] could not connect: " + e);
                }
            }
        }, "Bedrock clients");
        clients.setDaemon(true);
        clients.start();
        GeyserStandalone.main(new String[0]);
    }

    /**
     * Starts the login sequence; the rest follows from the server's answers.
     */
    public void login() {
        RequestNetworkSettingsPacket request = new RequestNetworkSettingsPacket();
        request.setProtocolVersion(this.protocolVersion);
        send(request);
    }

    public void send(BedrockPacket packet) {
        this.session.sendPacketImmediately(packet);
    }

    /**
     * @return the next packet received, or null if none came within five seconds
     */
    public @Nullable BedrockPacket next() throws InterruptedException {
        return this.received.poll(5, TimeUnit.SECONDS);
    }

    /**
     * The client's end of the link, where a caller playing the network sets its SCTP figures.
     */
    public PeerConnection peer() {
        return this.peer;
    }

    public NetherNetChannel channel() {
        return this.channel;
    }

    @Override
    public PacketSignal handlePacket(BedrockPacket packet) {
        this.received.add(packet);
        System.out.println("[" + this.name + "] received " + packet.getClass().getSimpleName()
            + (packet instanceof DisconnectPacket disconnect ? ": " + disconnect.getKickMessage() : ""));
        return BedrockPacketHandler.super.handlePacket(packet);
    }

    @Override
    public PacketSignal handle(NetworkSettingsPacket packet) {
        // Always zlib here, whatever algorithm and threshold the packet names; a real client
        // follows the packet.
        this.session.getPeer().setCompression(new SimpleCompressionStrategy(new ZlibCompression(Zlib.RAW)));
        LoginPacket login = new LoginPacket();
        login.setProtocolVersion(this.protocolVersion);
        login.setXuid(this.xuid);
        login.setDisplayName(this.name);
        login.setPublicKey(this.keyPair == null ? null : this.keyPair.getPublic());
        send(login);
        return PacketSignal.HANDLED;
    }

    @Override
    public PacketSignal handle(ServerToClientHandshakePacket packet) {
        // Answers without turning on encryption, which a real client derives from the server key
        // and salt before replying.
        send(new ClientToServerHandshakePacket());
        return PacketSignal.HANDLED;
    }
}
