/*
 * Shows the end-of-ride payment screen: the invoice total, the included tip, a driver rating with
 * optional feedback, and the states of a payment that is pending, processing, failed or completed.
 * The current ride reaches the screen through serviceConnected, rideUpdate callbacks and
 * STATUS_UPDATE messages on the handler, and each route stores it in mRide and redraws through
 * displayInvoiceAndTipOptions. User actions send tip, status or payment-method updates to the
 * server, and their listeners write the result back into mRide and the session. The Done button
 * either posts the rating and closes the screen, or moves a pending payment to processing and
 * finishes later once the success overlay has run. Closing the screen clears the session ride and
 * keeps only the pickup screen alive.
 */
package com.rensato.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.rensato.OnClickCallback;
import com.rensato.OnClickListenerNo2Tap;
import com.rensato.UI;
import com.rensato.impl.Account;
import com.rensato.impl.ActivityController;
import com.rensato.impl.App;
import com.rensato.impl.LogService;
import com.rensato.impl.ResponseErrorNotifier;
import com.rensato.impl.SessionService;
import com.rensato.models.ApplicationContext;
import com.rensato.models.Invoice;
import com.rensato.models.Passenger;
import com.rensato.models.PaymentType;
import com.rensato.models.Ride;
import com.rensato.net.Passengers;
import com.rensato.net.PaymentMethods;
import com.rensato.net.Rating;
import com.rensato.net.Rides;
import com.rensato.passenger.R;
import com.rensato.utils.CurrencyUtils;
import com.rensato.utils.glide_lottie.LottieAwareTarget;
import com.rensato.view.CustomDoneButtonEditText;
import com.alrolix.FlywheelService;

import java.util.ArrayList;

public class PaymentSuccessfulActivity extends BaseActivity implements ActivityController.RideUpdateListener {

	/**
	 * Starts the screen with no extras; it reads its ride from the session once the service is
	 * bound, not from the intent.
	 */
	public static void create(Context context) {
		Intent intent = new Intent(context, PaymentSuccessfulActivity.class);
		tryStartActivity(context, intent, PaymentSuccessfulActivity.class);
	}

	/**
	 * Teardown runs before super.finish(): the ride is dropped from the service's schedule, every
	 * other screen except pickup is closed, the static overlay flag is reset so the next ride can
	 * show it, and the session ride is cleared.
	 */
	@Override
	public void finish() {
		if (mRide != null) {
			FlywheelService.getInstance().removeScheduledRide(mRide);
		}
		// This runs before the session ride is cleared, and it may start a new pickup screen so
		// one still exists once this screen is gone.
		finishChildActivities();

		PaymentSuccessfulActivity.paymentSuccessfulHudWasShown = false;

        ActivityController.removeListener(this);
        SessionService.getInstance().clearRide();

        super.finish();
    }

