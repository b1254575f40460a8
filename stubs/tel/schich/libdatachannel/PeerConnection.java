// Stand-in for the native WebRTC binding's peer connection: an in-process loopback pair that also plays NetherNet signalling.
package tel.schich.libdatachannel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

public final class PeerConnection {
    private static final AtomicInteger PORTS = new AtomicInteger(50000);
    private static @Nullable Consumer<PeerConnection> listener;

    private final DataChannel reliableChannel = new DataChannel();
    private final DataChannel unreliableChannel = new DataChannel();
    private final CandidatePair candidatePair;
    private @Nullable PeerConnection far;
    private volatile boolean closed;
    /**
     * These figures change only through setSctpStats; the library reads them from the live
     * association.
     */
    private volatile @Nullable SctpStats sctpStats =
        new SctpStats(Duration.ZERO, Duration.ofSeconds(1), 0, 0, 0, 0, 0, 0, 0, 0);
    private volatile @Nullable Consumer<PeerState> onStateChange;
    private volatile @Nullable Consumer<IceState> onIceStateChange;

    private PeerConnection(CandidatePair candidatePair) {
        this.candidatePair = candidatePair;
    }

    /**
     * The program's side: each peer that connects is handed to {@code onIncoming}.
     */
    public static synchronized void listen(Consumer<PeerConnection> onIncoming) {
        listener = onIncoming;
        PeerConnection.class.notifyAll();
    }

    /**
     * The client's side: waits for a listener, as signalling waits for the server, then hands it the
     * far end of a connected pair and returns the near end.
     */
    public static PeerConnection connect() throws InterruptedException {
        Consumer<PeerConnection> accept;
        synchronized (PeerConnection.class) {
            while (listener == null) {
                PeerConnection.class.wait();
            }
            accept = listener;
        }
        InetSocketAddress near = new InetSocketAddress(InetAddress.getLoopbackAddress(), PORTS.getAndIncrement());
        InetSocketAddress remote = new InetSocketAddress(InetAddress.getLoopbackAddress(), PORTS.getAndIncrement());
        PeerConnection client = new PeerConnection(new CandidatePair("host", near, "host", remote));
        PeerConnection server = new PeerConnection(new CandidatePair("host", remote, "host", near));
        client.far = server;
        server.far = client;
        DataChannel.link(client.reliableChannel, server.reliableChannel);
        DataChannel.link(client.unreliableChannel, server.unreliableChannel);
        accept.accept(server);
        return client;
    }

    public DataChannel reliableChannel() {
        return this.reliableChannel;
    }

    public DataChannel unreliableChannel() {
        return this.unreliableChannel;
    }

    public @Nullable SctpStats sctpStats() {
        return this.closed ? null : this.sctpStats;
    }

    /**
     * Whoever plays the network sets the figures of the link, seen by both ends.
     */
    public void setSctpStats(SctpStats stats) {
        this.sctpStats = stats;
        if (this.far != null) {
            this.far.sctpStats = stats;
        }
    }

    public @Nullable CandidatePair selectedCandidatePair() {
        return this.closed ? null : this.candidatePair;
    }

    /**
     * The handler hears the current state at once, then each change.
     */
    public void onStateChange(Consumer<PeerState> handler) {
        // Hearing the current state on registering is this stub's own; libdatachannel calls back
        // only on a later change.
        this.onStateChange = handler;
        handler.accept(this.closed ? PeerState.CLOSED : PeerState.CONNECTED);
    }

    public void onIceStateChange(Consumer<IceState> handler) {
        this.onIceStateChange = handler;
        handler.accept(this.closed ? IceState.CLOSED : IceState.CONNECTED);
    }

    /**
     * Closes both ends, as the far side sees the association go down.
     */
    public void close() {
        for (PeerConnection end : new PeerConnection[] {this, this.far}) {
            if (end != null && !end.closed) {
                end.closed = true;
                end.reliableChannel.close();
                end.unreliableChannel.close();
                Consumer<IceState> ice = end.onIceStateChange;
                if (ice != null) {
                    ice.accept(IceState.CLOSED);
                }
                Consumer<PeerState> state = end.onStateChange;
                if (state != null) {
                    state.accept(PeerState.CLOSED);
                }
            }
        }
    }

    public record CandidatePair(String localType, InetSocketAddress local, String remoteType, InetSocketAddress remote) {
    }
}
