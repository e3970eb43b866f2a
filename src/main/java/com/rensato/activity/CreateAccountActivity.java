/*
 * Runs passenger sign-up, either from a typed email and password or from a Google or Facebook
 * OAuth sign-in, and creates the account on the server only after a GPS fix arrives. isAuthGranted
 * picks the mode: once set, the email and password fields are hidden, and the oauth* fields supply
 * the identity for validation, the new passenger and the saved credentials. Each step hands off
 * through callbacks: validation, then the GPS check, then posting the passenger, then an optional
 * promo code redemption, and finally signupComplete, which sets the activity result and finishes.
 * Screens opened for a result (account picker, Google sign-in resolution, GPS settings, login,
 * promo code) all come back through onActivityResult, which continues the matching step.
 * Cancelling at any point revokes Google access, logs out fully and clears the OAuth state before
 * finishing with RESULT_CANCELED.
 */
package com.rensato.activity;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rensato.OnClickCallback;
import com.rensato.OnClickListenerNo2Tap;
import com.rensato.controller.InstallationController;
import com.rensato.impl.Account;
import com.rensato.impl.App;
import com.rensato.impl.BuildConfig;
import com.rensato.impl.LocationService;
import com.rensato.impl.LogService;
import com.rensato.models.ErrorResponse;
import com.rensato.models.Passenger;
import com.rensato.models.PromoCode;
import com.rensato.net.Passengers;
import com.rensato.net.PaymentMethods;
import com.rensato.passenger.R;
import com.rensato.utils.CancelableRunnable;
import com.rensato.utils.GoogleLoginOAuthTask;
import com.rensato.utils.StringUtils;
import com.rensato.view.ScreenHeader;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.alrolix.FlywheelService;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Scopes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import java.util.Arrays;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The activity is itself the listener for the Google token task, for the Google API client's
 * connection callbacks and for the people-load result, so it passes `this` to those APIs.
 */
