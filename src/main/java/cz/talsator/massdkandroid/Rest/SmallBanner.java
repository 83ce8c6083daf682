package cz.talsator.massdkandroid.Rest;

/**
 * The image shown in the menu for a promotion.
 */
public class SmallBanner {
    private String url;
    private String googleAnalyticsId;

    public String getUrl() {
        return url;
    }

    public String getGoogleAnalyticsId() {
        return googleAnalyticsId;
    }
}
