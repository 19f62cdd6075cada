/*
 * A plain local stand-in for the maker's OVID Central server (sign-in, licence and billing), so the
 * program's online screens can be run and tested. It is not a rebuild of Central.
 *
 * - Accounts, registrations, stores and subscription orders are kept in memory only; reference data
 *   (catalog app, business classification, geography, plans, seller details, starter catalogue)
 *   comes from central-data.json (-Dcentral.data=..., default stubs/central/central-data.json).
 * - There is no reviewer: a stored registration is answered as APPROVED and becomes a business.
 *   A business's first store opens a trial licence (trialDays in the data file; 0 opens none), which
 *   is listed in /desktop/context so the setup screen can offer activation; granting it is refused.
 * - It holds no signing key and signs nothing: every licence grant (/desktop/grant), access check
 *   (/desktop/access-status) and device sync (/desktop/device-sync) is refused with 403, and
 *   subscription orders stay AWAITING_PAYMENT (nothing marks them paid, so there is no invoice).
 * - The update manifest is served from <updates.dir>/updates.json (-Dupdates.dir=..., default
 *   stubs/central/updates) when that file exists; otherwise 404, which the program reads as "no release".
 *
 * Run from the repository root (Jackson comes from the build's dependency folder):
 *   java -cp 'target/lib/*' stubs/central/CentralStandIn.java 8765
 * and start the program with -Dovid.central.url=http://localhost:8765/centralapi/api
 * -Dovid.updates.url=http://localhost:8765/downloads/retail-pos/updates.json
 */
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CentralStandIn {
    static final String API = "/centralapi/api";
    static final String UPDATES = "/downloads/retail-pos/updates.json";
    static final int PAGE_SIZE = 5;
    static final ObjectMapper JSON = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);

    /** An answer other than 200; the body carries the message (and any field messages). */
    static final class Refusal extends RuntimeException {
        final int status; final ObjectNode body;
        Refusal(int status, String message) { super(message); this.status = status; body = JSON.createObjectNode().put("message", message); }
    }

    record Registration(String ownerId, String businessId, ObjectNode json) {}

    static JsonNode data;
    static Path updatesDir;
    static final Map<String, ObjectNode> accountsByEmail = new HashMap<>();
    static final Map<String, ObjectNode> accountsByToken = new HashMap<>();
    static final List<Registration> registrations = new ArrayList<>();
    static final Map<String, ArrayNode> branchesByBusiness = new HashMap<>();
    static final Map<String, ArrayNode> licencesByBusiness = new HashMap<>();
    static final List<ObjectNode> orders = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        data = JSON.readTree(Path.of(System.getProperty("central.data", "stubs/central/central-data.json")).toFile());
        updatesDir = Path.of(System.getProperty("updates.dir", "stubs/central/updates"));
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", CentralStandIn::handle);
        server.start();
        System.out.println("Central stand-in on http://localhost:" + port + API + " (updates at " + UPDATES + ")");
    }

    static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        try {
            if (path.equals(UPDATES) && method.equals("GET")) {
                Path manifest = updatesDir.resolve("updates.json");
                if (!Files.isRegularFile(manifest)) throw new Refusal(404, "No release has been published.");
                send(exchange, 200, Files.readAllBytes(manifest));
                return;
            }
            if (!path.startsWith(API + "/")) throw new Refusal(404, "Not found.");
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            JsonNode body = method.equals("POST") ? JSON.readTree(exchange.getRequestBody()) : null;
            JsonNode answer = route(method + " " + path.substring(API.length()), query, body, exchange);
            send(exchange, 200, JSON.writeValueAsBytes(answer));
        } catch (Refusal refusal) {
            send(exchange, refusal.status, JSON.writeValueAsBytes(refusal.body));
        } catch (Exception error) {
            send(exchange, 400, JSON.writeValueAsBytes(JSON.createObjectNode().put("message", "Bad request: " + error.getMessage())));
        }
    }

    static JsonNode route(String request, Map<String, String> query, JsonNode body, HttpExchange exchange) {
        switch (request) {
            case "POST /desktop/signup": return signUp(body);
            case "POST /desktop/login": return logIn(body);
            case "GET /catalog": return data.path("catalog");
            case "GET /business-classification": return classification();
            case "GET /geography/countries": return places(data.path("countries"));
            case "GET /geography/states": return places(find(data.path("countries"), query.get("parent")).path("states"));
            case "GET /geography/districts": return places(state(query.get("parent")).path("districts"));
            case "GET /desktop/registrations": return registrationsOf(account(exchange));
            case "POST /desktop/registrations": return register(account(exchange), body);
            case "GET /desktop/context": return context(account(exchange));
            case "POST /desktop/branch": return addBranch(account(exchange), body);
            case "GET /desktop/starter-catalogue/groups": return starterGroups(query);
            case "GET /desktop/starter-catalogue": return starterPage(query);
            case "POST /desktop/grant":
                throw new Refusal(403, "Licence grant refused: this Central stand-in holds no signing key and grants no licence.");
            case "POST /desktop/access-status":
                throw new Refusal(403, "Access check refused: this Central stand-in holds no signing key and confirms no access.");
            case "POST /desktop/device-sync":
                throw new Refusal(403, "Device sync refused: this Central stand-in accepts no device data.");
            case "GET /desktop/subscriptions": return subscriptions(account(exchange), query.getOrDefault("installationId", ""));
            case "POST /desktop/subscriptions/orders": return placeOrder(account(exchange), body);
            default:
                if (request.startsWith("GET /desktop/starter-catalogue/photos/")) {
                    JsonNode jpeg = data.path("photos").path(request.substring("GET /desktop/starter-catalogue/photos/".length()));
                    if (jpeg.isMissingNode()) throw new Refusal(404, "No such photo.");
                    return JSON.createObjectNode().put("jpeg", jpeg.asText());
                }
                if (request.startsWith("GET /desktop/subscriptions/invoices/")) {
                    account(exchange);
                    throw new Refusal(404, "No invoice: the order has not been paid.");
                }
                throw new Refusal(404, "Not found.");
        }
    }

    // ---- accounts ----

    static JsonNode signUp(JsonNode body) {
        String email = body.path("email").asText().trim().toLowerCase();
        if (email.isBlank() || body.path("password").asText().isBlank() || body.path("name").asText().isBlank())
            throw new Refusal(400, "Enter your name, email and password.");
        if (accountsByEmail.containsKey(email)) throw new Refusal(409, "An account with this email already exists. Sign in instead.");
        ObjectNode account = JSON.createObjectNode().put("name", body.path("name").asText().trim()).put("email", email)
                .put("userId", UUID.randomUUID().toString()).put("password", body.path("password").asText());
        accountsByEmail.put(email, account);
        return publicAccount(account);
    }

    static JsonNode logIn(JsonNode body) {
        ObjectNode account = accountsByEmail.get(body.path("email").asText().toLowerCase());
        // 400, not 401: the program shows any 401 as "session expired"; other 4xx show this message.
        if (account == null || !account.path("password").asText().equals(body.path("password").asText()))
            throw new Refusal(400, "The email or password is incorrect.");
        String token = UUID.randomUUID().toString();
        accountsByToken.put(token, account);
        ObjectNode answer = JSON.createObjectNode().put("token", token);
        answer.set("account", publicAccount(account));
        return answer;
    }

    static ObjectNode publicAccount(ObjectNode account) {
        return account.deepCopy().retain("name", "email", "userId");
    }

    static ObjectNode account(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        ObjectNode account = header == null || !header.startsWith("Bearer ") ? null : accountsByToken.get(header.substring(7));
        if (account == null) throw new Refusal(401, "Sign in to OVID Central again.");
        return account;
    }

    // ---- reference data ----

    static String idOf(String kind, String code) {
        return UUID.nameUUIDFromBytes((kind + ":" + code).getBytes(StandardCharsets.UTF_8)).toString();
    }

    static ArrayNode classification() {
        ArrayNode answer = JSON.createArrayNode();
        for (JsonNode category : data.path("businessClassification")) {
            ObjectNode item = answer.addObject().put("id", idOf("category", category.path("code").asText()))
                    .put("code", category.path("code").asText()).put("name", category.path("name").asText());
            ArrayNode subcategories = item.putArray("subcategories");
            for (JsonNode type : category.path("subcategories"))
                subcategories.addObject().put("id", idOf("type", type.path("code").asText()))
                        .put("code", type.path("code").asText()).put("name", type.path("name").asText());
        }
        return answer;
    }

    static ArrayNode places(JsonNode list) {
        ArrayNode answer = JSON.createArrayNode();
        for (JsonNode place : list) answer.addObject().put("id", place.path("id").asInt()).put("name", place.path("name").asText());
        return answer;
    }

    static JsonNode find(JsonNode list, String id) {
        for (JsonNode item : list) if (item.path("id").asText().equals(id)) return item;
        return JSON.missingNode();
    }

    static JsonNode state(String id) {
        for (JsonNode country : data.path("countries")) {
            JsonNode state = find(country.path("states"), id);
            if (!state.isMissingNode()) return state;
        }
        return JSON.missingNode();
    }

    // ---- registrations, businesses and stores ----

    static ArrayNode registrationsOf(ObjectNode account) {
        ArrayNode answer = JSON.createArrayNode();
        for (Registration registration : registrations)
            if (registration.ownerId().equals(account.path("userId").asText())) answer.add(registration.json());
        return answer;
    }

    static JsonNode register(ObjectNode account, JsonNode body) {
        String owner = account.path("userId").asText();
        for (Registration registration : registrations)
            if (registration.ownerId().equals(owner) && registration.json().path("requestId").asText().equals(body.path("requestId").asText()))
                return registration.json();
        JsonNode category = find(classification(), body.path("businessCategoryId").asText());
        if (category.isMissingNode()) throw new Refusal(400, "Choose a business category.");
        if (body.path("businessTypeIds").isEmpty()) throw new Refusal(400, "Choose at least one business subcategory.");
        for (JsonNode typeId : body.path("businessTypeIds"))
            if (find(category.path("subcategories"), typeId.asText()).isMissingNode())
                throw new Refusal(400, "A chosen subcategory does not belong to the business category.");
        if (find(data.path("countries"), body.path("countryId").asText()).isMissingNode()) throw new Refusal(400, "Choose a country.");
        if (body.path("legalName").asText().isBlank()) throw new Refusal(400, "Enter the business's legal name.");
        ObjectNode json = ((ObjectNode) body).deepCopy();
        json.remove(List.of("existingRegistrationId", "expectedRevision"));
        String existingId = body.path("existingRegistrationId").asText("");
        if (!existingId.isBlank()) {
            for (int i = 0; i < registrations.size(); i++) {
                Registration existing = registrations.get(i);
                if (!existing.ownerId().equals(owner) || !existing.json().path("id").asText().equals(existingId)) continue;
                if (existing.json().path("revision").asInt() != body.path("expectedRevision").asInt())
                    throw new Refusal(409, "This registration changed since it was loaded. Reload it and try again.");
                json.put("id", existingId).put("revision", existing.json().path("revision").asInt() + 1);
                json.put("status", "APPROVED").putArray("messages");
                registrations.set(i, new Registration(owner, existing.businessId(), json));
                return json;
            }
            throw new Refusal(400, "The registration to update was not found for this account.");
        }
        json.put("id", UUID.randomUUID().toString()).put("revision", 1).put("status", "APPROVED").putArray("messages");
        registrations.add(new Registration(owner, UUID.randomUUID().toString(), json));
        return json;
    }

    static ArrayNode context(ObjectNode account) {
        ArrayNode answer = JSON.createArrayNode();
        for (Registration registration : registrations) {
            if (!registration.ownerId().equals(account.path("userId").asText())) continue;
            JsonNode r = registration.json();
            JsonNode category = find(classification(), r.path("businessCategoryId").asText());
            ObjectNode business = answer.addObject().put("businessId", registration.businessId())
                    .put("name", r.path("tradingName").asText("").isBlank() ? r.path("legalName").asText() : r.path("tradingName").asText())
                    .put("city", r.path("city").asText("")).put("address", r.path("addressLine1").asText(""))
                    .put("postalCode", r.path("postalCode").asText(""))
                    .put("country", find(data.path("countries"), r.path("countryId").asText()).path("name").asText())
                    .put("email", account.path("email").asText()).put("phone", r.path("phone").asText(""))
                    .put("businessCategoryId", category.path("id").asText()).put("businessCategoryCode", category.path("code").asText())
                    .put("businessCategoryName", category.path("name").asText());
            ArrayNode types = business.putArray("businessTypes");
            for (JsonNode typeId : r.path("businessTypeIds")) types.add(find(category.path("subcategories"), typeId.asText()));
            business.set("branches", branchesByBusiness.getOrDefault(registration.businessId(), JSON.createArrayNode()));
            ArrayNode licences = business.putArray("licenses");
            // A trial licence is listed while its trial runs; the stand-in still refuses to grant it.
            for (JsonNode licence : licencesByBusiness.getOrDefault(registration.businessId(), JSON.createArrayNode()))
                if (Instant.now().getEpochSecond() < licence.path("trialEndsAt").asLong())
                    licences.add(((ObjectNode) licence.deepCopy()).retain("licenseId", "name", "installationId", "branchId", "currentSubscription"));
        }
        return answer;
    }

    static JsonNode addBranch(ObjectNode account, JsonNode body) {
        String businessId = body.path("businessId").asText();
        boolean owned = registrations.stream().anyMatch(r -> r.ownerId().equals(account.path("userId").asText()) && r.businessId().equals(businessId));
        if (!owned) throw new Refusal(403, "This account cannot add a store to that business.");
        if (body.path("name").asText().isBlank()) throw new Refusal(400, "Enter the name of your store.");
        ArrayNode branches = branchesByBusiness.computeIfAbsent(businessId, id -> JSON.createArrayNode());
        ObjectNode branch = branches.addObject().put("branchId", UUID.randomUUID().toString()).put("name", body.path("name").asText().trim());
        // The first store opens the business's trial licence (trialDays from the data file; 0 gives none).
        int trialDays = data.path("trialDays").asInt();
        if (branches.size() == 1 && trialDays > 0)
            licencesByBusiness.computeIfAbsent(businessId, id -> JSON.createArrayNode()).addObject()
                    .put("licenseId", UUID.randomUUID().toString()).put("name", "TRIAL-" + trialDays + "-DAYS")
                    .put("installationId", "").put("branchId", "").put("currentSubscription", false)
                    .put("trialEndsAt", Instant.now().getEpochSecond() + trialDays * 86_400L);
        return branch;
    }

    // ---- starter catalogue ----

    static List<JsonNode> starterItems(Map<String, String> query) {
        List<String> types = List.of(query.getOrDefault("types", "").split(","));
        List<JsonNode> items = new ArrayList<>();
        for (JsonNode item : data.path("starterCatalogue")) {
            boolean typeMatches = false;
            for (JsonNode type : item.path("businessTypes")) typeMatches |= types.contains(type.asText());
            String group = query.getOrDefault("group", ""), subcategory = query.getOrDefault("subcategory", "");
            String text = query.getOrDefault("query", "").toLowerCase();
            if (typeMatches && (group.isBlank() || group.equals(item.path("group").asText()))
                    && (subcategory.isBlank() || subcategory.equals(item.path("subcategory").asText()))
                    && (item.path("name").asText().toLowerCase().contains(text) || item.path("description").asText().toLowerCase().contains(text)))
                items.add(item);
        }
        return items;
    }

    static ArrayNode starterGroups(Map<String, String> query) {
        Map<String, Set<String>> groups = new LinkedHashMap<>();
        for (JsonNode item : starterItems(query))
            groups.computeIfAbsent(item.path("group").asText(), name -> new LinkedHashSet<>()).add(item.path("subcategory").asText());
        ArrayNode answer = JSON.createArrayNode();
        groups.forEach((name, subcategories) -> answer.addObject().put("name", name).set("subcategories", JSON.valueToTree(subcategories)));
        return answer;
    }

    static ObjectNode starterPage(Map<String, String> query) {
        List<JsonNode> items = starterItems(query);
        int from = Integer.parseInt(query.getOrDefault("page", "0")) * PAGE_SIZE;
        ObjectNode answer = JSON.createObjectNode();
        answer.putArray("items").addAll(items.subList(Math.min(from, items.size()), Math.min(from + PAGE_SIZE, items.size())));
        return answer.put("hasMore", from + PAGE_SIZE < items.size());
    }

    // ---- billing ----

    /** The account's first business registration, which decides the country, plans and buyer details. */
    static JsonNode businessOf(ObjectNode account) {
        for (Registration registration : registrations)
            if (registration.ownerId().equals(account.path("userId").asText())) return registration.json();
        return JSON.missingNode();
    }

    static ArrayNode plansFor(String countryCode) {
        ArrayNode plans = JSON.createArrayNode();
        for (JsonNode plan : data.path("plans")) {
            boolean offered = false;
            for (JsonNode country : plan.path("countries")) offered |= country.asText().equals(countryCode);
            if (!offered) continue;
            BigDecimal base = plan.path("baseAmount").decimalValue(), rate = plan.path("taxRate").decimalValue();
            plans.addObject().put("id", plan.path("id").asText()).put("name", plan.path("name").asText())
                    .put("family", plan.path("family").asText())
                    .put("total", base.multiply(rate.add(BigDecimal.valueOf(100))).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP))
                    .put("baseAmount", base.setScale(2, RoundingMode.HALF_UP)).put("taxRate", rate)
                    .put("currencyCode", plan.path("currencyCode").asText()).put("priceLocked", false)
                    .put("canSubscribe", true).put("alreadyLifetime", false).putNull("licenseId");
        }
        return plans;
    }

    static ObjectNode subscriptions(ObjectNode account, String installationId) {
        JsonNode registration = businessOf(account);
        JsonNode country = find(data.path("countries"), registration.path("countryId").asText());
        ObjectNode answer = JSON.createObjectNode().put("countryCode", country.path("code").asText(""))
                .put("sellerReady", data.path("seller").isObject());
        answer.putObject("buyerDefaults")
                .put("shopName", registration.path("tradingName").asText("").isBlank() ? registration.path("legalName").asText("") : registration.path("tradingName").asText())
                .put("city", registration.path("city").asText("")).put("address", registration.path("addressLine1").asText(""))
                .put("stateCode", state(registration.path("stateId").asText()).path("gstCode").asText(""))
                .put("gstin", registration.path("taxNumber").asText(""));
        ArrayNode billingStates = answer.putArray("billingStates");
        for (JsonNode state : country.path("states"))
            if (state.has("gstCode")) billingStates.addObject().put("code", state.path("gstCode").asText()).put("name", state.path("name").asText());
        answer.set("plans", plansFor(country.path("code").asText("")));
        ArrayNode installationOrders = answer.putArray("orders");
        for (ObjectNode order : orders)
            if (order.path("installationId").asText().equals(installationId) && order.path("userId").asText().equals(account.path("userId").asText()))
                installationOrders.add(order.deepCopy().without(List.of("installationId", "userId", "requestId")));
        return answer;
    }

    static JsonNode placeOrder(ObjectNode account, JsonNode body) {
        String userId = account.path("userId").asText(), installationId = body.path("installationId").asText();
        for (ObjectNode order : orders)
            if (order.path("userId").asText().equals(userId) && order.path("requestId").asText().equals(body.path("requestId").asText()))
                return order.deepCopy().without(List.of("installationId", "userId", "requestId"));
        ObjectNode offer = subscriptions(account, installationId);
        JsonNode plan = find(offer.path("plans"), body.path("planId").asText());
        if (plan.isMissingNode()) throw new Refusal(400, "Choose one of the plans offered for your business's country.");
        JsonNode buyer = body.path("buyer");
        Refusal invalid = new Refusal(400, "Check the billing details.");
        ObjectNode fields = invalid.body.putObject("fields");
        if (buyer.path("shopName").asText("").isBlank()) fields.put("shopName", "Enter your business / shop name.");
        if (buyer.path("city").asText("").isBlank()) fields.put("city", "Enter your billing city.");
        if (buyer.path("address").asText("").isBlank()) fields.put("address", "Enter your billing address.");
        boolean knownState = false;
        for (JsonNode state : offer.path("billingStates")) knownState |= state.path("code").asText().equals(buyer.path("stateCode").asText());
        if (!plan.path("currencyCode").asText().equals("USD") && !knownState) fields.put("stateCode", "Choose the billing state from the list.");
        if (!fields.isEmpty()) throw invalid;
        // A new order replaces the installation's unpaid order of another plan family.
        for (ObjectNode order : orders)
            if (order.path("userId").asText().equals(userId) && order.path("installationId").asText().equals(installationId)
                    && order.path("status").asText().equals("AWAITING_PAYMENT")
                    && !order.path("family").asText().equals(plan.path("family").asText())) order.put("status", "CANCELLED").put("canPay", false);
        ObjectNode order = JSON.createObjectNode().put("id", UUID.randomUUID().toString()).put("number", 1001 + orders.size())
                .put("family", plan.path("family").asText()).put("planName", plan.path("name").asText())
                .put("total", plan.path("total").decimalValue()).put("currencyCode", plan.path("currencyCode").asText())
                .put("status", "AWAITING_PAYMENT").put("canPay", true)
                .put("installationId", installationId).put("userId", userId).put("requestId", body.path("requestId").asText());
        order.set("buyer", buyer);
        order.set("seller", data.path("seller"));
        orders.add(order);
        return order.deepCopy().without(List.of("installationId", "userId", "requestId"));
    }

    // ---- plumbing ----

    static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw == null) return values;
        for (String pair : raw.split("&")) {
            String[] parts = pair.split("=", 2);
            values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
        }
        return values;
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (var output = exchange.getResponseBody()) { output.write(body); }
    }
}
