/*
 * Shows the login form. On the sign-in click it passes the typed email and password to the hosting
 * activity, which must be an AccountActivity for the cast to succeed. A failed login shows the
 * server's message in a toast.
 */
package cz.talsator.massdkandroid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cz.talsator.massdkandroid.Rest.CallResult;

public class FragmentLogin extends Fragment {

    public FragmentLogin() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_login, container, false);
        final EditText email = view.findViewById(R.id.name);
        final EditText password = view.findViewById(R.id.password);
        final ImageView logo = view.findViewById(R.id.logo);
        view.findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The activity is kept from the click: the fragment may be detached by the time
                // the response arrives, and getActivity() is null then.
                final AccountActivity activity = (AccountActivity) getActivity();
                activity.loginUser(email.getText().toString(), password.getText().toString(), new AccountActivity.LoginProcess() {
                    @Override
                    public void onLoginFailed(final CallResult response) {
                        // The toast is posted with runOnUiThread, so it is shown on the UI thread
                        // whatever thread delivers the failure.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(activity, response.getMessage(), Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
            }
        });

        return view;
    }
}
