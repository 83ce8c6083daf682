/*
 * Hosts the account screens. onCreate builds a RestApi from the app hash and language extras and
 * puts one fragment in the content view: sign-in-or-register, login or register, chosen by an int
 * extra. The fragments call loginUser or registerUser here. On a zero result code the activity
 * finishes with a result for its caller; otherwise the fragment's callback gets the failed
 * CallResult.
 */
package cz.talsator.massdkandroid;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import cz.talsator.massdkandroid.Rest.CallResult;

public class AccountActivity extends AppCompatActivity {
    private static final String TAG = AccountActivity.class.getSimpleName();
    public static final String REGISTER_OR_LOGIN_INTENT = "register_or_login_intent";
    private RestApi restApi;
    /**
     * Values of the REGISTER_OR_LOGIN_INTENT extra. LOGIN and REGISTER are also the result codes
     * set when the activity finishes.
     */
    public static final int UNDEFINED = 0;
    public static final int LOGIN = 1;
    public static final int REGISTER = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        setTitle("");

        this.restApi = new RestApi(intent.getStringExtra(getString(R.string.key_apphash)),intent.getStringExtra(getString(R.string.key_language)), this);

        // A missing extra reads as UNDEFINED. A value other than 0, 1 or 2 matches no case, so no
        // fragment is added.
        int switchFragment = intent.getIntExtra(REGISTER_OR_LOGIN_INTENT, UNDEFINED);
        switch (switchFragment) {
            case UNDEFINED:
                getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new FragmentSignOrRegister()).commit();
                break;
            case LOGIN:
                getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new FragmentLogin()).commit();
                break;
            case REGISTER:
                getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new FragmentRegister()).commit();
                break;
        }
    }

    /**
     * Try to login user into MassSDK. Works like the Login-Fragment
     */
    public void loginUser(String email, String password, final LoginProcess loginProcess) {
        this.restApi.loginUser(email, password, new RestApi.Connection() {
            @Override
            public void onConnected(CallResult response) {
                // Code 0 is the only success. The activity then returns result code REGISTER with
                // an empty intent.
                if (response.getCode() == 0) {
                    Intent returnIntent = new Intent();
                    setResult(REGISTER, returnIntent);
                    finish();
                } else {
                    loginProcess.onLoginFailed(response);
                }
            }
        });
    }

    /**
     * Works like register in the RegisterFragment. Attempt to register a new user by api.
     */
    public void registerUser(final String login, final String email, final String password, String socialNetwork, final RegistrationProcess registrationProcess) {
        this.restApi.createNewRegistration(login, email, password, socialNetwork, new RestApi.Connection() {
            @Override
            public void onConnected(CallResult response) {
                // On success the entered login and password go back to the caller in the intent,
                // under the sp_user_login and sp_user_password resource keys, with result code
                // LOGIN.
                if (response.getCode() == 0) {

                    Log.i(TAG, "Registration ok!!!!");
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra(getString(R.string.sp_user_login), login);
                    returnIntent.putExtra(getString(R.string.sp_user_password), password);
                    setResult(LOGIN, returnIntent);
                    finish();
                } else {
                    // Any nonzero code is handed to the fragment's callback and the activity stays
                    // open.
                    registrationProcess.onRegisterFailed(response);
                }
            }
        });
    }

    public interface RegistrationProcess {
        void onRegisterFailed(CallResult response);
    }

    public interface LoginProcess {
        void onLoginFailed(CallResult response);
    }

}
