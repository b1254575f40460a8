package org.geysermc.geyser.network.bedrock.nethernet;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;

import org.dravavex.protocol.bedrock.netty.BedrockPacketWrapper;

/**
 * Feeds a channel's {@link NetherNetStats} from what leaves it: the encoded packets, the compressed
 * batches and the channel's writability.
 */
final class NetherNetStatsHandler extends ChannelDuplexHandler {
    private final NetherNetStats stats;
    // Both instances on a channel hear writability changes; one reports them, so each counts once.
    private final boolean reportsWritability;

    NetherNetStatsHandler(NetherNetStats stats, boolean reportsWritability) {
        this.stats = stats;
        this.reportsWritability = reportsWritability;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // These handlers sit before the codecs, so outbound writes reach them after encoding or
        // compression.
        if (msg instanceof BedrockPacketWrapper wrapper) {
            String type = wrapper.getPacket().getClass().getSimpleName();
            this.stats.packetOut(type);
            NetherNetPacketCapture.bedrockOut(ctx.channel(), wrapper, type);
            // Each batch carries one packet, so the encoded packet is the uncompressed batch.
            this.stats.batchOut(1, wrapper.getPacketBuffer().readableBytes());
        } else if (msg instanceof ByteBuf batch) {
            // Compressed bytes are counted per batch as written, before framing.
            this.stats.compressedOut(batch.readableBytes());
        }
        // Every message passes on unchanged; this handler only counts.
        super.write(ctx, msg, promise);
    }

    @Override
    public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
        if (this.reportsWritability) {
            this.stats.writabilityChanged(ctx.channel().isWritable());
        }
        super.channelWritabilityChanged(ctx);
    }
}
