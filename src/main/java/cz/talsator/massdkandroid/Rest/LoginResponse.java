package cz.talsator.massdkandroid.Rest;

/**
 * Answer of accounts/login: the token that authorizes later calls.
 */
public class LoginResponse {
    private String tokenType;
    /**
     * AccountTest expects an access token to be stored after a successful login.
     */
    private String accessToken;

    public String getTokenType() {
        return tokenType;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
