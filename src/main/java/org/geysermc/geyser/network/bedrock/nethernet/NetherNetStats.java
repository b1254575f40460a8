package org.geysermc.geyser.network.bedrock.nethernet;

import io.netty.channel.Channel;
import io.netty.util.AttributeKey;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.LongAccumulator;
import java.util.concurrent.atomic.LongAdder;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.dravavex.netty.channel.nethernet.NetherNetChannel;
import org.dravavex.netty.channel.nethernet.config.NetherChannelMetrics;
import org.dravavex.netty.channel.nethernet.config.NetherConnectionFailure;

import tel.schich.libdatachannel.IceState;
import tel.schich.libdatachannel.PeerState;
import tel.schich.libdatachannel.SctpStats;

/**
 * Accumulates statistics about a NetherNet channel.
 * <p>
 * Updated from several threads, so everything here is either atomic,
 * a volatile field or a concurrent collection. Readers collect the values
 * into a {@link Snapshot}.
 * <p>
 * Besides the transport layer, this collects what Geyser itself contributes
 * to the connection: the batches leaving the session, their compression,
 * the packet types sent, and the game-level keep-alive round trip.
 */
public final class NetherNetStats implements NetherChannelMetrics {
    /**
     * Other classes look up the stats through this key; a channel without it has no stats, and
     * callers handle the null.
     */
    public static final AttributeKey<NetherNetStats> ATTRIBUTE = AttributeKey.valueOf("geyser-nethernet-stats");

    /**
     * How many of the most-sent packet types a snapshot lists.
     */
    private static final int TOP_PACKET_TYPES = 5;

    private final long createdNanos = System.nanoTime();

    private final RollingCounter bytesIn = new RollingCounter();
    private final RollingCounter bytesOut = new RollingCounter();
    private final RollingCounter messagesIn = new RollingCounter();
    private final RollingCounter messagesOut = new RollingCounter();
    private final LongAdder fragmentsIn = new LongAdder();
    private final LongAdder fragmentsOut = new LongAdder();
    private final LongAdder decodeFailures = new LongAdder();

    private final RollingCounter packetsOut = new RollingCounter();
    // Batches, their packets and their bytes before and after compression -
    // together they yield the mean batch size and the compression ratio.
    private final LongAdder batchesOut = new LongAdder();
    private final LongAdder uncompressedOut = new LongAdder();
    private final LongAdder compressedOut = new LongAdder();

    private final LongAdder unwritableEvents = new LongAdder();
    private volatile long unwritableSinceNanos;
    // Initialized to the creation time so that the "last received from the
    // peer" time is sensible before the first batch arrives.
    private volatile long lastReceivedNanos = createdNanos;

    private volatile String peerState = "NEW";
    private volatile String iceState = "NEW";

    private volatile @Nullable String failure;

    /**
     * Rolling send rates per packet type.
     */
    private final Map<String, RollingCounter> packetsByType = new ConcurrentHashMap<>();

    /**
     * The most recently measured game-level keep-alive round trip, in
     * milliseconds (-1 if none seen yet), when it was measured, and the
     * maximum seen so far.
     */
    private volatile long gameRoundTripAtNanos;
    private volatile long gameRoundTripMillis = -1;
    private final LongAccumulator gameRoundTripMax = new LongAccumulator(Math::max, -1);

    @Override
    public void bytesIn(int bytes) {
        this.bytesIn.add(bytes);
        // Only incoming bytes refresh this time, so the snapshot's lastReceivedMillis measures
        // silence from the peer.
        this.lastReceivedNanos = System.nanoTime();
    }

    @Override
    public void bytesOut(int bytes) {
        this.bytesOut.add(bytes);
    }

    @Override
    public void messagesIn(int messages) {
        this.messagesIn.add(messages);
    }

    @Override
    public void messagesOut(int messages) {
        this.messagesOut.add(messages);
    }

    @Override
    public void fragmentsIn(int fragments) {
        this.fragmentsIn.add(fragments);
    }

    @Override
    public void fragmentsOut(int fragments) {
        this.fragmentsOut.add(fragments);
    }

    @Override
    public void decodeFail(int bytes) {
        this.decodeFailures.increment();
    }

    @Override
    public void peerStateChange(PeerState state) {
        this.peerState = state.name();
    }

    @Override
    public void iceStateChange(IceState state) {
        this.iceState = state.name();
    }

    @Override
    public void connectionFailed(NetherConnectionFailure failure) {
        this.failure = String.valueOf(failure);
    }

    void batchOut(int packets, int uncompressedBytes) {
        this.batchesOut.increment();
        this.packetsOut.add(packets);
        this.uncompressedOut.add(uncompressedBytes);
    }

