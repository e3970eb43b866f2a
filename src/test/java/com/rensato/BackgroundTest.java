/*
 * Drives the app while its screens are hidden, as the host would: most tests store a passenger,
 * launch, reach the map and send the screens home, then feed FCM messages through push, tap
 * widgets through the shadow widget manager, or broadcast watch messages. Each then checks
 * notification 100, the stub server's recorded requests, or the activities and services the app
 * asked Android to start. ridePush reads the server's current ride, so each server state change
 * (accept, arrive, endTrip) must come before the push that reports it. The WidgetService
 * controller is kept between widget taps, so a service that stopped itself is destroyed before the
 * next tap.
 */
package com.rensato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.getpebble.android.kit.Constants;
import com.getpebble.android.kit.util.PebbleDictionary;
import com.rensato.activity.FlywheelActivity;
import com.rensato.activity.HailInProgressActivity;
import com.rensato.activity.NoShowActivity;
import com.rensato.activity.PickupLocationActivity;
import com.rensato.activity.SplashActivity;
import com.rensato.fcm.AppFirebaseMessagingService;
import com.rensato.impl.Account;
import com.rensato.impl.App;
import com.rensato.impl.SessionService;
import com.rensato.impl.MapService;
import com.rensato.impl.WidgetService;
import com.rensato.passenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import stubhost.ShadowWidgetHost;

