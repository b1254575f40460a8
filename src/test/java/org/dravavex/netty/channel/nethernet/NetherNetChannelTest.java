/*
 * Tests NetherNetChannel by wiring a server channel and a client channel over one PeerConnection
 * pair for each test. The server channel records into the shared NetherNetStats and passes each
 * decoded message into the received queue. Tests either write through the client channel, or send
 * raw frames straight on the client peer's reliable or unreliable data channel to bypass its
 * framing. They then check what the server delivered and what its stats snapshot shows: bytes,
 * messages, fragments, decode failures, the failure text and the peer state.
 */
package org.dravavex.netty.channel.nethernet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.DefaultEventLoopGroup;
import io.netty.channel.EventLoopGroup;

import java.nio.ByteBuffer;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.geysermc.geyser.network.bedrock.nethernet.NetherNetStats;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import tel.schich.libdatachannel.PeerConnection;

/**
 * Two channels over one stand-in peer pair; the receiving side's stats are read back.
 */
class NetherNetChannelTest {
    /**
     * Shared by every test; each test registers its own two channels on it.
     */
    private static final EventLoopGroup GROUP = new DefaultEventLoopGroup(2);

    /**
     * Filled on an event loop thread and polled by the test thread, so a blocking queue with a
     * timed poll is used.
     */
    private final BlockingQueue<ByteBuf> received = new LinkedBlockingQueue<>();
    private final NetherNetStats stats = new NetherNetStats();
    private PeerConnection clientPeer;
    private NetherNetChannel server;
    private NetherNetChannel client;

    @BeforeEach
    void connect() throws Exception {
        AtomicReference<PeerConnection> serverPeer = new AtomicReference<>();
        // serverPeer.get() is read only after connect() returns, so the server channel depends on
        // the listen callback having run by then.
        PeerConnection.listen(serverPeer::set);
        this.clientPeer = PeerConnection.connect();
        // Only the server channel gets the stats; the client's null means only the receiving side
        // is counted.
        this.server = new NetherNetChannel(serverPeer.get(), this.stats);
        // Added before registration, so no message reaches the pipeline before the collecting
        // handler is there.
        this.server.pipeline().addLast(new ChannelInboundHandlerAdapter() {
            @Override
            public void channelRead(ChannelHandlerContext ctx, Object msg) {
                NetherNetChannelTest.this.received.add((ByteBuf) msg);
            }
        });
        // sync waits until the channel is registered, so the test body never writes to an
        // unregistered channel.
        GROUP.register(this.server).sync();
        this.client = new NetherNetChannel(this.clientPeer, null);
        GROUP.register(this.client).sync();
    }

    @Test
    void messageLargerThanOneFrameArrivesWhole() throws Exception {
        byte[] message = new byte[2 * NetherNetChannel.MAX_FRAME_PAYLOAD + 100];
        // A fixed seed keeps the content the same on every run.
        new Random(1).nextBytes(message);
        this.client.writeAndFlush(Unpooled.wrappedBuffer(message)).sync();

        assertArrayEquals(message, ByteBufUtil.getBytes(this.received.poll(5, TimeUnit.SECONDS)));
        NetherNetStats.Snapshot snapshot = this.stats.snapshot(this.server, false);
        // The stats count three bytes beyond the payload, and the 2 * MAX_FRAME_PAYLOAD + 100 byte
        // message as one message in two counted fragments.
        assertEquals(message.length + 3, snapshot.bytesIn());
        assertEquals(1, snapshot.messagesIn());
        assertEquals(2, snapshot.fragmentsIn());
    }

    @Test
    void brokenCountdownClosesTheReliableChannel() throws Exception {
        // The leading byte acts as a countdown of fragments still to come: 2 followed by 0 skips
        // 1, which on the reliable channel is a decode failure that closes the channel.
        this.clientPeer.reliableChannel().sendMessage(ByteBuffer.wrap(new byte[] {2, 'a'}));
        this.clientPeer.reliableChannel().sendMessage(ByteBuffer.wrap(new byte[] {0, 'b'}));

        // await is true only if the server channel closed within five seconds.
        assertTrue(this.server.closeFuture().await(5, TimeUnit.SECONDS));
        NetherNetStats.Snapshot snapshot = this.stats.snapshot(this.server, false);
        assertEquals(1, snapshot.decodeFailures());
        assertTrue(snapshot.failure().contains("BAD_PACKET"), snapshot.failure());
    }

    @Test
    void unreliableChannelDropsAGappedMessageAndGoesOn() throws Exception {
        this.clientPeer.unreliableChannel().sendMessage(ByteBuffer.wrap(new byte[] {2, 'a'}));
        this.clientPeer.unreliableChannel().sendMessage(ByteBuffer.wrap(new byte[] {0, 'c'}));
        this.clientPeer.unreliableChannel().sendMessage(ByteBuffer.wrap(new byte[] {0, 'd'}));

        // Only 'd' arrives: the gap drops 'a' and the 'c' that ends the broken message, counted as
        // one decode failure, and the channel stays open.
        assertArrayEquals(new byte[] {'d'}, ByteBufUtil.getBytes(this.received.poll(5, TimeUnit.SECONDS)));
        assertTrue(this.server.isOpen());
        assertEquals(1, this.stats.snapshot(this.server, false).decodeFailures());
    }

    @Test
    void reliableMessageOverTheCapClosesTheChannel() throws Exception {
        // 8388609 is one byte over 8 MiB (8388608); the client sends it without complaint, and the
        // server side refuses it.
        this.client.writeAndFlush(Unpooled.wrappedBuffer(new byte[8388609])).sync();

        assertTrue(this.server.closeFuture().await(5, TimeUnit.SECONDS));
        String failure = this.stats.snapshot(this.server, false).failure();
        assertTrue(failure.contains("SPLIT_QUEUE_TOO_LONG"), failure);
    }

    @Test
    void closedPeerClosesTheChannel() throws Exception {
        // Closing the client peer must close the server channel and leave its peer state as
        // CLOSED.
        this.clientPeer.close();

        assertTrue(this.server.closeFuture().await(5, TimeUnit.SECONDS));
        assertEquals("CLOSED", this.stats.snapshot(this.server, false).peerState());
    }
}
