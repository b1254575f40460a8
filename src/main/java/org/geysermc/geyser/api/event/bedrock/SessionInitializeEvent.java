package org.geysermc.geyser.api.event.bedrock;

import org.geysermc.geyser.session.GeyserSession;

/**
 * Fired once a Bedrock client has logged in, before it is told so.
 */
public record SessionInitializeEvent(GeyserSession session) {
}
