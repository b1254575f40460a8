// Stand-in for the Bedrock protocol library's handler result.
package org.dravavex.protocol.common;

public enum PacketSignal {
    HANDLED,
    UNHANDLED
}
