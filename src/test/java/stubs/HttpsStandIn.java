package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Test stand-in for the maker's servers (SSO and backend) on https://127.0.0.1:<port>/ with a
 * self-signed certificate made by keytool; the JVM is set to trust it (HttpsURLConnection and,
 * through javax.net.ssl.trustStore, OkHttp). Each handled request is kept as "METHOD path?query".
 */
public final class HttpsStandIn implements AutoCloseable {

    public interface Handler {
        /** Answers with {status, body}. */
        Object[] answer(String method, String query, String body, String authorization);
    }

    private static final String PASSWORD = "changeit";
    private static File keyStoreFile;

    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpsServer server;

    public HttpsStandIn() throws Exception {
        SSLContext ssl = sslContext();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.start();
    }

    public String baseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void handle(String path, Handler handler) {
        server.createContext(path, exchange -> serve(exchange, handler));
    }

    private void serve(HttpExchange exchange, Handler handler) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String body = read(exchange.getRequestBody());
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + (query != null ? "?" + query : ""));
        Object[] answer = handler.answer(exchange.getRequestMethod(), query, body, exchange.getRequestHeaders().getFirst("Authorization"));
        byte[] out = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders((Integer) answer[0], out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        in.transferTo(buffer);
        return buffer.toString(StandardCharsets.UTF_8);
    }

    private static synchronized SSLContext sslContext() throws Exception {
        // The JVM may already trust the server stand-ins' certificate (javax.net.ssl.trustStore,
        // stubs/server/tls/truststore.p12): then its key (server.p12 beside it) is used, which every
        // client trusts; else a certificate is made here.
        String trusted = System.getProperty("javax.net.ssl.trustStore");
        if (keyStoreFile == null && trusted != null && new File(new File(trusted).getParentFile(), "server.p12").exists()) {
            keyStoreFile = new File(new File(trusted).getParentFile(), "server.p12");
        }
        if (keyStoreFile == null) {
            File dir = java.nio.file.Files.createTempDirectory("https-stand-in").toFile();
            keyStoreFile = new File(dir, "server.p12");
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "stand-in", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                    "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost",
                    "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool: " + read(keytool.getInputStream()));
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Clients: HttpsURLConnection (LoginClient, AgUserRequests) and OkHttp (MailSender).
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        if (trusted == null) {
            System.setProperty("javax.net.ssl.trustStore", keyStoreFile.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        }
        return ssl;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
