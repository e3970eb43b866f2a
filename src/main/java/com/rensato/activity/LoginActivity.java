/*
 * Signs a passenger in by one of three routes: a typed username and password, a Facebook login, or
 * a Google account picked on the device. Each route that succeeds ends in saveCredentials, which
 * writes either the OAuth email, id, provider and token or the typed username and password into
 * the Account singleton, and then in login(this, false) on the bound service. The service answers
 * through onLoginCmdDone or onLoginCmdError. The Google route is a chain of activity results:
 * account picker, GoogleApiClient connection, background token task, and possibly a consent
 * screen. The oauth fields and isAuthGranted are shared state across these callbacks.
 */
package com.rensato.activity;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rensato.OnClickCallback;
import com.rensato.OnClickListenerNo2Tap;
import com.rensato.UI;
import com.rensato.impl.Account;
import com.rensato.impl.App;
import com.rensato.impl.BuildConfig;
import com.rensato.impl.LogService;
import com.rensato.models.ErrorResponse;
import com.rensato.models.Passenger;
import com.rensato.passenger.R;
import com.rensato.utils.GoogleLoginOAuthTask;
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
import com.google.android.gms.plus.Plus;

import java.util.Arrays;

import org.json.JSONObject;

/**
 * Acts as its own listener for the Google client connection, the login service and the token task,
 * so every asynchronous step returns to a method of this activity; loginComplete is the single
 * exit that sets the result and finishes.
 */
