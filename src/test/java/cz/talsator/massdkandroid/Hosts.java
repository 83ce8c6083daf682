package cz.talsator.massdkandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import cz.talsator.massdkandroid.Rest.CallResult;
import cz.talsator.massdkandroid.example.ExampleActivity;

import vendor.VendorServices;

/**
 * Test helper: starts the vendor's stand-in once and points the library at it, waits for the
 * library's background work, and reads what a view tree shows.
 */
public final class Hosts {
    public static final VendorServices SERVICES;
    /**
     * Background threads add to this list while the test thread reads and removes from it, so it
     * must be safe to use from several threads.
     */
    private static final List<Throwable> CRASHES = new CopyOnWriteArrayList<>();

    static {
        try {
            SERVICES = VendorServices.start();
        } catch (Exception e) {
            // A failed start fails the class's initialization, so every later use of Hosts fails
            // too.
            throw new ExceptionInInitializerError(e);
        }
        System.setProperty("massdk.services.url", SERVICES.url());
        // Retrofit answers on Android's main thread only where it sees Android's VM.
        System.setProperty("java.vm.name", "Dalvik");
        // On a device, an exception that ends a background thread ends the app.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> CRASHES.add(e));
    }

    private Hosts() {
    }

    /** Runs the main looper until the condition holds, for ten seconds at most, failing on a crash. */
    public static void waitUntil(BooleanSupplier condition) {
        // This is a wall-clock deadline. The 20 ms sleeps between rounds give background threads
        // time to post their results.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Runs whatever background work has posted to the main thread, so its callbacks land
            // before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            // Crashes are checked before the condition, so a crash is never hidden by the
            // condition also turning true. Each call reports and removes only one crash.
            if (!CRASHES.isEmpty()) {
                throw new AssertionError("A background thread crashed", CRASHES.remove(0));
            }
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("Timed out waiting");
    }

    /** Starts the example host app against the stand-ins. */
    public static ActivityController<ExampleActivity> example() {
        return Robolectric.buildActivity(ExampleActivity.class).setup();
    }

    /** Starts the example host app and waits until its menu shows the other apps. */
    public static ExampleActivity startExample() {
        ExampleActivity activity = example().get();
        View content = activity.findViewById(android.R.id.content);
        // Other apps appear only after the menu service answers, so their rows mark a finished
        // start.
        waitUntil(() -> !texts(content, R.id.other_item_text).isEmpty());
        return activity;
    }

    public static HamburgerMenu menu(Activity activity) {
        // Expects the menu to be the first child of the content view. Any other view there fails
        // the cast.
        return (HamburgerMenu) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Sends one request through the library and waits for its result. */
    public static CallResult call(Consumer<RestApi.Connection> request) {
        // The queue takes the answer from whichever thread delivers it.
        BlockingQueue<CallResult> results = new LinkedBlockingQueue<>();
        request.accept(results::add);
        try {
            // poll, not take, so a missing answer fails after ten seconds instead of hanging.
            CallResult result = results.poll(10, TimeUnit.SECONDS);
            assertNotNull("No answer", result);
            return result;
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Registers a new account of the example app with the password "secret" and gives its login. */
    public static String newAccount(Context context) {
        String login = "user" + UUID.randomUUID();
        // A code of 0 is taken as a successful registration.
        assertEquals(0, call(c -> new RestApi("example-app", "en", context).createNewRegistration(login, login + "@example.com", "secret", null, c)).getCode());
        return login;
    }

    /** Fills the register form with a login, its e-mail and the two passwords, and sends it. */
    public static void register(AccountActivity activity, String login, String password1, String password2) {
        ((EditText) activity.findViewById(R.id.name)).setText(login);
        ((EditText) activity.findViewById(R.id.email)).setText(login + "@example.com");
        ((EditText) activity.findViewById(R.id.password1)).setText(password1);
        ((EditText) activity.findViewById(R.id.password2)).setText(password2);
        activity.findViewById(R.id.register).performClick();
    }

    /** Fills the login form and sends it. */
    public static void logIn(AccountActivity activity, String login, String password) {
        ((EditText) activity.findViewById(R.id.name)).setText(login);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.sign_in).performClick();
    }

    /** Clicks the view, or its nearest clickable parent, that shows this text. */
    public static void click(View root, String text) {
        View view = find(root, text);
        // The text must be on screen, or find returns null and this line throws. Walks up until it
        // finds a clickable ancestor.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /**
     * Depth-first, parents before children. It takes the first view whose whole text equals text,
     * hidden views included, and returns null when none matches.
     */
    public static View find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts of the visible views with this id below root, in the order of the tree. */
    public static List<String> texts(View root, int id) {
        List<String> texts = new ArrayList<>();
        // A view that is not visible hides its whole subtree, children included.
        if (root.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // The id counts only on a TextView.
        if (root.getId() == id && root instanceof TextView) {
            texts.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return texts;
    }
}
