/*
 * Adapts one libdatachannel peer connection to a netty channel. Registration hooks the data
 * channels' callbacks and moves every delivery onto the event loop, where that data channel's
 * assembler decodes it and complete messages go up the pipeline; a framing error reports a failure
 * and closes the channel. Writes split each outbound buffer into frames sent on the reliable
 * channel. Closing clears the open flag before tearing down the assemblers, the data channels and
 * the peer.
 */
package org.dravavex.netty.channel.nethernet;

import io.netty.buffer.ByteBuf;
import io.netty.channel.AbstractChannel;
import io.netty.channel.ChannelConfig;
import io.netty.channel.ChannelMetadata;
import io.netty.channel.ChannelOutboundBuffer;
import io.netty.channel.ChannelPromise;
import io.netty.channel.DefaultChannelConfig;
import io.netty.channel.DefaultEventLoop;
import io.netty.channel.EventLoop;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;

import org.dravavex.netty.channel.nethernet.config.NetherChannelMetrics;
import org.dravavex.netty.channel.nethernet.config.NetherConnectionFailure;
import org.jspecify.annotations.Nullable;

import tel.schich.libdatachannel.DataChannel;
import tel.schich.libdatachannel.PeerConnection;
import tel.schich.libdatachannel.PeerState;
import tel.schich.libdatachannel.SctpStats;

/**
 * A netty channel over one NetherNet peer connection. Messages are written on the reliable data
 * channel, split into frames each led by the count of frames still to follow; frames from either
 * data channel are reassembled by that channel's {@link NetherNetMessageAssembler}.
 */
public final class NetherNetChannel extends AbstractChannel {
    /**
     * Largest payload of one frame: the reliable assembler takes frames of up to 262144 bytes, the
     * leading count byte included.
     */
    static final int MAX_FRAME_PAYLOAD = 262143;

    /**
     * Built with hasDisconnect false, so netty turns a disconnect() call on this channel into
     * close().
     */
    private static final ChannelMetadata METADATA = new ChannelMetadata(false);

    private final PeerConnection peer;
    // NetherNetQueue reads these two fields by name.
    private final DataChannel reliableChannel;
    private final DataChannel unreliableChannel;
    private final NetherNetMessageAssembler reliableAssembler = new NetherNetMessageAssembler(true);
    private final NetherNetMessageAssembler unreliableAssembler = new NetherNetMessageAssembler(false);
    /**
     * May be null; every report below checks it first, so a channel without metrics just skips
     * them.
     */
    private final @Nullable NetherChannelMetrics metrics;
    private final ChannelConfig config = new DefaultChannelConfig(this);
    /**
     * Starts true because the peer is already connected when the channel is built, and only
     * doClose clears it; volatile because isOpen can be called off the loop.
     */
    private volatile boolean open = true;

    public NetherNetChannel(PeerConnection peer, @Nullable NetherChannelMetrics metrics) {
        super(null);
        this.peer = peer;
        this.reliableChannel = peer.reliableChannel();
        this.unreliableChannel = peer.unreliableChannel();
        this.metrics = metrics;
    }

    public @Nullable SctpStats sctpStats() {
        return this.peer.sctpStats();
    }

    /**
     * Null until the peer has a selected candidate pair; localAddress0 and remoteAddress0 read
     * through this, so both addresses are null then too.
     */
    public @Nullable Path selectedPath() {
        PeerConnection.CandidatePair pair = this.peer.selectedCandidatePair();
        return pair == null ? null : new Path(pair.localType(), pair.local(), pair.remoteType(), pair.remote());
    }

    /**
     * @return the SCTP round trip in milliseconds, or -1 when unknown
     */
    public long getPing() {
        SctpStats stats = sctpStats();
        return stats == null ? -1 : stats.rtt().toMillis();
    }

    @Override
    protected void doRegister() {
        // Data channels call from their own threads; everything they deliver is handled on the loop.
        this.reliableChannel.onMessage(data -> eventLoop().execute(() -> receive(this.reliableAssembler, data)));
        this.unreliableChannel.onMessage(data -> eventLoop().execute(() -> receive(this.unreliableAssembler, data)));
        // A peer reaching CLOSED closes the netty channel, which runs doClose and completes the
        // close future that NetherNetServer listens on.
        this.peer.onStateChange(state -> {
            if (this.metrics != null) {
                this.metrics.peerStateChange(state);
            }
            if (state == PeerState.CLOSED) {
                close();
            }
        });
        this.peer.onIceStateChange(state -> {
            if (this.metrics != null) {
                this.metrics.iceStateChange(state);
            }
        });
    }

