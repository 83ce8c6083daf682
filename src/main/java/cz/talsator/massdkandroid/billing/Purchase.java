/*
 * Keeps the purchase JSON exactly as given and reads three fields from it once, in the
 * constructor.
 */
package cz.talsator.massdkandroid.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as the billing service reports it: its JSON, read for the SKU, token and payload.
 */
public class Purchase {
    private final String originalJson;
    private final String sku;
    private final String token;
    private final String developerPayload;

    /**
     * Package-private; IabHelper builds one only after the signature verifies. Text that is not a
     * JSON object throws, while optString turns each missing field into an empty string instead of
     * failing.
     */
    Purchase(String originalJson) throws JSONException {
        this.originalJson = originalJson;
        JSONObject json = new JSONObject(originalJson);
        sku = json.optString("productId");
        token = json.optString("purchaseToken");
        developerPayload = json.optString("developerPayload");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSku() {
        return sku;
    }

    public String getToken() {
        return token;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
