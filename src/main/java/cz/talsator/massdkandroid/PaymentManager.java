/*
 * Wraps one IabHelper for a single product id. buy and consume each start the helper's setup and
 * continue in its callback. finishBuy forwards the activity result that the purchase flow needs,
 * and dispose releases the helper. Each branch in buy and consume ends in one call to the caller's
 * listener, with a null purchase whenever none is returned.
 */
package cz.talsator.massdkandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cz.talsator.massdkandroid.billing.IabHelper;
import cz.talsator.massdkandroid.billing.IabResult;
import cz.talsator.massdkandroid.billing.Inventory;
import cz.talsator.massdkandroid.billing.Purchase;

import java.util.Collections;
import java.util.UUID;

class PaymentManager {
    private final IabHelper helper;
    private final String sku;

    PaymentManager(Context context, String key, String sku) {
        helper = new IabHelper(context, key);
        helper.enableDebugLogging(false);
        this.sku = sku;
    }

    void buy(final Activity activity, final IabHelper.OnIabPurchaseFinishedListener listener) {
        final IabHelper.OnIabSetupFinishedListener setupListener = new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    // A random UUID is sent as the developer payload and compared when the
                    // purchase returns, so a purchase that does not carry this call's payload is
                    // refused.
                    final String payload = UUID.randomUUID().toString();

                    // The activity's result for BUY_REQUEST has to be passed through finishBuy for
                    // this flow to complete.
                    helper.launchPurchaseFlow(activity, sku, HamburgerMenu.BUY_REQUEST, new IabHelper.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(IabResult result, Purchase info) {
                            if (result.isFailure()) {
                                // An already-owned product is not passed on as a failure. The
                                // inventory is queried for the sku and the owned purchase is
                                // returned instead, or null if the query fails.
                                if (result.getResponse() != IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
                                    listener.onIabPurchaseFinished(result, null);
                                } else {
                                    helper.queryInventoryAsync(false, Collections.singletonList(sku),
                                            new IabHelper.QueryInventoryFinishedListener() {
                                                @Override
                                                public void onQueryInventoryFinished(IabResult result,
                                                                                     Inventory inv) {
                                                    if (result.isSuccess()) {
                                                        listener.onIabPurchaseFinished(result, inv.getPurchase(sku));
                                                    } else {
                                                        listener.onIabPurchaseFinished(result, null);
                                                    }
                                                }
                                            });
                                }
                            } else if (!payload.equals(info.getDeveloperPayload())) {
                                // A mismatched payload is reported as a failure with code -1007
                                // and a null purchase, even though the helper reported success.
                                listener.onIabPurchaseFinished(new IabResult(-1007,
                                        "Developer payload doesn't match."), null);
                            } else {
                                listener.onIabPurchaseFinished(result, info);
                            }
                        }
                    }, payload);
                } else {
                    listener.onIabPurchaseFinished(result, null);
                }
            }
        };

        try {
            // An IllegalStateException from startSetup is turned into a setup result with the OK
            // response code. The purchase flow then goes on with the helper as it is instead of
            // stopping.
            helper.startSetup(setupListener);
        } catch (IllegalStateException e) {
            setupListener.onIabSetupFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, e.getMessage()));
        }
    }

    void finishBuy(int requestCode, int resultCode, Intent data) {
        // Gives the activity's onActivityResult arguments to the helper; this is how the purchase
        // flow started in buy receives its outcome.
        helper.handleActivityResult(requestCode, resultCode, data);
    }

    void consume(final IabHelper.OnConsumeFinishedListener listener) {
        IabHelper.OnIabSetupFinishedListener setupListener = new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    helper.queryInventoryAsync(false, Collections.singletonList(sku),
                            new IabHelper.QueryInventoryFinishedListener() {
                                @Override
                                public void onQueryInventoryFinished(IabResult result,
                                                                     Inventory inv) {
                                    if (result.isSuccess()) {
                                        // Only an owned purchase of this sku is consumed. When
                                        // none is owned or the query fails, the listener gets a
                                        // null purchase along with the query result.
                                        Purchase purchase = inv.getPurchase(sku);
                                        if (purchase != null) {
                                            helper.consumeAsync(purchase, listener);
                                        } else {
                                            listener.onConsumeFinished(null, result);
                                        }
                                    } else {
                                        listener.onConsumeFinished(null, result);
                                    }
                                }
                            });
                } else {
                    listener.onConsumeFinished(null, result);
                }
            }
        };

        try {
            helper.startSetup(setupListener);
        } catch (IllegalStateException e) {
            // Handled the same way as in buy: setup continues on the OK path.
            setupListener.onIabSetupFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_OK, e.getMessage()));
        }
    }

    void dispose() {
        // Releases the helper that buy, finishBuy and consume all share.
        helper.dispose();
    }

}
