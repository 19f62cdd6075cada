/*
 * Talks to the central server over JSON, first checking that the configured base URL is allowed.
 * login validates the credentials, stores the returned bearer token and account on this instance,
 * and publishes the instance as the shared current client. Every request after that sends the
 * token through HttpGateway and maps transport failures and non-200 replies to CentralException.
 * Access checks, device sync and license grants build newline-joined messages signed with the
 * local installation key, and hand the results to AccessGuard.
 */
package in.ovid.retailpos.auth;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;

import in.ovid.retailpos.service.HttpGateway;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.net.ssl.SSLException;

import org.apache.hc.client5.http.ConnectTimeoutException;
import org.apache.hc.core5.http.ConnectionClosedException;
import org.apache.hc.core5.http.ConnectionRequestTimeoutException;
import org.apache.hc.core5.http.NoHttpResponseException;

public final class CentralClient {
    /**
     * statusCode 0 means no HTTP reply was received. details holds the parsed body of a non-200
     * reply. userFacing marks reachability failures, which callers treat as transient.
     */
    public static final class CentralException extends Exception {
        public final int statusCode; public final JsonNode details;
        private boolean userFacing;
        CentralException(int statusCode, String message) { this(statusCode, message, JsonNodeFactory.instance.objectNode()); }
        CentralException(int statusCode, String message, JsonNode details){super(message);this.statusCode=statusCode;this.details=details;}
    }
    private final ObjectMapper mapper=new ObjectMapper();
    /**
     * The system property wins, then the environment variable, then the built-in default.
     */
    private final URI centralUrl = URI.create(System.getProperty("ovid.central.url",
            System.getenv().getOrDefault("OVID_CENTRAL_URL",
            "https://centralapi.example:8443/centralapi/api")));
    private String token; private JsonNode account;
    /**
     * Volatile, so other threads see the client published by login.
     */
    private static volatile CentralClient current;
    public static CentralClient getCurrent() { return current; }

    public CentralClient() {
        // HTTPS is mandatory except localhost HTTP for local development.
        if (centralUrl.getUserInfo() != null || centralUrl.getQuery() != null || centralUrl.getFragment() != null
                || centralUrl.getHost() == null
                || !("https".equals(centralUrl.getScheme()) || ("http".equals(centralUrl.getScheme())
                        && Set.of("localhost", "127.0.0.1", "[::1]").contains(centralUrl.getHost()))))
            throw new IllegalArgumentException("Central requires HTTPS (local development may use localhost HTTP).");
    }

    public JsonNode login(String email, String password) {
        InputValidator.requireValid(InputValidator.validateEmail(email, true));
        InputValidator.requireValid(InputValidator.validatePassword(password, true, false));
        // Clearing both first means the login request carries no old token, and a failed login
        // leaves the client without a session.
        token = null;
        account = null;
        JsonNode response = post("/desktop/login", Map.of("email", InputValidator
                .normalizeEmail(email), "password", password));
        LocalSettings settings = new LocalSettings();
        settings.load();
        // A reply without a token yields an empty string, not null.
        token = response.path("token").asText();
        account = response.path("account");
        current = this;
        return account;
    }

    public JsonNode getAccount() { return account; }
    /**
     * A null body is what marks a request as GET.
     */
    public JsonNode get(String path) { return request(path,null); }
    public JsonNode post(String path, Object body) { return request(path,body); }

    private JsonNode request(String path, Object body) { try {
        HttpTransport.HttpResponse2 response;
        try {
            // A trailing slash is stripped so that ".../api/" plus "/desktop/login" becomes
            // ".../api/desktop/login".
            URI endpoint=URI.create(centralUrl.toString().replaceAll("/$","")+path);
            String requestBody=body==null?null:mapper.writeValueAsString(body);
            response=HttpGateway.authenticate(endpoint,requestBody,token);
        } catch(ConnectTimeoutException e){
            throw userFacingError("Connection to Ovid Central timed out after trying its available addresses. Check the network and retry.");
        } catch(SSLException e){
            // TLS failures are not flagged userFacing, so access checks treat them as hard
            // failures.
            throw new CentralException(0,"A secure connection to Ovid Central could not be established. Check the server certificate and this computer's date and time.");
        } catch(UnknownHostException | SocketException | SocketTimeoutException |
                NoHttpResponseException |
                ConnectionClosedException |
                ConnectionRequestTimeoutException e){
            throw userFacingError("Ovid Central could not be reached. Check the connection and retry.");
        } catch(IOException e){throw new CentralException(0,"Ovid Central could not be reached. Check the connection and retry.");}
        // Only the access-status endpoint treats 408, 429 and 5xx as transient; on other paths
        // these statuses go on to JSON parsing.
        if("/desktop/access-status".equals(path)&&isRetryableStatus(response.status())){
            throw userFacingError("OVID Central is temporarily unavailable. The access check will retry.");
        }
        // More than 1,000,000 characters is reported as status 502.
        if(response.body().length()>1_000_000)throw new CentralException(502,"Ovid Central returned an invalid response.");
        if(response.status()==404)throw new CentralException(404,endpointUnavailableMessage(path));
        // A body that cannot be parsed, or parses to null, becomes an error carrying the HTTP
        // status.
        JsonNode json; try{json=mapper.readTree(response.body()); if(json==null)throw new IllegalArgumentException();}catch(Exception ignored){throw new CentralException(response.status(),"Ovid Central returned an invalid response.");}
        // The server's "message" field becomes the exception text, and the full JSON is kept in
        // details.
        if(response.status()!=200) throw new CentralException(response.status(),json.path("message").asText("Online request failed."),json);
        return json;
    } catch(Exception e){throw sneak(e);} }



