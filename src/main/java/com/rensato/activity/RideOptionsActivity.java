/*
 * Presents a ride-options screen where the passenger edits a free-text note and picks a payment
 * method. The edited note goes back to the caller under NOTE, and the chosen method is written to
 * SessionService only when Save is pressed. The pending choice lives in selectedMethod: onCreate
 * seeds it from the session, and onActivityResult replaces it with results from the payment
 * screens. setupPaymentCell redraws the payment cell from onResume and serviceConnected once the
 * service is connected, and after every activity result. Its tap handler sends logged-in users to
 * add or choose a payment method and otherwise reveals the login/signup menu. Back, from the
 * header or a key, finishes with RESULT_CANCELED and leaves the session untouched.
 */
package com.rensato.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensato.OnClickListenerNo2Tap;
import com.rensato.controller.SignupLoginMenuController;
import com.rensato.impl.App;
import com.rensato.impl.LogService;
import com.rensato.impl.SessionService;
import com.rensato.models.PaymentMethod;
import com.rensato.models.PlcProgram;
import com.rensato.net.PaymentMethods;
import com.rensato.passenger.R;
import com.rensato.utils.CurrencyUtils;
import com.rensato.view.ClearableEditText;
import com.rensato.view.ScreenHeader;
import com.alrolix.FlywheelService;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.Iconify;

import java.util.ArrayList;

public class RideOptionsActivity extends BaseFragmentActivity {

    /**
     * Intent extra key used both for the incoming note and for the edited note returned on save.
     */
    public static final String NOTE = "notesActivity_note";

    public SignupLoginMenuController signupLoginMenuController;
    private com.rensato.view.ClearableEditText notesEditText;
    /**
     * Payment method chosen on this screen but not yet saved; null means the cell is drawn with
     * the session's ride payment method instead.
     */
    private PaymentMethod selectedMethod;



