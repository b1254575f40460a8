package org.geysermc.geyser.network.bedrock.nethernet;

import io.netty.channel.Channel;
import io.netty.util.concurrent.ScheduledFuture;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.dravavex.netty.channel.nethernet.NetherNetChannel;

import tel.schich.libdatachannel.SctpStats;

/**
 * Samples a NetherNet channel's SCTP statistics every {@value #INTERVAL_MILLIS}ms
 * into a CSV, together with the game-level round trip, Geyser's queued bytes and
 * the bytes sent, so the file shows when timeouts occur and how the congestion
 * window behaves over time.
 *
 * <p>Sampling happens on the channel's event loop; the recorder stops itself
 * when the duration elapses or the channel closes, so abandoned recordings
 * clean up on their own.
 */
public final class NetherNetRecorder {
    /**
     * The sampling interval in milliseconds.
     */
    public static final long INTERVAL_MILLIS = 20L;

    /**
     * The column order here must match the order of values written by sample(); a reorder in one
     * place without the other mislabels the CSV.
     */
    static final String HEADER = "t_ms,rtt_ms,rto_ms,cwnd,unacked_chunks,timeouts,game_rtt_ms,send_queue_bytes,queued_bytes,bytes_out";

    /**
     * Holds the channels with a live recording so a second start on the same channel is refused;
     * entries are removed in finish or when opening the file fails.
     */
    private static final Set<Channel> RECORDING = ConcurrentHashMap.newKeySet();

    private final NetherNetChannel channel;
    private final BufferedWriter writer;
    private final Path file;
    private final long startNanos = System.nanoTime();
    private final long endNanos;
    private final Consumer<String> onDone;
    private final Summary summary = new Summary();

    private @Nullable ScheduledFuture<?> task;
    private boolean finished;

    private NetherNetRecorder(NetherNetChannel channel, Path file, BufferedWriter writer, int seconds, Consumer<String> onDone) {
        this.channel = channel;
        this.file = file;
        this.writer = writer;
        this.endNanos = startNanos + TimeUnit.SECONDS.toNanos(seconds);
        this.onDone = onDone;
    }

