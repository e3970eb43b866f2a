/*
 * Runs a two-step ride cancellation inside one layout by toggling the visibility of a reason panel
 * and a confirmation panel. The user checks one reason and submits. After validation, confirm()
 * fills the shared confirmation views with either a free-cancellation or a fee variant.
 * tryToCancelRide then sends a "canceled" update for the session ride through Rides. The activity
 * is registered for ride updates, and any update closes it; a canceled ride is also returned as
 * the result. The back key and the confirmation header's back action step from the confirmation
 * panel back to the reasons.
 */
package com.rensato.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.rensato.OnClickListenerNo2Tap;
import com.rensato.impl.ActivityController;
import com.rensato.impl.App;
import com.rensato.impl.SessionService;
import com.rensato.models.CancellationContract;
import com.rensato.models.Ride;
import com.rensato.net.Rides;
import com.rensato.passenger.R;
import com.rensato.utils.CurrencyUtils;
import com.rensato.view.ScreenHeader;

public class RideCancellationActivity  extends BaseActivity implements ActivityController.RideUpdateListener{

    /**
     * Extra key under which rideUpdate puts a canceled ride into the RESULT_OK intent.
     */
    public static final String CANCELLED_RIDE = "rideCancellationActivity_ride";

    private Ride ride;

    private CheckedTextView wrongCab;
    private CheckedTextView dontNeed;
    private CheckedTextView cabNotHere;
    private CheckedTextView issueWithDriver;
    private CheckedTextView cabGoingWrongDirection;

    /**
     * The checked reason view, or null until the first tap. submit, confirm and tryToCancelRide
     * all compare it by identity against the five reason fields.
     */
    private CheckedTextView selectedReason = null;

    private EditText issueWithDriverText;