    void compressedOut(int bytes) {
        this.compressedOut.add(bytes);
    }

    void packetOut(String type) {
        // The first packet of a type creates its counter; the map keeps every type ever sent for
        // the life of the channel.
        this.packetsByType.computeIfAbsent(type, key -> new RollingCounter()).add(1);
    }

    /**
     * @return the most-sent packet types as {@code "TYPE N/s"} strings, busiest
     * first.
     */
    List<String> topPacketTypes(int limit) {
        // The rate is read once per entry and the copy is sorted, so a counter changing during the
        // sort cannot break the comparator.
        return this.packetsByType.entrySet().stream()
            .map(entry -> Map.entry(entry.getKey(), entry.getValue().rate()))
            .filter(entry -> entry.getValue() > 0)
            .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
            .limit(limit)
            .map(entry -> entry.getKey() + ' ' + entry.getValue() + "/s")
            .toList();
    }

    /**
     * Stores a newly measured game-keep-alive round trip on the channel's stats.
     */
    public static void recordGameRoundTrip(Channel channel, long roundTripNanos) {
        NetherNetStats stats = channel.attr(ATTRIBUTE).get();
        if (stats != null) {
            long millis = TimeUnit.NANOSECONDS.toMillis(roundTripNanos);
            // The three fields are written separately, so a concurrent snapshot may pair a new
            // round trip with the previous time.
            stats.gameRoundTripAtNanos = System.nanoTime();
            stats.gameRoundTripMillis = millis;
            stats.gameRoundTripMax.accumulate(millis);
        }
    }

    long lastGameRoundTripMillis() {
        return this.gameRoundTripMillis;
    }

    long bytesOutTotal() {
        return this.bytesOut.total();
    }

    void writabilityChanged(boolean writable) {
        if (writable) {
            // Zero marks "writable"; the snapshot reports 0 ms unwritable for it.
            this.unwritableSinceNanos = 0;
        } else {
            this.unwritableEvents.increment();
            this.unwritableSinceNanos = System.nanoTime();
        }
    }

    /**
     * Collects the current statistics of the given channel. The SCTP values
     * and the selected path are only read from an open channel.
     */
    public Snapshot snapshot(NetherNetChannel channel, boolean includeAddresses) {
        long nanos = System.nanoTime();
        // Open is checked separately for each read, so a channel closing in between can yield
        // stats with no path or the reverse.
        @Nullable SctpStats sctp = channel.isOpen() ? channel.sctpStats() : null;
        NetherNetChannel.@Nullable Path path = channel.isOpen() ? channel.selectedPath() : null;
        // Read into locals so the zero check and the division below use the same value.
        long batches = this.batchesOut.sum();
        long unwritableSince = this.unwritableSinceNanos;
        long gameRoundTrip = this.gameRoundTripMillis;
        return new Snapshot(
            TimeUnit.NANOSECONDS.toSeconds(nanos - this.createdNanos),
            this.peerState,
            this.iceState,
            this.failure,
            path == null ? null : (includeAddresses ? path.localType() + " " + path.local() + " -> " + path.remoteType() + " " + path.remote() : path.localType() + " -> " + path.remoteType()),
            channel.getPing(),
            sctp == null ? -1 : sctp.rtt().toMillis(),
            sctp == null ? -1 : sctp.rto().toMillis(),
            sctp == null ? -1 : sctp.congestionWindow(),
            sctp == null ? -1 : sctp.peerReceiveWindow(),
            sctp == null ? -1 : sctp.unackedChunks(),
            sctp == null ? -1 : sctp.dataTimeouts(),
            NetherNetQueue.queuedBytes(channel),
            sctp == null ? -1 : sctp.sendQueueBytes(),
            sctp == null ? -1 : sctp.sendBufferSize(),
            sctp == null ? -1 : sctp.pendingChunks(),
            sctp == null ? -1 : sctp.receiveQueueBytes(),
            channel.isWritable(),
            this.unwritableEvents.sum(),
            unwritableSince == 0 ? 0 : TimeUnit.NANOSECONDS.toMillis(nanos - unwritableSince),
            TimeUnit.NANOSECONDS.toMillis(nanos - this.lastReceivedNanos),
            gameRoundTrip,
            gameRoundTrip < 0 ? -1 : TimeUnit.NANOSECONDS.toSeconds(nanos - this.gameRoundTripAtNanos),
            this.gameRoundTripMax.get(),
            this.bytesOut.rate(),
            this.messagesOut.rate(),
            this.packetsOut.rate(),
            this.bytesIn.rate(),
            this.messagesIn.rate(),
            this.bytesOut.total(),
            this.messagesOut.total(),
            this.fragmentsOut.sum(),
            this.packetsOut.total(),
            this.bytesIn.total(),
            this.messagesIn.total(),
            this.fragmentsIn.sum(),
            this.decodeFailures.sum(),
            batches == 0 ? 0 : (double) this.packetsOut.total() / batches,
            compressionRatio(),
            topPacketTypes(TOP_PACKET_TYPES)
        );
    }

