package org.geysermc.geyser.network.bedrock.nethernet;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.dravavex.netty.channel.nethernet.NetherNetChannel;

import tel.schich.libdatachannel.DataChannel;

/**
 * The send-queue helper for {@link NetherNetStats}.
 * <p>
 * Reads the two private {@link DataChannel} fields of {@link NetherNetChannel} through method handles to sum their
 * buffered bytes. If the lookup fails, {@link #unavailableReason()} reports why instead of crashing.
 */
public final class NetherNetQueue {

    /**
     * When FAILURE is non-null, the lookup failed and queuedBytes reports -1.
     */
    private static final @Nullable MethodHandle RELIABLE;
    private static final @Nullable MethodHandle UNRELIABLE;
    private static final @Nullable String FAILURE;

    static {
        MethodHandle reliable = null;
        MethodHandle unreliable = null;
        String failure = null;
        try {
            // privateLookupIn throws IllegalAccessException unless NetherNetChannel's package is
            // open to this module. That exception is caught below.
            var lookup = MethodHandles.privateLookupIn(NetherNetChannel.class, MethodHandles.lookup());
            reliable = lookup.findGetter(NetherNetChannel.class, "reliableChannel", DataChannel.class);
            unreliable = lookup.findGetter(NetherNetChannel.class, "unreliableChannel", DataChannel.class);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Any lookup failure means "queued bytes unknown", not a crash.
            failure = e.toString();
            // UNRELIABLE may still hold a handle here. queuedBytes checks both handles, so one
            // null is enough to report unavailable.
            reliable = null;
        }
        RELIABLE = reliable;
        UNRELIABLE = unreliable;
        FAILURE = failure;
    }

    private NetherNetQueue() {
    }

    public static @Nullable String unavailableReason() {
        return FAILURE;
    }

    /**
     * Bytes buffered in the channel's data channels, or {@code -1} if unavailable.
     */
    public static long queuedBytes(NetherNetChannel channel) {
        // Returns -1 rather than 0 so that "unknown" stays distinct from "empty".
        if (RELIABLE == null || UNRELIABLE == null) {
            return -1L;
        }
        return buffered(RELIABLE, channel) + buffered(UNRELIABLE, channel);
    }

    private static long buffered(MethodHandle getter, NetherNetChannel channel) {
        try {
            // invokeExact needs the call-site type to be exactly (NetherNetChannel)DataChannel.
            // Removing the cast changes that type and the call fails.
            DataChannel data = (DataChannel) getter.invokeExact(channel);
            // No data channel means nothing is buffered.
            return data == null ? 0L : data.bufferedAmount();
        } catch (RuntimeException closed) {
            // A failing read, e.g. on a closed channel, counts as nothing buffered.
            return 0L;
        } catch (Throwable t) {
            // Never swallow an Error as "nothing buffered".
            throw new IllegalStateException(t);
        }
    }
}
