/*
 * Receives push messages, copies their data into a Bundle and routes each one by its "type" value
 * to a credit, marketing, split-fare or ride handler. Ride and split-fare payloads are parsed as
 * JSON and passed to the session by consumeRideMessage, which also stamps the shared static
 * lastMessageTime read by timeSinceLastGCMMessage. Ride messages first pass a filter that drops
 * those for another ride or with a stale hail sort order. If the app is not running, a ride
 * message only relaunches it.
 */
package com.rensato.fcm;

import android.os.Bundle;

import com.rensato.UI;
import com.rensato.impl.AnalyticsService;
import com.rensato.impl.App;
import com.rensato.impl.BuildConfig;
import com.rensato.impl.LogService;
import com.rensato.impl.Notifications;
import com.rensato.impl.SessionService;
import com.rensato.models.Ride;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service responsible for handling incoming push messages.
 */
public class AppFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "GCMIntentService";

    /**
     * Set only when a ride or split-fare message is consumed; credit and marketing messages leave
     * it untouched. It starts at 0.
     */
    private static long lastMessageTime;


    /**
     * Before any ride message has been consumed, lastMessageTime is 0, so this returns the whole
     * current epoch time in milliseconds, a very large value.
     */
    public static long timeSinceLastGCMMessage() {
        return System.currentTimeMillis() - lastMessageTime;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        LogService.d(TAG, "onMessage");
        if (message.getData().isEmpty()) {
            LogService.d(TAG, "onMessage null intent");
            return;
        }
        Bundle extras = new Bundle();
        for(Map.Entry<String, String> entry : message.getData().entrySet()) {
            extras.putString(entry.getKey(), entry.getValue());
        }
        // A payload without "type" cannot be routed, so it is dropped before analytics is
        // recorded.
        String type = extras.getString("type");
        if (type == null) {
            LogService.d(TAG, "onMessage null type");
            return;
        }
        AnalyticsService.trackEvent("gcm_event", TAG, new String[]{"message", type});
        // The checks run in this order: the credit types match exactly, the marketing type matches
        // ignoring case, and any type containing "split_fare" goes to the split-fare handler.
        // Every other type, including unknown ones, is treated as a ride message.
        if ("credit_congratulation".equals(type) || "credit_reminder".equals(type)) {
            onCreditMessage(type, extras.getString("credit"));
        } else if (type.equalsIgnoreCase("marketing_message")) {
            onMarketingMessage(extras.getString("message"));
        } else if (type.contains("split_fare")) {
            onSplitFareMessage(type, extras.getString("split_fare"));
        }
        else {
            onRideMessage(type, extras.getString("ride"));
        }
    }

    /**
     * Split-fare messages skip the ride id and sort order filter in onRideMessage and go straight
     * to consumeRideMessage once the JSON parses.
     */
    private void onSplitFareMessage(final String type, final String ride) {
        if (ride == null) {
            LogService.d(TAG, "onSplitFareMessage null split_fare");
            return;
        }
        try {
            consumeRideMessage(type, new JSONObject(ride));
        } catch (JSONException e) {
            LogService.e(TAG, "onSplitFareMessage exception", e);
        }

    }

    /**
     * A missing or malformed "message" value is caught by the broad catch and logged; a missing
     * title or body becomes an empty string through optString.
     */
    private void onMarketingMessage(String msg) {
        try {
            JSONObject json = new JSONObject(msg);
            Notifications.marketingNotification(json.optString("title"), json.optString("body"));
        } catch (Exception e) {
            LogService.e(TAG, "onMarketingMessage exception", e);
        }

    }

    private void onRideMessage(final String type, String rideJson) {
        try {
            LogService.d(TAG, "onRideMessage type=" + type + " ride=" + rideJson);

            // With no App instance the app is launched, and this message itself is not processed.
            if (App.getInstance() == null) {
                // starts the app fresh
                LogService.d(TAG, "app killed, starting...");
                App.launch(this);
                return;
            }
            // make sure it is for the currently displayed ride and that the ride sort order is current
            final JSONObject ride = new JSONObject(rideJson);
            final String messageHailStatus = ride.optString("hail_status");
            // A missing sort order reads as 0, which the check below always lets through.
            final int messageHailSortOrder = ride.optInt("hail_sort_order", 0);
            final String rideId = ride.optString("id");
            Ride currentRide = SessionService.getInstance().getRide();
            final int messageHailStateId = Ride.Hail.getStateId(messageHailStatus);
            // When the ids differ, the message is still consumed if there is no current ride or
            // the current ride has no id. Otherwise it belongs to another ride and is ignored.
            if (currentRide == null ||
                rideId == null || !rideId.equals(currentRide.id)) {
                if (currentRide == null || currentRide.id == null) {
                    // no current ride to compare against, continue processing
                    consumeRideMessage(type, ride);
                    return;
                }
                else {
                    // message is for a different ride, ignore
                    LogService.d(TAG, "Ride id mismatch; ignored GCM message rideID=" + rideId + (currentRide == null ? " currentRide=null" : "currentRide.id=" + currentRide.id));
                }
                return;
            } else {
                // if the current sort order is greater, do nothing (there is another more current hail status supposedly on the way)
                final int currentHailStateId = currentRide.hail != null ? Ride.Hail.getStateId(currentRide.hail.status) : -1;
                // Example: if the current hail sort_order is 5, a message with 6 or 0 is consumed,
                // one with 4 is ignored, and one with 5 goes on to the equal-order check below.
                if (currentRide.hail == null || messageHailSortOrder > currentRide.hail.sort_order || messageHailSortOrder == 0) {
                    // current hail sort is not populated or message sort order is bigger - process
                    consumeRideMessage(type, ride);
                } else {
                    // current hail sort is bigger or equal - certain states are allowed as "out of order"
                    if (messageHailSortOrder == currentRide.hail.sort_order &&
                        (Ride.Hail.isStateDownstream(currentHailStateId, messageHailStateId) || type.equals("purchase_fail") || type.equals("update_location"))) {
                        consumeRideMessage(type, ride);
                    } else {
                        LogService.d(TAG, "Hail message out of order; ignored GCM message");
                    }
                }
            }
        } catch (Exception e) {
            LogService.e(TAG, "onRideMessage exception", e);
        }
    }

    private static void consumeRideMessage(final String type, final JSONObject jsonRide) {
        lastMessageTime = System.currentTimeMillis();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    SessionService.getInstance().onGCMRideMessage(type, jsonRide);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };

        // In test mode the session is updated synchronously on the calling thread; otherwise the
        // update is posted through UI.invokeLater.
        if (BuildConfig.testMode) {
            runnable.run();
        } else {
            UI.invokeLater(runnable);
        }
    }

    private void onCreditMessage(final String type, final String creditString) {
        LogService.d(TAG, "onCreditMessage type=" + type + " credit=" + creditString);
        UI.invokeLater(new Runnable() {
            @Override
            public void run() {
                SessionService.getInstance().onGCMCreditMessage(type, creditString);
            }
        });
    }

    @Override
    public void onNewToken(String token) {

    }
}