    double compressionRatio() {
        long uncompressed = this.uncompressedOut.sum();
        // Compressed over uncompressed bytes: 300 of 1000 gives 0.3; before any batch it is 0.
        return uncompressed == 0 ? 0 : (double) this.compressedOut.sum() / uncompressed;
    }

    public record Snapshot(
        long ageSeconds,
        String peerState,
        String iceState,
        @Nullable String failure,
        @Nullable String path,
        long ping,
        long sctpRtt,
        long sctpRto,
        long congestionWindow,
        long peerReceiveWindow,
        long unackedChunks,
        long dataTimeouts,
        long queuedBytes,
        long sendQueueBytes,
        long sendBufferSize,
        long receiveQueueChunks,
        long receiveQueueBytes,
        boolean writable,
        long unwritableEvents,
        long unwritableMillis,
        long lastReceivedMillis,
        long gameRoundTripMillis,
        long gameRoundTripAgeSeconds,
        long gameRoundTripMaxMillis,
        long bytesOutPerSecond,
        long messagesOutPerSecond,
        long packetsOutPerSecond,
        long bytesInPerSecond,
        long messagesInPerSecond,
        long bytesOut,
        long messagesOut,
        long fragmentsOut,
        long packetsOut,
        long bytesIn,
        long messagesIn,
        long fragmentsIn,
        long decodeFailures,
        double averageBatchSize,
        double compressionRatio,
        List<String> topPacketTypes
    ) {
        /**
         * @return the milliseconds of buffered data, as estimated from the
         * outgoing throughput, or {@code -1} when the send queue is unknown or
         * there was no throughput to estimate from.
         */
        public long backlogMillis() {
            if (this.sendQueueBytes < 0 || this.bytesOutPerSecond <= 0) {
                return -1;
            }
            // Geyser's own queue only counts when it is known.
            return (Math.max(this.queuedBytes, 0) + this.sendQueueBytes) * 1000 / this.bytesOutPerSecond;
        }

        /**
         * @return the game-level keep-alive round trip, with a hint on what is
         * measured, how old the figure is and the maximum seen.
         */
        public String describeGameRoundTrip() {
            if (this.gameRoundTripMillis < 0) {
                return "unknown (measured on Java keep-alives with forward-player-ping enabled)";
            }
            return this.gameRoundTripMillis + " ms (" + this.gameRoundTripAgeSeconds + " s ago, max " + this.gameRoundTripMaxMillis + " ms)";
        }
    }

    /**
     * A per-second ring over a handful of seconds: {@link #add} tallies the
     * current second (lazily zeroing a slot left behind by an older second),
     * {@link #rate} averages the last {@value #WINDOW} completed seconds,
     * skipping the one in progress. A monotone {@link #total} comes alongside.
     */
    static final class RollingCounter {
        private static final int BUCKETS = 8;
        private static final int WINDOW = 5;

        private final LongAdder total = new LongAdder();
        private final long[] counts = new long[BUCKETS];
        private final long[] seconds = new long[BUCKETS];

        void add(long amount) {
            this.total.add(amount);

            long second = currentSecond();
            // floorMod keeps the slot in 0..7 for any second value, including negative nanoTime
            // readings.
            int slot = Math.floorMod(second, BUCKETS);
            synchronized (this) {
                // A slot still holding a second eight or more seconds old is reset before
                // counting, so stale counts never add up.
                if (this.seconds[slot] != second) {
                    this.seconds[slot] = second;
                    this.counts[slot] = 0;
                }
                this.counts[slot] += amount;
            }
        }

        long total() {
            return this.total.sum();
        }

        synchronized long rate() {
            long now = currentSecond();
            long sum = 0;
            // Skip `now` itself - still in progress - so an incomplete second
            // doesn't lower the reading; the newest bucket included is `now - 1`.
            for (int i = 1; i <= WINDOW; i++) {
                long second = now - i;
                int slot = Math.floorMod(second, BUCKETS);
                if (this.seconds[slot] == second) {
                    sum += this.counts[slot];
                }
            }
            // Always divides by the full window, so a counter only two seconds old reads lower:
            // 100 in each of two seconds gives 40/s.
            return sum / WINDOW;
        }

        private static long currentSecond() {
            return TimeUnit.NANOSECONDS.toSeconds(System.nanoTime());
        }
    }
}
