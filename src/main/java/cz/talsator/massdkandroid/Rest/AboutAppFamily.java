package cz.talsator.massdkandroid.Rest;

import java.util.List;

/**
 * A family of apps listed on the About screen.
 */
public class AboutAppFamily {
    private String name;
    /**
     * Returned as received; nothing here puts an empty list in place of a missing one.
     */
    private List<AboutApp> apps;

    public String getName() {
        return name;
    }

    public List<AboutApp> getApps() {
        return apps;
    }
}
