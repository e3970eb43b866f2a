/*
 * Lets a passenger pick a tip, either one of four preset percentages or a custom percent or
 * currency amount, and hands the choice back to the caller as a "percent" or "cents" result extra.
 * The two static launchers build the Intent that onCreate reads. onCreate wires the five option
 * views and the custom entry field, then preselects whatever matches the incoming tipAmount. The
 * centsMode field is shared by the toggle handlers, the TextWatcher and done(); it decides how the
 * field is formatted and which extra is returned. Outside default mode the activity listens for
 * ride updates and closes itself when the ride no longer qualifies.
 */
package com.rensato.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rensato.OnClickListenerNo2Tap;
import com.rensato.UI;
import com.rensato.impl.ActivityController;
import com.rensato.impl.App;
import com.rensato.impl.LogService;
import com.rensato.impl.SessionService;
import com.rensato.models.Ride;
import com.rensato.passenger.R;
import com.rensato.utils.CurrencyUtils;
import com.rensato.view.ScreenHeader;

public class TipActivity extends BaseActivity implements ActivityController.RideUpdateListener {

	/**
	 * Intent extra key for the fare; percentage labels are computed from it, in the same units
	 * CurrencyUtils.formatAmount takes.
	 */
	public static final String FARE_AMOUNT = "tip_activityFareAmount";

    /**
     * True when editing the default tip setting rather than a ride's tip; it changes titles, skips
     * ride listening and hides the currency option.
     */
    private boolean chooseDefault = false;
	/**
	 * Read as a percent unless centsMode is set, in which case it is an amount passed to
	 * formatAmount.
	 */
	private int tipAmount;
	private int fareAmount;
	private LinearLayout tipCustomParent;
	private EditText customAmountEditText;
	private TextView customAmountCents;
	private TextView customAmountPercent;
	private Button customDoneButton;
	/**
	 * True while the custom field holds a currency amount, false while it holds a percent; the
	 * toggles flip it, and the TextWatcher and done() read it.
	 */
	private boolean centsMode;
	/**
	 * Indexes 0 to 3 are the 15, 20, 25 and 30 percent presets and index 4 is "other"; setChecked
	 * addresses them by these indexes.
	 */
	private CheckedTextView[] pViews = new CheckedTextView[5];
	private boolean isRideCompleted;
	
	/**
	 * Default mode never passes a fare, so fareAmount falls back to 0, and centsMode is forced
	 * false so only a percent can be chosen.
	 */
	static public void createDefaultTip(Activity activity, int requestCode, int defaultTipAmount) {
        Intent intent = new Intent(activity,TipActivity.class);
        intent.putExtra("chooseDefault", true);
        intent.putExtra("tipAmount", defaultTipAmount);
        intent.putExtra("centsMode", false);
        intent.putExtra("isRideCompleted", false);
        tryStartActivityForResult(activity,intent,requestCode,TipActivity.class);
	}
	
	static public void createRideTip(Activity activity, int requestCode,
			int fareAmount, int tipAmount, boolean centsMode, boolean isRideCompleted) {
        Intent intent = new Intent(activity,TipActivity.class);
        intent.putExtra(FARE_AMOUNT, fareAmount);
        intent.putExtra("chooseDefault", false);
        intent.putExtra("tipAmount", tipAmount);
        intent.putExtra("centsMode", centsMode);
        intent.putExtra("isRideCompleted", isRideCompleted);
        tryStartActivityForResult(activity,intent,requestCode,TipActivity.class);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tip);
		Intent intent = getIntent();
		// Missing extras fall back to false or 0, so a bare Intent opens a percent-mode,
		// non-default screen with a 0 tip.
		chooseDefault = intent.getBooleanExtra("chooseDefault", false);
		tipAmount = intent.getIntExtra("tipAmount", 0);
		fareAmount =intent.getIntExtra(FARE_AMOUNT, 0);
		centsMode = intent.getBooleanExtra("centsMode", false);
		isRideCompleted = intent.getBooleanExtra("isRideCompleted", false);
		
