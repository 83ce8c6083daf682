/*
 * Builds an about screen for the app that opened it: the caller's icon and name from the package
 * name in the intent, a family logo section shown only when Family.getFamilyLogo returns a
 * drawable, and a list of app families from a REST call. onCreate fixes the order: views are bound
 * before anything is drawn, and the Retrofit service exists before the family request uses it.
 * Family lists are cached as JSON. The cached copy is drawn first, with icons read from stored
 * files. It is replaced when the server answers with 200, and those icons are downloaded and
 * stored for the next cached display.
 */
package cz.talsator.massdkandroid;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cz.talsator.massdkandroid.Rest.AboutApp;
import cz.talsator.massdkandroid.Rest.AboutAppFamily;
import cz.talsator.massdkandroid.Rest.EndpointInterface;

import java.lang.reflect.Type;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class About extends PromotionActivity {
    private static final String TAG = About.class.getSimpleName();
    private static final String ABOUT_INTENT_MSG = "ABOUT_APP_PACKAGE_NAME";
    private static final String ABOUT_INTENT_HASH = "ABOUT_APP_HASH";
    private static final String ABOUT_INTENT_FAMILY = "ABOUT_INTENT_FAMILY";
    private static final String ABOUT_APP_FAMILIES = "ABOUT_APP_FAMILIES_SHARED_PREFERENCES";

    /**
     * Read once when the class loads: the massdk.services.url system property if set, else the
     * built-in default. Retrofit requires a base URL that ends with a slash.
     */
    public static final String BASE_URL = System.getProperty("massdk.services.url", "https://api.sdkvendor.example:8443/");

    ImageView ivCallingAppLogo;
    TextView tvCallingAppName;
    LinearLayout llAppFamilies;
    LinearLayout llMasterTouch;
    ImageView ivFamilyLogo;
    String callingApp;
    Family family;
    String appHash;
    private EndpointInterface apiService;
    String language;
    Gson gson = new Gson();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        callingApp = getIntent().getStringExtra(ABOUT_INTENT_MSG);
        appHash = getIntent().getStringExtra(ABOUT_INTENT_HASH);
        // Family.getFamilyLogo switches on this value, so a missing extra reads as null and throws
        // NullPointerException in displayMasterTouch.
        family = (Family) getIntent().getSerializableExtra(ABOUT_INTENT_FAMILY);

        setTitle(getString(R.string.about));
        getSupportActionBar().setBackgroundDrawable(
                new ColorDrawable(Color.parseColor("#757575")));
        // connectGUI has to run first because the display methods use its views, and connectToApi
        // has to run before getAboutAppFamilies, which uses apiService.
        connectGUI();
        displayCallingApp();
        displayMasterTouch();
        connectToApi();
        getAboutAppFamilies();
        setupPromotions(new HamburgerMenu(this));
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void displayCallingApp() {
        ivCallingAppLogo.setImageDrawable(Utilities.getAppIcon(this, callingApp));
        tvCallingAppName.setText(Utilities.getAppName(this, callingApp));
    }

    private void displayMasterTouch() {
        Drawable familyLogo = Family.getFamilyLogo(family, this);
        System.out.println("Family: " + family + " Logo: " + familyLogo);
        if (familyLogo != null) {
            ivFamilyLogo.setImageDrawable(familyLogo);
        } else {
            llMasterTouch.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, (int)(Utilities.convertDpToPixel(50, this)));
            params.gravity = Gravity.CENTER_HORIZONTAL;
            tvCallingAppName.setLayoutParams(params);
        }
    }

    private void connectToApi() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        // Create a new instance of our interface.
        apiService =
                retrofit.create(EndpointInterface.class);
        // Every request for the family list asks for English.
        language = "en";
    }

    private void getAboutAppFamilies() {
        // When no stored JSON is loaded and the string is null, Gson returns null, the cached
        // display is skipped, and only the request fills the list.
        List<AboutAppFamily> families = loadAppFamilies();
        if (families != null) {
            displayAboutAppFamilies(families, true);
        }
        // The request runs asynchronously. Only code 200 redraws the list and overwrites the
        // cache, so any other code or a failure leaves the cached list on screen.
        apiService.getAppsForAbout(language, appHash).enqueue(new Callback<List<AboutAppFamily>>() {
            @Override
            public void onResponse(Call<List<AboutAppFamily>> call, Response<List<AboutAppFamily>> response) {
                switch (response.code()) {
                    case 200:
                        displayAboutAppFamilies(response.body(), false);
                        storeAppFamilies(response.body());
                        break;
                }
            }

            @Override
            public void onFailure(Call<List<AboutAppFamily>> call, Throwable t) {

            }
        });
    }

    private void displayAboutAppFamilies(List<AboutAppFamily> families, boolean offline) {
        // Clearing first lets the server answer replace the cached list instead of being added
        // below it.
        llAppFamilies.removeAllViews();
        for (final AboutAppFamily family : families) {
            // A family with no apps is logged and gets no header.
            if (family.getApps().isEmpty()) {
                Log.d(TAG, "No apps in family " + family.getName());
                continue;
            }
            View aboutFamilyLayout = displayFamilyLayout(family.getName());
            for (AboutApp app : family.getApps()) {
                addAppToFamilyLayout(app, aboutFamilyLayout, offline);
            }
        }
    }

    private View displayFamilyLayout(String familyName) {
        View aboutFamilyLayout = Utilities.inflateLayout(this, llAppFamilies, R.layout.about_app_family_layout);
        TextView textView = aboutFamilyLayout.findViewById(R.id.about_app_family_title);
        // The resource text and the family name are joined without a separator.
        textView.setText(getString(R.string.app_family_by) + familyName);
        return aboutFamilyLayout;
    }

    private void addAppToFamilyLayout(final AboutApp app, View aboutFamilyLayout, boolean offline) {
        Log.d(TAG, "Adding app " + app.getName());
        LinearLayout appFamilyLayout = aboutFamilyLayout.findViewById(R.id.about_app_family_scroll);
        View aboutAppLayout = Utilities.inflateLayout(this, appFamilyLayout, R.layout.about_app_layout);
        TextView textView = aboutAppLayout.findViewById(R.id.about_app_name);
        textView.setText(app.getName());
        // Online, each icon is downloaded and stored under a filename derived from its URL.
        // Offline, icons are loaded from that same filename, so they exist only for apps whose
        // icons were downloaded earlier.
        if (!offline) {
            new DownloadImageTask(aboutAppLayout.findViewById(R.id.about_app_logo), this, Utilities.urlToFilename(app.getIconUrl()))
                    .execute(app.getIconUrl());
        } else {
            ((ImageView) aboutAppLayout.findViewById(R.id.about_app_logo)).setImageBitmap(
                    Utilities.loadImage(Utilities.urlToFilename(app.getIconUrl()), this));
        }
        aboutAppLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The package name is the id query parameter of the store URL: a URL ending in
                // ?id=com.example.app gives com.example.app.
                UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(app.getStoreUrl());
                Utilities.launchOrMarket(About.this, sanitizer.getValue("id"));
            }
        });
    }

    private void connectGUI() {
        ivCallingAppLogo = findViewById(R.id.about_calling_app_icon);
        tvCallingAppName = findViewById(R.id.about_calling_app_text);
        llAppFamilies = findViewById(R.id.about_app_families);
        llMasterTouch = findViewById(R.id.about_master_touch);
        ivFamilyLogo = findViewById(R.id.family_logo);
    }

    private void storeAppFamilies(List<AboutAppFamily> appFamilies) {
        Utilities.save(this, ABOUT_APP_FAMILIES, gson.toJson(appFamilies));
    }

    private List<AboutAppFamily> loadAppFamilies() {
        String aboutAppFamiliesStr = Utilities.load(this, ABOUT_APP_FAMILIES);
        // The TypeToken keeps the generic element type, so Gson builds AboutAppFamily objects
        // rather than maps.
        Type appFamiliesType = new TypeToken<List<AboutAppFamily>>(){}.getType();
        return gson.fromJson(aboutAppFamiliesStr, appFamiliesType);
    }
}
