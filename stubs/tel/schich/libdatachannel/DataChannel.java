// Stand-in for the native WebRTC binding's data channel: one end of an in-process loopback pair.
package tel.schich.libdatachannel;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Queue;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

public final class DataChannel {
    private final Queue<ByteBuffer> pending = new ArrayDeque<>();
    private @Nullable DataChannel far;
    private @Nullable Consumer<ByteBuffer> onMessage;
    private volatile boolean closed;

    static void link(DataChannel one, DataChannel other) {
        one.far = other;
        other.far = one;
    }

    /**
     * Messages that arrived before a handler was set are handed to it now, in order.
     */
    public synchronized void onMessage(Consumer<ByteBuffer> handler) {
        this.onMessage = handler;
        ByteBuffer message;
        while ((message = this.pending.poll()) != null) {
            handler.accept(message);
        }
    }

    public void sendMessage(ByteBuffer message) {
        if (this.closed || this.far == null) {
            throw new IllegalStateException("Data channel is closed");
        }
        // The sender may reuse its buffer, so the far side gets a copy.
        this.far.receive(ByteBuffer.allocate(message.remaining()).put(message).flip());
    }

    private synchronized void receive(ByteBuffer message) {
        if (this.closed) {
            return;
        }
        if (this.onMessage == null) {
            this.pending.add(message);
        } else {
            this.onMessage.accept(message);
        }
    }

    /**
     * Bytes sent that the far side has not taken yet.
     */
    public long bufferedAmount() {
        DataChannel far = this.far;
        if (far == null) {
            return 0;
        }
        synchronized (far) {
            // Delivery is synchronous here, so this is nonzero only while the far side has no
            // handler; the library counts its own send buffer.
            return far.pending.stream().mapToLong(ByteBuffer::remaining).sum();
        }
    }

    public void close() {
        for (DataChannel end : new DataChannel[] {this, this.far}) {
            if (end != null) {
                synchronized (end) {
                    end.closed = true;
                    end.pending.clear();
                }
            }
        }
    }
}
