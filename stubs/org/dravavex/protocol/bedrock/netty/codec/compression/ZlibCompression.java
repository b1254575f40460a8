// Stand-in for the Bedrock protocol library's zlib batch compression, over java.util.zip.
package org.dravavex.protocol.bedrock.netty.codec.compression;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.dravavex.protocol.common.util.Zlib;

public class ZlibCompression {
    private final boolean raw;
    private int level = Deflater.DEFAULT_COMPRESSION;

    public ZlibCompression(Zlib zlib) {
        this.raw = zlib == Zlib.RAW;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public ByteBuf encode(ByteBufAllocator allocator, ByteBuf input) {
        Deflater deflater = new Deflater(this.level, this.raw);
        ByteBuf output = allocator.buffer();
        try {
            deflater.setInput(input.nioBuffer());
            deflater.finish();
            byte[] chunk = new byte[8192];
            while (!deflater.finished()) {
                output.writeBytes(chunk, 0, deflater.deflate(chunk));
            }
            return output;
        } catch (RuntimeException e) {
            output.release();
            throw e;
        } finally {
            deflater.end();
        }
    }

    public ByteBuf decode(ByteBufAllocator allocator, ByteBuf input) throws DataFormatException {
        Inflater inflater = new Inflater(this.raw);
        ByteBuf output = allocator.buffer();
        try {
            inflater.setInput(input.nioBuffer());
            byte[] chunk = new byte[8192];
            while (!inflater.finished()) {
                int length = inflater.inflate(chunk);
                if (length == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("Truncated batch");
                }
                output.writeBytes(chunk, 0, length);
            }
            return output;
        } catch (DataFormatException | RuntimeException e) {
            output.release();
            throw e;
        } finally {
            inflater.end();
        }
    }
}
