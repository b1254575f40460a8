// Stand-in for the Bedrock protocol library's single-codec compression strategy.
package org.dravavex.protocol.bedrock.netty.codec.compression;

public class SimpleCompressionStrategy implements CompressionStrategy {
    private final ZlibCompression compression;

    public SimpleCompressionStrategy(ZlibCompression compression) {
        this.compression = compression;
    }

    @Override
    public ZlibCompression getDefaultCompression() {
        return this.compression;
    }
}
