/*
 * Wraps the remote billing service. startSetup binds to it and checks support, and the purchase,
 * inventory and consume calls need that binding to have succeeded. A purchase takes two steps:
 * launchPurchaseFlow remembers the request code and listener and starts the buy screen, then the
 * activity passes its result to handleActivityResult, which clears the pending listener and
 * reports the outcome. Inventory queries and consumption each run on a new thread and post their
 * listener call through a main-looper handler. dispose unbinds and resets the state so that setup
 * can run again.
 */
package cz.talsator.massdkandroid.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

/**
 * Talks to the store's in-app billing service (version 3 of its interface) as a device does: binds
 * to it, buys an item, lists the owned items and consumes one. A purchase whose signature does not
 * verify with the app's public key is reported as a failure and never handed on.
 */
public class IabHelper {
    private static final String TAG = IabHelper.class.getSimpleName();

    /**
     * Codes 0, 3 and 7 are the billing service's own response codes and are passed through
     * unchanged.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    /**
     * These negative codes come from this helper, not the service, so IabResult.isSuccess, which
     * tests for 0, treats each of them as a failure.
     */
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    /**
     * Sent with every service call; during setup isBillingSupported must answer 0 for this
     * version.
     */
    private static final int API_VERSION = 3;
    /**
     * Only in-app items are bought, listed and consumed here.
     */
    private static final String ITEM_TYPE_INAPP = "inapp";

