/*
 * Lets the user register a card number for the program passed in the launch Intent, then submits
 * it once a GPS fix arrives. The register button or the keyboard Done key checks the field, may
 * ask whether the card becomes the default, strips whitespace and starts the GPS check. That check
 * either asks the user to turn GPS on or waits up to GPS_TIMEOUT ms for a location. The first
 * location posts the card through PaymentMethods, and postPaymentListener reports the outcome. On
 * success the new token goes back as the result and the screen closes after a short toast.
 */
package com.rensato.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.rensato.CardNumberFormatter;
import com.rensato.OnClickCallback;
import com.rensato.OnClickListenerNo2Tap;
import com.rensato.UI;
import com.rensato.impl.App;
import com.rensato.impl.LocationService;
import com.rensato.impl.LogService;
import com.rensato.impl.SessionService;
import com.rensato.models.PaymentMethod;
import com.rensato.models.PlcProgram;
import com.rensato.net.PaymentMethods;
import com.rensato.passenger.R;
import com.rensato.utils.CancelableRunnable;
import com.rensato.utils.CurrencyUtils;
import com.rensato.view.ScreenHeader;

public class AddCardPaymentMethodActivity extends BaseActivity {

	public static final String PLC_PROGRAM = "PLC_PROGRAM";
	public static final String ALLOW_BACK_KEY_PARAM = "allowBackKey";
	public static final String BUTTON_TEXT_PARAM = "buttonText";
	/**
	 * Milliseconds to wait for a first location before the "GPS not available" dialog; 15000 means
	 * 15 seconds.
	 */
	private static final int GPS_TIMEOUT = 15000;
	protected static final String IS_RIDE_PAYMENT_SELECTION_PARAM = "isRidePaymentSelection";
	public static final String ADDED_TOKEN = "ccAddedToken";

	/**
	 * Read at tap and key time rather than only at setup, so clearing it after a successful
	 * registration blocks both the header back icon and the hardware back key.
	 */
	protected boolean allowBackKey = true;
	protected String buttonText = null;
	protected boolean isRidePaymentSelection = false;

	private EditText mCardNumberField;
	protected Button registerButton;

	private TextWatcher cardTextWatcher;

	/**
	 * Stays true unless the default dialog's No button runs, so a first card with no other valid
	 * method is always posted as default.
	 */
	protected boolean isDefault = true;

	private PaymentMethod registeredMethod;

	private String mCardNumber;
	private PlcProgram mPlcProgram;

	protected Handler handler;

	/**
	 * Starts the screen without a result and without the ride flag, so isRidePaymentSelection
	 * falls back to false in createScreen.
	 */
	public static void create(Context context, boolean allowBackKey, String buttonText, PlcProgram programm) {
		Intent intent = new Intent(context, AddCardPaymentMethodActivity.class);
		intent.putExtra(ALLOW_BACK_KEY_PARAM, allowBackKey);
		intent.putExtra(BUTTON_TEXT_PARAM, buttonText);
		intent.putExtra(PLC_PROGRAM, programm);
		tryStartActivity(context, intent, AddCardPaymentMethodActivity.class);
	}

	public static void createForResult(Activity context, int requestCode, boolean allowBackKey, String buttonText, boolean isRidePaymentSelection, PlcProgram plcProgram) {
		Intent intent = new Intent(context, AddCardPaymentMethodActivity.class);
		intent.putExtra(ALLOW_BACK_KEY_PARAM, allowBackKey);
		intent.putExtra(BUTTON_TEXT_PARAM, buttonText);
		intent.putExtra(IS_RIDE_PAYMENT_SELECTION_PARAM, isRidePaymentSelection);
		intent.putExtra(PLC_PROGRAM, plcProgram);
		tryStartActivityForResult(context, intent, requestCode, AddCardPaymentMethodActivity.class);
	}

