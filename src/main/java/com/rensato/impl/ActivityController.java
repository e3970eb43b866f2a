/*
 * Routes ride and driver updates from the session to the passenger screens and to system
 * notifications, picking which activity to launch, update or finish from the ride's current status
 * and its previous state. Incoming updates fan out through static listener lists shared by every
 * controller instance; if no screen is visible, a notification is posted instead of, or as well
 * as, the screen changes. When no screen handles an update, displayActivity rebuilds the screen
 * stack from the ride itself. Ride failures are classified twice: rideFailure picks a
 * hail-in-progress message for visible screens, and rideFailureNotification picks a notification
 * text and target screen for the background case.
 */
package com.rensato.impl;

import android.content.Context;
import android.os.Handler;

import com.rensato.activity.BaseActivity;
import com.rensato.activity.BaseFragmentActivity;
import com.rensato.activity.DriverAssignedActivity;
import com.rensato.activity.HailInProgressActivity;
import com.rensato.activity.NoShowActivity;
import com.rensato.activity.PaymentSuccessfulActivity;
import com.rensato.activity.PickupLocationActivity;
import com.rensato.activity.SplashActivity;
import com.rensato.activity.TipActivity;
import com.rensato.activity.TripInProgressActivity;
import com.rensato.models.Penalty;
import com.rensato.models.Ride;
import com.rensato.net.Penalties;
import com.rensato.passenger.R;
import com.alrolix.FlywheelService;

import java.util.Vector;

public class ActivityController {
	
	private static final String TAG = "ActivityController";

	public interface DriverUpdateListener {
		void driverUpdate(Ride.Driver driver);
	}

	/**
	 * Static, so registrations outlive any one controller; add methods skip a listener already
	 * present, so registering twice still gives one callback per update.
	 */
	private static Vector<RideUpdateListener> rideUpdateListeners = new Vector<>();
	private static Vector<DriverUpdateListener> driverUpdateListeners = new Vector<>();
	private SessionService sessionService;
	private Listener listener = null;

	public interface RideUpdateListener {
		void rideUpdate(Ride ride);
	}
	
	public interface Listener {
		void rideComplete();
	}

	/**
	 * Dialog callback for the all-drivers-busy notification, which sends the passenger back to the
	 * pickup screen.
	 */
	Notifications.Listener allDriversBusyNotificationListener = new Notifications.Listener() {
		@Override
		public void dialogClick() {
			launchPickupLocationActivity();
		}
	};

	public static synchronized void addRideUpdateListener(
			RideUpdateListener listener) {
		if (!rideUpdateListeners.contains(listener)) {
			rideUpdateListeners.add(listener);
		}
	}

	public static synchronized void removeListener(RideUpdateListener listener) {
		rideUpdateListeners.remove(listener);
	}

	public static synchronized void addDriverUpdateListener(
			DriverUpdateListener listener) {
		if (!driverUpdateListeners.contains(listener)) {
			driverUpdateListeners.add(listener);
		}
	}

	public static synchronized void removeDriverUpdateListener(
			DriverUpdateListener listener) {
		driverUpdateListeners.remove(listener);
	}

	public ActivityController(SessionService sessionService, Listener listener) {
		this.sessionService = sessionService;
		this.listener = listener;
	}
	
	public Listener getListener() {
		return listener;
	}

	/**
	 * Acts only when the ride has a hail with a driver. A notification is posted only while no
	 * activity is visible, but registered listeners are called in both cases.
	 */
	public void driverUpdate(Ride ride) {
		if (ride != null && ride.hail != null && ride.hail.driver != null) {
			if (!App.isActivityVisible()) {
				LogService.d(TAG, "activities not visible, show driver update notification");
				
				Notifications.newDriverNotification(
						ride, ride.isScheduledRide() ? Ride.getFormattedTime(
								ride.getPickUpTimeMilliseconds(),
								ride.getTimeZone()) : null);

			}

			// Iterates over a snapshot so a listener that removes itself during its callback does
			// not change the list being walked.
			Vector<DriverUpdateListener> listeners = (Vector<DriverUpdateListener>) driverUpdateListeners
					.clone();

			if (listeners.size() > 0) {
				for (DriverUpdateListener listener : listeners) {
					listener.driverUpdate(ride.hail.driver);
				}
			}
		}

	}

