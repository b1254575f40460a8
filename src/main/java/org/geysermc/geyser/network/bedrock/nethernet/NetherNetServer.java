/*
 * Accepts each new peer connection and wires it up: a NetherNetChannel reporting to fresh stats,
 * stats and history attached as channel attributes, the stats handlers in the pipeline, a session
 * with the login handler, then registration on the loop group. Once registered, a once-a-second
 * sampler fills the history until the channel closes, when sampling stops and the session is
 * removed.
 */
package org.geysermc.geyser.network.bedrock.nethernet;

import io.netty.channel.EventLoopGroup;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.ScheduledFuture;

import java.util.concurrent.TimeUnit;

import org.dravavex.netty.channel.nethernet.NetherNetChannel;
import org.dravavex.protocol.bedrock.BedrockPeer;
import org.dravavex.protocol.bedrock.BedrockServerSession;
import org.geysermc.geyser.GeyserImpl;
import org.geysermc.geyser.network.bedrock.LoginPacketHandler;
import org.geysermc.geyser.session.GeyserSession;

import tel.schich.libdatachannel.PeerConnection;

/**
 * Accepts NetherNet peers: each gets a channel with its stats and history, a Bedrock session and the
 * login handler.
 */
public final class NetherNetServer {
    static final AttributeKey<NetherNetHistory> HISTORY = AttributeKey.valueOf("geyser-nethernet-history");

    private NetherNetServer() {
    }

    public static void listen(GeyserImpl geyser, EventLoopGroup group) {
        PeerConnection.listen(peer -> accept(geyser, group, peer));
    }

    private static void accept(GeyserImpl geyser, EventLoopGroup group, PeerConnection peer) {
        NetherNetSctp.applyOverride(geyser);
        NetherNetStats stats = new NetherNetStats();
        NetherNetChannel channel = new NetherNetChannel(peer, stats);
        // Attached before registration, so they exist before any packet can arrive.
        channel.attr(NetherNetStats.ATTRIBUTE).set(stats);
        NetherNetHistory history = new NetherNetHistory();
        channel.attr(HISTORY).set(history);

        BedrockServerSession bedrockSession = new BedrockServerSession(new BedrockPeer(channel));
        // Outbound, the first sees each packet once encoded, the second each batch once compressed.
        channel.pipeline().addBefore("bedrock-packet-codec", "geyser-nethernet-packets", new NetherNetStatsHandler(stats, true));
        // Both handler names must already be in the pipeline, or addBefore throws.
        channel.pipeline().addBefore("bedrock-compression-codec", "geyser-nethernet-batches", new NetherNetStatsHandler(stats, false));
        GeyserSession session = new GeyserSession(geyser, bedrockSession);
        // Set before registration so the first packet reaches the login handler.
        bedrockSession.setPacketHandler(new LoginPacketHandler(geyser, session));

        // The listener runs once registration completes, when channel.eventLoop() is the loop it
        // was given.
        group.register(channel).addListener(registered -> {
            // Sampled on the channel's loop, which is also where the history command reads it.
            ScheduledFuture<?> sampling = channel.eventLoop().scheduleAtFixedRate(
                () -> history.add(stats.snapshot(channel, false)), 1, 1, TimeUnit.SECONDS);
            channel.closeFuture().addListener(closed -> {
                // Cancelled without interrupting, so a sample already running finishes.
                sampling.cancel(false);
                geyser.getSessionManager().removeSession(session);
                geyser.getLogger().debug("NetherNet connection of " + session.bedrockUsername() + " closed");
            });
        });
    }
}
