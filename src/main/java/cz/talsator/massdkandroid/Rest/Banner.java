package cz.talsator.massdkandroid.Rest;

/**
 * A banner of a promotion: its image or page, and its analytics id. The small banner in the menu
 * is one.
 */
public class Banner {
    private String url;
    private String googleAnalyticsId;

    /**
     * BigBanner inherits this unchanged; only the type tells a page from an image.
     */
    public String getUrl() {
        return url;
    }

    public String getGoogleAnalyticsId() {
        return googleAnalyticsId;
    }
}