    /**
     * Starts recording on the given channel.
     * {@code header} is written to the file along with the column names;
     * {@code onDone} receives a one-line summary when the recording ends.
     * Returns {@code false} if the channel is already being recorded.
     */
    public static boolean start(NetherNetChannel channel, Path file, List<String> header, int seconds, Consumer<String> onDone) throws IOException {
        // Claiming the channel first makes concurrent starts race on the set rather than on the
        // file; only one caller wins.
        if (!RECORDING.add(channel)) {
            return false;
        }

        BufferedWriter writer;
        try {
            writer = NetherNetRecordFiles.open(file, header, HEADER);
        } catch (IOException | RuntimeException e) {
            // Releases the claim so a failed open does not block later recordings of this channel.
            RECORDING.remove(channel);
            throw e;
        }

        NetherNetRecorder recorder = new NetherNetRecorder(channel, file, writer, seconds, onDone);
        // Scheduling from inside the event loop means task is assigned on the same thread that
        // runs sample and finish, so those reads of task need no locking.
        channel.eventLoop().execute(() -> {
            recorder.task = channel.eventLoop().scheduleWithFixedDelay(recorder::sample, 0, INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
            // If the channel is already closed the listener fires at once, and finish then cancels
            // the task that was just scheduled.
            channel.closeFuture().addListener(future -> recorder.finish("the connection closed"));
        });
        return true;
    }

    private void sample() {
        // Sampling and finishing run on the same event loop, so the state needs
        // no further synchronization.
        if (finished) {
            return;
        }

        long now = System.nanoTime();
        // The duration check runs before sampling, so with seconds of zero the first run finishes
        // without writing a row.
        if (now >= endNanos) {
            finish(null);
            return;
        }

        @Nullable
        SctpStats sctp = channel.sctpStats();
        if (sctp == null) {
            finish("SCTP stats became unavailable");
            return;
        }

        long t = TimeUnit.NANOSECONDS.toMillis(now - startNanos);
        NetherNetStats stats = channel.attr(NetherNetStats.ATTRIBUTE).get();
        // A missing stats attribute is written as -1 rather than skipping the row, keeping every
        // row the same width.
        long gameRoundTrip = stats == null ? -1 : stats.lastGameRoundTripMillis();
        long bytesOut = stats == null ? -1 : stats.bytesOutTotal();
        try {
            writer.write(t + ","
                + sctp.rtt().toMillis() + "," + sctp.rto().toMillis() + ","
                + sctp.congestionWindow() + "," + sctp.unackedChunks() + "," + sctp.dataTimeouts() + ","
                + gameRoundTrip + "," + sctp.sendQueueBytes() + ","
                + NetherNetQueue.queuedBytes(channel) + "," + bytesOut);
            writer.newLine();
            // Flushed per row, so a full disk fails this row instead of the final flush on close.
            writer.flush();
        } catch (IOException e) {
            // A write failure ends the recording; the summary then covers only the rows written
            // before it.
            finish("writing failed: " + e.getMessage());
            return;
        }

        // The summary is fed only after a successful write, so it never counts a row absent from
        // the file.
        summary.add(t, sctp.unackedChunks(), sctp.dataTimeouts(), sctp.congestionWindow());
    }

    private void finish(@Nullable String reason) {
        if (finished) {
            return;
        }
        // Set before cancelling and closing so a re-entrant call, such as the close listener after
        // an early stop, returns at once and onDone fires only once.
        finished = true;
        if (task != null) {
            // Passing false does not interrupt a sample in progress; that sample then sees
            // finished and returns.
            task.cancel(false);
        }
        try {
            writer.close();
        } catch (IOException e) {
            if (reason == null) {
                reason = "writing failed: " + e.getMessage();
            }
        }
        RECORDING.remove(channel);
        onDone.accept("Recorded " + file
            + (reason == null ? "" : " (stopped early: " + reason + ")")
            + ": " + summary);
    }

    /**
     * Aggregates the sampled rows into a one-line summary: how often the
     * transport timed out and the median spacing between timeouts, how often
     * data was in flight, and how often the congestion window collapsed.
     */
    static final class Summary {
        // A collapse is the window dropping from above CUT_FROM_ABOVE bytes to
        // below CUT_BELOW bytes between two consecutive samples.
        private static final long CUT_FROM_ABOVE = 2400;
        private static final long CUT_BELOW = 2000;

        private long samples;
        private long inFlightSamples;
        private long firstTimeouts = -1;
        private long lastTimeouts;
        private long lastTimeoutAt = -1;
        private final List<Long> spacings = new ArrayList<>();
        private long collapses;
        private long lastCwnd = -1;
        private long lastMillis;

        void add(long millis, long unackedChunks, long dataTimeouts, long congestionWindow) {
            samples++;
            lastMillis = millis;
            if (unackedChunks > 0) {
                inFlightSamples++;
            }

            // The first sample sets the baseline, since the stack's timeout counter may already be
            // nonzero when recording starts; only increases after it count.
            if (firstTimeouts < 0) {
                firstTimeouts = dataTimeouts;
                lastTimeouts = firstTimeouts;
            } else if (dataTimeouts > lastTimeouts) {
                // A spacing needs two timeouts, so the first increase only records its time; three
                // timeouts give two spacings.
                if (lastTimeoutAt >= 0) {
                    spacings.add(millis - lastTimeoutAt);
                }
                lastTimeoutAt = millis;
                lastTimeouts = dataTimeouts;
            }

            // Both bounds must hold across consecutive samples: 2500 then 1500 counts, while 2200
            // then 1500 does not.
            if (lastCwnd > CUT_FROM_ABOVE && congestionWindow < CUT_BELOW) {
                collapses++;
            }
            lastCwnd = congestionWindow;
        }

        @Override
        public String toString() {
            long timeouts = firstTimeouts < 0 ? 0 : lastTimeouts - firstTimeouts;
            String spacing = "n/a";
            if (!spacings.isEmpty()) {
                List<Long> sorted = spacings.stream().sorted().toList();
                // Takes the upper median for even counts: spacings 40, 60, 80, 100 report 80 ms.
                spacing = sorted.get(sorted.size() / 2) + " ms";
            }
            // Clamped to 1 ms so a recording with a single row at t=0 does not divide by zero in
            // the rate.
            double seconds = Math.max(lastMillis, 1) / 1000.0d;
            return String.format(Locale.ROOT,
                "%d samples over %.1f s, %d timeouts (%.2f/s, median %s apart), cwnd cut to one MTU %d times, data in flight %.0f%% of the time",
                samples, seconds, timeouts, timeouts / seconds, spacing, collapses,
                samples == 0 ? 0 : 100d * inFlightSamples / samples);
        }
    }
}
