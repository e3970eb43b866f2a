/*
 * Asks the user for a missing ZIP code and CVV for a stored payment method and submits them.
 * create passes the method token in the intent. If the start succeeds, it also stores the caller's
 * Listener in the shared parameter store. onCreate reads both back, keeps the listener in a static
 * field, and labels the method with its alias and mask. The save button and the keyboard's send
 * action both go through updatePaymentMethod, which checks field lengths before sending the
 * update; the reply arrives in updatePaymentMethodLister. Success notifies the listener and
 * finishes with RESULT_OK. Back notifies cancel and finishes with RESULT_CANCELED. finish clears
 * the stored parameters and the static listener.
 */
package com.rensato.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rensato.OnClickListenerNo2Tap;
import com.rensato.impl.App;
import com.rensato.impl.LogService;
import com.rensato.models.PaymentMethod;
import com.rensato.net.PaymentMethods;
import com.rensato.passenger.R;
import com.rensato.view.ScreenHeader;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.Iconify;

public class MissingPaymentMethodDetailsActivity extends BaseActivity {
    /**
     * Key under which the caller's Listener is kept in the shared parameter store between create
     * and onCreate.
     */
    private static String LISTENER = "listener";
    private static final String PAYMENT_METHOD = "paymentMethod";
    public static final String TOKEN_PARAM= "paymentMethodToken";

    private EditText zipCode = null;
    private EditText cvv     = null;
    private PaymentMethod paymentMethod = null;
    
    /**
     * Static, so every instance shares it; it is set in onCreate and cleared in finish.
     */
    private static Listener listener;
    
    /**
     * Set only after a successful update, so onFinishAnimation plays the push-left transition
     * instead of the default one.
     */
    private boolean revertFinishAnimation = false;
    
    /**
     * Both callbacks first hide the progress indicator that updatePaymentMethod showed before
     * sending the request.
     */
    PaymentMethods.Listener updatePaymentMethodLister = new PaymentMethods.Listener() {
        @Override
        public void onPaymentMethodRequestError(int request, int code, String message) {
            hidePleaseWait();
            trackError("missing_pm_result", message);
            // Only a 400 response shows the invalid-details dialog; other error codes are tracked
            // and the form stays open with no dialog.
            if (code == 400) {
                showOKDialog(getString(R.string.missing_payment_method_details_invalid_title),
                             getString(R.string.missing_payment_method_details_invalid_body));
            }
        }

        @Override
        public void onPaymentMethodRequestDone(int request, Object response) {
            hidePleaseWait();
            track("missing_pm_result");
            App.showToast(R.string.missing_payment_method_details_success, Toast.LENGTH_SHORT);
            // The listener must be told before finish, because finish sets it to null.
            if (listener != null) {
                listener.submitMissingPaymentMethodDetails();
            }
            revertFinishAnimation = true;
            setResult(RESULT_OK);
            finish();
        }
    };

