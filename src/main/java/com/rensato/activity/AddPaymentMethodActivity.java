package com.rensato.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rensato.CardNumberFormatter;
import com.rensato.FlywheelDatePickerDialog;
import com.rensato.OnClickListenerNo2Tap;
import com.rensato.UI;
import com.rensato.impl.App;
import com.rensato.impl.SessionService;
import com.rensato.models.CreditCardInfo;
import com.rensato.models.PaymentMethod;
import com.rensato.net.PaymentMethods;
import com.rensato.passenger.R;
import com.rensato.utils.CurrencyUtils;
import com.rensato.view.ScreenHeader;

import java.util.Calendar;
import java.util.Locale;

import tokenizer.CardTokenizer;

/**
 * Screen for adding a credit card: the card is tokenized by the payment processor, then posted
 * with its expiry, CVV, ZIP and alias. The new card's token is returned under ADDED_TOKEN. The
 * default question, the wait for a location fix and the back keys are the program card screen's.
 */
public class AddPaymentMethodActivity extends AddCardPaymentMethodActivity {

	private static final String IS_RIDE_PAYMENT_SELECTION_PARAM = "isRidePaymentSelection";

	private String buttonText = null;
	private boolean isRidePaymentSelection = false;

	private EditText mCardNumberField;
	private EditText mExpiryField;
	private EditText mCvvField;
	private EditText mZipField;
	private EditText mAliasField;
	private Button registerButton;

	/**
	 * 0 until a date is picked.
	 */
	private int mExpireMonth = 0;
	private int mExpireYear = 0;

	private CreditCardInfo mCardInfo;

	public static void create(Context context, boolean allowBackKey, String buttonText) {
		Intent intent = new Intent(context, AddPaymentMethodActivity.class);
		intent.putExtra(ALLOW_BACK_KEY_PARAM, allowBackKey);
		intent.putExtra(BUTTON_TEXT_PARAM, buttonText);
		tryStartActivity(context, intent, AddPaymentMethodActivity.class);
	}

	/**
	 * Without BUTTON_TEXT_PARAM the register button keeps its layout text.
	 */
	public static void createForResult(Activity context, int requestCode, boolean allowBackKey, String buttonText, boolean isRidePaymentSelection) {
		Intent intent = new Intent(context, AddPaymentMethodActivity.class);
		intent.putExtra(ALLOW_BACK_KEY_PARAM, allowBackKey);
		intent.putExtra(BUTTON_TEXT_PARAM, buttonText);
		intent.putExtra(IS_RIDE_PAYMENT_SELECTION_PARAM, isRidePaymentSelection);
		tryStartActivityForResult(context, intent, requestCode, AddPaymentMethodActivity.class);
	}

	public static void createForResult(Activity context, int requestCode, boolean allowBackKey, boolean isRidePaymentSelection) {
		Intent intent = new Intent(context, AddPaymentMethodActivity.class);
		intent.putExtra(ALLOW_BACK_KEY_PARAM, allowBackKey);
		intent.putExtra(IS_RIDE_PAYMENT_SELECTION_PARAM, isRidePaymentSelection);
		tryStartActivityForResult(context, intent, requestCode, AddPaymentMethodActivity.class);
	}

	@Override
	protected void createScreen() {
		setContentView(R.layout.add_payment_method);

		// Created on the main thread, so the GPS timeout runs on the UI thread and can show
		// dialogs.
		handler = new Handler();

		Intent intent = getIntent();
		allowBackKey = intent.getBooleanExtra(ALLOW_BACK_KEY_PARAM, true);
		buttonText = intent.getStringExtra(BUTTON_TEXT_PARAM);
		isRidePaymentSelection = intent.getBooleanExtra(IS_RIDE_PAYMENT_SELECTION_PARAM, false);

		ScreenHeader header = (ScreenHeader) findViewById(R.id.header);
		header.showBackIcon(allowBackKey);
		header.setBackAction(new Runnable() {
			@Override
			public void run() {
				// Reads the field at run time, so clearing allowBackKey after a successful post
				// also blocks this icon.
				if (allowBackKey) {
					// back and cancel
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		});

		mCardNumberField = (EditText) findViewById(R.id.add_payment_card_number_field);
		mCardNumberField.addTextChangedListener(new CardNumberFormatter(mCardNumberField, true));
		mCardNumberField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(19) });

		mExpiryField = (EditText) findViewById(R.id.add_payment_expiry_field);
		mExpiryField.setOnClickListener(new OnClickListenerNo2Tap("expiry_field", TAG) {
			@Override
			public void onClick(View v) {
				super.onClick(v);
				showExpiryPicker();
			}
		});

		mCvvField = (EditText) findViewById(R.id.add_payment_cvv_field);
		mZipField = (EditText) findViewById(R.id.add_payment_zip_field);
		mAliasField = (EditText) findViewById(R.id.add_payment_alias_field);
		mAliasField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// done key triggers the register action
					registerButton.performClick();
					return true;
				}

