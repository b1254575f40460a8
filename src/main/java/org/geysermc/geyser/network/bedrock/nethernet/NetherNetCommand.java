/*
 * Runs the console's nethernet subcommands. execute checks the verb and player, finds the player's
 * session and requires its channel to be a NetherNetChannel before dispatching: stats replies with
 * a snapshot, history writes the sampled rows to a CSV file, and record and capture start a timed
 * recording or packet capture. Every outcome, errors included, goes back through the reply
 * callback.
 */
package org.geysermc.geyser.network.bedrock.nethernet;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.dravavex.netty.channel.nethernet.NetherNetChannel;
import org.geysermc.geyser.GeyserImpl;
import org.geysermc.geyser.session.GeyserSession;

/**
 * {@code nethernet stats|history|record|capture <player> [seconds]}: the NetherNet diagnostics of one
 * player's connection. Files go to {@code nethernet-records/} in the config directory.
 */
public final class NetherNetCommand {
    public static final String USAGE = "Usage: nethernet stats|history|record|capture <player> [seconds]";

    private final GeyserImpl geyser;

    public NetherNetCommand(GeyserImpl geyser) {
        this.geyser = geyser;
    }

    /**
     * @param args the words after {@code nethernet}
     */
    public void execute(String[] args, Consumer<String> reply) {
        // Needs a verb and a player; "stats" alone or an unknown verb such as "ping <player>" only
        // gets the usage line.
        if (args.length < 2 || !List.of("stats", "history", "record", "capture").contains(args[0])) {
            reply.accept(USAGE);
            return;
        }
        String player = args[1];
        GeyserSession session = this.geyser.getSessionManager().sessionByName(player);
        if (session == null) {
            reply.accept("No player named " + player + " is online. " + USAGE);
            return;
        }
        // The pattern both tests and binds the channel, so the branches below always get a
        // NetherNetChannel.
        if (!(session.getUpstream().getSession().getPeer().getChannel() instanceof NetherNetChannel channel)) {
            reply.accept(player + " is not connected over NetherNet. " + USAGE);
            return;
        }

        try {
            switch (args[0]) {
                case "stats" -> stats(channel, reply);
                case "history" -> history(session, channel, reply);
                // Both record and capture land here; the verb check above rules out anything else.
                default -> record(args, session, channel, reply);
            }
        } catch (IOException e) {
            reply.accept("Could not write the file: " + e);
        }
    }

    private void stats(NetherNetChannel channel, Consumer<String> reply) {
        // Reads the stats NetherNetServer attached when it accepted the peer.
        NetherNetStats.Snapshot snapshot = channel.attr(NetherNetStats.ATTRIBUTE).get().snapshot(channel, true);
        reply.accept(snapshot.toString());
        reply.accept("backlog " + snapshot.backlogMillis() + " ms, game round trip " + snapshot.describeGameRoundTrip()
            + ", " + NetherNetSctp.describe());
        if (NetherNetQueue.unavailableReason() != null) {
            reply.accept("queued bytes unavailable: " + NetherNetQueue.unavailableReason());
        }
    }

    private void history(GeyserSession session, NetherNetChannel channel, Consumer<String> reply) throws IOException {
        NetherNetHistory history = channel.attr(NetherNetServer.HISTORY).get();
        // Rows are added on the channel's loop, so they are copied there too.
        List<String> rows = channel.eventLoop().submit(history::rows).syncUninterruptibly().getNow();
        Path file = NetherNetRecordFiles.path(this.geyser.configDirectory(), session.bedrockUsername(), ".csv");
        try (BufferedWriter writer = NetherNetRecordFiles.open(file, header(session), NetherNetHistory.HEADER)) {
            for (String row : rows) {
                writer.write(row);
                writer.newLine();
            }
        }
        reply.accept("Wrote " + rows.size() + " rows of history to " + file);
    }

    private void record(String[] args, GeyserSession session, NetherNetChannel channel, Consumer<String> reply) throws IOException {
        // Missing or non-numeric seconds become 0, so "record <player>" and "record <player> soon"
        // are refused here along with negatives.
        int seconds = seconds(args);
        if (seconds <= 0) {
            reply.accept("Seconds must be a positive number. " + USAGE);
            return;
        }
        String player = session.bedrockUsername();
        boolean capture = args[0].equals("capture");
        Path file = NetherNetRecordFiles.path(this.geyser.configDirectory(), player, capture ? ".tsv" : ".csv");
        // Each start returns false when that channel already has one running, and the reply below
        // then says so.
        boolean started = capture
            ? NetherNetPacketCapture.start(channel, file, header(session), seconds, reply)
            : NetherNetRecorder.start(channel, file, header(session), seconds, reply);
        reply.accept(started
            ? (capture ? "Capturing " : "Recording ") + player + " for " + seconds + " s to " + file
            : player + " is already being " + (capture ? "captured." : "recorded."));
    }

    private static int seconds(String[] args) {
        try {
            return args.length < 3 ? 0 : Integer.parseInt(args[2]);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Lines written at the top of every history, record and capture file: identity, protocol, SCTP
     * settings and, when known, why queued bytes can't be read.
     */
    private static List<String> header(GeyserSession session) {
        List<String> header = new ArrayList<>(List.of(
            "player " + session.bedrockUsername() + " (XUID " + session.xuid() + ")",
            "protocol " + session.getUpstream().getSession().getCodec().protocolVersion(),
            NetherNetSctp.describe()));
        @Nullable String unavailable = NetherNetQueue.unavailableReason();
        if (unavailable != null) {
            header.add("queued bytes unavailable: " + unavailable);
        }
        return header;
    }
}
