package org.geysermc.geyser.network.bedrock.nethernet;

import io.netty.channel.Channel;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.dravavex.protocol.bedrock.netty.BedrockPacketWrapper;
import org.geysermc.geyser.session.GeyserSession;

/**
 * Captures the packets crossing a session's channel for a set time and writes them to a file.
 */
public final class NetherNetPacketCapture {
    /** Longest packet text kept per line; longer text is cut off. */
    public static final int MAX_CONTENT_CHARS = 4000;

    /** Hard cap on packets queued; once exceeded the capture stops. */
    private static final int MAX_LINES = 500_000;
    /**
     * The number of packet types listed per direction in the summary.
     */
    private static final int TOP_TYPES = 5;
    /**
     * At most one capture per channel. stop() removes the entry.
     */
    private static final Map<Channel, NetherNetPacketCapture> ACTIVE = new ConcurrentHashMap<>();
    /** Poison pill telling the writer thread the capture is over. */
    private static final String END = "";

    public enum Direction {
        JAVA_IN, JAVA_OUT, BEDROCK_IN, BEDROCK_OUT
    }

    private final Channel channel;
    private final Path file;
    private final long startNanos = System.nanoTime();
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    /**
     * Counts every add attempt, including the one that crosses MAX_LINES. write() uses ">
     * MAX_LINES" to tell that the cap ended the capture.
     */
    private final AtomicInteger queued = new AtomicInteger();
    private final AtomicBoolean stopped = new AtomicBoolean();
    /**
     * Direction, then packet type, then count. Concurrent maps make each computeIfAbsent and merge
     * atomic.
     */
    private final Map<Direction, Map<String, Integer>> counts = new ConcurrentHashMap<>();
    private final Consumer<String> onDone;

    private NetherNetPacketCapture(Channel channel, Path file, Consumer<String> onDone) {
        this.channel = channel;
        this.file = file;
        this.onDone = onDone;
    }

    /**
     * Starts capturing packets for {@code channel} to {@code file} for {@code seconds}, then reports the path and a
     * per-direction packet-type summary through {@code onDone}. The file is created before this returns so a path
     * error surfaces to the caller; it is written by a background thread, never an event loop.
     *
     * @return false if this channel is already being captured
     * @throws IOException if the capture file cannot be created
     */
    public static boolean start(
        Channel channel,
        Path file,
        List<String> header,
        int seconds,
        Consumer<String> onDone
    ) throws IOException {
        NetherNetPacketCapture capture = new NetherNetPacketCapture(channel, file, onDone);
        // putIfAbsent claims the channel atomically. When it fails, the new instance is discarded
        // without being used.
        if (ACTIVE.putIfAbsent(channel, capture) != null) {
            return false;
        }
        final BufferedWriter writer;
        try {
            writer = NetherNetRecordFiles.open(file, header, "t_ms\tdirection\tpacket\tcontents");
        } catch (IOException | RuntimeException e) {
            // Opening the file failed: undo the registry claim or this channel is stuck
            // "already being captured" until it closes.
            ACTIVE.remove(channel);
            throw e;
        }
        // Daemon thread, so an unfinished capture does not keep the JVM alive.
        Thread thread = new Thread(() -> capture.write(writer), "Geyser NetherNet packet capture");
        thread.setDaemon(true);
        thread.start();
        // Whichever comes first, the timer or the channel closing, stops the capture. The other
        // call is a no-op.
        channel.eventLoop().schedule(capture::stop, seconds, TimeUnit.SECONDS);
        channel.closeFuture().addListener(future -> capture.stop());
        return true;
    }

    /** Records {@code packet} for the active capture on {@code session}'s channel, if any. Cheap when idle. */
    public static void packet(GeyserSession session, Direction direction, Object packet) {
        // Returns without a map lookup when nothing is being captured.
        if (ACTIVE.isEmpty()) {
            return;
        }
        NetherNetPacketCapture capture = ACTIVE.get(session.getUpstream().getSession().getPeer().getChannel());
        if (capture != null) {
            capture.add(direction, packet.getClass().getSimpleName(), packet);
        }
    }

