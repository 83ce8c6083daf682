/*
 * Static helpers for the SDK: view inflation, dp and pixel conversion, installed-app lookup and
 * launching, a private preferences store, a PNG cache under the app's files directory, color
 * alpha, SHA-256 hashing with hex output, and OkHttp request builders. The save, load and
 * loadBoolean methods share one preferences file, and reads return an empty string or false for a
 * missing key. The authorized request builders add an Authorization header formed from the token
 * type, a space and the token.
 */
package cz.talsator.massdkandroid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.res.ResourcesCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

public class Utilities {

	/**
	 * The media type given to every JSON request body built in this class.
	 */
	public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Inflates with attachToRoot false so the parent's layout params apply, then adds the view
	 * explicitly; it returns the new child rather than the parent.
	 */
	public static View inflateLayout(Context context, ViewGroup parent,
									 int id) {
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		assert layoutInflater != null;
		View view = layoutInflater.inflate(id, parent, false);
		parent.addView(view);

		return view;
	}

	/**
	 * Same as the method above, but inserts the child at index; -1 appends it at the end.
	 */
	public static View inflateLayout(Context context, ViewGroup parent,
									 int id, int index) {
		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		assert layoutInflater != null;
		View view = layoutInflater.inflate(id, parent, false);
		parent.addView(view, index);

		return view;
	}

	/**
	 * 160 dpi is Android's baseline density; for example, 10 dp at 480 dpi gives 10 × 3 = 30 px.
	 */
	public static float convertDpToPixel(float dp, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return dp * (metrics.densityDpi / 160f);
	}

	/**
	 * Inverse of convertDpToPixel: 30 px at 480 dpi gives 30 / 3 = 10 dp.
	 */
	public static float convertPixelsToDp(float px, Context context) {
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return px / (metrics.densityDpi / 160f);
	}

