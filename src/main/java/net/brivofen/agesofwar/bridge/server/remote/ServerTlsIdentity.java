/*
 * Loads or generates an EC key pair on the secp256r1 curve, kept as PEM under the config
 * directory, and pairs it with a self-signed certificate for the requested public host, then
 * builds a Netty server SslContext from the two. The certificate on disk is reused while it still
 * carries the stored public key and names the host; otherwise a new one is issued for the same
 * key. The pin is always derived from the certificate's public key, so it changes only when the
 * key file is replaced or removed. The one entry point is synchronized because every call may
 * rewrite the shared certificate and pin files.
 */
package net.brivofen.agesofwar.bridge.server.remote;

import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.IPAddress;
import org.bouncycastle.util.io.pem.PemObject;

import net.brivofen.agesofwar.bridge.remote.BridgeCrypto;
import net.neoforged.fml.loading.FMLPaths;

/**
 * The remote bridge's TLS key and self-signed certificate, kept under the config directory so the
 * public-key pin stays the same across restarts. The certificate names the public host, which the
 * client's HTTP client checks; it is issued again, for the same key, when that host changes.
 */
final class ServerTlsIdentity {
    private static final Path DIRECTORY = FMLPaths.CONFIGDIR.get().resolve("agesofwar_bridge");
    private static final Path KEY_FILE = DIRECTORY.resolve("server-tls-key.pem");
    private static final Path CERTIFICATE_FILE = DIRECTORY.resolve("server-tls-certificate.pem");
    private static final Path PIN_FILE = DIRECTORY.resolve("server-public-key-pin.txt");

    private ServerTlsIdentity() {
    }

    /**
     * Order matters: the key comes first, the certificate is checked against it, and only then is
     * the pin taken, so the pin always matches the key the SslContext serves.
     */
    static synchronized Identity loadOrCreate(String publicHost) throws Exception {
        Files.createDirectories(DIRECTORY);
        KeyPair keyPair;
        // The reading branch expects exactly two PEM objects, the private key and then the public
        // key; any other order or type fails its casts with a ClassCastException.
        if (Files.isRegularFile(KEY_FILE)) {
            // The key file holds the private key followed by its public key.
            try (PEMParser parser = new PEMParser(Files.newBufferedReader(KEY_FILE, StandardCharsets.UTF_8))) {
                JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
                PrivateKey privateKey = converter.getPrivateKey((PrivateKeyInfo) parser.readObject());
                keyPair = new KeyPair(converter.getPublicKey((SubjectPublicKeyInfo) parser.readObject()), privateKey);
            }
        } else {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            keyPair = generator.generateKeyPair();
            // Writes the private key as a PKCS#8 PRIVATE KEY block and then the public key, in the
            // order the reading branch reads them back.
            writePem(KEY_FILE, new PemObject("PRIVATE KEY", keyPair.getPrivate().getEncoded()), keyPair.getPublic());
            // The private key is narrowed to its owner once written.
            try {
                Files.setPosixFilePermissions(KEY_FILE, PosixFilePermissions.fromString("rw-------"));
            } catch (UnsupportedOperationException | IOException ignored) {
                // Minecraft also runs on non-POSIX filesystems.
            }
        }
        X509Certificate certificate = readCertificate();
        if (certificate == null || !certificate.getPublicKey().equals(keyPair.getPublic()) || !names(certificate, publicHost)) {
            certificate = issue(keyPair, publicHost);
            writePem(CERTIFICATE_FILE, certificate);
        }
        String pin = BridgeCrypto.publicKeyPin(certificate);
        // The pin file is rewritten on every load, with a line separator after the pin.
        Files.writeString(PIN_FILE, pin + System.lineSeparator(), StandardCharsets.UTF_8);
        SslContext sslContext = SslContextBuilder.forServer(keyPair.getPrivate(), certificate).build();
        return new Identity(sslContext, pin, PIN_FILE);
    }

    private static X509Certificate readCertificate() throws Exception {
        if (!Files.isRegularFile(CERTIFICATE_FILE)) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(CERTIFICATE_FILE, StandardCharsets.UTF_8);
             PEMParser parser = new PEMParser(reader)) {
            // An empty file makes readObject return null, and a first object that is not a
            // certificate also yields null, so both cases lead the caller to issue a new
            // certificate.
            return parser.readObject() instanceof X509CertificateHolder holder
                    ? new JcaX509CertificateConverter().getCertificate(holder) : null;
        }
    }

    /**
     * True only when some subject alternative name equals the host, ignoring case; a certificate
     * with no such extension never matches.
     */
    private static boolean names(X509Certificate certificate, String host) throws Exception {
        Collection<List<?>> names = certificate.getSubjectAlternativeNames();
        if (names == null) {
            return false;
        }
        for (List<?> name : names) {
            if (host.equalsIgnoreCase(String.valueOf(name.get(1)))) {
                return true;
            }
        }
        return false;
    }

    private static X509Certificate issue(KeyPair keyPair, String publicHost) throws Exception {
        X500Name subject = new X500Name("CN=Ages of War remote bridge");
        Instant now = Instant.now();
        // Issuer and subject are the same name, so the certificate is self-signed. The serial is a
        // random non-negative 64-bit number, and the validity runs from one day before now to 3650
        // days after, so a client whose clock is a little behind still sees it as valid.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject,
                new BigInteger(64, new SecureRandom()), Date.from(now.minus(Duration.ofDays(1))),
                Date.from(now.plus(Duration.ofDays(3650))), subject, keyPair.getPublic());
        builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(
                IPAddress.isValid(publicHost) ? GeneralName.iPAddress : GeneralName.dNSName, publicHost)));
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keyPair.getPrivate())));
    }

    /**
     * Writes each value in turn into one file, replacing what it held before.
     */
    private static void writePem(Path file, Object... values) throws Exception {
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8);
             JcaPEMWriter pem = new JcaPEMWriter(writer)) {
            for (Object value : values) {
                pem.writeObject(value);
            }
        }
    }

    /**
     * The built context, the pin text and the path of the file that holds the pin.
     */
    record Identity(SslContext sslContext, String pin, Path pinFile) {
    }
}
