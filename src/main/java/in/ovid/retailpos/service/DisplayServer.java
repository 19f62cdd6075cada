/*
 * Runs an HTTPS server that serves a queue display page and a small JSON API behind it.
 * startServer reads the keystore path, password, port and bind address from environment variables,
 * builds a TLS context and starts the server on a four-thread pool; stopServer shuts both down.
 * handleRequest routes each exchange: GET / returns the bundled HTML with translated text
 * injected, while /queue and /complete need a Bearer key that is passed on to QueueService. The
 * static server, executor and statusMessage hold the shared state, and getStatusMessage reports
 * the last outcome.
 */
package in.ovid.retailpos.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import lombok.SneakyThrows;

public final class DisplayServer {
    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Each key is translated on every page load and sent keyed by its English text, so a new
     * string only reaches the page once it is listed here.
     */
    private static final List<String> translationKeys = List.of("Food queue", "Device key", "Connect display", "Device access denied.", "Order changed. Review the refreshed queue.", "Connection lost.", "Kitchen", "Packing", "Collection", "Parcel pickup", "min", "Revision", "Stop work on this check. Review the latest POS instructions.", "pending", "Mark packed", "Finish station work", "Removed from this queue", "Preparing", "Ready", "Updated", "Last update", "unavailable");
    private static HttpsServer server;
    private static ExecutorService executor;
    private static String statusMessage = "Set OVID_QUEUE_KEYSTORE and OVID_QUEUE_PASSWORD to enable HTTPS.";

    public static String getStatusMessage() { return statusMessage; }

    public static void startServer() {
        String keystorePath = System.getenv("OVID_QUEUE_KEYSTORE");
        // Without a keystore no server or executor is created and the default status message
        // stays.
        if (keystorePath == null || keystorePath.isBlank()) return;
        try {
            // A non-numeric port throws NumberFormatException, which the catch below turns into
            // the status message.
            int port = Integer.parseInt(System.getenv().getOrDefault("OVID_QUEUE_PORT", "8443"));
            KeyStore store = KeyStore.getInstance("PKCS12");
            char[] password = System.getenv().getOrDefault("OVID_QUEUE_PASSWORD", "").toCharArray();
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            try (InputStream stream = Files.newInputStream(Path.of(keystorePath))) {
                store.load(stream, password);
                factory.init(store, password);
            } finally { Arrays.fill(password, '\0'); }
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null trust managers and random source select the JDK defaults; only the server's own
            // key is needed.
            sslContext.init(factory.getKeyManagers(), null, null);
            // Binds to all interfaces unless OVID_QUEUE_BIND is set, with a backlog of 32 pending
            // connections.
            server = HttpsServer.create(new InetSocketAddress(System.getenv().getOrDefault("OVID_QUEUE_BIND", "0.0.0.0"), port), 32);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            server.createContext("/", DisplayServer::handleRequest);
            // Four threads mean handleRequest and the QueueService calls can run concurrently.
            executor = Executors.newFixedThreadPool(4);
            server.setExecutor(executor);
            server.start();
            statusMessage = "HTTPS display server listening on port " + port + ".";
        } catch (Exception exception) {
            // Releases whatever was already created before the failure.
            stopServer();
            statusMessage = "Display server unavailable: " + exception.getMessage();
        }
    }

    public static void stopServer() {
        // A delay of 0 stops at once without waiting for exchanges in progress.
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    private static void handleRequest(HttpExchange exchange) {
        try (exchange) {
            try {
                String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
                // This is the only route that needs no Authorization header.
                if (path.equals("/") && method.equals("GET")) {
                    try (InputStream resource = DisplayServer.class.getResourceAsStream("/queue/display.html")) {
                        String html = new String(resource.readAllBytes(), StandardCharsets.UTF_8);
                        Map<String, String> text = new LinkedHashMap<>();
                        for (String key : translationKeys) text.put(key, LanguageManager.translate(key));
                        // Translations are injected into the page's script placeholder, so "<" is escaped
                        String translations = mapper.writeValueAsString(Map.of("locale", LanguageManager.getInstance().getLocale().toLanguageTag(), "text", text)).replace("<", "\\u003c");
                        // The placeholder must match the HTML text exactly; if it does not,
                        // replace changes nothing and the page is sent unchanged.
                        sendResponse(exchange, 200, "text/html; charset=utf-8", html.replace("/*__QUEUE_TRANSLATIONS__*/ {\"locale\":\"en\",\"text\":{}}", translations).getBytes(StandardCharsets.UTF_8));
                    }
                    return;
                }
                String authHeader = exchange.getRequestHeaders().getFirst("Authorization");
                // A missing header or any scheme other than Bearer ends as an empty 403.
                if (authHeader == null || !authHeader.startsWith("Bearer ")) throw new SecurityException();
                // Index 7 is the length of "Bearer ", so "Bearer abc" yields "abc".
                String accessKey = authHeader.substring(7);
                if (path.equals("/queue") && method.equals("GET")) {
                    sendResponse(exchange, 200, "application/json", mapper.writeValueAsBytes(QueueService.listOrders(accessKey)));
                    return;
                }
                // The digit limits keep both numbers parseable, since 18 digits always fit a long
                // and 9 always fit an int; "/complete/42/3" splits into "", "complete", "42", "3".
                if (path.matches("/complete/[0-9]{1,18}/[0-9]{1,9}") && method.equals("POST")) {
                    String[] parts = path.split("/");
                    QueueService.completeOrder(accessKey, Long.parseLong(parts[2]), Integer.parseInt(parts[3]));
                    sendResponse(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                sendResponse(exchange, 404, "text/plain", new byte[0]);
            } catch (SecurityException exception) {
                sendResponse(exchange, 403, "text/plain", new byte[0]);
            } catch (IllegalArgumentException exception) {
                // The exception's message becomes the 409 body.
                sendResponse(exchange, 409, "text/plain", exception.getMessage().getBytes(StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Any other failure, such as an I/O error or a missing page resource, becomes an
                // empty 503.
                sendResponse(exchange, 503, "text/plain", new byte[0]);
            }
        }
    }

    /**
     * SneakyThrows lets the IOException from sending propagate without being declared.
     */
    @SneakyThrows
    private static void sendResponse(HttpExchange exchange, int status, String type, byte[] body) {
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        exchange.getResponseHeaders().set("X-Content-Type-Options", "nosniff");
        exchange.getResponseHeaders().set("Referrer-Policy", "no-referrer");
        exchange.getResponseHeaders().set("X-Frame-Options", "DENY");
        exchange.getResponseHeaders().set("Content-Type", type);
        // With the HttpExchange API a length of 0 means chunked encoding, so empty bodies are sent
        // as a zero-length chunked response.
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