    /**
     * Starts this screen for a result under requestCode, offering note as the starting text of the
     * notes field.
     */
    public static void create(Activity activity, int requestCode, String note) {
        Intent i = new Intent(activity, RideOptionsActivity.class);
        i.putExtra(NOTE, note);
        tryStartActivityForResult(activity, i, requestCode, RideOptionsActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ride_options);
        ScreenHeader header = (ScreenHeader) findViewById(R.id.header);
        header.setBackAction(new Runnable() {
            @Override
            public void run() {
                setResult(RESULT_CANCELED);
                finish();
            }
        }, TAG);

        String oldNotes = getIntent().getStringExtra(NOTE);
        notesEditText = (ClearableEditText) findViewById(R.id.ride_options_notes_text);
        // A note equal to the hint string is treated like no note, so the hint is never loaded
        // into the field as real text.
        if(oldNotes == null || oldNotes.equals(getString(R.string.notes_hint))){

        } else {
            notesEditText.setText(oldNotes);
        }

        // Seeds the pending choice from the session; leaving via back never writes it, so the
        // session value stays as it was.
        selectedMethod = SessionService.getInstance().getRidePaymentMethod();


        findViewById(R.id.ride_options_save_button).setOnClickListener(new OnClickListenerNo2Tap("save_button", TAG) {
            @Override
            public void onClick(View v) {
                super.onClick(v);

                LogService.d(TAG, "Text: " + notesEditText.getText().toString());

                Intent result = new Intent();
                result.putExtra(NOTE, notesEditText.getText().toString());
                // Only here does the pending payment choice reach the session, and it may be null
                // if onActivityResult cleared it.
                SessionService.getInstance().setRidePaymentMethod(selectedMethod);
                setResult(RESULT_OK, result);
                finish();
            }
        });

        // The payment cell is not drawn here; it waits for serviceConnected or onResume to see a
        // connected service.
        bindService();

        // Login and signup are launched for a result so onActivityResult can route the newly
        // signed-in user to payment setup.
        signupLoginMenuController = new SignupLoginMenuController(this, R.id.login_signup_menu);
        signupLoginMenuController.setupLoginAction(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(RideOptionsActivity.this, LoginActivity.class);
                startActivityForResult(i, R.id.LOGIN_REQUEST_CODE);
            }
        });
        signupLoginMenuController.setupSignupAction(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(RideOptionsActivity.this, CreateAccountActivity.class);
                startActivityForResult(i, R.id.CREATE_ACCOUNT_REQUEST_CODE);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isServiceConnected()) {
            setupPaymentCell();
        }
    }

    @Override
    public void onDestroy() {
        unbindService();
        signupLoginMenuController.destroy();
        super.onDestroy();
    }

    @Override
    public void serviceConnected() {
        LogService.d(TAG, "serviceConnected()");
        if (isServiceConnected()) {
            setupPaymentCell();
        }
    }

    /**
     * Draws the cell with the pending choice, or with the session's method when none is pending;
     * it is reached from onResume, serviceConnected and onActivityResult.
     */
    private synchronized void setupPaymentCell() {


        if(selectedMethod == null){
            setupPaymentCell(SessionService.getInstance().getRidePaymentMethod());
        } else {
            setupPaymentCell(selectedMethod);
        }



    }
    /**
     * Fills the payment row for paymentMethodInUse and the credit-balance line, then replaces the
     * row's tap handler; a null method shows the add-account text and icon.
     */
    private synchronized void setupPaymentCell(PaymentMethod paymentMethodInUse) {
        final RelativeLayout ccView = (RelativeLayout) findViewById(R.id.ride_options_cc);
        ccView.setClickable(true);


        final TextView paymentInfoTextView = (TextView) findViewById(R.id.payment_type);
        final TextView balanceInfoTextView = (TextView) findViewById(R.id.credit_balance);


        if (paymentMethodInUse != null) {
            // Program-linked methods join alias and mask with no separator and get a red font
            // credit-card icon. Other methods show, for alias Visa and mask 1234, the text Visa
            // ... 1234 with the method's own icon resource.
            if (paymentMethodInUse.isLinkedToPlcProgram()) {
                paymentInfoTextView.setText(paymentMethodInUse.getAlias() + paymentMethodInUse.getMask());
                IconDrawable drawable = new IconDrawable(this, Iconify.findIconForKey("fa-credit-card"))
                        .colorRes(R.color.red_scheme)
                        .sizeRes(R.dimen.left_icon_as_text_size);
                paymentInfoTextView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            } else {
                paymentInfoTextView.setText(paymentMethodInUse.getAlias() + " ... " + paymentMethodInUse.getMask());
                paymentInfoTextView.setCompoundDrawablesWithIntrinsicBounds(paymentMethodInUse.getIcon(), 0, 0, 0);
            }
        } else {
            paymentInfoTextView.setText(getString(R.string.ride_options_add_account));
            paymentInfoTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.addcc, 0, 0, 0);
        }




        // A missing FlywheelService counts as zero credit, which hides the balance line. The tap
        // handler below captures this value, so it passes on the balance from the last redraw, not
        // from tap time.
        final int creditBalance = FlywheelService.getInstance() != null ? FlywheelService.getInstance().getCreditBalance() : 0;

        if (creditBalance != 0) {
            balanceInfoTextView.setVisibility(View.VISIBLE);
            String formattedAmount = CurrencyUtils.formatAmount(creditBalance, App.applicationContext.getCurrency());
            balanceInfoTextView.setText(getString(R.string.confirm_request_credit, formattedAmount));
        } else {
            balanceInfoTextView.setVisibility(View.GONE);
        }


        // Each redraw installs a new listener, replacing the previous one.
        ccView.setOnClickListener(new OnClickListenerNo2Tap("payment_method_view", TAG) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                LogService.d(TAG, "payment method tap");
                if (isServiceFullyLoggedIn()) {
                    ArrayList<PlcProgram> eligiblePlcPrograms;
                    if (App.applicationContext != null) {
                        eligiblePlcPrograms = App.applicationContext.getPlcPrograms();
                    } else {
                        eligiblePlcPrograms = new ArrayList<PlcProgram>();
                    }
                    // With neither a stored payment method nor an eligible program there is
                    // nothing to choose from, so the user goes straight to adding one. Otherwise
                    // the selection screen reports back under PAYMENT_METHOD_SELECTION_CODE.
                    if (!PaymentMethods.hasAnyPaymentMethod() && eligiblePlcPrograms.isEmpty()) {
                        AddPaymentMethodActivity.create(RideOptionsActivity.this, true, null);
                    } else {
                        PaymentSettingsActivity.createForRideOptions(RideOptionsActivity.this, R.id.PAYMENT_METHOD_SELECTION_CODE, creditBalance, eligiblePlcPrograms);
                    }
                } else {
                    // Signed-out users get the login/signup menu instead of a payment screen.
                    ViewGroup loginSignupMenu = (ViewGroup) findViewById(R.id.login_signup_menu);
                    loginSignupMenu.setVisibility(View.VISIBLE);
                }
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is converted first, so every comparison below uses the converted value.
        requestCode = convertRequestCode(requestCode);
        LogService.d(TAG, "onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode + " data: " + data);
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && requestCode == R.id.PAYMENT_METHOD_SELECTION_CODE) {

            if (data != null) {
                String ccSelectedToken = data.getStringExtra("ccSelectedToken");
                // A non-empty token is resolved against the known payment methods and drawn at
                // once; the early return skips the validity check and redraw further down.
                if (!TextUtils.isEmpty(ccSelectedToken)) {
                    selectedMethod = PaymentMethods.getPaymentMethodWithToken(ccSelectedToken);
                    setupPaymentCell(selectedMethod); // to update ui

                    return;
                }
            }

            // An OK selection result without a token clears the pending choice, so the cell falls
            // back to the session's method.
            selectedMethod = null;

        } else if (resultCode == RESULT_OK) {

            // After login or signup, the next screen depends on existing payment methods and
            // eligible programs; both inputs default to none when their sources are null.
            final int creditBalance = FlywheelService.getInstance() != null ? FlywheelService.getInstance().getCreditBalance() : 0;
            final ArrayList<PlcProgram> eligiblePlcPrograms = App.applicationContext != null ?
                    App.applicationContext.getPlcPrograms() : new ArrayList<PlcProgram>();

            if (requestCode == R.id.LOGIN_REQUEST_CODE && PaymentMethods.hasAnyPaymentMethod() || !eligiblePlcPrograms.isEmpty()) {
                // logged in, but has existing plc programs or payment methods
                PaymentSettingsActivity.create(RideOptionsActivity.this, true, true, creditBalance, true, eligiblePlcPrograms);
            } else if (requestCode == R.id.LOGIN_REQUEST_CODE || requestCode == R.id.CREATE_ACCOUNT_REQUEST_CODE) {
                // logged in, but has no credit card onfiles and no plc programs
                AddPaymentMethodActivity.create(RideOptionsActivity.this, true, null);
            }
        }

        // Drops a pending method whose token no longer resolves to a known payment method, so the
        // cell does not show it.
        if(selectedMethod != null && PaymentMethods.getPaymentMethodWithToken(selectedMethod.token) == null) {
            selectedMethod = null;
        }

        setupPaymentCell(); // to update ui
    }


    /**
     * DOWN events for home, back and menu are consumed, so super never receives them. The UP for
     * back or home first goes to the login/signup menu. Only if the menu does not handle it does
     * the screen cancel, finish and pass the event on to super. Menu UP passes straight through.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_HOME:
                    return true;
                case KeyEvent.KEYCODE_BACK:
                    return true;
                case KeyEvent.KEYCODE_MENU:
                    return true;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_HOME:
                    if (signupLoginMenuController.onBackPressed()) {
                        return true;
                    }
                    setResult(RESULT_CANCELED);
                    finish();
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }
}
