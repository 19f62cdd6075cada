package in.ovid.retailpos.controller;

/** Service-only item pricing workflow. All pricing behaviour lives in {@code ItemPricingController}. */
public final class ServicePricingController extends ItemPricingController {
    public ServicePricingController() {
        super(true);
    }
}
