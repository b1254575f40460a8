package org.dravavex.netty.channel;

/**
 * Why the transport dropped a connection.
 */
public enum TransportDisconnectReason {
    /** A frame broke the framing rules. */
    BAD_PACKET,
    /** A split message grew past the size the assembler accepts. */
    SPLIT_QUEUE_TOO_LONG
}
