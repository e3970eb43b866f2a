/*
 * Lets the signed-in passenger edit name, email and phone, change the password, clear saved places
 * or delete the account. Each action first validates its fields locally, copying them into the m*
 * strings, and then sends one request through Passengers with this activity as listener while a
 * wait indicator is shown. onPassengersRequestDone and onPassengersRequestError then hide the
 * indicator and branch on the request type. The update and password requests read the strings
 * captured by the last validation, so validation must run right before each request. The service
 * is bound in onCreate and the form is filled in serviceConnected.
 */
package com.rensato.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rensato.OnClickCallback;
import com.rensato.OnClickListenerNo2Tap;
import com.rensato.UI;
import com.rensato.impl.Account;
import com.rensato.impl.AnalyticsService;
import com.rensato.impl.App;
import com.rensato.impl.BuildConfig;
import com.rensato.impl.SavedPlaces;
import com.rensato.models.Passenger;
import com.rensato.net.Passengers;
import com.rensato.passenger.R;
import com.rensato.utils.StringUtils;
import com.rensato.view.ScreenHeader;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements Passengers.Listener so request results for the update, password change and deletion
 * all arrive in the two callbacks near the end of the class.
 */
public class AccountActivity extends BaseActivity implements Passengers.Listener{

    /**
     * Values captured by checkData and checkPasswordData; they keep their last values, so a field
     * skipped by an early exit still holds whatever was read before.
     */
    private String mEmail;
    private String mFirstName;
    private String mPassword;
    private String mNewPassword;
    private String mReNewPassword;
    private String mPhoneNumber;
    /**
     * Snapshot of the passenger's previous email, phone and name, taken in updateAccount before
     * the shared passenger object is changed, so a failed update can be rolled back.
     */
    private String mOldEmail;
    private String mOldPhoneNumber;
    private String mOldFirstName;
    private EditText mFirstNameField;
    private EditText mEmailField;
    private EditText mPasswordField;
    private EditText mNewPasswordField;
    private EditText mReNewPasswordField;
    private EditText mPhoneNumberField;


    private Button submitButton;
    private Button changePasswordButton;
    private Button deleteAccountButton;
    private LinearLayout mPasswordContainer;

