/*
 * Shows the hamburger menu's big banner once, five seconds after the screen appears, and records
 * that in preferences so later activities skip it. setupPromotions must be called in onCreate,
 * because onResume and onPause use the handler and runnable it creates.
 */
package cz.talsator.massdkandroid;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

/**
 * This class handles timer of launching banner after 5sec.
 */
public abstract class PromotionActivity extends AppCompatActivity {
    Runnable runnable;
    Handler handler;
    Context context = this;

    public void setupPromotions(final HamburgerMenu hamburgerMenu) {
        runnable = new Runnable() {
            @Override
            public void run() {
                // The banner is skipped while the activity is finishing or once the sp_popup flag
                // is set. The flag is set right after the banner is shown.
                if (!((Activity) context).isFinishing() && !Utilities.loadBoolean(context, getString(R.string.sp_popup))) {
                    hamburgerMenu.displayBigBanner();
                    Utilities.save(context, getString(R.string.sp_popup), true);
                }
            }
        };
        handler = new Handler();
        handler.postDelayed(runnable, 5000);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume cancels any pending post and restarts the count, and onPause cancels it. The
        // banner therefore needs five uninterrupted visible seconds.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 5000);
    }

    @Override
    protected void onPause() {
        super.onPause();

        handler.removeCallbacks(runnable);
    }
}
