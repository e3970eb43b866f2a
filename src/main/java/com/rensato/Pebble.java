/*
 * Bridges a Pebble watch app, identified by APP_UUID, with the ride flow. The constructor
 * registers a PebbleKit data receiver, and each incoming button message is acknowledged and
 * handled on the thread that called register. Select or tap subscribes this object to ride updates
 * and starts WidgetService; up or down clears a ride that is not active and prompts the watch to
 * request one. rideUpdate turns ride states into text sent to the watch. kill unregisters the
 * receiver, drops the ride listener and closes the watch app.
 */
package com.rensato;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.rensato.impl.ActivityController;
import com.rensato.impl.AnalyticsService;
import com.rensato.impl.LogService;
import com.rensato.impl.SessionService;
import com.rensato.impl.WidgetService;
import com.rensato.models.Ride;
import com.getpebble.android.kit.PebbleKit;
import com.getpebble.android.kit.util.PebbleDictionary;

import java.util.UUID;

public class Pebble implements ActivityController.RideUpdateListener {
    private final static String TAG = "Pebble";
    public final static UUID APP_UUID = UUID.fromString("e15217c3-dbf8-461a-aeec-a4b1d8dc008e");

    /**
     * Dictionary keys and values shared with the watch app: KEY_BUTTON_EVENT carries the command,
     * and MESSAGE is the key for outgoing text, so both sides must use the same numbers.
     */
    public static final int KEY_BUTTON_EVENT = 0;
    public static final int BUTTON_EVENT_UP = 1;
    public static final int BUTTON_EVENT_DOWN = 2;
    public static final int BUTTON_EVENT_SELECT = 3;
    public static final int VIBRATE = 4;
    public static final int MESSAGE = 5;
    public static final int TAP = 6;

    private Context context;

    private PebbleKit.PebbleDataReceiver dataReceiver;

    public Pebble(Context c) {
        context = c;
        register();
    }

    public void kill() {
        context.unregisterReceiver(dataReceiver);
        closeRide();
        PebbleKit.closeAppOnPebble(context, APP_UUID);
    }

    public void startApp() {
        PebbleKit.startAppOnPebble(context, APP_UUID);
    }

    public void register() {
        // The Handler binds to the calling thread's Looper, so register must run on a thread that
        // has one, such as the main thread.
        final Handler handler = new Handler();
        dataReceiver = new PebbleKit.PebbleDataReceiver(APP_UUID) {

            @Override
            public void receiveData(final Context context, final int transactionId, final PebbleDictionary data) {
                final int cmd = data.getUnsignedIntegerAsLong(KEY_BUTTON_EVENT).intValue();
                LogService.d(TAG, "1received message from pebble! " + cmd);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        PebbleKit.sendAckToPebble(context, transactionId);
                        LogService.d(TAG, "received message from pebble! " + cmd);
                        switch (cmd) {
                            case BUTTON_EVENT_SELECT:
                            case TAP:
                                ActivityController.addRideUpdateListener(Pebble.this);
                                Intent intent = new Intent(context.getApplicationContext(), WidgetService.class);
                                try {
                                    context.startService(intent);
                                } catch (final IllegalStateException e) {
                                    LogService.e(TAG, "start_service_failed", e);
                                    AnalyticsService.trackErrorEvent("start_service_failed", TAG, "error to start Widget Service");
                                }
                                break;

                            case BUTTON_EVENT_UP:
                                clearRide();
                                break;
                            case BUTTON_EVENT_DOWN:
                                clearRide();
                                break;
                        }
                    }
                });
            }
        };

        PebbleKit.registerReceivedDataHandler(context, dataReceiver);
        LogService.d(TAG, "Pebble is " + (PebbleKit.isWatchConnected(context) ? "connected" : "not connected"));
        if (PebbleKit.areAppMessagesSupported(context)) {
            LogService.d(TAG, "App Message is supported!");
        }
    }

    @Override
    public void rideUpdate(Ride ride) {
        // A null ride is ignored. A failed ride sends its failure reason and a completed ride
        // sends nothing; both stop updates. An en-route ride with driver name Sam sends "Sam is En
        // Route", and unmatched states send the raw status.
        if (ride != null) {
            if (ride.isFailed()) {
                sendToWatch(ride.failure_reason);
                closeRide();
            } else if (ride.isCompleted()) {
                closeRide();
            } else if (ride.isEnRoute()) {
                sendToWatch(ride.hail.driver.name + " is En Route");
            } else if (ride.isOnLocation()) {
                sendToWatch(ride.hail.driver.name + " is On Location");
            } else {
                sendToWatch(ride.status);
            }
        }
    }

    /**
     * Clears the session ride only when there is none or it is not in an active state, so a button
     * press never drops an ongoing ride.
     */
    private void clearRide() {
        Ride ride = SessionService.getInstance().getRide();
        if (ride == null || (ride != null && !ride.isActiveState())) {
            SessionService.getInstance().clearRide();
            sendToWatch("Request a ride");
        }
    }

    /**
     * Only stops ride updates; the watch app and data receiver stay in place.
     */
    private void closeRide() {
        ActivityController.removeListener(this);
    }

    private void sendToWatch(String message) {
        PebbleDictionary data = new PebbleDictionary();
        data.addString(MESSAGE, message);
        PebbleKit.sendDataToPebble(context, APP_UUID, data);
    }
}
