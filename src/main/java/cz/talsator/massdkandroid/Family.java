/*
 * Lists the app families. Only MASTER maps to a logo drawable; every other value gets null.
 */
package cz.talsator.massdkandroid;

import android.content.Context;
import android.graphics.drawable.Drawable;

public enum Family {
    MASTER,
    ANNIE,
    WOMBAY,
    C4D,
    NO_FAMILY;

    public static Drawable getFamilyLogo(Family family, Context context) {
        switch (family) {
            case MASTER:
                return context.getResources().getDrawable(R.drawable.master_touch_logo);
        }
        return null;
    }
}
