// Stand-in for the native WebRTC binding's SCTP association figures.
package tel.schich.libdatachannel;

import java.time.Duration;

public record SctpStats(
    Duration rtt,
    Duration rto,
    long congestionWindow,
    long peerReceiveWindow,
    long unackedChunks,
    long dataTimeouts,
    long sendQueueBytes,
    long sendBufferSize,
    long pendingChunks,
    long receiveQueueBytes
) {
}