	/**
	 * Builds the views in an idle state, with tip and details hidden and the feedback box gone;
	 * nothing ride-specific is drawn until serviceConnected supplies the ride.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.payment_successful);

        // Binding is asynchronous; mRide and mPassenger stay null until serviceConnected runs.
        bindService();

        mTotalViewGroup = findViewById(R.id.payment_successful_overview_total_viewgroup);
        mTotalText = (TextView)findViewById(R.id.payment_successful_overview_total_text);

        Button done =(Button)findViewById(R.id.payment_successful_overview_done);
		done.setOnClickListener(new OnClickListenerNo2Tap("done_button", TAG) {
			@Override
			public void onClick(View v) {
				super.onClick(v);
				done(); }
		});

        mDriverRatingBar = (RatingBar)findViewById(R.id.driver_rating_bar);
		// The first rating change shows the feedback box. done() treats that visibility as the
		// sign that the user rated, so a screen left unrated posts no rating.
		mDriverRatingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				mDriverFeedback.setVisibility(View.VISIBLE);
				TextView textView = ((TextView)findViewById(R.id.payment_successful_overview_see_you));
				textView.setVisibility(View.GONE);
				track("change_rating_view");
			}
		});
        mDriverFeedback = (CustomDoneButtonEditText)findViewById(R.id.driver_feedback);
		// Gone at start; only onRatingChanged makes it visible.
		mDriverFeedback.setVisibility(View.GONE);
		mDriverFeedback.setListener(new CustomDoneButtonEditText.Listener() {
			@Override
			public void onCustomDoneTextDone() {
				hideKeyboard();
			}
		});

		mDriverFeedback.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					//Scroll to bottom after keyboard is being shown
					UI.invokeLater(new Runnable() {
						public void run() {
							ScrollView scrollFrame = (ScrollView) findViewById(R.id.payment_successful_scroll_container);
							scrollFrame.scrollTo(0, scrollFrame.getBottom());
						}
					}, 300);
				}

			}
		});
        // This needs mTotalViewGroup, so it must stay below the line that looks that view up.
        allowViewDetails(false);

        showTip(false);

        setTitle(getString(R.string.app_name) + ": " + getString(R.string.payment_successful_title));
        ActivityController.addRideUpdateListener(this);

		ApplicationContext.Experience experience = App.applicationContext.getAvailableExperience();
		// The promotional image loads only when an experience with a non-empty URL exists.
		if (experience != null && !TextUtils.isEmpty(experience.trip_complete_image_url)) {
			final ImageView experienceView = (ImageView)findViewById(R.id.experience_splash);
			Glide.with(this).load(experience.trip_complete_image_url)
					.listener(new RequestListener<Drawable>() {
						@Override
						public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
							// The image view stays hidden unless Glide delivers the resource;
							// returning false lets the target receive it as normal, and a failed
							// load leaves the view hidden.
							experienceView.setVisibility(View.VISIBLE);
							return false;
						}

						@Override
						public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
							return false;
						}
					}).into(new LottieAwareTarget(experienceView));
		}
    }

	/**
	 * Pending handler work, including the contact-support timer and the overlay dismissal, is
	 * dropped before the handler is set to null.
	 */
	@Override
    public void onDestroy() {
        ActivityController.removeListener(this);
		if (paymentSuccessfulHandler != null) {
			paymentSuccessfulHandler.removeCallbacksAndMessages(null);
			paymentSuccessfulHandler = null;
		}
        unbindService();

		super.onDestroy();


		// After teardown a passenger refresh is still sent, so credit fields on the service's
		// passenger are updated for the next screen.
		if (mPassenger == null && isServiceFullyLoggedIn()) {
			mPassenger = flywheelService.getPassenger();
		}
        if (mPassenger != null) {
			Passengers.getInstance().getPassenger(mPassenger.id, mPassengerListener);
		}
    }

    //Service callback override
	@Override
    public void serviceConnected()
    {
        // The session is the source of the ride here; rideUpdate then finishes the screen if it is
        // null, or draws it.
        mRide = SessionService.getInstance().getRide();
		mPassenger = flywheelService.getPassenger();

        rideUpdate(mRide);
        if (mPassenger != null) {
			Passengers.getInstance().getPassenger(mPassenger.id, mPassengerListener);
		}
    }

