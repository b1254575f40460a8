package org.dravavex.netty.channel.nethernet;

import org.dravavex.netty.channel.TransportDisconnectReason;

/**
 * A framing error on a reliable data channel; the channel closes with its reason.
 */
public final class NetherNetFramingException extends RuntimeException {
    private final TransportDisconnectReason reason;

    /**
     * The message goes into the NetherConnectionFailure that is reported before the channel
     * closes.
     */
    public NetherNetFramingException(TransportDisconnectReason reason, String message) {
        super(message);
        this.reason = reason;
    }

    public TransportDisconnectReason reason() {
        return this.reason;
    }
}
