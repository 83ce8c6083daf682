package cz.talsator.massdkandroid.Rest;

import java.util.List;

/**
 * A promotion with its small banner for the menu, its big banner and, once the user has
 * registered the purchase, its registration URLs.
 */
public class Promotion {
    private SmallBanner smallBanner;
    private BigBanner bigBanner;
    private List<String> registrationUrls;

    public SmallBanner getSmallBanner() {
        return smallBanner;
    }

    public BigBanner getBigBanner() {
        return bigBanner;
    }

    public List<String> getRegistrationUrls() {
        return registrationUrls;
    }
}
