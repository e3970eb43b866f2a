/*
 * Shows a ride in progress: driver and vehicle details, an upfront fare, a tip change control, a
 * share-ETA button and a cancel action, all fed from the ride held by SessionService. onCreate
 * leaves at once when there is no session ride; otherwise it wires the views and registers for
 * ride updates with ActivityController and location updates with LocationService. onStart replays
 * the session ride through rideUpdate, which routes by ride status to the payment screen, the
 * pickup screen or a failure dialog and then refreshes the driver and fare views. Tip results come
 * back through onActivityResult and go to the server in tryToSetGratuity, while cancellation runs
 * through confirmCancel and cancelRideListener.
 */
package com.rensato.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rensato.OnClickCallback;
import com.rensato.OnClickListenerNo2Tap;
import com.rensato.UI;
import com.rensato.impl.Account;
import com.rensato.impl.ActivityController;
import com.rensato.impl.App;
import com.rensato.impl.LocationService;
import com.rensato.impl.LogService;
import com.rensato.impl.SessionService;
import com.rensato.models.ApplicationContext;
import com.rensato.models.ErrorResponse;
import com.rensato.models.PaymentMethod;
import com.rensato.models.Place;
import com.rensato.models.PaymentType;
import com.rensato.models.Ride;
import com.rensato.net.ETAProvider;
import com.rensato.net.Rides;
import com.rensato.passenger.R;
import com.rensato.utils.CurrencyUtils;
import com.rensato.view.ScreenHeader;
import com.google.gson.Gson;

public class TripInProgressActivity extends BaseActivity implements ActivityController.RideUpdateListener, LocationService.LocationChangeListener {

	/**
	 * Tip shown on the change label and passed to TipActivity; seeded from the session in onCreate
	 * and replaced only after the server accepts a new tip.
	 */
	Ride.Gratuity currentGratuity = null;
	/**
	 * Written by makeUseOfNewLocation on each location change.
	 */
	Location currentLocation;

    /**
     * Taken from the intent extra and used as the ride id in the gratuity update request.
     */
    private String rideID;

	private TextView tripTip;
    private ScreenHeader header;

	/**
	 * Without a driver extra, onCreate falls back to the driver of the session ride.
	 */
	public static void create(Context context, String rideID) {
		create(context, rideID, null);
	}
	
