package cz.talsator.massdkandroid.Rest;

/**
 * Body of accounts/update; a field left null is not sent.
 */
public class UpdateAccount {
    /**
     * Null means unchanged: AccountTest updates only the name, and the language stays "en".
     */
    private String name;
    private String language;

    public void setName(String name) {
        this.name = name;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
