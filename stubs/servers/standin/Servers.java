package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the outside servers the app calls, which can't be had here. The hosts file beside
 * this folder maps the code's host names to 127.0.0.1; these servers listen there at the ports the
 * code's URLs name (80 and 1880 for http, 443 for https) and hand each request to the stand-in of
 * the host it names (its Host header). They are started once per JVM, and stay up until it ends.
 */
public class Servers {
    /** A stand-in's answer to a request. */
    interface Handler {
        void handle(HttpExchange exchange) throws Exception;
    }

    private static final Map<String, Handler> HOSTS = new HashMap<>();
    private static boolean started;

    /** Starts the servers, once; each stand-in registers its host names here. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        News.register();
        Geocoding.register();
        HamiPass.register();
        Cloud.register();
        Einvoice.register();
        for (int port : new int[] {80, 1880}) {
            serve(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50));
        }
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        serve(https);
    }

    /** Gives the stand-ins the data of a file: {"news": [...], "places": [...]}, each list optional. */
    public static void load(String file) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        News.load(data.optJSONArray("news"));
        Geocoding.load(data.optJSONArray("places"));
    }

    static synchronized void route(String host, Handler handler) {
        HOSTS.put(host, handler);
    }

    private static void serve(HttpServer server) {
        server.createContext("/", exchange -> {
            try {
                String host = exchange.getRequestHeaders().getFirst("Host");
                host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
                Handler handler;
                synchronized (Servers.class) {
                    handler = HOSTS.get(host);
                }
                if (handler == null) {
                    send(exchange, 404, "text/plain", "no such host");
                } else {
                    handler.handle(exchange);
                }
            } catch (Exception e) {
                e.printStackTrace();
                send(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    /**
     * The https servers' certificate: the self-signed one the build makes for the https host names
     * (target/standin/server.p12), which the JVM trusts through its trust store. Robolectric puts
     * Conscrypt first among the security providers, so the server takes its TLS from Conscrypt too.
     */
    private static SSLContext tls() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/standin/server.p12")) {
            keys.load(in, "standin".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "standin".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS", new org.conscrypt.OpenSSLProvider());
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    /** The request's parameters: those of its query string and, for a form post or put, its body. */
    static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parse(new String(body(exchange), StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void parse(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    static byte[] body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        return out.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
