/*
 * STAND-IN for the maker's update web site (https://updates.example), which cannot be had: an
 * HTTPS server on loopback port 443 that serves the files it is given by path and answers 404
 * otherwise. The test JVM reaches it as updates.example through its hosts file
 * (-Djdk.net.hosts.file) and trusts the certificate it presents.
 */
package cz.calritor.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateSiteStandIn implements AutoCloseable {
    private final HttpsServer server;
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();

    /** Serves with the key and certificate of a PKCS12 keystore. */
    public UpdateSiteStandIn(File keystore, String password) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(keystore)) { store.load(input, password.toCharArray()); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
            exchange.close();
        });
        server.start();
    }

    public void put(String path, byte[] content) {
        files.put(path, content);
    }

    @Override public void close() {
        server.stop(0);
    }
}
