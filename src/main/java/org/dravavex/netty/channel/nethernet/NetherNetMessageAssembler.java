/*
 * Rebuilds messages that arrive split into segments, each led by a byte giving how many segments
 * still follow, into one Netty buffer per message. decode takes frames in arrival order, copies
 * each payload into a composite buffer kept between calls, and returns the message once the count
 * reaches zero, otherwise null. On the reliable channel a bad frame size or count sequence closes
 * the assembler and throws; on the unreliable one it counts a failure and restarts or skips the
 * broken message. decode and close share this state under the object lock.
 */
package org.dravavex.netty.channel.nethernet;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.CompositeByteBuf;
import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

import java.nio.ByteBuffer;

import org.dravavex.netty.channel.TransportDisconnectReason;
import org.dravavex.netty.channel.nethernet.config.NetherChannelMetrics;
import org.jspecify.annotations.Nullable;

final class NetherNetMessageAssembler implements AutoCloseable {
    private static final InternalLogger log = InternalLoggerFactory.getInstance(NetherNetMessageAssembler.class);

    private final boolean reliable;

    private CompositeByteBuf assembly;
    /**
     * Count the next segment must carry, or -1 when no message is in progress.
     */
    private int expected = -1;
    /**
     * Set while the remaining segments of a discarded message are being skipped.
     */
    private boolean dropping;
    private boolean closed;

    NetherNetMessageAssembler(boolean reliable) {
        this.reliable = reliable;
    }

    synchronized ByteBuf decode(ByteBuffer data, ByteBufAllocator allocator, @Nullable NetherChannelMetrics metrics) {
        if (this.closed) {
            return null;
        }

        // Reliable frames must hold between 2 and 262144 bytes, count byte included.
        if (this.reliable &&
                (data.remaining() < Short.BYTES || data.remaining() > 262144)) {
            throw broken(metrics, TransportDisconnectReason.BAD_PACKET, "A frame of " + data.remaining() + " bytes");
        }

        if (!data.hasRemaining()) {
            log.debug("Empty message on the unreliable channel");
            failed(metrics);
            return null;
        }

        // Leading byte: number of segments that still follow this one
        int remaining = data.get() & 0xFF;
        if (this.expected != -1 && remaining != this.expected) {
            if (this.reliable) {
                throw broken(metrics, TransportDisconnectReason.BAD_PACKET,
                        "Expected segment " + this.expected + ", got " + remaining);
            }

            failed(metrics);
            // Example: expecting 2, a count of 3 means a newer message began, so this segment
            // restarts assembly; a count of 1 means segment 2 was lost, so the rest is skipped.
            if (remaining > this.expected) {
                log.debug("Restarting assembly on the unreliable channel: expected segment {}, got {}",
                        this.expected, remaining);
                clear();
            } else {
                log.debug("Dropping a gapped message on the unreliable channel: expected segment {}, got {}",
                        this.expected, remaining);
                clear();
                this.dropping = true;
            }
        }

        int assembled = this.assembly == null ? 0 : this.assembly.readableBytes();
        // The limit covers the whole message so far, not just this frame.
        if (!this.dropping && assembled + data.remaining() > 8388608) {
            if (this.reliable) {
                throw broken(metrics, TransportDisconnectReason.SPLIT_QUEUE_TOO_LONG,
                        "A message over 8388608 bytes");
            }

            log.debug("Dropping a message over {} bytes on the unreliable channel",
                    8388608);
            failed(metrics);
            clear();
            this.dropping = true;
        }

        if (this.dropping) {
            // Skipping tracks the count: a count of 1 leaves expected at 0 and keeps dropping,
            // then a count of 0 resets to -1 and ends dropping.
            this.expected = remaining == 0 ? -1 : remaining - 1;
            this.dropping = remaining != 0;
            return null;
        }

        try {
            // A lone segment is returned as a plain copy without a composite.
            if (this.expected == -1 && remaining == 0) {
                if (data.hasRemaining()) {
                    return copy(data, allocator);
                }
                failed(metrics);
                return null;
            }

            if (data.hasRemaining()) {
                if (this.assembly == null) {
                    // Sized for this segment plus the ones still expected.
                    this.assembly = allocator.compositeBuffer(remaining + 1);
                }
                this.assembly.addComponent(true, copy(data, allocator));
            }

            this.expected = remaining - 1;
            if (remaining != 0) {
                if (metrics != null) {
                    metrics.fragmentsIn(1);
                }
                return null;
            }

            ByteBuf message = this.assembly;
            this.assembly = null;
            // A message whose segments were all empty yields no buffer and counts as a failure.
            if (message == null) {
                failed(metrics);
            }
            return message;
        } catch (RuntimeException | Error e) {
            // Releases the partial message so a failed copy or add leaks nothing.
            clear();
            throw e;
        }
    }

    private NetherNetFramingException broken(@Nullable NetherChannelMetrics metrics,
                                             TransportDisconnectReason reason, String what) {
        failed(metrics);
        // Closing releases any partial message, and later decode calls return null.
        close();
        return new NetherNetFramingException(reason, what + " on the reliable channel");
    }

    private static void failed(@Nullable NetherChannelMetrics metrics) {
        if (metrics != null) {
            metrics.decodeFail(1);
        }
    }

    private static ByteBuf copy(ByteBuffer data, ByteBufAllocator allocator) {
        // Capacity is fixed to exactly the payload length.
        ByteBuf payload = allocator.buffer(data.remaining(), data.remaining());
        try {
            payload.writeBytes(data);
            return payload;
        } catch (RuntimeException | Error e) {
            payload.release();
            throw e;
        }
    }

    private void clear() {
        if (this.assembly != null) {
            this.assembly.release();
            this.assembly = null;
        }
        this.expected = -1;
        this.dropping = false;
    }

    @Override
    public synchronized void close() {
        this.closed = true;
        clear();
    }
}
