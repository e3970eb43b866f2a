/*
 * Builds and posts the app's status-bar notifications for ride events, payments, credits,
 * split-fare requests and poor network. Most public methods pick localized title and body strings
 * from their arguments and pass them to showBackgroundNotification. That method clears all of the
 * app's notifications, skips posting while App reports an activity visible, logs an analytics
 * event, and then posts through a channel-based builder on Android O and later or a plain
 * Notification.Builder below that. The ride, payment, no-show and split-fare notifications share
 * NOTIFICATION_ID, so each new one replaces the one before it. The poor-network banner has its own
 * id, is shown only while an activity is visible, and is removed after five seconds through the
 * shared Handler.
 */
package com.rensato.impl;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.rensato.FlywheelReceiver;
import com.rensato.activity.DriverAssignedActivity;
import com.rensato.activity.FlywheelActivity;
import com.rensato.activity.HailInProgressActivity;
import com.rensato.activity.NoShowActivity;
import com.rensato.activity.PaymentSuccessfulActivity;
import com.rensato.activity.TripInProgressActivity;
import com.rensato.models.Invoice;
import com.rensato.models.Ride;
import com.rensato.passenger.R;
import com.rensato.utils.CurrencyUtils;

public class Notifications {
	private static final String TAG = "Notifications";
	/**
	 * Shared id for the background, no-show and split-fare notifications, so posting any of them
	 * replaces whichever one is currently shown.
	 */
	private static final int NOTIFICATION_ID = 100;
	/**
	 * Separate id so the short poor-network banner neither replaces nor is replaced by the ride
	 * notification under NOTIFICATION_ID.
	 */
	private static final int POOR_NETWORK_NOTIFICATION_ID = 101;
	/**
	 * The no-argument Handler binds to the Looper of the thread that first loads this class, and
	 * the delayed cancel in poorNetworkNotification runs on that thread.
	 */
	private static Handler handler = new Handler();

	public static void marketingNotification(String title, String message) {
		showBackgroundNotification(title, message, FlywheelActivity.class);
	}

	/**
	 * The flag picks both the string pair and the screen that a tap opens: scheduled rides go to
	 * DriverAssignedActivity, and immediate hails go to HailInProgressActivity.
	 */
	public static void allDriversBusyNotification(boolean scheduledRides) {
		String title = "";
		String message = "";
		if (scheduledRides) {
			title = App.getContext().getString(R.string.notifications_all_drivers_busy_scheduled_ride_title);
			message = App.getContext().getString(R.string.notifications_all_drivers_busy_scheduled_ride_body);
		} else {
			title = App.getContext().getString(R.string.notifications_all_drivers_busy_title);
			message = App.getContext().getString(R.string.notifications_all_drivers_busy_body);
		}
		showBackgroundNotification(title, message,
				scheduledRides ? DriverAssignedActivity.class : HailInProgressActivity.class);
	}

	public static void driverAcceptNotification(final Ride.Driver driver, int eta, Class<?> intendToOpen, String headsUpMessage) {
		
		String title = App.getContext().getString(R.string.notifications_driver_accept_title, driver.vehicle.fleet_name, driver.vehicle.cab_number);
		String body;
		// A non-empty headsUpMessage takes priority over any ETA text. Otherwise eta picks the
		// wording: eta 5 gives the ETA body with 5, eta 1 or 0 gives the one-minute body, and any
		// negative eta gives the body without an ETA.
		if (!TextUtils.isEmpty(headsUpMessage)) {
			body = App.getContext().getString(R.string.notifications_driver_accept_body_ab, headsUpMessage);
		}else if (eta>1){
			body = App.getContext().getString(R.string.notifications_driver_accept_body_eta, driver.name, eta);
		} else if (eta>=0){
			body = App.getContext().getString(R.string.notifications_driver_accept_body_eta_1, driver.name);
		} else
			body = App.getContext().getString(R.string.notifications_driver_accept_body_no_eta,
					driver.name); 
		showBackgroundNotification(title, body, intendToOpen);
	}