	/**
	 * Same as the overload above but without button text; buttonText then stays null and the
	 * button keeps its layout label.
	 */
	public static void createForResult(Activity context, int requestCode, boolean allowBackKey, boolean isRidePaymentSelection, PlcProgram plcProgram) {
		Intent intent = new Intent(context, AddCardPaymentMethodActivity.class);
		intent.putExtra(ALLOW_BACK_KEY_PARAM, allowBackKey);
		intent.putExtra(IS_RIDE_PAYMENT_SELECTION_PARAM, isRidePaymentSelection);
		intent.putExtra(PLC_PROGRAM, plcProgram);
		tryStartActivityForResult(context, intent, requestCode, AddCardPaymentMethodActivity.class);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createScreen();
	}

	/**
	 * The screen's own views and extras; AddPaymentMethodActivity puts its card form here.
	 */
	protected void createScreen() {
		setContentView(R.layout.add_card_payment_method);

		handler = new Handler();

		Intent intent = getIntent();
		allowBackKey = intent.getBooleanExtra(ALLOW_BACK_KEY_PARAM, true);
		buttonText = intent.getStringExtra(BUTTON_TEXT_PARAM);
		isRidePaymentSelection = intent.getBooleanExtra(IS_RIDE_PAYMENT_SELECTION_PARAM, false);
		// Every later step reads mPlcProgram (title, tracking names, fee and payment type), so
		// without one the screen returns RESULT_CANCELED and closes before any view is wired.
		mPlcProgram = (PlcProgram) intent.getParcelableExtra(AddCardPaymentMethodActivity.PLC_PROGRAM);
		if (mPlcProgram == null) {
			setResult(Activity.RESULT_CANCELED);
			finish();
			return;
		}

		ScreenHeader header = setUpHeader();
		header.setText(getString(R.string.register_plc_card_title, mPlcProgram.plc_program_name_in_ui));

		mCardNumberField = (EditText) findViewById(R.id.register_card_number_field);
		cardTextWatcher = new CardNumberFormatter(mCardNumberField, false);
		mCardNumberField.addTextChangedListener(cardTextWatcher);
		// The limit counts any spaces in the field, so, for example, 16 digits with 3 spaces fills
		// the 19 characters exactly.
		mCardNumberField.setFilters(new InputFilter[] { new InputFilter.LengthFilter(19) });
		registerOnDoneKey(mCardNumberField);

		setUpRegisterButton(R.id.register_card_register_button);

		// The fee stays 0 when the application context is missing or the program disallows a fee.
		// A positive value therefore implies applicationContext was non-null, which showServiceFee
		// relies on.
		int serviceFee = 0;
		if (App.applicationContext != null) {
			serviceFee = App.applicationContext.getFlywheelServiceFee();
		}

		if (!mPlcProgram.allowServiceFee()) {
			serviceFee = 0;
		}
		showServiceFee(serviceFee);
	}

	/**
	 * The header's back icon shows and acts while allowBackKey is set.
	 */
	protected ScreenHeader setUpHeader() {
		ScreenHeader header = (ScreenHeader) findViewById(R.id.header);
		// Icon visibility is set once here, while the action below checks allowBackKey again when
		// tapped.
		header.showBackIcon(allowBackKey);
		header.setBackAction(new Runnable() {
			@Override
			public void run() {
				if (allowBackKey) {
					// back and cancel
					setResult(RESULT_CANCELED);
					finish();
				}
			}
		});
		return header;
	}

	/**
	 * Routing Done through performClick gives the keyboard the same checks and tracking as a tap;
	 * other editor actions return false so default handling still runs.
	 */
	protected void registerOnDoneKey(EditText field) {
		field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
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
	}

