package org.geysermc.geyser;

import java.util.logging.Logger;

/**
 * The program's log, over java.util.logging; debug lines are logged at FINE.
 */
public final class GeyserLogger {
    private final Logger logger = Logger.getLogger("Geyser");

    public void info(String message) {
        this.logger.info(message);
    }

    public void debug(String message) {
        // Debug lines show only when the Geyser logger is set to FINE or lower.
        this.logger.fine(message);
    }
}
