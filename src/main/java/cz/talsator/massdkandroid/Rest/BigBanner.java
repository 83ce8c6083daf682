package cz.talsator.massdkandroid.Rest;

/**
 * The page shown in the big banner dialog for a promotion.
 */
public class BigBanner {
    private String url;
    private String googleAnalyticsId;

    public String getUrl() {
        return url;
    }

    public String getGoogleAnalyticsId() {
        return googleAnalyticsId;
    }
}
