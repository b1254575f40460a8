/*
 * Tests the nethernet command against one GeyserImpl started with a default config in a temporary
 * directory. Steve and Alex log in with keys once for the whole class. Each subcommand's replies
 * go into a blocking queue; replies that name a records file are parsed for its path, and the file
 * is read back. Later tests check the parts the command rests on: the recorder's summary
 * arithmetic, the 120-row history cap, parsing of the SCTP switch, and the SCTP settings and log
 * line seen at startup.
 */
package org.geysermc.geyser.network.bedrock.nethernet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dravavex.netty.channel.nethernet.NetherNetChannel;
import org.dravavex.protocol.bedrock.packet.ClientToServerHandshakePacket;
import org.dravavex.protocol.bedrock.packet.PlayStatusPacket;
import org.dravavex.protocol.bedrock.packet.ResourcePacksInfoPacket;
import org.geysermc.geyser.GeyserImpl;
import org.geysermc.geyser.network.bedrock.GameProtocol;
import org.geysermc.geyser.session.GeyserSession;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.BedrockClient;
import tel.schich.libdatachannel.LibDataChannel;
import tel.schich.libdatachannel.SctpSettings;
import tel.schich.libdatachannel.SctpStats;

/**
 * The nethernet command after two stand-in clients have logged in, then the rules it rests on.
 * Surefire runs this JVM with -DGeyser.NetherNetCwndBasedMaxBurst=false.
 */
class NetherNetCommandTest {
    // Held so the logger, with the handler below, is the one the program logs to
    private static final Logger GEYSER_LOG = Logger.getLogger("Geyser");
    /**
     * Written from logging threads and read by the test, so a copy-on-write list is used.
     */
    private static final List<String> LOG = new CopyOnWriteArrayList<>();
    /**
     * Record and capture summaries arrive later from other threads, so replies are queued and
     * polled with a timeout.
     */
    private static final BlockingQueue<String> REPLIES = new LinkedBlockingQueue<>();
    private static GeyserImpl geyser;
    private static NetherNetCommand command;
    private static BedrockClient steve;
    private static BedrockClient alex;

    @BeforeAll
    static void start(@TempDir Path directory) throws Exception {
        // The handler is attached before start, so the SCTP line logged at startup is caught.
        GEYSER_LOG.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                LOG.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        // No config file is written, so this server runs on its defaults.
        geyser = GeyserImpl.start(directory);
        command = new NetherNetCommand(geyser);
        steve = loggedIn("Steve", "1");
        alex = loggedIn("Alex", "2");
    }

    private static BedrockClient loggedIn(String name, String xuid) throws Exception {
        BedrockClient client = new BedrockClient(GameProtocol.DEFAULT_BEDROCK_PROTOCOL, name, xuid, true);
        client.login();
        // Skips network settings, the handshake and PlayStatus, the order the keyed login test
        // checks, before the resource pack info.
        for (int i = 0; i < 3; i++) {
            client.next();
        }
        assertInstanceOf(ResourcePacksInfoPacket.class, client.next());
        return client;
    }

    private static String run(String line) throws InterruptedException {
        REPLIES.clear();
        // Arguments are split on single spaces, so "stats Steve" gives two arguments.
        command.execute(line.split(" "), REPLIES::add);
        // Only the first reply is returned; any further ones stay queued for reply().
        return reply();
    }

    private static String reply() throws InterruptedException {
        // null when nothing arrives within five seconds.
        return REPLIES.poll(5, TimeUnit.SECONDS);
    }

    private static GeyserSession session(String name) {
        return geyser.getSessionManager().sessionByName(name);
    }

    private static NetherNetChannel channel(String name) {
        // These sessions run over NetherNet, so the upstream peer's channel is a NetherNetChannel.
        return (NetherNetChannel) session(name).getUpstream().getSession().getPeer().getChannel();
    }

    private static Path file(String reply) {
        // Finds the first space-free token that contains nethernet-records and ends in .csv or
        // .tsv.
        Matcher matcher = Pattern.compile("(\\S+nethernet-records\\S+\\.(csv|tsv))").matcher(reply);
        assertTrue(matcher.find(), reply);
        return Path.of(matcher.group(1).replaceAll(":$", ""));
    }

