// Stand-in for the Bedrock protocol library's compression algorithms.
package org.dravavex.protocol.bedrock.data;

public enum PacketCompressionAlgorithm {
    /**
     * Only zlib is offered here; the Bedrock protocol also names Snappy as a batch compression.
     */
    ZLIB
}
