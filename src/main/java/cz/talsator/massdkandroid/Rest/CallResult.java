package cz.talsator.massdkandroid.Rest;

/**
 * Outcome of a REST call: code 0 for success, 300 for a transport failure, otherwise the server's code.
 */
public class CallResult {
    /**
     * Besides 0 and 300, AccountTest expects server codes 1, 3, 4, 5 and 6; any code but 0 is a
     * failure.
     */
    private int code;
    private String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