	/**
	 * Checks the form, then registers; the button shows buttonText when one was given.
	 */
	protected void setUpRegisterButton(int buttonId) {
		registerButton = (Button) findViewById(buttonId);
		// The tracking name embeds getCardAbbreviation(), so the program must already be loaded
		// when this runs.
		registerButton.setOnClickListener(new OnClickListenerNo2Tap("register_" + getCardAbbreviation() + "_payment_method_button", TAG) {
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
	}

	protected void showServiceFee(int serviceFee) {
		TextView serviceFeeText = (TextView) findViewById(R.id.service_fee_text);
		if (serviceFee > 0) {
			String formattedFee = CurrencyUtils.formatAmountSimple(serviceFee, App.applicationContext.getCurrency());
			serviceFeeText.setText(getString(R.string.payment_settings_service_fee, formattedFee));
			serviceFeeText.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the text's space in the layout when there is no
			// fee.
			serviceFeeText.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onDestroy() {
		GPSTimeoutRunnable.cancel();
		if (handler != null) {
			handler.removeCallbacks(GPSTimeoutRunnable);
		}
		if (locationChangeListener != null) {
			LocationService.getInstance().removeListener(locationChangeListener);
		}
		super.onDestroy();
	}

	/**
	 * Asks about the default only when some valid method already exists; either answer sets
	 * isDefault before processCard, otherwise the card goes through with the field's current
	 * value.
	 */
	protected void doRegister() {
		hideKeyboard();

		final OnClickCallback noCallback = new OnClickCallback("set_default_payment_method_dlg_no_button", TAG) {
			@Override
			public void onClick() {
				super.onClick();
				isDefault = false;
				processCard();
			}
		};

		final OnClickCallback yesCallback = new OnClickCallback("set_default_payment_method_dlg_yes_button", TAG) {
			@Override
			public void onClick() {
				super.onClick();
				isDefault = true;
				processCard();
			}
		};

		if (PaymentMethods.hasAnyValidPaymentMethod()) {
			show2ButtonDialog(R.string.add_card_payment_default_title, R.string.add_card_payment_default_body, R.string.yes, yesCallback, R.string.no, noCallback).show();
		} else {
			processCard();
		}
	}

	private String mCurrentCardNumber;

	/**
	 * Keeps the stripped number in a field because the post happens later, from the location
	 * callback.
	 */
	private void submitNewPaymentMethod(String cardNumber) {
		mCurrentCardNumber = cardNumber;
		checkGPS();
	}

	/**
	 * postNewCardPaymentMethod returning false means no request was sent, so the wait indicator is
	 * hidden here; otherwise postPaymentListener hides it.
	 */
	protected void submitNewPaymentMethodWithGps(String cardNumber) {

		boolean doSend = PaymentMethods.getInstance().postNewCardPaymentMethod(cardNumber, mPlcProgram, isDefault, postPaymentListener);
		if (!doSend) {
			hidePleaseWait();
			showOKDialog(getString(R.string.register_card_error_try_later), getString(R.string.register_card_error_relogin));
		}
	}

	/**
	 * Needs mCardNumber, which only doCheckData sets, so it must follow a passing check. For
	 * example, "4111 1111 1111 1111" becomes "4111111111111111".
	 */
	protected void processCard() {
		showPleaseWait();

		String cardNumber = mCardNumber.replaceAll("\\s", "");
		submitNewPaymentMethod(cardNumber);
	}

	/**
	 * Only emptiness after trimming is checked here; any other validation of the number comes back
	 * from the server through postPaymentListener.
	 */
	protected boolean doCheckData() {
		boolean valid = false;

		mCardNumber = mCardNumberField.getText().toString().trim();

		if (TextUtils.isEmpty(mCardNumber)) {
			mCardNumberField.requestFocus();
		} else {
			valid = true;
			track("add_" + getCardAbbreviation() + "_payment_method_check_data");
		}

		if (!valid) {
			trackError("add_" + getCardAbbreviation() + "_payment_method_check_data");
			showOKDialog(getString(R.string.register_card_error_validate_card_title), getString(R.string.register_card_error_validate_card_body));
		}

		return valid;
	}

	protected PaymentMethods.Listener postPaymentListener = new PaymentMethods.Listener() {
		@Override
		public void onPaymentMethodRequestError(int command, int responseCode, String response) {
			hidePleaseWait();
			trackError("post_payment_method_error", String.valueOf(responseCode) + " " + response);

			// A 400 body is parsed as a PaymentError. A parse failure or a blank
			// user_presentable_message falls back to the generic card error, while other codes go
			// to showErrorResponseCodeNotify.
			if (responseCode == 400) {
				PaymentMethod.PaymentError payError = null;
				try {
					payError = App.getGson().fromJson(response, PaymentMethod.PaymentError.class);
				} catch (RuntimeException e) {
					// an unreadable body gets the generic message below
				}

				if (payError != null && !TextUtils.isEmpty(payError.user_presentable_message)) {
					showOKDialog(payError.user_presentable_title, payError.user_presentable_message);
				} else {
					// OK, do generic error message
					showOKDialog(getString(R.string.register_card_error_validate_card_title), getString(R.string.register_card_error_validate_card_body));
				}
			} else {
				showErrorResponseCodeNotify(responseCode);
			}
		}

		@Override
		public void onPaymentMethodRequestDone(int requestId, Object object) {

			// Disabling the button and clearing allowBackKey stop a second submit or a cancel
			// during the delay before finish.
			registerButton.setEnabled(false);
			registeredMethod = (PaymentMethod) object;

			allowBackKey = false; // disable back key until the activity finishes

			Intent it = new Intent();
			it.putExtra(AddCardPaymentMethodActivity.ADDED_TOKEN, registeredMethod.token);
			// Set before finish so the caller receives RESULT_OK with the new token under
			// ADDED_TOKEN.
			setResult(RESULT_OK, it);

			if (registeredMethod.defaultPayment) {
				PaymentMethods.updateDefaultPaymentMethod(registeredMethod);
			}

			// look up the stored payment method for the new token
			PaymentMethod pm = PaymentMethods.getPaymentMethodWithToken(registeredMethod.token);

			// Applied to the stored entry found by token, so the ride session below gets the same
			// object.
			setPaymentType(pm);

			// make sure the just entered card is selected for the ride
			if (isRidePaymentSelection) {
				SessionService.getInstance().setRidePaymentMethod(pm);
			}

			hidePleaseWait();

			// success, thank you toast!
			App.showToast(R.string.register_card_done, Toast.LENGTH_SHORT);

			// finish after a short delay so the toast stays visible
			UI.invokeLater(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 2300L);


			track("add_" + getCardAbbreviation() + "_card_entered_successfully");
		}
	};

	/**
	 * Marks the method as a cash payment type when the program does not allow card on file.
	 */
	protected void setPaymentType(PaymentMethod pm) {
		pm.setIsCashPaymentType(!mPlcProgram.allowCardOnFile());
	}

	// Hardware back key handlers

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		int keyCode = event.getKeyCode();
		if (action == KeyEvent.ACTION_DOWN) {
			// HOME and BACK presses are swallowed on key down; BACK is acted on only at key up,
			// where it cancels the screen if allowBackKey is set.
			if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_BACK) {
				return true;
			}
		} else if (action == KeyEvent.ACTION_UP) {
			if (keyCode == KeyEvent.KEYCODE_HOME) {
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (!allowBackKey) {
					return true;
				} else {
					// back and cancel
					setResult(RESULT_CANCELED);
					finish();
					return true;
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	protected void checkGPS() {
		LogService.d(TAG, "checkGPS");
		// Hidden here because either branch may show a dialog; waitForGPSLocation shows it again
		// while waiting.
		hidePleaseWait();

		LocationManager locationManager = (LocationManager) App.getContext().getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider counts; other location providers being on does not skip the
		// settings dialog.
		boolean state = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (!state) {
			showGPSSettingsDialog();
		} else {
			waitForGPSLocation();
		}
	}

	private LocationService.LocationChangeListener locationChangeListener;

	private void waitForGPSLocation() {
		LogService.d(TAG, "waitForGPSLocation");

		showPleaseWait();

		// Only the first location is used: the callback cancels the timeout and unregisters itself
		// before posting mCurrentCardNumber.
		locationChangeListener = new LocationService.LocationChangeListener() {
			@Override
			public void makeUseOfNewLocation(Location location) {
				GPSTimeoutRunnable.cancel();
				handler.removeCallbacks(GPSTimeoutRunnable);
				LocationService.getInstance().removeListener(this);

				submitNewPaymentMethodWithGps(mCurrentCardNumber);
			}
		};
		// ready() runs before each new post, and cancel() runs when a location arrives or the
		// screen is destroyed.
		GPSTimeoutRunnable.ready();
		LocationService.getInstance().addListener(locationChangeListener);

		// If no location arrives within GPS_TIMEOUT ms, the timeout's action() drops the listener
		// and shows the retry dialog.
		handler.postDelayed(GPSTimeoutRunnable, GPS_TIMEOUT);
	}

	private CancelableRunnable GPSTimeoutRunnable = new CancelableRunnable() {
		@Override
		public void action() {
			// Removed first so a late location cannot post the card while the dialog is open.
			LocationService.getInstance().removeListener(locationChangeListener);

			OnClickCallback gpsSettingsCallback = new OnClickCallback("gps_disabled_dlg_ok_button", TAG) {
				@Override
				public void onClick() {
					super.onClick();
					startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), R.id.GPS_SETTINGS_REQUEST_CODE);
				}
			};

			OnClickCallback retryCallback = new OnClickCallback("gps_not_available_dlg_retry_button", TAG) {
				@Override
				public void onClick() {
					super.onClick();
					// Retry goes back through checkGPS, so a GPS provider turned off meanwhile
					// leads to the settings dialog instead of another wait.
					checkGPS();
				}
			};

			OnClickCallback cancelCallback = new OnClickCallback("gps_not_available_dlg_cancel_button", TAG) {
				@Override
				public void onClick() {
					super.onClick();

					// close activity on cancel
					setResult(RESULT_CANCELED);
					finish();
				}
			};

			show3ButtonDialog(R.string.gps_not_available_dialog_title,
				R.string.gps_not_available_dialog_message,
				R.string.gps_settings,
				gpsSettingsCallback,
				R.string.yes,
				retryCallback,
				R.string.no,
				cancelCallback
			);
		}
	};

	private void showGPSSettingsDialog() {
		// Runs when the GPS provider is off. OK opens the system location settings with
		// GPS_SETTINGS_REQUEST_CODE, and Cancel closes the screen with RESULT_CANCELED.
		track("location_enabled", "status", "false");

		OnClickCallback okCallback = new OnClickCallback("gps_disabled_dlg_ok_button", TAG) {
			@Override
			public void onClick() {
				super.onClick();
				startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), R.id.GPS_SETTINGS_REQUEST_CODE);
			}
		};

		OnClickCallback cancelCallback = new OnClickCallback("gps_disabled_dlg_quit_button", TAG) {
			@Override
			public void onClick() {
				super.onClick();

				// close activity on cancel
				setResult(RESULT_CANCELED);
				finish();
			}
		};

		show2ButtonDialog(R.string.gps_settings_dialog_title,
			R.string.gps_settings_dialog_message,
			R.string.gps_settings,
			okCallback,
			R.string.cancel,
			cancelCallback
		);
	}

	/**
	 * Builds the tracking-name fragment from the program's UI name and id; for example, name "X"
	 * with id 7 gives "X_7".
	 */
	protected String getCardAbbreviation() {
		return mPlcProgram.plc_program_name_in_ui + "_" + mPlcProgram.plc_program_id;
	}
}
