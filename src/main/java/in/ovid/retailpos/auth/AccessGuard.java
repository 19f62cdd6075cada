/*
 * Gates use of the desktop app on a signed permission token kept in local settings. A token is a
 * Base64url payload and an Ed25519 signature joined by one dot. verifyPermission checks the
 * signature and ties the payload to this installation, and each offline check re-verifies the
 * stored token. applyPermission and applyAccessResponse are the online paths that write a token or
 * server time into the store, while requireValidAccess and checkAccess read it. A clock moved
 * backwards is caught by comparing the wall clock with the saved lastSeen time and with a
 * System.nanoTime anchor.
 */
package in.ovid.retailpos.auth;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * The constructor is public, so callers can build instances with their own store and clock, but
 * the static enforcement hooks always use the shared instance.
 */
public final class AccessGuard {
    /**
     * Must stay above instance: static fields initialise in textual order, so moving it below
     * would pass a null clock to the shared instance.
     */
    private static final SecureClock secureClock = new SecureClock();
    private static final AccessGuard instance = new AccessGuard(new LocalSettings(), secureClock, loadPublicKey());
    /**
     * lastServerEpoch is the highest epoch second seen from the server, the local clock or the
     * stored lastSeen, and acts as a floor for the wall clock.
     */
    private final LocalSettings store; private final Clock clock; private final String publicKey; private long lastServerEpoch;
    /**
     * anchorEpochSecond and anchorNanos are captured together, and zero means no anchor yet.
     * blocked is set only by blockAccess and cleared by a successful online apply.
     */
    private long anchorEpochSecond; private long anchorNanos; private static volatile boolean enforcing; private boolean blocked;
    /**
     * Filled only by refreshFromStore; applyPermission replaces it only when it is already set.
     */
    private JsonNode cachedPermission;
    public AccessGuard(LocalSettings store, Clock clock, String publicKey) { this.store = store; this.clock = clock; this.publicKey = publicKey; }
    /**
     * Looks up the key in order: system property, then environment variable, then classpath
     * resource. A missing resource or read failure yields an empty string, which verifyPermission
     * rejects.
     */
    private static String loadPublicKey() { final String value = System.getProperty("ovid.central.publicKey", System.getenv().getOrDefault("OVID_CENTRAL_PUBLIC_KEY", "")); if (!value.isBlank()) return value; try (final var input = AccessGuard.class.getResourceAsStream("/ovid-central-public-key.txt")) { return input == null ? "" : new String(input.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8).trim(); } catch (IOException ex) { return ""; } }
    public static AccessGuard getInstance() { return instance; } public static void enableEnforcement() { enforcing = true; } public static boolean isEnforcing() { return enforcing; }
    /**
     * Verifies only while nothing is cached, so once refreshFromStore has cached a permission
     * these calls skip the check until clearCache runs.
     */
    public static void enforceIfEnabled() { if (enforcing) instance.ensureAccessChecked(); }
    /**
     * checkAccess runs first, so a permission is cached only after access has passed.
     */
    public synchronized void refreshFromStore() { checkAccess(); try { cachedPermission = loadPermission(); } catch (Exception ex) { throw new IllegalStateException("Unable to verify local access. Sign in online.", ex); } }
    public synchronized void clearCache() { cachedPermission = null; }
    /**
     * Without a cache, this re-reads and verifies the store on each call and does not fill the
     * cache.
     */
    public synchronized JsonNode getPermission() { return cachedPermission == null ? loadPermission() : cachedPermission; }
    private synchronized void ensureAccessChecked() { if (cachedPermission == null) requireValidAccess(); }
    public synchronized JsonNode verifyPermission(String value, Properties metadata) {
        try {
            if (publicKey.isBlank()) throw new IllegalStateException("Acme Central verification key is not configured.");
            // The -1 limit keeps trailing empty parts, so "abc." gives two parts with an empty
            // signature. Exactly one dot is accepted.
            String[] parts = value.split("\\.", -1); if (parts.length != 2) throw new IllegalArgumentException("Invalid permission.");
            // The key is standard Base64 X.509 data. The signature covers the Base64url payload
            // text, not its decoded bytes.
            Signature verifier = Signature.getInstance("Ed25519"); verifier.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)))); verifier.update(parts[0].getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.getUrlDecoder().decode(parts[1]))) throw new IllegalArgumentException("Permission signature is invalid.");
            // A missing field reads as 0, so absent timestamps fail the issued > 0 check below.
            JsonNode permission = new ObjectMapper().readTree(Base64.getUrlDecoder().decode(parts[0])); long issued = permission.path("issuedAt").asLong(), expiry = permission.path("expiresAt").asLong();
            // onlineLoginHours must be an integer from 1 to 8760, and the window expiresAt minus
            // issuedAt may not exceed hours times 3600. Example: 24 hours allows 86400 seconds, so
            // issuedAt 1000 with expiresAt 90000 (89000 seconds) is rejected. A metadata map
            // without installationId or publicKey also rejects.
            if (!"OVID_CENTRAL".equals(permission.path("issuer").asText()) || !"OVID_POS_DESKTOP".equals(permission.path("app").asText()) || !permission.path("installationId").asText().equals(metadata.getProperty("installationId")) || !permission.path("publicKey").asText().equals(metadata.getProperty("publicKey")) || issued <= 0 || expiry <= issued || !permission.path("onlineLoginHours").isIntegralNumber() || !permission.path("onlineLoginHours").canConvertToInt() || permission.path("onlineLoginHours").asInt() < 1 || permission.path("onlineLoginHours").asInt() > 8760 || expiry - issued > permission.path("onlineLoginHours").asLong() * 3600) throw new IllegalArgumentException("Permission does not match this installation.");
            // Each id must parse as a UUID. It is compared only when the metadata holds that key,
            // so leaving a key out accepts any value.
            for (String field : List.of("businessId", "branchId", "licenseId")) { UUID.fromString(permission.path(field).asText()); if (metadata.containsKey(field) && !metadata.getProperty(field).equals(permission.path(field).asText())) throw new IllegalArgumentException("Permission belongs to another business or subscription."); }
            return permission;
        } catch (Exception ex) { throw rethrowUnchecked(ex); }
    }
    /**
     * Drops licenseId from the copy passed to verification so a token for a new licence is
     * accepted while stored business and branch ids must still match. The clock must be no more
     * than 120 s before issuedAt and before expiresAt. For example, with issuedAt 10000, now 9880
     * passes and 9879 fails. An unanchored secure clock is anchored to issuedAt before this test.
     * On success the token, lastSeen and ids are saved, denied is cleared and the monotonic anchor
     * restarts at now.
     */
    public synchronized void applyPermission(String value) { Properties snapshot = store.load(); Properties install = new Properties(); install.putAll(snapshot); install.remove("licenseId"); JsonNode permission = verifyPermission(value, install); if (clock instanceof SecureClock secure && !secure.isAnchored()) secure.anchor(permission.path("issuedAt").asLong()); long now = clock.instant().getEpochSecond(); if (now < permission.path("issuedAt").asLong() - 120 || now >= permission.path("expiresAt").asLong()) throw new IllegalStateException("Check the computer clock and sign in online again."); if (clock instanceof SecureClock secure) secure.record(snapshot, now); snapshot.setProperty("permission", value); snapshot.setProperty("lastSeen", Long.toString(now)); snapshot.remove("denied"); for (String field : List.of("businessId", "branchId", "licenseId")) { snapshot.setProperty(field, permission.path(field).asText()); } store.save(snapshot); blocked = false; lastServerEpoch = now; anchorEpochSecond = now; anchorNanos = System.nanoTime(); if (cachedPermission != null) cachedPermission = permission; }
    /**
     * Accepts a signed status reply for one request id and takes its serverNow as trusted time.
     */
    public synchronized JsonNode applyAccessResponse(String value, UUID requestId) {
        try {
            String[] parts = value.split("\\.", -1);
            if (parts.length != 2) throw new IllegalArgumentException("Invalid Central access response.");
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey))));
            verifier.update(parts[0].getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.getUrlDecoder().decode(parts[1]))) throw new IllegalArgumentException("Central access response signature is invalid.");
            JsonNode response = new ObjectMapper().readTree(Base64.getUrlDecoder().decode(parts[0]));
            Properties snapshot = store.load();
            // requestId binds the reply to this call, so a reply to an earlier request fails.
            if (!"OVID_CENTRAL".equals(response.path("issuer").asText()) || !"ACCESS_STATUS".equals(response.path("kind").asText()) || !requestId.toString().equals(response.path("requestId").asText()) || !snapshot.getProperty("installationId").equals(response.path("installationId").asText()) || !snapshot.getProperty("publicKey").equals(response.path("publicKey").asText()) || !response.path("onlineLoginRequired").isBoolean() || response.path("serverNow").asLong() <= 0) throw new IllegalArgumentException("Central access response does not match this request.");
            long now = response.path("serverNow").asLong();
            // Each valid reply re-anchors the secure clock to server time.
            if (clock instanceof SecureClock secure) { secure.anchor(now); secure.record(snapshot, now); }
            lastServerEpoch = now; anchorEpochSecond = now; anchorNanos = System.nanoTime(); blocked = false;
            snapshot.setProperty("lastSeen", Long.toString(now));
            // A true flag persists denied, which makes requireValidAccess fail offline until a new
            // permission is applied or a later reply clears it.
            if (response.path("onlineLoginRequired").asBoolean()) snapshot.setProperty("denied", "true"); else snapshot.remove("denied");
            // Saved before the permission check below, so lastSeen and the denied flag persist
            // even if that check throws.
            store.save(snapshot);
            // The reply's deadline must equal the saved token's expiresAt, and then the full
            // offline check runs.
            if (!response.path("onlineLoginRequired").asBoolean()) { JsonNode permission = verifyPermission(snapshot.getProperty("permission", ""), snapshot); if (response.path("expiresAt").asLong() != permission.path("expiresAt").asLong()) throw new IllegalArgumentException("Central access deadline does not match the saved permission."); requireValidAccess(); }
            // rethrowUnchecked passes checked errors, such as JSON or crypto failures, through
            // unwrapped.
            return response;
        } catch (Exception e) { throw rethrowUnchecked(e); }
    }
    /**
     * Only IllegalStateException maps to false; any other runtime exception propagates.
     */
    public boolean hasAccess() { try { checkAccess(); return true; } catch (IllegalStateException ex) { return false; } }
    /**
     * While the secure clock is unanchored, the stored token is verified and secure.restore is
     * called with the snapshot. A denied or absent token goes straight to requireValidAccess for
     * its specific message. Non-state failures become a state error.
     */
    public synchronized void checkAccess() { if (blocked) throw new IllegalStateException("Connect to Acme Central and retry the access check before continuing."); if (clock instanceof SecureClock secure && !secure.isAnchored()) { try { Properties snapshot = store.load(); if ("true".equals(snapshot.getProperty("denied")) || !snapshot.containsKey("permission")) { requireValidAccess(); return; } verifyPermission(snapshot.getProperty("permission"), snapshot); secure.restore(snapshot); } catch (IllegalStateException ex) { throw ex; } catch (Exception ex) { throw new IllegalStateException("Offline access could not be verified. Connect to Acme Central and sign in online.", ex); } } requireValidAccess(); }
    public synchronized void blockAccess() { blocked = true; }
    /**
     * The denied flag is removed only by applyPermission or by a reply whose onlineLoginRequired
     * is false.
     */
    public synchronized long currentEpochSecond() { return clock.instant().getEpochSecond(); } public synchronized void markDenied() { Properties snapshot = store.load(); snapshot.setProperty("denied", "true"); store.save(snapshot); } public synchronized JsonNode loadPermission() { Properties snapshot = store.load(); return verifyPermission(snapshot.getProperty("permission", ""), snapshot); }
    /**
     * Only an https URL from the token is used; any other value or any failure returns the fixed
     * contact page.
     */
    public synchronized String getPaymentUrl() { try { String url = loadPermission().path("paymentUrl").asText(""); return url.startsWith("https://") ? url : "https://acme.example/contact-us.html?subject=Acme%20POS%20payment"; } catch (Exception ex) { return "https://acme.example/contact-us.html?subject=Acme%20POS%20payment"; } }
    /**
     * Says login is due soon when under 3600000 ms remain. For a trial, invoices left is max(0,
     * invoiceLimit minus the counter), and a warning is prefixed when 10 or fewer remain or the
     * trial ends within 259200 s. Example: limit 50, counter 45 gives 5 left and a warning. Any
     * failure returns its message, so a failed check shows its own text.
     */
    public synchronized String describeAccess() { try { requireValidAccess(); JsonNode permission = loadPermission(); String nextLogin = Instant.ofEpochSecond(permission.path("expiresAt").asLong()).atZone(java.time.ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd MMM, HH:mm")); String access = "Online-login interval: " + permission.path("onlineLoginHours").asInt() + " hours · " + (remainingMillis() < Duration.ofHours(1).toMillis() ? "Online login due soon — sign in by " : "Next online login due by ") + nextLogin; if (!"TRIAL".equals(permission.path("accessMode").asText())) return access; long remaining = Math.max(0, permission.path("invoiceLimit").asLong() - InvoiceCounter.current()); return (remaining <= 10 || permission.path("trialEndsAt").asLong() - clock.instant().getEpochSecond() <= 259200 ? "Trial ending soon — choose an Acme software subscription. · " : "") + access + " · " + remaining + " free invoices left · trial ends " + Instant.ofEpochSecond(permission.path("trialEndsAt").asLong()).atZone(java.time.ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd MMM yyyy")); } catch (Exception ex) { return ex.getMessage(); } }
    // Uses the monotonic anchor so that turning the wall clock back does not extend access.
    public synchronized long remainingMillis() { JsonNode permission = loadPermission(); long effectiveExpiry = permission.path("expiresAt").asLong(); if ("TRIAL".equals(permission.path("accessMode").asText())) effectiveExpiry = Math.min(effectiveExpiry, permission.path("trialEndsAt").asLong()); long now = clock.millis(); if (anchorEpochSecond != 0) now = Math.max(now, anchorEpochSecond * 1000 + (System.nanoTime() - anchorNanos) / 1_000_000); return Math.max(0, effectiveExpiry * 1000 - now); }
    /**
     * Reads and verifies the store on each call; the cache is not used.
     */
    public synchronized long getPermissionExpiry() { Properties snapshot = store.load(); return verifyPermission(snapshot.getProperty("permission", ""), snapshot).path("expiresAt").asLong(); }
    /**
     * Checks run in order: blocked, denied, missing token, signature, clock, trial, expiry. The
     * clock fails if it is more than 5 s behind lastServerEpoch or more than 120 s before
     * issuedAt. For example, with lastSeen 1000, now 995 passes and 994 fails. effectiveNow is the
     * later of wall time and anchor plus elapsed seconds, so moving the wall clock back does not
     * extend access. lastSeen is saved only when now exceeds it.
     */
    public synchronized void requireValidAccess() { try { if (blocked) throw new IllegalStateException("Connect to Acme Central and retry the access check before continuing."); Properties snapshot = store.load(); if ("true".equals(snapshot.getProperty("denied"))) throw new IllegalStateException("Acme Central requires online login. Sign in with your Acme email and password to continue."); if (!snapshot.containsKey("permission")) throw new IllegalStateException("Complete online registration and activation to use Acme POS."); JsonNode permission = verifyPermission(snapshot.getProperty("permission"), snapshot); long now = clock.instant().getEpochSecond(); lastServerEpoch = Math.max(lastServerEpoch, Long.parseLong(snapshot.getProperty("lastSeen", "0"))); if (now < lastServerEpoch - 5 || now < permission.path("issuedAt").asLong() - 120) throw new IllegalStateException("The computer clock moved backwards. Sign in online to continue."); if (anchorEpochSecond == 0) { anchorEpochSecond = now; anchorNanos = System.nanoTime(); } long effectiveNow = Math.max(now, anchorEpochSecond + (System.nanoTime() - anchorNanos) / 1_000_000_000L); if ("TRIAL".equals(permission.path("accessMode").asText()) && effectiveNow >= permission.path("trialEndsAt").asLong()) throw new IllegalStateException("Your free trial has ended. Make payment to continue using Acme POS."); if (effectiveNow >= permission.path("expiresAt").asLong()) throw new IllegalStateException("Online login is due. Sign in with your Acme email and password to continue. Your configured interval is " + permission.path("onlineLoginHours").asInt() + " hours."); lastServerEpoch = Math.max(lastServerEpoch, now); if (now > Long.parseLong(snapshot.getProperty("lastSeen", "0"))) { snapshot.setProperty("lastSeen", Long.toString(lastServerEpoch)); store.save(snapshot); } } catch (IllegalStateException ex) { throw ex; } catch (Exception ex) { throw new IllegalStateException("Offline access could not be verified. Sign in online to continue.", ex); } }
    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T { throw (T) thrown; }
}
