/*
 * Runs a kitchen queue from setup to a completed station. It prepares a food-ticket shop, routes
 * one product to a station, creates a kitchen device and a customer device, and completes a
 * takeaway sale. It then makes a self-signed keystore with keytool and starts the HTTPS display
 * server in a child JVM. That JVM runs this class's main with the settings passed as environment
 * variables, since a running JVM cannot change its own environment. An HttpClient that trusts only
 * the generated certificate then checks the page, the board JSON, device-key checks, the revision
 * conflict and completion. Closing the child's stdin stops the server.
 */
package in.ovid.retailpos.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import in.ovid.retailpos.TestDatabase;
import in.ovid.retailpos.database.RetailDatabase;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Connection;
import java.util.List;
import java.util.UUID;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import org.junit.jupiter.api.Test;

/**
 * Queue displays: settings, a routed product, device keys, and the HTTPS display server started the way the
 * program starts it (from OVID_QUEUE_KEYSTORE / OVID_QUEUE_PASSWORD / OVID_QUEUE_BIND, so in a child JVM).
 */
class QueueDisplayTest {
    /**
     * One mapper is shared by every board read in this class.
     */
    private static final ObjectMapper json = new ObjectMapper();

    /** Child JVM: starts the display server from its environment, prints the status, stops when stdin closes. */
    public static void main(String[] args) throws Exception {
        // Reads its keystore, password, bind address and port from the environment that the parent
        // test sets.
        DisplayServer.startServer();
        // This status is the first line the parent reads, and it must arrive before the parent
        // sends any request.
        System.out.println(DisplayServer.getStatusMessage());
        System.out.flush();
        // Reads until System.in returns -1, which happens when the parent closes its output stream
        // in the finally block.
        while (System.in.read() >= 0) {
        }
        DisplayServer.stopServer();
    }

