package stub.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in of the app's server for runs and tests: its own certificate for live.chathost.example.
 * On first start the JDK's keytool makes a self-signed key pair (server.p12); from it this class
 * writes the certificate (server.pem, for curl --cacert), a truststore holding it (truststore.p12,
 * for -Djavax.net.ssl.trustStore) and a hosts file mapping the name to the listening address (hosts, for
 * -Djdk.net.hosts.file). Later starts reuse them, so a truststore handed to a client stays valid.
 */
public final class Tls {
    public static final String HOST = "live.chathost.example";
    public static final String PASSWORD = "changeit";

    public final Path keyStore;
    public final Path trustStore;
    public final Path certificate;
    public final Path hostsFile;

    private Tls(Path dir) {
        keyStore = dir.resolve("server.p12");
        trustStore = dir.resolve("truststore.p12");
        certificate = dir.resolve("server.pem");
        hostsFile = dir.resolve("hosts");
    }

    /** Makes (or reuses) the key pair, certificate, truststore and hosts file (name → address, where the server listens) under dir. */
    public static Tls prepare(Path dir, String address) throws IOException, InterruptedException {
        Files.createDirectories(dir);
        Tls tls = new Tls(dir);
        if (!Files.exists(tls.keyStore)) {
            Path keytool = Path.of(System.getProperty("java.home"), "bin", "keytool");
            Process process = new ProcessBuilder(keytool.toString(), "-genkeypair", "-alias", "chathost",
                    "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + HOST,
                    "-ext", "SAN=dns:" + HOST + ",ip:127.0.0.1", "-ext", "BC=ca:true",
                    "-keystore", tls.keyStore.toString(), "-storetype", "PKCS12",
                    "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
            Files.deleteIfExists(tls.trustStore);
            Files.deleteIfExists(tls.certificate);
        }
        try {
            KeyStore keys = load(tls.keyStore);
            Certificate cert = keys.getCertificate("chathost");
            if (!Files.exists(tls.trustStore)) {
                KeyStore trust = KeyStore.getInstance("PKCS12");
                trust.load(null, null);
                trust.setCertificateEntry("chathost", cert);
                try (OutputStream out = Files.newOutputStream(tls.trustStore)) {
                    trust.store(out, PASSWORD.toCharArray());
                }
            }
            if (!Files.exists(tls.certificate)) {
                String pem = "-----BEGIN CERTIFICATE-----\n"
                        + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(cert.getEncoded())
                        + "\n-----END CERTIFICATE-----\n";
                Files.writeString(tls.certificate, pem);
            }
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
        Files.writeString(tls.hostsFile, address + " " + HOST + "\n");
        return tls;
    }

    private static KeyStore load(Path path) throws IOException, java.security.GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(path)) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    /** The server side TLS context (HTTPS and WSS). */
    public SSLContext serverContext() throws IOException {
        try {
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(load(keyStore), PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            return context;
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** The JVM settings a client run or test needs to reach this server by its name. */
    public String jvmSettings() {
        return "-Djdk.net.hosts.file=" + hostsFile.toAbsolutePath() + " -Djavax.net.ssl.trustStore="
                + trustStore.toAbsolutePath() + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD
                + " -Djavax.net.ssl.trustStoreType=PKCS12";
    }
}