				return false;
			}
		});

		registerButton = (Button) findViewById(R.id.add_payment_register_button);
		registerButton.setOnClickListener(new OnClickListenerNo2Tap("register_cc_payment_method_button", TAG) {
			@Override
			public void onClick(View v) {
				super.onClick(v);

				if (doCheckData()) {
					doRegister();
				}
			}
		});
		if (buttonText != null)
			registerButton.setText(buttonText);

		int serviceFee = 0;
		if (App.applicationContext != null) {
			serviceFee = App.applicationContext.getFlywheelServiceFee();
		}

		TextView serviceFeeText = (TextView) findViewById(R.id.service_fee_text);
		// INVISIBLE keeps the layout space.
		if (serviceFee > 0) {
			String formattedFee = CurrencyUtils.formatAmountSimple(serviceFee, App.applicationContext.getCurrency());
			serviceFeeText.setText(getString(R.string.payment_settings_service_fee, formattedFee));
			serviceFeeText.setVisibility(View.VISIBLE);
		} else {
			serviceFeeText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Month and year only; the picker starts at the picked date, else at this month.
	 */
	private void showExpiryPicker() {
		hideKeyboard();
		Calendar c = Calendar.getInstance();
		int startYear = mExpireYear > 0 ? mExpireYear : c.get(Calendar.YEAR);
		int startMonth = mExpireMonth > 0 ? mExpireMonth - 1 : c.get(Calendar.MONTH);
		new FlywheelDatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				mExpireMonth = monthOfYear + 1;
				mExpireYear = year;
				mExpiryField.setText(String.format(Locale.US, "%02d/%02d", mExpireMonth, mExpireYear % 100));
			}
		}, startYear, startMonth, 1).withoutDayPicker().show();
	}

	/**
	 * Tokenizes the card, then posts it once a location fix arrives.
	 */
	@Override
	protected void processCard() {
		mCardInfo = new CreditCardInfo();
		mCardInfo.setNumber(mCardNumberField.getText().toString());
		mCardInfo.setExpireMonth(mExpireMonth);
		mCardInfo.setExpireYear(mExpireYear);
		mCardInfo.setCvv(textOrNull(mCvvField));
		mCardInfo.setStripeTokenObj(CardTokenizer.createToken(mCardInfo.getNumber(), mExpireMonth, mExpireYear, mCardInfo.getCvv()));

		checkGPS();
	}

	@Override
	protected void submitNewPaymentMethodWithGps(String cardNumber) {
		String expire = String.format(Locale.US, "%02d/%d", mCardInfo.getExpireMonth(), mCardInfo.getExpireYear());
		boolean doSend = PaymentMethods.getInstance().postNewPaymentMethod(mCardInfo.getNumber(), expire, mCardInfo.getCvv(),
				textOrNull(mZipField), textOrNull(mAliasField), isDefault, null, null, null, postCardListener, mCardInfo);
		// False means the request was never sent, so no listener callback will clear the wait
		// indicator.
		if (!doSend) {
			hidePleaseWait();
			showOKDialog(getString(R.string.register_card_error_try_later), getString(R.string.register_card_error_relogin));
		}
	}

	/**
	 * Empty fields go out as null, so the request leaves them out.
	 */
	private static String textOrNull(EditText field) {
		String text = field.getText().toString().trim();
		return TextUtils.isEmpty(text) ? null : text;
	}

	/**
	 * Number and expiry are required; CVV and ZIP can be added later on the missing-details
	 * screen.
	 */
	private boolean doCheckData() {
		boolean valid = false;

		if (TextUtils.isEmpty(mCardNumberField.getText().toString().trim())) {
			mCardNumberField.requestFocus();
		} else if (mExpireMonth > 0) {
			valid = true;
			track("add_cc_payment_method_check_data");
		}

		if (!valid) {
			trackError("add_cc_payment_method_check_data");
			showOKDialog(getString(R.string.register_card_error_validate_card_title), getString(R.string.register_card_error_validate_card_body));
		}

		return valid;
	}

	private PaymentMethods.Listener postCardListener = new PaymentMethods.Listener() {
		@Override
		public void onPaymentMethodRequestError(int errorId, int responseCode, String response) {
			postPaymentListener.onPaymentMethodRequestError(errorId, responseCode, response);
		}

		@Override
		public void onPaymentMethodRequestDone(int requestId, Object object) {

			// Blocks a second submit during the delayed finish below.
			registerButton.setEnabled(false);
			PaymentMethod registeredMethod = (PaymentMethod) object;

			allowBackKey = false; // disable back key until the activity finishes

			Intent it = new Intent();
			it.putExtra(ADDED_TOKEN, registeredMethod.token);
			// Set before finishing so the caller receives the token even if the user leaves during
			// the toast.
			setResult(RESULT_OK, it);

			if (registeredMethod.defaultPayment) {
				PaymentMethods.updateDefaultPaymentMethod(registeredMethod);
			}

			// make sure the just entered card is selected for the ride
			if (isRidePaymentSelection) {
				SessionService.getInstance().setRidePaymentMethod(PaymentMethods.getPaymentMethodWithToken(registeredMethod.token));
			}

			hidePleaseWait();

			App.showToast(R.string.register_card_done, Toast.LENGTH_SHORT);

			// finish after a short delay so the toast stays visible
			UI.invokeLater(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 2300L);

			track("add_cc_card_entered_successfully");
		}
	};
}