    @Test
    void statsShowTheConnection() throws Exception {
        for (int i = 0; i < 10; i++) {
            session("Steve").sendUpstreamPacket(new PlayStatusPacket());
        }
        // Rates count whole seconds only, so wait out the second after the one they went in
        Thread.sleep(2100);

        String snapshot = run("stats Steve");
        // Requires nonzero bytes and packets out, one packet per batch, a compression ratio below
        // one, and PlayStatusPacket as the top type.
        assertTrue(Pattern.compile(" bytesOut=[1-9].* packetsOut=[1-9].*"
            + "averageBatchSize=1.0, compressionRatio=0\\.\\d+, topPacketTypes=\\[PlayStatusPacket 2/s]").matcher(snapshot).find(), snapshot);
        assertTrue(snapshot.matches(".*path=host \\S*/127\\.0\\.0\\.1:\\d+ -> host \\S*/127\\.0\\.0\\.1:\\d+.*"), snapshot);
        // The second reply is the backlog line; max burst shows off because of the JVM property.
        String backlog = reply();
        assertTrue(backlog.matches("backlog \\d+ ms, game round trip unknown \\(.*\\), cwnd-based max burst off"), backlog);
    }

    @Test
    void historyWritesOneRowASecond() throws Exception {
        // Waits long enough for the history to take at least two rows at one row a second.
        Thread.sleep(2100);
        String reply = run("history Steve");

        List<String> lines = Files.readAllLines(file(reply));
        // The first four lines are the player, the protocol, the burst setting and the column
        // header; the rows follow.
        assertEquals(List.of("# player Steve (XUID 1)", "# protocol " + GameProtocol.DEFAULT_BEDROCK_PROTOCOL,
            "# cwnd-based max burst off", NetherNetHistory.HEADER), lines.subList(0, 4));
        assertTrue(lines.size() >= 6, reply);
        // The reply's row count must equal the lines after those four.
        assertTrue(reply.startsWith("Wrote " + (lines.size() - 4) + " rows"), reply);
    }

    @Test
    void recordSamplesTheSctpStats() throws Exception {
        assertTrue(run("record Alex 1").startsWith("Recording Alex for 1 s"));
        // A second recording of the same player is refused while the first runs.
        assertEquals("Alex is already being recorded.", run("record Alex 1"));
        // Playing the network: two timeouts and one cut of the window
        Thread.sleep(200);
        alex.peer().setSctpStats(new SctpStats(Duration.ofMillis(30), Duration.ofSeconds(1), 3000, 0, 1, 1, 0, 0, 0, 0));
        Thread.sleep(200);
        alex.peer().setSctpStats(new SctpStats(Duration.ofMillis(30), Duration.ofSeconds(1), 1000, 0, 1, 2, 0, 0, 0, 0));

        String summary = reply();
        assertTrue(summary.matches(".* 2 timeouts .*median \\d+ ms apart\\), cwnd cut to one MTU 1 times.*"), summary);
        long rows = Files.readAllLines(file(summary)).size() - 4;
        // A one-second recording must give 26 to 50 rows after the four header lines.
        assertTrue(rows > 25 && rows <= 50, summary);
    }

    @Test
    void recordOnAFullDiskReportsTheFailure() throws Exception {
        // /dev/full takes the header into the writer's buffer, then refuses every write as a full disk would
        REPLIES.clear();
        // start is true once recording has begun; the failure is only reported later, in the
        // summary.
        assertTrue(NetherNetRecorder.start(channel("Steve"), Path.of("/dev/full"), List.of(), 1, REPLIES::add));

        String summary = reply();
        // The failed write stops the recording early, and the summary reports 0 samples.
        assertTrue(summary.matches("Recorded /dev/full \\(stopped early: writing failed: .*\\): 0 samples .*"), summary);
    }

