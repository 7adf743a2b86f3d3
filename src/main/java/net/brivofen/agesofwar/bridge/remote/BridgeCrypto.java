/*
 * Gathers the Ed25519 signing and key handling, plus the certificate public-key pinning, used by
 * the authenticated bridge. authenticationBytes builds canonical challenge bytes, sign signs them
 * and verify checks them, so both sides must build the message from identical nonce, device id,
 * player id and name. Keys travel as Base64 of their standard encodings, X.509 for public keys and
 * PKCS#8 for private keys. A pin is a SHA-256 digest of a certificate's encoded public key,
 * compared only after its formatting is normalized.
 */
package net.brivofen.agesofwar.bridge.remote;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.UUID;

/** Centralized authenticated-bridge cryptography. */
public final class BridgeCrypto {
    public static final int PROTOCOL_VERSION = 1;
    private static final Base64.Encoder BASE64 = Base64.getEncoder();
    private static final Base64.Decoder BASE64_DECODER = Base64.getDecoder();

    private BridgeCrypto() {
    }

    public static byte[] authenticationBytes(String nonce, UUID deviceId, UUID playerId, String playerName) {
        // Fields are joined by newlines after a fixed version tag. safe() strips line breaks from
        // the text fields so one value cannot spill into another line; for example, nonce "a\nb"
        // becomes "ab". A null UUID is written as the text "null".
        String canonical = "AOW-BRIDGE-AUTH-V1\n"
                + safe(nonce) + "\n"
                + deviceId + "\n"
                + playerId + "\n"
                + safe(playerName);
        return canonical.getBytes(StandardCharsets.UTF_8);
    }

    public static String sign(PrivateKey privateKey, byte[] message) {
        try {
            Signature signature = Signature.getInstance("Ed25519");
            signature.initSign(privateKey);
            signature.update(message);
            // Returns the signature as padded standard Base64; a 64-byte Ed25519 signature becomes
            // 88 characters.
            return BASE64.encodeToString(signature.sign());
        } catch (Exception exception) {
            throw new IllegalStateException("Unable to sign bridge authentication challenge", exception);
        }
    }

    public static boolean verify(PublicKey publicKey, byte[] message, String encodedSignature) {
        try {
            Signature signature = Signature.getInstance("Ed25519");
            signature.initVerify(publicKey);
            signature.update(message);
            // Any failure returns false, including a non-Ed25519 key, malformed Base64 or a wrong
            // signature length. Callers therefore cannot tell a malformed signature from a
            // mismatched one.
            return signature.verify(BASE64_DECODER.decode(encodedSignature));
        } catch (Exception ignored) {
            return false;
        }
    }

    public static PublicKey decodePublicKey(String encoded) {
        try {
            return KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(BASE64_DECODER.decode(encoded)));
        } catch (Exception exception) {
            throw new IllegalArgumentException("Invalid Ed25519 public key", exception);
        }
    }

    public static PrivateKey decodePrivateKey(String encoded) {
        try {
            return KeyFactory.getInstance("Ed25519")
                    .generatePrivate(new PKCS8EncodedKeySpec(BASE64_DECODER.decode(encoded)));
        } catch (Exception exception) {
            throw new IllegalArgumentException("Invalid Ed25519 private key", exception);
        }
    }

    public static String encodeKey(Key key) {
        return BASE64.encodeToString(key.getEncoded());
    }

    public static String publicKeyPin(X509Certificate certificate) {
        return publicKeyPin(certificate.getPublicKey());
    }

    public static String publicKeyPin(PublicKey publicKey) {
        try {
            // A public key's getEncoded form is its X.509 SubjectPublicKeyInfo, so the digest
            // covers the algorithm identifier as well as the key bits. The result is "sha256/"
            // followed by 44 Base64 characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(publicKey.getEncoded());
            return "sha256/" + BASE64.encodeToString(digest);
        } catch (Exception exception) {
            throw new IllegalStateException("Unable to calculate public-key pin", exception);
        }
    }

    public static boolean matchesPin(X509Certificate certificate, String configuredPin) {
        // A missing or blank pin never matches, so an unconfigured pin rejects every certificate
        // instead of accepting any.
        if (configuredPin == null || configuredPin.isBlank()) {
            return false;
        }
        String actual = normalizePin(publicKeyPin(certificate));
        String expected = normalizePin(configuredPin);
        // MessageDigest.isEqual compares every byte without stopping at the first difference.
        return MessageDigest.isEqual(actual.getBytes(StandardCharsets.US_ASCII), expected.getBytes(StandardCharsets.US_ASCII));
    }

    private static String normalizePin(String value) {
        // Removes the prefix in either case, every colon and all whitespace; for example, "
        // SHA256/ab:cd " becomes "abcd". Base64 letter case stays significant.
        return value.trim()
                .replace("SHA256/", "")
                .replace("sha256/", "")
                .replace(":", "")
                .replaceAll("\\s+", "");
    }

    private static String safe(String value) {
        return value == null ? "" : value.replace("\n", "").replace("\r", "");
    }
}
