package cz.talsator.massdkandroid;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import cz.talsator.massdkandroid.Rest.App;
import cz.talsator.massdkandroid.Rest.AppFamily;
import cz.talsator.massdkandroid.Rest.BigBanner;
import cz.talsator.massdkandroid.Rest.CallResult;
import cz.talsator.massdkandroid.Rest.EndpointInterface;
import cz.talsator.massdkandroid.Rest.Promotion;
import cz.talsator.massdkandroid.billing.IabHelper;
import cz.talsator.massdkandroid.billing.IabResult;
import cz.talsator.massdkandroid.billing.Purchase;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * FrameLayout with application hamburger menu, advertisement banner and other apps.
 */
public class HamburgerMenu extends FrameLayout {
    /**
     * Tag for logcat.
     */
    private final static String TAG = HamburgerMenu.class.getSimpleName();

    /**
     * Const for REST API.
     */
    private static final String BASE_URL = System.getProperty("massdk.services.url", "https://api.menu-service.example/");
    /**
     * Const for load or save application families.
     */
    private static String APP_FAMILIES = "APP_FAMILIES_SHARED_PREFERENCES";
    /**
     * Left Menu with links, which is hided on right.
     */
    private LinearLayout llMenu;
    /**
     * Left Menu item for login.
     */
    private View loginMenuItem = null;
    /**
     * LinarLayout, which is contain other apps in Hamburger menu.
     */
    private LinearLayout llApps;
    /**
     * Hamburger banner.
     */
    private ImageView ivAdvertisement;
    /**
     * Base hamburger banner.
     */
    private Drawable hamburgerImage = null;
    /**
     * Package name of this app.
     */
    private static String packageName;
    /**
     * Json for stored app families from shared preferences or REST API.
     */
    private Gson gson;
    /**
     * Tracker for Google Analytics.
     */
    private static Tracker analyticsTracker = null;
    /**
     * Instance for call REST api operations.
     */
    private EndpointInterface apiService;
    /**
     * Instance for call REST api operations.
     */
    private static RestApi restApi;
    /**
     * Instance for operations with Google Play purchase.
     */
    private static PaymentManager payment;
    /**
     * Hash of this application.
     */
    private static String appHash;
    /**
     * Language of the device.
     */
    private static String language;
    /**
     * Instance for operations with application family.
     */
    private static Family family;
    /**
     * Currently displayed promotion.
     */
    Promotion promotion;
    /**
     * Progress dialog shown during user registration.
     */
    ProgressDialog registrationProgress;
    /**
     * Const for start activity.
     */
    public static final int REGISTER_LOGIN_REQUEST = 10001;
    /**
     * Const for start activity.
     */
    public static final int LOGIN_REQUEST = 10002;
    /**
     * Const for start activity.
     */
    public static final int BROWSER_REQUEST = 10003;
    /**
     * Const for start activity.
     */
    public static final int BUY_REQUEST = 9767;
    /**
     * Const for About activity.
     */
    private static String ABOUT_INTENT_FAMILY = "ABOUT_INTENT_FAMILY";
    /**
     * Const for About activity.
     */
    private static String ABOUT_INTENT_MSG = "ABOUT_APP_PACKAGE_NAME";
    /**
     * Const for About activity.
     */
    private static String ABOUT_INTENT_HASH = "ABOUT_APP_HASH";
    /**
     * Left menu items.
     */
    private List<View> menuItems = new ArrayList<>();
    /**
     * Other items items.
     */
    private List<View> otherItems = new ArrayList<>();
    /**
     * Other items family titles.
     */
    private List<View> familyTitles = new ArrayList<>();
    /**
     * Icon color for left menu icons.
     */
    private Integer iconColor = null;
    /**
     * Text color for left menu items.
     */
    private Integer textColor = null;
    /**
     * Text color for others item section.
     */
    private Integer familyTextColor = null;
    /**
     * Divider color for others item section.
     */
    private Integer dividerColor = null;
    /**
     * Decide if Play Store item is consumable.
     */
    private static boolean consumable = false;

    public HamburgerMenu(Context context) {
        super(context);
        constructorInit();
    }