	/**
	 * Notifications are cleared before each update so only the notification for the newest state
	 * remains; a null ride means there is no active ride and returns to the pickup screen.
	 */
	public void rideUpdate(Ride ride) {
		if (ride != null && BuildConfig.LOGGING)
			LogService.d(TAG, "rideUpdate " + ride.status);
		Notifications.clear();
		if (ride == null) {
			launchPickupLocationActivity();
			return;
		}
		
		PickupLocationActivity pickupLocationActivity = (PickupLocationActivity) PickupLocationActivity
				.getInstanceOf(PickupLocationActivity.class);
		// Falls back only if the update reached nobody (activities visible, zero listeners) and no
		// pickup screen exists, for example after the system recreates the process: then the
		// pickup screen is launched first and the ride's screen is shown over it.
		if (!notifyRideUpdateListeners(ride) 
				&& pickupLocationActivity == null) {
			// activities are recreated, but there are no listeners... we must be
			// doing state restoration
			LogService.d(TAG, "no listeners, we must be doing state restoration");
			launchPickupLocationActivity();
			displayActivity(ride, null);
		}
	}

	/** shows the correct activity for a given state */
	public void displayActivity(Ride ride, FlywheelService flywheelService) {
		PaymentSuccessfulActivity paymentSuccessfulActivity = (PaymentSuccessfulActivity) PaymentSuccessfulActivity
				.getInstanceOf(PaymentSuccessfulActivity.class);
		TripInProgressActivity tripInProgressActivity = (TripInProgressActivity) TripInProgressActivity
				.getInstanceOf(TripInProgressActivity.class);
		HailInProgressActivity hailInProgressActivity = (HailInProgressActivity) HailInProgressActivity
				.getInstanceOf(HailInProgressActivity.class);
		TipActivity tipActivity = (TipActivity) TipActivity
				.getInstanceOf(TipActivity.class);
		DriverAssignedActivity driverAssignedActivity = (DriverAssignedActivity) DriverAssignedActivity
				.getInstanceOf(DriverAssignedActivity.class);

		// With no ride, every ride-related screen still alive is closed; the pickup screen is left
		// as it is.
		if (ride == null) {
			LogService.d(TAG, "no ride, launching pickup location activity");
			if (tripInProgressActivity != null) {
				tripInProgressActivity.finish();
			}
			if (hailInProgressActivity != null) {
				hailInProgressActivity.finish();
			}
			if (paymentSuccessfulActivity != null) {
				paymentSuccessfulActivity.finish();
			}
			if (tipActivity != null) {
				tipActivity.finish();
			}
			if (driverAssignedActivity != null) {
				driverAssignedActivity.finish();
			}

			return;
		}

		// All completion and payment states share one screen: it is created or told to refresh,
		// every earlier screen is closed, and the account is told the ride has completed.
		if (ride.isCompleted() || ride.isPaymentPending()
				|| ride.isProcessingPayment()
				|| ride.isWaitingForPaymentInstrument()) {
			updatePaymentSuccessfulActivity(paymentSuccessfulActivity);

			if (tripInProgressActivity != null) {
				tripInProgressActivity.finish();
			}
			if (hailInProgressActivity != null) {
				hailInProgressActivity.finish();
			}
			if (driverAssignedActivity != null) {
				driverAssignedActivity.finish();
			}

			if (tipActivity != null) {
				tipActivity.finish();
			}
			Account.getInstance().completedRide();
		}

		else if (ride.isHailing()) {
			// For a hailing ride the previous state decides the message: "unknown" (such as a
			// fresh restore) sets the hailing state, "hail_attempt" reports the ride as just
			// created, and any other state means a driver was not found yet.
			if (ride.previousState.equals("unknown")) {
				if (ride.isScheduledRide()) {
					DriverAssignedActivity.create(getContext());
				} else {
					updateHailInProgressActivity(hailInProgressActivity,
							HailInProgressActivity.MSG_SET_STATE, Ride.Hail.STATE_HAILING);
				}
			} else if (ride.previousState.equals("hail_attempt")) {
				updateHailInProgressActivity(hailInProgressActivity,
						HailInProgressActivity.MSG_RIDE_CREATED, Ride.Hail.STATE_HAILING);
			} else {
				if (isShowDriverAssigned(ride)) {
					// show in time until driver assigned
					DriverAssignedActivity.create(getContext());
				} else {
					updateHailInProgressActivity(hailInProgressActivity,
							HailInProgressActivity.MSG_DRIVER_NOT_AVAILABLE,
							Ride.Hail.STATE_HAILING);
				}
			}
		}

		else if (ride.isHailAccepted()) {

			// Once the passenger is on board, the trip screen replaces the hail screen; before
			// that the hail screen shows the hail's own state id unless the scheduled pickup is
			// inside the driver-assigned window.
			if (ride.isTripInProgress()) {
				if (tripInProgressActivity == null) {
					// only launch if not running already
					TripInProgressActivity.create(getContext(), ride.id);
				}
				if (hailInProgressActivity != null) {
					hailInProgressActivity.finish();
				}
			} else {
				if (isShowDriverAssigned(ride)) {
					// show in time until driver assigned
					DriverAssignedActivity.create(getContext());
				} else {
					updateHailInProgressActivity(hailInProgressActivity,
							HailInProgressActivity.MSG_SET_STATE, ride.hail.getStateId());
				}
			}

		}

		else if (ride.isFailed()) {
			rideFailure(hailInProgressActivity, ride);
		}

		else if (ride.isCanceled()) {
			if (tripInProgressActivity != null) {
				tripInProgressActivity.finish();
			}

			// The ride is cleared from the session only when no hail screen is alive; in that case
			// the passenger returns to the pickup screen.
			if (hailInProgressActivity != null) {
				updateHailInProgressActivity(hailInProgressActivity,
						HailInProgressActivity.MSG_SET_STATE, Ride.Hail.STATE_PASSENGER_CANCELED);
			} else {
				SessionService.getInstance().clearRide();
				launchPickupLocationActivity();
			}
		}

	}

