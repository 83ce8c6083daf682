/*
 * Starts the example host activity under Robolectric and registers the billing service with the
 * application first. It then waits until the menu has filled its other-apps list and shows its
 * small banner. Finally it prints the menu item texts, the family titles, the app names and
 * whether the banner is shown. The printout is the only output, since the test asserts nothing.
 */
package cz.talsator.massdkandroid.example;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cz.talsator.massdkandroid.Hosts;
import cz.talsator.massdkandroid.R;
import store.StoreBillingService;

/**
 * Runs the example host app in Robolectric against the stand-ins and prints what its menu shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() {
        System.out.println("Vendor services stand-in: " + Hosts.SERVICES.url());
        StoreBillingService.register(RuntimeEnvironment.getApplication());
        ExampleActivity activity = Hosts.example().get();
        final View menu = activity.findViewById(android.R.id.content);
        // Both conditions depend on asynchronous loads, so printing waits until at least one other
        // app is named and the banner image is visible.
        Hosts.waitUntil(() -> !Hosts.texts(menu, R.id.other_item_text).isEmpty()
                && menu.findViewById(R.id.hamburger_menu_advertisement_image).isShown());
        System.out.println("Menu: " + String.join(", ", Hosts.texts(menu, R.id.menu_item_text)));
        System.out.println("Other apps: " + String.join(", ", Hosts.texts(menu, R.id.familyTitle))
                + ": " + String.join(", ", Hosts.texts(menu, R.id.other_item_text)));
        System.out.println("Small banner shown: " + menu.findViewById(R.id.hamburger_menu_advertisement_image).isShown());
    }
}
