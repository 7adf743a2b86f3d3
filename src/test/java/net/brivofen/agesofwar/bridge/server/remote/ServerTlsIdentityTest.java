/*
 * Checks that ServerTlsIdentity keeps one key across calls, so its pin stays the same, while the
 * certificate is rewritten to name whatever public host is passed in. The certificate is read back
 * from the PEM file in the FML config folder and compared with the returned pin and with the pin
 * file.
 */
package net.brivofen.agesofwar.bridge.server.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import net.brivofen.agesofwar.bridge.remote.BridgeCrypto;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

class ServerTlsIdentityTest {
    static X509Certificate certificate() throws Exception {
        try (InputStream pem = Files.newInputStream(FMLPaths.CONFIGDIR.get().resolve("agesofwar_bridge/server-tls-certificate.pem"))) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(pem);
        }
    }

    @Test
    void theKeyIsKeptSoThePinStaysAndTheCertificateNamesThePublicHost() throws Exception {
        ServerTlsIdentity.Identity first = ServerTlsIdentity.loadOrCreate("127.0.0.1");
        // Subject alternative names come as [type, value] lists: type 7 is an IP address and type
        // 2 is a DNS name.
        assertTrue(certificate().getSubjectAlternativeNames().contains(List.of(7, "127.0.0.1")));
        assertEquals(BridgeCrypto.publicKeyPin(certificate()), first.pin());
        assertEquals(first.pin(), Files.readString(first.pinFile()).trim());

        ServerTlsIdentity.Identity again = ServerTlsIdentity.loadOrCreate("127.0.0.1");
        assertEquals(first.pin(), again.pin());

        ServerTlsIdentity.Identity moved = ServerTlsIdentity.loadOrCreate("bridge.example.org");
        // Moving to a new host changes the certificate's name but not the pin, because the pin is
        // taken from the public key.
        assertEquals(first.pin(), moved.pin());
        assertTrue(certificate().getSubjectAlternativeNames().contains(List.of(2, "bridge.example.org")));
        assertEquals(Path.of("server-public-key-pin.txt"), moved.pinFile().getFileName());
    }
}
