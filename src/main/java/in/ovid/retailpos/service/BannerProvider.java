/*
 * Picks one of a fixed set of login banner images from the classpath at random, falls back through
 * the rest of the list until one loads, and returns null if none can be loaded.
 */
package in.ovid.retailpos.service;

import java.net.URL;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import javafx.scene.image.Image;

public class BannerProvider {
    private static final List<String> bannerPaths = List.of(
            "/images/ovid-retailpos-login-banner-1.png",
            "/images/ovid-retailpos-login-banner-2.png",
            "/images/ovid-retailpos-login-banner-3.png",
            "/images/ovid-retailpos-login-banner-4.png"
    );

    public Image loadRandomBanner() {
        if (bannerPaths.isEmpty()) {
            return null;
        }

        // Starting at a random index and wrapping with the modulo below tries each path exactly
        // once per call; with four paths and a start of 2, the order is 2, 3, 0, 1.
        int startIndex = ThreadLocalRandom.current().nextInt(bannerPaths.size());
        for (int offset = 0; offset < bannerPaths.size(); offset++) {
            int index = (startIndex + offset) % bannerPaths.size();
            String bannerPath = bannerPaths.get(index);
            URL resource = getClass().getResource(bannerPath);
            System.out.println("Looking for banner: " + bannerPath);
            System.out.println("Banner resource: " + resource);
            if (resource == null) {
                continue;
            }
            try {
                Image image = new Image(resource.toExternalForm());
                System.out.println("Image URL: " + resource.toExternalForm());
                System.out.println("Image loaded: " + !image.isError());

                // A resource that exists but fails to decode is skipped like a missing one, and
                // the loop moves on to the next path.
                if (!image.isError()) {
                    return image;
                }
            } catch (Exception e) {
                System.err.println("Unable to load banner " + bannerPath + ": " + e.getMessage());
            }
        }

        return null;
    }
}
