package org.geysermc.geyser.util;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.KeyAgreement;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.dravavex.protocol.bedrock.packet.LoginPacket;
import org.dravavex.protocol.bedrock.packet.ServerToClientHandshakePacket;
import org.geysermc.geyser.session.GeyserSession;
import org.geysermc.geyser.text.GeyserLocale;

public final class LoginEncryptionUtils {
    private static final SecureRandom RANDOM = new SecureRandom();

    private LoginEncryptionUtils() {
    }

    /**
     * Takes the identity from the login and, when the client sent a key, starts the encryption
     * handshake.
     *
     * @return true when the client must now answer the handshake; false when there is none, or the
     * session was disconnected
     */
    public static boolean encryptPlayerConnection(GeyserSession session, LoginPacket loginPacket) {
        // Checked before anything else, so no session gets a null XUID or name.
        if (loginPacket.getXuid() == null || loginPacket.getDisplayName() == null) {
            session.disconnect(GeyserLocale.getLocaleStringLog("geyser.auth.login.invalid"));
            return false;
        }
        session.setIdentity(loginPacket.getXuid(), loginPacket.getDisplayName());
        // With no client key the connection stays plain, and no handshake answer is awaited.
        if (loginPacket.getPublicKey() == null) {
            return false;
        }

        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            // The client's key must be on this same curve. Otherwise doPhase throws, and the catch
            // below disconnects.
            generator.initialize(new ECGenParameterSpec("secp384r1"));
            KeyPair serverKeyPair = generator.generateKeyPair();

            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(serverKeyPair.getPrivate());
            agreement.doPhase(loginPacket.getPublicKey(), true);

            // The 16 random bytes go to the client as the salt. The key is SHA-256(salt, then
            // shared secret), which is 32 bytes, so AES-256.
            byte[] salt = new byte[16];
            RANDOM.nextBytes(salt);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            digest.update(agreement.generateSecret());
            SecretKey key = new SecretKeySpec(digest.digest(), "AES");

            ServerToClientHandshakePacket handshake = new ServerToClientHandshakePacket();
            handshake.setServerKey(serverKeyPair.getPublic());
            handshake.setSalt(salt);
            // Sent before encryption is enabled, so the client can read it and derive the same key.
            session.sendUpstreamPacketImmediately(handshake);
            // From here on, every packet in both directions passes through the encryption
            // handlers.
            session.getUpstream().getSession().getPeer().enableEncryption(key);
            return true;
        } catch (GeneralSecurityException e) {
            // A key on another curve, or none that parses
            session.disconnect(GeyserLocale.getLocaleStringLog("geyser.auth.login.invalid"));
            return false;
        }
    }
}