    /**
     * Records an outbound Bedrock packet from its wrapper. Wrappers without a packet object are pre-encoded, so
     * those are logged by type and encoded size instead.
     */
    static void bedrockOut(Channel channel, BedrockPacketWrapper wrapper, String type) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        NetherNetPacketCapture capture = ACTIVE.get(channel);
        if (capture != null) {
            Object packet = wrapper.getPacket();
            capture.add(Direction.BEDROCK_OUT, type, packet != null ? packet : preEncoded(wrapper));
        }
    }

    private static String preEncoded(BedrockPacketWrapper wrapper) {
        // A wrapper without a buffer reports its size as "?".
        String size = wrapper.getPacketBuffer() == null ? "?" : String.valueOf(wrapper.getPacketBuffer().readableBytes());
        return "(pre-encoded, " + size + " bytes)";
    }

    private void add(Direction direction, String type, Object packet) {
        if (this.stopped.get()) {
            return;
        }
        // The counter is incremented before the check. The packet that pushes it to 500,001
        // triggers stop and is not recorded.
        if (this.queued.incrementAndGet() > MAX_LINES) {
            stop();
            return;
        }
        this.counts.computeIfAbsent(direction, key -> new ConcurrentHashMap<>()).merge(type, 1, Integer::sum);
        String contents;
        try {
            contents = String.valueOf(packet);
        } catch (RuntimeException e) {
            // Render a failing toString as text instead of dropping the packet.
            contents = "(toString failed: " + e + ")";
        }
        // Cap each packet's text so the file stays small.
        if (contents.length() > MAX_CONTENT_CHARS) {
            // Example: 10,000 chars becomes the first 4000 followed by "... (10000 chars)".
            contents = contents.substring(0, MAX_CONTENT_CHARS) + "... (" + contents.length() + " chars)";
        }
        // Milliseconds since this capture was created.
        long t = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - this.startNanos);
        // One packet per line, tab-separated; embedded newlines and tabs are replaced so they can't split a line.
        this.lines.add(t + "\t" + direction + "\t" + type + "\t" + contents.replace('\n', ' ').replace('\t', ' '));
    }

    private void stop() {
        // Only the first caller removes the entry and queues END. The two-argument remove leaves a
        // newer capture on the same channel in place.
        if (this.stopped.compareAndSet(false, true)) {
            ACTIVE.remove(this.channel, this);
            this.lines.add(END);
        }
    }

    private void write(BufferedWriter writer) {
        int written = 0;
        String failure = null;
        try (writer) {
            String line;
            // Compared by reference against the END instance. Every real line contains tabs, so no
            // real line is empty anyway.
            while ((line = this.lines.take()) != END) {
                writer.write(line);
                writer.newLine();
                written++;
            }
        } catch (IOException e) {
            failure = "writing failed: " + e.getMessage();
            // Release the "capturing" state instead of leaving the channel marked as captured.
            stop();
        } catch (InterruptedException e) {
            // Restores the interrupt flag before stopping.
            Thread.currentThread().interrupt();
            stop();
        }
        // A write failure takes precedence over the cap note.
        String note = failure != null
            ? failure
            : this.queued.get() > MAX_LINES ? "stopped after " + MAX_LINES + " packets" : null;
        this.onDone.accept("Captured " + written + " packets to " + this.file + (note == null ? "" : " (" + note + ")") + ": " + summary());
    }

    /** Per-direction average rate plus the most frequent packet types, e.g. {@code BEDROCK_OUT 42/s (MovePlayerPacket 30, ...)}. */
    String summary() {
        // Clamped to at least 1 ms so the rate never divides by zero. Example: 30,000 ms is 30.0
        // s, and 1260 packets then show as "42/s".
        double seconds = Math.max(1L, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - this.startNanos)) / 1000.0;
        StringBuilder builder = new StringBuilder();
        for (Direction direction : Direction.values()) {
            Map<String, Integer> byType = this.counts.getOrDefault(direction, Map.of());
            int total = byType.values().stream().mapToInt(Integer::intValue).sum();
            String top = byType.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(TOP_TYPES)
                .map(entry -> entry.getKey() + " " + entry.getValue())
                .collect(Collectors.joining(", "));
            if (!builder.isEmpty()) {
                builder.append(" | ");
            }
            // Locale.ROOT keeps number formatting the same on every system locale.
            builder.append(String.format(Locale.ROOT, "%s %.0f/s", direction, total / seconds));
            if (!top.isEmpty()) {
                builder.append(" (").append(top).append(')');
            }
        }
        return builder.toString();
    }
}
