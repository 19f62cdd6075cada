/*
 * Wraps an Apache HttpClient 5 classic client built on a pooled connection manager, using the
 * caller's DNS resolver and fixed timeouts. Retries, redirects and cookies are switched off. send
 * issues a GET when the body is null and a JSON POST otherwise, adds a Bearer header when a token
 * is given, and reads at most 1,000,000 body bytes. DEFAULT is a shared instance that uses the
 * system resolver.
 */
package in.ovid.retailpos.auth;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.hc.client5.http.DnsResolver;
import org.apache.hc.client5.http.SystemDefaultDnsResolver;
import org.apache.hc.client5.http.classic.methods.HttpUriRequestBase;
import org.apache.hc.client5.http.config.ConnectionConfig;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.util.Timeout;

/** HTTP client with bounded timeouts and response size; the DNS resolver is supplied by the caller. */
public final class HttpTransport implements AutoCloseable {
    public static final HttpTransport DEFAULT = new HttpTransport(SystemDefaultDnsResolver.INSTANCE);
    /**
     * Holds the status code and the UTF-8 body, which is "" when the reply has no entity.
     */
    public record HttpResponse2(int status, String body){}
    private final CloseableHttpClient client;
    HttpTransport(DnsResolver resolver){
        // Connecting is capped at 3 seconds and each socket read at 12.
        var manager=PoolingHttpClientConnectionManagerBuilder.create().setDnsResolver(resolver)
                .setDefaultConnectionConfig(ConnectionConfig.custom()
                .setConnectTimeout(Timeout.ofSeconds(3)).setSocketTimeout(Timeout.ofSeconds(12)).build()).build();
        // Waiting for a pooled connection is capped at 5 seconds and the response at 12. With
        // retries off a failed POST is not resent, and with redirect handling off a 3xx is
        // returned as is.
        this.client=HttpClients.custom().setConnectionManager(manager).setDefaultRequestConfig(RequestConfig.custom()
                .setConnectionRequestTimeout(Timeout.ofSeconds(5)).setResponseTimeout(Timeout.ofSeconds(12)).build())
                .disableAutomaticRetries().disableRedirectHandling().disableCookieManagement().build();
    }
    public HttpResponse2 send(URI uri, String body, String bearerToken) throws IOException {
        try {
        // An already interrupted thread fails before any network work.
        if(Thread.currentThread().isInterrupted())throw new InterruptedIOException("Request interrupted");
        var request=new HttpUriRequestBase(body==null?"GET":"POST",uri);
        request.setHeader("Accept","application/json"); request.setHeader("User-Agent","OVID POS Desktop");
        if(bearerToken!=null)request.setHeader("Authorization","Bearer "+bearerToken);
        // The X-OVID-Request header is set only on POST.
        if(body!=null){request.setHeader("X-OVID-Request","1");request.setEntity(new StringEntity(body,ContentType.APPLICATION_JSON));}
        return client.execute(request,response->{
            var entity=response.getEntity(); if(entity==null)return new HttpResponse2(response.getCode(),"");
            try(var input=entity.getContent()){
                // Reading one byte past the limit detects oversize: 1,000,001 bytes read throws,
                // while exactly 1,000,000 is accepted.
                byte[] bytes=input.readNBytes(1_000_001);
                if(bytes.length>1_000_000)throw new IOException("Central response exceeds size limit");
                return new HttpResponse2(response.getCode(),new String(bytes,StandardCharsets.UTF_8));
            }
        });
        } catch(Exception e){throw sneak(e);}
    }
    /**
     * Lets checked exceptions leave send unwrapped.
     */
    @SuppressWarnings("unchecked") private static <T extends Throwable> T sneak(Throwable t) throws T{throw(T)t;}
    @Override public void close() throws IOException {client.close();}
}
