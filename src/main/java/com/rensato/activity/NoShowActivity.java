/*
 * Shows a no-show penalty notice for a ride and lets the passenger dispute it. create packs the
 * penalty ID, ride ID, amount and waived flag into the intent, and onCreate reads them back to
 * fill the notice. One layout holds two panels, the notice and the mistake form, and the code
 * switches between them by toggling their visibility. In the form, three checked rows act as a
 * single-choice group tracked by selectedExcuse. Submit checks that choice, then submitExcuse
 * sends it through Penalties and, on success, clears the session ride and finishes.
 */
package com.rensato.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.rensato.OnClickListenerNo2Tap;
import com.rensato.hootex.HootexRequest;
import com.rensato.impl.App;
import com.rensato.impl.SessionService;
import com.rensato.net.Penalties;
import com.rensato.passenger.R;
import com.rensato.utils.CurrencyUtils;
import com.rensato.view.ScreenHeader;

public class NoShowActivity extends BaseActivity {

	public static final String RIDE_ID_PARAM = "rideID";
	public static final String PENALTY_ID_PARAM = "penaltyID";
	public static final String AMOUNT_PARAM = "amount";
	public static final String WAIVED_PARAM = "waived";
	
	private String penaltyID;
	private String rideID;
	private int amount;
	private boolean waived;
	
	/**
	 * Stays null until a row is tapped and afterwards always points at one of the three rows;
	 * submitExcuse maps it to an excuse key by reference identity.
	 */
	private CheckedTextView selectedExcuse = null;
	private CheckedTextView tookThisRide, driverNotFound, otherIssue;
	private EditText otherIssueText;
	
