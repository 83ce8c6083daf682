package cz.talsator.massdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import cz.talsator.massdkandroid.Rest.CallResult;
import cz.talsator.massdkandroid.example.ExampleActivity;
import store.StoreBillingService;

@RunWith(RobolectricTestRunner.class)
public class PromotionTest {
    /**
     * Product id used in the stored purchases and in the setup calls, so a purchase matches the
     * promotion item.
     */
    private static final String SKU = "promotion_item";

    private static HamburgerMenu promotionShown(Activity activity) {
        HamburgerMenu menu = Hosts.menu(activity);
        // The banner buttons depend on the loaded promotion, so every test first waits for the
        // menu's promotion field to be set.
        Hosts.waitUntil(() -> menu.promotion != null);
        return menu;
    }

    /** Opens the big banner and clicks its positive button, which must read label. */
    private static void bigBannerClick(HamburgerMenu menu, String label) {
        menu.displayBigBanner();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(label, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Main-thread work that the click posts runs before the test checks what it did.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String storePurchase(Activity activity) {
        // A random purchase token makes every stored purchase distinct.
        String purchase = "{\"productId\":\"" + SKU + "\",\"purchaseToken\":\"" + UUID.randomUUID() + "\"}";
        // The purchase is stored under the preference key that the menu reads. The tests expect it
        // cleared ("") after a purchase is refused and after a purchase is saved.
        Utilities.save(activity, activity.getString(R.string.sp_purchase_json), purchase);
        return purchase;
    }

    /** Waits for the browser to be started on the promotion's registration URL. */
    private static void browserOpened(Activity activity) {
        // peek leaves the intent in the queue so the wait can poll it, and
        // getNextStartedActivityForResult then takes it out.
        Hosts.waitUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult browser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(HamburgerMenu.BROWSER_REQUEST, browser.requestCode);
        assertEquals(Intent.ACTION_VIEW, browser.intent.getAction());
        assertEquals(Hosts.SERVICES.url() + "pages/enroll.html", browser.intent.getDataString());
    }

    @Test
    public void bigBannerOpensFiveSecondsAfterTheStartOnce() {
        ActivityController<ExampleActivity> controller = Hosts.example();
        ExampleActivity activity = controller.get();
        HamburgerMenu menu = promotionShown(activity);
        // Landscape is requested before the banner opens, so the test can see portrait forced
        // while the dialog shows and landscape restored after it closes.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // idleFor moves the looper clock five seconds forward, which runs the delayed task that
        // opens the big banner.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        WebView page = (WebView) ((FrameLayout) dialog.findViewById(R.id.custom)).getChildAt(0);
        assertEquals(Hosts.SERVICES.url() + "pages/promo.html", shadowOf(page).getLastLoadedUrl());
        assertEquals("Buy", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A pause and resume without a new create shows no second banner: the latest dialog is
        // still the closed one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
        // After callOnCreate, the next resume schedules the banner again, and a new dialog opens
        // five seconds later.
        HamburgerMenu.callOnCreate(activity);
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A stored purchase is offered for registration, which needs an account first.
        storePurchase(activity);
        // With a stored purchase and no login, the positive button reads "Login or register" and
        // starts AccountActivity for REGISTER_LOGIN_REQUEST.
        bigBannerClick(menu, "Login or register");
        ShadowActivity.IntentForResult account = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(HamburgerMenu.REGISTER_LOGIN_REQUEST, account.requestCode);
        assertEquals(AccountActivity.class.getName(), account.intent.getComponent().getClassName());
    }

    @Test
    public void buyingEndsUnpaidAgainstTheStore() {
        StoreBillingService store = StoreBillingService.register(RuntimeEnvironment.getApplication());
        ExampleActivity activity = Hosts.example().get();
        HamburgerMenu menu = promotionShown(activity);
        bigBannerClick(menu, "Buy");
        // The purchase screen is launched through an intent sender on a background path, so the
        // test waits until the shadow records that launch.
        Hosts.waitUntil(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        assertEquals(HamburgerMenu.BUY_REQUEST, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        // Backing out of the store's payment screen shows no toast.
        shadowOf(activity).callOnActivityResult(HamburgerMenu.BUY_REQUEST, Activity.RESULT_CANCELED, null);
        assertNull(ShadowToast.getLatestToast());

        // A purchase that the store did not sign with the app's key is refused.
        ShadowActivity.IntentSenderRequest first = shadowOf(activity).getLastIntentSenderRequest();
        bigBannerClick(menu, "Buy");
        Hosts.waitUntil(() -> shadowOf(activity).getLastIntentSenderRequest() != first);
        shadowOf(activity).callOnActivityResult(HamburgerMenu.BUY_REQUEST, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + SKU + "\"}").putExtra("INAPP_DATA_SIGNATURE", "unsigned"));
        assertEquals("-1003: Signature verification failed.", ShadowToast.getTextOfLatestToast());

        // An item already owned is looked up in the inventory, where its signature is refused too.
        store.markOwned(activity.getPackageName(), SKU);
        bigBannerClick(menu, "Buy");
        // Two toasts in all means the owned-item error has followed the first refusal.
        Hosts.waitUntil(() -> ShadowToast.shownToastCount() == 2);
        assertEquals("-1003: Signature verification failed for an owned item.", ShadowToast.getTextOfLatestToast());
        // A refused purchase is cleared from the stored preference.
        assertEquals("", Utilities.load(activity, activity.getString(R.string.sp_purchase_json)));
    }

    @Test
    public void registeringAfterANewAccountSavesThePurchaseAndOpensTheRegistrationUrl() {
        StoreBillingService.register(RuntimeEnvironment.getApplication());
        ExampleActivity activity = Hosts.example().get();
        HamburgerMenu menu = promotionShown(activity);
        storePurchase(activity);
        // loginCheck with a stored purchase and no login starts AccountActivity for a result.
        menu.loginCheck();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(HamburgerMenu.REGISTER_LOGIN_REQUEST, request.requestCode);

        // The account screen is built from the menu's own intent, so it gets the same extras (app
        // hash, language).
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, request.intent).setup().get();
        Hosts.click(account.findViewById(android.R.id.content), "Register");
        // Idling lets the switch to the register form finish before the fields are filled.
        shadowOf(Looper.getMainLooper()).idle();
        Hosts.register(account, "user" + UUID.randomUUID(), "secret", "secret");
        // The account screen finishes once registration succeeds, and its result code and data are
        // then final.
        Hosts.waitUntil(account::isFinishing);

        // receiveResult hands the account screen's result to the host as the system would, which
        // starts saving the purchase.
        shadowOf(activity).receiveResult(request.intent, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
        // The progress dialog opens at once and closes only after the browser has been started.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        browserOpened(activity);
        Hosts.waitUntil(() -> !progress.isShowing());
        assertTrue(menu.isLogged());
        assertEquals("", Utilities.load(activity, activity.getString(R.string.sp_purchase_json)));

        // The registered promotion now has its URLs: Enroll opens the first one.
        bigBannerClick(menu, "Enroll");
        browserOpened(activity);
    }

    @Test
    public void registeringWhenLoggedInSavesOnceAndReportsARefusal() {
        StoreBillingService.register(RuntimeEnvironment.getApplication());
        ExampleActivity activity = Hosts.example().get();
        HamburgerMenu menu = promotionShown(activity);
        String purchase = storePurchase(activity);
        menu.loginCheck();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, request.intent).setup().get();
        Hosts.click(account.findViewById(android.R.id.content), "Log in");
        shadowOf(Looper.getMainLooper()).idle();
        // newAccount registers the login over REST with the password "secret", so this login
        // succeeds.
        Hosts.logIn(account, Hosts.newAccount(activity), "secret");
        Hosts.waitUntil(account::isFinishing);

        shadowOf(activity).receiveResult(request.intent, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
        browserOpened(activity);
        // Once logged in, the menu drops its Log in item.
        assertFalse(Hosts.texts(menu, R.id.menu_item_text).contains("Log in"));

        // The same purchase again is already registered (16), and the promotions still refresh.
        Utilities.save(activity, activity.getString(R.string.sp_purchase_json), purchase);
        menu.loginCheck();
        browserOpened(activity);

        // A refresh that finds no promotion still closes the progress and reports success.
        HamburgerMenu.initialize("no-promotions", Family.MASTER, null, "key", SKU, false, activity);
        Utilities.save(activity, activity.getString(R.string.sp_purchase_json), purchase);
        // The callback only fills a queue, and waitUntil polls it while running the main looper.
        BlockingQueue<Boolean> successes = new LinkedBlockingQueue<>();
        menu.promotionRegistration(new HamburgerMenu.RegistrationProcess() {
            @Override
            public void onRegisterFailed(CallResult result) {
            }

            @Override
            public void onSuccess() {
                successes.add(true);
            }
        });
        Dialog refreshing = ShadowDialog.getLatestDialog();
        Hosts.waitUntil(() -> !successes.isEmpty() && !refreshing.isShowing());

        // A save that the server refuses closes the progress and reports its result.
        Utilities.save(activity, activity.getString(R.string.sp_access_token), "expired");
        BlockingQueue<CallResult> failures = new LinkedBlockingQueue<>();
        menu.promotionRegistration(new HamburgerMenu.RegistrationProcess() {
            @Override
            public void onRegisterFailed(CallResult result) {
                failures.add(result);
            }

            @Override
            public void onSuccess() {
            }
        });
        Dialog progress = ShadowDialog.getLatestDialog();
        Hosts.waitUntil(() -> !failures.isEmpty() && !progress.isShowing());
        // peek reads the first failure without taking it; the refusal comes back with code 4.
        assertEquals(4, failures.peek().getCode());
    }
}
