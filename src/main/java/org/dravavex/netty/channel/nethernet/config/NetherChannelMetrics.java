package org.dravavex.netty.channel.nethernet.config;

import tel.schich.libdatachannel.IceState;
import tel.schich.libdatachannel.PeerState;

/**
 * Receives the traffic and state of one NetherNet channel.
 */
public interface NetherChannelMetrics {
    void bytesIn(int bytes);

    void bytesOut(int bytes);

    /**
     * The channel reports one message per reassembled message, not one per frame.
     */
    void messagesIn(int messages);

    void messagesOut(int messages);

    /** Segments received that were followed by more of the same message. */
    void fragmentsIn(int fragments);

    /** Frames sent that were followed by more of the same message. */
    void fragmentsOut(int fragments);

    void decodeFail(int bytes);

    void peerStateChange(PeerState state);

    void iceStateChange(IceState state);

    /**
     * This is called just before the channel closes on a framing error.
     */
    void connectionFailed(NetherConnectionFailure failure);
}
