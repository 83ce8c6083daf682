package cz.talsator.massdkandroid.Rest;

/**
 * Body of inapps/add_transaction: the purchase JSON as the store returned it.
 */
public class SaveInApp {
    /**
     * Must be the store's exact text; any reformatting would no longer match the signature, which
     * covers those bytes.
     */
    private String purchase;

    public void setPurchase(String purchase) {
        this.purchase = purchase;
    }
}