	public void loggedOut() {
		launchPickupLocationActivity();
	}

	/**
	 * Shows the no-show screen if any activity is visible, otherwise posts a notification with the
	 * same penalty id, ride id, amount and waived flag.
	 */
	public static void passengerNoShow(String penaltyID, String rideID,
			int amount, boolean waived) {
		if (App.isActivityVisible()) {
			NoShowActivity.create(App.getContext(), penaltyID, rideID, amount,
					waived);
		} else {
			Notifications.passengerNoShowNotification(rideID, penaltyID,
					amount, waived);
		}
	}

	/**
	 * True when the ride is inside the scheduled-ride countdown window taken from the application,
	 * the case in which the driver-assigned screen is used instead of the hail screen.
	 */
	private static boolean isShowDriverAssigned(Ride ride) {
		long driverShowMinutes = App.applicationContext
				.scheduledRideCountdownWindow() ;
		return (ride.isInsideDriverAssignedWindow(driverShowMinutes));
	}

	/**
	 * Shows notifications for the ride when no activity is visible and passes
	 * the ride to every registered RideUpdateListener.
	 * 
	 * @param ride
	 * @return <code>true</code> if there is at least one listener or the
	 *         activities are hidden, otherwise <code>false</code>
	 */
	private boolean notifyRideUpdateListeners(Ride ride) {
		boolean hasListeners = false;
		boolean allActivitiesAreHidden = false;
		Vector<RideUpdateListener> listeners = (Vector<RideUpdateListener>) rideUpdateListeners
				.clone();

		if (!App.isActivityVisible()) {
			LogService.d(TAG, "activities not visible, show notifications");
			allActivitiesAreHidden = true;
			showNotificationForRide(ride, ride.previousState);
		}

		if (listeners.size() > 0) {
			LogService.d(TAG, "number of listeners: "
					+ listeners.size());
			hasListeners = true;
			
			for (ActivityController.RideUpdateListener listener : listeners) {
				listener.rideUpdate(ride);
			}
		}

		// Non-short-circuit OR of two flags already computed: with activities hidden and no
		// listeners the result is still true, so rideUpdate does not rebuild screens in the
		// background.
		return hasListeners | allActivitiesAreHidden;
	}

