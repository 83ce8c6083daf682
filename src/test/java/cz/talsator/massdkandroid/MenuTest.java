package cz.talsator.massdkandroid;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import cz.talsator.massdkandroid.example.ExampleActivity;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    /**
     * Web store page prefix, followed by a package id: for the Timer app it gives STORE +
     * "cz.talsator.timer".
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=";

    @Test
    public void initializeReachesTheAboutAndAccountIntents() throws Exception {
        ExampleActivity activity = Hosts.startExample();
        // A host that gives no analytics id gets no tracker, and the items work without one.
        Field tracker = HamburgerMenu.class.getDeclaredField("analyticsTracker");
        // getDeclaredField with setAccessible lets the test write the field whatever its declared
        // access.
        tracker.setAccessible(true);
        // The first null is the receiver, which reflection accepts only because the field is
        // static; the second clears it.
        tracker.set(null, null);
        // The menu is set up again after the tracker is cleared, with null as the third argument,
        // so the clicks below run with no tracker.
        HamburgerMenu.initialize("example-app", Family.MASTER, null, "key", "promotion_item", true, activity);
        Hosts.click(Hosts.menu(activity), "About");
        // getNextStartedActivity removes the intent from the shadow's queue, so the next read sees
        // only activities started after this one.
        Intent about = shadowOf(activity).getNextStartedActivity();
        assertEquals(About.class.getName(), about.getComponent().getClassName());
        assertEquals(activity.getPackageName(), about.getStringExtra("ABOUT_APP_PACKAGE_NAME"));
        assertEquals("example-app", about.getStringExtra("ABOUT_APP_HASH"));
        assertEquals(Family.MASTER, about.getSerializableExtra("ABOUT_INTENT_FAMILY"));

        Hosts.click(Hosts.menu(activity), "Log in");
        // Log in starts its activity for a result, so its intent is read from the for-result queue
        // together with its request code.
        ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(HamburgerMenu.LOGIN_REQUEST, login.requestCode);
        assertEquals(AccountActivity.class.getName(), login.intent.getComponent().getClassName());
        // The extra keys are string resources, so the test resolves them through getString instead
        // of using literal keys.
        assertEquals("example-app", login.intent.getStringExtra(activity.getString(R.string.key_apphash)));
        assertEquals("en", login.intent.getStringExtra(activity.getString(R.string.key_language)));
    }

    @Test
    public void builtInItemsStayLastAndHostItemsAreClamped() {
        HamburgerMenu menu = Hosts.menu(Hosts.startExample());
        assertEquals(asList("Home", "Log in", "About", "Share", "Rate"), Hosts.texts(menu, R.id.menu_item_text));
        menu.addMenuItem(new HamburgerMenuItem("Second", null), null, 2);
        // The expected list below shows where each item lands. About, Share and Rate stay last,
        // and both position 4 and position -1 put the item before Home.
        menu.addMenuItem(new HamburgerMenuItem("Past the end", null), null, 4);
        menu.addMenuItem(new HamburgerMenuItem("Negative", null), null, -1);
        assertEquals(asList("Negative", "Past the end", "Home", "Log in", "Second", "About", "Share", "Rate"),
                Hosts.texts(menu, R.id.menu_item_text));

        Drawable icon = new ColorDrawable(Color.RED);
        // With eight items, index 2 is Home, which becomes Start. Index 5 is About, which keeps
        // its text in the expected list, and -1 changes nothing.
        menu.changeMenuItemText("Start", 2);
        menu.changeMenuItemText("Not About", 5);
        menu.changeMenuItemText("Nothing", -1);
        // Index 7 is Rate, whose icon the last assertion checks; 8 is one past the end.
        menu.changeMenuItemIcon(icon, 7);
        menu.changeMenuItemIcon(icon, 8);
        assertEquals(asList("Negative", "Past the end", "Start", "Log in", "Second", "About", "Share", "Rate"),
                Hosts.texts(menu, R.id.menu_item_text));
        // find returns the TextView showing "Rate"; its parent row holds that item's icon view.
        View rate = (View) Hosts.find(menu, "Rate").getParent();
        assertSame(icon, ((ImageView) rate.findViewById(R.id.menu_item_icon)).getDrawable());
    }

    @Test
    public void rateOpensTheStorePageOfTheHostPackage() {
        ExampleActivity activity = Hosts.startExample();
        String id = activity.getPackageName();
        Hosts.click(Hosts.menu(activity), "Rate");
        assertEquals(STORE + id, shadowOf(activity).getNextStartedActivity().getDataString());

        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)), store);
        Hosts.click(Hosts.menu(activity), "Rate");
        assertEquals("market://details?id=" + id, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void shareSendsTheStoreLink() {
        ExampleActivity activity = Hosts.startExample();
        Hosts.click(Hosts.menu(activity), "Share");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(STORE + activity.getPackageName(), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void colourSettersPaintItemsAndFamilyTitles() {
        Utilities.save(org.robolectric.RuntimeEnvironment.getApplication(), "APP_FAMILIES_SHARED_PREFERENCES",
                "[{\"name\":\"Cached\",\"apps\":[{\"name\":\"Old\",\"storeUrl\":\"" + STORE + "old\",\"googleId\":\"old\"}]}]");
        HamburgerMenu menu;
        // While the stand-in holds its answers, the menu shows the cached families.
        synchronized (Hosts.SERVICES) {
            menu = Hosts.menu(Hosts.example().get());
            assertEquals(asList("Features by Cached"), Hosts.texts(menu, R.id.familyTitle));
            menu.setTextColor(Color.RED);
            menu.setFamilyTitleColor(Color.BLUE);
            menu.setDividerColor(Color.GREEN);
            // The alpha byte 0x80 is 128, giving an icon alpha of 128/255 ≈ 0.502. The colour goes
            // into a colour filter, which passing null removes.
            menu.setIconColor(0x80FF0000);
            assertEquals(Color.RED, ((TextView) Hosts.find(menu, "Rate")).getCurrentTextColor());
            assertEquals(Color.RED, ((TextView) Hosts.find(menu, "Old")).getCurrentTextColor());
            assertEquals(Color.BLUE, ((TextView) Hosts.find(menu, "Features by Cached")).getCurrentTextColor());
            assertEquals(Color.GREEN, ((ColorDrawable) menu.findViewById(R.id.divider).getBackground()).getColor());
            ImageView icon = menu.findViewById(R.id.menu_item_icon);
            assertEquals(0x80 / 255f, icon.getAlpha(), 0.001);
            assertNotNull(icon.getColorFilter());
            menu.setIconColor(null);
            assertNull(icon.getColorFilter());
        }
        // Families from the stand-in replace the cached ones and take the colours set before.
        final HamburgerMenu shown = menu;
        Hosts.waitUntil(() -> Hosts.find(shown, "Features by Talsator") != null);
        assertEquals(Color.BLUE, ((TextView) Hosts.find(menu, "Features by Talsator")).getCurrentTextColor());
        assertEquals(Color.RED, ((TextView) Hosts.find(menu, "Notes")).getCurrentTextColor());

        menu.useAppTheme();
        TypedValue primary = new TypedValue();
        menu.getContext().getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        // useAppTheme paints the menu background with the colour that the context's theme resolves
        // for colorPrimary.
        assertEquals(primary.data, ((ColorDrawable) menu.getBackground()).getColor());
        Drawable image = new ColorDrawable(Color.YELLOW);
        menu.setHamburgerImage(image);
        ImageView banner = menu.findViewById(R.id.hamburger_menu_advertisement_image);
        assertSame(image, banner.getDrawable());
        // isShown is true only while the banner and all its parents are visible, so setting the
        // image also shows the banner.
        assertTrue(banner.isShown());
    }

    @Test
    public void otherAppsComeFromTheMenuServiceAndOpenTheStore() {
        ExampleActivity activity = Hosts.startExample();
        assertEquals(asList("Features by Talsator"), Hosts.texts(Hosts.menu(activity), R.id.familyTitle));
        assertEquals(asList("Notes", "Timer"), Hosts.texts(Hosts.menu(activity), R.id.other_item_text));
        synchronized (Hosts.SERVICES) {
            assertEquals(asList("Notes", "Timer"), Hosts.texts(new HamburgerMenu(activity), R.id.other_item_text));
        }
        Hosts.click(Hosts.menu(activity), "Timer");
        // Clicking another app opens the store page for that app's package, not the host's.
        assertEquals(STORE + "cz.talsator.timer", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void smallBannerIsDownloadedStoredAndOpensTheBigBanner() {
        ExampleActivity activity = Hosts.startExample();
        ImageView banner = activity.findViewById(R.id.hamburger_menu_advertisement_image);
        // The banner is shown only after its image has been downloaded, so waiting on isShown
        // waits for the download.
        Hosts.waitUntil(banner::isShown);
        assertEquals(320, ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth());
        // The same 320-pixel image can be loaded from local storage under the name
        // "/promo-small.png".
        assertEquals(320, Utilities.loadImage("/promo-small.png", activity).getWidth());
        banner.performClick();
        // Clicking the small banner opens the big banner as a dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A refresh that finds no promotion hides the banner.
        HamburgerMenu.initialize("no-promotions", Family.MASTER, null, "key", "sku", false, activity);
        Hosts.menu(activity).refreshSmallBanner();
        Hosts.waitUntil(() -> !banner.isShown());
    }
}
