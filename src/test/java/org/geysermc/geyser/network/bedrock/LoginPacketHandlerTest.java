/*
 * Tests Bedrock logins end to end against one GeyserImpl that is started once for the class in a
 * temporary directory. The config points the version check at a local file, and
 * SessionInitializeEvent is collected into EVENTS. Each test logs in with BedrockClient and reads
 * the packets the server sends back in order, or skips to the disconnect and compares its kick
 * message. Sessions stay pending for the rest of the class, so each test uses its own XUIDs. The
 * shutdown test must run last because it stops the shared server.
 */
package org.geysermc.geyser.network.bedrock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.dravavex.protocol.bedrock.data.PacketCompressionAlgorithm;
import org.dravavex.protocol.bedrock.packet.BedrockPacket;
import org.dravavex.protocol.bedrock.packet.DisconnectPacket;
import org.dravavex.protocol.bedrock.packet.LoginPacket;
import org.dravavex.protocol.bedrock.packet.NetworkSettingsPacket;
import org.dravavex.protocol.bedrock.packet.PlayStatusPacket;
import org.dravavex.protocol.bedrock.packet.ResourcePacksInfoPacket;
import org.dravavex.protocol.bedrock.packet.ServerToClientHandshakePacket;
import org.geysermc.geyser.GeyserImpl;
import org.geysermc.geyser.api.event.bedrock.SessionInitializeEvent;
import org.geysermc.geyser.session.GeyserSession;
import org.geysermc.geyser.util.VersionCheckUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.BedrockClient;

