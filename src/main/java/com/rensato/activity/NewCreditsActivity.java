/*
 * Shows the passenger a new credit balance as an animated amount. The screen has two modes: OK
 * plus an invite-friends text, or, when the payWithFlywheel extra is set and the app supports it,
 * pay plus a no-thanks text. create and createForResult pack the balance, the flag and an optional
 * driver id into extras. onCreate picks texts and listeners from the flag and binds the service;
 * serviceConnected then attaches the invite action while the screen is running. Paying posts the
 * session and hands a driver carrying only the id to PayWithFlywheelController. onActivityResult
 * retries payment after a payment method is added or closes after invites; any non-OK result only
 * hides the progress.
 */
package com.rensato.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.TextView;

import com.rensato.OnClickListenerNo2Tap;
import com.rensato.UI;
import com.rensato.controller.PayWithFlywheelController;
import com.rensato.impl.App;
import com.rensato.models.Passenger;
import com.rensato.models.Ride;
import com.rensato.net.Passengers;
import com.rensato.passenger.R;
import com.rensato.utils.CurrencyUtils;

public class NewCreditsActivity extends BaseFragmentActivity {

    private final static String NEW_CREDITS_PARAM = "creditBalance";
    /**
     * This extra is added only for a non-empty id, so driverID can be null.
     */
    private final static String DRIVER_XID  = "NewCreditsActivity_driver_xid";
    public final static String PAY_WITH_FLYWHEEL = "payWithFlywheel";
    private TextView mAltText;
    String driverID;
    
    /**
     * True only when the extra asks for it and the app reports pay-with-flywheel support.
     */
    boolean payWithFlywheel;

    /**
     * Shared by the OK button and the no-thanks text. It posts the session, returns RESULT_OK,
     * tracks which mode was closed and finishes.
     */
    OnClickListenerNo2Tap defaultOK = new OnClickListenerNo2Tap("new_credits_ok_button", TAG) {

        @Override
        public void onClick(View v) {
            super.onClick(v);
            
            Passengers.getInstance().postSession(null);
            
            setResult(RESULT_OK);
            if (payWithFlywheel) {
                track("pay_with_flywheel_screen_action_android ", "action", "nothanks");
            }
            else {
                track("credit_redemption_confirmation_android ", "action", "ok");    
            }
            finish();
        }
    };

    /**
     * Static: set in onStart and cleared in onStop, so serviceConnected swaps the listener only
     * while the screen is started.
     */
    public static boolean isRunning = false;

    public static void create(Context context, int creditBalance, boolean payWithFlyWheel, String driverXID) {
        Intent intent = new Intent(context, NewCreditsActivity.class);
        intent.putExtra(NEW_CREDITS_PARAM, creditBalance);
        intent.putExtra(PAY_WITH_FLYWHEEL, payWithFlyWheel);
        if (!TextUtils.isEmpty(driverXID)) {
            intent.putExtra(DRIVER_XID, driverXID);
        }
        tryStartActivity(context, intent, NewCreditsActivity.class);
    }

    public static void createForResult(Activity activity, int requestCode, int creditBalance, boolean payWithFlyWheel, String driverXID) {
        Intent intent = new Intent(activity, NewCreditsActivity.class);
        intent.putExtra(NEW_CREDITS_PARAM, creditBalance);
        intent.putExtra(PAY_WITH_FLYWHEEL, payWithFlyWheel);
        if (!TextUtils.isEmpty(driverXID)) {
            intent.putExtra(DRIVER_XID, driverXID);
        }
        tryStartActivityForResult(activity, intent, requestCode, NewCreditsActivity.class);
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.new_credits);

        // The balance defaults to 0 when the extra is missing.
        int creditBalance = getIntent().getIntExtra(NEW_CREDITS_PARAM, 0);
        driverID = getIntent().getStringExtra(DRIVER_XID);
        if (App.applicationContext.isPayWithFlywheelSupported()) {
            payWithFlywheel = getIntent().getBooleanExtra(PAY_WITH_FLYWHEEL, false);
        }
        else {
            payWithFlywheel = false;
        }
       

        // The progress shown here is later hidden by onActivityResult when a non-OK result comes
        // back.
        OnClickListenerNo2Tap flywheelPay = new OnClickListenerNo2Tap("new_credits_pay_with_flywheel", TAG) {

            @Override
            public void onClick(View v) {
                super.onClick(v);
                track("pay_with_flywheel_screen_action_android  ", "action", "pay");
                showPleaseWait();
               payWithFlywheel();

            }
        };

        // Binding starts here; serviceConnected later gives mAltText its final listener.
        bindService();

