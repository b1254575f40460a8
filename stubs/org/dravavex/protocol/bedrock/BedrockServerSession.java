// Stand-in for the Bedrock protocol library's session: hands decoded packets to its handler and sends packets.
package org.dravavex.protocol.bedrock;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.dravavex.protocol.bedrock.codec.BedrockCodec;
import org.dravavex.protocol.bedrock.netty.BedrockPacketWrapper;
import org.dravavex.protocol.bedrock.packet.BedrockPacket;
import org.dravavex.protocol.bedrock.packet.BedrockPacketHandler;
import org.dravavex.protocol.bedrock.packet.DisconnectPacket;
import org.jspecify.annotations.Nullable;

public class BedrockServerSession {
    private final BedrockPeer peer;
    private volatile @Nullable BedrockCodec codec;
    private volatile @Nullable BedrockPacketHandler packetHandler;

    public BedrockServerSession(BedrockPeer peer) {
        this.peer = peer;
        peer.getChannel().pipeline().addLast("bedrock-session", new SimpleChannelInboundHandler<BedrockPacket>() {
            @Override
            protected void channelRead0(ChannelHandlerContext ctx, BedrockPacket packet) {
                BedrockPacketHandler handler = BedrockServerSession.this.packetHandler;
                if (handler != null) {
                    handler.handlePacket(packet);
                }
            }
        });
    }

    public BedrockPeer getPeer() {
        return this.peer;
    }

    public @Nullable BedrockCodec getCodec() {
        return this.codec;
    }

    public void setCodec(BedrockCodec codec) {
        this.codec = codec;
    }

    public void setPacketHandler(BedrockPacketHandler packetHandler) {
        this.packetHandler = packetHandler;
    }

    /**
     * Queues the packet; it is flushed on the event loop's next turn, with whatever else was queued.
     */
    public void sendPacket(BedrockPacket packet) {
        Channel channel = this.peer.getChannel();
        channel.write(new BedrockPacketWrapper(packet));
        channel.eventLoop().execute(channel::flush);
    }

    public void sendPacketImmediately(BedrockPacket packet) {
        this.peer.getChannel().writeAndFlush(new BedrockPacketWrapper(packet));
    }

    public void disconnect(String reason) {
        DisconnectPacket packet = new DisconnectPacket();
        packet.setKickMessage(reason);
        this.peer.getChannel().writeAndFlush(new BedrockPacketWrapper(packet)).addListener(ChannelFutureListener.CLOSE);
    }
}
