/*
 * Checks that the pinned trust manager accepts a chain whose first certificate carries the pin,
 * including a pin pasted with an upper-case prefix, a colon and surrounding spaces, and rejects a
 * different key, an empty chain and a blank pin.
 */
package net.brivofen.agesofwar.bridge.client;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import net.brivofen.agesofwar.bridge.remote.BridgeCrypto;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

class PinnedTrustManagerTest {
    /**
     * Each call makes a new key pair, so two certificates from it never share a pin. The
     * certificate is valid for one day from now.
     */
    static X509Certificate selfSigned() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("EC").generateKeyPair();
        X500Name name = new X500Name("CN=test");
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(), new Date(System.currentTimeMillis() + 86_400_000L), name, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withECDSA").build(pair.getPrivate())));
    }

    @Test
    void trustsOnlyTheChainWhoseLeafHasThePin() throws Exception {
        X509Certificate pinned = selfSigned();
        String pin = BridgeCrypto.publicKeyPin(pinned);
        // The exact pin computed from the certificate is accepted without throwing.
        new PinnedTrustManager(pin).checkServerTrusted(new X509Certificate[]{pinned}, "ECDHE_ECDSA");
        // A pasted pin may carry an upper-case prefix, colons and spaces.
        String body = pin.substring("sha256/".length());
        new PinnedTrustManager(" SHA256/" + body.substring(0, 10) + ":" + body.substring(10) + " ")
                .checkServerTrusted(new X509Certificate[]{pinned}, "ECDHE_ECDSA");

        // A certificate with a new key fails, and the message names a pin mismatch.
        CertificateException other = assertThrows(CertificateException.class, () ->
                new PinnedTrustManager(pin).checkServerTrusted(new X509Certificate[]{selfSigned()}, "ECDHE_ECDSA"));
        assertTrue(other.getMessage().contains("pin mismatch"));
        assertThrows(CertificateException.class, () -> new PinnedTrustManager(pin).checkServerTrusted(new X509Certificate[0], "ECDHE_ECDSA"));
        // A pin made only of a space matches no certificate.
        assertThrows(CertificateException.class, () ->
                new PinnedTrustManager(" ").checkServerTrusted(new X509Certificate[]{pinned}, "ECDHE_ECDSA"));
    }
}
