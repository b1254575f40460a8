/*
 * Lists the supported Bedrock codecs, oldest first, and answers lookups on them; the list order
 * sets the default protocol and the order of the version string.
 */
package org.geysermc.geyser.network.bedrock;

import java.util.List;
import java.util.stream.Collectors;

import org.checkerframework.checker.nullness.qual.Nullable;
import org.dravavex.protocol.bedrock.codec.BedrockCodec;

/**
 * The Bedrock versions this program speaks, oldest first.
 */
public final class GameProtocol {
    public static final List<BedrockCodec> SUPPORTED_BEDROCK_CODECS = List.of(
        new BedrockCodec(819, "1.21.93"),
        new BedrockCodec(827, "1.21.100")
    );

    /** The newest supported protocol. */
    public static final int DEFAULT_BEDROCK_PROTOCOL =
        SUPPORTED_BEDROCK_CODECS.get(SUPPORTED_BEDROCK_CODECS.size() - 1).protocolVersion();

    private GameProtocol() {
    }

    /**
     * Null for any protocol not in the list, that is any number other than 819 or 827.
     */
    public static @Nullable BedrockCodec getBedrockCodec(int protocolVersion) {
        return SUPPORTED_BEDROCK_CODECS.stream()
            .filter(codec -> codec.protocolVersion() == protocolVersion)
            .findFirst()
            .orElse(null);
    }

    /**
     * Joins the versions in list order, giving "1.21.93, 1.21.100".
     */
    public static String getAllSupportedBedrockVersions() {
        return SUPPORTED_BEDROCK_CODECS.stream().map(BedrockCodec::minecraftVersion).collect(Collectors.joining(", "));
    }
}
