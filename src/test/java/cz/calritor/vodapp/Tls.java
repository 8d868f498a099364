/*
 * Creates one self-signed RSA certificate per test run with the JDK's keytool and has both sides
 * of the TLS tests use it. keystore() writes a PKCS12 file and points GreenMail's keystore system
 * properties at it. trust() replaces the JVM's default SSL context with one that trusts only that
 * certificate, and it calls keystore() itself, so either method can come first.
 */
package cz.calritor.vodapp;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * A certificate for localhost and updates.example, made at run time by the JDK's keytool, that the
 * test servers present and that the app is made to trust.
 */
final class Tls {
    static final String PASSWORD = "changeit";
    /**
     * Cached after the first success, so every server and client in the run shares one
     * certificate.
     */
    private static File keystore;

    static synchronized File keystore() throws Exception {
        // Synchronized so two threads cannot run keytool at once; a failed run leaves the field
        // null, and the next call tries again.
        if (keystore != null) return keystore;
        File dir = Files.createTempDirectory("vodapp-tls").toFile();
        File file = new File(dir, "server.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,dns:updates.example,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Output is discarded, so a failure shows only as the exit code.
        if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
        System.setProperty("greenmail.tls.keystore.file", file.getPath());
        System.setProperty("greenmail.tls.keystore.password", PASSWORD);
        System.setProperty("greenmail.tls.key.password", PASSWORD);
        keystore = file;
        return file;
    }

    /** Makes the default TLS context, which Smtp and Updates use, trust the test certificate. */
    static void trust() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(keystore())) { store.load(input, PASSWORD.toCharArray()); }
        Certificate certificate = store.getCertificate("server");
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null creates the empty store that must exist before an entry can be added.
        trusted.load(null, null);
        trusted.setCertificateEntry("server", certificate);
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        SSLContext.setDefault(context);
        // HttpsURLConnection keeps its own default socket factory, so it is set as well as the
        // default context.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    private Tls() {}
}
