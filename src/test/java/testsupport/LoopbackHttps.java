package testsupport;

import com.obrolio.ObrolioLauncherApplication;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

/**
 * An HTTPS server on the loopback for tests, with a certificate made by the JDK's keytool; the
 * program's HttpsURLConnection and OkHttp clients are set to trust it. Each request is recorded.
 */
public final class LoopbackHttps {

    /** Answers one request: status, body, and the request body it got. */
    public interface Responder {
        Answer answer(String method, String pathAndQuery, String body);
    }

    public static final class Answer {
        final int status;
        final String body;
        final String[] headers;

        public Answer(int status, String body, String... headers) {
            this.status = status;
            this.body = body;
            this.headers = headers;
        }
    }

    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;
    private final String scheme;

    private LoopbackHttps(HttpServer server, String scheme) {
        this.server = server;
        this.scheme = scheme;
    }

    public static LoopbackHttps start(Responder responder) throws Exception {
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        return serve(new LoopbackHttps(server, "https"), responder);
    }

    /** The same without TLS, for settings that take a plain http URL. */
    public static LoopbackHttps startPlain(Responder responder) throws Exception {
        return serve(new LoopbackHttps(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0), "http"), responder);
    }

    private static LoopbackHttps serve(LoopbackHttps loopback, Responder responder) throws Exception {
        HttpServer server = loopback.server;
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                try {
                    String body = read(exchange.getRequestBody());
                    String target = exchange.getRequestURI().toString();
                    loopback.requests.add(exchange.getRequestMethod() + " " + target + " " + body);
                    Answer answer = responder.answer(exchange.getRequestMethod(), target, body);
                    for (int i = 0; i + 1 < answer.headers.length; i += 2) {
                        exchange.getResponseHeaders().add(answer.headers[i], answer.headers[i + 1]);
                    }
                    byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(answer.status, bytes.length == 0 ? -1 : bytes.length);
                    if (bytes.length > 0) {
                        try (OutputStream out = exchange.getResponseBody()) {
                            out.write(bytes);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        trustClients();
        return loopback;
    }

    public String baseUrl() {
        return scheme + "://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static SSLContext serverContext() throws Exception {
        File store = File.createTempFile("loopback", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "loopback", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "loopback", "-keypass", "loopback").redirectErrorStream(true).start();
        read(keytool.getInputStream());
        keytool.waitFor();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keyStore.load(in, "loopback".toCharArray());
        }
        store.delete();
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "loopback".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void trustClients() throws Exception {
        X509TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, new TrustManager[]{trustAll}, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier((host, session) -> true);
        ObrolioLauncherApplication.httpClient = new OkHttpClient.Builder()
                .sslSocketFactory(client.getSocketFactory(), trustAll)
                .hostnameVerifier((host, session) -> true)
                .build();
    }
}