	/**
	 * Every back key event is consumed, both press and release, so the user leaves only through
	 * Done or the payment flows.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			return true;
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogService.d(TAG, "onActivityResult: request:" + requestCode + " result:" + resultCode);

		// Results that arrive after the ride was cleared are ignored.
		if (mRide == null) {
			return;
		}

		if (resultCode == RESULT_OK) {
			if (requestCode == R.id.RECEIPT_ACTIVITY_REQUEST_CODE) {
				// The receipt screen can turn off tip changes here; a missing extra defaults to
				// true and leaves the current state alone.
				boolean showTip = data.getBooleanExtra("ReceiptActivity_showTip", true);
				if (!showTip) {
					allowChangeTip(false);
				}
			} else if (requestCode == R.id.TIP_ACTIVITY_REQUEST_CODE) {
				// -1 is the "not sent" marker: a percent tip wins, and otherwise the cents extra
				// is sent as a fixed amount in usd.
				int percent = data.getIntExtra("percent", -1);
				int cents = data.getIntExtra("cents", -1);
				Ride.Gratuity gratuity;
				if (percent != -1) {
					gratuity = new Ride.Gratuity("percent", "", percent);
					track("tip_changed_percent", "percent", percent + "p");
				} else {
					gratuity = new Ride.Gratuity("cents", "usd", cents);
					track("tip_changed_amount","cents", cents + "c");
				}
				tryToSetGratuity(gratuity);
			} else if (requestCode == R.id.PAYMENT_SETTINGS_REQUEST_CODE || requestCode == R.id.ADD_PAYMENT_REQUEST_CODE) {
				// The processing wait is shown for both payment screens. With a result intent,
				// mChangingPaymentMethod is set so the payment-failed dialog does not reappear
				// while the new method is being saved.
				startProcessingPayment();

				if (data != null) {
					mChangingPaymentMethod = true;
					Rides.getInstance().putRidePaymentMethodUpdate(mRide.id, SessionService.getInstance().getRidePaymentMethod(), mPaymentUpdateListener);
					LogService.d(TAG, "onActivityResult: changingPaymentMethod");
				}
			}
		} else if (resultCode == RESULT_CANCELED) {
			// On cancel the ride goes back to payment_pending locally and polling resumes, so the
			// user can confirm again or reach the failure flow once more.
			if (requestCode == R.id.PAYMENT_SETTINGS_REQUEST_CODE || requestCode == R.id.ADD_PAYMENT_REQUEST_CODE) {
				mChangingPaymentMethod = false;

				mRide.status = "payment_pending";
				SessionService.getInstance().scheduledRidePoll(mRide);
			}
		}
	}

	@Override
	public void onFinishAnimation() {
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * Null finishes the screen. Otherwise it redraws only while the service is connected and the
	 * ride is in one of the five end-of-ride states; any other status just updates mRide.
	 */
	@Override
	public void rideUpdate(Ride ride) {
		LogService.d(TAG, "rideUpdate: " + ride);
		mRide = ride;

		if (mRide == null) {
			finish();
			return;
		}
		if (isServiceConnected() &&
				(mRide.isPaymentPending() || mRide.isWaitingForPaymentInstrument() || mRide.isProcessingPayment() ||
				   mRide.isCompleted() || mRide.isFailed())) {
			if (mPassenger == null) {
				mPassenger = flywheelService.getPassenger();
			}
			displayInvoiceAndTipOptions();
		}
	}

