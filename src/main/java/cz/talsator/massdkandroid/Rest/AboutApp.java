package cz.talsator.massdkandroid.Rest;

/**
 * An app listed on the About screen.
 */
public class AboutApp {
    private String name;
    private String iconUrl;
    /**
     * The fields have no setters; instances come from the apps/about answer.
     */
    private String storeUrl;

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getStoreUrl() {
        return storeUrl;
    }
}