        Button ok = (Button) findViewById(R.id.new_credits_ok);
        ok.setText(getString(payWithFlywheel ? R.string.new_credits_pay_with_flywheel : R.string.ok));
        ok.setOnClickListener(payWithFlywheel ? flywheelPay : defaultOK);

        TextView body = (TextView)findViewById(R.id.new_credits_body);
        body.setText(getString(payWithFlywheel ? R.string.new_credits_body_pay : R.string.new_credits_body));
        
        TextView text = (TextView)findViewById(R.id.new_credits_amount);
        text.setText(CurrencyUtils.formatAmountSimple(creditBalance, App.applicationContext.getCurrency()));

        mAltText = (TextView)findViewById(R.id.new_credits_alternative);
        mAltText.setText(getString(payWithFlywheel ? R.string.no_thanks : R.string.new_credits_invite_message));
        // In default mode the text gets no listener until serviceConnected supplies the invite
        // action.
        mAltText.setOnClickListener(payWithFlywheel ? defaultOK : null);
        
        // In default mode with credits disabled, the invite text is hidden but keeps its space,
        // because INVISIBLE is used rather than GONE.
        if (!App.applicationContext.isCreditsEnabled() && !payWithFlywheel) {
            mAltText.setVisibility(View.INVISIBLE);
        }
    }
    
    @Override
    public void onStart() {
        super.onStart();

        // Scales from 0 to full size around the view's centre over 500 ms; the overshoot makes it
        // grow past full size and settle back.
        final ScaleAnimation animation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(500);
        animation.setInterpolator(new OvershootInterpolator());
        final TextView view = (TextView)findViewById(R.id.new_credits_amount);
        // The amount is hidden first so it does not sit at full size during the 500 ms before the
        // animation starts; every onStart replays it.
        view.setVisibility(View.INVISIBLE);
        UI.invokeLater(new Runnable() {

            @Override
            public void run() {
                view.setVisibility(View.VISIBLE);
                view.startAnimation(animation);
            }
        }, 500);
        isRunning = true;
    }
    
    @Override
    public void onDestroy() {
        unbindService();
        
        super.onDestroy();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        isRunning = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        requestCode =  convertRequestCode(requestCode);
        final int INVITE_FRIENDS_RESPONSE_CODE = R.id.INVITE_FRIENDS_RESPONSE_CODE;
        final int ADD_PAYMENT_REQUEST_CODE = R.id.ADD_PAYMENT_REQUEST_CODE;
        // An OK from adding a payment method retries payment, and an OK from the invite screen
        // closes this one with RESULT_OK. An OK with any other request code does nothing. Every
        // non-OK result falls through and only hides the progress.
        if (resultCode == Activity.RESULT_OK) {
            switch(requestCode) {
                case ADD_PAYMENT_REQUEST_CODE:
                    payWithFlywheel();
                    break;
                case INVITE_FRIENDS_RESPONSE_CODE:
                    setResult(RESULT_OK);
                    finish();
                    break;
            }
            return;
        }
        hidePleaseWait();
    }
    

    @Override
    public void onBackPressed() {
        // Back behaves like OK: it posts the session and returns RESULT_OK rather than a cancel.
        Passengers.getInstance().postSession(null);
        
        setResult(RESULT_OK);
        finish();
    }
    
    @Override
    public void serviceConnected() {
        // If the service connects after onStop, mAltText keeps the listener it got in onCreate.
        if (isRunning) {
            OnClickListenerNo2Tap inviteFriends = new OnClickListenerNo2Tap("new_credits_invite_friends_button", TAG) {

                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    // The invite screen opens only when the service is fully logged in and the
                    // passenger has a referral code; the tap is tracked either way.
                    if (isServiceFullyLoggedIn()) {
                        Passenger passenger = flywheelService.getPassenger();
                        if (passenger.referralCode != null) {
                            InviteFriendsActivity.create(NewCreditsActivity.this, passenger.referralCode);
                        }
                    } 
                    
                    track("credit_redemption_confirmation_android ", "action", "other");
                }
            };
            
            UI.textViewTouchListener(mAltText);
            mAltText.setOnClickListener(payWithFlywheel ? defaultOK : inviteFriends);
            
            if (!App.applicationContext.isCreditsEnabled() && !payWithFlywheel) {
                mAltText.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    private void payWithFlywheel() {
        Passengers.getInstance().postSession(null);
        PayWithFlywheelController controller= new PayWithFlywheelController(this);
        // The driver object carries only the id, which is null when create received an empty
        // driver id.
        Ride.Driver driver = new Ride.Driver();
        driver.id = driverID;
        controller.tapRequestRide(driver, ""); 

        
    }
}
