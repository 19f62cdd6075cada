/*
 * Feeds login banners to a listener from two sources. A local random banner is delivered at once
 * on the calling thread. An online banner is then fetched on a background task and passed to the
 * JavaFX thread through Platform.runLater. Local failures are printed to standard error, while
 * online failures and null images are dropped silently.
 */
package in.ovid.retailpos.service;

import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.scene.image.Image;

public class LoginBannerService {
    private final LoginBannerLoader onlineBannerSource=new LoginBannerLoader();
    private final BannerProvider localBannerSource=new BannerProvider();
    public void loadBanners(BannerListener listener){loadLocalBanner(listener);loadOnlineBanner(listener);}private void loadLocalBanner(BannerListener listener){try{Image image=localBannerSource.loadRandomBanner();if(image!=null){listener.onBannerAvailable(image);}}catch(Exception exception){System.err.println("Unable to load local login banner: "+exception.getMessage());}}private void loadOnlineBanner(BannerListener listener){CompletableFuture.supplyAsync(onlineBannerSource::loadBanner).thenAccept(image->{if(image==null)return;Platform.runLater(()->listener.onOnlineBannerAvailable(image));}).exceptionally(exception->null);}
    /**
     * The two callbacks let the caller tell the immediate local image from the later online one;
     * either may never be called.
     */
    public interface BannerListener{void onBannerAvailable(Image image);void onOnlineBannerAvailable(Image image);}
}
