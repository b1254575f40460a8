package org.dravavex.netty.channel.nethernet.config;

import org.dravavex.netty.channel.TransportDisconnectReason;

/**
 * What failed on a NetherNet connection.
 */
public record NetherConnectionFailure(TransportDisconnectReason reason, String message) {
}
