/*
 * Loads the bundled English message texts once, when the class is initialized, and formats a
 * message by key with MessageFormat, filling in its arguments.
 */
package org.geysermc.geyser.text;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Properties;

/**
 * The program's messages, from the bundled English texts.
 */
public final class GeyserLocale {
    private static final Properties TEXTS = load();

    private GeyserLocale() {
    }

    public static String getLocaleStringLog(String key, Object... args) {
        // A key with no text is used as its own pattern, so an unknown key still gives readable
        // output, with its arguments filled in.
        return MessageFormat.format(TEXTS.getProperty(key, key), args);
    }

    private static Properties load() {
        Properties texts = new Properties();
        try (InputStream stream = GeyserLocale.class.getResourceAsStream("/languages/en_us.properties")) {
            // Read through a UTF-8 reader, because Properties.load on a bare stream reads
            // ISO-8859-1.
            texts.load(new InputStreamReader(stream, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return texts;
    }
}
