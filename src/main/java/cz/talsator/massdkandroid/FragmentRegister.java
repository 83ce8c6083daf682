package cz.talsator.massdkandroid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputLayout;

import cz.talsator.massdkandroid.Rest.CallResult;

public class FragmentRegister extends Fragment {
    public FragmentRegister() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mai_activity_register, container, false);
        final EditText etLogin = view.findViewById(R.id.name);
        final EditText etEmail = view.findViewById(R.id.email);
        final EditText etPassword1 = view.findViewById(R.id.password1);
        final EditText etPassword2 = view.findViewById(R.id.password2);
        LinearLayout register = view.findViewById(R.id.register);
        final ImageView logo = view.findViewById(R.id.logo);

        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the two passwords differ, both fields are marked and nothing is sent. A
                // TextInputLayout holds its EditText in a frame, so the layout is the grandparent.
                if (!etPassword1.getText().toString().equals(etPassword2.getText().toString())) {
                    ((TextInputLayout) etPassword1.getParent().getParent()).setError(getString(R.string.password_error));
                    ((TextInputLayout) etPassword2.getParent().getParent()).setError(getString(R.string.password_error));
                    return;
                }
                String login = etLogin.getText().toString(), email = etEmail.getText().toString(),
                        password = etPassword1.getText().toString();
                // The activity is kept from the click: the fragment may be detached by the time
                // the response arrives, and getActivity() is null then.
                final AccountActivity activity = (AccountActivity) getActivity();
                activity.registerUser(login, email, password, null, new AccountActivity.RegistrationProcess() {
                    @Override
                    public void onRegisterFailed(final CallResult response) {
                        // The callback may run off the UI thread, so the toast is posted to the UI
                        // thread.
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
