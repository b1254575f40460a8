// Stand-in for the Bedrock protocol library's compatibility codecs.
package org.dravavex.protocol.bedrock.codec.compat;

import org.dravavex.protocol.bedrock.codec.BedrockCodec;

public final class BedrockCompat {

    private BedrockCompat() {
    }

    /**
     * A codec that only has to carry a disconnect to a client of an unsupported protocol.
     */
    public static BedrockCodec disconnectCompat(int protocolVersion) {
        return new BedrockCodec(protocolVersion, "disconnect-compat");
    }
}
