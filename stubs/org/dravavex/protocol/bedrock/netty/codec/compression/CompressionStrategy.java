// Stand-in for the Bedrock protocol library's choice of batch compression.
package org.dravavex.protocol.bedrock.netty.codec.compression;

public interface CompressionStrategy {
    ZlibCompression getDefaultCompression();
}
