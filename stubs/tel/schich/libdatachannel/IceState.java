// Stand-in for the native WebRTC binding's ICE connection states.
package tel.schich.libdatachannel;

public enum IceState {
    CONNECTED,
    CLOSED
}
