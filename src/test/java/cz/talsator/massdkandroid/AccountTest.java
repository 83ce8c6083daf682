/*
 * Drives AccountActivity's chooser, registration and login forms, plus the account calls a host
 * makes through RestApi, against the services at Hosts. Each test creates fresh random logins so
 * that runs do not collide. Asynchronous results are awaited with Hosts.waitUntil, and result
 * codes, intents and toasts are read through Robolectric shadows. Server refusals are checked by
 * their numeric codes.
 */
package cz.talsator.massdkandroid;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.UUID;

import cz.talsator.massdkandroid.Rest.AccountInfo;
import cz.talsator.massdkandroid.Rest.Promotion;
import cz.talsator.massdkandroid.example.ExampleActivity;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Builds the account screen directly from an intent carrying the app hash, the language and
     * the form to show, without a host activity.
     */
    private static AccountActivity open(int form) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountActivity.class)
                .putExtra("key_apphash", "example-app").putExtra("key_language", "en")
                .putExtra(AccountActivity.REGISTER_OR_LOGIN_INTENT, form);
        return Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
    }

    private static AccountActivity register(String login, String password1, String password2) {
        AccountActivity activity = open(AccountActivity.REGISTER);
        Hosts.register(activity, login, password1, password2);
        return activity;
    }

    /** Sends the form while the stand-in holds its answer, takes the form away, and gives the toast shown. */
    private static String toastAfterTheFormHasGone(AccountActivity activity, Runnable send) {
        // Counts toasts before sending, so the wait below accepts only a new toast and not one
        // left by an earlier step.
        int shown = ShadowToast.shownToastCount();
        synchronized (Hosts.SERVICES) {
            send.run();
            // The form is removed while its answer is held back, so the answer arrives after the
            // form has gone and its toast must still appear.
            activity.getSupportFragmentManager().beginTransaction()
                    .remove(activity.getSupportFragmentManager().findFragmentById(android.R.id.content)).commitNow();
        }
        Hosts.waitUntil(() -> ShadowToast.shownToastCount() > shown);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void chooserLeadsToBothForms() {
        AccountActivity activity = open(AccountActivity.UNDEFINED);
        View content = activity.findViewById(android.R.id.content);
        Hosts.click(content, "Log in");
        // Runs the posted fragment transaction, so the login form's views exist before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.password));
        // Back returns to the chooser because opening the form added a back stack entry.
        activity.getSupportFragmentManager().popBackStackImmediate();
        Hosts.click(content, "Register");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.password1));
    }

    @Test
    public void registeringFinishesWithTheCredentialsAndATakenLoginIsToasted() {
        // A random login keeps this run clear of accounts created before.
        String login = "user" + UUID.randomUUID();
        AccountActivity activity = register(login, "secret", "secret");
        Hosts.waitUntil(activity::isFinishing);
        // A finished registration returns code LOGIN and puts the login and plain password into
        // the result intent.
        assertEquals(AccountActivity.LOGIN, shadowOf(activity).getResultCode());
        assertEquals(login, shadowOf(activity).getResultIntent().getStringExtra(activity.getString(R.string.sp_user_login)));
        assertEquals("secret", shadowOf(activity).getResultIntent().getStringExtra(activity.getString(R.string.sp_user_password)));

        // Registering the same login again must toast the refusal and leave the form open.
        AccountActivity again = register(login, "other", "other");
        Hosts.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Login " + login + " is already taken", ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());

        // The same refusal must still be toasted when the form has been removed before the answer
        // arrives.
        AccountActivity left = open(AccountActivity.REGISTER);
        assertEquals("Login " + login + " is already taken",
                toastAfterTheFormHasGone(left, () -> Hosts.register(left, login, "other", "other")));
    }

    @Test
    public void mismatchedPasswordsMarkBothFieldsAndSendNothing() {
        String login = "user" + UUID.randomUUID();
        // Passwords that differ only in case count as a mismatch and mark both fields.
        AccountActivity activity = register(login, "secret", "Secret");
        for (int id : new int[]{R.id.password1, R.id.password2}) {
            View layout = activity.findViewById(id);
            // The error is set on the enclosing TextInputLayout, so the loop climbs parents from
            // the field until it reaches one.
            while (!(layout instanceof TextInputLayout)) {
                layout = (View) layout.getParent();
            }
            assertEquals(activity.getString(R.string.password_error), ((TextInputLayout) layout).getError());
        }
        // Had the form been sent, this login would now exist.
        assertEquals(3, Hosts.call(c -> new RestApi("example-app", "en", activity).loginUser(login, "secret", c)).getCode());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void loggingInStoresTheTokenAndAWrongPasswordIsToasted() {
        AccountActivity activity = open(AccountActivity.LOGIN);
        // Creates an account whose password is secret, as the later successful login confirms.
        String login = Hosts.newAccount(activity);
        Hosts.logIn(activity, login, "wrong");
        Hosts.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong login or password", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        Hosts.logIn(activity, login, "secret");
        Hosts.waitUntil(activity::isFinishing);
        // A successful login finishes with code REGISTER and leaves a non-empty access token in
        // storage.
        assertEquals(AccountActivity.REGISTER, shadowOf(activity).getResultCode());
        assertNotEquals("", Utilities.load(activity, activity.getString(R.string.sp_access_token)));

        AccountActivity left = open(AccountActivity.LOGIN);
        // A wrong password must still be toasted after its form has gone.
        assertEquals("Wrong login or password", toastAfterTheFormHasGone(left, () -> Hosts.logIn(left, login, "wrong")));
    }

    @Test
    public void logInItemOpensTheLoginFormAndGoesAwayAfterALogin() {
        ExampleActivity activity = Hosts.startExample();
        HamburgerMenu menu = Hosts.menu(activity);
        Hosts.click(menu, "Log in");
        // Log in is started for a result, so its intent can be fed back to the host activity
        // below.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class, request.intent).setup().get();
        Hosts.logIn(account, Hosts.newAccount(activity), "secret");
        Hosts.waitUntil(account::isFinishing);

        // The menu replaces its promotion after a login, so a new object reference is the signal
        // to wait for.
        Promotion before = menu.promotion;
        shadowOf(activity).receiveResult(request.intent, shadowOf(account).getResultCode(), shadowOf(account).getResultIntent());
        Hosts.waitUntil(() -> menu.promotion != before);
        // Once logged in, the Log in item is no longer listed.
        assertEquals(asList("Home", "About", "Share", "Rate"), Hosts.texts(menu, R.id.menu_item_text));
        // Positions are counted in the menu as it is shown, so About, Share and Rate stay last.
        menu.addMenuItem(new HamburgerMenuItem("Second", null), null, 2);
        assertEquals(asList("Second", "Home", "About", "Share", "Rate"), Hosts.texts(menu, R.id.menu_item_text));
    }

    @Test
    public void accountCallsForHosts() {
        ExampleActivity activity = Hosts.startExample();
        HamburgerMenu menu = Hosts.menu(activity);
        // The RestApi a host would use; a login made through it also marks the menu as logged in.
        RestApi api = HamburgerMenu.getRestApi(activity);
        String login = Hosts.newAccount(activity);
        assertEquals(0, Hosts.call(c -> api.loginUser(login, "secret", c)).getCode());
        assertTrue(menu.isLogged());

        AccountInfo info = new AccountInfo();
        // Only the name is passed, so the other fields stay unsent and the language read back is
        // still en.
        assertEquals(0, Hosts.call(c -> api.updateAccountData(info, null, "New name", null, c)).getCode());
        assertEquals(0, Hosts.call(c -> api.getAccount(c, info)).getCode());
        assertEquals(login, info.getLogin());
        assertEquals("New name", info.getName());
        assertEquals("en", info.getLanguage());
        assertEquals(login + "@example.com", info.getEmail());

        // After the change the old password fails with 3 and the new one logs in.
        assertEquals(0, Hosts.call(c -> api.changePassword("secret", "better", c)).getCode());
        assertEquals(3, Hosts.call(c -> api.loginUser(login, "secret", c)).getCode());
        assertEquals(0, Hosts.call(c -> api.loginUser(login, "better", c)).getCode());
        // Reset answers 0 for a known login, compared with 6 for an unknown one below.
        assertEquals(0, Hosts.call(c -> api.resetPassword(login, c)).getCode());

        Promotion before = menu.promotion;
        // Logging out clears the logged state at once, and the promotion reloads afterwards.
        menu.logOut();
        assertFalse(menu.isLogged());
        Hosts.waitUntil(() -> menu.promotion != before);
    }

    @Test
    public void refusalsCarryTheServersResult() {
        ExampleActivity activity = Hosts.startExample();
        RestApi api = HamburgerMenu.getRestApi(activity);
        // A registration whose second argument is empty is refused with 1.
        assertEquals(1, Hosts.call(c -> api.createNewRegistration("user" + UUID.randomUUID(), "", "secret", null, c)).getCode());
        assertEquals(6, Hosts.call(c -> api.resetPassword("nobody", c)).getCode());
        // Before any login, reading and updating the account both answer 4.
        assertEquals(4, Hosts.call(c -> api.getAccount(c, new AccountInfo())).getCode());
        assertEquals(4, Hosts.call(c -> api.updateAccountData(null, null, "Name", null, c)).getCode());
        String login = Hosts.newAccount(activity);
        assertEquals(0, Hosts.call(c -> api.loginUser(login, "secret", c)).getCode());
        // A wrong current password for a change answers 5, while a wrong password at login answers
        // 3.
        assertEquals(5, Hosts.call(c -> api.changePassword("wrong", "better", c)).getCode());
    }
}