    TextView.OnEditorActionListener sendAction = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionID, KeyEvent event) {
            // Only the send action submits; returning false for other actions leaves them to
            // default handling.
            if (actionID == EditorInfo.IME_ACTION_SEND) {
                updatePaymentMethod();
                return true;
            } else {
                return false;
            }
        }
    };

    public static void create(Context context, String paymentMethodToken, Listener listener) {
        Intent intent = new Intent(context, MissingPaymentMethodDetailsActivity.class);
        intent.putExtra(TOKEN_PARAM, paymentMethodToken);
        // The listener is stored only when the start succeeded, so a failed start leaves nothing
        // behind in the store.
        if (tryStartActivity(context, intent, MissingPaymentMethodDetailsActivity.class)) {
            putParameter(LISTENER, listener);
        }
    }

    @Override
    public void finish() {
        // Back and a successful update both end here, so each of those exits clears the store and
        // the static listener.
        removeParameter(PAYMENT_METHOD);
        removeParameter(LISTENER);
        listener = null;
        super.finish();
    }
    
    @Override
    public void onBackPressed() {
    	// Cancel is reported before finish, which nulls the listener.
    	if (listener != null) {
    		listener.cancelMissingPaymentMethodDetails();
    	}
    	setResult(RESULT_CANCELED);
    	finish();
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.missing_payment_method_details);

        // If the token matches no method, paymentMethod stays null and the label keeps what the
        // layout defines.
        paymentMethod = PaymentMethods.getPaymentMethodWithToken(getIntent().getStringExtra(TOKEN_PARAM));
        listener = (Listener)getParameter(LISTENER);

        zipCode = (EditText) findViewById(R.id.missing_zip_code);
        cvv = (EditText) findViewById(R.id.missing_cvv);
        cvv.setOnEditorActionListener(sendAction);

        ScreenHeader screenHeader = (ScreenHeader) findViewById(R.id.header);
        screenHeader.setBackAction(new Runnable() {
            public void run() {
                onBackPressed();
            }
        });
        
        TextView paymentMethodView = (TextView) findViewById(R.id.payment_type);
        if (paymentMethod != null) {
        	// Program-linked methods show the alias directly followed by the mask, with a red
        	// credit-card icon. Other methods get " ... " between alias and mask and use the
        	// method's own icon.
        	if (paymentMethod.isLinkedToPlcProgram()) {
        		paymentMethodView.setText(paymentMethod.getAlias() + paymentMethod.getMask());
    			paymentMethodView.setCompoundDrawablesWithIntrinsicBounds(
    					new IconDrawable(this, Iconify.findIconForKey("fa-credit-card"))
    							.colorRes(R.color.red_scheme)
    							.sizeRes(R.dimen.left_icon_as_text_size),
    					null, null, null);
			} else {
				paymentMethodView.setText(paymentMethod.getAlias() + " ... " + paymentMethod.getMask());
            	paymentMethodView.setCompoundDrawablesWithIntrinsicBounds(
            			getResources().getDrawable(paymentMethod.getIcon()), null, null, null);
			}
        }

        OnClickListenerNo2Tap saveButtonListener = new OnClickListenerNo2Tap("update_payment_method_button", TAG) {

            @Override
            public void onClick(View v) {
                super.onClick(v);
                updatePaymentMethod();
            }
        };
        
        findViewById(R.id.missing_payment_save_button).setOnClickListener(saveButtonListener);
        // Input starts at the ZIP field with the keyboard shown; the CVV field carries the send
        // action that submits.
        showKeyboard(zipCode);
    }

    @Override
    public void onStart() {
    	super.onStart();
    	
    	LogService.d(TAG, "onStart");
    }
    
    private void updatePaymentMethod() {
        hideKeyboard();
        String finalZipCode = zipCode.getText().toString();
        String finalCvv = cvv.getText().toString();
        // Only lengths are checked: the ZIP needs at least 5 characters and the CVV at least 3. A
        // ZIP of "1234" fails here and the CVV is not looked at. Each failure focuses its field,
        // tracks the error and shows a dialog without sending anything.
        if (finalZipCode.length() < 5) {
            zipCode.requestFocus();
            trackError("missing_pm_verify_user_data", getString(R.string.register_card_error_missing_zip_title));
            showOKDialog(getString(R.string.register_card_error_missing_zip_title),
                         getString(R.string.register_card_error_missing_zip_body));
            return;
        } else if (finalCvv.length() < 3) {
            cvv.requestFocus();
            trackError("missing_pm_verify_user_data", getString(R.string.register_card_error_missing_cvc_title));
            showOKDialog(getString(R.string.register_card_error_missing_cvc_title),
                         getString(R.string.register_card_error_missing_cvc_body));
            return;
        } else {
            // Passing validation is tracked under the same event name, without an error message.
            trackError("missing_pm_verify_user_data");
            // The progress shown here is hidden by whichever callback of updatePaymentMethodLister
            // fires.
            showPleaseWait();
            PaymentMethods.updatePaymentMethod(paymentMethod, finalZipCode, finalCvv, updatePaymentMethodLister);
        }
    }
    
    @Override
    public void onFinishAnimation() {
        if (revertFinishAnimation) {
            // override close activity transition in order to get the revert animation
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        } else {
            super.onFinishAnimation();
        }
    }
    
    /**
     * Implemented by the caller of create. submit is called after a successful update, and cancel
     * is called on back.
     */
    public interface Listener {
    	public void submitMissingPaymentMethodDetails();
    	public void cancelMissingPaymentMethodDetails();
    }
}
