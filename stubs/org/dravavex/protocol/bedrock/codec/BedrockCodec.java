// Stand-in for the Bedrock protocol library's codec: names the protocol it speaks.
package org.dravavex.protocol.bedrock.codec;

public record BedrockCodec(int protocolVersion, String minecraftVersion) {
}