	/**
	 * Draws the screen from mRide.invoice in three steps: tip and details for the payment type,
	 * then the total label and a dialog or overlay chosen by ride status, then the total amount
	 * unless payment is still processing.
	 */
	private void displayInvoiceAndTipOptions() {
		if (mRide == null || mRide.invoice == null) {
			return;
		}
		Invoice invoice = mRide.invoice;

		// A service-fee-only ride hides the tip and details and later shows just the service fee
		// as its total.
		boolean flywheelPayment = false;
		if (mRide.mRidePaymentType == PaymentType.PAYMENT_TYPE_SERVICE_FEE_ONLY) {
			flywheelPayment = true;
		}
		int transportationFare = invoice.getBaseFare("transportation");
		int gratuityFloor = transportationFare;
		// The floor only guards the division below; a zero fare divides by 1.
		if (gratuityFloor == 0) {
			gratuityFloor = 1;
		}
		boolean allowChangeTip = false;
		if (!flywheelPayment) {
			allowViewDetails(true);
			showTip(true);
			int gratuityCost = 0;
			// The tip amount is shown only for a guaranteed tip or when every invoice item is
			// charged; tip changes are allowed only in the second case.
			if (mRide.isGuaranteedTip()) {
				gratuityCost = invoice.getTotalAmount("gratuity");
			} else if (invoice.isAllItemsBeCharged()) {
				allowChangeTip = true;
				gratuityCost = invoice.getTotalAmount("gratuity");
			}
			// Rounds half up against the fare, e.g. fare 2000 and tip 333 give (33300 + 1000) /
			// 2000 = 17, so 17% for 16.65%; with a zero fare, a 0 tip gives 0%.
			int tipPercentage = (gratuityCost * 100 + (transportationFare / 2)) / gratuityFloor;
			String percentage = String.format("%d%%", tipPercentage);
			TextView includesTip = (TextView)findViewById(R.id.payment_successful_includes_tip);
			includesTip.setText(getString(R.string.payment_successful_includes_tip, percentage));

			TextView tipCostText = (TextView)findViewById(R.id.payment_successful_tip_amount);
			tipCostText.setText(" (" + CurrencyUtils.formatAmount(gratuityCost, App.applicationContext.getCurrency()) + ")");
		} else {
			showTip(false);
			allowViewDetails(false);
		}

		// The pending net fare is the default; only the paid branch below switches to netFare.
		int totalAmount = invoice.pendingNetFare;

		// A pending payment is the only state where tip changes may be enabled; the label names
		// credits when the passenger has a positive credit balance.
		if (mRide.isPaymentPending()) {
			int creditBalance = 0;
			if (FlywheelService.getInstance() != null) {
				creditBalance = FlywheelService.getInstance().getCreditBalance();
			}
			mTotalText.setText(creditBalance > 0 ? getString(R.string.payment_successful_total_after_credits) : getString(R.string.payment_successful_total));

			allowChangeTip(allowChangeTip);

		} else {
			allowChangeTip(false);

			if (mRide.isProcessingPayment()) {
				startProcessingPayment();
			} else if (mRide.isWaitingForPaymentInstrument()) {
				// While a new payment method is being saved, a waiting-for-instrument status shows
				// no dialog, so the user is not sent to the payment screens twice.
				if (!mChangingPaymentMethod) {
					hidePleaseWait();
					show1ButtonDialog(R.string.notifications_payment_failed_title, R.string.notifications_payment_failed_body, R.string.ok,
							new OnClickCallback("payment_failed_dlg_ok_button", TAG) {
								@Override
								public void onClick() {
									super.onClick();

									onPaymentFail();
								}
							});
				}
			} else {
				hidePleaseWait();
				// Completed and failed rides end up here and show the final net fare; only a
				// completed ride triggers the success overlay.
				totalAmount = invoice.netFare;
				mTotalText.setText(mRide.invoice.creditBalanceApplied()
						? getString(R.string.payment_successful_total_after_credits)
						: getString(R.string.payment_successful_total_paid));
				if (mRide.isCompleted()) {
					showPaymentSuccessfulHUD();
				}
				// For a cash ride, the total rows are replaced by the no-payment holder.
				if (mRide.mRidePaymentType == PaymentType.PAYMENT_TYPE_CASH) {
					showTip(false);
					findViewById(R.id.payment_successful_overview_total).setVisibility(View.GONE);
					findViewById(R.id.payment_successful_overview_total_container).setVisibility(View.GONE);
					findViewById(R.id.payment_successful_no_payment_holder).setVisibility(View.VISIBLE);
				}
			}
		}

		// No total is written while payment is processing, so the last drawn amount stays under
		// the wait dialog.
		if (!mRide.isProcessingPayment()) {
			TextView total = (TextView) findViewById(R.id.payment_successful_overview_total);


			if (flywheelPayment) {
				int flywheelFare = invoice.getTotalAmount("flywheel_service_fee");
				total.setText(CurrencyUtils.formatAmount(flywheelFare, App.applicationContext.getCurrency()));
			} else {
				if (invoice.isAllItemsNotCharged()) {
					total.setText(CurrencyUtils.formatAmount(0, App.applicationContext.getCurrency()));
				} else {
					// A non-positive amount shows the "free" string; an invoice with no charged
					// items always shows a formatted zero.
					total.setText(totalAmount > 0 ? CurrencyUtils.formatAmount(totalAmount, App.applicationContext.getCurrency()) : getString(R.string.free));
				}
			}
		}
	}

	/**
	 * Off uses INVISIBLE, not GONE, so the layout keeps its size; the total row's click listener
	 * is removed so the receipt cannot be opened.
	 */
	private void allowViewDetails(boolean yes) {
		TextView textView = (TextView) findViewById(R.id.payment_successful_view_details);
		if (yes) {
			textView.setVisibility(View.VISIBLE);
			mTotalViewGroup.setOnClickListener(new OnClickListenerNo2Tap("show_details_button", TAG) {
				@Override
				public void onClick(View v) {
					super.onClick(v);
					ReceiptActivity.create(PaymentSuccessfulActivity.this, false);
				}
			});
			UI.applyTouchWithTextView(mTotalViewGroup, textView);
		} else {
			textView.setVisibility(View.INVISIBLE);
			mTotalViewGroup.setOnClickListener(null);
		}
	}