    private final Context context;
    private final String base64PublicKey;
    /**
     * Carries listener calls from the worker threads back to the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLogging = false;
    /**
     * Set only when the service confirms support, and cleared by dispose; startSetup refuses to
     * run while it is true.
     */
    private boolean setupDone = false;
    /**
     * Null until the connection is made, and again after a disconnect or dispose; each call site
     * uses it directly, so setup must have connected first.
     */
    private IInAppBillingService service;
    private ServiceConnection serviceConnection;
    /**
     * This pair marks the one purchase flow in progress. handleActivityResult accepts a result
     * only when the code matches and the listener is still set, then clears the listener.
     */
    private int purchaseRequestCode;
    private OnIabPurchaseFinishedListener purchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        // Keeping the application context means binding and package queries do not hold on to the
        // caller, for example an activity.
        this.context = context.getApplicationContext();
        this.base64PublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    /**
     * Binds to the billing service and checks that it supports in-app items.
     * @throws IllegalStateException when this helper is already set up
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // Refused once setup has succeeded; dispose resets the flag so setup can run again.
        if (setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Restricting the bind intent to the store's package means only that app's service can
        // answer it.
        intent.setPackage("com.android.vending");
        // When no service on the device answers the intent, the listener receives code 3 at once
        // and nothing is bound.
        if (context.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
            return;
        }
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                try {
                    // Any answer other than 0 reaches the listener as its own code (for example, 3
                    // arrives as 3), and setupDone stays false.
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Billing v3 is not supported."));
                        return;
                    }
                } catch (Exception e) {
                    // A remote failure or any other exception during the check becomes -1001.
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Billing service failed: " + e));
                    return;
                }
                setupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // serviceConnection is left set, so dispose can still unbind it after a
                // disconnect.
                service = null;
            }
        };
        // Binding is asynchronous, so the listener is called later from onServiceConnected rather
        // than from this method.
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Asks the service for a buy intent and starts it; the activity must hand its result to
     * handleActivityResult.
     */
    public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String developerPayload) {
        try {
            // The developer payload travels with the purchase and comes back in its JSON, where
            // Purchase reads it.
            Bundle buyIntent = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
            int response = buyIntent.getInt("RESPONSE_CODE");
            // A refusal such as 7 (already owned) is reported at once with a null purchase, and no
            // flow is left pending.
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
                return;
            }
            PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
            // Stored only after the service accepts and before the buy screen starts, so the
            // result that screen returns can be matched.
            purchaseRequestCode = requestCode;
            purchaseListener = listener;
            // The result reaches the activity's onActivityResult under requestCode, and the
            // activity must pass it to handleActivityResult.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // Clears a listener that may already have been stored, so a later result with the same
            // code is not mistaken for this failed flow.
            purchaseListener = null;
            // Any exception, including a missing buy intent, is reported as -1004.
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent: " + e), null);
        }
    }

    /**
     * Finishes the purchase flow with the activity result of its buy intent.
     * @return false when the result does not belong to a purchase flow of this helper
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for someone else's result: a different request code, or no flow pending
        // because none started or it already finished.
        if (requestCode != purchaseRequestCode || purchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // The listener is taken and cleared before any outcome, so a second delivery of the same
        // result returns false instead of reporting again.
        purchaseListener = null;
        // Checks run in this order: cancel (-1005), then a non-OK result or missing data (-1006),
        // then the service's RESPONSE_CODE extra, then the signature.
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        } else if (data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK) != BILLING_RESPONSE_RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(data.getIntExtra("RESPONSE_CODE", 0), "Problem purchasing item."), null);
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            // Unverified data is dropped: the listener gets -1003 with no purchase, and true is
            // still returned because the result belonged to this flow.
            if (!verifies(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed."), null);
                return true;
            }
            // JSON is parsed only after the signature verifies; data that does not parse becomes
            // -1002.
            try {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success."), new Purchase(purchaseData));
            } catch (Exception e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
            }
        }
        return true;
    }

    /**
     * Lists the owned in-app items on a background thread and reports on the main thread. Only the
     * purchases are asked for, whatever querySkuDetails and skus say: no caller reads SKU details.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, final QueryInventoryFinishedListener listener) {
        // Each call starts its own thread, so the blocking service call stays off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The inventory reaches the listener even on failure; it then holds the verified
                // purchases added before the failure, or none.
                final Inventory inventory = new Inventory();
                final IabResult result = queryPurchases(inventory);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onQueryInventoryFinished(result, inventory);
                    }
                });
            }
        }).start();
    }

    private IabResult queryPurchases(Inventory inventory) {
        try {
            // A null continuation token asks for the first page of owned items.
            Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
            int response = owned.getInt("RESPONSE_CODE");
            if (response != BILLING_RESPONSE_RESULT_OK) {
                return new IabResult(response, "Error refreshing inventory.");
            }
            List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            boolean verificationFailed = false;
            // Data and signature lists are paired by index and each item is checked alone. For
            // example, with three owned items where the second fails, two purchases are added and
            // the result is -1003.
            for (int i = 0; i < data.size(); i++) {
                if (verifies(data.get(i), signatures.get(i))) {
                    inventory.addPurchase(new Purchase(data.get(i)));
                } else {
                    verificationFailed = true;
                }
            }
            if (verificationFailed) {
                return new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for an owned item.");
            }
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
        } catch (Exception e) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Error refreshing inventory: " + e);
        }
    }

    /**
     * Consumes the purchase on a background thread and reports on the main thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                IabResult consumed;
                try {
                    // The purchase token names the item to consume, and the service's answer is
                    // used unchanged as the result code.
                    int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
                    consumed = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Consumed." : "Error consuming item.");
                } catch (Exception e) {
                    consumed = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error consuming item: " + e);
                }
                // Copied into a final local so that the posted Runnable can capture it.
                final IabResult result = consumed;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    /**
     * Unbinds only if startSetup got as far as binding, then clears all state. A purchase result
     * that arrives later is ignored, because its listener is gone.
     */
    public void dispose() {
        if (serviceConnection != null) {
            context.unbindService(serviceConnection);
        }
        serviceConnection = null;
        service = null;
        setupDone = false;
        purchaseListener = null;
    }

    /**
     * Checks the service's signature of the purchase data with the app's public key
     * (SHA1withRSA); anything missing or malformed does not verify.
     */
    private boolean verifies(String signedData, String signature) {
        // Empty purchase data, signature or key each fail at once, before any key parsing.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(base64PublicKey)) {
            return false;
        }
        try {
            // The key is decoded and parsed on every call; key data that is not valid base64 X.509
            // throws and ends as a failed check below.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            if (debugLogging) {
                Log.d(TAG, "Signature does not verify: " + e);
            }
            return false;
        }
    }

    /**
     * Receives 3 when no service exists, the service's code or -1001 when the support check fails,
     * and 0 on success.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    /**
     * info is null on every failure path; only a verified purchase that parses carries one.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * inv is never null, but on failure it may hold fewer items than the user owns.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * purchase is the same object passed to consumeAsync, whatever the result.
     */
    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }
}