	private static void showNotificationForRide(Ride ride,
			String previousState) {
		// Only accepted, arrived, payment and failure states produce notifications.
		if (ride.isHailAccepted()) {
			switch (ride.hail.getStateId()) {
			
			// The estimated pickup time is stored once per ride id and only when the server gave a
			// nonzero estimate, so later en-route updates for the same ride keep the first value
			// used for the minutes-until-pickup figure.
			case Ride.Hail.STATE_DRIVER_EN_ROUTE:
				if (ride.hail != null
						&& ride.hail.estimated_pick_up != 0L
						&& !ride.id.equals(SessionService.getInstance().estimatedPickupTimeRideID)) {
					SessionService.getInstance().setEstimatedPickupTime(
							ride.hail.estimated_pick_up, ride.id);
				}
				Notifications
						.driverAcceptNotification(
								ride.hail.driver,
								SessionService.getInstance()
										.getMinutesUntilPickup(),
								(isShowDriverAssigned(ride) ? DriverAssignedActivity.class
										: HailInProgressActivity.class),
								ride.isScheduledRide() ? Ride
										.getFormattedTime(
												ride.getPickUpTimeMilliseconds(),
												ride.getTimeZone()) : null);
				break;
			case Ride.Hail.STATE_DRIVER_ON_LOCATION:
				Notifications
						.driverArrivedNotification(
								ride.hail.driver,
								(isShowDriverAssigned(ride) ? DriverAssignedActivity.class
										: HailInProgressActivity.class),
								ride.isScheduledRide() ? Ride
										.getFormattedTime(
												ride.getPickUpTimeMilliseconds(),
												ride.getTimeZone()) : null);
				break;

			// Other accepted sub-states have no notification, so any earlier one is removed.
			default:
				Notifications.clear();
			}
		}
		else if (ride.isPaymentPending()) {
			Notifications.rideCompletedNotification();
		} 
		else if (ride.isWaitingForPaymentInstrument()) {
			Notifications.paymentFailedNotification(null);
		} else if (ride.isFailed()) {
			rideFailureNotification(ride, previousState);
		}
	}

	/**
	 * Launches the pickup screen only if no instance of it exists, so repeated calls do not stack
	 * copies.
	 */
	public static void launchPickupLocationActivity() {
		PickupLocationActivity pickupLocationActivity = (PickupLocationActivity) PickupLocationActivity
				.getInstanceOf(PickupLocationActivity.class);
		if (pickupLocationActivity == null) {
			PickupLocationActivity.create(getContext());
		}

	}

	/**
	 * Only creates the hail screen when none is running; the status and substate reach a newly
	 * created screen and are not sent to an existing one.
	 */
	private void updateHailInProgressActivity(
			HailInProgressActivity hailInProgressActivity, int status,
			int substate) {
		if (hailInProgressActivity == null) {
			HailInProgressActivity.create(getContext(), status, substate);
		}
	}

	/**
	 * if the activity is null, create otherwise, update to waiting for payment
	 * screen.
	 */
	private void updatePaymentSuccessfulActivity(
			PaymentSuccessfulActivity paymentSuccessfulActivity) {
		// An existing payment screen is refreshed through its handler, so the message is processed
		// on that handler's thread rather than inside this call.
		if (paymentSuccessfulActivity == null) {
			PaymentSuccessfulActivity.create(getContext());
		}else{
			Handler handler = paymentSuccessfulActivity.paymentSuccessfulHandler;
			handler.sendMessage(handler
					.obtainMessage(PaymentSuccessfulActivity.STATUS_UPDATE));
		}
	}

 
	
	/**
	 * Loads the penalty asynchronously; on success the no-show screen or notification is shown, on
	 * error the ride is cleared from the session.
	 */
	private static void getPenaltyForNoShowScreen(final String rideID) {
		final Penalties.Listener listener = new Penalties.Listener() {
			
			@Override
			public void onPenaltiesRequestError(int transactionID,
					int requestCode, String responseCode) {
				// clear the ride since the penalty could not be loaded
				SessionService.getInstance().clearRide();
			}
			
			@Override
			public void onPenaltiesRequestDone(int transactionID,
					Penalty penalty) {
				passengerNoShow(penalty.id, rideID,
						penalty.amount, penalty.waived);
			}
		};
		
		Penalties.getInstance().getPenaltyForRide(rideID, listener);
	}
	
	/**
	 * Scheduled rides are checked first, so every failure of a scheduled ride goes to the
	 * driver-assigned screen regardless of the failure reason.
	 */
	private void rideFailure(HailInProgressActivity hailInProgressActivity,
			Ride ride) {
		String previousState = ride.previousState;

		// scheduled rides go to the driver assigned screen
		if (ride.isScheduledRide()) {
			DriverAssignedActivity.create(getContext());
			return;
		}

		// Order matters: a driver no-show counts as drivers-busy only after boarding; with any
		// other previous state it falls to the checks below, for example previous state "hailing"
		// ends in MSG_FAIL_HAILING.
		if (ride.isDriverDidNotShow()
				&& previousState.equals("passenger_on_board")) {
			updateHailInProgressActivity(hailInProgressActivity,
					HailInProgressActivity.MSG_DRIVERS_BUSY,
					3);

		} else if (ride.isPassengerDidNotShow()) {
			getPenaltyForNoShowScreen(ride.id);
		}

		else if (ride.isDriverCanceled()) {
			updateHailInProgressActivity(hailInProgressActivity,
					HailInProgressActivity.MSG_FAIL_DRIVER_CANCELED,
					3);

		}

		else if (previousState.equals("hailing")
				|| previousState.equals("hail_attempt")) {
			updateHailInProgressActivity(hailInProgressActivity,
					HailInProgressActivity.MSG_FAIL_HAILING,
					3);

		}

		else if (previousState.equals("hail_accepted")) {
			 updateHailInProgressActivity(hailInProgressActivity,
			 HailInProgressActivity.MSG_FAIL_EN_ROUTE, 3);

		} else if (previousState.equals("passenger_on_board")
				|| previousState.equals("processing_payment")
				|| previousState.equals("waiting_for_payment_instrument")
				|| previousState.equals("in_cab_activation")) {
			// do nothing
		} else {
			// on an undefined state
			 updateHailInProgressActivity(hailInProgressActivity,
			 HailInProgressActivity.MSG_FAIL_EN_ROUTE, 3);

		}
	}
	