public class CreateAccountActivity extends BaseActivity implements GoogleLoginOAuthTask.GoogleLoginOAuthTaskListener,
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		ResultCallback<People.LoadPeopleResult> {
	/**
	 * These substrings are matched with contains() against the raw error body of a failed
	 * create-passenger request; the first one found picks the dialog shown.
	 */
	private static final String PASSWORD_NOT_SECURE_RESPONSE = "Password not secure";
	private static final String EMAIL_ALREADY_TAKEN_RESPONSE = "email is already taken";
	private static final String TELEPHONE_NO_IN_USE = "telephone is already taken";
	private static final String EMAIL_VALIDATION_FAILED_RESPONSE = "Email address failed validation";
	/**
	 * Passed to AccountPicker so that it offers only Google accounts.
	 */
	private static final String ACCOUNT_TYPE_GOOGLE = "com.google";
	/**
	 * If an error body contains this key, it is parsed as a JSON ErrorResponse and the server's
	 * own title and message are shown.
	 */
	private static final String USER_PRESENTABLE_TITLE = "user_presentable_title";

	/**
	 * Boolean intent extra written by create().
	 */
	public static final String REQUEST_PICKUP_PARAM = "requestPickupWhenDone";
	/**
	 * Flag put on the result intent when an existing account was logged in rather than a new one
	 * created.
	 */
	public static final String EXISTING_USER = "existing_user";

	/**
	 * Milliseconds to wait for a location fix (15000 ms is 15 s) before the GPS-not-available
	 * dialog appears.
	 */
	private static final int GPS_TIMEOUT = 15000;

	private EditText mEmailField;
	private EditText mPasswordField;
	private EditText mFirstNameField;
	private EditText mPhoneNumberField;
	private EditText mPromoCodeField;

	/**
	 * Set only through updateUI; when true, checkData skips the email and password checks and the
	 * OAuth values are used in place of the typed ones.
	 */
	private boolean isAuthGranted;
	private String oauthToken;
	private String oauthProvider;
	private String oauthId;
	private String oauthEmail;
	private String oauthPersonName;

	/**
	 * Filled by checkData; mEmail and mPassword are refreshed only in form mode, so in OAuth mode
	 * they keep any earlier values.
	 */
	private String mEmail;
	private String mPassword;
	private String mPhoneNumber;
	private String mFirstName;
	private String mPromocode;

	private View mListHeader;
	private View mSignupGPlus;
	private LoginButton mSignupFB;
	private CheckBox mA2PConsentCheckBox;

	private GoogleApiClient mGoogleApiClient;
	/**
	 * Keeps onConnectionFailed from starting a second resolution screen while one is already open;
	 * cleared when that screen returns or fails to launch.
	 */
	private boolean mIntentInProgress;

	private CallbackManager mCallbackManagerFB;

	/**
	 * When true, the next onConnected revokes the Google grant instead of continuing sign-in.
	 */
	private boolean revoke;
	/**
	 * Account picked in the Google picker; cleared in the revoke result callback so that the next
	 * tap opens the picker again.
	 */
	private String googleAccountName;

	public final Pattern EMAIL_ADDRESS_PATTERN = Pattern
			.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" + "\\@"
					+ "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" + "(" + "\\."
					+ "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" + ")+");

	/**
	 * On success the updated passenger is stored and the credits screen is opened; on error the
	 * promo code entry screen is opened. A RESULT_OK from either screen finishes sign-up through
	 * onActivityResult.
	 */
	Passengers.PromoCodeListener promocodeListener = new Passengers.PromoCodeListener() {
		@Override
		public void onPromoCodeRequestDone(int request, Passenger passenger,
				PromoCode promoCode) {
			flywheelService.setPassenger(passenger);
			track("promocode_redeem");
			NewCreditsActivity.createForResult(CreateAccountActivity.this,
					R.id.NEW_CREDITS_REQUEST_CODE,
					passenger.creditsSinceLastSession,
					promoCode.isDriverCode(), promoCode.getDriverID());
		}

		@Override
		public void onPromoCodeRequestError(int request, int responseCode,
				String response) {
			trackError("promocode_redeem", response);
			EnterPromoCodeActivity.createForResult(CreateAccountActivity.this,
					true, responseCode, response, R.id.ENTER_PROMO_CODE_REQUEST_CODE);
		}
	};

	/**
	 * Used by the "account already exists" dialog to log in with the credentials that were just
	 * entered, instead of creating a new account.
	 */
	OnClickCallback loginButtonCallback = new OnClickCallback("account_exists_dlg_login_button", TAG) {
		@Override
		public void onClick() {
			super.onClick();
			showPleaseWait();
			// Credentials are stored before the login attempt. On failure they are dropped again
			// by the logout in onLoginCmdError.
			saveCredentials();
			flywheelService.login(new FlywheelService.LoginListener() {
				@Override
				public void onLoginCmdError(int appErrorCode, String msg) {
					// The logout drops the credentials saved before the attempt. The user then
					// goes to LoginActivity, with the email prefilled only in form mode, and a
					// RESULT_OK from it completes sign-up.
					Account.getInstance().logout();
					Intent intent = new Intent(CreateAccountActivity.this, LoginActivity.class);
					if (!isAuthGranted) {
						intent.putExtra("username", mEmail);
					}
					startActivityForResult(intent, R.id.LOGIN_REQUEST_CODE);
				}

				@Override
				public void onLoginCmdDone() {
					// Without a promo code sign-up ends at once, with the result tagged
					// EXISTING_USER; otherwise promocodeListener drives completion after
					// redemption.
					if (TextUtils.isEmpty(mPromocode)) {
						Intent data = new Intent();
						data.putExtra(EXISTING_USER, true);
						signupComplete(true, data);
					} else {
						submitPromoCode(mPromocode, promocodeListener);
					}
				}
			}, false);
		}
	};

	Passengers.PostNewListener newPassengerListener = new Passengers.PostNewListener() {
		@Override
		public void onPassengersRequestDone(int request, Passenger passenger,
				String authSession) {
			// 1 is the create passenger request
			if (request == Passengers.CMD_POST_NEW_PASSENGER) {
				// Credentials are persisted only after the server has accepted the passenger.
				// Cached payment methods are cleared so that none carry over from an earlier
				// session before the new auth session is handed to the service.
				saveCredentials();
				track("create_response");
				PaymentMethods.clearCachedPaymentMethods();
				flywheelService.loggedIn(authSession, passenger, false);

				// The return skips the signupComplete below, so completion waits for
				// promocodeListener.
				if (!TextUtils.isEmpty(mPromocode)) {
					submitPromoCode(mPromocode, promocodeListener);
					track("promocode", "promocode", mPromocode);
					return;
				}
				signupComplete(true, new Intent());
				trackError("promocode");
			}
		}

		@Override
		public void onPassengersRequestError(int request, int responseCode,
				String response) {
			// The wait indicator is hidden before any dialog is shown.
			hidePleaseWait();

			if (request == Passengers.CMD_POST_NEW_PASSENGER) {

				String errorTitle = getString(R.string.information);
				String errorMessage = getString(R.string.action_failed);

				trackError("create_response", response);
				// An empty body keeps the generic title and message. A structured body uses the
				// server's text. Otherwise the known substrings are checked in order, and
				// email-taken returns early with a login offer instead of a plain dialog.
				if (!TextUtils.isEmpty(response)) {
					if (response.contains(USER_PRESENTABLE_TITLE)) {
						// If parsing yields null, the generic title and message set above stay in
						// place.
						ErrorResponse er = App.getGson().fromJson(response, ErrorResponse.class);
						if (er != null) {
							errorTitle = er.user_presentable_title;
						}
						if (er != null) {
							errorMessage = er.user_presentable_message;
						}
					} else {
						if (response.contains(EMAIL_ALREADY_TAKEN_RESPONSE)) {
							show2ButtonDialog(R.string.create_account_error_account_exist_title,
									R.string.create_account_error_account_exist, R.string.login_login,
									loginButtonCallback, R.string.cancel, null);
							return;
						} else if (response
								.contains(EMAIL_VALIDATION_FAILED_RESPONSE)) {
							errorMessage = getString(R.string.create_account_error_email);
						} else if (response.contains(PASSWORD_NOT_SECURE_RESPONSE)) {
							errorMessage = getString(R.string.create_account_error_invalid_password);
						} else if (response.contains(TELEPHONE_NO_IN_USE)) {
							errorTitle = getString(R.string.create_account_error_used_phone_number_title);
							errorMessage = getString(R.string.create_account_error_used_phone_number_body);
						}
					}
				}

				showOKDialog(errorTitle, errorMessage);
			} else {
				// Failures of other requests only map the HTTP response code to a generic notice.
				showErrorResponseCodeNotify(responseCode);
			}
		}
	};

	/**
	 * Kept in a field so that the timeout and onDestroy can remove the same instance that
	 * waitForGPSLocation registered.
	 */
	private LocationService.LocationChangeListener locationChangeListener;

	private Handler handler;

	// Add timeout if GPS is enabled
	private CancelableRunnable GPSTimeoutRunnable = new CancelableRunnable() {

		@Override
		public void action() {
			// Runs only if no fix arrived within GPS_TIMEOUT. The listener is removed first so
			// that a late fix cannot also post the passenger while the dialog is open.
			LocationService.getInstance().removeListener(locationChangeListener);

			OnClickCallback okClickCallback = new OnClickCallback("gps_disabled_dlg_ok_button", TAG) {
				@Override
				public void onClick() {
					super.onClick();
					Intent gpsSettingsIntent = new Intent(
							Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					// This request code makes onActivityResult rerun checkGPS whatever result the
					// settings screen returns.
					startActivityForResult(gpsSettingsIntent, R.id.GPS_SETTINGS_REQUEST_CODE);
				}
			};

			OnClickCallback retryClickCallback = new OnClickCallback("gps_not_available_dlg_retry_button", TAG) {
				@Override
				public void onClick() {
					super.onClick();
					checkGPS();
				}
			};

			OnClickCallback noClickCallback = new OnClickCallback("gps_not_available_dlg_cancel_button", TAG) {
				@Override
				public void onClick() {
					super.onClick();
					finish();
				}
			};

			// The buttons map as follows: settings opens location settings, yes retries checkGPS,
			// and no finishes the activity without a result change.
			show3ButtonDialog(R.string.gps_not_available_dialog_title, R.string.gps_not_available_dialog_message, R.string.gps_settings, okClickCallback, R.string.yes, retryClickCallback, R.string.no, noClickCallback);
		}
	};

	/**
	 * Creates the create account screen and starts that activity.
	 */
	public static void create(Context context, boolean requestPickupRequestWhenDone) {
		Intent i = new Intent(context, CreateAccountActivity.class);
		// The caller's flag travels as a boolean extra under REQUEST_PICKUP_PARAM.
		i.putExtra(REQUEST_PICKUP_PARAM, requestPickupRequestWhenDone);
		tryStartActivity(context, i, CreateAccountActivity.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		bindService();
		setContentView(R.layout.create_account);

		// Initialize Facebook
		FacebookSdk.sdkInitialize(getApplicationContext());
		// Must exist before the login button registers its callback; onActivityResult forwards
		// every result to it.
		mCallbackManagerFB = CallbackManager.Factory.create();
		handler = new Handler();

		ScreenHeader sh = (ScreenHeader) findViewById(R.id.header);
		// The header's back action cancels sign-up exactly like the back key.
		sh.setBackAction(new Runnable() {
			public void run() {
				signupComplete(false, new Intent());
			}
		});

		// Starts with no pending revoke, so the first Google connection proceeds with sign-in.
		revoke = false;

		Button createAccountButton = (Button) findViewById(R.id.create_account_create_button);
		createAccountButton
				.setOnClickListener(new OnClickListenerNo2Tap("create_account_button", TAG) {
					@Override
					public void onClick(View v) {
						super.onClick(v);
						createAccount();
					}
				});

		mA2PConsentCheckBox = findViewById(R.id.checkBoxA2P);
		// The listener only fires on changes, so the setEnabled call below syncs the initial button state with the box.
		mA2PConsentCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
			createAccountButton.setEnabled(isChecked);
		});

		createAccountButton.setEnabled(mA2PConsentCheckBox.isChecked());

		mFirstNameField = (EditText) findViewById(R.id.create_account_first_name_field);
		mEmailField = (EditText) findViewById(R.id.create_account_email_field);
		mEmailField.requestFocus();
		showKeyboard(mEmailField);

		mPasswordField = (EditText) findViewById(R.id.create_account_password_field);
		mPhoneNumberField = (EditText) findViewById(R.id.create_account_phone_number_field);

		if (!BuildConfig.testMode) {
			// Inserts separators as the user types; createAccountWithGps strips them before
			// sending. Test builds skip the formatting.
			mPhoneNumberField.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
		}

		String linkText = getString(R.string.accept_agreement_link_prefix) + " " + getString(R.string.accept_agreement_link);
		SpannableString ss = new SpannableString(linkText);
		// Only the link part is colored. The span starts after the prefix and the one space and
		// ends at the total length; with a 10-character prefix and a 5-character link, the text is
		// 16 characters and the span covers [11, 16).
		ss.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red_scheme)), getString(R.string.accept_agreement_link_prefix).length() + 1, getString(R.string.accept_agreement_link_prefix).length() + getString(R.string.accept_agreement_link).length() + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

		TextView agreementTextView = (TextView) findViewById(R.id.accept_agreement);
		agreementTextView.setText(ss);
		agreementTextView
				.setOnClickListener(new OnClickListenerNo2Tap("create_account_agreement_button", TAG) {
					@Override
					public void onClick(View v) {
						super.onClick(v);
						App.openEmbeddedBrowser(getString(R.string.about_terms_url), getString(R.string.about_terms_text));
					}
				});

		mPromoCodeField = (EditText) findViewById(R.id.create_account_promo_code_field);
		// Prefills any promo code held by InstallationController; signupComplete clears it on
		// success.
		mPromoCodeField.setText(InstallationController.getPromoCode());

		mListHeader = findViewById(R.id.list_header);

		mSignupGPlus = findViewById(R.id.gp_sign_in_button);
		mSignupGPlus.setVisibility(View.VISIBLE);
		mSignupGPlus
				.setOnClickListener(new OnClickListenerNo2Tap("google_signup_initiate_android", TAG) {
					@Override
					public void onClick(View v) {
						super.onClick(v);
						onGPlusSignup();
					}
				});

		mSignupFB = (LoginButton) findViewById(R.id.fb_sign_in_button);
		mSignupFB.setVisibility(View.VISIBLE);
		// The email permission is needed because the Graph request below reads both email and
		// name.
		mSignupFB.setReadPermissions(Arrays.asList("public_profile", "email"));
		mSignupFB.registerCallback(mCallbackManagerFB,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						// The token and user id are stored at once, but isAuthGranted is set only
						// after the Graph request returns a non-empty email.
						oauthProvider = "facebook";
						oauthToken = loginResult.getAccessToken().getToken();
						oauthId = loginResult.getAccessToken().getUserId();

						GraphRequest request = GraphRequest.newMeRequest(
								AccessToken.getCurrentAccessToken(),
								new GraphRequest.GraphJSONObjectCallback() {
									@Override
									public void onCompleted(JSONObject json,
											GraphResponse response) {
										hidePleaseWait();
										JSONObject result = response.getJSONObject();

										try {
											// A null result, an empty email or a missing name all
											// fall into the catch, which logs out fully, clears
											// OAuth state and shows a failure toast.
											if (result == null) {
												throw new Exception();
											}

											if (result.has("email")) {
												oauthEmail = result.getString("email");
												LogService.d(TAG, "email:" + oauthEmail);

												if (!TextUtils.isEmpty(oauthEmail)) {
													// OK !!!
												} else {
													throw new Exception();
												}
											} else {
												// A Facebook account that returns no email cannot be
												// used: the user is told, and the Facebook session
												// and partial OAuth state are discarded.
												showOKDialog(null, getString(R.string.create_account_error_facebook_email_unconfirmed));
												flywheelService.fullLogout();
												resetOAuth();

												return;
											}

											// getString throws if "name" is absent, which routes
											// to the catch as well.
											oauthPersonName = result.getString("name");
											LogService.d(TAG, "name:" + oauthPersonName);
											// Switches the form to OAuth mode, hiding email and
											// password and prefilling email and first name.
											updateUI(true);

										} catch (Exception e) {
											flywheelService.fullLogout();
											resetOAuth();
											App.showToast(R.string.action_failed, Toast.LENGTH_LONG);
										}
									}
								});
						Bundle parameters = new Bundle();
						// Limits the Graph response to the two fields read above.
						parameters.putString("fields", "name, email");
						request.setParameters(parameters);

						// Hidden again at the start of onCompleted, whatever the outcome.
						showPleaseWait();
						request.executeAsync();
					}

					@Override
					public void onCancel() {
						// Cancel and error both discard the token and id that onSuccess may have
						// stored.
						resetOAuth();
					}

					@Override
					public void onError(FacebookException exception) {
						resetOAuth();
						App.showToast(R.string.action_failed, Toast.LENGTH_LONG);
					}
				});

		mListHeader.setVisibility(View.VISIBLE);
	}

	@Override
	public void onDestroy() {
		// Tears down everything that could call back into the destroyed activity: the Google
		// client, the pending GPS timeout (both its flag and the handler post) and the location
		// listener.
		unbindService();
		unregisterGoogleApiClientListeners();
		GPSTimeoutRunnable.cancel();
		handler.removeCallbacks(GPSTimeoutRunnable);
		if (locationChangeListener != null) {
			LocationService.getInstance().removeListener(locationChangeListener);
		}
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		setTitle(getString(R.string.app_name) + ": " + getString(R.string.create_account_title));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogService.d(TAG, "onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode + " data" + data);

		// For Facebook
		mCallbackManagerFB.onActivityResult(requestCode, resultCode, data);

		// Checked before the result code because the settings screen is left with the back key;
		// the GPS state is simply checked again.
		if (requestCode == R.id.GPS_SETTINGS_REQUEST_CODE) {
			checkGPS();
		} else if (resultCode == Activity.RESULT_OK) {
			if (requestCode == R.id.GOOGLE_OAUTH_REQUEST_CODE) {
				// The user resolved the token error, so the token request is retried.
				executeOAuthTask();
			} else if (requestCode == R.id.GOOGLE_ACCOUNT_PICKER_REQUEST_CODE) {
				// The picked account name is kept for later taps and used to connect a new client
				// bound to that account.
				googleAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				googleApiClientConnectWithPermissions(googleAccountName);
				track("google_signup_action_android", "action", "ok");
			} else if (requestCode == R.id.GOOGLE_SIGN_IN_REQUEST_CODE) {
				// The sign-in resolution finished, so the flag is cleared and the client
				// reconnects; onConnected continues from there.
				mIntentInProgress = false;
				mGoogleApiClient.connect();
				track("google_signup_verify_android", "action", "ok");
			} else if (requestCode == R.id.ENTER_PROMO_CODE_REQUEST_CODE || requestCode == R.id.NEW_CREDITS_REQUEST_CODE) {
				// Promo code, credits and login screens all end sign-up as a success and pass on
				// their result data.
				signupComplete(true, data);
			} else if (requestCode == R.id.LOGIN_REQUEST_CODE) {
				signupComplete(true, data);
			}
		} else {
			// Any cancelled result hides the wait indicator; a cancelled sign-in resolution also
			// clears the flag so that a later failure can open another.
			hidePleaseWait();

			if (requestCode == R.id.GOOGLE_SIGN_IN_REQUEST_CODE) {
				mIntentInProgress = false;
				track("google_signup_verify_android", "action", "cancel");
			} else if (requestCode == R.id.GOOGLE_ACCOUNT_PICKER_REQUEST_CODE) {
				track("google_signup_action_android", "action", "cancel");
			}
		}
	}

	/**
	 * Without GET_ACCOUNTS, a consent dialog leads to the permission request, and
	 * onRequestPermissionsResult calls this method again on grant. With the permission, the
	 * branches below pick between reconnecting a known account, opening the account picker, and
	 * revoking through a connected client.
	 */
	private void onGPlusSignup() {

		/*
			New Flow for Signup:
			The app should ask for GET_ACCOUNTS (GOOGLE SIGN-IN feature)permission
			and tap "Next" to continue to new signup flow with the login selection dialog
		*/

		final String[] permissions = new String[]{Manifest.permission.GET_ACCOUNTS};

		if (ContextCompat.checkSelfPermission(this, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
			show2ButtonDialog(null, getString(R.string.user_consent_accounts_permission),
					getString(R.string.back), new OnClickCallback("create_account_user_consent_permission_cancel", TAG)
					{
						@Override
						public void onClick()
						{
							super.onClick();
						}
					}
					,getString(R.string.next), new OnClickCallback("create_account_user_consent_permission_agree", TAG)
					{
						@Override
						public void onClick()
						{
							super.onClick();
							ActivityCompat.requestPermissions(CreateAccountActivity.this, permissions, R.id.PERMISSIONS_REQUEST);
						}
					});
		} else {
			if (googleAccountName != null) {
				// A previously picked account sends this tap into revoke mode: the reconnect lands
				// in onConnected, which then revokes instead of signing in.
				revoke = true;
				googleApiClientConnectWithPermissions(googleAccountName);
			} else if (mGoogleApiClient == null || !mGoogleApiClient.isConnected() || !mGoogleApiClient.isConnecting()) {
				revoke = false;
				showPleaseWait();
				track("google_signup_select_android");
				// The picker shows only Google accounts and always prompts, even when only one
				// exists; its result returns as GOOGLE_ACCOUNT_PICKER_REQUEST_CODE.
				Intent intent = AccountPicker.newChooseAccountIntent(null, null, new String[]{ACCOUNT_TYPE_GOOGLE},
						true, null, null, null, null);
				startActivityForResult(intent, R.id.GOOGLE_ACCOUNT_PICKER_REQUEST_CODE);
			} else if (mGoogleApiClient.isConnected()) {
				revoke = true;
				LogService.d(TAG, "revoke");
				revokeGoogleLogin();
			}
		}
	}

	/**
	 * Clears isAuthGranted straight away, then clears the default account and revokes access on a
	 * connected client. The client's listeners are dropped and the client is nulled in every case,
	 * connected or not.
	 */
	private void revokeGoogleLogin() {
		isAuthGranted = false;
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			LogService.d(TAG, "revokeGoogleLogin");
			track("google_revoke_login");
			Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);

			Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient).setResultCallback(new ResultCallback<Status>() {
				@Override
				public void onResult(Status status) {
					LogService.d(TAG, "revoke result: " + status.getStatusCode());

					googleAccountName = null;

					if (status.isSuccess()) {
						LogService.d(TAG, "Google login revoked");
					} else {
						LogService.d(TAG, "Unable to revoke login");
					}
				}
			});

		}

		unregisterGoogleApiClientListeners();
	}

	/**
	 * Checks run in order and stop at the first failure, which focuses the field, shows a dialog
	 * and tracks the error: email and password (form mode only), first name, phone present, then
	 * at least 10 digits. For example, "(555) 123-45" has only 8 digits and is rejected.
	 */
	private boolean checkData() {

		// Email
		if (!isAuthGranted) {
			mEmail = mEmailField.getText().toString().trim();
			if (TextUtils.isEmpty(mEmail) || !EMAIL_ADDRESS_PATTERN.matcher(mEmail).matches()) {
				mEmailField.requestFocus();
				showOKDialog(null, getString(R.string.create_account_error_email));
				String errorMessage = getString(R.string.create_account_error_email);
				trackError("account_creation_check_submitted_data", errorMessage);
				return false;
			}
		}

		// Password
		if (!isAuthGranted) {
			mPassword = mPasswordField.getText().toString().trim();
			if (TextUtils.isEmpty(mPassword) || !isPasswordValid(mPassword)) {
				mPasswordField.requestFocus();
				showOKDialog(null, getString(R.string.create_account_error_invalid_password));
				String errorMessage = getString(R.string.create_account_error_invalid_password);
				trackError("account_creation_check_submitted_data", errorMessage);
				return false;
			}
		}

		// First Name
		mFirstName = mFirstNameField.getText().toString().trim();
		if (TextUtils.isEmpty(mFirstName)) {
			mFirstNameField.requestFocus();
			showOKDialog(null, getString(R.string.create_account_error_missing_first_name));
			String errorMessage = getString(R.string.create_account_error_missing_first_name);
			trackError("account_creation_check_submitted_data", errorMessage);
			return false;
		}

		mPhoneNumber = mPhoneNumberField.getText().toString().trim();
		if (TextUtils.isEmpty(mPhoneNumber)) {
			mPhoneNumberField.requestFocus();
			showOKDialog(null, getString(R.string.create_account_error_missing_phone_number));
			String errorMessage = getString(R.string.create_account_error_missing_phone_number);
			trackError("account_creation_check_submitted_data", errorMessage);
			return false;
		}

		int phoneDigits = StringUtils.countDigits(mPhoneNumber);
		if (phoneDigits < 10) {
			mPhoneNumberField.requestFocus();
			showOKDialog(R.string.create_account_error_invalid_phone_number_title, R.string.create_account_error_invalid_phone_number_body);
			String errorMessage = getString(R.string.create_account_error_invalid_phone_number_title) + getString(R.string.create_account_error_invalid_phone_number_body);
			trackError("account_creation_check_submitted_data", errorMessage);
			return false;
		}

		// An unchecked consent box fails without a dialog; focus just moves to the box.
		if(!mA2PConsentCheckBox.isChecked()) {
			mA2PConsentCheckBox.requestFocus();
			return false;
		}

			track("account_creation_check_submitted_data");

		// The promo code is read only after every check has passed.
		mPromocode = mPromoCodeField.getText().toString().trim();

		return true;
	}

	/**
	 * OAuth sign-ups must first agree to the provider consent dialog. Validation then leads to the
	 * GPS check, and the passenger is posted only once waitForGPSLocation receives a fix.
	 */
	private void createAccount() {
		Runnable accountCheckAction = new Runnable() {
			public void run() {
				if (checkData()) {
					checkGPS();
				}
			}
		};

		if (isAuthGranted) {
			displayUserConsent(accountCheckAction);
		} else {
			accountCheckAction.run();
		}
	}

	private void createAccountWithGps() {
		// In OAuth mode the OAuth email, id, provider and token are sent with no password; in form
		// mode the typed email and password are sent with null OAuth fields. "(555) 123-4567" is
		// sent as "5551234567". The consent flag is true because checkData required the box to be
		// checked.
		Passenger p = new Passenger();
		p.email = isAuthGranted ? oauthEmail : mEmail;
		p.password = isAuthGranted ? null : mPassword;
		p.telephone = PhoneNumberUtils.stripSeparators(mPhoneNumber);
		p.first_name = mFirstName;
		p.oauth_id = isAuthGranted ? oauthId : null;
		p.oauth_provider = isAuthGranted ? oauthProvider : null;
		p.oauth_token = isAuthGranted ? oauthToken : null;
		p.twillio_consent_accepted = true;
		Passengers.getInstance().postNewPassenger(p, newPassengerListener);
	}

	private void signupComplete(boolean success, Intent data) {
		// On success the installation promo code is cleared. On failure Google access is revoked,
		// the service logs out fully and OAuth state is reset. Both paths finish the activity.
		hidePleaseWait();
		if (success) {
			setResult(Activity.RESULT_OK, data);

			// Clear the promo code if successful
			InstallationController.clearPromoCode();
		} else {
			revokeGoogleLogin();
			flywheelService.fullLogout();
			resetOAuth();
			setResult(Activity.RESULT_CANCELED);
		}
		finish();
	}

	public String getFirstName(Person person) {
		// Uses the given name when the person has a non-empty one, and falls back to the display
		// name otherwise.
		if ((person.getName() != null)
				&& !TextUtils.isEmpty(person.getName().getGivenName())) {
			return person.getName().getGivenName();
		} else {
			return person.getDisplayName();
		}
	}

	// Require that the password have length > 7 and have at least one
	// character that is not a lowercase letter
	private boolean isPasswordValid(String password) {
		if (password.length() < 8) {
			return false;
		}

		// The first character that is not lowercase accepts the password: "passw0rd" passes at
		// '0', "password" scans to the end and fails, and "Abc1" fails the length check first.
		for (int i = 0; i < password.length(); i++) {
			if (!Character.isLowerCase(password.charAt(i))) {
				return true;
			}
		}

		return false;

	}

	/************ G PLUS SIGNUP **************/

	private void googleApiClientConnectWithPermissions(String accountName) {
		// Each call builds a new client that replaces the field, requests the profile and payment
		// scopes, and binds to the given account. The connection result arrives in onConnected or
		// onConnectionFailed.
		mGoogleApiClient = new GoogleApiClient.Builder(this)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this).addApi(Plus.API)
				.addScope(new Scope(Scopes.PROFILE))
				.addScope(new Scope(getPaymentScopeString()))
				.setAccountName(accountName).build();
		mGoogleApiClient.connect();
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		LogService.d(TAG, "onConnected");

		// A revoke was requested by onGPlusSignup, so the reconnect only serves to revoke the
		// grant.
		if (revoke) {
			hidePleaseWait();
			revoke = false;
			revokeGoogleLogin();
		} else {
			// Permission is checked again because it can be withdrawn while the picker or
			// resolution screen is open.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
				hidePleaseWait();
				App.showToast(getString(R.string.action_failed_permission, "CONTACTS GET_ACCOUNTS"), Toast.LENGTH_LONG);
				return;
			}

			Plus.PeopleApi.loadVisible(mGoogleApiClient, null)
					.setResultCallback(this);

			// The person may be unavailable; the name is then left as it was.
			if (Plus.PeopleApi.getCurrentPerson(mGoogleApiClient) != null) {
				Person person = Plus.PeopleApi
						.getCurrentPerson(mGoogleApiClient);
				oauthPersonName = getFirstName(person);
				LogService.d(TAG, "onConnected getPerson: " + oauthPersonName);
			}

			// The account name serves as the email, and the token task started by executeOAuthTask
			// is requested for that address.
			oauthEmail = Plus.AccountApi.getAccountName(mGoogleApiClient);
			LogService.d(TAG, "onConnected email: " + oauthEmail);

			// The token result arrives in onOAuthSuccess, onOAuthRecoverableError or
			// onOAuthFatalError.
			executeOAuthTask();
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		LogService.d(TAG, "onConnectionSuspended");
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		LogService.d(TAG, "onConnectionFailed");

		if (!mIntentInProgress) {
			if (result.hasResolution()) {

				try {

					mIntentInProgress = true;
					startIntentSenderForResult(result.getResolution()
									.getIntentSender(), R.id.GOOGLE_SIGN_IN_REQUEST_CODE, null, 0, 0,
							0);

				} catch (IntentSender.SendIntentException e) {
					mIntentInProgress = false;
					mGoogleApiClient.connect();
				}
			} else {
				mIntentInProgress = false;
				hidePleaseWait();

				App.showToast(R.string.action_failed, Toast.LENGTH_LONG);
			}
		}
	}

	@Override
	public void onResult(People.LoadPeopleResult result) {

	}

	private void updateUI(boolean signedIn) {
		// In OAuth mode the social buttons, header, email and password are hidden, and email and
		// first name are prefilled, so the user fills in only the rest of the form. Leaving OAuth
		// mode shows them all again.
		isAuthGranted = signedIn;

		if (!isAuthGranted) {
			mSignupGPlus.setVisibility(View.VISIBLE);
			mSignupFB.setVisibility(View.VISIBLE);
			mListHeader.setVisibility(View.VISIBLE);
			mEmailField.setVisibility(View.VISIBLE);
			mPasswordField.setVisibility(View.VISIBLE);
		} else {
			mSignupGPlus.setVisibility(View.GONE);
			mSignupFB.setVisibility(View.GONE);
			mListHeader.setVisibility(View.GONE);
			mEmailField.setVisibility(View.GONE);
			mPasswordField.setVisibility(View.GONE);

			mEmailField.setText(oauthEmail);
			mFirstNameField.setText(oauthPersonName);
		}
	}

	/**
	 * The back key cancels sign-up through signupComplete(false).
	 */
	public void onBackPressed() {
		signupComplete(false, new Intent());
	}

	private String getPaymentScopeString() {
		// Debuggable builds request the sandbox payments scope, and release builds request the
		// live one.
		if (BuildConfig.isDebuggable) {
			return "https://www.googleapis.com/auth/paymentssandbox.make_payments";
		}
		return "https://www.googleapis.com/auth/payments.make_payments";
	}

	private void executeOAuthTask() {
		// Requests a token for oauthEmail with the given audience; the result returns through this
		// activity's listener methods.
		GoogleLoginOAuthTask googleLoginOAuthTask = new GoogleLoginOAuthTask(
				this);
		googleLoginOAuthTask
				.execute(oauthEmail,
						"audience:server:client_id:YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com");
	}

	@Override
	public void onOAuthSuccess(String token, String id) {
		LogService.d(TAG, "onOauthSuccess");

		hidePleaseWait();

		// Switches the form to OAuth mode and keeps the token, id and provider that account
		// creation and saveCredentials send on.
		updateUI(true);
		oauthToken = token;
		oauthId = id;
		oauthProvider = "google";
	}

	@Override
	public void onOAuthRecoverableError(UserRecoverableAuthException e) {
		// The exception's intent asks the user to grant access; its RESULT_OK returns as
		// GOOGLE_OAUTH_REQUEST_CODE, which runs the token task again.
		resetOAuth();
		startActivityForResult(e.getIntent(), R.id.GOOGLE_OAUTH_REQUEST_CODE);
	}

	@Override
	public void onOAuthFatalError() {
		hidePleaseWait();
		resetOAuth();
		App.showToast(R.string.action_failed, Toast.LENGTH_LONG);
	}

	private void saveCredentials() {
		// The username is the OAuth email or the typed email. OAuth mode stores id, provider and
		// token, form mode stores the password, and save() persists them.
		Account.getInstance().setUsername(isAuthGranted ? oauthEmail : mEmail);

		if (isAuthGranted) {
			Account.getInstance().setOAuthId(oauthId);
			Account.getInstance().setOAuthProvider(oauthProvider);
			Account.getInstance().setOAuthToken(oauthToken);
		} else {
			Account.getInstance().setPassword(mPassword);
		}

		Account.getInstance().save();
	}

	private void unregisterGoogleApiClientListeners() {
		// Listeners are removed before disconnecting so no callback reaches the activity; nulling
		// the field makes later checks treat the client as absent.
		if (mGoogleApiClient != null) {

			if (mGoogleApiClient.isConnectionCallbacksRegistered(this)) {
				mGoogleApiClient.unregisterConnectionCallbacks(this);
			}

			if (mGoogleApiClient.isConnectionFailedListenerRegistered(this)) {
				mGoogleApiClient.unregisterConnectionFailedListener(this);
			}

			if (mGoogleApiClient.isConnected()) {
				mGoogleApiClient.disconnect();
			}

			mGoogleApiClient = null;
		}
	}

	private void checkGPS() {
		LogService.d(TAG, "checkGPS");

		// GPS off leads to the settings dialog; GPS on leads to waiting for a fix.
		LocationManager manager = (LocationManager) App.getContext()
				.getSystemService(Context.LOCATION_SERVICE);
		if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			showGPSSettingsDialog();
		} else {
			waitForGPSLocation();
		}
	}

	private void waitForGPSLocation() {
		LogService.d(TAG, "waitForGPSLocation");

		showPleaseWait();

		// The first fix cancels the timeout, unregisters the listener and posts the passenger, so
		// the account is created once per wait.
		locationChangeListener = new LocationService.LocationChangeListener() {

			@Override
			public void makeUseOfNewLocation(Location location) {
				GPSTimeoutRunnable.cancel();
				handler.removeCallbacks(GPSTimeoutRunnable);
				LocationService.getInstance().removeListener(this);
				createAccountWithGps();
			}
		};

		// ready() re-arms the runnable, which an earlier fix or cancel may have disabled, before
		// it is posted GPS_TIMEOUT ms later.
		GPSTimeoutRunnable.ready();
		LocationService.getInstance().addListener(locationChangeListener);
		handler.postDelayed(GPSTimeoutRunnable, GPS_TIMEOUT);
	}

	private void showGPSSettingsDialog() {
		// Settings returns through GPS_SETTINGS_REQUEST_CODE to rerun checkGPS; quit finishes the
		// activity.
		track("location_enabled", "status", "false");

		OnClickCallback okClickCallback = new OnClickCallback("gps_disabled_dlg_ok_button", TAG)
		{
			@Override
			public void onClick() {
				super.onClick();
				Intent gpsSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				startActivityForResult(gpsSettingsIntent, R.id.GPS_SETTINGS_REQUEST_CODE);
			}
		};

		OnClickCallback quitClickCallback = new OnClickCallback("gps_disabled_dlg_quit_button", TAG)
		{
			@Override
			public void onClick() {
				super.onClick();
				finish();
			}
		};

		show2ButtonDialog(R.string.gps_settings_dialog_title, R.string.gps_settings_dialog_message, R.string.gps_settings, okClickCallback, R.string.cancel, quitClickCallback);
	}

	private void resetOAuth() {
		// Drops every OAuth value and leaves OAuth mode; it does not change field visibility,
		// which only updateUI does.
		isAuthGranted = false;
		oauthProvider = null;
		oauthToken = null;
		oauthId = null;
		oauthEmail = null;
		oauthPersonName = null;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == R.id.PERMISSIONS_REQUEST) {
			// i walks grantResults in step with permissions. A denial with no rationale to show
			// points the user to app settings; a denial with a rationale explains the need; a
			// grant restarts onGPlusSignup.
			int i = 0;
			for (String p : permissions) {
				if (Manifest.permission.GET_ACCOUNTS.equals(p)) {
					if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
						if (!ActivityCompat.shouldShowRequestPermissionRationale(this, p)) {
							OnClickCallback settingsCallback = new OnClickCallback("get_accounts_permissions_dlg_settings_button", TAG)
							{
								@Override
								public void onClick()
								{
									super.onClick();
									App.openApplicationDetailsSettings(CreateAccountActivity.this);
								}
							};
							show2ButtonDialog(R.string.permissions_required_get_accounts_title, R.string.permission_required_body, R.string.settings_title, settingsCallback, R.string.cancel, null);
						} else {
							showOKDialog(R.string.permissions_required_get_accounts_title, R.string.permission_required_rationale_get_accounts_signup_body);
						}
					} else {
						onGPlusSignup();
					}
				}

				++i;
			}
		}
	}

	private void displayUserConsent(final Runnable action) {
		String userConsentText = null;

		// Expects oauthProvider to be set, since createAccount calls this only in OAuth mode. An
		// unknown provider skips the dialog and runs the action at once.
		if (oauthProvider.equalsIgnoreCase("google")) {
			userConsentText = getString(R.string.user_consent_create_account_google);
		} else if (oauthProvider.equalsIgnoreCase("facebook")) {
			userConsentText = getString(R.string.user_consent_create_account_facebook);
		} else {
			action.run();
			return;
		}

		show2ButtonDialog(null, userConsentText,
				getString(R.string.cancel), new OnClickCallback("create_account_user_consent_cancel", TAG)
				{
					@Override
					public void onClick()
					{
						super.onClick();
						// Declining consent cancels the whole sign-up, just like the back key.
						onBackPressed();
					}
				}
				,getString(R.string.iagree), new OnClickCallback("create_account_user_consent_agree", TAG)
				{
					@Override
					public void onClick()
					{
						super.onClick();
						action.run();
					}
				});
	}
}