	/**
	 * The driver is added as an extra only when non-null.
	 */
	public static void create(Context context, String rideID, Ride.Driver driver) {
		Intent intent = new Intent(context, TripInProgressActivity.class);
		intent.putExtra("rideID", rideID);
        if (driver != null)
		    intent.putExtra("driver", driver);
		tryStartActivity(context, intent, TripInProgressActivity.class);
	}


    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trip_in_progress);

		// The session ride is the source for every view here, so without one the screen finishes
		// before binding or registering anything.
		Ride ride = SessionService.getInstance().getRide();
		if(ride==null){
			LogService.d(TAG, "ride is null, finishing");
			track("trip_in_progress_null_ride_error");
			// When this is the only activity in its task, the pickup screen is launched first so
			// that finishing does not leave the task empty.
			if (isTaskRoot()) {
				ActivityController.launchPickupLocationActivity();
			}
			finish();
			return;
		}
		bindService();
		Intent intent = getIntent();
		rideID = intent.getStringExtra("rideID");
		Ride.Driver deductedDriver = (Ride.Driver) intent.getSerializableExtra("driver");
		// The intent driver is used only if it carries a vehicle, because setDriverPackage shows
		// nothing for a driver without one.
		if (deductedDriver == null || deductedDriver.vehicle == null) {
			deductedDriver = ride.getDriver();
		}

		LocationService.getInstance().startLocationUpdates();
		LocationService.getInstance().addListener(this);

        header = (ScreenHeader) findViewById(R.id.header);
        header.setCloseIconAction(new Runnable() {
            @Override
            public void run() {
                confirmCancel();
            }
        }, TAG);

		RelativeLayout tipChangeLayout = (RelativeLayout) findViewById(R.id.trip_progress_tip_change);
		// Guaranteed-tip, service-fee-only and cash rides cannot change the tip, so the control is
		// removed; otherwise a tap opens TipActivity seeded with the current amount and with
		// whether it is a fixed amount rather than a percent.
		if (ride.isGuaranteedTip() || ride.mRidePaymentType == PaymentType.PAYMENT_TYPE_SERVICE_FEE_ONLY || ride.mRidePaymentType == PaymentType.PAYMENT_TYPE_CASH) {
			tipChangeLayout.setVisibility(View.GONE);
		}
		else {
			tipChangeLayout.setOnClickListener(new OnClickListenerNo2Tap("tip_change_button", TAG) {
				public void onClick(View v) {
					super.onClick(v);
					track("tip_screen_off_trip_in_progress_viewed");
					TipActivity.createRideTip(TripInProgressActivity.this, 0, 0,
							currentGratuity != null ? currentGratuity.amount : 0,
							currentGratuity != null && !currentGratuity.isPercent(), false);
				}
			});
		}
		UI.applyTouchWithTextView(tipChangeLayout, (TextView)findViewById(R.id.trip_progress_change_text));

		tripTip = (TextView) findViewById(R.id.trip_progress_change_text);
		// Reading the field here is enough for the click listener above, since it reads
		// currentGratuity at tap time, not when it is created.
		currentGratuity = SessionService.getInstance().gratuity;

		setDriverPackage(deductedDriver);

		RelativeLayout shareMyEtaBt = (RelativeLayout)findViewById(R.id.share_my_eta);
		UI.applyIconBackground(shareMyEtaBt, R.color.transparent);
		// The destination is seeded with the ride's pickup place, or a Place built from the pickup
		// coordinates; with neither, a toast is shown and nothing opens. The chosen place returns
		// through SELECT_LOCATION_REQUEST_CODE.
		shareMyEtaBt.setOnClickListener(new OnClickListenerNo2Tap("share_my_eta_button", TAG) {
			public void onClick(View v) {
				super.onClick(v);
				Ride ride = SessionService.getInstance().getRide();
				if(ride == null){
					return;
				}
				Place p = null;
				if(ride.pickupPlace != null){
					p = ride.pickupPlace;
				}
				else if(ride.pick_up_location != null){
					p = new Place();
					p.lat = ride.pick_up_location.latitude;
					p.lng = ride.pick_up_location.longitude;
				}
				else{
					App.showToast(R.string.action_failed, Toast.LENGTH_SHORT);
					return;
				}
				AddressSelectionActivity.createForResult(TripInProgressActivity.this, R.id.SELECT_LOCATION_REQUEST_CODE, p);
			}
		});
		// Hidden by default and shown only when the best service availability enables
		// share-my-ETA.
		shareMyEtaBt.setVisibility(View.GONE);
		if (App.applicationContext != null) {
			ApplicationContext.ServiceAvailability sa = App.applicationContext.getBestSA();
			if (sa != null && sa.share_my_eta_enabled) {
				shareMyEtaBt.setVisibility(View.VISIBLE);
			}
		}

        TextView footer = (TextView)findViewById(R.id.footer);
        PaymentMethod method = SessionService.getInstance().getRidePaymentMethod();
        // Because && binds tighter than ||, the cash text is chosen when the payment method is
        // non-null and cash, or when the ride type is cash; service-fee-only rides get their own
        // text, and any other ride keeps the layout's footer.
        if (method != null && method.isCashPaymentType() || ride.mRidePaymentType == PaymentType.PAYMENT_TYPE_CASH) {
            footer.setText(R.string.trip_in_progress_pay_directly);
        } else if (ride.mRidePaymentType == PaymentType.PAYMENT_TYPE_SERVICE_FEE_ONLY) {
            footer.setText(R.string.trip_in_progress_card_automatically_charged_for_service_fee);
        }

		// Registered last, after every view is set up, so an update cannot reach views that are
		// not ready.
		ActivityController.addRideUpdateListener(this);
    }

	@Override
	public void rideUpdate(Ride serverRide) {
		LogService.d(TAG, "rideUpdate: " + serverRide);
		// A null ride means the session ride is gone, so the same exit as onCreate is taken.
		if (serverRide == null) {
			if (isTaskRoot()) {
				ActivityController.launchPickupLocationActivity();
			}
			finish();
			return;
		}

		track("trip_in_progress_ride_update", "ride_status", serverRide.status);
		// Any of these four payment-stage statuses counts as a finished trip.
		if (serverRide.isCompleted() || serverRide.isPaymentPending() ||
				serverRide.isProcessingPayment() || serverRide.isWaitingForPaymentInstrument()) {
			Account.getInstance().completedRide();
			track("ride_complete");

			// Navigation happens only while the app is visible; in the background the screen just
			// stops listening and stays until onStart replays the ride.
			if (App.isActivityVisible())
			{
				// send to payment successful regardless
				PaymentSuccessfulActivity.create(this);
				finish();
			}
			else
			{
				ActivityController.removeListener(this);
			}
		} else if (serverRide.isCanceled()) {
			if (isTaskRoot()) {
				ActivityController.launchPickupLocationActivity();
			}
			finish();
		} else if (serverRide.isFailed()) {
			// A failed ride is not finished here; finishing happens when the user dismisses the
			// dialog.
			showRideFailureDialog(serverRide);
		}
		if(serverRide.hail != null) {
			LogService.d(TAG, "rideUpdate: " + serverRide.hail.getStateId());
		}
		// These run even after finish() in the branches above, since nothing returns early there.
		setDriverPackage(serverRide.getDriver());
		setUpfrontPackage(serverRide);
		// This runs on every update, including the one onStart triggers, so location listening
		// started in onCreate ends at the first start.
		LocationService.getInstance().removeListener(this);
		LocationService.getInstance().stopLocationUpdates();
	}

	@Override
	public void onDestroy() {
		// Removal is repeated here because the activity can be destroyed without going through
		// finish.
		ActivityController.removeListener(this);
		LocationService.getInstance().removeListener(this);
		LocationService.getInstance().stopLocationUpdates();
		unbindService();
		finishOnly(ShareEtaActivity.class);
		super.onDestroy();
		LogService.d(TAG, "onDestroy");
	}

	@Override
	public void onStart(){
		super.onStart();
		setTitle(getString(R.string.app_name) + ": " + getString(R.string.trip_in_progress_title));

		// The tip label is refreshed from currentGratuity each time the screen starts.
		onUpdate(currentGratuity);
		// Replaying the session ride acts on any status change missed while stopped and may finish
		// the screen at once.
		rideUpdate(SessionService.getInstance().getRide());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == R.id.SELECT_LOCATION_REQUEST_CODE) {
			if(resultCode == RESULT_OK) {
				final Place dst = (Place)data.getExtras().getSerializable("place");
				doDestinationEtaCalculation(dst);
			}
		}
		else if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				// -1 marks a missing extra; a percent takes priority, so percent 15 becomes
				// Gratuity("percent", "", 15) tracked as "15p", while cents 500 becomes
				// Gratuity("cents", "usd", 500) tracked as "500c".
				int percentage = data.getIntExtra("percent", -1);
				int cents = data.getIntExtra("cents", -1);
				Ride.Gratuity tip;

				if (percentage != -1) {
					tip = new Ride.Gratuity("percent", "", percentage);
					track("tip_changed_on_trip_in_progress", "percent", percentage + "p");
				} else {
					tip = new Ride.Gratuity("cents", "usd", cents);
					track("tip_changed_on_trip_in_progress", "cents", cents + "c");
				}

				tryToSetGratuity(tip);
			}
		}
	}

	@Override
	public void finish() {
		// Listeners are removed before super.finish so that no ride or location callback reaches a
		// finishing activity.
		ActivityController.removeListener(this);
		LocationService.getInstance().removeListener(this);
		super.finish();
	}
	// -----------------------------------------------
	// private
	private void doDestinationEtaCalculation(final Place dst){	
		LogService.d(TAG, "doDestinationEtaCalculation to\n" + dst);
		ETAProvider.Listener etaListener = new ETAProvider.Listener() {
			@Override
			public void onETAProviderSuccess(int requestId, long etaSec) {
				hidePleaseWait();
				track("trip_in_progress_calculate_eta_response", "eta", etaSec);
				// The ETA arrives in seconds and ShareEtaActivity takes milliseconds, so 600 s
				// becomes 600000.
				ShareEtaActivity.create(TripInProgressActivity.this, dst, etaSec * 1000);
			}

			@Override
			public void onETAProviderError(int requestId, int errorCode) {
				hidePleaseWait();
				trackError("trip_in_progress_calculate_eta_response");
				App.showToast(R.string.action_failed, Toast.LENGTH_SHORT);
			}
		};

		// The last known location is read here rather than the currentLocation field; with none, a
		// toast is shown before any progress dialog opens.
		Location currentLocation = LocationService.getInstance().getLastLocation();
		if(currentLocation == null){
			App.showToast(R.string.share_eta_location_not_available, Toast.LENGTH_SHORT);
			return;
		}

		showPleaseWait(R.string.calculating_eta);
		// A false return means no request went out, so the error callback is called directly with
		// zeros to close the progress dialog and show the failure toast.
		if (!ETAProvider.getInstance().getDriveTime(currentLocation.getLatitude(), currentLocation.getLongitude(),
				dst.lat, dst.lng, etaListener)) {
			etaListener.onETAProviderError(0, 0);
		}
	}

	private void onUpdate(Ride.Gratuity gratuity) {
		// A null gratuity leaves the label as it is.
		if (gratuity != null) {
			track("trip_in_progress_gratuity_request", "amount", gratuity.amount);

			if (gratuity.isPercent()) {
				// A percent tip shows as the change text followed by the number and a percent
				// sign, such as 15%; a cents tip is formatted in the app currency.
				tripTip.setText(getString(R.string.change) + " " + gratuity.amount + "%");
			}
			else {
				String currency = CurrencyUtils.formatAmount(gratuity.amount, App.applicationContext.getCurrency());
				tripTip.setText(getString(R.string.change) + " " + currency);
			}
		}
	}

	private void tryToSetGratuity(final Ride.Gratuity gratuity) {
		Rides.Listener listener = new Rides.Listener() {
			@Override
			public void onRideRequestDone(int requestId, Ride ride) {
				// currentGratuity changes only on success, and the session ride is replaced with
				// the ride the server returned.
				currentGratuity = gratuity;
				SessionService.getInstance().rideUpdated(ride);
                hidePleaseWait();
				onUpdate(gratuity);
				App.showToast(R.string.successfully_updated, Toast.LENGTH_SHORT);
			}

			@Override
			public void onRideRequestError(int requestId, int errorCode, String errorResponse) {
				String title = getString(R.string.update_tip_failed_title);
				// The generic body stays unless a 400 response carries a body that parses as a
				// guaranteed-tip or illegal-status error.
				String body = getString(R.string.update_tip_failed_body_other);
				trackError("trip_in_progress_gratuity_request", errorResponse);
				if (errorCode == 400 && errorResponse != null) {
					ErrorResponse errorResp = new Gson().fromJson(errorResponse, ErrorResponse.class);
					if (errorResp.isGuaranteedTip()) {
						Ride ride = SessionService.getInstance().getRide();
						if (ride != null) {
							// The guaranteed amount is shown as a percent, so 20 reads as "20%".
							body = getString(R.string.guarantee_error_dialog_body_with_tip, ride.guaranteedTipAmount + "%");
						} else {
							body = getString(R.string.guarantee_error_dialog_body_without_tip);
						}
					} else if (errorResp.isGenericIllegalStatus()) {
						body = getString(R.string.update_tip_failed_body_illegal_status);
					}
				}
                hidePleaseWait();
				show1ButtonDialog(title, body, getString(R.string.ok), null);
				track("unable_to_change_tip_alert_viewed");
			}
		};
		showPleaseWait(R.string.updating);
		Rides.getInstance().putRideGratuityUpdate(rideID, gratuity, listener);
	}

	/**
	 * Public so that other code can hide the header's close icon.
	 */
	public void hideCancelIcon() {
		header.showCloseIcon(false);
	}

	private void confirmCancel() {
		OnClickCallback ok = new OnClickCallback("confirm_cancel_dlg_yes_button", TAG) {
			@Override
			public void onClick() {
				super.onClick();
				showPleaseWait();
				Location location = LocationService.getInstance().getLastLocation();
				// Without a known location, -1.0 is sent for both coordinates.
				double latitude = location != null ? location.getLatitude() : -1.0;
				double longitude = location != null ? location.getLongitude() : -1.0;
				// The cancel request reads the session ride's id when Yes is tapped and sends
				// status "canceled" with reason "no_longer_need_cab".
				Rides.getInstance().putRideUpdate(SessionService.getInstance().getRide().id, "canceled",
						"no_longer_need_cab", null, latitude, longitude, cancelRideListener);
			}
		};

		OnClickCallback cancel = new OnClickCallback("confirm_cancel_dlg_no_button", TAG) {
			@Override
			public void onClick() {
				super.onClick();
			}
		};


        show2ButtonDialog(
                R.string.cancellation_dialog_title_ride,
                R.string.cancellation_dialog_body,
                R.string.yes_cancel, ok,
                R.string.no, cancel);
    }

    // ------------------------------------------------
    // Event listeners
    Rides.Listener cancelRideListener = new Rides.Listener() {

        @Override
        public void onRideRequestError(int requestId, int errorCode, String errorResponse) {
            hidePleaseWait();
            trackError("trip_in_progress_ride_cancellation", errorResponse);
            // On error the screen stays open with the ride still in the session.
            showOKDialog(R.string.cannot_cancel_ride_trip_in_progress_title, R.string.cannot_cancel_ride_trip_in_progress_message);
        }

        @Override
        public void onRideRequestDone(int requestId, Ride ride) {
            hidePleaseWait();
            track("trip_in_progress_ride_cancellation");
            App.showToast(getString(R.string.canceled_ride_toast), Toast.LENGTH_SHORT);
            // The session ride is cleared before finishing so that no other screen picks up the
            // canceled ride.
            SessionService.getInstance().clearRide();
            finish();
        }
    };

	@Override
	public void makeUseOfNewLocation(Location location) {
		currentLocation = location;
	}

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back press is swallowed on key down; on key up the app moves to the background instead
        // of finishing, so back never leaves this screen. Other keys take the default path.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {

            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                return true;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                App.moveToBackground();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

	@Override
	public void onFinishAnimation() {
		// Sets the push_left_in and push_left_out animations for the transition when the screen
		// finishes.
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	private void showRideFailureDialog(Ride ride) {
		OnClickCallback okCallback = new OnClickCallback("trip_in_progress_fail_dlg_ok_button", TAG) {
			@Override
			public void onClick() {
				super.onClick();
				// Dismissing the failure dialog clears the session ride and then finishes.
				SessionService.getInstance().clearRide();
				finish();
			}
		};

		int title;
		int body;
		// Driver-canceled and driver-no-show rides get their own texts, and every other failure
		// gets the generic en-route text.
		if (ride.isDriverCanceled()) {
			title = R.string.notifications_dlg_failure_driver_canceled_title;
			body = R.string.notifications_dlg_failure_driver_canceled_body;
		} else if (ride.isDriverDidNotShow()) {
			title = R.string.notifications_trip_in_progress_could_not_find_driver_title;
			body = R.string.notifications_trip_in_progress_could_not_find_driver_body;
		} else {
			title = R.string.notifications_generic_failure_driver_en_route_title;
			body = R.string.notifications_generic_failure_driver_en_route_body;
		}
		show1ButtonDialog(title, body, R.string.ok, okCallback);
	}

	private void setUpfrontPackage(Ride ride) {
		// A positive amount shows the formatted upfront fare; zero or less hides the fare row.
		if (ride.amount > 0) {
			findViewById(R.id.trip_progress_upfront_fare).setVisibility(View.VISIBLE);
			final TextView upfrontText = (TextView)findViewById(R.id.trip_progress_upfront_fare_text);
			upfrontText.setText(CurrencyUtils.formatAmount(ride.amount, App.applicationContext.getCurrency()));
		} else {
			findViewById(R.id.trip_progress_upfront_fare).setVisibility(View.GONE);
		}
	}

	private void setDriverPackage(Ride.Driver driver) {
        // A null driver, or one without a vehicle, leaves the name, cab info and call button as
        // they already are.
        if (driver == null) return;

        if (driver.vehicle != null) {
            final TextView nameText = (TextView) findViewById(R.id.driver_name);
            final TextView cabInfoText = (TextView) findViewById(R.id.driver_cab_info);

            nameText.setText(driver.name);
            // The cab number is appended only when non-empty, so fleet "North" with cab "42" shows
            // "North #42", and with no cab just "North".
            String cabNumber = TextUtils.isEmpty(driver.vehicle.cab_number) ? "" : " #" + driver.vehicle.cab_number;
            cabInfoText.setText(driver.vehicle.fleet_name + cabNumber);

            View callDriver = findViewById(R.id.driver_call);
            callDriver.setVisibility(View.VISIBLE);
            callDriver.setOnClickListener(new OnClickListenerNo2Tap("call_driver_button", TAG) {
                @Override
                public void onClick(View view) {
                    super.onClick(view);
                    SessionService.getInstance().callDriver();
                }
            });
        }
    }
}