	/**
	 * Background twin of rideFailure: same reason and previous-state checks, but each branch
	 * chooses the notification text and the screen that opening it leads to.
	 */
	private static void rideFailureNotification(Ride ride,
			String previousState) {
		if (ride.isPassengerDidNotShow()) {
			getPenaltyForNoShowScreen(ride.id);
		}
		else if (ride.isDriverCanceled()) {
			// Once on board, the notification leads to the trip screen; for earlier states the
			// target is the driver-assigned or hail screen depending on the countdown window.
			if (previousState.equals("passenger_on_board")) {
				Notifications
						.genericBackgroundNotification(
								R.string.notifications_failure_driver_canceled_title,
								R.string.notifications_failure_driver_canceled_body,
								TripInProgressActivity.class);

			} else if (previousState.equals("hail_accepted")) {
				Notifications
						.genericBackgroundNotification(
								R.string.notifications_failure_driver_canceled_title,
								R.string.notifications_failure_driver_canceled_body,
								isShowDriverAssigned(ride) ? DriverAssignedActivity.class : HailInProgressActivity.class);
			} else {
				// just to be safe
				Notifications
						.genericBackgroundNotification(
								R.string.notifications_failure_driver_canceled_title,
								R.string.notifications_failure_driver_canceled_body,
								isShowDriverAssigned(ride) ? DriverAssignedActivity.class : HailInProgressActivity.class);
			}
		} else if (ride.isDriverDidNotShow()) {
			if (previousState.equals("passenger_on_board")) {
				Notifications
						.genericBackgroundNotification(
								R.string.notifications_on_board_no_drivers_title,
								R.string.notifications_on_board_no_drivers_body,
								TripInProgressActivity.class);
			} else {
				Notifications.allDriversBusyNotification(ride.isScheduledRide());
			}
		} else if (previousState.equals("hail_attempt")
				|| previousState.equals("hailing")) {
			Notifications
					.genericBackgroundNotification(
							R.string.notifications_generic_failure_requesting_ride_title,
							R.string.notifications_generic_failure_requesting_ride_body,
							isShowDriverAssigned(ride) ? DriverAssignedActivity.class : HailInProgressActivity.class);
		} else if (previousState.equals("hail_accepted")) {
			Notifications
					.genericBackgroundNotification(
							R.string.notifications_generic_failure_driver_en_route_title,
							R.string.notifications_generic_failure_driver_en_route_body,
							isShowDriverAssigned(ride) ? DriverAssignedActivity.class : HailInProgressActivity.class);

		} else if (previousState.equals("passenger_on_board")) {
			Notifications
					.genericBackgroundNotification(
							R.string.notifications_generic_failure_trip_in_progress_title,
							R.string.notifications_generic_failure_trip_in_progress_body,
							TripInProgressActivity.class);
		} else if (previousState.equals("processing_payment")
				|| previousState.equals("waiting_for_payment_instrument")) {
			Notifications
					.genericBackgroundNotification(
							R.string.notifications_generic_failure_trip_in_progress_title,
							R.string.notifications_generic_failure_trip_in_progress_body,
							PaymentSuccessfulActivity.class);
		}
	}

	/**
	 * Uses the splash activity as context while it is alive, otherwise the application context.
	 */
	private static Context getContext() {
		SplashActivity splashActivity = (SplashActivity) BaseActivity
				.getInstanceOf(SplashActivity.class);
		if (splashActivity != null) {
			return splashActivity;
		} else {
			return App.getContext();
		}

	}

}
