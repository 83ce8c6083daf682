/*
 * Wraps the account, promotion and in-app purchase endpoints of a remote JSON service behind
 * asynchronous OkHttp calls. Each public method builds a request object, serializes it with Gson,
 * enqueues it on the shared client and reports back through one Connection callback with a
 * CallResult. Most methods report code 0 with the ok message on HTTP 200, code 300 with the
 * failure message when no HTTP response arrives, and otherwise the server's JSON body parsed as a
 * CallResult; resetPassword and saveInAppTransaction pass the parsed body back whatever the
 * status. loginUser stores the token type and access token in shared preferences, and the
 * authorized methods read them back, so login must succeed before their requests carry real
 * credentials.
 */
package cz.talsator.massdkandroid;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.gson.Gson;

import cz.talsator.massdkandroid.Rest.AccountInfo;
import cz.talsator.massdkandroid.Rest.CallResult;
import cz.talsator.massdkandroid.Rest.ChangePassword;
import cz.talsator.massdkandroid.Rest.LoginRequest;
import cz.talsator.massdkandroid.Rest.LoginResponse;
import cz.talsator.massdkandroid.Rest.Promotion;
import cz.talsator.massdkandroid.Rest.RegistrationRequest;
import cz.talsator.massdkandroid.Rest.ResetPassword;
import cz.talsator.massdkandroid.Rest.SaveInApp;
import cz.talsator.massdkandroid.Rest.UpdateAccount;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RestApi {

	/**
	 * Read once at class load from the massdk.services.url system property, falling back to the
	 * built-in default. Endpoint paths are appended with no separator, so the value must end with
	 * a slash.
	 */
	private static final String BASE_URL = System.getProperty("massdk.services.url", "https://service.vendor.example/");
	private static final String TAG = RestApi.class.getSimpleName();

	/**
	 * One client serves every call from this instance, so connections and dispatcher threads are
	 * pooled across requests.
	 */
	private final OkHttpClient client = new OkHttpClient();
	private final Gson gson = new Gson();

	/**
	 * Sent as the app identifier in registration, login and reset bodies, and used as the last
	 * segment of the promotions URL.
	 */
	private final String appHash;
	/**
	 * Sent in the registration body and used as a path segment of the promotions URL.
	 */
	private final String language;
	/**
	 * Used to resolve message and preference-key string resources and to reach shared preferences,
	 * including from callback threads.
	 */
	private final Context context;

	public RestApi(String appHash, String language, Context context) {
		this.appHash = appHash;
		this.language = language;
		this.context = context;
	}

	/**
	 * Registers an account without a token; name is optional and is only set when non-null.
	 */
	public void createNewRegistration(String login, String email, String password,
	                           String name, final Connection connection) {
		// The server receives only the digest, never the plain password. A 32-byte SHA-256 result
		// goes through the format "%064X", giving 64 uppercase hex characters, which are then
		// lowercased.
		final String hashedPassword = Utilities.bin2hex(
				Utilities.getHash(password)).toLowerCase();
		RegistrationRequest registrationRequest =
				new RegistrationRequest();
		registrationRequest.setLogin(login);
		registrationRequest.setEmail(email);
		registrationRequest.setPasswordHash(hashedPassword);
		registrationRequest.setLanguage(language);
		registrationRequest.setApp(appHash);
		if (name != null) {
			registrationRequest.setName(name);
		}
		Request request = Utilities.postRequest(BASE_URL + "accounts/register",
				gson.toJson(registrationRequest));
		// enqueue returns at once, and both callbacks run on an OkHttp worker thread rather than
		// the main thread.
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(@NonNull Call call, @NonNull IOException e) {
				CallResult callResult = new CallResult();
				// 300 is this class's code for a call that got no HTTP response at all.
				callResult.setCode(300);
				callResult.setMessage(context.getString(R.string.rest_fail));
				connection.onConnected(callResult);
			}

			@Override
			public void onResponse(@NonNull Call call,
			                       @NonNull Response response) throws IOException {
				if (response.code() == 200) {
					// The success body is never read, so it is closed here to release the
					// connection.
					response.close();
					CallResult callResult = new CallResult();
					callResult.setCode(0);
					callResult.setMessage(context.getString(R.string.eok));
					connection.onConnected(callResult);
				} else {
					// A non-200 status is expected to carry a JSON body shaped like CallResult;
					// string() consumes the body, so it is read only once.
					connection.onConnected(gson.fromJson(Objects.requireNonNull(response.body()).string(),
							CallResult.class));
				}
			}
		});
	}

	/**
	 * Sends the app hash, login and lowercase hex password digest. On success it persists the
	 * returned credentials that every authorized call in this class depends on.
	 */
	public void loginUser(String login, String password, final Connection connection) {
		final String hashedPassword = Utilities.bin2hex(
				Utilities.getHash(password)).toLowerCase();
		final LoginRequest loginRequest = new LoginRequest();
		loginRequest.setApp(appHash);
		loginRequest.setLogin(login);
		loginRequest.setPasswordHash(hashedPassword);

		Request request = Utilities.postRequest(BASE_URL + "accounts/login",
				gson.toJson(loginRequest));
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(@NonNull Call call, @NonNull IOException e) {
				CallResult callResult = new CallResult();
				callResult.setCode(300);
				callResult.setMessage(context.getString(R.string.rest_fail));
				connection.onConnected(callResult);
			}

			@Override
			public void onResponse(@NonNull Call call,
			                       @NonNull Response response) throws IOException {
				if (response.code() == 200) {
					// Both tokens are saved before the callback fires, so a caller that reacts to
					// code 0 can immediately make authorized requests.
					LoginResponse loginResponse = gson
							.fromJson(Objects.requireNonNull(response.body()).string(), LoginResponse.class);
					Utilities.save(context,
							context.getString(R.string.sp_token_type),
							loginResponse.getTokenType());
					Utilities.save(context,
							context.getString(R.string.sp_access_token),
							loginResponse.getAccessToken());
					CallResult callResult = new CallResult();
					callResult.setCode(0);
					callResult.setMessage(context.getString(R.string.eok));
					connection.onConnected(callResult);

				} else {
					connection.onConnected(gson.fromJson(Objects.requireNonNull(response.body()).string(),
							CallResult.class));
				}
			}
		});
	}

	/**
	 * Fills the caller's accountInfo in place rather than returning a new object; read it only
	 * after onConnected reports code 0. Without a prior login, both tokens load as empty strings.
	 */
	public void getAccount(final Connection connection,
	                final AccountInfo accountInfo) {
		String tokenType = Utilities.load(context,
				context.getString(R.string.sp_token_type));
		String accessToken = Utilities.load(context,
				context.getString(R.string.sp_access_token));
		Request request =
				Utilities.getWithHeaderAuthorization(BASE_URL + "accounts/",
						accessToken, tokenType);
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(@NonNull Call call, @NonNull IOException e) {
				CallResult callResult = new CallResult();
				callResult.setCode(300);
				callResult.setMessage(context.getString(R.string.rest_fail));
				connection.onConnected(callResult);
			}

			@Override
			public void onResponse(@NonNull Call call,
			                       @NonNull Response response) throws IOException {
				if (response.code() == 200) {
					CallResult callResult = new CallResult();
					callResult.setCode(0);
					callResult.setMessage(context.getString(R.string.eok));
					AccountInfo received = gson.fromJson(Objects.requireNonNull(response.body()).string(),
							AccountInfo.class);
					// Runs before onConnected, so the caller sees the filled fields when the
					// callback arrives.
					copyAccountInfo(accountInfo, received);
					connection.onConnected(callResult);
				} else {
					connection.onConnected(gson.fromJson(Objects.requireNonNull(response.body()).string(),
							CallResult.class));
				}
			}
		});
	}

	/**
	 * Copies only login, name, language, email and verified into the target; any other fields keep
	 * their current values.
	 */
	private void copyAccountInfo(AccountInfo accountInfo,
	                             AccountInfo received) {
		accountInfo.setLogin(received.getLogin());
		accountInfo.setName(received.getName());
		accountInfo.setLanguage(received.getLanguage());
		accountInfo.setEmail(received.getEmail());
		accountInfo.setVerified(received.getVerified());
	}

	/**
	 * Sends a PATCH to accounts/update carrying only name and language, each set only when
	 * non-null.
	 */
	public void updateAccountData(AccountInfo accountInfo, CallResult callResult,
	                       String name, String language,
	                       final Connection connection) {
		final UpdateAccount updateAccount = new UpdateAccount();
		if (name != null) {
			updateAccount.setName(name);
		}
		if (language != null) {
			updateAccount.setLanguage(language);
		}

		String tokenType = Utilities.load(context,
				context.getString(R.string.sp_token_type));
		String accessToken = Utilities.load(context,
				context.getString(R.string.sp_access_token));

		Request request = Utilities.patchWithHeaderAuthorization(
				BASE_URL + "accounts/update", gson.toJson(updateAccount),
				accessToken, tokenType);
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(@NonNull Call call, @NonNull IOException e) {
				CallResult callResult = new CallResult();
				callResult.setCode(300);
				callResult.setMessage(context.getString(R.string.rest_fail));
				connection.onConnected(callResult);
			}

			@Override
			public void onResponse(@NonNull Call call,
			                       @NonNull Response response) throws IOException {
				if (response.code() == 200) {
					response.close();
					CallResult callResult = new CallResult();
					callResult.setCode(0);
					callResult.setMessage(context.getString(R.string.eok));
					connection.onConnected(callResult);
				} else {
					connection.onConnected(gson.fromJson(Objects.requireNonNull(response.body()).string(),
							CallResult.class));
				}
			}
		});
	}

	/**
	 * Hashes both the current and new password with SHA-256 and sends the hex digests in an
	 * authorized POST.
	 */
	public void changePassword(String password, String newPassword,
	                    final Connection connection) {
		final ChangePassword changePassword = new ChangePassword();
		changePassword.setPasswordHash(Utilities.bin2hex(Utilities.getHash(password)));
		changePassword
				.setNewPasswordHash(Utilities.bin2hex(Utilities.getHash(newPassword)));
		String tokenType = Utilities.load(context,
				context.getString(R.string.sp_token_type));
		String accessToken = Utilities.load(context,
				context.getString(R.string.sp_access_token));

		Request request = Utilities.postWithHeaderAuthorization(BASE_URL
						+ "accounts/change_password",
				gson.toJson(changePassword), accessToken, tokenType);
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(@NonNull Call call, @NonNull IOException e) {
				CallResult callResult = new CallResult();
				callResult.setCode(300);
				callResult.setMessage(context.getString(R.string.rest_fail));
				connection.onConnected(callResult);
			}

			@Override
			public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
				if (response.code() == 200) {
					response.close();
					CallResult callResult = new CallResult();
					callResult.setCode(0);
					callResult.setMessage(context.getString(R.string.eok));
					connection.onConnected(callResult);
				} else {
					connection.onConnected(gson.fromJson(Objects.requireNonNull(response.body()).string(),
							CallResult.class));
				}
			}
		});
	}

	/**
	 * Needs no token. The response body is parsed as a CallResult for any status, so success
	 * depends on the code the server puts in that body.
	 */
	public void resetPassword(String login, final Connection connection) {
		ResetPassword resetPassword = new ResetPassword();
		resetPassword.setApp(appHash);
		resetPassword.setLogin(login);

		Request request = Utilities.postRequest(BASE_URL
						+ "accounts/reset_password",
				gson.toJson(resetPassword));
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(@NonNull Call call, @NonNull IOException e) {
				CallResult callResult = new CallResult();
				callResult.setCode(300);
				callResult.setMessage(context.getString(R.string.rest_fail));
				connection.onConnected(callResult);
			}

			@Override
			public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
				connection.onConnected(gson.fromJson(Objects.requireNonNull(response.body()).string(),
						CallResult.class));
			}
		});
	}


	/**
	 * Appends the fetched promotions to the caller's list without clearing it first, so repeated
	 * calls accumulate entries.
	 */
	public void getAllPromotions(final List<Promotion> promotions,
	                      final Connection connection) {
		String tokenType = Utilities.load(context,
				context.getString(R.string.sp_token_type));
		String accessToken = Utilities.load(context,
				context.getString(R.string.sp_access_token));
		Request request;
		// load returns an empty string when no token is stored, so a logged-out user gets the
		// plain GET. For example, language "en" requests v2/promotions/en/ followed by the app
		// hash, with or without the Authorization header.
		if (!accessToken.equals("")) {
			request =
					Utilities.getWithHeaderAuthorization(BASE_URL + "v2/promotions/"
							+ language + "/" + appHash, accessToken, tokenType);
		} else {
			request =
					Utilities.getRequest(BASE_URL + "v2/promotions/" + language + "/"
							+ appHash);
		}
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(@NonNull Call call, @NonNull IOException e) {
				CallResult callResult = new CallResult();
				callResult.setCode(300);
				callResult.setMessage(context.getString(R.string.rest_fail));
				connection.onConnected(callResult);
			}

			@Override
			public void onResponse(@NonNull Call call,
			                       @NonNull Response response) throws IOException {
				assert response.body() != null;
				// The body is read once, up front, because both branches need it and string()
				// consumes the stream.
				String body = response.body().string();
				if (response.code() == 200) {
					Log.d(TAG, body);
					Promotion[] promotionsArray = gson.fromJson(body, Promotion[].class);
					// Promotions are appended in the order the server's JSON array lists them.
					Collections.addAll(promotions, promotionsArray);

					// Logs the banner URLs of every entry in the list, including entries that were
					// already there before this call.
					for (Promotion p : promotions) {
						Log.d(TAG, "Small banner: " + p.getSmallBanner().getUrl());
						Log.d(TAG, "Big banner: " + p.getBigBanner().getUrl());
					}

					CallResult callResult = new CallResult();
					callResult.setCode(0);
					callResult.setMessage(context.getString(R.string.eok));
					connection.onConnected(callResult);
				} else {
					connection.onConnected(gson.fromJson(body, CallResult.class));
				}
			}
		});
	}

	/**
	 * Sends the purchase JSON previously saved under sp_purchase_json, or an empty string if none
	 * was saved, in an authorized POST.
	 */
	public void saveInAppTransaction(final Connection connection) {
		final SaveInApp saveInApp = new SaveInApp();
		saveInApp.setPurchase(Utilities.load(context,
				context.getString(R.string.sp_purchase_json)));
		String tokenType = Utilities.load(context,
				context.getString(R.string.sp_token_type));
		String accessToken = Utilities.load(context,
				context.getString(R.string.sp_access_token));

		Request request = Utilities.postWithHeaderAuthorization(BASE_URL
						+ "inapps/add_transaction", gson.toJson(saveInApp),
				accessToken, tokenType);
		client.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(@NonNull Call call, @NonNull IOException e) {
				CallResult callResult = new CallResult();
				callResult.setCode(300);
				callResult.setMessage(context.getString(R.string.rest_fail));
				connection.onConnected(callResult);
			}

			@Override
			public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
				// The body is parsed as a CallResult whatever the HTTP status, as in
				// resetPassword.
				connection.onConnected(gson.fromJson(Objects.requireNonNull(response.body()).string(),
						CallResult.class));
			}
		});
	}

	/**
	 * The single completion callback for every call. It is invoked from OkHttp's callback thread,
	 * so any UI work must be posted to the main thread.
	 */
	public interface Connection {
		void onConnected(CallResult callResult);
	}
}
