package net.brivofen.agesofwar.bridge.client;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

import net.brivofen.agesofwar.bridge.remote.BridgeCrypto;

/**
 * Trusts a server certificate chain only when its leaf carries the configured public-key pin, so
 * the remote bridge needs no certificate authority.
 */
final class PinnedTrustManager implements X509TrustManager {
    private final String pin;

    PinnedTrustManager(String pin) {
        this.pin = pin;
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain == null || chain.length == 0 || !BridgeCrypto.matchesPin(chain[0], pin)) {
            throw new CertificateException("Remote bridge server public-key pin mismatch");
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        throw new CertificateException("The remote bridge client trusts no client certificates");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
