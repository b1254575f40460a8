/*
 * Keeps the most recent 120 stats snapshots of a session as comma-separated text rows whose
 * columns follow HEADER, dropping the oldest row when full.
 */
package org.geysermc.geyser.network.bedrock.nethernet;

import java.util.ArrayDeque;
import java.util.List;

/**
 * Rolling window of recent net rows for a session.
 */
final class NetherNetHistory {

    static final int CAPACITY = 120;
    /**
     * The column order must match the field order in row().
     */
    static final String HEADER = "age_s,rtt_ms,rto_ms,cwnd,unacked_chunks,timeouts,send_queue_bytes,queued_bytes,"
        + "bytes_out_per_s,bytes_in_per_s,last_received_ms,game_rtt_ms,ice_state,writable";

    private final ArrayDeque<String> rows = new ArrayDeque<>(CAPACITY);

    void add(NetherNetStats.Snapshot snapshot) {
        // Evicting before adding keeps the size at most CAPACITY, so the 121st add drops the first
        // row.
        if (this.rows.size() == CAPACITY) {
            this.rows.removeFirst();
        }
        this.rows.addLast(row(snapshot));
    }

    List<String> rows() {
        return List.copyOf(this.rows);
    }

    static String row(NetherNetStats.Snapshot s) {
        // Fields are joined with bare commas and no quoting.
        return s.ageSeconds() + "," + s.sctpRtt() + "," + s.sctpRto() + ","
            + s.congestionWindow() + "," + s.unackedChunks() + "," + s.dataTimeouts() + ","
            + s.sendQueueBytes() + "," + s.queuedBytes() + ","
            + s.bytesOutPerSecond() + "," + s.bytesInPerSecond() + ","
            + s.lastReceivedMillis() + "," + s.gameRoundTripMillis() + ","
            + s.iceState() + "," + s.writable();
    }
}
