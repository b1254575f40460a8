package org.geysermc.geyser.util;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.OptionalInt;

import org.geysermc.geyser.GeyserImpl;

/**
 * Reads, once a start, the protocol number of the latest Bedrock release from the configured URL.
 */
public final class VersionCheckUtils {
    /**
     * Volatile, so that readers on other threads see the value the check thread writes.
     */
    private static volatile OptionalInt latestBedrockRelease = OptionalInt.empty();

    private VersionCheckUtils() {
    }

    /**
     * @return the latest Bedrock release's protocol, or empty when no URL is set, it could not be
     * read, or it is still being read
     */
    public static OptionalInt getLatestBedrockRelease() {
        return latestBedrockRelease;
    }

    public static void checkForUpdates(GeyserImpl geyser) {
        // Cleared first, so a new start does not report the previous start's number while reading,
        // or when no URL is set.
        latestBedrockRelease = OptionalInt.empty();
        String url = geyser.config().versionCheckUrl();
        if (url == null) {
            return;
        }
        // Off the start's thread, so a slow server does not hold it up.
        Thread thread = new Thread(() -> {
            try (InputStream stream = new URL(url).openStream()) {
                // The body must be a single integer, with surrounding whitespace allowed. Anything
                // else is logged at debug level and leaves the value empty.
                latestBedrockRelease = OptionalInt.of(Integer.parseInt(new String(stream.readAllBytes(), StandardCharsets.UTF_8).trim()));
            } catch (Exception e) {
                geyser.getLogger().debug("Version check failed: " + e);
            }
        }, "Geyser version check");
        // As a daemon thread, a hanging read never keeps the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }
}
