/*
 * Stand-in for the store's in-app billing service, a host service that is not rebuilt. It answers
 * unpaid: its buy intent leads to no payment, and nothing is owned unless a test's own call to
 * markOwned says so. It has no key and signs nothing, so none of its purchases verifies.
 * register() makes Robolectric bind it for the store's billing intent, as a device would.
 */
package store;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StoreBillingService extends IInAppBillingService.Stub {
    private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    private final Application application;
    /** Purchase JSON of the owned items, by SKU. */
    private final Map<String, String> owned = new LinkedHashMap<>();

    private StoreBillingService(Application application) {
        this.application = application;
    }

    public static StoreBillingService register(Application application) {
        ComponentName component = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(application.getPackageManager()).addServiceIfNotPresent(component);
        shadowOf(application.getPackageManager()).addIntentFilterForService(component, new IntentFilter(BIND));
        StoreBillingService service = new StoreBillingService(application);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(new Intent(BIND).setPackage("com.android.vending"), component, service);
        return service;
    }

    /** A test's own call: the user owns the SKU, as if bought earlier on another device. */
    public void markOwned(String packageName, String sku) {
        owned.put(sku, "{\"packageName\":\"" + packageName + "\",\"productId\":\"" + sku + "\",\"purchaseToken\":\"token-" + sku + "\"}");
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only version 3 with "inapp" gives 0 in this stub; the store also answers 0 for
        // subscriptions, which get 3 here.
        return apiVersion == 3 && type.equals("inapp") ? 0 : 3;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        if (owned.containsKey(sku)) {
            bundle.putInt("RESPONSE_CODE", 7);
            return bundle;
        }
        Intent payment = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(application, 0, payment, PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // This stub ignores the type and the continuation token, and every owned SKU comes in one
        // page.
        ArrayList<String> signatures = new ArrayList<>();
        for (int i = 0; i < owned.size(); i++) {
            signatures.add("");
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(owned.keySet()));
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(owned.values()));
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.values().removeIf(json -> json.contains("\"purchaseToken\":\"" + purchaseToken + "\"")) ? 0 : 8;
    }
}
