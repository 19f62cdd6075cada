/*
 * Wraps one configured java.net.http client for general requests and offers a static sign-in call
 * that goes through the shared default transport instead of that client.
 */
package in.ovid.retailpos.service;

import in.ovid.retailpos.auth.HttpTransport;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

public final class HttpGateway {
    private final HttpClient httpClient;

    /**
     * Timeout and redirect policy are fixed here for the life of the gateway, since the built
     * client cannot be reconfigured afterwards.
     */
    public HttpGateway(Duration connectTimeout, HttpClient.Redirect redirect) {
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(connectTimeout)
                .followRedirects(redirect)
                .build();
    }

    public <T> HttpResponse<T> send(HttpRequest request, HttpResponse.BodyHandler<T> bodyHandler)
            throws IOException, InterruptedException {
        return httpClient.send(request, bodyHandler);
    }

    /**
     * Static, so it needs no gateway instance; it does not use the client built in the
     * constructor.
     */
    public static HttpTransport.HttpResponse2 authenticate(URI signInUri, String bodyJson, String token) throws IOException {
        return HttpTransport.DEFAULT.send(signInUri, bodyJson, token);
    }
}
