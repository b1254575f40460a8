// Stand-in for the Bedrock protocol library's zlib flavours.
package org.dravavex.protocol.common.util;

public enum Zlib {
    /** Deflate data with no zlib header or checksum, as Bedrock batches carry it. */
    RAW,
    DEFAULT
}