/**
 * Logins through GeyserImpl.start and the stand-in client. The version check names the protocol
 * just above the newest as the latest release.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LoginPacketHandlerTest {
    /**
     * NEWEST is the default protocol; the first supported codec is taken as the oldest.
     */
    private static final int NEWEST = GameProtocol.DEFAULT_BEDROCK_PROTOCOL;
    private static final int OLDEST = GameProtocol.SUPPORTED_BEDROCK_CODECS.get(0).protocolVersion();
    /**
     * Events are added on server threads while tests read them, so a copy-on-write list is used.
     */
    private static final List<SessionInitializeEvent> EVENTS = new CopyOnWriteArrayList<>();
    private static GeyserImpl geyser;

    @BeforeAll
    static void start(@TempDir Path directory) throws Exception {
        // The file holds NEWEST + 1; the version check trims and parses it as an int, and a file:
        // URI opens through URL.openStream.
        Path latest = Files.writeString(directory.resolve("latest.txt"), String.valueOf(NEWEST + 1));
        Files.writeString(directory.resolve("config.properties"), "version-check-url=" + latest.toUri());
        // Subscribing after start is enough because no client has logged in yet.
        geyser = GeyserImpl.start(directory);
        geyser.eventBus().subscribe(SessionInitializeEvent.class, EVENTS::add);
        // The version check runs on a daemon thread, so this waits up to 500 × 10 ms = 5 s for it;
        // it goes on even if nothing was read, and the unsupported-version test would then fail.
        for (int i = 0; i < 500 && VersionCheckUtils.getLatestBedrockRelease().isEmpty(); i++) {
            Thread.sleep(10);
        }
    }

    private static BedrockClient login(int protocol, String name, String xuid, boolean withKey) throws Exception {
        BedrockClient client = new BedrockClient(protocol, name, xuid, withKey);
        client.login();
        return client;
    }

    /**
     * Skips every packet before the disconnect; a null from next() ends the loop and gives "no
     * disconnect", so the assertion shows that text instead of throwing.
     */
    private static String kickMessage(BedrockClient client) throws InterruptedException {
        BedrockPacket packet;
        do {
            packet = client.next();
        } while (packet != null && !(packet instanceof DisconnectPacket));
        return packet == null ? "no disconnect" : ((DisconnectPacket) packet).getKickMessage();
    }

    @Test
    void loginWithAKeyGoesThroughTheHandshake() throws Exception {
        BedrockClient client = login(NEWEST, "Steve", "1001", true);

        // With a client key the server sends network settings, the handshake, LOGIN_SUCCESS and
        // then the resource pack info, in that order.
        NetworkSettingsPacket settings = assertInstanceOf(NetworkSettingsPacket.class, client.next());
        assertEquals(PacketCompressionAlgorithm.ZLIB, settings.getCompressionAlgorithm());
        assertEquals(512, settings.getCompressionThreshold());
        assertInstanceOf(ServerToClientHandshakePacket.class, client.next());
        assertEquals(PlayStatusPacket.Status.LOGIN_SUCCESS, assertInstanceOf(PlayStatusPacket.class, client.next()).getStatus());
        assertInstanceOf(ResourcePacksInfoPacket.class, client.next());

        GeyserSession session = geyser.getSessionManager().sessionByXuid("1001");
        // The session stays pending after login, so it can still be found by XUID.
        assertTrue(geyser.getSessionManager().isXuidAlreadyPending("1001"));
        // Identity comparison: the event must carry this very session object.
        assertTrue(EVENTS.stream().anyMatch(event -> event.session() == session));
        assertEquals(NEWEST, session.getBlockMappings().protocolVersion());
        assertEquals(NEWEST, session.getItemMappings().protocolVersion());
    }

    @Test
    void loginWithoutAKeySkipsTheHandshake() throws Exception {
        BedrockClient client = login(OLDEST, "Alex", "1002", false);

        // Without a public key encryptPlayerConnection returns before the handshake, so PlayStatus
        // follows network settings directly.
        assertInstanceOf(NetworkSettingsPacket.class, client.next());
        assertInstanceOf(PlayStatusPacket.class, client.next());
        // The oldest protocol must pick mappings of that protocol, not the default's.
        assertEquals(OLDEST, geyser.getSessionManager().sessionByXuid("1002").getBlockMappings().protocolVersion());
    }

    @Test
    void firstPacketOtherThanNetworkSettingsIsRefused() throws Exception {
        BedrockClient client = new BedrockClient(NEWEST, "Eve", "2001", true);
        // A login sent before any network settings request must be refused.
        client.send(new LoginPacket());

        assertEquals("Invalid packet received!", kickMessage(client));
    }

    @Test
    void unsupportedVersionsAreRefused() throws Exception {
        // NEWEST + 1 equals the release the version check read, so the kick lists the supported
        // versions and the download link.
        String latest = kickMessage(login(NEWEST + 1, "Early", "2002", true));
        assertTrue(latest.contains(GameProtocol.getAllSupportedBedrockVersions()), latest);
        assertTrue(latest.contains("https://geysermc.org/download"), latest);

        // NEWEST + 2 is newer than the latest release, so the kick has no download hint.
        String newer = kickMessage(login(NEWEST + 2, "Earlier", "2003", true));
        assertTrue(newer.startsWith("This server does not support"), newer);
        assertFalse(newer.contains("download"), newer);

        String older = kickMessage(login(OLDEST - 1, "Late", "2004", true));
        assertEquals("Your Bedrock version is too old for this server. Supported versions: "
            + GameProtocol.getAllSupportedBedrockVersions(), older);
    }

    @Test
    void secondLoginWithAPendingXuidIsRefused() throws Exception {
        // The first client reads network settings and PlayStatus, so its session is pending before
        // the second login with the same XUID starts.
        BedrockClient first = login(NEWEST, "Herobrine", "3001", false);
        first.next();
        assertInstanceOf(PlayStatusPacket.class, first.next());

        // The refusal names the second login, and removeSession drops an entry only for that same
        // session, so Herobrine's entry stays.
        assertEquals("Notch is already logged in.", kickMessage(login(NEWEST, "Notch", "3001", true)));
        assertEquals("Herobrine", geyser.getSessionManager().sessionByXuid("3001").bedrockUsername());
    }

    @Test
    void loginWithoutIdentityIsDisconnectedAndClosed() throws Exception {
        // A null name makes encryptPlayerConnection disconnect with the geyser.auth.login.invalid
        // text, and the connection must then close within five seconds.
        BedrockClient client = login(NEWEST, null, "4001", true);

        assertEquals("Your login could not be verified.", kickMessage(client));
        assertTrue(client.channel().closeFuture().await(5, TimeUnit.SECONDS));
    }

    /**
     * Unannotated tests get JUnit's default order, which is lower than Integer.MAX_VALUE, so this
     * test runs after all the others.
     */
    @Test
    @Order(Integer.MAX_VALUE)
    void shutdownKicksSessionsAndRefusesLogins() throws Exception {
        BedrockClient loggedIn = login(NEWEST, "Early", "5001", false);
        assertInstanceOf(NetworkSettingsPacket.class, loggedIn.next());
        assertInstanceOf(PlayStatusPacket.class, loggedIn.next());

        // Shutdown must kick the pending session and refuse a login that starts afterwards with
        // the same message.
        geyser.shutdown();

        assertEquals("The server is shutting down.", kickMessage(loggedIn));
        assertEquals("The server is shutting down.", kickMessage(login(NEWEST, "Late", "5002", true)));
    }
}
