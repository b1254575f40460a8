// Stand-in for the native WebRTC binding's library entry point: keeps the process-wide SCTP settings.
package tel.schich.libdatachannel;

import org.jspecify.annotations.Nullable;

public final class LibDataChannel {
    private static volatile @Nullable SctpSettings sctpSettings;

    private LibDataChannel() {
    }

    /**
     * Only stored here; the native library applies these to its SCTP stack.
     */
    public static void setSctpSettings(SctpSettings settings) {
        sctpSettings = settings;
    }

    public static @Nullable SctpSettings sctpSettings() {
        return sctpSettings;
    }
}
