package cz.talsator.massdkandroid;

import android.graphics.drawable.Drawable;

/**
 * Name and icon of one item in the hamburger menu.
 */
public class HamburgerMenuItem {
    private final String name;
    /**
     * May be null; AccountTest adds an item with no icon.
     */
    private final Drawable icon;

    public HamburgerMenuItem(String name, Drawable icon) {
        this.name = name;
        this.icon = icon;
    }

    public String getName() {
        return name;
    }

    public Drawable getIcon() {
        return icon;
    }
}
