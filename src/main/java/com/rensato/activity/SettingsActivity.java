/*
 * Runs the settings screen: it shows or hides each row from the bound service's login state and
 * app-wide feature flags, and opens the matching sub-screen when a row is tapped. onCreate binds
 * the service, and setupView does nothing until a connection exists. After that, serviceConnected
 * and every onResume rebuild the rows, and a one-shot login listener rebuilds them again when a
 * login finishes. Results from the tip, login and pay-with screens come back through
 * onActivityResult. A tip change is saved through Passengers, and passengersListener reports how
 * that save ended.
 */
package com.rensato.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.rensato.OnClickCallback;
import com.rensato.OnClickListenerNo2Tap;
import com.rensato.impl.App;
import com.rensato.models.Passenger;
import com.rensato.net.Passengers;
import com.rensato.passenger.R;
import com.rensato.utils.CurrencyUtils;
import com.rensato.view.ScreenHeader;
import com.alrolix.FlywheelService;

import java.util.ArrayList;

public class SettingsActivity extends BaseActivity
{
	/**
	 * Result-intent extra set to true only when the user confirms logout, so the caller can tell a
	 * logout apart from a plain close, which also returns RESULT_OK.
	 */
	public static final String IS_LOGOUT_REQUESTED = "IS_LOGOUT_REQUESTED";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings);

		ScreenHeader header = (ScreenHeader) findViewById(R.id.header);
		// The header's back action matches onBackPressed: both report RESULT_OK before closing.
		header.setBackAction(new Runnable()
		{
			public void run()
			{
				setResult(RESULT_OK);
				finish();
			}
		}, TAG);

		// Binding completes later, so the first real build of the rows happens in
		// serviceConnected, not here.
		bindService();
	}

	@Override
	public void onDestroy()
	{
		// The listener is removed only while connected, because flywheelService is dereferenced;
		// unbinding follows so the service is not used afterwards.
		if (isServiceConnected())
			flywheelService.removeLoginListener(mLoginListener);

		unbindService();

		super.onDestroy();
	}

	@Override
	public void serviceConnected()
	{
		// Skipped when isRunning is false; the next onResume then gets the chance to build the
		// rows, since the connection exists by then.
		if (isRunning)
		{
			setupView();

			flywheelService.addLoginListener(mLoginListener);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Rebuilds on every return so row visibility follows login changes made in sub-screens;
		// before the service connects this returns at once.
		setupView();
	}

	/**
	 * Registered in serviceConnected; after a login command completes it unregisters itself, so it
	 * fires at most once per registration, then redraws the rows for the new login state. Login
	 * errors are ignored.
	 */
	FlywheelService.LoginListener mLoginListener = new FlywheelService.LoginListener()
	{
		public void onLoginCmdDone()
		{
			if (isServiceConnected())
				flywheelService.removeLoginListener(mLoginListener);

			setupView();
		}

		public void onLoginCmdError(int responseCode, String errorMessage)
		{
		}
	};

	private void displayLogoutConfirmationDialog()
	{
		// The result and finish come before fullLogout, so the caller receives RESULT_OK with
		// IS_LOGOUT_REQUESTED=true.
		final OnClickCallback logout_callback = new OnClickCallback("logout_dlg_yes_button", TAG)
		{
			public void onClick()
			{
				super.onClick();

				Intent intent = new Intent();
				intent.putExtra(IS_LOGOUT_REQUESTED, true);
				setResult(RESULT_OK, intent);
				finish();

				flywheelService.fullLogout();
			}
		};

		// Cancel runs only the base callback and leaves the screen unchanged.
		final OnClickCallback cancel_callback = new OnClickCallback("logout_dlg_no_button", TAG)
		{
			public void onClick()
			{
				super.onClick();
			}
		};

		show2ButtonDialog(R.string.settings_logout_title,
				R.string.settings_logout_body,
				R.string.settings_logout,
				logout_callback,
				R.string.cancel,
				cancel_callback);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only RESULT_OK results are acted on; a cancelled sub-screen changes nothing here.
		if (resultCode == RESULT_OK)
		{
			// Completing the pay-with screen also closes settings, reporting RESULT_OK to the
			// caller.
			if (requestCode == R.id.PAY_WITH_FLYWHEEL_REQUEST_CODE)
			{
				setResult(RESULT_OK);
				finish();
			}
			else if (requestCode == R.id.TIP_ACTIVITY_REQUEST_CODE)
			{
				// If full login was lost while the tip screen was open, the tip is not saved and
				// settings closes with RESULT_CANCELED.
				if (!isServiceFullyLoggedIn())
				{
					App.showToast(R.string.action_failed,Toast.LENGTH_SHORT);
					setResult(RESULT_CANCELED);
					finish();
					return;
				}

				// -1 marks "no percent returned", and then no wait indicator or request follows.
				// Example: a percent of 15 sets default_tip_percent to 15, tracks "15p" and sends
				// the passenger update.
				int tip_percent = data.getIntExtra("percent", -1);

				Passenger passenger = flywheelService.getPassenger();
				if (tip_percent != -1)
				{
					showPleaseWait(R.string.updating);
					passenger.default_tip_percent = tip_percent;

					track("default_tip_changed", "new_tip_amount", tip_percent + "p");

					Passengers.getInstance().putPassenger(passenger, passengersListener);
				}
			}
			else if (requestCode == R.id.LOGIN_REQUEST_CODE)
			{
				setupView();
			}
		}
	}

	/**
	 * Both outcomes hide the wait indicator shown before putPassenger.
	 */
	Passengers.Listener passengersListener = new Passengers.Listener()
	{
		@Override
		public void onPassengersRequestError(int reqId, int responseCode, String responseMessage)
		{
			hidePleaseWait();
			showErrorResponseCodeNotify(responseCode);
			trackError("settings_passenger_update_result", responseMessage);
		}

		@Override
		public void onPassengersRequestDone(int reqId, Passenger passenger)
		{
			hidePleaseWait();
			track("settings_passenger_update_result");
			App.showToast(R.string.successfully_updated, Toast.LENGTH_SHORT);
		}
	};

	private void setupView()
	{
		if (!isServiceConnected())
			return;

		// Every row flag starts from the full-login state; the tip and invite flags are narrowed
		// further below.
		boolean show_default_tip = isServiceFullyLoggedIn();
		boolean show_invite = isServiceFullyLoggedIn();
		Passenger passenger = flywheelService.getPassenger();
		boolean show_payment = isServiceFullyLoggedIn();
		boolean show_logout = isServiceFullyLoggedIn();
		boolean show_account = isServiceFullyLoggedIn();
		boolean show_feedback = isServiceFullyLoggedIn();

		// When the app context is null these two rows stay hidden.
		final boolean show_pay_with_flywheel = App.applicationContext == null ? false : App.applicationContext.isPayWithFlywheelSupported();
		final boolean show_faredisclosure = App.applicationContext == null ? false : App.applicationContext.isFareDisclosure();

		// In charge-only-service-fee mode the default-tip row is hidden even for a fully logged-in
		// user.
		if (show_default_tip && App.applicationContext != null && App.applicationContext.isChargeOnlyServiceFee())
		{
			show_default_tip = false;
		}

		// Captured as final for the tip row's click handler; it is -1 when the service has no
		// passenger.
		final int defaultTipPercent;
		if(passenger != null){
			defaultTipPercent = passenger.default_tip_percent;
		}else{
			defaultTipPercent = -1;
		}

		// Captured for the invite screen; it is an empty string when there is no passenger.
		final String referralCode;
		if(passenger != null){
			referralCode = passenger.referralCode;
		}else{
			referralCode = "";
		}

		if (show_invite)
		{
			if(App.applicationContext == null)
				show_invite = false;
			else
				show_invite = App.applicationContext.isCreditsEnabled();
		}

		// Each row shares one flag with the divider below it, so a hidden row never leaves a stray
		// divider.
		final View settings_account = findViewById(R.id.settings_account);
		settings_account.setVisibility(show_account ? View.VISIBLE : View.GONE);
		final View settings_divider1 = findViewById(R.id.divider1);
		settings_divider1.setVisibility(show_account ? View.VISIBLE : View.GONE);
		final View settings_payment = findViewById(R.id.settings_payment);
		settings_payment.setVisibility(show_payment ? View.VISIBLE : View.GONE);
		final View settings_divider2 = findViewById(R.id.divider2);
		settings_divider2.setVisibility(show_payment ? View.VISIBLE : View.GONE);
		final View settings_default_tip = findViewById(R.id.settings_default_tip);
		settings_default_tip.setVisibility(show_default_tip ? View.VISIBLE : View.GONE);
		View settings_divider4 = findViewById(R.id.divider4);
		settings_divider4.setVisibility(show_default_tip ? View.VISIBLE : View.GONE);
		final View settings_invite = findViewById(R.id.settings_invite);
		settings_invite.setVisibility(show_invite ? View.VISIBLE : View.GONE);
		final View settings_divider5 = findViewById(R.id.divider5);
		settings_divider5.setVisibility(show_invite ? View.VISIBLE : View.GONE);
		final View settings_feedback = findViewById(R.id.settings_feedback);
		settings_feedback.setVisibility(show_feedback ? View.VISIBLE : View.GONE);
		final View settings_divider6 = findViewById(R.id.divider6);
		settings_divider6.setVisibility(show_feedback ? View.VISIBLE : View.GONE);
		View settings_logout = findViewById(R.id.settings_logout);
		settings_logout.setVisibility(show_logout ? View.VISIBLE : View.GONE);

		// Uses the inverse of the logout flag, so exactly one of the logout row and the
		// login/sign-up group is visible.
		View settings_login_and_sign_up = findViewById(R.id.settings_login_and_sign_up);
		settings_login_and_sign_up.setVisibility(show_logout ? View.GONE : View.VISIBLE);

		// The past-rides row and its divider are always hidden here, although a click handler is
		// still attached to the row below.
		View settings_past_rides = findViewById(R.id.settings_past_rides);
		settings_past_rides.setVisibility(View.GONE);
		View settings_divider8 = findViewById(R.id.divider8);
		settings_divider8.setVisibility(View.GONE);

		View settings_pay_with_flywheel = findViewById(R.id.settings_pay_with_flywheel);
		settings_pay_with_flywheel.setVisibility(show_pay_with_flywheel ? View.VISIBLE : View.GONE);
		View settings_divider9 = findViewById(R.id.divider9);
		settings_divider9.setVisibility(show_pay_with_flywheel ? View.VISIBLE : View.GONE);

		View settings_faredisclosure = findViewById(R.id.settings_fare_disclosure);
		settings_faredisclosure .setVisibility(show_faredisclosure ? View.VISIBLE : View.GONE);
		View settings_divider_faredisclosure = findViewById(R.id.divider_fare_disclosure);
		settings_divider_faredisclosure.setVisibility(show_faredisclosure ? View.VISIBLE : View.GONE);

		setTitle(getString(R.string.settings_title));

		// Handlers are set again on every setupView call and replace the ones from the previous
		// build.
		findViewById(R.id.settings_account).setOnClickListener(new OnClickListenerNo2Tap("account_view", TAG)
		{
			public void onClick(View v)
			{
				super.onClick(v);

				AccountActivity.create(SettingsActivity.this);
			}
		});

		findViewById(R.id.settings_past_rides).setOnClickListener(new OnClickListenerNo2Tap("past_rides_view", TAG)
		{
			public void onClick(View v)
			{
				super.onClick(v);

				RidesListActivity.create(SettingsActivity.this, true);
			}
		});

		// The credit balance is read only when fully logged in and is 0 otherwise. A positive
		// balance is formatted into the payment row's label; zero or a negative value shows the
		// plain label.
		int creditBalance = 0;
		if (isServiceFullyLoggedIn())
			creditBalance = flywheelService.getCreditBalance();

		if (creditBalance > 0)
		{
			String creditAmount = CurrencyUtils.formatAmount(creditBalance, App.applicationContext.getCurrency());
			((TextView) settings_payment)
					.setText(getString(R.string.settings_payment_with_credit, creditAmount));
		}
		else
		{
			((TextView) settings_payment).setText(R.string.settings_payment);
		}

		// The balance seen at build time is what the payment screen receives; a later change
		// appears only after the next setupView.
		final int credit = creditBalance;
		findViewById(R.id.settings_payment).setOnClickListener(new OnClickListenerNo2Tap("payment_view", TAG)
		{
			public void onClick(View v)
			{
				super.onClick(v);

				// An empty list is passed when the app context is null.
				ArrayList plcProgramList = App.applicationContext != null ? App.applicationContext.getPlcPrograms() : new ArrayList<>();
				PaymentSettingsActivity.create(SettingsActivity.this, false, true, credit, true, plcProgramList);
			}
		});

		findViewById(R.id.settings_promo_code).setOnClickListener(new OnClickListenerNo2Tap("promo_code_view", TAG)
		{
			public void onClick(View v)
			{
				super.onClick(v);

				// Checks isServiceLoggedIn rather than the full-login check used for visibility;
				// without a login the user is sent to account creation instead.
				if (isServiceLoggedIn())
					EnterPromoCodeActivity.create(SettingsActivity.this);
				else
					CreateAccountActivity.create(SettingsActivity.this, false);
			}
		});

		 findViewById(R.id.settings_default_tip).setOnClickListener(new OnClickListenerNo2Tap("default_tip_view", TAG)
		{
			public void onClick(View v)
			{
				super.onClick(v);

				track("default_tip_screen_viewed");
				TipActivity.createDefaultTip(SettingsActivity.this, R.id.TIP_ACTIVITY_REQUEST_CODE, defaultTipPercent);
			}
		});

		findViewById(R.id.settings_invite).setOnClickListener(new OnClickListenerNo2Tap("invite_view", TAG)
		{
			public void onClick(View v)
			{
				super.onClick(v);

				track("settings_invite_friends_viewed");
				InviteFriendsActivity.create(SettingsActivity.this, referralCode);
			}
		});

		findViewById(R.id.settings_feedback).setOnClickListener(new OnClickListenerNo2Tap("feedback_view", TAG)
		{
			public void onClick(View v)
			{
				super.onClick(v);

				FeedbackActivity.create(SettingsActivity.this);
			}
		});

		findViewById(R.id.settings_about).setOnClickListener(new OnClickListenerNo2Tap("about_view", TAG)
		{
			public void onClick(View v)
			{
				super.onClick(v);

				AboutActivity.create(SettingsActivity.this);
			}
		});

		findViewById(R.id.settings_login).setOnClickListener(new OnClickListenerNo2Tap("login_view", TAG)
		{
			public void onClick(View v)
			{
				super.onClick(v);

				Intent intent = new Intent(SettingsActivity.this, LoginActivity.class);
				// Started for a result with LOGIN_REQUEST_CODE so that onActivityResult rebuilds
				// the rows after a login.
				SettingsActivity.this.startActivityForResult(intent, R.id.LOGIN_REQUEST_CODE);
			}
		});

		findViewById(R.id.settings_sign_up).setOnClickListener(new OnClickListenerNo2Tap("sign_up_view", TAG)
		{
			public void onClick(View v)
			{
				super.onClick(v);

				CreateAccountActivity.create(SettingsActivity.this, false);
			}
		});

		findViewById(R.id.settings_logout).setOnClickListener(new OnClickListenerNo2Tap("logout_view", TAG)
		{
			public void onClick(View v)
			{
				super.onClick(v);

				displayLogoutConfirmationDialog();
			}
		});

		findViewById(R.id.settings_pay_with_flywheel).setOnClickListener(new OnClickListenerNo2Tap("settings_pay_with_flywheel", TAG)
		{
			public void onClick(View v)
			{
				super.onClick(v);

				// Started for a result so that a successful return closes settings as well.
				PayWithFlywheelActivity.createForResult(SettingsActivity.this, R.id.PAY_WITH_FLYWHEEL_REQUEST_CODE);
			}
		});

		findViewById(R.id.settings_fare_disclosure).setOnClickListener(new OnClickListenerNo2Tap("settings_fare_disclosure", TAG)
		{
			public void onClick(View v)
			{
				super.onClick(v);

				FareDisclosureActivity.create(SettingsActivity.this);
			}
		});

		// Runs after all visibilities are set, so the event lists the rows as shown.
		trackVisibleItems();
	}

	@Override
	public void onBackPressed()
	{
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	/**
	 * Joins the names of the visible rows into one analytics value; for example, with only the
	 * account and about rows visible it yields "settings_account, settings_about".
	 */
	private void trackVisibleItems()
	{
		String options = "";

		options += findViewById(R.id.settings_account).getVisibility() == View.VISIBLE ? "settings_account, " : "";
		options += findViewById(R.id.settings_payment).getVisibility() == View.VISIBLE ? "settings_payment, " : "";
		options += findViewById(R.id.settings_default_tip).getVisibility() == View.VISIBLE ? "settings_default_tip, " : "";
		options += findViewById(R.id.settings_invite).getVisibility() == View.VISIBLE ? "settings_invite, " : "";
		options += findViewById(R.id.settings_feedback).getVisibility() == View.VISIBLE ? "settings_feedback, " : "";
		options += findViewById(R.id.settings_logout).getVisibility() == View.VISIBLE ? "settings_logout, " : "";
		options += findViewById(R.id.settings_login_and_sign_up).getVisibility() == View.VISIBLE ? "settings_login_and_sign_up, " : "";
		options += findViewById(R.id.settings_past_rides).getVisibility() == View.VISIBLE ? "settings_past_rides, " : "";
		options += findViewById(R.id.settings_pay_with_flywheel).getVisibility() == View.VISIBLE ? "settings_pay_with_flywheel, " : "";
		options += findViewById(R.id.settings_fare_disclosure).getVisibility() == View.VISIBLE ? "settings_fare_disclosure, " : "";
		options += findViewById(R.id.settings_login).getVisibility() == View.VISIBLE ? "settings_login, " : "";
		options += findViewById(R.id.settings_sign_up).getVisibility() == View.VISIBLE ? "settings_sign_up, " : "";
		options += findViewById(R.id.settings_past_rides).getVisibility() == View.VISIBLE ? "settings_past_rides" : "";
		options += findViewById(R.id.settings_about).getVisibility() == View.VISIBLE ? "settings_about" : "";

		track("settings_enabled_options", "options", options);
	}
}
