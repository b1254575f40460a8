// Stand-in for the native WebRTC binding's peer connection states.
package tel.schich.libdatachannel;

public enum PeerState {
    CONNECTED,
    CLOSED
}