    public HamburgerMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        constructorInit();
    }

    /**
     * This must run before any HamburgerMenu is constructed, because the constructor uses the
     * static restApi, appHash, language and family set here. Each call replaces them for all
     * instances.
     */
    public static void initialize(String appHash, Family family, String analyticsId, String base64EncodedPublicKey, String skuName, boolean consumable, Context context) {
        Log.d(TAG, "Initialize hamburger menu:");
        Log.d(TAG, "App hash: " + appHash);
        Log.d(TAG, "App family: " + family);
        Log.d(TAG, "Tracker id: " + analyticsId);
        Log.d(TAG, "Play key: " + base64EncodedPublicKey);
        Log.d(TAG, "Sku: " + skuName);
        HamburgerMenu.appHash = appHash;
        HamburgerMenu.family = family;
        HamburgerMenu.packageName = context.getPackageName();
        HamburgerMenu.payment = new PaymentManager(context, base64EncodedPublicKey, skuName);
        HamburgerMenu.language = Utilities.getLanguage();
        // restApi is built from appHash and language, so those two must be assigned before this
        // line.
        HamburgerMenu.restApi = getRestApi(context);
        HamburgerMenu.consumable = consumable;
        // With a null analyticsId no tracker is created and analyticsTracker stays as it was; while
        // it is null, no hit is sent.
        if (analyticsId != null) {
            analyticsTracker = GoogleAnalytics.getInstance(context).newTracker(analyticsId);
        }
    }

    /**
     * Sends the hit to the analytics tracker; with no tracker it is dropped.
     */
    private static void sendHit(Map<String, String> hit) {
        if (analyticsTracker != null) {
            analyticsTracker.send(hit);
        }
    }

    public static void callOnCreate(Context context) {
        // Stores false under the sp_popup key each time the host activity is created.
        Utilities.save(context, context.getString(R.string.sp_popup), false);
    }

    /**
     * The order matters: views must be bound before the menu items are added, and the API client
     * must exist before the app families are requested.
     */
    private void constructorInit() {
        this.inflate(getContext(), R.layout.hamburger_layout, this);
        this.setBackgroundColor(getResources().getColor(android.R.color.background_light));
        gson = new Gson();

        connectToGUI();
        connectToApi();
        applicationMenu();
        getAppFamilies();
        setupPromotions();
        // The Log in item is added only when no access token is stored; removeLogin takes it out
        // again later.
        if (!isLogged())
            displayLoginInHamburger();
    }

    /**
     * Connect to the REST API.
     */
    private void connectToApi() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        apiService = retrofit.create(EndpointInterface.class);
    }

    /**
     * Initialize application menu with rate, share and about menu items.
     */
    private void applicationMenu() {
        addMenuItem(new HamburgerMenuItem("Rate", ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_menu_rateus, null)),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendHit(new HitBuilders.EventBuilder()
                                .setCategory("Hamburger menu").setAction("Android Rate Us Tapped").setLabel("Android Rate Us Tapped")
                                .build());
                        Utilities.market(getContext(), packageName);
                    }
                }, 0);
        addMenuItem(new HamburgerMenuItem("Share", ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_menu_sharethisapp, null)),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendHit(new HitBuilders.EventBuilder()
                                .setCategory("Hamburger menu").setAction("Android Share Tapped").setLabel("Android Share Tapped")
                                .build());
                        share();
                    }
                }, 0);
        addMenuItem(new HamburgerMenuItem("About", ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_menu_about, null)),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        sendHit(new HitBuilders.EventBuilder()
                                .setCategory("Hamburger menu").setAction("Android About Tapped").setLabel("Android About Tapped")
                                .build());
                        about();
                    }
                }, 0);
    }

    /**
     * Display login item in hamburger.
     */
    private void displayLoginInHamburger() {
        loginMenuItem = addMenuItem(new HamburgerMenuItem("Log in", ResourcesCompat.getDrawable(getContext().getResources(), R.drawable.ic_menu_login, null)),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "Starting login Activity.");
                        Intent intent = new Intent(getContext(), AccountActivity.class);
                        intent.putExtra(getContext().getString(R.string.key_apphash), appHash);
                        intent.putExtra(getContext().getString(R.string.key_language), language);
                        intent.putExtra(AccountActivity.REGISTER_OR_LOGIN_INTENT, AccountActivity.LOGIN);
                        ((Activity) getContext()).startActivityForResult(intent, LOGIN_REQUEST);
                    }
                }, 0);
    }

    /**
     * Turn off login stuff.
     */
    public void loginFinished(int resultCode) {
        // Result code 2 means the account activity finished with a login. Any other code leaves
        // the menu unchanged.
        if (resultCode == 2) {
            Log.d(TAG, "User logged in.");
            removeLogin();
            refreshSmallBanner();
        }
    }

    /**
     * Remove login item.
     */
    private void removeLogin() {
        Log.d(TAG, "Remove login item from menu.");
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (loginMenuItem != null) {
                    llMenu.removeView(loginMenuItem);
                    menuItems.remove(loginMenuItem);
                    loginMenuItem = null;
                }
            }
        });
    }

    /**
     * Refresh small banner promotion if user has been logged in.
     */
    public void refreshSmallBanner() {
        final List<Promotion> promotions = new ArrayList<Promotion>();
        Log.d(TAG, "Refresh small banner: ");
        Log.d(TAG, "Get all promotions: " + language);
        restApi.getAllPromotions(promotions, new RestApi.Connection() {
            @Override
            public void onConnected(CallResult result) {
                Log.d(TAG, "Call result: " + result.getCode());
                Log.d(TAG, promotions.size() + " promotion(s)");
                if (promotions.size() > 0) {
                    // The first promotion is kept even when the call result is non-zero, as long
                    // as the list is not empty.
                    promotion = promotions.get(0);
                }
                if (result.getCode() == 0 && !promotions.isEmpty()) {
                    displaySmallBanner();
                } else {
                    // The callback runs on the OkHttp thread; the view is hidden on the UI thread.
                    if (hamburgerImage == null)
                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ivAdvertisement.setVisibility(GONE);
                            }
                        });
                    else
                        setHamburgerImage(hamburgerImage);
                }
            }
        });
    }

    /**
     * Add new menu item to set position in menu.
     * @param item
     * @param listener
     * @param position
     */
    public View addMenuItem(HamburgerMenuItem item, OnClickListener listener, int position) {
        // Positions are clamped so the last three items (Rate, Share, About) stay at the bottom:
        // while the menu has three or fewer items, or the position is outside 0..size-3, the item
        // goes to position 0. For example, with 5 items the valid positions are 0 to 2. Rate,
        // Share and About are each inserted at 0, so they end up in the order About, Share, Rate.
        if (menuItems.size() <= 3 || position < 0 || position > menuItems.size() - 3) {
            position = 0;
        }

        Log.v(TAG, "Adding menu item " + item.getName() + " to position " + position);
        View rowView = Utilities.inflateLayout(getContext(), llMenu, R.layout.menu_item_layout, position);
        setMenuItemValues(rowView, item, listener);
        menuItems.add(position, rowView);

        return rowView;
    }

    /**
     * Set menu view with background, color, onClickListener and size.
     * @param rowView where do all changes
     * @param item what colors, listeners etc. to set to view
     * @param listener listener of this menu item
     */
    private void setMenuItemValues(View rowView, HamburgerMenuItem item, OnClickListener listener) {
        TextView text = rowView.findViewById(R.id.menu_item_text);
        text.setText(item.getName());
        if (textColor != null) {
            text.setTextColor(textColor);
        }

        ImageView icon = rowView.findViewById(R.id.menu_item_icon);
        icon.setImageDrawable(item.getIcon());
        if (iconColor != null) {
            // The color is split in two: its alpha becomes the view alpha and the color filter
            // gets the same color with factor 1f. For example, alpha 0x80 gives a view alpha of
            // 128 / 255, about 0.5.
            icon.setAlpha(Color.alpha(iconColor) / 255f);
            icon.setColorFilter(Utilities.adjustAlpha(iconColor, 1f));
        }

        rowView.setOnClickListener(listener);
    }

    /**
     * Open About menu.
     */
    private void about() {
        Intent about = new Intent(getContext(), About.class);
        about.putExtra(ABOUT_INTENT_MSG, packageName);
        about.putExtra(ABOUT_INTENT_HASH, appHash);
        // The family is passed as an extra so the About screen can show the same app family.
        about.putExtra(ABOUT_INTENT_FAMILY, family);
        getContext().startActivity(about);
    }

    /**
     * Share application with friends on Google Play Store
     */
    private void share() {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        // The shared text is the Play Store details link for this package.
        sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + packageName);
        sharingIntent.setType("text/plain");
        getContext().startActivity(sharingIntent);
    }

    /**
     * Change name of menu item at position.
     * @param text new name of item
     * @param position item position
     */
    public void changeMenuItemText(String text, int position) {
        // Only items above the last three can be renamed; with 5 items positions 0 and 1 qualify.
        if (position >= 0 && position < menuItems.size() - 3) {
            ((TextView) menuItems.get(position).findViewById(R.id.menu_item_text)).setText(text);
        }
    }

    /**
     * Change icon of menu item at position.
     * @param icon new icon of item
     * @param position item position
     */
    public void changeMenuItemIcon(Drawable icon, int position) {
        // Unlike the rename, any existing position can get a new icon, including the last three
        // items.
        if (position >= 0 && position < menuItems.size()) {
            ((ImageView) menuItems.get(position).findViewById(R.id.menu_item_icon)).setImageDrawable(icon);
        }
    }

    /**
     * Display app families stored in shared preferences and refresh them from REST api.
     */
    private void getAppFamilies() {
        // Cached families are shown at once, and a later 200 response replaces them and refreshes
        // the cache. Failures and other response codes leave the cached view as it is.
        List<AppFamily> families = loadAppFamilies();
        if (families != null) {
            displayAppFamilies(families);
        }

        apiService.getAppsForMenu(language, appHash).enqueue(new retrofit2.Callback<List<AppFamily>>() {
            @Override
            public void onResponse(retrofit2.Call<List<AppFamily>> call, retrofit2.Response<List<AppFamily>> response) {
                if (response.code() == 200) {
                    displayAppFamilies(response.body());
                    storeAppFamilies(response.body());
                }
            }

            @Override
            public void onFailure(retrofit2.Call<List<AppFamily>> call, Throwable t) {

            }
        });
    }

    /**
     * Display all application according families.
     * @param appFamilies
     */
    private void displayAppFamilies(List<AppFamily> appFamilies) {
        // The list is cleared first so the network refresh does not duplicate the cached rows. The
        // title, item and family lists are not cleared, so later color changes also go over old
        // rows.
        llApps.removeAllViews();
        for (AppFamily family : appFamilies) {
            // A family with no apps gets no title.
            if (family.getApps().size() == 0) {
                continue;
            }
            addAppFamilyTitle(family);
            // The analytics value index restarts at 0 in each family, so it is the position within
            // the family.
            int i = 0;
            for (App app : family.getApps()) {
                addAppItem(app, i++);
            }
        }
    }

    /**
     * Display application family name as title.
     * @param family
     */
    private void addAppFamilyTitle(AppFamily family) {
        Log.d(TAG, "Adding app family " + family.getName());
        View rowView = Utilities.inflateLayout(getContext(), llApps, R.layout.other_apps_app_family_title_layout);

        familyTitles.add(rowView);
        TextView text = rowView.findViewById(R.id.familyTitle);
        text.setText(getContext().getString(R.string.features_by) + family.getName());
        if (familyTextColor != null) {
            text.setTextColor(familyTextColor);
        }
        if (dividerColor != null) {
            rowView.findViewById(R.id.divider).setBackgroundColor(dividerColor);
        }
    }

    /**
     * Display apps item in application menu.
     * @param app application to display
     * @param index index of app
     */
    private void addAppItem(final App app, final int index) {
        Log.v(TAG, "Adding app " + app.getName() + " [" + app.getStoreUrl() + "]");
        View rowView = Utilities.inflateLayout(getContext(), llApps, R.layout.other_apps_app_layout);
        otherItems.add(rowView);
        TextView text = rowView.findViewById(R.id.other_item_text);
        // An empty name is shown as the placeholder "App name".
        text.setText(app.getName().isEmpty() ? "App name" : app.getName());
        if (textColor != null) {
            text.setTextColor(textColor);
        }

        rowView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Record action.
                sendHit(new HitBuilders.EventBuilder()
                        .setCategory("Hamburger menu").setAction("Click")
                        .setLabel(app.getGoogleId()).setValue(index)
                        .build());
                // The package to open is taken from the id query parameter of the store URL.
                Utilities.launchOrMarket(getContext(), new UrlQuerySanitizer(app.getStoreUrl()).getValue("id"));
            }
        });
    }

    /**
     * Connect view variables with XML.
     */
    private void connectToGUI() {
        ivAdvertisement = findViewById(R.id.hamburger_menu_advertisement_image);
        llMenu = findViewById(R.id.hamburger_menu_linearLayout);
        llApps = findViewById(R.id.hamburger_menu_other_apps);
    }

    /**
     * Store all application families API to shared preferences.
     * @param apps family list
     */
    private void storeAppFamilies(List<AppFamily> apps) {
        Utilities.save(getContext(), APP_FAMILIES, gson.toJson(apps));
    }

    /**
     * Load all application families settings from shared preferences.
     * @return all family settings
     */
    private List<AppFamily> loadAppFamilies() {
        String jsonText = Utilities.load(getContext(), APP_FAMILIES);
        Type listType = new TypeToken<List<AppFamily>>(){}.getType();
        // Gson returns null for an empty or absent stored value, and the caller then skips the
        // display.
        return gson.fromJson(jsonText, listType);
    }

    /**
     * Set hamburger image.
     * @param image image for hamburger banner
     */
    public void setHamburgerImage(final Drawable image) {
        // The image is remembered as the fallback for refreshSmallBanner. The view update is
        // posted to the UI thread and clears any promotion click listener.
        hamburgerImage = image;
        ((Activity) getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ivAdvertisement.setVisibility(VISIBLE);
                ivAdvertisement.setImageDrawable(image);
                ivAdvertisement.setOnClickListener(null);
            }
        });
    }

    /**
     * Set hamburger image and onclick listener.
     * @param image image for hamburger banner
     * @param onClickListener onclick listener for hamburger banner
     */
    public void setHamburgerImage(Drawable image, OnClickListener onClickListener) {
        // This overload touches the views directly, so it has to be called on the UI thread.
        ivAdvertisement.setVisibility(VISIBLE);
        ivAdvertisement.setImageDrawable(image);
        ivAdvertisement.setOnClickListener(onClickListener);
    }

    /**
     * Change menu item text color in hamburger.
     * @param textColor color of menu item text
     */
    public void setMenuItemTextColor(Integer textColor) {
        this.textColor = textColor;
        if (this.textColor != null) {
            for (View item : menuItems) {
                ((TextView) item.findViewById(R.id.menu_item_text)).setTextColor(this.textColor);
            }
            for (View item : otherItems) {
                ((TextView) item.findViewById(R.id.other_item_text)).setTextColor(this.textColor);
            }
        }
    }

    /**
     * Change other items family title text color.
     * @param familyTextColor color of item family
     */
    public void setFamilyTitleColor(Integer familyTextColor) {
        this.familyTextColor = familyTextColor;
        if (this.familyTextColor != null) {
            for (View item : familyTitles) {
                ((TextView) item.findViewById(R.id.familyTitle)).setTextColor(this.familyTextColor);
            }
        }
    }

    /**
     * Change icon color in hamburger menu.
     * @param iconColor color of menu item icon
     */
    public void setIconColor(Integer iconColor) {
        this.iconColor = iconColor;
        // A null color clears the filter on every menu icon, while the text and divider setters
        // keep the previous colors when given null.
        for (View item : menuItems) {
            ImageView icon = item.findViewById(R.id.menu_item_icon);
            if (this.iconColor != null) {
                Log.d(TAG, "Changing alpha from " + icon.getAlpha() + " to " + Color.alpha(this.iconColor));
                icon.setAlpha(Color.alpha(this.iconColor) / 255f);
                Log.d(TAG, "Resulting alpha is " + icon.getAlpha());
                icon.setColorFilter(Utilities.adjustAlpha(this.iconColor, 1f));
            }
            else {
                icon.clearColorFilter();
            }
        }
    }

    /**
     * Change menu item texts and other item titles text color.
     * @param textColor color of items
     */
    public void setTextColor(Integer textColor) {
        setMenuItemTextColor(textColor);
        setFamilyTitleColor(textColor);
    }

    /**
     * Change divider color in other items section.
     * @param dividerColor color of divider after other items family title
     */
    public void setDividerColor(Integer dividerColor) {
        this.dividerColor = dividerColor;
        if (this.dividerColor != null) {
            for (View item : familyTitles) {
                item.findViewById(R.id.divider).setBackgroundColor(this.dividerColor);
            }
        }
    }

    /**
     * Use colors from application theme as colors of the hamburger menu.
     */
    public void useAppTheme() {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = getContext().getTheme();

        theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
        int primary = typedValue.data;
        theme.resolveAttribute(R.attr.colorPrimaryDark, typedValue, true);
        int primaryDark = typedValue.data;
        theme.resolveAttribute(R.attr.colorAccent, typedValue, true);
        int accent = typedValue.data;
        theme.resolveAttribute(android.R.attr.textColor, typedValue, true);
        int textColor = typedValue.data;

        // Apply changes
        this.setBackgroundColor(primary);
    }

    /**
     * Get instance of REST API communication.
     * @param context application context
     * @return established connection to API
     */
    public static RestApi getRestApi(Context context) {
        return new RestApi(appHash, language, context);
    }

    /**
     * Asynchronously get all promotions from REST API and get first one.
     */
    private void setupPromotions() {
        final List<Promotion> promotions = new ArrayList<Promotion>();
        Log.d(TAG, "Get all promotions: " + language);
        restApi.getAllPromotions(promotions, new RestApi.Connection() {
            @Override
            public void onConnected(CallResult result) {
                Log.d(TAG, "Call result: " + result.getCode());
                Log.d(TAG, promotions.size() + " promotion(s)");
                // Unlike refreshSmallBanner, nothing is hidden or replaced when there is no
                // promotion.
                if (result.getCode() == 0 && !promotions.isEmpty()) {
                    promotion = promotions.get(0);
                    displaySmallBanner();
                }
            }
        });
    }

    /**
     * Display small hamburger menu banner and add OnClick listener to open big poster.
     */
    private void displaySmallBanner() {
        Log.d(TAG, "Display small banner.");
        // Display small banner.
        DownloadImageTask downloadTask = new DownloadImageTask(ivAdvertisement, getContext(), Utilities.urlToFilename(promotion.getSmallBanner().getUrl()));
        downloadTask.execute(promotion.getSmallBanner().getUrl());
        // Create big poster
        ivAdvertisement.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Small banner clicked.");
                sendHit(new HitBuilders.EventBuilder()
                        .setCategory("Hamburger menu").setAction("Click")
                        .setLabel(promotion.getSmallBanner().getGoogleAnalyticsId())
                        .build());
                displayBigBanner();
            }
        });
    }

    /**
     * Display big banner on WebView and OnClick listener.
     * Listener show buy alert and than after alert closing option open WebView banner URL.
     */
    public void displayBigBanner() {
        Log.d(TAG, "Display big banner.");
        if (promotion == null) {
            return;
        }
        final BigBanner banner = promotion.getBigBanner();
        if (banner == null) {
            return;
        }
        boolean withoutRegistrationUrls = promotion.getRegistrationUrls().size() == 0;
        // The current requested orientation is saved before forcing portrait so the dismiss
        // listener below can restore it, whichever button or cancel closed the dialog.
        final int orientation = ((Activity) getContext()).getRequestedOrientation();
        ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setCancelable(true);
        // Three positive buttons are possible: with registration URLs it is Enroll; without them
        // it is Buy when no purchase JSON is stored, otherwise Login or register, so a bought but
        // not yet registered purchase skips a second payment.
        if (withoutRegistrationUrls) {
            String purchase = Utilities.load(getContext(), getContext().getString(R.string.sp_purchase_json));
            if (purchase.equals("")) {
                alertDialogBuilder.setPositiveButton(getContext().getString(R.string.buy), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "Big banner click: BUY.");
                        sendHit(new HitBuilders.EventBuilder()
                                .setCategory("Hamburger menu").setAction("Click buy")
                                .setLabel(banner.getGoogleAnalyticsId())
                                .build());
                        goToPayment();
                        dialog.dismiss();
                    }
                });
            } else {
                alertDialogBuilder.setPositiveButton(getContext().getString(R.string.login_or_register), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Log.d(TAG, "Big banner click: Login or register.");
                        sendHit(new HitBuilders.EventBuilder()
                                .setCategory("Hamburger menu").setAction("Click login or register")
                                .setLabel(banner.getGoogleAnalyticsId())
                                .build());
                        loginCheck();
                        dialog.dismiss();
                    }
                });
            }
        } else {
            alertDialogBuilder.setPositiveButton(getContext().getString(R.string.enroll), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Log.d(TAG, "Big banner click: ENROLL");
                    sendHit(new HitBuilders.EventBuilder()
                            .setCategory("Hamburger menu").setAction("Click enroll")
                            .setLabel(banner.getGoogleAnalyticsId())
                            .build());
                    displayRegistrationUrl(null);
                    dialog.dismiss();
                }
            });
        }
        alertDialogBuilder.setNegativeButton(getContext().getString(R.string.later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendHit(new HitBuilders.EventBuilder()
                        .setCategory("Hamburger menu").setAction("Click later")
                        .setLabel(banner.getGoogleAnalyticsId())
                        .build());
                dialog.cancel();
            }
        });

        alertDialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                ((Activity) getContext()).setRequestedOrientation(orientation);
            }
        });

        final WebView webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setDomStorageEnabled(true);
        alertDialogBuilder.setView(webView);
        final AlertDialog dialog = alertDialogBuilder.create();
        // The window attributes are copied from the dialog before show() but applied after it, so
        // the dialog keeps its own values and only the height becomes MATCH_PARENT.
        WindowManager.LayoutParams windowAttributes = new WindowManager.LayoutParams();
        windowAttributes.copyFrom(dialog.getWindow().getAttributes());
        windowAttributes.height = ViewGroup.LayoutParams.MATCH_PARENT;
        dialog.show();
        dialog.getWindow().setAttributes(windowAttributes);
        // The custom view frame and the parent panel are also stretched to MATCH_PARENT so the
        // WebView can fill the full-height dialog window.
        final FrameLayout custom = dialog.getWindow().findViewById(R.id.custom);
        ViewGroup.LayoutParams params = custom.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        custom.setLayoutParams(params);
        final ViewGroup parent = dialog.getWindow().findViewById(R.id.parentPanel);
        parent.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        parent.setLayoutParams(parent.getLayoutParams());
        webView.setWebViewClient(new WebViewClient() {
            // One spinner per WebView client is reused for every page load; it is added in
            // onPageStarted and removed in onPageFinished.
            private final ProgressBar loading = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge);
            private final FrameLayout.LayoutParams loadingParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "Started loading " + url);
                try {
                    // A redirect can start a new page before the previous one finishes, so the
                    // spinner is only added when it is not already attached; adding a view that
                    // already has a parent throws IllegalStateException, which is logged and
                    // ignored.
                    if(!ViewCompat.isAttachedToWindow(loading)) {
                        custom.addView(loading, loadingParams);
                    }
                }
                catch(IllegalStateException ex) {
                    Log.w(TAG, ex);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "Finished loading " + url);
                custom.removeView(loading);
            }
        });
        webView.loadUrl(banner.getUrl());
    }

    /**
     * Start GooglePlay payment process with PendingIntent for returned value in onActivityResult.
     */
    private void goToPayment() {
        Log.d(TAG, "Payment");
        payment.buy((Activity) getContext(), new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                if (result.isSuccess()) {
                    Log.d(TAG, "Successful!");
                    // The purchase JSON is stored before registration so a later big banner offers
                    // Login or register instead of Buy.
                    Utilities.save(getContext(), getContext().getString(R.string.sp_purchase_json), purchase.getOriginalJson());
                    loginCheck();
                } else {
                    Log.d(TAG, "Failed!");
                    // A purchase the user backed out of shows no toast.
                    if (result.getResponse() != IabHelper.IABHELPER_USER_CANCELLED) {
                        Toast.makeText(getContext(), result.getResponse() + ": " + result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    /**
     * Check if user has been logged in, if not start AccountActivity, if yes start registration process.
     */
    public void loginCheck() {
        Log.d(TAG, "Check login.");
        // When the user is not logged in, the account activity is started with
        // REGISTER_LOGIN_REQUEST, and registration continues in loginRegistrationFinished.
        if (!isLogged()) {
            Log.d(TAG, "User not logged in.");
            startRegistrationActivity();
        } else {
            Log.d(TAG, "User logged in.");
            promotionRegistration(new RegistrationProcess() {
                @Override
                public void onRegisterFailed(CallResult result) {
                }

                @Override
                public void onSuccess() {
                }
            });
        }
    }

    /**
     * Start AccountActivity to fill or register user to REST API.
     */
    private void startRegistrationActivity() {
        Log.d(TAG, "Starting registration Activity.");
        Intent intent = new Intent(getContext(), AccountActivity.class);
        intent.putExtra(getContext().getString(R.string.key_apphash), appHash);
        intent.putExtra(getContext().getString(R.string.key_language), language);
        ((Activity) getContext()).startActivityForResult(intent, REGISTER_LOGIN_REQUEST);
    }

    /**
     * Check action after finished activity for register or login.
     */
    public void loginRegistrationFinished(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "Registration activity finished.");
        // Result code 1 means a new account was created: the progress dialog is shown and the
        // returned credentials are used to log in. Code 2 means an existing login, which goes
        // straight to transaction registration.
        if (resultCode == 1) {
            Log.d(TAG, "User registered.");
            registrationProgress = ProgressDialog.show(getContext(), "Loading ...", "User registration.", true);
            login(data.getStringExtra(getContext().getString(R.string.sp_user_login)), data.getStringExtra(getContext().getString(R.string.sp_user_password)), new RegistrationProcess() {
                @Override
                public void onRegisterFailed(CallResult result) {}
                @Override
                public void onSuccess() {}
            });
        } else if (resultCode == 2) {
            Log.d(TAG, "User logged in.");
            removeLogin();
            promotionRegistration(new RegistrationProcess() {
                @Override
                public void onRegisterFailed(CallResult result) {}
                @Override
                public void onSuccess() {}
            });
        }
    }

    /**
     * Callback after finish payment method in payment manager with PendingIntent.
     */
    public void finishBuy(int requestCode, int resultCode, Intent data) {
        // The host activity should forward the purchase result here so the payment manager can
        // finish the purchase flow.
        payment.finishBuy(requestCode, resultCode, data);
    }

    /**
     * Asynchronous call from API to Login user in application.
     * @param login The user login
     * @param password The user password
     * @param registrationProcess Process of user registration.
     */
    private void login(String login, String password, final RegistrationProcess registrationProcess) {
        Log.d(TAG, "Login user.");
        Log.d(TAG, "Login: " + login);
        restApi.loginUser(login, password, new RestApi.Connection() {
            @Override
            public void onConnected(CallResult result) {
                if (result.getCode() == 0) {
                    Log.d(TAG, "Login successful!");
                    removeLogin();

                    // Login success continues with sending the transaction. On failure the
                    // progress dialog opened by the caller is dismissed here.
                    saveTransaction(registrationProcess);
                } else {
                    Log.d(TAG, "Login Failed!");
                    registrationProgress.dismiss();
                    registrationProcess.onRegisterFailed(result);
                }
            }
        });
    }

    /**
     * Asynchronously call from API to send Google Play Store transaction.
     * @param registrationProcess Process of user registration.
     */
    private void saveTransaction(final RegistrationProcess registrationProcess) {
        Log.d(TAG, "Save transaction.");
        restApi.saveInAppTransaction(new RestApi.Connection() {
            @Override
            public void onConnected(CallResult result) {
                Log.d(TAG, "Result: " + result.getCode() + ": " + result.getMessage());
                if (result.getCode() == 0) {
                    Log.d(TAG, "Transaction saved!");
                    // Consumable items are consumed on the UI thread after the server has accepted
                    // the transaction. The stored purchase JSON is then blanked so the next big
                    // banner offers Buy again.
                    if (consumable) {
                        Log.d(TAG, "Consume item.");
                        ((Activity) getContext()).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                            payment.consume(new IabHelper.OnConsumeFinishedListener() {
                                @Override
                                public void onConsumeFinished(Purchase purchase, IabResult result) {
                                    Log.d(TAG, "Item consumed!");
                                    Utilities.save(getContext(), getContext().getString(R.string.sp_purchase_json), "");

                                    refreshPromotions(registrationProcess);
                                }
                            });
                            }
                        });
                    } else {
                        Log.d(TAG, "Do not consume item.");
                        refreshPromotions(registrationProcess);
                    }
                } else if (result.getCode() == 16) {
                    refreshPromotions(registrationProcess);
                } else {
                    registrationProgress.dismiss();
                    registrationProcess.onRegisterFailed(result);
                }
            }
        });
    }

    /**
     * Asynchronously get all promotion list to refresh promotions.
     * @param registrationProcess Process of user registration.
     */
    private void refreshPromotions(final RegistrationProcess registrationProcess) {
        Log.d(TAG, "Refresh promotions.");
        final List<Promotion> promotions = new ArrayList<>();
        restApi.getAllPromotions(promotions, new RestApi.Connection() {
            @Override
            public void onConnected(CallResult result) {
                if (result.getCode() == 0) {
                    Log.d(TAG, "Refresh Done!");
                    // The first promotion, if any, replaces the current one, and its registration
                    // URL is opened next.
                    if (!promotions.isEmpty()) {
                        promotion = promotions.get(0);
                    }
                    displayRegistrationUrl(registrationProcess);
                } else {
                    registrationProgress.dismiss();
                    registrationProcess.onRegisterFailed(result);
                }
            }
        });
    }

    /**
     * Display registration or descriptive url in default web browser.
     * @param registrationProcess Process of user registration.
     */
    private void displayRegistrationUrl(final RegistrationProcess registrationProcess) {
        Log.d(TAG, "Display registration url.");
        // A null process comes from the Enroll button, where no progress dialog was shown, so
        // there is nothing to dismiss.
        if (registrationProcess != null) {
            registrationProgress.dismiss();
            registrationProcess.onSuccess();
        }
        final List<String> urls = promotion.getRegistrationUrls();
        if (!urls.isEmpty()) {
            Log.d(TAG, "There are registration urls!");
            ((Activity) getContext()).startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(urls.get(0))), BROWSER_REQUEST);
        } else {
            Log.d(TAG, "There are no urls!");
        }
    }

    /**
     * Asynchronously register for promotions from REST API, send Google Play Store transaction.
     * @param registrationProcess Process of user registration.
     */
    public void promotionRegistration(final RegistrationProcess registrationProcess) {
        // The progress dialog is stored in a field because saveTransaction and the steps after it
        // dismiss it on both success and failure.
        registrationProgress = ProgressDialog.show(getContext(), "Loading ...", "User registration.", true);
        saveTransaction(registrationProcess);
    }

    /**
     * Check if user has been logged in.
     * @return false if token is empty, otherwise true
     */
    public boolean isLogged() {
        // An empty stored access token means logged out. logOut writes exactly that value.
        return !Utilities.load(getContext(), getContext().getString(R.string.sp_access_token)).equals("");
    }

    /**
     * Log out user. Change token values to "" and setup promotions from REST API.
     */
    public void logOut() {
        Log.d(TAG, "User logged out!");
        Utilities.save(getContext(), getContext().getString(R.string.sp_token_type), "");
        Utilities.save(getContext(), getContext().getString(R.string.sp_access_token), "");
        // After logging out, promotions are loaded again for the logged-out state.
        setupPromotions();
    }

    /**
     * Interface that handle user registration process after register or login.
     * Callback when registration success or fail.
     */
    public interface RegistrationProcess {
        void onRegisterFailed(CallResult result);
        void onSuccess();
    }

    /**
     * Interface that handle callback when user buy in app item.
     */
    public interface BuyProcess {
        void onBought();
    }
}
