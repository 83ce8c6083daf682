/*
 * Names the app and the login whose password is to be reset; setters only.
 */
package cz.talsator.massdkandroid.Rest;

/**
 * Body of accounts/reset_password.
 */
public class ResetPassword {
    private String app;
    private String login;

    public void setApp(String app) {
        this.app = app;
    }

    public void setLogin(String login) {
        this.login = login;
    }
}