	public static void newDriverNotification(Ride ride, String pickupEtaTimeString) {
		String title = App.getContext().getString(R.string.notifications_new_driver_title);
		String body;
		// The scheduled wording with pickupEtaTimeString is used only while the scheduled pickup
		// time is still in the future. After that time passes, a scheduled ride falls through to
		// the live minutes-until-pickup ETA like any other ride.
		if (ride.isScheduledRide() && (System.currentTimeMillis() < ride.getPickUpTimeMilliseconds()))
			body = App.getContext().getString(R.string.notifications_new_driver_body_eta_sheduled, ride.hail.driver.vehicle.fleet_name, 
					ride.hail.driver.vehicle.cab_number, pickupEtaTimeString);
		else {
			int eta = SessionService.getInstance().getMinutesUntilPickup();
			// -999 marks an unknown pickup ETA
			if (eta == SessionService.UNKNOWN_ETA) 
				body = App.getContext().getString(R.string.notifications_new_driver_body_no_eta, ride.hail.driver.vehicle.fleet_name, 
						ride.hail.driver.vehicle.cab_number);
			else if (eta == 1)
				body = App.getContext().getString(R.string.notifications_new_driver_body_eta_1, ride.hail.driver.vehicle.fleet_name, 
						ride.hail.driver.vehicle.cab_number);
			else 
				body = App.getContext().getString(R.string.notifications_new_driver_body_eta, ride.hail.driver.vehicle.fleet_name, 
						ride.hail.driver.vehicle.cab_number, eta);
		}
			
		showBackgroundNotification(title, body,
				HailInProgressActivity.class);
	}

