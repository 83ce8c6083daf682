package cz.talsator.massdkandroid.example;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import cz.talsator.massdkandroid.Family;
import cz.talsator.massdkandroid.HamburgerMenu;
import cz.talsator.massdkandroid.HamburgerMenuItem;
import cz.talsator.massdkandroid.PromotionActivity;

/**
 * A host app's part: it initializes the library, shows the menu with one item of its own, starts
 * the promotions and hands each activity result to the menu by its request code.
 */
public class ExampleActivity extends PromotionActivity {
    /** A host hands in its own store key; this placeholder verifies no purchase. */
    static final String PUBLIC_KEY = "HOST_BASE64_PUBLIC_KEY";

    HamburgerMenu menu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both static calls come before the HamburgerMenu constructor; keep that order when moving
        // them.
        HamburgerMenu.callOnCreate(this);
        HamburgerMenu.initialize("example-app", Family.MASTER, "UA-EXAMPLE-1", PUBLIC_KEY, "promotion_item", true, this);
        menu = new HamburgerMenu(this);
        // Added at position 0; AccountTest shows that About, Share and Rate stay last whatever
        // position is given.
        menu.addMenuItem(new HamburgerMenuItem("Home", ResourcesCompat.getDrawable(getResources(), android.R.drawable.ic_menu_view, null)),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Toast.makeText(ExampleActivity.this, "Home", Toast.LENGTH_SHORT).show();
                    }
                }, 0);
        // The menu is the whole content view; ExampleRun finds it again under
        // android.R.id.content.
        setContentView(menu);
        // Promotions are set up only after the menu has become the content view.
        setupPromotions(menu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes not listed here are left to the superclass alone.
        switch (requestCode) {
            case HamburgerMenu.BUY_REQUEST:
                menu.finishBuy(requestCode, resultCode, data);
                break;
            case HamburgerMenu.REGISTER_LOGIN_REQUEST:
                menu.loginRegistrationFinished(requestCode, resultCode, data);
                break;
            case HamburgerMenu.LOGIN_REQUEST:
                // Unlike the other handlers, loginFinished is given only the result code.
                menu.loginFinished(resultCode);
                break;
            case HamburgerMenu.BROWSER_REQUEST:
                menu.refreshSmallBanner();
                break;
        }
    }
}