	private void showTip(boolean yes) {
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.payment_successful_change_tip_layout);
		if (yes) {
			layout.setVisibility(View.VISIBLE);
		} else {
			layout.setVisibility(View.GONE);
		}
	}

	/**
	 * On, the tip row opens the tip screen with the transportation fare and the current gratuity.
	 * Off leaves the old listener attached but makes the row unclickable.
	 */
	private void allowChangeTip(boolean yes) {
		RelativeLayout layout = (RelativeLayout)findViewById(R.id.payment_successful_change_tip_layout);
		TextView textView = (TextView) findViewById(R.id.payment_successful_change_tip);
		if (yes) {
			textView.setVisibility(View.VISIBLE);
			layout.setOnClickListener(new OnClickListenerNo2Tap("change_tip_view", TAG) {
				@Override
				public void onClick(View v) {
					super.onClick(v);
					LogService.d(TAG, "tip change text touched");

					int totalFare = mRide.invoice.getBaseFare("transportation");
					// The fourth argument is true when the current gratuity is a fixed amount
					// rather than a percent; the result comes back under
					// TIP_ACTIVITY_REQUEST_CODE.
					TipActivity.createRideTip(PaymentSuccessfulActivity.this, R.id.TIP_ACTIVITY_REQUEST_CODE, totalFare, mRide.gratuity.amount, !mRide.gratuity.isPercent(), true);
					track("tip_screen_off_trip_resolution_viewed");
				}
			});
			UI.applyTouchWithTextView(layout, textView);
		} else {
			textView.setVisibility(View.GONE);
			layout.setClickable(false);
		}
	}

	/**
	 * The overlay shows at most once per finished ride, because the static flag survives new
	 * instances of this screen until finish() resets it, and only while the activity is running.
	 */
	private void showPaymentSuccessfulHUD() {
		hidePleaseWait();
		if (!PaymentSuccessfulActivity.paymentSuccessfulHudWasShown && isRunning) {
			PaymentSuccessfulActivity.paymentSuccessfulHudWasShown = true;
			final ViewGroup paymentSuccess = (ViewGroup) findViewById(R.id.successful_payment_layout);
			paymentSuccess.setVisibility(View.VISIBLE);
			// After 1500 ms the overlay hides. If Done was pressed while payment was pending,
			// done() runs again and now finishes the screen, since the ride is completed.
			paymentSuccessfulHandler.postDelayed(new Runnable() {
				public void run() {
					paymentSuccess.setVisibility(View.GONE);
					if (doDoneOnPaymentSuccessful) {
						done();
					}
				}
			}, 1500);
		}


	}

	/**
	 * The wait dialog stays up until mUpdateGratuityListener hides it on success or failure.
	 */
	private void tryToSetGratuity(Ride.Gratuity gratuity) {
		if (mRide == null) {
			return;
		}

		showPleaseWait(R.string.updating);
		Rides.getInstance().putRideGratuityUpdate(mRide.id, gratuity, mUpdateGratuityListener);
	}

	/**
	 * Static, so it is shared by every instance of this screen.
	 */
	static private boolean paymentSuccessfulHudWasShown = false;
	private CustomDoneButtonEditText mDriverFeedback;
	private RatingBar mDriverRatingBar;
	private Ride mRide;
	private View mTotalViewGroup;
	private TextView mTotalText;
	private Passenger mPassenger;
	/**
	 * Set only when Done moves a pending payment to processing; it makes the overlay call done()
	 * again and keeps that second call from posting the rating again.
	 */
	private boolean doDoneOnPaymentSuccessful = false;

	public static final int STATUS_UPDATE = 0;
	/**
	 * Handles STATUS_UPDATE messages and also carries the contact-support timer and the overlay
	 * dismissal. onDestroy sets it to null.
	 */
	public Handler paymentSuccessfulHandler = new PaymentSuccessfulHandler();
	class PaymentSuccessfulHandler extends Handler {
		@Override
		public void handleMessage(Message inputMessage) {
			// Each message reloads the ride from the session, so the screen follows the latest
			// stored state rather than mRide.
			mRide = SessionService.getInstance().getRide();

			if (mRide == null) {
				finish();
				return;
			}

			switch (inputMessage.what) {
				case STATUS_UPDATE:
					// A processing ride is redrawn only while no wait dialog is up, since
					// redrawing would only show that dialog again.
					if (mRide.isProcessingPayment() && !isPleaseWaitShown()) {
						displayInvoiceAndTipOptions();
					} else if (mRide.isCompleted()) {
						displayInvoiceAndTipOptions();
					} else if (mRide.isWaitingForPaymentInstrument()) {
						displayInvoiceAndTipOptions();
					}

					break;
			}
		}
	}

	/**
	 * Its behavior depends on ride status: completed or failed finishes the screen, and pending
	 * starts processing. Any other status does nothing.
	 */
	private void done() {
		if (mRide == null) { return; }

		int userRating = 0;

		if (mDriverFeedback.getVisibility() == View.VISIBLE) {
			// Rounds the bar value to the nearest star, e.g. 3.5 becomes 4 and 2.4 becomes 2; an
			// unrated screen keeps 0.
			userRating = (int) (mDriverRatingBar.getRating() + 0.5);
			String driverComment = mDriverFeedback.getText().toString();
			// A done() run again by the success overlay finds the rating already posted.
			if (!doDoneOnPaymentSuccessful && mRide.hail != null && mRide.hail.driver != null && mRide.hail.driver.vehicle != null) {
				track("payment_successful_driver_feedback", ("rating"), userRating);
				Rating.getInstance().postRating(mRide.hail.driver.vehicle.fleet_id, mRide.id, mRide.hail.driver.id, userRating, driverComment, null);
			}
		}

		// After finish(), the thank-you toast shows only if feedback text was typed. The rounded
		// rating then decides the invite-friends prompt.
		if (mRide.isCompleted()) {
			finish();
			if (mDriverFeedback.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(mDriverFeedback.getText().toString())) {
				App.showToast(R.string.payment_successful_feedback_thank_you, Toast.LENGTH_SHORT);
			}
			showInviteFriends(userRating);
		} else if (mRide.isPaymentPending()) {
			// The status is changed locally before the request, so the redraw below goes through
			// the processing branch and shows the wait dialog and its 15 s timer.
			mRide.status = "processing_payment";
			doDoneOnPaymentSuccessful = true;

			if (alertDialog != null) {
				alertDialog.dismiss();
				alertDialog = null;
			}
			displayInvoiceAndTipOptions();
			// The response is handled in mProcessingPaymentListener; completion is shown later
			// through ride updates or handler messages.
			Rides.getInstance().putRideUpdate(mRide.id, "processing_payment", null, null, mProcessingPaymentListener);
		} else if (mRide.isFailed()) {
			finish();
		}
	}

	/**
	 * The session's payment method is marked as declined, then the user is sent to add a card if
	 * none is valid, or to choose another method; both return through onActivityResult.
	 */
	private void onPaymentFail() {
		LogService.d(TAG, "onPaymentFail");
		track("invalid_card_alert_viewed_in_trip_in_resolution");
		PaymentMethods.declinedPaymentMethod(SessionService.getInstance().getRidePaymentMethod());

		if (!PaymentMethods.hasCCardValidPaymentMethod()) {
			AddPaymentMethodActivity.createForResult(PaymentSuccessfulActivity.this, R.id.ADD_PAYMENT_REQUEST_CODE, false, true);
		} else {
			PaymentSettingsActivity.createForResult(PaymentSuccessfulActivity.this, R.id.PAYMENT_SETTINGS_REQUEST_CODE, true, true, true, new ArrayList<>());
		}
	}

	/**
	 * True from picking a new payment method until the update request answers; it suppresses the
	 * payment-failed dialog.
	 */
	private boolean mChangingPaymentMethod = false;
	Passengers.Listener mPassengerListener = new Passengers.Listener() {

		@Override
		public void onPassengersRequestError(int requestId, int errorCode, String responseBodyErrorMessage) {
			PaymentSuccessfulActivity.this.trackError("payment_successful_screen_passenger_request", responseBodyErrorMessage);
		}

		@Override
		public void onPassengersRequestDone(int requestId, Passenger response) {
			PaymentSuccessfulActivity.this.track("payment_successful_screen_passenger_request");
			// The refreshed credit fields are copied onto the service's passenger object only
			// while logged in; otherwise the response is dropped.
			if (isServiceFullyLoggedIn()) {
				Passenger passenger = flywheelService.getPassenger();
				passenger.creditBalance = response.creditBalance;
				passenger.creditsSinceLastSession = response.creditsSinceLastSession;
			}
		}
	};
	Rides.Listener mProcessingPaymentListener = new Rides.Listener() {
		@Override
		public void onRideRequestError(int requestId, int errorCode, String responseBodyErrorMessage) {
			PaymentSuccessfulActivity.this.trackError("payment_successful_screen_payment_status", responseBodyErrorMessage);
			if (responseBodyErrorMessage != null) {
				boolean invalidStatus = responseBodyErrorMessage.contains(getResources().getString(R.string.ride_status_invalid));
				boolean terminalStatus = responseBodyErrorMessage.contains(getResources().getString(R.string.ride_status_terminal));
				// Only a 400 whose message names an invalid or terminal ride status closes the
				// screen; other errors leave the wait dialog and its timer in place.
				if (errorCode == 400 && (invalidStatus || terminalStatus)) {
					hidePleaseWait();
					finish();
				}
			}
		}

		@Override
		public void onRideRequestDone(int requestId, Ride response) {
			PaymentSuccessfulActivity.this.track("payment_successful_screen_payment_status");
			// Stores the server's ride without redrawing the screen.
			mRide = response;
		}
	};

	Rides.Listener mPaymentUpdateListener = new Rides.Listener() {
		@Override
		public void onRideRequestError(int requestId, int errorCode, String responseBodyErrorMessage) {
			PaymentSuccessfulActivity.this.trackError("payment_successful_update_payment", responseBodyErrorMessage);
			mChangingPaymentMethod = false;
			// The listener is kept in a local because inside the dialog callback "this" would be
			// the callback; the retry resends the same request to this listener.
			final Rides.Listener listener = this;
			show1ButtonDialog(null, App.getContext().getString(ResponseErrorNotifier.getErrorResponseCodeId(errorCode)),
					getString(R.string.try_again),
					new OnClickCallback("update_payment_method_failed_dlg_try_again_button", TAG) {
						@Override
						public void onClick() {
							super.onClick();

							// The retry sets the flag and shows the wait again before sending,
							// matching the first attempt in onActivityResult.
							mChangingPaymentMethod = true;
							startProcessingPayment();
							Rides.getInstance().putRidePaymentMethodUpdate(mRide.id, SessionService.getInstance().getRidePaymentMethod(), listener);
						}
					});
		}

		@Override
		public void onRideRequestDone(int requestId, Ride response) {
			PaymentSuccessfulActivity.this.track("payment_successful_update_payment");
			mChangingPaymentMethod = false;

			// The status is forced back to payment_pending so polling resumes and the user must
			// confirm payment again with the new method. The session compares it with its stored
			// ride before the poll stores it, so the change reaches this screen, and the processing
			// wait ends.
			response.status = "payment_pending";
			SessionService.getInstance().rideUpdated(response);
			SessionService.getInstance().scheduledRidePoll(response);
			hidePleaseWait();
		}
	};

	/**
	 * Ratings 0, 4 and 5 may show the invite screen, 0 meaning unrated. Ratings 1 to 3 only defer
	 * the prompt to a later ride.
	 */
	private void showInviteFriends(int userRating) {
		if (userRating == 0 || userRating == 4 || userRating == 5) {
			if (Account.getInstance().showInviteFriendsAfterRide() && App.applicationContext.isCreditsEnabled()) {
				if (mPassenger == null && isServiceFullyLoggedIn()) {
					mPassenger = flywheelService.getPassenger();
				}

                if (mPassenger != null && mPassenger.referralCode != null) {
					// Needs both a passenger and a referral code; otherwise nothing is shown even
					// when the account and credits allow it.
					InviteFriendsActivity.create(this, false, getString(R.string.invite_friends_header_save_money), getString(R.string.done), mPassenger.referralCode);
				}


			}
		} else {
			Account.getInstance().showInviteFriendsNextTimeAfterRide();
		}

	}

	Rides.Listener mUpdateGratuityListener = new Rides.Listener() {
	    public void onRideRequestError(int requestId, int errorCode, String responseBodyErrorMessage) {
			PaymentSuccessfulActivity.this.trackError("payment_successful_update_gratuity", responseBodyErrorMessage);

			boolean illegalStatus = (responseBodyErrorMessage != null && responseBodyErrorMessage.contains(getResources().getString(R.string.ride_status_illegal)));
            // The dialog body names the illegal-status case only when the code is 400 and the
            // message has the illegal-status text.
            boolean illegalStatusError = errorCode == 400 && responseBodyErrorMessage != null && illegalStatus;
            hidePleaseWait();

			show1ButtonDialog(getString(R.string.update_tip_failed_title),
					illegalStatusError ? getString(R.string.update_tip_failed_body_illegal_status) : getString(R.string.update_tip_failed_body_other),
					getString(R.string.ok), null);

			PaymentSuccessfulActivity.this.track("unable_to_change_tip_alert_viewed");

			// The tip row is switched off only for an illegal-status error, so other failures can
			// be retried.
			if (illegalStatusError) {
				allowChangeTip(false);
			}

			// A "completed" message marks the ride completed locally, so the next Done finishes
			// the screen.
			if (responseBodyErrorMessage != null && responseBodyErrorMessage.contains(getResources().getString(R.string.ride_status_completed))) {
				mRide.status = "completed";
			}
	    }

        // The server's ride replaces mRide, is redrawn, and is then pushed to the session, so
        // later handler messages read the new gratuity.
        public void onRideRequestDone(int requestId, Ride response) {
			mRide = response;
			PaymentSuccessfulActivity.this.track("payment_successful_update_gratuity");

			displayInvoiceAndTipOptions();
            SessionService.getInstance().rideUpdated(mRide);
			hidePleaseWait();
            App.showToast(R.string.successfully_updated, Toast.LENGTH_SHORT);
        }
    };

	/**
	 * Closes every other screen of both base types except pickup and this one, and starts a pickup
	 * screen if none exists.
	 */
	private void finishChildActivities() {
		BaseActivity.finishAllExcept(PickupLocationActivity.class, PaymentSuccessfulActivity.class);
		BaseFragmentActivity.finishAllExcept(PickupLocationActivity.class, PaymentSuccessfulActivity.class);

		PickupLocationActivity pickupLocationActivty = ((PickupLocationActivity) BaseFragmentActivity.getInstanceOf(PickupLocationActivity.class));
		if (pickupLocationActivty == null) {
			PickupLocationActivity.create(this);
		}
	}

	/**
	 * Works out which message the shared wait dialog shows by comparing its text with the string
	 * resource.
	 */
	private boolean isProcessingPaymentDisplayed() {
		if (isPleaseWaitShown() && ((TextView)pleaseWaitDialog.findViewById(R.id.content)).getText().toString().equals(getString(R.string.map_status_processing_payment))) {
			return true;
		}
		return false;
	}

	private boolean isProcessingPaymentContactSupportDisplayed() {
		if (isPleaseWaitShown() && ((TextView)pleaseWaitDialog.findViewById(R.id.content)).getText().toString().equals(getString(R.string.processing_payment_contact_support))) {
			return true;
		}
		return false;
	}

	/**
	 * Does nothing if either processing message is already showing, so repeated calls do not
	 * restart the 15 s countdown.
	 */
	private void startProcessingPayment() {
		if (!isProcessingPaymentDisplayed() && !isProcessingPaymentContactSupportDisplayed()) {
			// Any earlier timer is removed before posting, so only one contact-support switch is
			// pending.
			paymentSuccessfulHandler.removeCallbacks(contactSupportRunnable);
			showPleaseWait(R.string.map_status_processing_payment);
			paymentSuccessfulHandler.postDelayed(contactSupportRunnable, 15000);
		}
	}

	/**
	 * Runs 15 s after the processing wait starts. It swaps in the contact-support message only if
	 * the plain processing message is still showing.
	 */
	private final Runnable contactSupportRunnable = new Runnable() {
		public void run() {
			//modify pleaseWait dialog, if it is displayed
			if (isProcessingPaymentDisplayed()) {
				showPleaseWait(R.string.processing_payment_contact_support, 0, -1L);
			}
		}
	};

}
