package org.geysermc.geyser.configuration;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * The settings read from {@code config.properties} in the config directory; absent keys keep their
 * defaults.
 */
public record GeyserConfig(Advanced advanced, @Nullable String versionCheckUrl) {
    public static final String FILE_NAME = "config.properties";

    public static GeyserConfig load(Path configDirectory) throws IOException {
        Properties properties = new Properties();
        Path file = configDirectory.resolve(FILE_NAME);
        // With no file, every setting keeps its default.
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            }
        }
        // Surrounding spaces are trimmed. A value that is not a number throws
        // NumberFormatException, which is not an IOException.
        int compressionLevel = Integer.parseInt(properties.getProperty("compression-level", "6").trim());
        // This is null when the key is absent.
        return new GeyserConfig(new Advanced(new Bedrock(compressionLevel)), properties.getProperty("version-check-url"));
    }

    public record Advanced(Bedrock bedrock) {
    }

    /**
     * @param compressionLevel the zlib level of the batches sent to Bedrock clients
     */
    public record Bedrock(int compressionLevel) {
    }
}
