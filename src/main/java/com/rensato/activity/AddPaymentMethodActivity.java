package com.rensato.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.rensato.CardNumberFormatter;
import com.rensato.FlywheelDatePickerDialog;
import com.rensato.OnClickListenerNo2Tap;
import com.rensato.impl.App;
import com.rensato.models.CreditCardInfo;
import com.rensato.models.PaymentMethod;
import com.rensato.net.PaymentMethods;
import com.rensato.passenger.R;

import java.util.Calendar;
import java.util.Locale;

import tokenizer.CardTokenizer;

/**
 * Screen for adding a credit card: the card is tokenized by the payment processor, then posted
 * with its expiry, CVV, ZIP and alias. The new card's token is returned under ADDED_TOKEN. The
 * header, register button and its done key, service fee, default question, wait for a location
 * fix, posting result and back keys are the program card screen's.
 */
public class AddPaymentMethodActivity extends AddCardPaymentMethodActivity {

	private EditText mCardNumberField;
	private EditText mExpiryField;
	private EditText mCvvField;
	private EditText mZipField;
	private EditText mAliasField;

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

		setUpHeader();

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
		registerOnDoneKey(mAliasField);

		setUpRegisterButton(R.id.add_payment_register_button);

		int serviceFee = 0;
		if (App.applicationContext != null) {
			serviceFee = App.applicationContext.getFlywheelServiceFee();
		}
		showServiceFee(serviceFee);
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
				textOrNull(mZipField), textOrNull(mAliasField), isDefault, null, null, null, postPaymentListener, mCardInfo);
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
	@Override
	protected boolean doCheckData() {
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

	@Override
	protected String getCardAbbreviation() {
		return "cc";
	}

	/**
	 * A credit card keeps the payment type it was stored with.
	 */
	@Override
	protected void setPaymentType(PaymentMethod pm) {
	}
}
