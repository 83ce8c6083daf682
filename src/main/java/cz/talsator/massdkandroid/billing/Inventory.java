package cz.talsator.massdkandroid.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The verified purchases that the user owns, by SKU.
 */
public class Inventory {
    private final Map<String, Purchase> purchases = new HashMap<>();

    void addPurchase(Purchase purchase) {
        // One purchase per SKU: a later purchase with the same SKU replaces the earlier one. Only
        // the billing package fills it.
        purchases.put(purchase.getSku(), purchase);
    }

    public Purchase getPurchase(String sku) {
        // Null when no verified purchase of that SKU is held.
        return purchases.get(sku);
    }
}
