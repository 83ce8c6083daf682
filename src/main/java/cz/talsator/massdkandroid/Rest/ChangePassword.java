/*
 * Carries the current and the new password hash, with setters only, since the object is just a
 * request body.
 */
package cz.talsator.massdkandroid.Rest;

/**
 * Body of accounts/change_password.
 */
public class ChangePassword {
    private String passwordHash;
    private String newPasswordHash;

    public void setPasswordHash(String passwordHash) {
        this.passwordHash = passwordHash;
    }

    public void setNewPasswordHash(String newPasswordHash) {
        this.newPasswordHash = newPasswordHash;
    }
}