	/**
	 * Returns the installed app's label, or the err_app_name string when the package is not
	 * installed.
	 */
	public static String getAppName(Context context, String packageName) {
		String appName;
		PackageManager packageManager = context.getPackageManager();
		try {
			appName = (String) packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName,
					PackageManager.GET_META_DATA));

		} catch (PackageManager.NameNotFoundException ex) {
			appName = context.getString(R.string.err_app_name);
		}
		return appName;
	}

	/**
	 * Returns the installed app's icon, or the bundled share icon when the package is not found.
	 */
	public static Drawable getAppIcon(Context context, String packageName) {
		Drawable appIcon;
		try {
			appIcon = context.getPackageManager().getApplicationIcon(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			appIcon = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_menu_sharethisapp, null);
		}
		return appIcon;
	}

	/**
	 * commit writes synchronously and blocks until the value is persisted.
	 */
	public static void save(Context context, String category, String value) {
		SharedPreferences settings;
		SharedPreferences.Editor editor;
		settings = context.getSharedPreferences("cz.master.massdkandroid",
				Context.MODE_PRIVATE);
		editor = settings.edit();
		editor.putString(category, value);
		editor.commit();
	}

	public static void save(Context context, String category, boolean value) {
		SharedPreferences settings;
		SharedPreferences.Editor editor;

		settings = context.getSharedPreferences("cz.master.massdkandroid", Context.MODE_PRIVATE);
		editor = settings.edit();
		editor.putBoolean(category, value);
		editor.commit();
	}

	/**
	 * The empty-string default is what RestApi tests to tell whether a token has been stored.
	 */
	public static String load(Context context, String category) {
		SharedPreferences settings;
		settings = context.getSharedPreferences("cz.master.massdkandroid", Context.MODE_PRIVATE);
		return settings.getString(category, "");
	}

	public static boolean loadBoolean(Context context, String category) {
		SharedPreferences settings;
		settings = context.getSharedPreferences("cz.master.massdkandroid", Context.MODE_PRIVATE);
		return settings.getBoolean(category, false);
	}

	/**
	 * Writes the bitmap as PNG into hamburger_cache, creating the folder if needed and replacing
	 * any existing file; a failure is only logged. The quality value of 100 has no effect for PNG,
	 * which is lossless.
	 */
	public static void storeImage(String iconFileName, Context c, Bitmap icon) {
		String file_path = c.getFilesDir().toString();
		File cacheDir = new File(file_path + "/hamburger_cache");
		cacheDir.mkdirs();

		File file = new File(cacheDir, iconFileName);
		if (file.exists()) {
			file.delete();
		}
		try (FileOutputStream fOut = new FileOutputStream(file)) {
			icon.compress(Bitmap.CompressFormat.PNG, 100, fOut);
			fOut.flush();
		} catch (Exception e) {
			Log.w("storeImage", e);
		}
	}

	public static Bitmap loadImage(String iconFileName, Context c) {
		String file_path = c.getFilesDir().toString();
		Bitmap bitmap = null;

		File cacheDir = new File(file_path + "/hamburger_cache");

		File file = new File(cacheDir, iconFileName);

		// Returns null if the file is absent.
		try (FileInputStream fis = new FileInputStream(file)) {
			// decodeStream also returns null when the file exists but cannot be decoded.
			bitmap = BitmapFactory.decodeStream(fis);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}

	public static String urlToFilename(String url) {
		return url.substring(url.lastIndexOf("/"), url.length());
	}

	/**
	 * Replaces the alpha rather than scaling it, so the original alpha is ignored. Factor 0.5
	 * gives round(127.5) = 128; the factor is expected in the range 0 to 1.
	 */
	public static int adjustAlpha(int color, float factor) {
		int alpha = Math.round(factor * 255f);
		int red = Color.red(color);
		int green = Color.green(color);
		int blue = Color.blue(color);
		return Color.argb(alpha, red, green, blue);
	}

	/**
	 * SHA-256 is a required MessageDigest algorithm on Java platforms. getBytes uses the default
	 * charset, which is UTF-8 on Android, and the result is always 32 bytes.
	 */
	public static byte[] getHash(String password) {
		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		assert digest != null;
		digest.reset();
		return digest.digest(password.getBytes());
	}

	public static String bin2hex(byte[] data) {
        // Signum 1 makes BigInteger read the bytes as unsigned, and a width of 2 × length restores
        // the leading zeros that BigInteger drops. For example, {0x00, 0x0F} with the format
        // "%04X" gives "000F".
        return String.format("%0" + data.length * 2 + "X", new BigInteger(1, data));
	}

	/**
	 * Builds a JSON POST without an Authorization header.
	 */
	public static Request postRequest(String url, String json) {
		RequestBody body = RequestBody.create(JSON, json);
		return new Request.Builder().url(url).post(body).build();
	}

	/**
	 * Builds a plain GET without an Authorization header.
	 */
	public static Request getRequest(String url) {
		return new Request.Builder().url(url).build();
	}

	/**
	 * For example, type "Bearer" and token "abc" give the header "Bearer abc".
	 */
	public static Request getWithHeaderAuthorization(String url,
	                                                 String keyValue, String typeValue) {
		return new Request.Builder().url(url)
				.header("Content-type", "application/json;charset=utf-8")
				.addHeader("Authorization", typeValue + " " + keyValue).build();
	}

	public static Request postWithHeaderAuthorization(String url, String json, String keyValue,
	                            String typeValue) {
		RequestBody body = RequestBody.create(JSON, json);
		return new Request.Builder().url(url)
				.header("Content-type", "application/json;charset=utf-8")
				.addHeader("Authorization", typeValue + " " + keyValue)
				.post(body).build();
	}

	public static Request patchWithHeaderAuthorization(String url, String json,
	                                                   String keyValue, String typeValue) {
		RequestBody body = RequestBody.create(JSON, json);

		return new Request.Builder().url(url)
				.header("Content-type", "application/json;charset=utf-8")
				.addHeader("Authorization", typeValue + " " + keyValue)
				.patch(body).build();
	}

	/**
	 * Opens the app if its launch intent exists; otherwise it sends the user to the store page for
	 * that package.
	 */
	public static void launchOrMarket(Context context, String launchingPackage) {
		PackageManager packageManager = context.getPackageManager();
		Intent i = packageManager.getLaunchIntentForPackage(launchingPackage);

		if (i != null) {
			context.startActivity(i);
		} else {
			market(context, launchingPackage);
		}
	}

	/**
	 * Tries the market: scheme first. If no activity can handle it, it switches to the web store
	 * URL, which a browser can open.
	 */
	public static void market(Context context, String packageName) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse("market://details?id=" + packageName));
		if (i.resolveActivity(context.getPackageManager()) == null) {
			i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
		}
		context.startActivity(i);
	}
}
