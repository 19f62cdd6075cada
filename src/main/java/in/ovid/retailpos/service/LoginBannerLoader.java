/*
 * Downloads a banner image over HTTP and decodes it into a JavaFX Image, returning null instead of
 * throwing on any problem. The URL comes from a system property, with a built-in default. On every
 * call the loader asks its factory for a gateway, and the package-private constructor lets another
 * factory be supplied.
 */
package in.ovid.retailpos.service;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Objects;
import java.util.function.Supplier;

import javafx.scene.image.Image;

/**
 * Best-effort loader for today's login banner. Any HTTP failure, wrong
 * content type or undecodable image yields {@code null}.
 */
public class LoginBannerLoader {

    private static final String DEFAULT_BANNER_URL =
            "https://adverts.example/retailpos/todaysloginbanner";

    private final Supplier<HttpGateway> clientFactory;
    private final String bannerUrl;

    public LoginBannerLoader() {
        this(() -> new HttpGateway(
                Duration.ofSeconds(5), HttpClient.Redirect.NEVER));
    }

    LoginBannerLoader(Supplier<HttpGateway> clientFactory) {
        this.clientFactory = Objects.requireNonNull(clientFactory);
        // The URL is read once at construction, so later property changes do not affect this
        // instance.
        this.bannerUrl = System.getProperty(
                "ovid.retailpos.adverts.url", DEFAULT_BANNER_URL);
    }

    /**
     * @return the downloaded banner, or {@code null} for any retrieval or
     *         decoding failure.
     */
    public Image loadBanner() {
        try {
            // URI.create throws on a malformed property value, and the catch below turns that into
            // null.
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(bannerUrl))
                    .timeout(Duration.ofSeconds(10))
                    .header("Accept", "image/*")
                    .GET()
                    .build();
            HttpResponse<byte[]> response = clientFactory.get()
                    .send(request, HttpResponse.BodyHandlers.ofByteArray());
            // Only an exact 200 is accepted, so other success codes such as 204 also give null.
            if (response.statusCode() != 200) {
                return null;
            }
            // A missing header becomes an empty string and fails the image/ check, and lowercasing
            // lets Image/PNG pass.
            String contentType = response.headers()
                    .firstValue("Content-Type")
                    .orElse("")
                    .toLowerCase();
            if (!contentType.startsWith("image/")) {
                return null;
            }
            byte[] body = response.body();
            if (body == null || body.length == 0) {
                return null;
            }
            // JavaFX reports decode failures through isError rather than by throwing, which is why
            // the result is checked.
            Image image = new Image(new ByteArrayInputStream(body));
            return image.isError() ? null : image;
        } catch (Exception ex) {
            // Sets the interrupt flag again so callers can still see the interruption after it is
            // swallowed here.
            if (ex instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            return null;
        }
    }

    public String getBannerUrl() {
        return bannerUrl;
    }
}
