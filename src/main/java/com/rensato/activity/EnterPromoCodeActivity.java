/*
 * Lets a passenger type a promo code and redeem it, either as a plain screen or, when started for
 * a result, as the follow-up to a code the server rejected during sign-up. A sign-up flag from the
 * intent decides which views show. An error code and body passed in are shown as a dialog as soon
 * as the screen opens. Redeeming sends the code with a listener: an error reply goes through
 * showPromoError, while success updates the bound service's passenger and opens NewCreditsActivity
 * for a result, whose OK reply closes this screen with RESULT_OK. The service is bound in onCreate
 * and unbound in onDestroy.
 */
package com.rensato.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.rensato.OnClickListenerNo2Tap;
import com.rensato.models.Passenger;
import com.rensato.models.PromoCode;
import com.rensato.net.Passengers;
import com.rensato.passenger.R;
import com.rensato.view.ScreenHeader;

import org.json.JSONObject;

public class EnterPromoCodeActivity extends BaseActivity {

    /**
     * Intent extra key for the boolean that switches the screen into its sign-up layout; onCreate
     * reads it with a default of false.
     */
    public static final String SIGN_UP_PARAM = "invalidPromoCodeDuringSignup";

    /**
     * Extra keys for an earlier server reply; onCreate reads them with defaults 0 and null, and
     * either one being set makes the screen show that error on open.
     */
    public static final String RESPONSE_CODE_PARAM = "responseCode";
    public static final String RESPONSE_STRING_PARAM = "responseString";

    private boolean invalidPromoCodeDuringSignup;
    private EditText promoCodeInput;
    /**
     * A value of 0 together with a null responseString means there is no earlier error to show.
     */
    private int responseCode = 0;
    private String responseString = null;

    public static void create(Context context) {
        final Intent intent = new Intent(context, EnterPromoCodeActivity.class);
        tryStartActivity(context, intent, EnterPromoCodeActivity.class);
    }

