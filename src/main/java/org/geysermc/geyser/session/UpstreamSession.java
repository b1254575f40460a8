/*
 * Holds one BedrockServerSession, set at construction and never replaced, and hands it back
 * through getSession.
 */
package org.geysermc.geyser.session;

import org.dravavex.protocol.bedrock.BedrockServerSession;

/**
 * The Bedrock side of a session.
 */
public final class UpstreamSession {
    private final BedrockServerSession session;

    public UpstreamSession(BedrockServerSession session) {
        this.session = session;
    }

    public BedrockServerSession getSession() {
        return this.session;
    }
}