    @Test
    void aKitchenDeviceFinishesItsStationsLinesAndTheCustomerBoardShowsReady() throws Exception {
        var shop = TestDatabase.shop("Biryani Point", "FOOD_TICKETS");
        // Applies the table-service preset, and the next line checks that it turned on
        // table-service entry.
        new BusinessFeatures().applyPreset(shop.business(), false, BusinessFeatures.FeaturePreset.TABLE_SERVICE, shop.user());
        assertTrue(new FoodOrderService().getBusinessFeatures().tableServiceEntry());
        // With the two flags false, packing is off, as the next line checks.
        QueueService.saveQueueConfig(shop.business(), false, false, shop.user());
        assertFalse(QueueService.isPackingEnabled(shop.business(), shop.user()));
        try (Connection c = RetailDatabase.openConnection()) {
            TestDatabase.insert(c, """
                    INSERT INTO product(name,sku,product_type_id,unit_id,selling_price,track_inventory)
                    VALUES('Veg Biryani','VEG-BIRYANI',(SELECT MIN(product_type_id) FROM product_type),(SELECT unit_id FROM unit WHERE code='PCS'),180,0)""");
        }
        // Routes the product, by its SKU, to the "Tandoor" station, so its ticket line shows on
        // that station's kitchen screen.
        QueueService.assignStation(shop.business(), "VEG-BIRYANI", "Tandoor", shop.user());
        // Returns the device key that the requests below send as a bearer token; the customer
        // board is tied to the same station.
        String kitchen = QueueService.createDevice(shop.business(), "Tandoor screen", "KITCHEN", "Tandoor", "ALL", shop.user());
        String customer = QueueService.createDevice(shop.business(), "Pickup board", "CUSTOMER", "Tandoor", "ALL", shop.user());
        // The key is 43 characters long.
        assertEquals(43, kitchen.length());
        long cash;
        try (Connection c = RetailDatabase.openConnection()) {
            cash = Jdbc.queryForLong(c, "SELECT payment_method_id FROM payment_method WHERE code='CASH'");
        }
        var biryani = new BillingService().searchProducts("Veg Biryani", null).getFirst();
        // Two plates sold as a takeaway ticket put one order on both boards.
        new BillingService().completeSale("BIL-" + UUID.randomUUID(), null, cash, shop.user(), shop.location(),
                List.of(new BillingService.CartLine(biryani, new BigDecimal("2"))), null, new FoodOrderService.TicketRef(null, 0,
                        new FoodOrderService.OrderDetails(shop.business(), null, "TAKEAWAY", null, null, "")));

        Path dir = Files.createTempDirectory("queue-tls");
        Path keystore = dir.resolve("queue.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "ovid-queue", "-keyalg", "EC", "-groupname", "secp256r1", "-validity", "30",
                "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                "-keystore", keystore.toString(), "-storepass", "queue-pass").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        int port;
        // Binding to port 0 lets the system pick a free port; the socket is closed so the child
        // can bind that port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The child runs this class's main on the same classpath and with the same user.home, so
        // anything it resolves from user.home matches the parent.
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-Duser.home=" + System.getProperty("user.home"), "-cp", System.getProperty("java.class.path"),
                QueueDisplayTest.class.getName()).redirectErrorStream(true);
        builder.environment().put("OVID_QUEUE_KEYSTORE", keystore.toString());
        builder.environment().put("OVID_QUEUE_PASSWORD", "queue-pass");
        builder.environment().put("OVID_QUEUE_BIND", "127.0.0.1");
        builder.environment().put("OVID_QUEUE_PORT", Integer.toString(port));
        // The child's stderr is merged into stdout, so a startup error line would be read as the
        // status and fail the next check.
        Process server = builder.start();
        try {
            String status = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
            assertEquals("HTTPS display server listening on port " + port + ".", status);
            // The client trusts only the generated certificate, through the trusting helper.
            HttpClient client = HttpClient.newBuilder().sslContext(trusting(keystore)).build();
            String base = "https://127.0.0.1:" + port;

            HttpResponse<String> page = client.send(HttpRequest.newBuilder(URI.create(base + "/")).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, page.statusCode());
            // The page's translation placeholder must be replaced by the translation map before
            // the page is served.
            assertTrue(page.body().contains("\"Finish station work\":\"Finish station work\"") && !page.body().contains("__QUEUE_TRANSLATIONS__"));
            assertEquals("no-store", page.headers().firstValue("Cache-Control").orElse(""));

            JsonNode board = json.readTree(get(client, base, kitchen).body());
            assertEquals("KITCHEN", board.get("role").asText());
            // The first order card carries the id and revision that the complete requests below
            // send in their URL.
            JsonNode card = board.get("orders").get(0);
            assertEquals("Tandoor", card.get("items").get(0).get("station").asText());
            assertEquals("Veg Biryani", card.get("items").get(0).get("name").asText());
            assertTrue(card.get("actionable").asBoolean());
            assertEquals("Preparing", json.readTree(get(client, base, customer).body()).get("orders").get(0).get("stage").asText());
            assertEquals(403, get(client, base, "not-a-device-key").statusCode());
            // A customer device's key may not complete station work, so the server answers 403.
            assertEquals(403, post(client, base + "/complete/" + card.get("id") + "/" + card.get("revision"), customer).statusCode());
            // Sending a revision one lower than the card's current one is answered with 409
            // Conflict.
            var stale = post(client, base + "/complete/" + card.get("id") + "/" + (card.get("revision").asInt() - 1), kitchen);
            assertEquals(409, stale.statusCode());

            // With the current revision, the kitchen completes the station's lines: the customer
            // board turns to Ready and the kitchen card is no longer actionable.
            assertEquals(200, post(client, base + "/complete/" + card.get("id") + "/" + card.get("revision"), kitchen).statusCode());
            assertEquals("Ready", json.readTree(get(client, base, customer).body()).get("orders").get(0).get("stage").asText());
            assertFalse(json.readTree(get(client, base, kitchen).body()).get("orders").get(0).get("actionable").asBoolean());

            long device = QueueService.listDevices(shop.business(), shop.user()).stream()
                    .filter(summary -> summary.name().equals("Tandoor screen")).findFirst().orElseThrow().id();
            // Deactivating the device takes effect at once; its key is refused with 403 on the
            // next read.
            QueueService.deactivateDevice(shop.business(), device, shop.user());
            assertEquals(403, get(client, base, kitchen).statusCode());
        } finally {
            // Closing stdin ends the child's read loop so it stops the server; if it is still
            // running after 10 seconds, it is killed.
            server.getOutputStream().close();
            if (!server.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)) server.destroy();
        }
    }

    private static SSLContext trusting(Path keystore) throws Exception {
        // Loads the generated keystore only to take its certificate out under the alias given to
        // keytool.
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            store.load(in, "queue-pass".toCharArray());
        }
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // A new, empty trust store that holds only that certificate, so the TLS context trusts no
        // other issuer.
        trusted.load(null, null);
        trusted.setCertificateEntry("ovid-queue", store.getCertificate("ovid-queue"));
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        return context;
    }

    private static HttpResponse<String> get(HttpClient client, String base, String key) throws Exception {
        // Reads the board for the device that the bearer key identifies.
        return client.send(HttpRequest.newBuilder(URI.create(base + "/queue")).header("Authorization", "Bearer " + key).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> post(HttpClient client, String url, String key) throws Exception {
        // Sends an empty POST with the device key; the complete URL carries the card id and
        // revision.
        return client.send(HttpRequest.newBuilder(URI.create(url)).header("Authorization", "Bearer " + key)
                .POST(HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.ofString());
    }
}
