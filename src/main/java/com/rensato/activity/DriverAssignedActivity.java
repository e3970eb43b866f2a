package com.rensato.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rensato.OnClickCallback;
import com.rensato.OnClickListenerNo2Tap;
import com.rensato.UI;
import com.rensato.impl.ActivityController;
import com.rensato.impl.App;
import com.rensato.impl.LogService;
import com.rensato.impl.SessionService;
import com.rensato.models.CancellationContract;
import com.rensato.models.Ride;
import com.rensato.net.CancellationContracts;
import com.rensato.net.Rides;
import com.rensato.passenger.R;
import com.rensato.view.ScreenHeader;
import com.alrolix.FlywheelService;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Shows a scheduled ride: the time left until pick-up and, once a driver is assigned, the driver's details.
 */
public class DriverAssignedActivity extends BaseFragmentActivity implements
		ActivityController.RideUpdateListener, ActivityController.DriverUpdateListener {
	/**
	 * Delay in milliseconds between countdown refreshes (10000 = 10 s).
	 */
	private static final int POLL_DELAY = 10000;
	private ScreenHeader header;
	private Ride ride;
    private Handler mHandler = new Handler();

    public final static String SCHEDULED_RIDE_EXTRA = "SCHEDULED_RIDE_EXTRA";

	/**
	 * Does nothing if an instance already runs, so polling is never started twice for the same
	 * screen.
	 */
	public static void create(Context context) {
        DriverAssignedActivity activity = (DriverAssignedActivity) getInstanceOf(DriverAssignedActivity.class);
        if (activity != null) {
            // already started - do nothing
        } else {
            Ride ride = SessionService.getInstance().getRide();
            // Start time based polling for scheduled ride.
            SessionService.getInstance().scheduledRidePoll(ride);
            // launch new activity for scheduled ride
            tryStartActivity(context, new Intent(context, DriverAssignedActivity.class), DriverAssignedActivity.class);
        }
	}

	/**
	 * Starts polling for the given scheduled ride and starts this activity for result,
	 * unless it is already running.
	 */
	public static void createForResult(Activity activity, int requestCode, Ride ride) {
        DriverAssignedActivity runningActivity = (DriverAssignedActivity) getInstanceOf(DriverAssignedActivity.class);
        if (runningActivity != null) {
            // already started - do nothing
        } else {
            // Start time based polling for scheduled ride.
            SessionService.getInstance().scheduledRidePoll(ride);

            // launch new activity for scheduled ride
            tryStartActivityForResult(activity, new Intent(activity, DriverAssignedActivity.class), requestCode, DriverAssignedActivity.class);
        }
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.driver_assigned);
		ride = SessionService.getInstance().getRide();
		// Nothing to show without a ride. The return skips binding and listener registration.
		if(ride == null) {
			LogService.d(TAG, "ride was null, bouncing out of this activity");
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
        bindService();

        initUI(ride);

		ActivityController.addRideUpdateListener(this);
		ActivityController.addDriverUpdateListener(this);
		// Renders the current ride state at once instead of waiting for the first pushed update.
		rideUpdate(ride);
	}

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
	public void onDestroy() {
		// Listeners and pending ticks are removed here so no update or countdown tick reaches a
		// destroyed activity.
		ActivityController.removeListener(this);
		ActivityController.removeDriverUpdateListener(this);

        unbindService();

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        super.onDestroy();
	}

	@Override
	public void rideUpdate(Ride ride) {
		incomingRideUpdate(ride);
	}
	
	@Override
	public void driverUpdate(Ride.Driver driver) {
		updateDriverInfo(driver);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		requestCode = convertRequestCode(requestCode);

		// the ride was canceled with a cancellation fee
		if (resultCode == RESULT_OK && requestCode == R.id.RIDE_CANCEL_REQUEST_CODE) {
			// The extra key must match the one the cancellation screen sets on its result.
			Ride ride = (Ride)data.getSerializableExtra("rideCancellationActivity_ride");
            FlywheelService.getInstance().removeScheduledRide(ride);
            showToastAndFinishCancellation(ride);
		}
	}

    /**
     * Displays the appropriate view according to the provided ride
     * @param ride - the provided latest ride
     */
	private void incomingRideUpdate(Ride ride) {
		// Null updates are ignored and the last known ride stays shown.
		if (ride == null) {
			return;
		}
		this.ride = ride;
        
        // Order matters: re-hailing is checked before the trip states, and those before the
        // en-route window. An early pick-up therefore goes to trip-in-progress even before the
        // window opens. Canceled and failed come only after.
        if (this.ride.isRehailing()) {
            // Show proper UI to let the passenger know the re-hailing is in progress
            initDriverView();
            initDriverCanceledView();
        } else if (this.ride.isTripInProgress() || this.ride.isPaymentPending() || this.ride.isCompleted() || this.ride.isWaitingForPaymentInstrument()) {
            // in case driver picked up before its expected time,
            // app should switch to trip in progress UI
            TripInProgressActivity.create(this, ride.id);
            // Finishes this screen after the trip screen is started, so the passenger does not
            // return here.
            transitionToNormalRide();
        } else if ((this.ride.getPickUpTimeMilliseconds() - this.ride.en_route_announcement_window 
                < System.currentTimeMillis()) && this.ride.isHailAccepted()) {
            // current time is within the en-route announcement window of an accepted hail:
            // switch to hail in progress view
            launchHailInProgressView();
        } else if (this.ride.isCanceled()) {
			// The ride passed in is used here, not a copy held elsewhere. Both point to the same
			// object after the assignment above.
			showToastAndFinishCancellation(ride);
		} else if (this.ride.isFailed()) {
            // A failed ride leaves the scheduler before either dialog is shown.
            FlywheelService.getInstance().removeScheduledRide(this.ride);
			if (this.ride.isDriverCanceled()) {
				// Inform user that scheduled ride have been canceled by driver.
				int titleResourceId = R.string.notifications_dlg_failure_driver_canceled_title;
				int messageResourceId = R.string.notifications_dlg_failure_driver_canceled_body;
				OnClickCallback callback = new OnClickCallback("driver_canceled_dlg_ok_button", TAG) {
					@Override
					public void onClick() {
						super.onClick();
						SessionService.getInstance().clearRide();
						setResult(RESULT_OK);
						finish();
					}
				};
				oneButtonDialog(titleResourceId, messageResourceId, R.string.ok, callback);
			} else {
				// driver hasn't been assigned for this scheduled ride:
                // launch view to let the passenger know 
				Intent intent = new Intent(this, CouldNotFindDriverActivity.class);
				startActivityForResult(intent, R.id.NO_DRIVER_REQUEST_CODE);
                // This activity finishes right away, so the no-driver screen's result is not
                // handled here. That screen clears the ride itself.
                setResult(RESULT_OK);
                finish();
			}	
		} else {
            // set appropriate UI according to ride status
            initDriverView();
            // start timer
            updateTimeView();
		}
	}
	
	/* 
     * initialize the scheduled ride view  
     * set pick-up time, from, to and cancellation policy
     */
	private void initUI(Ride ride) {
		header = (ScreenHeader) findViewById(R.id.header);

		// set pick-up details (time, location, destination)
        TextView driverAssignedPickupTime = (TextView) findViewById(R.id.driver_assigned_pickup_time);
        driverAssignedPickupTime.setText(Ride.getFormattedTime(ride.getPickUpTimeMilliseconds(), ride.getTimeZone()));
		
		TextView driverAssignedFrom = (TextView) findViewById(R.id.driver_assigned_from);
		driverAssignedFrom.setText(ride.pick_up_location.getPickupNameAndAddress());
		
		TextView driverAssignedTo = (TextView) findViewById(R.id.driver_assigned_to);
		// Destination is optional. INVISIBLE keeps its space in the layout.
		if (ride.drop_off_location != null) {
			driverAssignedTo.setText(getString(R.string.scheduled_rides_destination, ride.drop_off_location.city, ride.drop_off_location.name));
		} else {
			driverAssignedTo.setVisibility(View.INVISIBLE);
		}
		// set cancellation policy on click action
		findViewById(R.id.rides_details_policy).setOnClickListener(new OnClickListenerNo2Tap("cancelation_policy_button", TAG) {
			@Override
			public void onClick(View v) {
				super.onClick(v);
				App.openEmbeddedBrowser(DriverAssignedActivity.this, DriverAssignedActivity.this.getString(R.string.about_cancellation_policy_url), DriverAssignedActivity.this.getString(R.string.about_cancellation_policy_text));
			}
		});
	}

    /**
     * Transitions to the hail-in-progress activity and finishes the current one.
     */
	private void launchHailInProgressView() {
		HailInProgressActivity.create(this, HailInProgressActivity.MSG_SET_STATE, ride.hail.getStateId());
		// Finishes this activity after the hail screen is launched.
		transitionToNormalRide();
	}

	private Runnable updateViewRunnable = new Runnable() {
		@Override
		public void run() {
			// Re-reads the ride from the session each tick. When it is null, updateTimeView is not
			// called, so no further tick is posted and polling stops.
			ride = SessionService.getInstance().getRide();
			if(ride != null) {
				updateTimeView();
                // Example: pick-up at 10:30 with a window of 900000 ms (15 min) switches after
                // 10:15, but only for an accepted hail. A window of -1 switches regardless of hail
                // state, once a hail exists.
                if ((ride.getPickUpTimeMilliseconds() - ride.en_route_announcement_window 
                        < System.currentTimeMillis() && ride.isHailAccepted()) 
                     || (ride.en_route_announcement_window == -1 && ride.hail != null)) {
                    LogService.d(TAG, "updateViewRunnable en_route_window: " + ride.en_route_announcement_window);
                    launchHailInProgressView();
				}
			}
		}
	};

    /**
     * update the element holding the time left until ride 
     */
    private void updateTimeView() {
        // Integer division truncates. 150000 ms left gives 2, and 59999 ms gives 0, which switches
        // to the time-of-day display. After pick-up time the value is zero or negative.
        long minutesLeft = (ride.getPickUpTimeMilliseconds() - System.currentTimeMillis()) / 60000;
		TextView minutesTextView = (TextView) findViewById(R.id.driver_assigned_min_amount);
		if ( ride.getPickUpTimeMilliseconds() > System.currentTimeMillis() 
              && minutesLeft >= 1) {
			minutesTextView.setText(Long.toString(minutesLeft));
		} else {
			// Less than a minute left: hide the clock and show the pick-up time of day instead.
			findViewById(R.id.driver_assigned_clock_img).setVisibility(View.GONE);

			// These formatters use the device's default time zone. The pick-up line in initUI uses
			// the ride's time zone.
			SimpleDateFormat timeOfDayFormat = new SimpleDateFormat("h:mm");
			SimpleDateFormat amPmFormat = new SimpleDateFormat("a");
			minutesTextView.setText(timeOfDayFormat.format(new Date(ride.getPickUpTimeMilliseconds())));

			TextView minutesTextViewLegend = (TextView) findViewById(R.id.driver_assigned_min);
			minutesTextViewLegend.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.getResources().getDimension(R.dimen.half_huge_text_size));
			minutesTextViewLegend.setText(amPmFormat.format(new Date(ride.getPickUpTimeMilliseconds())));
			minutesTextViewLegend.setTextColor(getResources().getColor(R.color.black));

			((TextView) findViewById(R.id.driver_assigned_you_have_ride)).setText(R.string.rides_details_you_have_ride_scheduled);
		}

        // Removing before posting keeps at most one pending tick. updateTimeView is also called on
        // ride updates, and each call would otherwise start another chain.
        mHandler.removeCallbacks(updateViewRunnable);
        mHandler.postDelayed(updateViewRunnable, POLL_DELAY);
	}

	private void initDriverCanceledView() {
		((RelativeLayout) findViewById(R.id.driver_canceled_package)).setVisibility(View.VISIBLE);
	}
	
	/**
	 * sets the ride's status to the header and shows and sets the driver's contact details
	 */
	private void initDriverView() {
        // Without an accepted hail and a known driver, closing asks for plain confirmation. With a
        // driver, closing first fetches the cancellation contract, since a fee may apply.
        if (ride == null || !ride.isHailAccepted() || ride.hail == null || ride.hail.driver == null) {
            ((RelativeLayout) findViewById(R.id.driver_package)).setVisibility(View.GONE);
            // hide the driver details and set header
            header.setText(getString(R.string.rides_details_scheduled_ride));
            header.setCloseIconAction(new Runnable() {
                @Override
                public void run() {
                    showConfirmCancelDialog();
                }
            });
        } else {
            ((RelativeLayout) findViewById(R.id.driver_package)).setVisibility(View.VISIBLE);
            ((RelativeLayout) findViewById(R.id.driver_canceled_package)).setVisibility(View.GONE);
            setDriverDetails(ride.hail.driver);

            // sets the header text
            String text = this.ride.isOnLocation() ? getString(R.string.rides_details_driver_arrived)
                    : getString(R.string.rides_details_driver_assigned);
            header.setText(text);
            header.setCloseIconAction(new Runnable() {
                @Override
                public void run() {
                    getCancellationContract();
                }
            });
        }
	}

	/**
	 * Takes the driver's details and diplays them in the relevant section
	 */
	private void setDriverDetails(final Ride.Driver driver) {
		final RelativeLayout driverPackage = (RelativeLayout) findViewById(R.id.driver_package);
		// Posted to the view's queue so it runs after layout, when isTextFitsView can measure
		// line1's width.
		Runnable layoutDoneCallback = new Runnable() {
			@Override
			public void run() {
				// show driver details
				TextView line1 = (TextView) driverPackage.findViewById(R.id.driverinfo_line1);

				TextView fleetName = (TextView) driverPackage.findViewById(R.id.driverinfo_fleet_name);
				TextView cabNumber = (TextView) driverPackage.findViewById(R.id.driverinfo_cab_number);
				// Assumes driver.vehicle is non-null.
				cabNumber.setText("#" + driver.vehicle.cab_number);
				fleetName.setText(driver.vehicle.fleet_name);

				String line1Text = driver.name;
				if (ride.isOnLocation()) {
	                line1Text = getString(R.string.map_driverinfo_line1_arrived_ab, driver.name, Ride.getFormattedTime(ride.getPickUpTimeMilliseconds(), ride.getTimeZone()));
	            } else if (ride.isEnRoute()) {
	            	if (System.currentTimeMillis() < ride.getPickUpTimeMilliseconds()) {
	            		line1Text = getString(R.string.map_driverinfo_line1_enroute_ab, driver.name, Ride.getFormattedTime(ride.getPickUpTimeMilliseconds(), ride.getTimeZone()));
	            	} else {
		            	int minutesUntilPickup = SessionService.getInstance().getMinutesUntilPickup();
			            // -999 is treated as "no ETA" and selects the text without minutes.
			            if (minutesUntilPickup == SessionService.UNKNOWN_ETA) {
			                line1Text = getString(R.string.map_driverinfo_line1_enroute_no_eta, driver.name);
			            } else {
			            	line1Text = getString(R.string.map_driverinfo_line1_enroute, driver.name, minutesUntilPickup);
			            }
	            	}
	            }
				
				// A null name leaves nothing to replace, so the text is set as is. Otherwise an
				// over-long line gets every occurrence of the name replaced. The upper-case form
				// is used when the name starts the sentence.
				if (UI.isTextFitsView(line1, line1Text) || driver.name == null) {
					line1.setText(line1Text);
				} else {
					// replace the driver name with "Your driver"
					if (line1Text.startsWith(driver.name)) {
						// line starts with the driver name
						line1.setText(line1Text.replace(driver.name, getString(R.string.map_driverinfo_line1_your_driver_upper_case)));
					} else {
						// driver name is not at the start of the line
						line1.setText(line1Text.replace(driver.name, getString(R.string.map_driverinfo_line1_your_driver)));
					}
				}

			}
		};
		driverPackage.post(layoutDoneCallback);

		ImageView callButton = (ImageView) driverPackage.findViewById(R.id.driverinfo_call_driver);
		// The phone number is bound when details are set. A new driver rebinds it through
		// setDriverDetails.
		final String phone = driver.phone;
		callButton.setOnClickListener(new OnClickListenerNo2Tap("call_driver_button", TAG) {
			@Override
			public void onClick(View v) {
				super.onClick(v);
				App.makePhoneCall(phone, true);
			}
		});
	}

	private void updateDriverInfo(Ride.Driver driver) {
		setDriverDetails(driver);
		// Details are always refreshed; the dialog is shown only while the app is visible.
		if (App.isActivityVisible()) {
			showOKDialog(getString(R.string.rides_details_new_driver), getString(R.string.rides_details_new_driver_details, driver.name, driver.vehicle.fleet_name, driver.vehicle.cab_number));
		}
	}
	
	/**
	 * Shows the dialog to confirm cancellation of a ride to the passenger and cancels it on confirmation
	 */
	private void showConfirmCancelDialog() {
		twoButtonDialog(getString(R.string.cancellation_dialog_title_ride), getString(R.string.cancellation_dialog_body),
				getString(R.string.yes_cancel),
				new OnClickCallback("confirm_cancel_dlg_yes_button", TAG) {
					@Override
					public void onClick() {
						super.onClick();
						cancelRide();
					}
				}, getString(R.string.no),
				new OnClickCallback("confirm_cancel_dlg_no_button", TAG) {
					@Override
					public void onClick() {
						super.onClick();
					}
				});
	}

	/**
	 * sends request to cancel the ride, on success toasts and finishes the activity
	 */
	private void cancelRide() {
        // Captured so the callbacks use the ride as it was when cancellation was requested, even
        // if this.ride changes meanwhile.
        final Ride rideToCancel = ride;
        // If the ride is missing someone goofed
        if (rideToCancel == null) {
            App.showToast(getString(R.string.could_not_cancel_request_toast), Toast.LENGTH_SHORT);
            return;
        }
        
		Rides.Listener reqListener = new Rides.Listener() {
            
			@Override
			public void onRideRequestDone(int requestId, Ride ride) {
				hidePleaseWait();
				// remove ride from the scheduler
                showToastAndFinishCancellation(ride);
			}

            @Override
            public void onRideRequestError(int requestId, int errorCode,
                    String errorString) {
                /* Ride is already in a terminal state:
                 * keep the user flow as if the request succeeded.
                 */
                if (errorCode == 400 && errorString.contains("ride_status_terminal")) {
                    // The server returns no ride for this error, so the captured ride is passed
                    // on. onRideRequestDone hides the wait indicator.
                    onRideRequestDone(requestId, rideToCancel);                  
                } else {
                    hidePleaseWait();
                    App.showToast(getString(R.string.could_not_cancel_ride_toast), Toast.LENGTH_SHORT);
                }
            }
			
		};
		
		// Shown before the request so every callback path's hidePleaseWait has a matching show.
		showPleaseWait();
		Rides.getInstance().putRideUpdate(rideToCancel.id, "canceled",
				"no_longer_need_cab", null, reqListener);
	}
	
    private void showToastAndFinishCancellation(Ride ride) {
        // remove the ride from the scheduler (if it was still pending there)
        if (ride != null) {
            FlywheelService.getInstance().removeScheduledRide(ride);
        }
        // Order: scheduler removal, toast, session cleared, then RESULT_OK and finish.
        App.showToast(R.string.canceled_ride_toast, Toast.LENGTH_SHORT);
        SessionService.getInstance().clearRide();
        setResult(RESULT_OK);
        finish();
    }
	
	/**
	 * gets the cancellation policy or will invoke the cancellation dialogue if not applicable
	 * will notify if failed 
	 */
	private void getCancellationContract() {
		CancellationContracts.Listener contractReqListener = new CancellationContracts.Listener() {

			@Override
			public void onCancellationContractRequestDone(int requestId, CancellationContract contract) {
				hidePleaseWait();
				SessionService.getInstance().setCancellationContract(contract);
				// The contract is stored in the session in both cases. A zero amount cancels
				// through the free confirmation. Any other amount opens the paid screen, whose
				// result arrives in onActivityResult under RIDE_CANCEL_REQUEST_CODE.
				if (contract.amount == 0) {
					// got 0 cancellation amount - show regular cancellation dialog to the user
					showConfirmCancelDialog();
				} else {
					// got non-zero cancellation amount - show the paid cancellation screen
					Intent intent = new Intent(DriverAssignedActivity.this, RideCancellationActivity.class);
					startActivityForResult(intent, R.id.RIDE_CANCEL_REQUEST_CODE);
				}
			}

			@Override
            public void onCancellationContractRequestError(int requestId, int errorCode, String errorString) {
				hidePleaseWait();
				showErrorResponseCodeNotify(errorCode);
			}
		};

		showPleaseWait();
		CancellationContracts.getInstance().postCancellationContract(ride.id, contractReqListener);
	}

	/**
	 * @return whether current ride is <code>null</code>
	 */
	private boolean isNullRide() {
		return ride == null;
	}
	
	/**
	 * transitions from non-normal ride (like scheduled or hail not in progress) to normal ride
	 * by closing current activity and expecting the normal flow to start
	 */
    private void transitionToNormalRide() {
        // remove from the scheduler
        FlywheelService.getInstance().removeScheduledRide(ride);
        
        // ask session service to re-load the ride state
        SessionService.getInstance().recoverState(true);
        // RESULT_OK goes to a caller of createForResult. Web and ride-list screens opened from
        // here are closed too.
        setResult(RESULT_OK);
        cleanSubActivities();
        finish();
    }
    
    private void cleanSubActivities() {
        BaseActivity msgActivity = BaseActivity.getInstanceOf(WebActivity.class);
        if (msgActivity != null) {
            msgActivity.finish();
        }
        
        BaseActivity rideActivity = BaseActivity.getInstanceOf(RidesListActivity.class);
        if (rideActivity != null) {
            rideActivity.finish();
        }
    }

	/**
	 * Consumes home and back key presses; on back release the app is moved to the
	 * background, or the activity is closed when there is no ride.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Home and back are consumed on both press and release. Back acts only on release. With no
		// ride it finishes after this event returns; otherwise the app goes to the background and
		// this screen stays.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			int keyCode = event.getKeyCode();
			if (keyCode == KeyEvent.KEYCODE_HOME) {
				if (isNullRide()) {
					setResult(RESULT_CANCELED);
					finish();
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
				return true;
			}
		} else if (event.getAction() == KeyEvent.ACTION_UP) {
			int keyCode = event.getKeyCode();
			if (keyCode == KeyEvent.KEYCODE_HOME) {
				if (isNullRide()) {
					setResult(RESULT_CANCELED);
					finish();
				}
				return true;
			} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			    if (isNullRide()) {
			        UI.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            setResult(RESULT_CANCELED);
                            finish();
                        }
                    });
			    } else {
                    App.moveToBackground();
			    }
			    return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
}