    public static void create(Context context) {
        Intent intent = new Intent(context, RideCancellationActivity.class);
        tryStartActivity(context, intent, RideCancellationActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ride_cancellation);
        // Removed again in both finish() and onDestroy().
        ActivityController.addRideUpdateListener(this);

        // Taken once at creation and may be null; tryToCancelRide just finishes in that case.
        ride = SessionService.getInstance().getRide();
        ((ScreenHeader) findViewById(R.id.header)).setBackAction(new Runnable() {

            @Override
            public void run() {
                finish();
            }
        }, TAG);

        ((ScreenHeader) findViewById(R.id.header_ride_cancelation_confirm)).setBackAction(new Runnable() {

            @Override
            public void run() {
                // A synthetic back ACTION_UP goes through dispatchKeyEvent below. Because the
                // confirmation panel is visible, that returns to the reason panel instead of
                // closing the screen.
                RideCancellationActivity.this.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        }, TAG);

        // Always start on the reason step.
        findViewById(R.id.ride_cancellation_reason).setVisibility(View.VISIBLE);
        findViewById(R.id.ride_cancellation_confirm).setVisibility(View.GONE);

        // Each reason handler unchecks the previous choice before checking its own, which keeps at
        // most one reason checked. The handlers use issueWithDriverText, assigned further down.
        // Clicks only arrive after onCreate returns, so the field is set by then.
        dontNeed = (CheckedTextView) findViewById(R.id.cancellation_reason_dont_need);
        dontNeed.setOnClickListener(new OnClickListenerNo2Tap("cancellation_reason_dont_need_view", TAG) {

            @Override
            public void onClick(View view) {
                super.onClick(view);
                if (selectedReason != null) {
                    selectedReason.setChecked(false);
                }
                dontNeed.setChecked(true);
                selectedReason = dontNeed;
                issueWithDriverText.setVisibility(View.GONE);
                hideKeyboard();
            }
        });

        wrongCab = (CheckedTextView) findViewById(R.id.cancellation_reason_wrong_cab);
        wrongCab.setOnClickListener(new OnClickListenerNo2Tap("cancellation_reason_wrong_cab_view", TAG) {

            @Override
            public void onClick(View view) {
                super.onClick(view);
                if (selectedReason != null) {
                    selectedReason.setChecked(false);
                }
                wrongCab.setChecked(true);
                selectedReason = wrongCab;
                issueWithDriverText.setVisibility(View.GONE);
                hideKeyboard();
            }
        });

        cabNotHere = (CheckedTextView) findViewById(R.id.cancellation_reason_cab_not_here);
        cabNotHere.setOnClickListener(new OnClickListenerNo2Tap("cancellation_reason_cab_not_here_view", TAG) {

            @Override
            public void onClick(View view) {
                super.onClick(view);
                if (selectedReason != null) {
                    selectedReason.setChecked(false);
                }
                cabNotHere.setChecked(true);
                selectedReason = cabNotHere;
                issueWithDriverText.setVisibility(View.GONE);
                hideKeyboard();
            }
        });

        cabGoingWrongDirection = (CheckedTextView) findViewById(R.id.cancellation_reason_cab_going_wrong_direction);
        cabGoingWrongDirection.setOnClickListener(new OnClickListenerNo2Tap("cancellation_reason_wrong_direction_view", TAG) {

            @Override
            public void onClick(View view) {
                super.onClick(view);
                if (selectedReason != null) {
                    selectedReason.setChecked(false);
                }
                cabGoingWrongDirection.setChecked(true);
                selectedReason = cabGoingWrongDirection;
                issueWithDriverText.setVisibility(View.GONE);
                hideKeyboard();
            }
        });

        issueWithDriver = (CheckedTextView) findViewById(R.id.cancellation_reason_issue_with_driver);
        issueWithDriver.setOnClickListener(new OnClickListenerNo2Tap("cancellation_reason_issue_with_driver_view", TAG) {

            @Override
            public void onClick(View view) {
                super.onClick(view);
                if (selectedReason != null) {
                    selectedReason.setChecked(false);
                }
                issueWithDriver.setChecked(true);
                selectedReason = issueWithDriver;
                // Only this reason reveals the free-text field; every other reason hides it again.
                issueWithDriverText.setVisibility(View.VISIBLE);

                // Focus is requested before showSoftInput so the keyboard targets the text field.
                InputMethodManager imm = (InputMethodManager) App.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                issueWithDriverText.requestFocus();
                imm.showSoftInput(issueWithDriverText, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        issueWithDriverText = (EditText) findViewById(R.id.cancellation_reason_issue_text);

        // Runs on both focus gain and loss, and scrolls to the bottom 500 ms later.
        issueWithDriverText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                final ScrollView sv = (ScrollView) findViewById(R.id.scrollview);
                sv.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        sv.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                }, 500);
            }
        });

        ((Button) findViewById(R.id.cancellation_reason_submit)).setOnClickListener(new OnClickListenerNo2Tap("submit_cancellation_reason_button", TAG) {

            @Override
            public void onClick(View view) {
                super.onClick(view);

                hideKeyboard();

                if (selectedReason == null) {
                    showOKDialog(R.string.information, R.string.cancellation_reason_validation_no_reason);
                } else if (selectedReason == issueWithDriver) {
                    Editable editable = issueWithDriverText.getText();
                    String value = null;
                    if (editable != null) {
                        value = editable.toString();
                    }
                    // The trimmed text needs at least 3 characters: " ok " trims to 2 and is
                    // rejected, while "late" passes. A null Editable is rejected as well.
                    if (value == null || value.trim().length() <= 2) {
                        showOKDialog(R.string.information, R.string.cancellation_reason_validation_no_issue);
                    } else {
                        confirm();
                    }
                } else {
                    confirm();
                }

            }
        });

        // Only one of these two reasons is ever offered: "cab not here" is hidden when the ride is
        // en route, and "wrong direction" is hidden otherwise.
        if (Ride.isHailNotNull(ride) && ride.isEnRoute()) {
            cabNotHere.setVisibility(View.GONE);
        } else {
            cabGoingWrongDirection.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        setTitle(
                getString(R.string.app_name)
                        + ": "
                        + getString(R.string.trip_in_progress_title)
        );
    }

    @Override
    public void onDestroy() {
        ActivityController.removeListener(this);
        super.onDestroy();
    }

    /**
     * Any ride update closes the screen; only a canceled ride is attached as the RESULT_OK data.
     */
    @Override
    public void rideUpdate(Ride ride) {
        if(ride.isCanceled()) {
            Intent intent = new Intent();
            intent.putExtra(CANCELLED_RIDE, ride);
            setResult(RESULT_OK, intent);
        }
        finish();
    }

    private void confirm() {
        // These three reasons get the free-cancellation variant with three actions. "Don't need"
        // and "wrong cab" fall to the fee variant below.
        if (selectedReason == issueWithDriver || selectedReason == cabNotHere || selectedReason == cabGoingWrongDirection) {
            ((ScreenHeader) findViewById(R.id.header_ride_cancelation_confirm)).setText(getString(R.string.cancel_free_title));
            ((TextView) findViewById(R.id.cancellation_confirm_body)).setText(getString(R.string.cancel_free_body));

            TextView item1 = (TextView) findViewById(R.id.cancellation_confirm_item1);
            item1.setText(getString(R.string.cancel_free_item1));
            item1.setOnClickListener(new OnClickListenerNo2Tap("confirm_cancel_call_driver", TAG) {
                @Override
                public void onClick(View view) {
                    super.onClick(view);
                    SessionService.getInstance().callDriver();
                }
            });

            TextView item2 = (TextView) findViewById(R.id.cancellation_confirm_item2);
            item2.setText(getString(R.string.cancel_free_item2));
            item2.setOnClickListener(new OnClickListenerNo2Tap("confirm_cancel_view", TAG) {
                @Override
                public void onClick(View view) {
                    super.onClick(view);
                    RideCancellationActivity.this.tryToCancelRide();
                }
            });

            TextView item3 = (TextView) findViewById(R.id.cancellation_confirm_item3);
            // The confirmation views are shared by both variants and confirm can run again after
            // going back. So item3 and divider4 are set visible here and hidden in the other
            // branch every time.
            item3.setVisibility(View.VISIBLE);
            item3.setText(getString(R.string.cancel_free_item3));
            item3.setOnClickListener(new OnClickListenerNo2Tap("dismiss_confirm_cancel", TAG) {
                @Override
                public void onClick(View view) {
                    super.onClick(view);
                    // The cancellation contract is cleared whenever the user backs out without
                    // cancelling.
                    SessionService.getInstance().setCancellationContract(null);
                    finish();
                }
            });

            findViewById(R.id.divider4).setVisibility(View.VISIBLE);

            String about = getString(R.string.cancel_free_policy_link_prefix);
            String  link = getString(R.string.cancel_free_policy_link);

            SpannableString content = new SpannableString(about + " " + link);

            // The colour covers only the link text after the separating space. With prefix "Read
            // our" (8 chars) and link "policy" (6), the span is [9, 15).
            content.setSpan(
                    new ForegroundColorSpan(App.getContext().getResources().getColor(R.color.red_scheme)),
                    about.length() + 1,
                    about.length() + 1 + link.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            TextView policy = (TextView) findViewById(R.id.cancellation_confirm_policy);
            policy.setText(content);
            policy.setOnClickListener(new OnClickListenerNo2Tap("cancellation_policy_view", TAG) {
                @Override
                public void onClick(View view) {
                    super.onClick(view);
                    App.openEmbeddedBrowser(
                            getString(R.string.about_cancellation_policy_url),
                            getString(R.string.about_cancellation_policy_text)
                    );
                }
            });

        } else {
            ((ScreenHeader) findViewById(R.id.header_ride_cancelation_confirm)).setText(getString(R.string.cancel_fee_title));
            // May be null; a null contract falls through to the waived texts.
            CancellationContract cc = SessionService.getInstance().getCancellationContract();
            TextView bodyView = (TextView) findViewById(R.id.cancellation_confirm_body);
            // The body has no click action in the fee variant.
            bodyView.setOnClickListener(null);
            // The charged wording is used only when a contract exists, is not waived and has a
            // non-zero amount. Each of the charged and waived cases then picks an en-route or
            // on-location text from the ride state.
            if (cc != null && !cc.waived && cc.amount != 0) {
                String amount = CurrencyUtils.formatAmount(cc.amount, App.applicationContext.getCurrency());
                if (Ride.isHailNotNull(ride) && ride.isEnRoute()) {
                    bodyView.setText(getString(R.string.cancel_en_route_charged_body, amount));
                } else {
                    bodyView.setText(getString(R.string.cancel_on_location_charged_body, amount));
                }
            } else {
                if (Ride.isHailNotNull(ride) && ride.isEnRoute()) {
                    bodyView.setText(R.string.cancel_en_route_waived_body);
                } else {
                    bodyView.setText(R.string.cancel_on_location_waived_body);
                }
            }

            TextView item1 = (TextView) findViewById(R.id.cancellation_confirm_item1);
            item1.setText(getString(R.string.cancel_fee_item1));
            item1.setOnClickListener(new OnClickListenerNo2Tap("confirm_cancel_with_fee", TAG) {
                @Override
                public void onClick(View view) {
                    super.onClick(view);
                    RideCancellationActivity.this.tryToCancelRide();
                }
            });

            TextView item2 = (TextView) findViewById(R.id.cancellation_confirm_item2);
            item2.setText(getString(R.string.cancel_fee_item2));
            item2.setOnClickListener(new OnClickListenerNo2Tap("dismiss_cancel_with_fee", TAG) {
                @Override
                public void onClick(View view) {
                    super.onClick(view);
                    SessionService.getInstance().setCancellationContract(null);
                    finish();
                }
            });

            // The fee variant has only two actions, so item3 and its divider are hidden.
            findViewById(R.id.cancellation_confirm_item3).setVisibility(View.GONE);
            findViewById(R.id.divider4).setVisibility(View.GONE);

            String about = getString(R.string.cancel_fee_policy_link_prefix);
            String  link = getString(R.string.cancel_fee_policy_link);

            SpannableString content = new SpannableString(about + " " + link);

            content.setSpan(
                    new ForegroundColorSpan(App.getContext().getResources().getColor(R.color.red_scheme)),
                    about.length() + 1,
                    about.length() + 1 + link.length(),
                    Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            TextView policy = (TextView) findViewById(R.id.cancellation_confirm_policy);
            policy.setText(content);
            policy.setOnClickListener(new OnClickListenerNo2Tap("cancellation_policy_view", TAG) {
                @Override
                public void onClick(View view) {
                    super.onClick(view);
                    App.openEmbeddedBrowser(
                            getString(R.string.about_cancellation_policy_url),
                            getString(R.string.about_cancellation_policy_text)
                    );
                }
            });
        }
        // The panels are swapped only after all confirmation views are filled.
        findViewById(R.id.ride_cancellation_reason).setVisibility(View.GONE);
        findViewById(R.id.ride_cancellation_confirm).setVisibility(View.VISIBLE);
    }

    public void tryToCancelRide() {
        if (ride == null) {
            finish();
            return;
        }

        Rides.Listener listener = new Rides.Listener() {

            @Override
            public void onRideRequestDone(int requestId, Ride ride) {
                hidePleaseWait();

                // The wording follows the activity's own ride field, not the ride passed to the
                // callback. That callback ride is null when called from the 400 path.
                if ((RideCancellationActivity.this.ride != null) && RideCancellationActivity.this.ride.isHailing()) {
                    App.showToast(getString(R.string.canceled_request_toast), Toast.LENGTH_SHORT);
                } else {
                    App.showToast(getString(R.string.canceled_ride_toast), Toast.LENGTH_SHORT);
                }

                // Only a non-null ride is handed to SessionService; the 400 path shows the toast
                // without a session update.
                if (ride != null) {
                    SessionService.getInstance().rideUpdated(ride);
                }
            }

            @Override
            public void onRideRequestError(int requestId, int responseCode, String jsonString) {
                hidePleaseWait();

                // On a 400, a body mentioning "processing_payment" leaves the screen as it is,
                // with no toast. Any other 400 is treated as a successful cancellation with no
                // ride.
                if (responseCode == 400) {
                    if (jsonString.contains("processing_payment") == true) {
                        // DO NOTHING!
                        return;
                    } else {
                        onRideRequestDone(requestId, null);
                        return;
                    }
                }

                // For non-400 errors, a failure toast is shown and the activity stays open.
                if ((RideCancellationActivity.this.ride != null) && RideCancellationActivity.this.ride.isHailing()) {
                    App.showToast(getString(R.string.could_not_cancel_request_toast), Toast.LENGTH_SHORT);
                } else {
                    App.showToast(getString(R.string.could_not_cancel_ride_toast), Toast.LENGTH_SHORT);
                }
            }

        };

        // Maps the checked view to the tag sent to the server. Only "custom" carries text, sent
        // untrimmed from the field.
        String reasonTag = null;
        String customReason = null;

        if (selectedReason == dontNeed) {
            reasonTag = "no_longer_need_cab";
        } else if (selectedReason == wrongCab) {
            reasonTag = "wrong_cab";
        } else if (selectedReason == cabNotHere) {
            reasonTag = "cab_not_here";
        } else if (selectedReason == cabGoingWrongDirection) {
            reasonTag = "cab_going_wrong_way";
        } else if (selectedReason == issueWithDriver) {
            reasonTag = "custom";
            customReason = issueWithDriverText.getText().toString();
        } else {
            // With no reason checked, nothing is sent and no wait indicator is shown.
            return; // NOT :) possible state
        }

        showPleaseWait();
        Rides.getInstance().putRideUpdate(ride.id, "canceled", reasonTag, customReason, listener);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is consumed on both DOWN and UP but acts only on UP. From the confirmation panel it
        // returns to the reasons; from the reasons it clears the contract and closes.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                if (findViewById(R.id.ride_cancellation_confirm).getVisibility() == View.VISIBLE) {
                    findViewById(R.id.ride_cancellation_reason).setVisibility(View.VISIBLE);
                    findViewById(R.id.ride_cancellation_confirm).setVisibility(View.GONE);
                } else {
                    SessionService.getInstance().setCancellationContract(null);
                    finish();
                }
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void finish() {
        ActivityController.removeListener(this);
        super.finish();
    }
}