	public static void create(Context context, String penaltyID, String rideID, int amount, boolean waived) {
    Intent intent = new Intent(context, NoShowActivity.class);
    intent.putExtra(PENALTY_ID_PARAM, penaltyID);
    intent.putExtra(RIDE_ID_PARAM, rideID);
    intent.putExtra(AMOUNT_PARAM, amount);
    intent.putExtra(WAIVED_PARAM, waived);
    tryStartActivity(context, intent, NoShowActivity.class);
  }
    
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.no_show);
    
    penaltyID = getIntent().getStringExtra(PENALTY_ID_PARAM);
    rideID = getIntent().getStringExtra(RIDE_ID_PARAM);
    // A missing amount reads as 0 and a missing waived flag as false, so the charged wording is
    // shown by default.
    amount = getIntent().getIntExtra(AMOUNT_PARAM, 0);
    waived = getIntent().getBooleanExtra(WAIVED_PARAM, false);
    
    ((ScreenHeader) findViewById(R.id.header_no_show_mistake)).setBackAction(new Runnable() {

  		@Override
  		public void run() {
  			onBackPressed();
  		}
  	});
    
    ((ScreenHeader) findViewById(R.id.header_no_show_notice)).showBackIcon(false);

    findViewById(R.id.no_show_notice).setVisibility(View.VISIBLE);
    findViewById(R.id.no_show_mistake).setVisibility(View.GONE);
    
    String policyLabel = getString(R.string.no_show_notice_link_prefix);
    String policyText = getString(R.string.no_show_notice_link);
    
    Spannable span = new SpannableString(policyLabel + " " + policyText);
    // The span starts one past the label to skip the joining space. For a label "See our" (7
    // chars) and link "policy" (6 chars), characters 8 to 14 (end exclusive) turn red, so only the
    // link text is coloured.
    span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.red_scheme)), policyLabel.length()+1, policyLabel.length()+1+policyText.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    
    TextView v = (TextView) findViewById(R.id.no_show_notice_policy);
    v.setText(span);
    v.setOnClickListener(new OnClickListenerNo2Tap("cancelation_policy_button", TAG) {
      public void onClick(final View v) {
        super.onClick(v);
        App.openEmbeddedBrowser(
        		getString(R.string.about_cancellation_policy_url),
        		getString(R.string.about_cancellation_policy_text));
      }
    });
    
    // The int amount is formatted with the currency from the app context and dropped into
    // whichever body string the waived flag picks.
    String amountString = CurrencyUtils.formatAmount(this.amount, App.applicationContext.getCurrency());
  
    ((TextView) findViewById(R.id.no_show_notice_body)).setText(
    		getString(waived ? R.string.no_show_notice_waived_body : R.string.no_show_notice_charged_body, amountString));
    
    
    Button ok = (Button) findViewById(R.id.no_show_notice_ok);
    // Accepting the notice clears the session's current ride, the same as a successful dispute
    // does, before closing the screen.
    ok.setOnClickListener(new OnClickListenerNo2Tap("no_show_notice_ok_button", TAG) {
      public void onClick(final View v) {
        super.onClick(v);
        
        //  Clear current ride and finish
        SessionService.getInstance().clearRide();
        finish();
      }
    });
    
    // Both panels live in this activity, so onBackPressed can bring the notice back without a new
    // screen.
    Button isMistake = (Button) findViewById(R.id.no_show_notice_is_this_a_mistake);
    isMistake.setOnClickListener(new OnClickListenerNo2Tap("no_show_notice_is_this_a_mistake_button", TAG) {
      public void onClick(final View v) {
        super.onClick(v);
        
        //  Switch to mistake page
        findViewById(R.id.no_show_notice).setVisibility(View.GONE);
        findViewById(R.id.no_show_mistake).setVisibility(View.VISIBLE);
      } 
    });
    
    tookThisRide = (CheckedTextView) findViewById(R.id.no_show_mistake_excuse_took_this_ride);
    tookThisRide.setOnClickListener(new OnClickListenerNo2Tap("no_show_mistake_excuse_took_this_ride_button", TAG) {
      public void onClick(final View v) {
        super.onClick(v);
        
        // The previous choice is unchecked first so at most one row is ever checked. Tapping the
        // already selected row unchecks and rechecks it, with no net change.
        if (selectedExcuse != null)
          selectedExcuse.setChecked(false);

        tookThisRide.setChecked(true);
        selectedExcuse = tookThisRide;
        // The free-text box is hidden for fixed excuses because only the other-issue choice sends
        // text.
        otherIssueText.setVisibility(View.GONE);
        hideKeyboard();
      } 
    });
    
    driverNotFound = (CheckedTextView) findViewById(R.id.no_show_mistake_excuse_driver_not_found);
    driverNotFound.setOnClickListener(new OnClickListenerNo2Tap("no_show_mistake_excuse_driver_not_found_button", TAG) {
      public void onClick(final View v) {
        super.onClick(v);
        
        if (selectedExcuse != null)
          selectedExcuse.setChecked(false);

        driverNotFound.setChecked(true);
        selectedExcuse = driverNotFound;
        otherIssueText.setVisibility(View.GONE);
        hideKeyboard();
      } 
    });
    
    otherIssue = (CheckedTextView) findViewById(R.id.no_show_mistake_excuse_other_issue);
    otherIssue.setOnClickListener(new OnClickListenerNo2Tap("no_show_mistake_excuse_other_issue_button", TAG) {
      public void onClick(final View v) {
        super.onClick(v);
        
        if (selectedExcuse != null)
          selectedExcuse.setChecked(false);

        otherIssue.setChecked(true);
        selectedExcuse = otherIssue;
        otherIssueText.setVisibility(View.VISIBLE);
        // Focus is requested before showSoftInput because the keyboard opens for the focused
        // field.
        final InputMethodManager imm = (InputMethodManager)App.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        otherIssueText.requestFocus();
        imm.showSoftInput(otherIssueText , InputMethodManager.SHOW_IMPLICIT);
      } 
    });
    
    // The row listeners above use this field, but they only run on later taps, by which time it is
    // assigned.
    otherIssueText = (EditText) findViewById(R.id.no_show_mistake_excuse_text);
    
    // On any focus change, gain or loss, the scroll view jumps to its bottom 500 ms later, after
    // the layout has had time to change for the keyboard.
    otherIssueText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
        public void onFocusChange(View v, boolean hasFocus) {
        	final ScrollView sv = (ScrollView) findViewById(R.id.scrollview);
        	sv.postDelayed(new Runnable(){            
                public void run() {
                    sv.fullScroll(ScrollView.FOCUS_DOWN);
                }
            }, 500);
        }
    });
    
    Button submit = (Button) findViewById(R.id.cancellation_reason_submit);
    submit.setOnClickListener(new OnClickListenerNo2Tap("no_show_reason_submit_button", TAG) {
      public void onClick(final View v) {
        super.onClick(v);
        hideKeyboard();
        
        if (selectedExcuse == null) {
          // Throw up message to select reason
          showOKDialog(R.string.information, R.string.cancellation_reason_validation_no_reason);
        } else if (selectedExcuse == otherIssue) {
          Editable text =otherIssueText.getText();
          String enteredText = (text != null) ? text.toString() : null;
          
          // Throw up message to enter issue
          if ((enteredText == null) || (enteredText.trim().length() <= 2)) {
            showOKDialog(R.string.information, R.string.cancellation_reason_validation_no_issue);
          } else {
            submitExcuse();
          }
        } else
          submitExcuse();
      }
    });
  }
  
  @Override
  public void onStart() {
    super.onStart();
    
    // The title is rebuilt on every start as the app name, a colon, and the notice title.
    setTitle(getString(R.string.app_name) + ": " + getString(R.string.no_show_notice_title));
  }
  
  /**
   * Returns without any request when nothing is selected. The please-wait indicator is shown only
   * once a request is actually sent, and both listener outcomes hide it.
   */
  public void submitExcuse() {
    HootexRequest.Listener listener = new HootexRequest.Listener() {
      @Override
      public void onSuccess(final int statusCode, final String response) {
        hidePleaseWait();
        App.showToast(R.string.no_show_mistake_excuse_submitted_toast, Toast.LENGTH_SHORT);

        SessionService.getInstance().clearRide();
        track("no_show_submit_result");
        finish();
      }
      
      @Override
      public void onFailure(final int statusCode, final int errorCode, final String errorMessage) {
        hidePleaseWait();
        trackError("no_show_submit_result", errorMessage);
        // On failure the screen stays open with the selection kept, so the passenger can tap
        // submit again.
        App.showToast("Network error", Toast.LENGTH_SHORT);
      }
    };
    
    String excuse;
    String issueText = null;
    
    if (selectedExcuse == tookThisRide) 
      excuse = "took_this_ride";
    else if (selectedExcuse == driverNotFound) 
      excuse = "driver_not_found";
    else if (selectedExcuse == otherIssue) {
      excuse = "custom";
      // The typed text is sent as entered, untrimmed, even though validation checked the trimmed
      // length.
      issueText = otherIssueText.getText().toString();
    } else
      return;
    
    showPleaseWait();
    Penalties.getInstance().putPenaltyUpdate(penaltyID, rideID, excuse, issueText, listener);
  }
  
  /**
   * super is never called, so both the device back key and the header back action only return to
   * the notice. Within this class, the screen closes only through finish() from OK or a successful
   * submit.
   */
  @Override
	public void onBackPressed() {
		findViewById(R.id.no_show_notice).setVisibility(View.VISIBLE);
    findViewById(R.id.no_show_mistake).setVisibility(View.GONE);
    ((ScreenHeader) findViewById(R.id.header_no_show_notice)).showBackIcon(false);
	}
}