	@SuppressWarnings("deprecation")
	public static void poorNetworkNotification() {
		// Unlike the ride notifications, this banner is posted only while an app activity is
		// visible, and it does nothing when the app is in the background.
		if (App.isActivityVisible()) {
			final NotificationManager notificationManager = 
					(NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
			Context context = App.getContext();

			NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
			builder.setContentText("");
			builder.setContentTitle(context.getString(R.string.poor_network_coverage));
			builder.setSmallIcon(R.drawable.notification);

			// The content intent wraps an empty Intent, so the banner carries a tap target without
			// pointing at any particular screen.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					new Intent(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			builder.setContentIntent(contentIntent);

			notificationManager.notify(POOR_NETWORK_NOTIFICATION_ID, builder.build());

			// The cancel is limited to POOR_NETWORK_NOTIFICATION_ID, so it removes only this
			// banner after 5000 ms and leaves any ride notification in place.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					notificationManager.cancel(POOR_NETWORK_NOTIFICATION_ID);
				}
			}, 5000);
		}
	}

	/**
	 * An empty or null headsUpMessage selects the plain arrival body with the driver name.
	 * Otherwise the alternate body carries both the driver name and that message.
	 */
	public static void driverArrivedNotification(Ride.Driver driver, Class<?> intendToOpen, String headsUpMessage) {
		String title = App.getContext().getString(R.string.notifications_driver_arrived_title, driver.vehicle.fleet_name, driver.vehicle.cab_number);
		String body;
		if (TextUtils.isEmpty(headsUpMessage)) 
			body = App.getContext().getString(R.string.notifications_driver_arrived_body, driver.name);
		else 
			body = App.getContext().getString(R.string.notifications_driver_arrived_body_ab, driver.name, headsUpMessage);
		showBackgroundNotification(title, body, intendToOpen);
	}

	public static void passengerOnBoardNotification() {
		showBackgroundNotification(R.string.notifications_passenger_on_board_title,
				R.string.notifications_passenger_on_board_body,
				TripInProgressActivity.class);
	}

	public static void rideCompletedNotification() {
		showBackgroundNotification(R.string.notifications_ride_completed_title,
				R.string.notifications_ride_completed_body,
				PaymentSuccessfulActivity.class);
	}

	/**
	 * The net fare is formatted in the currency returned by App.applicationContext before it is
	 * placed into the body string.
	 */
	public static void paymentSuccessfulNotification(Invoice invoice) {
		String message = App.getContext().getString(R.string.notifications_payment_successful_body,
				CurrencyUtils.formatAmount(invoice.netFare, App.applicationContext.getCurrency()));
		showBackgroundNotification(App.getContext().getString(R.string.notifications_payment_successful_title), message,
				PaymentSuccessfulActivity.class);
	}

	public static void paymentFailedNotification(Listener clickListener) {
		showBackgroundNotification(R.string.notifications_payment_failed_title,
				R.string.notifications_payment_failed_body,
				PaymentSuccessfulActivity.class);
	}

	public static void genericBackgroundNotification(int titleId, int bodyId, Class<?> intendToOpen) {
		showBackgroundNotification(titleId, bodyId, intendToOpen);
	}

	/**
	 * The visibility check comes before clearNotification, so while an activity is visible the
	 * existing notifications are left alone. showBackgroundNotification clears first and then
	 * checks, which is the opposite order.
	 */
	public static void passengerNoShowNotification(final String rideID, final String penaltyID,
												   final int amount, final boolean waived) {
        if (App.isActivityVisible()) {
            return;
        } 
        clearNotification();
        
        String title;
        String body;
       	// A waived penalty uses fixed text. A charged penalty formats amount in the app currency
       	// and places it into the body.
       	if (waived) {
       		title = App.getContext().getString(R.string.notifications_passenger_no_show_waived_title);
       		body = App.getContext().getString(R.string.notifications_passenger_no_show_waived_body);
       	}
       	else {
       		title = App.getContext().getString(R.string.notifications_passenger_no_show_charged_title);
       		body = App.getContext().getString(R.string.notifications_passenger_no_show_charged_body,
												  CurrencyUtils.formatAmount(amount, App.applicationContext.getCurrency()));
       	}

    	passengerNoShowNotificationJellyBean(title, body, rideID, penaltyID, amount, waived);
    }

    /**
     * Builds a notification that opens NoShowActivity with the ride id, penalty id, amount and
     * waived flag as extras. Any exception is caught and printed, so a failure here only logs a
     * stack trace and nothing is shown.
     */
    private static void passengerNoShowNotificationJellyBean(final String title,
															 final String body,
															 final String rideID,
															 final String penaltyID,
															 final int amount,
															 final boolean waived) {
    	try {
    		Context context = App.getContext();
    		final NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    		Intent intent = new Intent(context.getApplicationContext(), NoShowActivity.class);
    		intent.putExtra("penaltyID", penaltyID);
    		intent.putExtra("rideID", rideID);
    		intent.putExtra("amount", amount);
    		intent.putExtra("waived", waived);
    		// FLAG_ACTIVITY_NEW_TASK is set because the launch comes from the application context
    		// rather than an activity. SINGLE_TOP reuses an instance of NoShowActivity that is
    		// already on top instead of stacking another one.
    		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    		// Request code 0 with the same target matches the earlier PendingIntent, because
    		// extras are ignored when matching. FLAG_UPDATE_CURRENT therefore overwrites the old
    		// extras with this penalty's values.
    		PendingIntent notifPendingIntent  = PendingIntent.getActivity(context.getApplicationContext(), 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification.Builder builder = new Notification.Builder(context);
    		builder.setContentTitle(title)
    		.setContentText(body)
    		.setSmallIcon(R.drawable.notification)
    		.setAutoCancel(true)
			.setContentIntent(notifPendingIntent)
    		.setSound(Uri.parse("android.resource://" + App.getContext().getPackageName() + "/raw/notification"));
    		
            // BigTextStyle lets the full body show when the notification is expanded, instead of
            // the single line that setContentText gives.
            Notification notification = new Notification.BigTextStyle(builder).bigText(body)
                    .setBigContentTitle(title).build();
            mNM.notify(NOTIFICATION_ID, notification);
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    }
    
    public static void newOrUnusedCreditNotification(String creditAmount, String expiryTime) {
    	// An empty expiryTime selects the plain body; otherwise the body names it as the expiry time.
    	// The notification goes through marketingNotification and opens FlywheelActivity.
    	marketingNotification(App.getContext().getString(R.string.notifications_new_or_unused_credits_title, creditAmount),
				(TextUtils.isEmpty(expiryTime)) ?
						App.getContext().getString(R.string.notifications_new_or_unused_credits_body) :
						App.getContext().getString(R.string.notifications_new_or_unused_credits_body_exploding, expiryTime));
    }
    
    /**
     * This notification is posted without clearing others and without checking whether an activity
     * is visible. It reuses NOTIFICATION_ID, so it replaces a ride notification that is currently
     * shown.
     */
    public static void splitFareNotification(String requester, String splitFareID) {
    	String message = requester + " would like to split a ride with you";
    	try {
    		Context context = App.getContext();
    		
    		Intent intent = new Intent(context, FlywheelActivity.class);
    		PendingIntent pendingIntentGoToFlywheel = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    		
    		NotificationCompat.Builder mBuilder =
    				new NotificationCompat.Builder(context)
    		        .setSmallIcon(R.drawable.notification)
    		        .setContentTitle("Split fare")
    		        .setContentText(message);
    		
    		mBuilder.setContentIntent(pendingIntentGoToFlywheel);
    		
    		// The intent variable is reassigned here. The content PendingIntent created above has
    		// already captured the FlywheelActivity intent, so this reassignment does not change
    		// the tap target.
    		intent = new Intent(context, FlywheelReceiver.class);
    		intent.setAction("SPLIT_FARE_DECLINE");
    		intent.putExtra("splitFareID", splitFareID);
    		// The splitFareID extra tells the receiver which request was declined.
    		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, -1, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    		mBuilder.addAction(R.drawable.ic_coins, "Decline", pendingIntent);

			intent = new Intent(context, FlywheelReceiver.class);
			intent.setAction("SPLIT_FARE_ACCEPT");
    		intent.putExtra("splitFareID", splitFareID);
    		// When the receiver gets this broadcast, the splitFareID extra identifies which
    		// request the user accepted.
    		pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    		mBuilder.addAction(R.drawable.ic_camera, "Accept", pendingIntent);
    		
    		
    		NotificationManager notificationManager =
    				(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    		
    		notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    	
    }
    
    /**
     * Resolves both resource ids to strings in the current locale and then follows the same path
     * as the string overload.
     */
    private static void showBackgroundNotification(final int firstLineId, final int secondLineId, Class<?> intendToOpen) {
    	showBackgroundNotification(App.getContext().getString(firstLineId),
				App.getContext().getString(secondLineId), intendToOpen);
    }
    
    private static void showBackgroundNotification(String title, String body, Class<?> intendToOpen) {
    	// Clearing happens before the visibility check, so a visible app still loses every posted
    	// notification, including the poor-network banner and any split-fare request.
    	clearNotification();

        if (App.isActivityVisible()) {
            return;
        } 
        // The analytics event is recorded only for notifications that actually reach the posting
        // step, because the visible-app case has already returned.
        AnalyticsService.trackEvent("notification_details", TAG, "title", title, "body", body);
        showBackgroundNotificationJellyBean(title, body, intendToOpen);
    }

	private static void showBackgroundNotificationJellyBean(final String title, final String message, final Class<?> intendToOpen) {
		// On Android O and later the work goes to the channel-based path and this method returns.
		// The Notification.Builder code below runs only on earlier releases.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			showBackgroundNotificationOreo(title, message, intendToOpen);
			return;
		}

    	try {
    		Context context = App.getContext();
    		final NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    		Intent intent = new Intent(context.getApplicationContext(), intendToOpen);
    		// CLEAR_TOP with SINGLE_TOP brings an existing instance of the target activity to the
    		// front and removes the activities above it, instead of starting a second copy.
    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    		// Request code 0 is shared by every target class. Intents for different activity
    		// classes still stay distinct, while a repeat for the same class updates the existing
    		// PendingIntent in place.
    		PendingIntent notifPendingIntent  = PendingIntent.getActivity(context.getApplicationContext(), 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Notification.Builder builder = new Notification.Builder(context);
    		builder.setContentTitle(title)
    		.setContentText(message)
    		.setSmallIcon(R.drawable.notification)
    		.setAutoCancel(true)
    		.setContentIntent(notifPendingIntent)
    		.setSound(Uri.parse("android.resource://" + App.getContext().getPackageName() + "/raw/notification"));
    		
            Notification notification = new Notification.BigTextStyle(builder).bigText(message)
                    .setBigContentTitle(title).build();
            mNM.notify(NOTIFICATION_ID, notification);
    	}
    	catch (Exception e) {
    		e.printStackTrace();
    	}
    }

	@SuppressLint("NewApi")
	@RequiresApi(api = Build.VERSION_CODES.O)
	private static void showBackgroundNotificationOreo(final String title, final String message, final Class<?> intendToOpen) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			try {
				Context context = App.getContext();
				final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
				String channelId = TAG;
				String channelName = TAG;
				int importance = NotificationManager.IMPORTANCE_HIGH;
				// Creating a channel that already exists leaves its importance unchanged, so
				// calling this on every notification only registers the channel the first time.
				NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
				notificationManager.createNotificationChannel(notificationChannel);
		
				Intent intent = new Intent(context.getApplicationContext(), intendToOpen);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				PendingIntent notificationPendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	
				// Passing channelId attaches the notification to the channel registered just
				// above, and that channel's high importance decides how the alert is presented.
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
				builder.setContentTitle(title)
						.setContentText(message)
						.setSmallIcon(R.drawable.notification)
						.setAutoCancel(true)
						.setContentIntent(notificationPendingIntent)
						.setSound(Uri.parse("android.resource://" + App.getContext().getPackageName() + "/raw/notification"));
	
				Notification notification = new NotificationCompat.BigTextStyle(builder).bigText(message)
						.setBigContentTitle(title).build();
				// Under the shared id, this post replaces any notification that the pre-O path or
				// the no-show path posted earlier.
				notificationManager.notify(NOTIFICATION_ID, notification);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
    
	public static void clear() {
		clearNotification();
	}

    public static void clearNotification() {
    	// cancelAll removes only this app's notifications, covering the ride, no-show, split-fare
    	// and poor-network ones together.
    	NotificationManager mNotificationManager=(NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    	 
        // Clears all notifications from the notification area
    	mNotificationManager.cancelAll();
    }
    
    public interface Listener {
        void dialogClick();
    }
}
