package cz.talsator.massdkandroid.Rest;

import java.util.List;

/**
 * A family of apps listed in the menu.
 */
public class AppFamily {
    private String name;
    /**
     * Returned as received; nothing here puts an empty list in place of a missing one.
     */
    private List<App> apps;

    public String getName() {
        return name;
    }

    public List<App> getApps() {
        return apps;
    }
}