    /**
     * Runs on the loop for each delivery: counts the raw bytes, feeds them to that data channel's
     * assembler and fires a read only when decode returns a message, nothing when it returns null.
     */
    private void receive(NetherNetMessageAssembler assembler, ByteBuffer data) {
        // Deliveries queued before doClose can still run afterwards; this drops them so closed
        // assemblers are never fed.
        if (!this.open) {
            return;
        }
        if (this.metrics != null) {
            this.metrics.bytesIn(data.remaining());
        }
        ByteBuf message;
        try {
            message = assembler.decode(data, alloc(), this.metrics);
        } catch (NetherNetFramingException e) {
            if (this.metrics != null) {
                this.metrics.connectionFailed(new NetherConnectionFailure(e.reason(), e.getMessage()));
            }
            close();
            return;
        }
        if (message != null) {
            if (this.metrics != null) {
                this.metrics.messagesIn(1);
            }
            pipeline().fireChannelRead(message);
            pipeline().fireChannelReadComplete();
        }
    }

    /**
     * Drains the outbound buffer, splitting each message into ceil(size / MAX_FRAME_PAYLOAD)
     * frames, never fewer than one. For 600000 bytes that is 3 frames led by the counts 2, 1 and
     * 0, carrying 262143, 262143 and 75714 bytes; an empty message still sends one frame holding
     * only the count 0.
     */
    @Override
    protected void doWrite(ChannelOutboundBuffer in) {
        Object current;
        while ((current = in.current()) != null) {
            ByteBuf message = (ByteBuf) current;
            int frames = Math.max(1, (message.readableBytes() + MAX_FRAME_PAYLOAD - 1) / MAX_FRAME_PAYLOAD);
            for (int following = frames - 1; following >= 0; following--) {
                // Each frame is one count byte plus the next chunk; readBytes fills the rest of
                // the buffer, and flip rewinds it so the whole frame is sent and its limit is the
                // frame length counted as bytes out.
                ByteBuffer frame = ByteBuffer.allocate(1 + Math.min(MAX_FRAME_PAYLOAD, message.readableBytes()));
                frame.put((byte) following);
                message.readBytes(frame);
                this.reliableChannel.sendMessage(frame.flip());
                if (this.metrics != null) {
                    this.metrics.bytesOut(frame.limit());
                }
            }
            if (this.metrics != null) {
                this.metrics.messagesOut(1);
                // Only frames after the first count as fragments, so a one-frame message adds 0.
                this.metrics.fragmentsOut(frames - 1);
            }
            // Removing the entry completes the write's promise and releases the message, once all
            // its frames have gone to the reliable channel.
            in.remove();
        }
    }

    /**
     * Clears open first so queued receives stop, then closes the assemblers, both data channels
     * and the peer last.
     */
    @Override
    protected void doClose() {
        this.open = false;
        this.reliableAssembler.close();
        this.unreliableAssembler.close();
        this.reliableChannel.close();
        this.unreliableChannel.close();
        this.peer.close();
    }

    @Override
    protected void doDisconnect() {
        doClose();
    }

    @Override
    protected void doBeginRead() {
        // Nothing to request: the data channels push each message as it arrives.
    }

    @Override
    protected void doBind(SocketAddress localAddress) {
        throw new UnsupportedOperationException("NetherNet channels come from peer connections");
    }

    @Override
    protected AbstractUnsafe newUnsafe() {
        return new AbstractUnsafe() {
            @Override
            public void connect(SocketAddress remoteAddress, @Nullable SocketAddress localAddress, ChannelPromise promise) {
                // Connecting is refused through the promise, since these channels are only built
                // around a peer that is already connected.
                promise.setFailure(new UnsupportedOperationException("NetherNet channels come from peer connections"));
            }
        };
    }

    /**
     * Only DefaultEventLoop is accepted, the kind the DefaultEventLoopGroup in GeyserImpl hands
     * out.
     */
    @Override
    protected boolean isCompatible(EventLoop loop) {
        return loop instanceof DefaultEventLoop;
    }

    @Override
    protected @Nullable SocketAddress localAddress0() {
        Path path = selectedPath();
        return path == null ? null : path.local();
    }

    @Override
    protected @Nullable SocketAddress remoteAddress0() {
        Path path = selectedPath();
        return path == null ? null : path.remote();
    }

    @Override
    public ChannelConfig config() {
        return this.config;
    }

    @Override
    public boolean isOpen() {
        return this.open;
    }

    @Override
    public boolean isActive() {
        return this.open;
    }

    @Override
    public ChannelMetadata metadata() {
        return METADATA;
    }

    /**
     * The candidate pair the peer connection selected: the type and address of each end.
     */
    public record Path(String localType, InetSocketAddress local, String remoteType, InetSocketAddress remote) {
    }
}