    public final Pattern EMAIL_ADDRESS_PATTERN
            = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
            "\\@" +
            "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
            "(" +
            "\\." +
            "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
            ")+");


    /**
     * This utility method creates a new instance of this activity.
     */
    public static void create(Context context) {
        final Intent intent = new Intent(context, AccountActivity.class);
        tryStartActivity(context, intent, AccountActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account);

        // Bound here and unbound in onDestroy; the form stays empty until serviceConnected runs.
        bindService();

        final ScreenHeader mHeader = (ScreenHeader) findViewById(R.id.header);
        mHeader.setBackAction(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });

        submitButton = (Button) findViewById(R.id.account_submit_button);

        submitButton.setOnClickListener(new OnClickListenerNo2Tap("save_account_button", TAG) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                if (checkData()) {
                    updateAccount();
                }
            }
        });

        changePasswordButton = (Button) findViewById(R.id.account_password_button);

        changePasswordButton.setOnClickListener(new OnClickListenerNo2Tap("account_change_password_button", TAG) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                if (checkPasswordData()) {
                    changeAccountPassword();
                }
            }
        });

        deleteAccountButton = (Button) findViewById(R.id.account_delete_button);

        deleteAccountButton.setOnClickListener(new OnClickListenerNo2Tap("account_delete_button", TAG) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                displayDeleteAccountDialog();
            }
        });

        mFirstNameField = (EditText)findViewById(R.id.account_firstname_field);
        mEmailField = (EditText)findViewById(R.id.account_email_field);
        mPhoneNumberField = (EditText)findViewById(R.id.account_phone_field);

        TextView clearRecentView = (TextView) findViewById(R.id.clear_recent);
        UI.textViewTouchListener(clearRecentView);
        clearRecentView.setOnClickListener(new OnClickListenerNo2Tap("clear_saved_places_button", TAG) {
            @Override
            public void onClick(View view) {
                super.onClick(view);
                displayClearRecentDialog();
            }
        });

        mPasswordContainer = (LinearLayout) findViewById(R.id.change_password_container);
        mPasswordField = (EditText) findViewById(R.id.account_password_field);
        mNewPasswordField = (EditText) findViewById(R.id.account_new_password_field);
        mReNewPasswordField = (EditText) findViewById(R.id.account_renew_password_field);

        // If the service is already connected no wait indicator is shown; otherwise
        // serviceConnected hides it.
        if(!isServiceConnected()) {
            showPleaseWait();
        }
    }

    @Override
    public void onDestroy(){
        unbindService();
        super.onDestroy();
    }

    @Override
    public void onStart(){
        super.onStart();
        setTitle(getString(R.string.app_name) + ": " + getString(R.string.account_title));
    }

    @Override
    public void serviceConnected() {
        // Pairs with the showPleaseWait in onCreate; hiding when nothing is shown relies on
        // hidePleaseWait tolerating that.
        hidePleaseWait();
        Passenger passenger = flywheelService.getPassenger();
        if (passenger != null) {
            mFirstNameField.setText(passenger.first_name);
            mEmailField.setText(passenger.email);
            // In test mode the phone field is neither filled nor given the formatting watcher.
            if(!BuildConfig.testMode) {
                // The stored number is shown formatted for display, and the watcher keeps
                // reformatting as the user types; updateAccount strips the separators again before
                // sending.
                mPhoneNumberField.setText(PhoneNumberUtils.formatNumber(passenger.telephone));
                mPhoneNumberField.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
            }
        }

        // Accounts signed in through OAuth have no local password, so the change-password block is
        // hidden for them.
        if (Account.getInstance().isOAuthLogin()) {
            mPasswordContainer.setVisibility(View.GONE);
        } else {
            mPasswordContainer.setVisibility(View.VISIBLE);
        }
    }

    private void displayClearRecentDialog() {
        final OnClickCallback yesCallback = new OnClickCallback("clear_saved_places_dlg_yes_button", TAG) {
            @Override
            public void onClick() {
                super.onClick();
                // Runs only after the user confirms; saved places are cleared locally with no
                // server request.
                SavedPlaces.clear();
                App.showToast(R.string.account_clear_done_toast, Toast.LENGTH_SHORT);
            }
        };

        final OnClickCallback noCallback = new OnClickCallback("clear_saved_places_dlg_no_button", TAG) {
            @Override
            public void onClick() {
                super.onClick();

            }
        };
        show2ButtonDialog(null, getString(R.string.account_clear_recent_dialog_body),
                getString(R.string.yes), yesCallback, getString(R.string.no), noCallback);
    }

    private void displayDeleteAccountDialog() {
        final OnClickCallback yesCallback = new OnClickCallback("delete_account_dlg_yes_button", TAG) {
            @Override
            public void onClick() {
                super.onClick();
                // Confirmation only starts the request; the account is removed locally later, in
                // onPassengersRequestDone.
                deleteAccount();
            }
        };

        final OnClickCallback noCallback = new OnClickCallback("delete_account_dlg_no_button", TAG) {
            @Override
            public void onClick() {
                super.onClick();
            }
        };
        show2ButtonDialog(null, getString(R.string.account_delete_dialog_body),
                getString(R.string.yes), yesCallback, getString(R.string.no), noCallback);
    }

    /**
     * Returns true only if name, email and phone are non-empty, the phone passes the digit check
     * and the email matches EMAIL_ADDRESS_PATTERN. Each failure focuses the field and shows one
     * dialog.
     */
    private boolean checkData() {
        boolean verify = true;
        mFirstName = mFirstNameField.getText().toString().trim();
        if (TextUtils.isEmpty(mFirstName)) {
            mFirstNameField.requestFocus();
            verify = false;
        }
        // Fields are checked in order; reading stops at the first empty one
        if (verify) {
            mEmail = mEmailField.getText().toString().trim();
            if (TextUtils.isEmpty(mEmail)) {
                mEmailField.requestFocus();
                verify = false;
            }
        }

        if (verify) {
            // The phone is read only if name and email were present; otherwise mPhoneNumber keeps
            // its previous value.
            mPhoneNumber = mPhoneNumberField.getText().toString().trim();
            if (TextUtils.isEmpty(mPhoneNumber)) {
                mPhoneNumberField.requestFocus();
                verify = false;
            }
        }

        if (verify) {
            int digitCount = StringUtils.countDigits(mPhoneNumber);
            // A number for which StringUtils.countDigits returns fewer than 10 is rejected before
            // the email format is checked, so a bad phone hides a bad email.
            if(digitCount < 10){
                showOKDialog(R.string.create_account_error_invalid_phone_number_title, R.string.create_account_error_invalid_phone_number_body);
                return false;
            }

            Matcher m = EMAIL_ADDRESS_PATTERN.matcher(mEmail);
            boolean matched = m.matches();

            if(!matched){
                AnalyticsService.trackErrorEvent("account_details_check_submitted_data", TAG, "invalid email");

                mEmailField.requestFocus();

                showOKDialog(R.string.information, R.string.account_error_email);
                return false;
            }
            else {
                AnalyticsService.trackEvent("account_details_check_submitted_data", TAG);
                return true;
            }

        }
        // Reached only when a required field was empty; one generic "complete the fields" dialog
        // covers all three cases.
        AnalyticsService.trackErrorEvent("account_details_check_submitted_data", TAG);
        showOKDialog(R.string.information, R.string.account_error_complete_fields);
        return false;
    }

    private void updateAccount() {
        // Nothing happens and no feedback is given if the service is not fully logged in.
        if (isServiceFullyLoggedIn()) {
            showPleaseWait();
            final Passenger passenger = flywheelService.getPassenger();
            // The old values must be saved before the shared passenger object is changed in place
            // below; onPassengersRequestError restores them if the request fails.
            mOldEmail = passenger.email;
            mOldPhoneNumber = passenger.telephone;
            mOldFirstName = passenger.first_name;
            passenger.email = mEmail;
            passenger.telephone = mPhoneNumber;
            // Separators are stripped so the server gets digits, e.g. "(555) 123-4567" is sent as
            // "5551234567".
            passenger.telephone = PhoneNumberUtils.stripSeparators(passenger.telephone);
            passenger.first_name = mFirstName;
            AnalyticsService.trackEvent("account_details_send_account_data", TAG);
            Passengers.getInstance().putPassenger(passenger, AccountActivity.this);
        }
    }

    /**
     * Returns true only when the current password is non-empty and the new password and its repeat
     * both pass isPasswordValid and are equal.
     */
    private boolean checkPasswordData() {
        boolean valid = true;

        mPassword = mPasswordField.getText().toString().trim();
        if (TextUtils.isEmpty(mPassword)) {
            mPasswordField.requestFocus();
            valid = false;
            // An empty current password exits at once with its own message and, unlike the other
            // failures, no error event is tracked.
            showOKDialog(null, getString(R.string.account_error_current_password_empty));
            return valid;
        }

        mNewPassword = mNewPasswordField.getText().toString().trim();
        // If the new password fails, the repeat field is not read and mReNewPassword keeps any
        // earlier value; valid is already false, so it is not used.
        if (TextUtils.isEmpty(mNewPassword) || !isPasswordValid(mNewPassword)) {
            mNewPasswordField.requestFocus();
            valid = false;
        } else {
            mReNewPassword = mReNewPasswordField.getText().toString().trim();
            if (TextUtils.isEmpty(mReNewPassword) || !isPasswordValid(mReNewPassword)) {
                mReNewPasswordField.requestFocus();
                valid = false;
            }
        }

        if (valid) {
            // A mismatch shows its own dialog rather than the generic invalid-password one below,
            // and tracks no error event.
            if (!mNewPassword.equals(mReNewPassword)) {
                mNewPasswordField.requestFocus();
                valid = false;
                showOKDialog(R.string.account_error_password_confirm_title, R.string.account_error_password_confirm_body);
            }
            else{
                AnalyticsService.trackEvent("account_password_check_submitted_data", TAG);
            }
        }
        else if (!valid) {
            AnalyticsService.trackErrorEvent("account_password_check_submitted_data", TAG);
            showOKDialog(null, getString(R.string.create_account_error_invalid_password));
        }
        return valid;
    }

    private void changeAccountPassword() {
        if (isServiceFullyLoggedIn()) {
            showPleaseWait();
            AnalyticsService.trackEvent("account_password_change", TAG);
            // Uses mPassword and mNewPassword as captured by the checkPasswordData call just
            // before.
            Passengers.getInstance().changePassword(mPassword, mNewPassword, AccountActivity.this);
        }
    }

    private void deleteAccount() {
        if (isServiceFullyLoggedIn()) {
            final Passenger passenger = flywheelService.getPassenger();
            showPleaseWait();
            AnalyticsService.trackEvent("account_delete", TAG);
            Passengers.getInstance().deletePassenger(passenger, AccountActivity.this);
        }
    }

    @Override
    public void onPassengersRequestDone(final int requestType, Passenger passenger) {
        hidePleaseWait();
        if (requestType == Passengers.CMD_PUT_PASSENGER) {
            submitButton.setEnabled(false);
            changePasswordButton.setEnabled(false);
            deleteAccountButton.setEnabled(false);
            App.showToast(R.string.account_update_done, Toast.LENGTH_SHORT);
            // The username in Account follows the email the server accepted, so later logins use
            // the new address.
            Account.getInstance().setUsername(passenger.email);
            final Runnable finishRunnable = new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            };
            UI.invokeLater(finishRunnable, 2500);
            AnalyticsService.trackEvent("account_update_response", TAG);
        }
        else if (requestType == Passengers.CMD_CHANGE_PASSWORD) {
            submitButton.setEnabled(false);
            changePasswordButton.setEnabled(false);
            deleteAccountButton.setEnabled(false);
            App.showToast(R.string.account_change_password_done, Toast.LENGTH_SHORT);
            // The stored password is updated only after the server confirms the change.
            Account.getInstance().setPassword(mNewPassword);
            final Runnable finishRunnable = new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            };
            UI.invokeLater(finishRunnable, 2500);
            AnalyticsService.trackEvent("account_change_password_response", TAG);
        }
        else if (requestType == Passengers.CMD_DELETE_PASSENGER) {
            submitButton.setEnabled(false);
            changePasswordButton.setEnabled(false);
            deleteAccountButton.setEnabled(false);
            App.showToast(R.string.account_delete_done, Toast.LENGTH_LONG);
            final Runnable finishRunnable = new Runnable() {
                @Override
                public void run() {
                    // Logout and local account removal run inside the delayed runnable, so they
                    // happen after the toast has been on screen for 2500 ms.
                    flywheelService.fullLogout();
                    Account.getInstance().deleteAccount();
                    Intent intent = new Intent(getApplicationContext(),StartupActivity.class);

                    // NEW_TASK together with CLEAR_TASK empties the current task, so this screen
                    // and the ones under it are removed and back cannot return to them.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK 	|
                    Intent.FLAG_ACTIVITY_CLEAR_TOP 	|
                    Intent.FLAG_ACTIVITY_CLEAR_TASK );

                    startActivity(intent);

                }
            };
            UI.invokeLater(finishRunnable, 2500);
            AnalyticsService.trackEvent("account_delete_response", TAG);
        }
    }

    @Override
    public void onPassengersRequestError(int requestType, int code, String message) {
        hidePleaseWait();
        // A failed update rolls the shared passenger back to the values saved in updateAccount, so
        // the in-memory passenger matches the server again.
        if (requestType == Passengers.CMD_PUT_PASSENGER) {
            final Passenger passenger = flywheelService.getPassenger();
            if (passenger != null) {
                passenger.email = mOldEmail;
                passenger.telephone = mOldPhoneNumber;
                passenger.first_name = mOldFirstName;
            }
            // HTTP 422 on update is treated as an email problem and gets a specific toast; any
            // other code goes to the generic error notifier.
            if (code == 422) {
                App.showToast(R.string.account_update_wrong_email, Toast.LENGTH_SHORT);
                AnalyticsService.trackErrorEvent("account_create_response", TAG, getString(R.string.account_update_wrong_email));
            } else {
                AnalyticsService.trackErrorEvent("account_create_response", TAG, message);
                showErrorResponseCodeNotify(code);
            }
        }
        else if (requestType == Passengers.CMD_CHANGE_PASSWORD) {
            // HTTP 400 on a password change is treated as a wrong current password.
            if (code == 400) {
                App.showToast(R.string.account_change_password_wrong_current, Toast.LENGTH_SHORT);
                AnalyticsService.trackErrorEvent("account_change_password_response", TAG, getString(R.string.account_change_password_wrong_current));
            } else {
                AnalyticsService.trackErrorEvent("account_change_password_response", TAG, message);
                showErrorResponseCodeNotify(code);
            }
        }
        else if (requestType == Passengers.CMD_DELETE_PASSENGER) {
            AnalyticsService.trackErrorEvent("account_delete_response", TAG, message);
            showErrorResponseCodeNotify(code);
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while a request is pending, so the result callback still finds this
        // activity open; super.onBackPressed is never called.
        if (!isPleaseWaitShown()) {
            finish();
        }
    }

    /**
     * Accepts passwords of 8 or more characters containing at least one character that
     * Character.isLowerCase rejects. Example: "abcdefgh" fails, "abcdefg1" passes because '1' is
     * not lowercase, and "Abc" fails on length.
     */
    private boolean isPasswordValid(String password) {
        // Password must be at least 8 characters long
        if (password.length() < 8) {
            return false;
        }
        // Password must contain at least one character that is not lowercase
        for (int i = 0; i < password.length(); i++) {
            if (!Character.isLowerCase(password.charAt(i))) {
                return true;
            }
        }
        return false;
    }
}
