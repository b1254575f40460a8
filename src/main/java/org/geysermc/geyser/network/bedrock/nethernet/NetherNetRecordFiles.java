package org.geysermc.geyser.network.bedrock.nethernet;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

/**
 * Shared file layout for the session record tools. One timestamp shape keeps their output filenames consistent, and
 * the directory/header handling lives once.
 */
public final class NetherNetRecordFiles {

    /**
     * The stamp has millisecond precision, so files from the same name only collide within the
     * same millisecond.
     */
    private static final DateTimeFormatter FILE_STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss-SSS", Locale.ROOT);

    private NetherNetRecordFiles() {
    }

    /** {@code <config>/nethernet-records/<sanitised name>-<timestamp><extension>}, ready for {@link #open}. */
    public static Path path(Path configDirectory, String name, String extension) {
        // Every character outside A-Z, a-z, 0-9, _ and - becomes an underscore. Example:
        // "Steve.01" becomes "Steve_01".
        return configDirectory.resolve("nethernet-records")
            .resolve(name.replaceAll("[^A-Za-z0-9_-]", "_") + "-" + FILE_STAMP.format(LocalDateTime.now()) + extension);
    }

    /**
     * Creates the parent directory, writes each comment line prefixed {@code # }, then the column header. The caller owns
     * (and closes) the returned writer; on failure the partial file is closed before the exception propagates.
     */
    static BufferedWriter open(Path file, List<String> comments, String columns) throws IOException {
        // Needs a parent directory, which path() always supplies.
        Files.createDirectories(file.getParent());
        // With default options an existing file is truncated, not appended to.
        BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8);
        try {
            for (String comment : comments) {
                writer.write("# " + comment);
                writer.newLine();
            }
            writer.write(columns);
            writer.newLine();
            return writer;
        } catch (IOException e) {
            // Header write failed: don't leak the handle.
            writer.close();
            throw e;
        }
    }
}