/** Jobs the host starts: push messages, notifications and their buttons, the home-screen widget, the watch. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidgetHost.class)
public class BackgroundTest extends AppTestBase {

    @Test
    public void splitFareButtonsReachTheReceiverAndTheServer() throws Exception {
        storedUser("rider@example.com", "secret1");
        SplashActivity splash = launch();
        PickupLocationActivity map = next(PickupLocationActivity.class);
        home(splash, map);

        // The split_fare value is a JSON string inside the data map, as FCM carries only string
        // values.
        push("type", "split_fare_request", "split_fare", "{\"id\":\"sf7\",\"passenger_first_name\":\"Alex\"}");
        Notification n = shown();
        assertEquals("Alex would like to split a ride with you", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Accept", n.actions[1].title.toString());
        // actions[1] is the Accept button; sending its PendingIntent reaches the receiver, which
        // makes the PUT on a worker thread, hence the await.
        n.actions[1].actionIntent.send();
        await(() -> server.lastRequest("PUT", "split_fare/sf7") != null);
        assertEquals("accepted", server.lastRequest("PUT", "split_fare/sf7").body.get("status").getAsString());
        // Answering from the notification also clears it.
        assertEquals(0, notifications().getActiveNotifications().length);
        for (Notification.Action button : n.actions) {
            assertEquals(FlywheelReceiver.class.getName(),
                    shadowOf(button.actionIntent).getSavedIntent().getComponent().getClassName());
        }
    }

    @Test
    public void pushMessagesOfEveryKindWhileTheAppIsHidden() throws Exception {
        storedRider();
        SplashActivity splash = launch();
        PickupLocationActivity map = next(PickupLocationActivity.class);
        home(splash, map);

        // The amount is in cents, so 500 shows as $5.00; the expiry time is checked only by
        // pattern because its local rendering depends on the time zone.
        push("type", "credit_congratulation", "credit", "{\"amount\":500,\"expires_at\":1797706560}");
        assertEquals("You have $5.00 in ride credit", title(shown()));
        assertTrue(shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString()
                .matches("Use your credit before it expires at \\d+:\\d\\d[ap]m on \\d+/\\d+/\\d{4}\\."));
        push("type", "marketing_message", "message", "{\"title\":\"Weekend\",\"body\":\"Half price\"}");
        assertEquals("Weekend", title(shown()));

        // The ride message needs a ride the app itself holds, so it is hailed through the widget
        // first.
        String ride = hailFromWidget();
        server.accept(ride);
        push("type", "status_update", "ride", ridePush(ride));
        assertEquals("Bay Cabs cab 1042 is coming", title(shown()));
        server.arrive(ride);
        // The location update must not change the notification to something else; only the
        // following status update sets the arrived title.
        push("type", "update_location", "ride", ridePush(ride));
        push("type", "status_update", "ride", ridePush(ride));
        assertEquals("Bay Cabs cab 1042 has arrived", title(shown()));
        server.startTrip(ride);
        server.endTrip(ride);
        push("type", "record_purchase", "ride", ridePush(ride));
        assertEquals("Ride completed", title(shown()));

        // Back on the map shuts the app's services down; the next ride message starts the app.
        map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Payment completes before the push, so the status update describes a ride that has fully
        // ended.
        server.completePayment(ride);
        push("type", "status_update", "ride", ridePush(ride));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        // The app is started from a service, which is not an activity, so the intent must carry
        // NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void rideEndingsByPushWhileTheAppIsHidden() throws Exception {
        storedRider();
        SplashActivity splash = launch();
        PickupLocationActivity map = next(PickupLocationActivity.class);
        home(splash, map);

        String ride = hailFromWidget();
        server.fail(ride, "could_not_find_driver");
        push("type", "ride_fail", "ride", ridePush(ride, "reason", "could_not_find_driver",
                "additional_data", "", "advance_booking", false));
        // The could_not_find_driver reason is shown to the user as a busy message, not as the raw
        // code.
        assertEquals("All drivers are busy", title(shown()));

        String noShow = hailFromWidget();
        server.accept(noShow);
        push("type", "status_update", "ride", ridePush(noShow));
        server.passengerNoShow(noShow);
        push("type", "passenger_did_not_show", "ride", ridePush(noShow, "amount", 500, "waived", false,
                "penalty_id", "pen"));
        // Reads id 100 directly because the earlier status notification may still be there; title
        // returns null for a missing notification, so the loop keeps polling.
        await(() -> "No-show fee charged".equals(title(shadowOf(notifications()).getNotification(100))));
        // Tapping the fee notice opens the no-show screen for the ride that was charged.
        shown().contentIntent.send();
        NoShowActivity fee = next(NoShowActivity.class);
        assertEquals(noShow, fee.getIntent().getStringExtra("rideID"));
        // Hides the fee screen so the next hail again runs with no screen in front.
        home(fee);

        ride = hailFromWidget();
        server.accept(ride);
        push("type", "status_update", "ride", ridePush(ride));
        server.startTrip(ride);
        server.endTrip(ride);
        server.declinePayment(ride);
        push("type", "purchase_fail", "ride", ridePush(ride));
        assertEquals("Payment failed", title(shown()));
        // Three widget taps in this test, so exactly three POSTs to rides; a retry or a duplicate
        // hail would change the count.
        assertEquals("one hail per widget tap", 3,
                server.requests().stream().filter(r -> r.method.equals("POST") && r.path.equals("rides")).count());
    }

    @Test
    public void notificationTapsOpenTheRideScreens() throws Exception {
        storedRider();
        SplashActivity splash = launch();
        PickupLocationActivity map = next(PickupLocationActivity.class);
        home(splash, map);
        String ride = hailFromWidget();
        server.accept(ride);
        push("type", "status_update", "ride", ridePush(ride));
        shown().contentIntent.send();
        HailInProgressActivity hail = next(HailInProgressActivity.class);
        // Opening the ride screen from the notification removes it.
        assertEquals(0, notifications().getActiveNotifications().length);
        home(hail);

        push("type", "marketing_message", "message", "{\"title\":\"Weekend\",\"body\":\"Half price\"}");
        shown().contentIntent.send();
        next(FlywheelActivity.class);
        assertEquals(0, notifications().getActiveNotifications().length);
    }

    @Test
    public void widgetTapHailsFromWhereThePhoneIs() throws Exception {
        storedRider();
        SplashActivity splash = launch();
        PickupLocationActivity map = next(PickupLocationActivity.class);
        home(splash, map);

        int widget = widgets().createWidget(WidgetProvider.class, R.layout.widget);
        hailFromWidget(widget);
        // The pickup comes from the GPS fix that hailFromWidget supplies, so it matches LAT within
        // 1e-4 degrees.
        JsonObject pickup = server.lastRequest("POST", "rides").body.getAsJsonObject("pick_up_location");
        assertEquals(LAT, pickup.get("latitude").getAsDouble(), 1e-4);
        await(() -> "hailing".equals(widgetText(widget)));
        // the map's own lookup of a new fix is no second hail
        boolean[] answered = {false};
        // The listener only signals that the map service answered, so the test can wait for the
        // geocode to finish before counting hails.
        MapService.getInstance().addListener(new MapService.Listener() {
            public void onMapServiceCmdDone(int what, Object result) { answered[0] = true; }
            public void onMapServiceCmdError(int what, int error) { }
        });
        // A fix about 0.01 degrees north makes the map look up a new address; the final count of
        // one POST proves this does not hail again.
        MapService.getInstance().onReverseGeocode(LAT + 0.01, LNG);
        await(() -> answered[0]);

        // With a ride under way, a tap opens the app instead.
        widgets().getViewFor(widget).performClick();
        idle();
        startService(WidgetService.class);
        next(FlywheelActivity.class);
        assertEquals(1, server.requests().stream().filter(r -> r.method.equals("POST") && r.path.equals("rides")).count());
    }

    @Test
    public void watchSelectHailsAndTheWatchHearsTheRide() throws Exception {
        storedRider();
        // The watch link is on only when Bluetooth is enabled in the account.
        Account.getInstance().enableBluetooth(true);
        launch();
        next(PickupLocationActivity.class);

        PebbleDictionary select = new PebbleDictionary();
        select.addUint32(Pebble.KEY_BUTTON_EVENT, Pebble.BUTTON_EVENT_SELECT);
        // The transaction id 42 goes in with the select press, so the app's ACK can be matched to
        // it.
        app.sendBroadcast(new Intent(Constants.INTENT_APP_RECEIVE).putExtra(Constants.APP_UUID, Pebble.APP_UUID)
                .putExtra(Constants.TRANSACTION_ID, 42).putExtra(Constants.MSG_DATA, select.toJsonString()));
        idle();
        assertEquals(42, sentToWatch(Constants.INTENT_APP_ACK).getIntExtra(Constants.TRANSACTION_ID, 0));
        startService(WidgetService.class);
        // A fresh fix lets the service find where the phone is and send the hail.
        fix(LAT, LNG);
        await(() -> server.lastRequest("POST", "rides") != null);
        await(() -> {
            Intent last = sentToWatch(Constants.INTENT_APP_SEND);
            return last != null && PebbleDictionary.fromJson(last.getStringExtra(Constants.MSG_DATA))
                    .getString(Pebble.MESSAGE).equals("hailing");
        });
    }

    /** The last message the app broadcast to the watch app with that action. */
    private Intent sentToWatch(String action) {
        // Walks every broadcast and keeps the last match, so a later message replaces an earlier
        // one; null when none was sent.
        Intent last = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(sent.getAction())) {
                last = sent;
            }
        }
        return last;
    }

    /** The user taps the home-screen widget; the hail goes out from where the phone is. */
    private String hailFromWidget(int widget) throws Exception {
        // Kept so the wait below can tell a new ride from one left by an earlier tap; null before
        // the first hail, when any ride counts as new.
        String before = server.latestRideId();
        // The controller is null on the first tap of a test.
        if (widgetService != null && shadowOf(widgetService.get()).isStoppedBySelf()) {
            widgetService.destroy(); // as Android does once a service stops itself
        }
        widgets().getViewFor(widget).performClick();
        idle();
        // The widget tap only asks Android to start the service; it runs when the test starts it
        // here.
        widgetService = startService(WidgetService.class);
        fix(LAT, LNG);
        // Waits until the server holds a new ride and the app's session has taken that same ride,
        // so the caller can push messages about it.
        await(() -> server.latestRideId() != null && !server.latestRideId().equals(before)
                && SessionService.getInstance().getRide() != null
                && server.latestRideId().equals(SessionService.getInstance().getRide().id));
        return server.latestRideId();
    }

    private String hailFromWidget() throws Exception {
        // Each call adds a new widget, so every hail starts from a fresh widget.
        return hailFromWidget(widgets().createWidget(WidgetProvider.class, R.layout.widget));
    }

    private ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app));
    }

    private String widgetText(int widget) {
        return ((TextView) widgets().getViewFor(widget)).getText().toString();
    }

    private ServiceController<WidgetService> widgetService;

    /** A ride as the server pushes it: the hail's fields sit beside the ride's. */
    private String ridePush(String rideId, Object... more) {
        JsonObject ride = server.ride(rideId), hail = ride.getAsJsonObject("hail");
        // more holds name/value pairs; Gson turns each value into JSON, so 500 stays a number and
        // false a boolean.
        for (int i = 0; i < more.length; i += 2) {
            ride.add((String) more[i], App.getGson().toJsonTree(more[i + 1]));
        }
        // The hail's status, id, order and driver are copied beside the ride's own fields, the
        // shape the app reads from a push.
        ride.add("hail_status", hail.get("status"));
        ride.add("hail_id", hail.get("id"));
        ride.add("hail_sort_order", hail.get("sort_order"));
        ride.add("driver", hail.get("driver"));
        ride.addProperty("substitution_alert_name", "");
        return ride.toString();
    }

    /** FCM hands a message to the service on one of its worker threads. */
    private void push(String... data) throws Exception {
        RemoteMessage.Builder message = new RemoteMessage.Builder("x@fcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        // A new service instance for each message.
        AppFirebaseMessagingService fcm = Robolectric.setupService(AppFirebaseMessagingService.class);
        Throwable[] failed = new Throwable[1];
        // Runs off the main thread as FCM does; anything thrown there would not fail the test, so
        // it is caught and rethrown here.
        Thread worker = new Thread(() -> {
            try {
                fcm.onMessageReceived(message.build());
            } catch (Throwable t) {
                failed[0] = t;
            }
        });
        worker.start();
        worker.join();
        if (failed[0] != null) {
            throw new AssertionError(failed[0]);
        }
        // The service posts its work to the main looper, so it runs only once the looper idles.
        idle();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String title(Notification n) {
        return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE);
    }

    private Notification shown() {
        // All checks here read the notification with id 100.
        Notification n = shadowOf(notifications()).getNotification(100);
        assertNotNull("no notification", n);
        return n;
    }
}
