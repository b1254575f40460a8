// Stand-in for the Bedrock protocol library's peer: the named codec handlers on one channel.
package org.dravavex.protocol.bedrock;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.crypto.SecretKey;

import org.dravavex.protocol.bedrock.netty.BedrockPacketWrapper;
import org.dravavex.protocol.bedrock.netty.codec.compression.CompressionStrategy;
import org.jspecify.annotations.Nullable;

/**
 * Inbound: [bedrock-encryption-decoder] → bedrock-compression-codec → bedrock-packet-codec → the
 * session. Outbound: bedrock-packet-codec fills each wrapper's buffer, bedrock-batch-encoder sends it
 * as a batch of one, then compression and [bedrock-encryption-encoder]. The codec is Java
 * serialization.
 */
public class BedrockPeer {
    private final Channel channel;
    private volatile @Nullable CompressionStrategy compression;

    public BedrockPeer(Channel channel) {
        this.channel = channel;
        channel.pipeline()
            .addLast("bedrock-compression-codec", new ChannelDuplexHandler() {
                @Override
                public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
                    CompressionStrategy strategy = BedrockPeer.this.compression;
                    ByteBuf batch = (ByteBuf) msg;
                    try {
                        ctx.fireChannelRead(strategy == null ? batch.retain() : strategy.getDefaultCompression().decode(ctx.alloc(), batch));
                    } finally {
                        batch.release();
                    }
                }

                @Override
                public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
                    CompressionStrategy strategy = BedrockPeer.this.compression;
                    ByteBuf batch = (ByteBuf) msg;
                    try {
                        ctx.write(strategy == null ? batch.retain() : strategy.getDefaultCompression().encode(ctx.alloc(), batch), promise);
                    } finally {
                        batch.release();
                    }
                }
            })
            .addLast("bedrock-batch-encoder", new ChannelOutboundHandlerAdapter() {
                @Override
                public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
                    ctx.write(((BedrockPacketWrapper) msg).getPacketBuffer(), promise);
                }
            })
            .addLast("bedrock-packet-codec", new ChannelDuplexHandler() {
                @Override
                public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
                    ByteBuf buffer = (ByteBuf) msg;
                    try (ObjectInputStream stream = new ObjectInputStream(new ByteBufInputStream(buffer, true))) {
                        ctx.fireChannelRead(stream.readObject());
                    }
                }

                @Override
                public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
                    BedrockPacketWrapper wrapper = (BedrockPacketWrapper) msg;
                    ByteBuf buffer = ctx.alloc().buffer();
                    try (ObjectOutputStream stream = new ObjectOutputStream(new ByteBufOutputStream(buffer))) {
                        stream.writeObject(wrapper.getPacket());
                    } catch (Exception e) {
                        buffer.release();
                        throw e;
                    }
                    wrapper.setPacketBuffer(buffer);
                    ctx.write(wrapper, promise);
                }
            });
    }

    public Channel getChannel() {
        return this.channel;
    }

    public void setCompression(CompressionStrategy compression) {
        this.compression = compression;
    }

    /**
     * Installs the encryption handlers at the wire end of the pipeline. The stand-in passes the data
     * through unchanged and leaves the key unused.
     */
    public void enableEncryption(SecretKey key) {
        this.channel.pipeline()
            .addFirst("bedrock-encryption-decoder", new ChannelInboundHandlerAdapter())
            .addFirst("bedrock-encryption-encoder", new ChannelOutboundHandlerAdapter());
    }
}