public class LoginActivity extends BaseActivity
    implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
    FlywheelService.LoginListener, GoogleLoginOAuthTask.GoogleLoginOAuthTaskListener
{
    /**
     * Used as a substring marker: when a 403 error message contains it, the whole message is
     * parsed as a JSON ErrorResponse instead of being matched against the phrases below.
     */
    private static final String USER_PRESENTABLE_TITLE              = "user_presentable_title";
    /**
     * These four phrases are matched with contains against the server's error text in
     * onLoginCmdError, each one selecting a localized message to show instead.
     */
    private static final String NO_GOOGLE_ASSOCIATED_RESPONSE       = "No Flywheel account associated with your Google account";
    private static final String NO_FACEBOOK_ASSOCIATED_RESPONSE     = "No Flywheel account associated with your Facebook account";
    private static final String ALREADY_FACEBOOK_ASSOCIATED_RESPONSE= "You already have an account associated through Facebook";
    private static final String ALREADY_GOOGLE_ASSOCIATED_RESPONSE  = "You already have an account associated through Google";

    /**
     * Intent extra read in onCreate; a non-empty value is written into the username field.
     */
    public static final  String USERNAME_PARAM                      = "username";
    public static final  String REQUEST_PICKUP_PARAM                = "requestPickupWhenDone";
    /**
     * Restricts the account picker to Google accounts.
     */
    private static final String ACCOUNT_TYPE_GOOGLE                 = "com.google";

    private CallbackManager mCallbackManagerFB;
    private GoogleApiClient mGoogleApiClient;
    private EditText        usernameView;
    private EditText        passView;
    private LoginButton     loginFB;
    /**
     * username and password hold the typed values from onLogin; the oauth fields are filled by the
     * Facebook or Google route and cleared by resetOAuth; googleAccountName is the account chosen
     * in the picker.
     */
    private String          username, password, oauthToken, oauthId, oauthProvider, googleAccountName;
    private String oauthEmail;
    /**
     * Decides which credential set saveCredentials writes; set true only once an OAuth route has
     * an email or token, and set back to false in revokeGoogleLogin.
     */
    private boolean isAuthGranted = false;
    /**
     * Prevents a second resolution intent from being launched while one is already on screen; it
     * is cleared when that intent's result arrives or fails to send.
     */
    private boolean mIntentInProgress;
    /**
     * Set only when the new-credits screen is opened after login, so onFinishAnimation uses the
     * push-left transition.
     */
    private boolean revertFinishAnimation = false;
    private View    loginGPlus;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        // Paired with unbindService in onDestroy.
        bindService();

        // The SDK is initialized before the callback manager is created and before the Facebook
        // button registers its callback.
        FacebookSdk.sdkInitialize(this.getApplicationContext());
        // This manager only learns of the Facebook result through onActivityResult, which forwards
        // every result to it.
        mCallbackManagerFB = CallbackManager.Factory.create();

        final String prefillUsername = getIntent().getStringExtra(USERNAME_PARAM);
        ((ScreenHeader)findViewById(R.id.header)).setBackAction(new Runnable()
        {
            @Override
            public void run()
            {
                // The header's back action cancels exactly like the system back key: the Google
                // login is revoked, the service is logged out, and the activity finishes with
                // CANCELED.
                loginComplete(false);
            }
        });

        loginGPlus = findViewById(R.id.gp_log_in_button);
        loginGPlus.setVisibility(View.VISIBLE);
        loginGPlus.setOnClickListener(new OnClickListenerNo2Tap("google_signin_initiate_android", TAG)
        {
            @Override
            public void onClick(View v)
            {
                super.onClick(v);
                onGPlusLogin();
            }
        });

        loginFB = findViewById(R.id.fb_log_in_button);
        loginFB.setVisibility(View.VISIBLE);
        // Email is requested because the success path cannot log in without an email address.
        loginFB.setReadPermissions(Arrays.asList("public_profile", "email"));
        loginFB.registerCallback(mCallbackManagerFB, new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess(LoginResult loginResult)
            {
                // Provider, token and user id are stored at once; the email, which becomes the
                // account username, still has to be fetched by the graph request below.
                oauthProvider = "facebook";
                oauthToken = loginResult.getAccessToken().getToken();
                oauthId = loginResult.getAccessToken().getUserId();

                // The graph callback runs after executeAsync returns, so the please-wait shown
                // below stays up until this callback hides it or login finishes.
                GraphRequest request = GraphRequest.newMeRequest(
                    AccessToken.getCurrentAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback()
                        {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response)
                            {
                                JSONObject json = response.getJSONObject();
                                try
                                {
                                    // A null body and an empty email both throw into the catch,
                                    // which treats them as a failure; a body with no email key
                                    // instead gets its own dialog about an unconfirmed Facebook
                                    // email.
                                    if(json != null)
                                    {
                                        if(json.has("email"))
                                        {
                                            oauthEmail = json.getString("email");
                                            LogService.d(TAG, "email:" + oauthEmail);
                                            if(!TextUtils.isEmpty(oauthEmail))
                                            {
                                                // isAuthGranted must be true before saveCredentials
                                                // so that the OAuth fields are written and the email
                                                // becomes the username.
                                                isAuthGranted = true;
                                                saveCredentials();
                                                flywheelService.login(LoginActivity.this, false);
                                            }
                                            else
                                            {
                                                throw new Exception();
                                            }
                                        }
                                        else
                                        {
                                            // The Facebook session is logged out and the OAuth
                                            // fields are cleared, so a retry starts from nothing.
                                            hidePleaseWait();
                                            showOKDialog(null, getString(R.string.create_account_error_facebook_email_unconfirmed));
                                            flywheelService.fullLogout();
                                            resetOAuth();
                                        }
                                    }
                                    else
                                    {
                                        throw new Exception();
                                    }
                                }
                                catch(Exception e)
                                {
                                    // Catches JSON read errors as well as the two deliberate
                                    // throws above; it clears partial state the same way as the
                                    // missing-email branch but shows a generic failure toast.
                                    hidePleaseWait();
                                    flywheelService.fullLogout();
                                    resetOAuth();
                                    App.showToast(R.string.action_failed, Toast.LENGTH_LONG);
                                }
                            }
                        });
                Bundle parameters = new Bundle();
                // Only name and email are asked for; email is the only field this code reads.
                parameters.putString("fields", "name, email");
                request.setParameters(parameters);
                showPleaseWait();
                request.executeAsync();
            }

            @Override
            public void onCancel()
            {
                // A cancelled Facebook login only clears the OAuth fields; no message is shown.
                resetOAuth();
            }

            @Override
            public void onError(FacebookException e)
            {
                // Clears any half-filled OAuth fields before showing the failure toast.
                resetOAuth();
                App.showToast(R.string.action_failed, Toast.LENGTH_LONG);
            }
        });

        findViewById(R.id.list_header).setVisibility(View.VISIBLE);

        usernameView = findViewById(R.id.login_username_field);
        showKeyboard(usernameView);
        // Fills in a prefilled username only when the extra is non-empty, so an absent extra
        // leaves the field as it is.
        if(!TextUtils.isEmpty(prefillUsername))
            usernameView.setText(prefillUsername);

        passView = findViewById(R.id.login_password_field);

        TextView forgotPasswordButton = findViewById(R.id.login_forgot_password_button);
        UI.textViewTouchListener(forgotPasswordButton);
        forgotPasswordButton.setOnClickListener(new OnClickListenerNo2Tap("forgot_password_button", TAG)
        {
            @Override
            public void onClick(View v)
            {
                super.onClick(v);
                // The reset screen receives whatever is currently typed, which may be empty.
                ResetPasswordActivity.create(LoginActivity.this, usernameView.getText().toString());
            }
        });

        Button loginEMail = findViewById(R.id.login_login_button);
        loginEMail.setOnClickListener(new OnClickListenerNo2Tap("login_button", TAG)
        {
            @Override
            public void onClick(View v)
            {
                super.onClick(v);
                onLogin();
            }
        });
    }

    @Override
    public void onDestroy()
    {
        // Unbinds the service and drops the Google client, with its listeners, so no connection
        // callback reaches this activity after it is destroyed.
        unbindService();
        unregisterGoogleApiClientListeners();
        super.onDestroy();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        LogService.d(TAG, "onShow");
        setTitle(getString(R.string.app_name));
    }

    @Override
    public void onBackPressed()
    {
        loginComplete(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Every result is forwarded first so the Facebook button's callback can fire; the
        // request-code branches below handle the Google and credits screens.
        mCallbackManagerFB.onActivityResult(requestCode, resultCode, data);

        if(resultCode == Activity.RESULT_OK)
        {
            // The credits screen finishes this activity with OK whatever it returns, since the
            // login itself already succeeded; the non-OK branch below does the same.
            if(requestCode == R.id.NEW_CREDITS_REQUEST_CODE)
            {
                setResult(Activity.RESULT_OK);
                finish();
            }
            else if(requestCode == R.id.GOOGLE_ACCOUNT_PICKER_REQUEST_CODE)
            {
                // The picked account name is used to build a new client that connects as that
                // account.
                googleAccountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                googleApiClientConnectWithPermissions(googleAccountName);
                track("google_signin_action_android", "action", "ok");
            }
            else if(requestCode == R.id.GOOGLE_SIGN_IN_REQUEST_CODE)
            {
                // The user resolved the connection problem, so the connection is retried; a new
                // failure may again launch a resolution.
                mIntentInProgress = false;
                mGoogleApiClient.connect();
            }
            else if(requestCode == R.id.GOOGLE_OAUTH_REQUEST_CODE)
            {
                // The user approved the token consent screen, so the token task runs again.
                executeOAuthTask();
            }
        }
        else
        {
            // Any cancelled or failed result removes the wait indicator before the request code is
            // checked.
            hidePleaseWait();
            if(requestCode == R.id.GOOGLE_SIGN_IN_REQUEST_CODE)
            {
                mIntentInProgress = false;
            }
            else if(requestCode == R.id.NEW_CREDITS_REQUEST_CODE)
            {
                setResult(Activity.RESULT_OK);
                finish();
            }
            else if(requestCode == R.id.GOOGLE_ACCOUNT_PICKER_REQUEST_CODE)
            {
                track("google_signin_action_android", "action", "cancel");
            }
        }
    }

    /**
     * Needs GET_ACCOUNTS before it opens the picker. Without it, a consent dialog is shown; its
     * Next button requests the permission, and onRequestPermissionsResult calls this method again
     * once the permission is granted.
     */
    private void onGPlusLogin()
    {
        final String permission[] = { Manifest.permission.GET_ACCOUNTS };
        // Check if the Contacts permission has been granted
        if(ContextCompat.checkSelfPermission(this, permission[0]) != PackageManager.PERMISSION_GRANTED)
        {
            show2ButtonDialog(null, getString(R.string.user_consent_accounts_permission),
                    getString(R.string.back), new OnClickCallback("create_account_user_consent_permission_cancel", TAG)
                    {
                        @Override
                        public void onClick()
                        {
                            // The Back choice does nothing beyond the tracked base click, so the
                            // Google login is not started.
                            super.onClick();
                        }
                    },
                    getString(R.string.next), new OnClickCallback("create_account_user_consent_permission_agree", TAG)
                    {
                        @Override
                        public void onClick()
                        {
                            super.onClick();
                            // This is the initial permission request.
                            ActivityCompat.requestPermissions(LoginActivity.this, permission, R.id.PERMISSIONS_REQUEST);
                        }
                    });
            return;
        }
        // Reached only with the permission held; the fourth picker argument, true, makes the
        // picker prompt even when only one Google account exists.
        showPleaseWait();
        track("google_signin_select_android");
        startActivityForResult(
            AccountPicker.newChooseAccountIntent(
                null,
                null,
                new String[] { ACCOUNT_TYPE_GOOGLE },
                true,
                null,
                null,
                null,
                null),
                R.id.GOOGLE_ACCOUNT_PICKER_REQUEST_CODE);
    }

    /**
     * Always clears isAuthGranted. Revoking is attempted only on a connected client, and its
     * callback just logs the result and forgets the picked account.
     * unregisterGoogleApiClientListeners then disconnects the client and drops it.
     */
    private void revokeGoogleLogin()
    {
        isAuthGranted = false;
        if(mGoogleApiClient != null && mGoogleApiClient.isConnected())
        {
            LogService.d(TAG, "revokeGoogleLogin");
            Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
            Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient)
                .setResultCallback(new ResultCallback<Status>()
                 {
                     @Override
                     public void onResult(Status status)
                     {
                         LogService.d(TAG, "revoke result: " + status.getStatusCode());
                         googleAccountName = null;
                         if(status.isSuccess())
                         {
                             LogService.d(TAG, "Google login revoked");
                         }
                         else
                         {
                             LogService.d(TAG, "Unable to revoke login");
                         }
                     }
                });
        }
        unregisterGoogleApiClientListeners();
    }

    /**
     * Builds a new client on each pick, asking for the profile scope plus the payment scope that
     * matches the build type. mIntentInProgress is cleared so the first failure may launch a
     * resolution.
     */
    private void googleApiClientConnectWithPermissions(String accountName)
    {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(Plus.API)
            .addScope(new Scope(Scopes.PROFILE))
            .addScope(new Scope(getPaymentScopeString()))
            .setAccountName(accountName)
            .build();
        mIntentInProgress = false;
        mGoogleApiClient.connect();
    }

    @Override
    public void onConnected(Bundle connectionHint)
    {
        LogService.d(TAG, "onConnected");
        // The wait indicator is hidden here; executeOAuthTask shows it again while the token is
        // fetched.
        hidePleaseWait();
        // Check if the Contacts permission has been granted
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED)
        {
            String permission = "CONTACTS GET_ACCOUNTS";
            App.showToast(getString(R.string.action_failed_permission, permission), Toast.LENGTH_LONG);
            return;
        }
        // The connected account name is used as the OAuth email, which the token task needs and
        // which later becomes the stored username.
        oauthEmail = Plus.AccountApi.getAccountName(mGoogleApiClient);
        LogService.d(TAG, "onConnected email: " + oauthEmail);
        executeOAuthTask();
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        LogService.d(TAG, "onConnectionSuspended");
    }

    /**
     * Failures that arrive while a resolution is on screen are ignored. A resolvable failure
     * launches its intent once, and the result arrives as GOOGLE_SIGN_IN_REQUEST_CODE. If sending
     * that intent fails, the client reconnects at once. A failure with no resolution ends with a
     * toast.
     */
    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        LogService.d(TAG, "onConnectionFailed");
        if(!mIntentInProgress)
        {
            if(result.hasResolution())
            {
                try
                {
                    mIntentInProgress = true;
                    startIntentSenderForResult(result.getResolution().getIntentSender(),
                            R.id.GOOGLE_SIGN_IN_REQUEST_CODE, null, 0, 0, 0);
                }
                catch(IntentSender.SendIntentException e)
                {
                    mIntentInProgress = false;
                    mGoogleApiClient.connect();
                }
            }
            else
            {
                mIntentInProgress = false;
                hidePleaseWait();
                App.showToast(R.string.action_failed, Toast.LENGTH_LONG);
            }
        }
    }

    private void onLogin()
    {
        LogService.d(TAG, "onLogin");
        // The username is trimmed but the password is kept exactly as typed; spaces alone count as
        // an empty username.
        username = usernameView.getText().toString().trim();
        password = passView.getText().toString();
        // The username is checked before the password, so with both fields empty only the
        // missing-email dialog appears.
        if(TextUtils.isEmpty(username))
        {
            showOKDialog(R.string.information, R.string.login_error_no_email);
            trackError("login_verify_user_data", getString(R.string.login_error_no_email));
            return;
        }

        if(TextUtils.isEmpty(password))
        {
            showOKDialog(R.string.information, R.string.login_error_no_password);
            trackError("login_verify_user_data", getString(R.string.login_error_no_password));
            return;
        }

        showPleaseWait();
        // With isAuthGranted false, this stores the typed username and password before the service
        // reads them in login.
        saveCredentials();
        track("login_verify_user_data");
        flywheelService.login(this, false);
    }

    @Override
    public void onLoginCmdDone()
    {
        loginComplete(true);
    }

    /**
     * Every error revokes the Google login and logs the service out, so no half-finished session
     * remains. Only 403 gets a dialog built here; other codes go to showErrorResponseCodeNotify.
     */
    @Override
    public void onLoginCmdError(int errorCode, String msg)
    {
        hidePleaseWait();
        revokeGoogleLogin();
        flywheelService.fullLogout();

        trackError("sign_in", msg);

        if(errorCode == 403)
        {
            // The stored password is blanked on invalid credentials; the username is kept.
            Account.getInstance().setPassword("");

            String title   = getString(R.string.login_error_invalid_credentials_title);
            String message = getString(R.string.login_error_invalid_credentials_body);
            if(!TextUtils.isEmpty(msg))
            {
                // The first match wins. For example, a message containing the no-Google phrase
                // keeps the default invalid-credentials title and takes the no-Google body. A
                // message containing the JSON marker takes both title and body from the parsed
                // ErrorResponse. Text that matches nothing keeps both defaults.
                if(msg.contains(USER_PRESENTABLE_TITLE))
                {
                    ErrorResponse errorResponse = App.getGson().fromJson(msg, ErrorResponse.class);
                    if(errorResponse != null)
                        title = errorResponse.user_presentable_title;

                    if(errorResponse != null)
                        message = errorResponse.user_presentable_message;
                }
                else if(msg.contains(NO_GOOGLE_ASSOCIATED_RESPONSE))
                {
                    message = getString(R.string.login_error_no_google);
                }
                else if(msg.contains(NO_FACEBOOK_ASSOCIATED_RESPONSE))
                {
                    message = getString(R.string.login_error_no_facebook);
                }
                else if(msg.contains(ALREADY_GOOGLE_ASSOCIATED_RESPONSE))
                {
                    message = getString(R.string.login_error_already_google);
                }
                else if(msg.contains(ALREADY_FACEBOOK_ASSOCIATED_RESPONSE))
                {
                    message = getString(R.string.login_error_already_facebook);
                }
            }
            showOKDialog(title, message);
        }
        else
        {
            showErrorResponseCodeNotify(errorCode);
        }
    }

    /**
     * true means the service accepted the login; false means the user backed out.
     */
    private void loginComplete(boolean status)
    {
        hidePleaseWait();
        if(status)
        {
            track("sign_in");
            Passenger passenger = flywheelService.getPassenger();
            // A positive count, for example 5 credits, opens the credits screen first; its result
            // then finishes this activity with OK. A count of 0 finishes at once.
            if(passenger.creditsSinceLastSession > 0)
            {
                revertFinishAnimation = true;
                NewCreditsActivity.createForResult(this, R.id.NEW_CREDITS_REQUEST_CODE,
                        passenger.creditsSinceLastSession, false, null);
            }
            else
            {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
        else
        {
            // Cancelling also revokes any Google grant and logs the service out before returning
            // CANCELED.
            revokeGoogleLogin();
            flywheelService.fullLogout();
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void onFinishAnimation()
    {
        // After the credits screen, the transition is replaced with the push-left pair; otherwise
        // the base class's animation is kept.
        if(revertFinishAnimation)
        {
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        }
        else
        {
            super.onFinishAnimation();
        }
    }

    private String getPaymentScopeString()
    {
        // Debuggable builds ask for the sandbox payments scope, and other builds for the live one.
        if(BuildConfig.isDebuggable)
        {
            return "https://www.googleapis.com/auth/paymentssandbox.make_payments";
        }
        return "https://www.googleapis.com/auth/payments.make_payments";
    }

    private void executeOAuthTask()
    {
        // The audience argument is the client id prefixed with "audience:". The task reports
        // through onOAuthSuccess, onOAuthRecoverableError or onOAuthFatalError.
        showPleaseWait();
        String clientId = "server:client_id:YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com";
        String audience = String.format("audience:%s", clientId);
        (new GoogleLoginOAuthTask(this)).execute(oauthEmail, audience);
    }

    @Override
    public void onOAuthSuccess(String oauthToken, String oauthId)
    {
        LogService.d(TAG, "onOAuthSuccess");
        isAuthGranted = true;
        oauthProvider = "google";
        this.oauthToken = oauthToken;
        this.oauthId = oauthId;
        saveCredentials();
        flywheelService.login(this, false);
    }

    @Override
    public void onOAuthRecoverableError(UserRecoverableAuthException e)
    {
        // The consent intent's result comes back as GOOGLE_OAUTH_REQUEST_CODE; on OK,
        // onActivityResult runs executeOAuthTask again.
        hidePleaseWait();
        resetOAuth();
        startActivityForResult(e.getIntent(), R.id.GOOGLE_OAUTH_REQUEST_CODE);
    }

    @Override
    public void onOAuthFatalError()
    {
        // Clears the OAuth fields and shows a generic toast; the Google client stays as it is.
        hidePleaseWait();
        resetOAuth();
        App.showToast(R.string.action_failed, Toast.LENGTH_LONG);
    }

    /**
     * With isAuthGranted true, the username becomes the OAuth email and the OAuth id, provider and
     * token are written, leaving the password alone. Otherwise the typed username and password are
     * written and the OAuth fields are left alone. save then persists the Account either way.
     */
    private void saveCredentials()
    {
        Account.getInstance().setUsername((isAuthGranted ? oauthEmail : username));
        if(isAuthGranted)
        {
            Account.getInstance().setOAuthId(oauthId);
            Account.getInstance().setOAuthProvider(oauthProvider);
            Account.getInstance().setOAuthToken(oauthToken);
        }
        else
        {
            Account.getInstance().setPassword(password);
        }
        Account.getInstance().save();
    }

    /**
     * Each listener is removed only if it is registered, and the client is disconnected only if it
     * is connected. Setting the field to null makes later calls to this method and to
     * revokeGoogleLogin skip the client.
     */
    private void unregisterGoogleApiClientListeners()
    {
        if(mGoogleApiClient != null)
        {
            if(mGoogleApiClient.isConnectionCallbacksRegistered(LoginActivity.this))
            {
                mGoogleApiClient.unregisterConnectionCallbacks(LoginActivity.this);
            }
            if(mGoogleApiClient.isConnectionFailedListenerRegistered(LoginActivity.this))
            {
                mGoogleApiClient.unregisterConnectionFailedListener(LoginActivity.this);
            }
            if(mGoogleApiClient.isConnected())
            {
                mGoogleApiClient.disconnect();
            }
            mGoogleApiClient = null;
        }
    }

    /**
     * Clears only the four OAuth values; isAuthGranted and googleAccountName are left unchanged.
     */
    private void resetOAuth()
    {
        oauthProvider = null;
        oauthToken    = null;
        oauthId       = null;
        oauthEmail    = null;
    }

    /**
     * Only results for GET_ACCOUNTS under PERMISSIONS_REQUEST are handled; an interrupted request
     * with empty arrays runs the loop zero times and does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        if(requestCode == R.id.PERMISSIONS_REQUEST)
        {
            /** This is a callback from user consent to access android permission. */
            for(int i = 0, len = permissions.length; i < len; i++)
            {
                String permission = permissions[i];

                if(Manifest.permission.GET_ACCOUNTS.equals(permission))
                {
                    if(grantResults[i] == PackageManager.PERMISSION_DENIED)
                    {
                        // A denial without rationale means the system will no longer ask, so the
                        // dialog offers the app's settings screen. A denial with rationale gets an
                        // explanation dialog. A grant reruns onGPlusLogin, which now passes its
                        // permission check and opens the picker.
                        if(!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                        {
                            // User has denied the permission request and declined to see the permission rationale again
                            OnClickCallback launchSettings = new OnClickCallback("get_accounts_permissions_dlg_settings_button", TAG)
                            {
                                @Override
                                public void onClick()
                                {
                                    super.onClick();
                                    App.openApplicationDetailsSettings(LoginActivity.this);
                                }
                            };
                            show2ButtonDialog(R.string.permissions_required_get_accounts_title, R.string.permission_required_body, R.string.settings_title, launchSettings, R.string.cancel, null);
                        }
                        else
                        {
                            // Display user the rational and deny purpose of why we need contacts permission
                            showOKDialog(R.string.permissions_required_get_accounts_title, R.string.permission_required_rationale_get_accounts_login_body);
                        }
                    }
                    else
                    {
                        onGPlusLogin();
                    }
                }
            }
        }
    }
}