    @Test
    void captureWritesThePacketsOfTheSession() throws Exception {
        assertTrue(run("capture Steve 1").startsWith("Capturing Steve for 1 s"));
        assertEquals("Steve is already being captured.", run("capture Steve 1"));
        // One packet for each direction: BEDROCK_IN from the client, BEDROCK_OUT from the session,
        // and JAVA_OUT fed directly.
        steve.send(new ClientToServerHandshakePacket());
        session("Steve").sendUpstreamPacket(new PlayStatusPacket());
        NetherNetPacketCapture.packet(session("Steve"), NetherNetPacketCapture.Direction.JAVA_OUT, "x".repeat(4001));

        String summary = reply();
        assertTrue(summary.matches("Captured 3 packets .*JAVA_OUT \\d+/s \\(String 1\\).*"
            + "BEDROCK_IN \\d+/s \\(ClientToServerHandshakePacket 1\\) \\| BEDROCK_OUT \\d+/s \\(PlayStatusPacket 1\\)"), summary);
        List<String> lines = Files.readAllLines(file(summary));
        assertEquals("t_ms\tdirection\tpacket\tcontents", lines.get(3));
        // The 4001-char contents are cut to 4000 chars, followed by "... (4001 chars)".
        assertTrue(lines.stream().anyMatch(line -> line.endsWith("\tJAVA_OUT\tString\t" + "x".repeat(4000) + "... (4001 chars)")), summary);
    }

    @Test
    void wrongArgumentsAreRefusedWithTheUsage() throws Exception {
        assertEquals("No player named Bob is online. " + NetherNetCommand.USAGE, run("stats Bob"));
        assertEquals("Seconds must be a positive number. " + NetherNetCommand.USAGE, run("record Steve 0"));
        // A word is refused with the same message as zero.
        assertEquals("Seconds must be a positive number. " + NetherNetCommand.USAGE, run("capture Steve soon"));
    }

    @Test
    void recorderSummaryRules() {
        NetherNetRecorder.Summary summary = new NetherNetRecorder.Summary();
        // The first sample's 5 timeouts are the baseline
        summary.add(0, 0, 5, 3000);
        // Timeouts rise by one at 20, 60, 80, 160 and 260 ms: 5 in 0.26 s is 19.23/s, and the gaps
        // 40, 20, 80 and 100 ms sort to 20, 40, 80, 100, with 80 as the reported median.
        summary.add(20, 1, 6, 2500);
        // The second value is 1 in two of the six samples, which gives in flight 33% of the time.
        summary.add(60, 1, 7, 1500);
        summary.add(80, 0, 8, 2200);
        summary.add(160, 0, 9, 1500);
        summary.add(260, 0, 10, 1900);

        assertEquals("6 samples over 0.3 s, 5 timeouts (19.23/s, median 80 ms apart), "
            + "cwnd cut to one MTU 1 times, data in flight 33% of the time", summary.toString());
    }

    @Test
    void historyKeepsTheLast120Rows() {
        NetherNetChannel channel = channel("Alex");
        NetherNetStats stats = channel.attr(NetherNetStats.ATTRIBUTE).get();
        NetherNetHistory history = new NetherNetHistory();
        // Adds 121 rows with game round trips of 1 to 121 ms.
        for (int i = 1; i <= 121; i++) {
            NetherNetStats.recordGameRoundTrip(channel, TimeUnit.MILLISECONDS.toNanos(i));
            history.add(stats.snapshot(channel, false));
        }

        assertEquals(120, history.rows().size());
        // Row 1 was dropped, so the oldest kept row has 2 in column 11 (0-based).
        assertEquals("2", history.rows().get(0).split(",")[11]);
    }

    @Test
    void sctpSwitchIsParsedAndAppliedOnce() {
        // Blank gives null, "TRUE " is true whatever its case and trailing space, and "no" is
        // false.
        assertNull(NetherNetSctp.parse(" "));
        assertTrue(NetherNetSctp.parse("TRUE "));
        assertFalse(NetherNetSctp.parse("no"));

        // With the switch off, the settings applied are (400, false).
        assertEquals(new SctpSettings(400, false), LibDataChannel.sctpSettings());
        // Exactly one [NetherNet] line: the setting was applied and logged only once.
        assertEquals(List.of("[NetherNet] Testing usrsctp with cwnd-based max burst off"),
            LOG.stream().filter(line -> line.startsWith("[NetherNet]")).toList());
    }
}