    /**
     * Starts the screen for a result with the sign-up flag and an earlier server reply, so the
     * caller hears back through its own onActivityResult under the given request code.
     */
    public static void createForResult(Activity context, boolean isSignUp, int responsecode,
            String responseString, int requestcode) {
        final Intent intent = new Intent(context, EnterPromoCodeActivity.class);
        intent.putExtra(SIGN_UP_PARAM, isSignUp);

        intent.putExtra(RESPONSE_CODE_PARAM, responsecode);
        intent.putExtra(RESPONSE_STRING_PARAM, responseString);
        tryStartActivityForResult(context, intent, requestcode, EnterPromoCodeActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.enter_promo_code);

        bindService();

        invalidPromoCodeDuringSignup = getIntent().getBooleanExtra(SIGN_UP_PARAM, false);
        responseCode = getIntent().getIntExtra(RESPONSE_CODE_PARAM, 0);
        responseString = getIntent().getStringExtra(RESPONSE_STRING_PARAM);

        promoCodeInput = findViewById(R.id.enter_promo_code_input);

        ScreenHeader header = (ScreenHeader) findViewById(R.id.header);
        header.setBackAction(new Runnable() {
            @Override
            public void run() {
                // Leaving by the header's back action still reports RESULT_OK to a caller that
                // started this screen for a result.
                setResult(RESULT_OK);
                finish();
            }
        });

        final Passengers.PromoCodeListener promoCodeListener = new Passengers.PromoCodeListener() {
            @Override
            public void onPromoCodeRequestError(int requestcode, int responsecode, String responsestring) {
                hidePleaseWait();
                showPromoError(responsecode, responsestring);
                trackError("promo_code_redeem_result", responsestring);
            }

            @Override
            public void onPromoCodeRequestDone(int requestcode, Passenger passenger, PromoCode code) {
                hidePleaseWait();
                track("promo_code_redeem_result", new String[0]);

                // The new passenger is handed to the service only if it is bound by now; otherwise
                // this update is skipped.
                if (isServiceConnected()) {
                    flywheelService.setPassenger(passenger);
                }

                // A returned code passes its driver flag and driver ID on to the credits screen;
                // without a code it gets false and null instead.
                if (code != null) {
                    NewCreditsActivity.createForResult(EnterPromoCodeActivity.this, R.id.NEW_CREDITS_REQUEST_CODE,
                            passenger.creditsSinceLastSession, code.isDriverCode(), code.getDriverID());
                } else {
                    NewCreditsActivity.createForResult(EnterPromoCodeActivity.this, R.id.NEW_CREDITS_REQUEST_CODE,
                            passenger.creditsSinceLastSession, false, null);
                }
            }
        };

        OnClickListenerNo2Tap onRedeemButtonClick = new OnClickListenerNo2Tap("redeem_promocode_button", TAG) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                String code = promoCodeInput.getText().toString();
                // An empty field does nothing: no wait indicator appears and no request is sent.
                if (!TextUtils.isEmpty(code)) {
                    showPleaseWait();
                    submitPromoCode(code, promoCodeListener);
                }
            }
        };

        View redeemButton = findViewById(R.id.enter_promo_code_redeem_button);
        // In sign-up mode the redeem button is hidden and the redeem link, which shares the same
        // click listener, takes its place along with the body text, dividers and skip link;
        // outside sign-up mode all of those are hidden and only the button shows.
        redeemButton.setVisibility(invalidPromoCodeDuringSignup ? View.GONE : View.VISIBLE);
        redeemButton.setOnClickListener(onRedeemButtonClick);
        findViewById(R.id.enter_promo_code_redeem_link).setOnClickListener(onRedeemButtonClick);

        findViewById(R.id.enter_promo_code_body).setVisibility(invalidPromoCodeDuringSignup ? View.VISIBLE : View.GONE);
        findViewById(R.id.divider2).setVisibility(invalidPromoCodeDuringSignup ? View.VISIBLE : View.GONE);
        findViewById(R.id.enter_promo_code_redeem_link).setVisibility(invalidPromoCodeDuringSignup ? View.VISIBLE : View.GONE);
        findViewById(R.id.divider3).setVisibility(invalidPromoCodeDuringSignup ? View.VISIBLE : View.GONE);

        View skipLink = findViewById(R.id.enter_promo_code_skip_link);
        findViewById(R.id.divider1).setVisibility(invalidPromoCodeDuringSignup ? View.VISIBLE : View.GONE);
        skipLink.setVisibility(invalidPromoCodeDuringSignup ? View.VISIBLE : View.GONE);
        // The skip listener is attached only in sign-up mode, the only case in which the skip link
        // is visible.
        if(invalidPromoCodeDuringSignup) {
            skipLink.setOnClickListener(new OnClickListenerNo2Tap("skip_promocode_button", TAG) {
                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }

        // Shows the error the caller passed in; for example, a 400 with body
        // {"error":"new_users_only"} opens the new-users-only dialog as soon as the screen is
        // created.
        if (responseCode != 0 || responseString != null)
            showPromoError(responseCode, responseString);
    }

    @Override
    public void onDestroy() {
        unbindService();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK reply from the credits screen opened on success closes this one; any other
        // result leaves the user here to try another code.
        if (resultCode == Activity.RESULT_OK && requestCode == R.id.NEW_CREDITS_REQUEST_CODE) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Only a 400 reply is read as JSON: its "error" value picks a title and body pair and returns
     * early. Several server values share one dialog; for example, code_date_expired and
     * after_date_range both use the expired text. Any other status, or a 400 whose body cannot be
     * parsed or has no "error" key, reaches the generic notice keyed on the status code.
     */
    private void showPromoError(int responseCode, String responseString) {
        if (responseCode == 400) {
            try {
                JSONObject json = new JSONObject(responseString);
                String error = json.getString("error");
                if (error.equals("invalid_promo_code")) {
                    showOKDialog(R.string.enter_promo_code_error_invalid_title, R.string.enter_promo_code_error_invalid_body);
                    return;
                } else if (error.equals("passenger_already_taken")) {
                    showOKDialog(R.string.enter_promo_code_error_code_used_title, R.string.enter_promo_code_error_code_used_account_body);
                    return;
                } else if (error.equals("device_uid_already_taken")) {
                    showOKDialog(R.string.enter_promo_code_error_code_used_title, R.string.enter_promo_code_error_code_used_device_body);
                    return;
                } else if (error.equals("code_date_expired")) {
                    showOKDialog(R.string.enter_promo_code_error_expired_title, R.string.enter_promo_code_error_expired_body);
                    return;
                } else if (error.equals("code_number_of_redemptions_expired")) {
                    showOKDialog(R.string.enter_promo_code_error_no_longer_valid_title, R.string.enter_promo_code_error_no_longer_valid_body);
                    return;
                } else if (error.equals("redemption_limit_exceeded")) {
                    showOKDialog(R.string.enter_promo_code_error_no_longer_valid_title, R.string.enter_promo_code_error_no_longer_valid_body);
                    return;
                } else if (error.equals("new_users_only")) {
                    showOKDialog(R.string.enter_promo_code_error_new_user_only_title, R.string.enter_promo_code_error_new_user_only_body);
                    return;
                } else if (error.equals("after_date_range")) {
                    showOKDialog(R.string.enter_promo_code_error_expired_title, R.string.enter_promo_code_error_expired_body);
                    return;
                } else {
                    // unknown error codes are shown as an invalid code
                    showOKDialog(R.string.enter_promo_code_error_invalid_title, R.string.enter_promo_code_error_invalid_body);
                    return;
                }
            } catch (Exception e) {
                // just fail over to the default one
            }
        }
        showErrorResponseCodeNotify(responseCode);
    }

}
