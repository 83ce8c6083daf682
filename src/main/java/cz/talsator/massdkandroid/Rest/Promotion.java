package cz.talsator.massdkandroid.Rest;

import java.util.List;

/**
 * A promotion with its small banner for the menu, its big banner and, once the user has
 * registered the purchase, its registration URLs.
 */
public class Promotion {
    /**
     * A reload brings a new Promotion instance; AccountTest detects a refresh by comparing
     * references.
     */
    private Banner smallBanner;
    private BigBanner bigBanner;
    /**
     * Null until the purchase is registered, so it must be checked before iterating.
     */
    private List<String> registrationUrls;

    public Banner getSmallBanner() {
        return smallBanner;
    }

    public BigBanner getBigBanner() {
        return bigBanner;
    }

    public List<String> getRegistrationUrls() {
        return registrationUrls;
    }
}