    private static boolean isRetryableStatus(int status){
        return status == 408 || status == 429 || status == 500 || status == 502
                || status == 503 || status == 504;
    }

    private static CentralException userFacingError(String message){
        CentralException exception = new CentralException(0,message); exception.userFacing=true; return exception;
    }

    /**
     * A userFacing failure falls back to the local AccessGuard check and returns false; any other
     * error propagates.
     */
    public boolean isOnlineLoginRequired() {
        try { return checkAccess().path("onlineLoginRequired").asBoolean(); }
        catch(Exception e){ if(!(e instanceof CentralException error)||!error.userFacing)throw sneak(e); AccessGuard.getInstance().checkAccess(); return false; }
    }

    /**
     * Package-private; it turns a 404 into text specific to the endpoint.
     */
    static String endpointUnavailableMessage(String path){
        if("/desktop/access-status".equals(path))
            return "The Central login-check service is unavailable. Deploy the OVID Central server update, then retry.";
        if("/business-classification".equals(path))
            return "Business categories are not available on this Ovid Central server yet. OVID must deploy the business registration server update before you can continue.";
        if("/desktop/signup".equals(path))
            return "Account creation is not available on this Ovid Central server yet. OVID must deploy the registration server update before you can continue.";
        return "The requested Ovid Central service was not found. Check the configured server address and that the server is up to date.";
    }

    /**
     * Without an installationId the server is not contacted and online login is reported as
     * required.
     */
    public JsonNode checkAccess() { try {
        LocalSettings settings=new LocalSettings(); Properties properties=settings.load();
        if(!properties.containsKey("installationId"))
            return mapper.createObjectNode().put("onlineLoginRequired", true);
        UUID requestId=UUID.randomUUID(); String permission=properties.getProperty("permission","");
        // Hashing the permission lets the signature cover it; an absent permission hashes the
        // empty string.
        String permissionHash=HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(permission.getBytes(StandardCharsets.UTF_8)));
        // Lines in order: tag, installationId, requestId, permission hash.
        String signedMessage="OVID_POS_ACCESS_STATUS\n"+properties.getProperty("installationId")+"\n"+requestId+"\n"+permissionHash;
        JsonNode response=post("/desktop/access-status",Map.of("installationId",properties.getProperty("installationId"),"requestId",requestId,"publicKey",properties.getProperty("publicKey"),"signature",settings.sign(signedMessage),"permission",permission));
        return AccessGuard.getInstance().applyAccessResponse(response.path("status").asText(),requestId);
    } catch(Exception e){ if(!(e instanceof CentralException central)||!central.userFacing)AccessGuard.getInstance().blockAccess(); throw sneak(e); }}

    /**
     * Refuses to run unless AccessGuard already holds valid access.
     */
    public JsonNode syncDevice(String operation, JsonNode payload){
        AccessGuard.getInstance().requireValidAccess();
        LocalSettings settings=new LocalSettings(); Properties p=settings.load();
        String installationId=p.getProperty("installationId"); String permissionToken=p.getProperty("permission"); String requestId=payload.path("requestId").asText(); String payloadText=payload.toString();
        try { MessageDigest sha=MessageDigest.getInstance("SHA-256");
            // digest() resets the MessageDigest, so reusing it for the payload hash gives an
            // independent result.
            String tokenHash=HexFormat.of().formatHex(sha.digest(permissionToken.getBytes(StandardCharsets.UTF_8)));
            String payloadHash=HexFormat.of().formatHex(sha.digest(payloadText.getBytes(StandardCharsets.UTF_8)));
            // Signs the tag, installationId, requestId, operation, token hash and payload hash,
            // joined by newlines.
            String message="OVID_POS_DEVICE_SYNC\n"+installationId+"\n"+requestId+"\n"+operation+"\n"+tokenHash+"\n"+payloadHash;
            return post("/desktop/device-sync",Map.of("installationId",installationId,"requestId",requestId,"operation",operation,"permission",permissionToken,"payload",payloadText,"signature",settings.sign(message)));
        } catch(Exception e){throw sneak(e);} }

    public void grantLicense(UUID branchId, UUID licenseId){try{
        // checkAccess runs first and throws if the access check fails, so no grant is attempted.
        checkAccess(); LocalSettings settings=new LocalSettings(); Properties p=settings.load(); UUID r=UUID.randomUUID(); long issued=AccessGuard.getInstance().currentEpochSecond();
        String m="OVID_POS_DESKTOP\n"+p.getProperty("installationId")+"\n"+branchId+"\n"+licenseId+"\n"+r+"\n"+issued;
        var request=Map.of("installationId",p.getProperty("installationId"),"branchId",branchId,"licenseId",licenseId,"requestId",r,"issuedAt",issued,"publicKey",p.getProperty("publicKey"),"signature",settings.sign(m),"os",System.getProperty("os.name"),"architecture",System.getProperty("os.arch"));
        // A 403 marks the installation denied before the error is rethrown.
        try { AccessGuard.getInstance().applyPermission(post("/desktop/grant",request).path("permission").asText()); } catch(Exception e){ if(e instanceof CentralException central&&central.statusCode==403)AccessGuard.getInstance().markDenied(); throw e; }
    }catch(Exception ex){throw sneak(ex);} }

    @SuppressWarnings("unchecked") private static <T extends Throwable> T sneak(Throwable t) throws T{throw(T)t;}
}