		track("tip_amount_before_change", "tip_amount", tipAmount);

		// top level content layout that is later used to listen for view visibility changes
		final View activityRootView = findViewById(R.id.tip_layout);
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    // Detects the soft keyboard and scrolls the content to the bottom when it is shown
		    public void onGlobalLayout() {
		        Rect r = new Rect();
		        final ScrollView sv = (ScrollView) findViewById(R.id.scroll_view);
		        // r will be populated with the coordinates of your view that area still visible.
		        activityRootView.getWindowVisibleDisplayFrame(r);

		        // Root height minus the visible frame height; for example a 1920 root with 1100
		        // visible gives 820, which exceeds 100, so the scroll is scheduled.
		        int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
		        if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
	            	// The scroll to the bottom plus 10 is posted with a 50 ms delay instead of
	            	// running inside the layout callback.
	            	UI.invokeLater(new Runnable() {
						public void run() {
			            	sv.scrollTo(0, sv.getBottom()+10);
						}
	            	}, 50);
		        }
		    }
		});

        ScreenHeader header = (ScreenHeader) findViewById(R.id.header);
        // Back returns RESULT_CANCELED with no data, so the caller receives no new tip.
        header.setBackAction(new Runnable() {
			public void run() {
                setResult(RESULT_CANCELED, null);
                finish();
			}
		}, TAG);

    	if(chooseDefault){
    		header.setText(getString(R.string.tip_default_title));
    		TextView hint = (TextView)findViewById(R.id.tim_amount_hint);
    		hint.setText(getString(R.string.tip_amount_default_hint));
    	}else{
    		header.setText(getString(R.string.tip_amount_title));
    		TextView hint = (TextView)findViewById(R.id.tim_amount_hint);
    		hint.setText(getString(R.string.tip_amount_hint));
    		// Only ride tips register for ride updates; rideUpdate may then close the screen while
    		// it is open.
    		ActivityController.addRideUpdateListener(this);
    	}

    	TextView hint5Min = (TextView)findViewById(R.id.tip_amount_hint_5_min);
    	// The 5-minute hint appears only for completed rides.
    	hint5Min.setVisibility(isRideCompleted ? View.VISIBLE : View.GONE);
    		
		tipCustomParent = (LinearLayout)findViewById(R.id.tip_custom_parent);
		// The custom panel stays hidden until "other" is chosen or the preselection below needs
		// it.
		tipCustomParent.setVisibility(View.GONE);
		pViews[0] = (CheckedTextView)findViewById(R.id.tip_amount_15);
		// Each preset checks itself, returns its percent and finishes at once; it returns a
		// percent even in centsMode.
		pViews[0].setOnClickListener(new OnClickListenerNo2Tap("tip_15_percent_view", TAG) {
			@Override
			public void onClick(View v) {
	    		super.onClick(v);
				setChecked(0);
				Intent intent = new Intent();
				intent.putExtra("percent", 15);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		if (centsMode) {
			// The label adds the preset's share of the fare; for example fareAmount 2000 gives
			// 2000/100f*15 = 300, and 1999 gives 299.85, which the int cast truncates to 299.
			String amount = CurrencyUtils.formatAmount((int) (fareAmount/100f*15), App.applicationContext.getCurrency());
			pViews[0].setText(getString(R.string.tip_amount_15) + " (" + amount + ")");
		}
		
		pViews[1] = (CheckedTextView)findViewById(R.id.tip_amount_20);
		pViews[1].setOnClickListener(new OnClickListenerNo2Tap("tip_20_percent_view", TAG) {
			@Override
			public void onClick(View v) {
	    		super.onClick(v);
				setChecked(1);
				Intent intent = new Intent();
				intent.putExtra("percent", 20);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		if (centsMode) {
			String amount = CurrencyUtils.formatAmount((int) (fareAmount/100f*20), App.applicationContext.getCurrency());
			pViews[1].setText(getString(R.string.tip_amount_20) + " (" + amount + ")");
		}
		
		pViews[2] = (CheckedTextView)findViewById(R.id.tip_amount_25);
		pViews[2].setOnClickListener(new OnClickListenerNo2Tap("tip_25_percent_view", TAG) {
			@Override
			public void onClick(View v) {
	    		super.onClick(v);
				setChecked(2);
				Intent intent = new Intent();
				intent.putExtra("percent", 25);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		if (centsMode) {
			String amount = CurrencyUtils.formatAmount((int) (fareAmount/100f*25), App.applicationContext.getCurrency());
			pViews[2].setText(getString(R.string.tip_amount_25) + " (" + amount + ")");
		}
		
		pViews[3] = (CheckedTextView)findViewById(R.id.tip_amount_30);
		pViews[3].setOnClickListener(new OnClickListenerNo2Tap("tip_30_percent_view", TAG) {
			@Override
			public void onClick(View v) {
	    		super.onClick(v);
				setChecked(3);
				Intent intent = new Intent();
				intent.putExtra("percent", 30);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		if (centsMode) {
			String amount = CurrencyUtils.formatAmount((int) (fareAmount/100f*30), App.applicationContext.getCurrency());
			pViews[3].setText(getString(R.string.tip_amount_30) + " (" + amount + ")");
		}
		
		pViews[4] = (CheckedTextView)findViewById(R.id.tip_amount_other);
		// "Other" switches to percent entry, seeds the field with "%" and then places the cursor
		// before the sign; the selection is posted so it runs after this handler returns.
		pViews[4].setOnClickListener(new OnClickListenerNo2Tap("tip_amount_other_view", TAG) {
			@Override
			public void onClick(View v) {
	    		super.onClick(v);
				setChecked(4);
				tipCustomParent.setVisibility(View.VISIBLE);
				centsMode = false;
				setSelected(customAmountCents, false);
				setSelected(customAmountPercent, true);
				customAmountEditText.setText("%");
				customAmountEditText.post(new Runnable() {
					public void run() {
						customAmountEditText.setSelection(0);
					}
				});
				// Length 3 allows two digits plus the "%" sign.
				customAmountEditText.setFilters(new InputFilter[] {
		                new InputFilter.LengthFilter(3)
		            });
				InputMethodManager imm = (InputMethodManager) App.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				customAmountEditText.requestFocus();
				imm.showSoftInput(customAmountEditText, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		
		// Index -1 matches no view, so every option starts unchecked; this must run after all five
		// views are assigned.
		setChecked(-1);
		// These fields are read by the click listeners above only when those run, but they must be
		// set before the TextWatcher and the preselection block below.
		customAmountCents = (TextView)findViewById(R.id.tip_custom_cents);
		customAmountPercent = (TextView)findViewById(R.id.tip_custom_percent);
		customAmountEditText = (EditText)findViewById(R.id.tip_custom_amount);
		
		String currencySymbol = CurrencyUtils.getCurrencySymbol(App.applicationContext.getCurrency());
		customAmountCents.setText(currencySymbol);
		// This runs before the TextWatcher is attached, so no formatting happens here.
		customAmountEditText.setText("");
		
		// Switches the custom field to currency entry with a 7-character limit, seeds it with a
		// formatted zero and puts the cursor at the end.
		customAmountCents.setOnClickListener(new OnClickListenerNo2Tap("custom_amount_cents_textview", TAG) {
			@Override
			public void onClick(View v) {
	    		super.onClick(v);
				centsMode = true;
				setSelected(customAmountCents, true);
				setSelected(customAmountPercent, false);
				customAmountEditText.setFilters(new InputFilter[] {
		                new InputFilter.LengthFilter(7)
		            });
				customAmountEditText.setText(CurrencyUtils.formatAmount(0, App.applicationContext.getCurrency()));
				customAmountEditText.setSelection(customAmountEditText.getText().length());
				InputMethodManager imm = (InputMethodManager) App.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				customAmountEditText.requestFocus();
				imm.showSoftInput(customAmountEditText, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		
		// Switches back to percent entry; the "%" seed goes through the TextWatcher, which leaves
		// it as "%".
		customAmountPercent.setOnClickListener(new OnClickListenerNo2Tap("custom_amount_percent_textview", TAG) {
			@Override
			public void onClick(View v) {
	    		super.onClick(v);
				centsMode = false;
				setSelected(customAmountCents, false);
				setSelected(customAmountPercent, true);
				customAmountEditText.setFilters(new InputFilter[] {
		                new InputFilter.LengthFilter(3)
		            });
				customAmountEditText.setText("%");
				customAmountEditText.setSelection(0);
				InputMethodManager imm = (InputMethodManager) App.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				customAmountEditText.requestFocus();
				imm.showSoftInput(customAmountEditText, InputMethodManager.SHOW_IMPLICIT);
			}
		});

		// Rewrites the field after each edit; setText inside afterTextChanged fires the watcher
		// again, and isFormatting makes that nested call return at once.
		customAmountEditText.addTextChangedListener(new TextWatcher() {
		    private boolean isFormatting;

		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		    }

		    public void onTextChanged(CharSequence s, int start, int before, int count) {
		    }
		    
		    public void afterTextChanged(Editable s) {
		        // Make sure we ignore calls made as a result of formatting
		        if (isFormatting)
		            return;

		        isFormatting = true;
		        try {
		        	// Percent mode strips every "%" and appends one; typing 2 into "%" gives "2%"
		        	// with the cursor at 1, just before the sign.
		        	if (!centsMode) {
						String amount = s.toString().replace("%", "") + "%";
						customAmountEditText.setText(amount);
						customAmountEditText.setSelection(amount.length() - 1);
					} else {
				        // Currency mode parses the text and reformats it, writing back only when
				        // the text differs, which stops the loop once the text is stable.
				        String formattedString = CurrencyUtils.formatAmount(CurrencyUtils.parseCurrencyInput(s.toString(), App.applicationContext.getCurrency()), App.applicationContext.getCurrency());
				        if (!s.toString().equals(formattedString)) {
			                customAmountEditText.setText(formattedString);
			                customAmountEditText.setSelection(formattedString.length());
					}
						}
		        } finally {
		        	isFormatting = false;
		        }
		    }
		});
		// Done, IME_NULL or an Enter key-down all submit through done() and consume the event;
		// other actions fall through.
		customAmountEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int ai, KeyEvent keyevent) {
				// If the enter key or done is pressed just let it click the done button.
				if (ai == EditorInfo.IME_ACTION_DONE ||
				        ai == EditorInfo.IME_NULL || (keyevent != null  
	                   			&& keyevent.getAction() == KeyEvent.ACTION_DOWN
								&& keyevent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					done();
					return true;
				}
				return false;
			}
		});
		customDoneButton = (Button)findViewById(R.id.tip_custom_done);
		customDoneButton.setOnClickListener(new OnClickListenerNo2Tap("tip_custom_done_button", TAG) {
			@Override
			public void onClick(View v) {
	    		super.onClick(v);
				done();
			}
		});

		// Select the exact match from passed in tip settings.
    	if(!centsMode && tipAmount != 15 && tipAmount != 20 && tipAmount != 25 && tipAmount != 30) {
    		setChecked(4);
			tipCustomParent.setVisibility(View.VISIBLE);
			centsMode = false;
			setSelected(customAmountCents, false);
			setSelected(customAmountPercent, true);
			customAmountEditText.setFilters(new InputFilter[] {
	                new InputFilter.LengthFilter(3)
	            });
			customAmountEditText.setText(tipAmount + "%");
			customAmountEditText.setSelection(customAmountEditText.getText().length() - 1);
    	} else if (!centsMode) {
			// Only the four presets reach here, because the branch above caught every other
			// percent.
			switch (tipAmount) {
				case 15:
					setChecked(0);
					break;
				case 20:
					setChecked(1);
					break;
				case 25:
					setChecked(2);
					break;
				case 30:
					setChecked(3);
					break;
			}
    	} else {
    		// An incoming currency amount always opens the custom panel in currency mode with that
    		// amount formatted.
    		setChecked(4);
			tipCustomParent.setVisibility(View.VISIBLE);
			centsMode = true;
			setSelected(customAmountCents, true);
			setSelected(customAmountPercent, false);
			customAmountEditText.setFilters(new InputFilter[] {
	                new InputFilter.LengthFilter(7)
	            });
			customAmountEditText.setText(CurrencyUtils.formatAmount(tipAmount, App.applicationContext.getCurrency()));
			customAmountEditText.setSelection(customAmountEditText.getText().length());
    	}
    	
    	// Default mode hides the border, the spacer and both toggles, leaving only percent entry.
    	if (chooseDefault) {
    		findViewById(R.id.tip_custom_border).setVisibility(View.GONE);
    		findViewById(R.id.spacer1).setVisibility(View.GONE);
    		customAmountCents.setVisibility(View.GONE);
    		customAmountPercent.setVisibility(View.GONE);
    	}
	}

	/**
	 * Closes the screen when the ride's hail is no longer accepted.
	 */
	public void rideUpdate(Ride ride) {
		if (!ride.isHailAccepted())
			finish();
	}

	@Override
	public void onStart() {
		super.onStart();
		setTitle(getString(R.string.app_name)+": "+getString(R.string.tip_amount_title));
		
		// Leave up for historical rides
		if (!isRideCompleted && !chooseDefault) {
	    	Ride ride = SessionService.getInstance().getRide();
	    	if (ride == null || !ride.isTripInProgress())
				finish();
		}
	}
	
	@Override
	public void onDestroy() {
		// Always unregisters, which covers completed rides, where finish() skips the removal.
		ActivityController.removeListener(this);
		super.onDestroy();
	}
	
	@Override
	public void finish() {
		if (!isRideCompleted)
			ActivityController.removeListener(this);
		super.finish();		
	}
	
	/**
	 * Marks one of the two custom-mode toggles as selected or normal by swapping its text and
	 * background colours.
	 */
	private void setSelected(TextView textView, boolean isSelected) {
		textView.setTextColor(getResources().getColor(isSelected ? R.color.tip_text_selected : R.color.tip_text));
		textView.setBackgroundColor(getResources().getColor(isSelected ? R.color.radio_button_checked : R.color.radio_button_normal));
	}
	
	/**
	 * Checks exactly one view when id is 0 to 4, and none otherwise.
	 */
	private void setChecked(int id) {
		for (int i = 0; i < pViews.length; i++)
			pViews[i].setChecked(i == id);
	}
	
	/**
	 * Submits the custom field; the keyboard is hidden first, even when parsing fails.
	 */
	private void done() {
		LogService.d(TAG,"done()");
		hideKeyboard();
		
		try {
			String amountString = customAmountEditText.getText().toString();
			
			// Strip any non-numeric characters from string.
			amountString = amountString.replaceAll("[\\D]", "");

			// An empty or oversized digit string throws here; the catch only prints it, so the
			// screen stays open with no result set.
			int amount = Integer.parseInt(amountString);
			Intent intent = new Intent();
			// centsMode decides whether the number goes back as "cents" or as "percent".
			if (centsMode) {
				track("tip_custom_amount", "cents", amount);
				intent.putExtra("cents", amount);
			} else {
				track("tip_custom_amount", "percent", amount);
				intent.putExtra("percent", amount);
			}
			setResult(RESULT_OK, intent);
			finish();
		} catch (Exception ex) {
			System.err.print("Exception: " + ex);
		}
	}

}
