package org.geysermc.geyser.network.bedrock.nethernet;

import java.util.concurrent.atomic.AtomicBoolean;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.geysermc.geyser.GeyserImpl;

import tel.schich.libdatachannel.LibDataChannel;
import tel.schich.libdatachannel.SctpSettings;

/**
 * Test switches for usrsctp, read from JVM properties. Without the property,
 * the SCTP settings are left untouched.
 *
 * <ul>
 *   <li>{@code Geyser.NetherNetCwndBasedMaxBurst=true/false} sets usrsctp's
 *   cwnd-based max burst switch.</li>
 * </ul>
 */
public final class NetherNetSctp {
    // The cwnd-based max burst override, or null when the property is not set.
    private static final @Nullable Boolean CWND_BASED_MAX_BURST = parse(System.getProperty("Geyser.NetherNetCwndBasedMaxBurst"));

    // The minimum retransmit timeout applied together with the override.
    private static final int MIN_RETRANSMIT_TIMEOUT_MS = 400;

    // The SctpSettings are process-wide, so the override is applied and logged
    // only once - however many sessions are established.
    private static final AtomicBoolean APPLIED = new AtomicBoolean();

    private NetherNetSctp() {
    }

    /**
     * Applies the settings override once per process.
     *
     * @param geyser Geyser, for logging
     */
    static void applyOverride(GeyserImpl geyser) {
        // The property check comes first so that without it APPLIED stays false and nothing is
        // logged.
        if (CWND_BASED_MAX_BURST == null || !APPLIED.compareAndSet(false, true)) {
            return;
        }

        // Both values are set together whenever the override applies; the minimum retransmit
        // timeout is changed even when only the burst switch was asked for.
        LibDataChannel.setSctpSettings(SctpSettings.builder()
            .minRetransmitTimeoutMs(MIN_RETRANSMIT_TIMEOUT_MS)
            .cwndBasedMaxBurst(CWND_BASED_MAX_BURST)
            .build());
        geyser.getLogger().info("[NetherNet] Testing usrsctp with " + describe());
    }

    /**
     * @return a one-line summary of the effective test configuration, for logs.
     */
    public static String describe() {
        // With no property the settings are untouched, which this reports as the default of on.
        return "cwnd-based max burst " + (CWND_BASED_MAX_BURST == null ? "on (default)" : (CWND_BASED_MAX_BURST ? "on" : "off"));
    }

    static @Nullable Boolean parse(@Nullable String value) {
        // Anything other than "true" in any case, after trimming, parses as false; a blank value
        // counts as unset.
        return (value == null || value.isBlank()) ? null : Boolean.parseBoolean(value.trim());
    }
}
