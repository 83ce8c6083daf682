/*
 * Checks the About screen opened by the menu's About item. The screen must name the calling app,
 * show or hide the family logo block according to the family in its intent, and list the families
 * with icons fetched from the server. A second visit must reuse the cached list and icons, and
 * tapping an app must open its store page.
 */
package cz.talsator.massdkandroid;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import cz.talsator.massdkandroid.example.ExampleActivity;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    /**
     * The expected colour of each app icon's top-left pixel, which tells the two downloaded images
     * apart.
     */
    private static final int NOTES_ICON = Color.rgb(0xFF, 0xC1, 0x07);
    private static final int TIMER_ICON = Color.rgb(0x5E, 0x35, 0xB1);

    /**
     * Finds the view with the app's name, climbs to its row and reads pixel (0, 0) of the logo
     * bitmap. It throws when the app is not listed yet, which is why the wait below checks for
     * Notes first.
     */
    private static int icon(About about, String app) {
        View shown = (View) Hosts.find(about.findViewById(R.id.about_app_families), app).getParent();
        return ((BitmapDrawable) ((ImageView) shown.findViewById(R.id.about_app_logo)).getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void aboutShowsTheCallingAppAndTheFamiliesWithTheirIcons() {
        ExampleActivity activity = Hosts.startExample();
        Hosts.click(Hosts.menu(activity), "About");
        // The About item starts an ordinary activity, so its intent is taken from the shadow and
        // the screen is built from it directly.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        About about = Robolectric.buildActivity(About.class, intent).setup().get();
        assertEquals(activity.getPackageManager().getApplicationLabel(activity.getApplicationInfo()).toString(),
                ((TextView) about.findViewById(R.id.about_calling_app_text)).getText().toString());
        assertEquals(View.VISIBLE, about.findViewById(R.id.about_master_touch).getVisibility());
        assertNotNull(((ImageView) about.findViewById(R.id.family_logo)).getDrawable());

        // Names and icons load asynchronously, so the test waits until both listed icons show
        // their expected colours.
        Hosts.waitUntil(() -> Hosts.find(about.findViewById(R.id.about_app_families), "Notes") != null
                && icon(about, "Notes") == NOTES_ICON && icon(about, "Timer") == TIMER_ICON);
        assertEquals(asList("Apps by Talsator"), Hosts.texts(about.findViewById(R.id.about_app_families), R.id.about_app_family_title));
        assertEquals(asList("Notes", "Timer"), Hosts.texts(about.findViewById(R.id.about_app_families), R.id.about_app_name));
        // The Notes icon must also have been stored under its path, where the second visit can
        // find it.
        assertNotNull(Utilities.loadImage("/notes.png", about));

        // While the stand-in holds its answers, a second visit shows the cached list and stored icons.
        synchronized (Hosts.SERVICES) {
            About second = Robolectric.buildActivity(About.class, intent).setup().get();
            assertEquals(asList("Notes", "Timer"), Hosts.texts(second.findViewById(R.id.about_app_families), R.id.about_app_name));
            assertEquals(NOTES_ICON, icon(second, "Notes"));
            assertEquals(TIMER_ICON, icon(second, "Timer"));
        }
        // Tapping an app row starts a view of that app's store URL.
        Hosts.click(about.findViewById(R.id.about_app_families), "Timer");
        assertEquals("https://play.google.com/store/apps/details?id=cz.talsator.timer",
                shadowOf(about).getNextStartedActivity().getDataString());
    }

    @Test
    public void anotherFamilyHidesTheLogoBlock() {
        ExampleActivity activity = Hosts.startExample();
        Hosts.click(Hosts.menu(activity), "About");
        // Overriding the family extra on the same intent is enough to hide the logo block.
        Intent intent = shadowOf(activity).getNextStartedActivity().putExtra("ABOUT_INTENT_FAMILY", Family.ANNIE);
        About about = Robolectric.buildActivity(About.class, intent).setup().get();
        assertEquals(View.GONE, about.findViewById(R.id.about_master_touch).getVisibility());
    }
}
