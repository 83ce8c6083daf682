/*
 * Inflates a chooser with two buttons. Each button replaces the host activity's content with a new
 * login or registration fragment, through the parent fragment manager.
 */
package cz.talsator.massdkandroid;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Lets the user choose between logging in and registering, and opens that form in its place.
 */
public class FragmentSignOrRegister extends Fragment {

    public FragmentSignOrRegister() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sign_or_register, container, false);
        view.findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                open(new FragmentLogin());
            }
        });
        view.findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                open(new FragmentRegister());
            }
        });
        return view;
    }

    private void open(Fragment fragment) {
        // Replacing android.R.id.content swaps the whole screen. Adding the transaction to the
        // back stack lets Back, or popBackStackImmediate as in AccountTest, return to this
        // chooser.
        getParentFragmentManager().beginTransaction().replace(android.R.id.content, fragment).addToBackStack(null).commit();
    }
}
