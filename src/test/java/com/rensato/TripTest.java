/*
 * Tests the trip screen from a ride requested on the map through to its end: changing the tip,
 * sharing the ETA by SMS, and trying to cancel. startTrip requests a ride and moves it on the stub
 * server through accept, arrive and start. It then runs the clock until the hail screen closes,
 * returns the trip screen, and stores the ride id in a field the tests use to build request paths
 * and read the stub's ride. Each test drives taps, hands sub-screen results back with
 * deliverResult, and checks the requests the stub recorded.
 */
package com.rensato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.rensato.activity.AddressSelectionActivity;
import com.rensato.activity.EnterPhoneEmailActivity;
import com.rensato.activity.HailInProgressActivity;
import com.rensato.activity.PaymentSuccessfulActivity;
import com.rensato.activity.ShareEtaActivity;
import com.rensato.activity.TipActivity;
import com.rensato.activity.TripInProgressActivity;
import com.rensato.models.Ride;
import com.rensato.passenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class TripTest extends RideTestBase {
    /**
     * Null until startTrip runs; every "rides/" + rideId path depends on it.
     */
    private String rideId;

    /** From the start to the trip screen: the driver accepts, arrives and the trip starts. */
    private TripInProgressActivity startTrip() throws Exception {
        HailInProgressActivity hail = requestRide();
        rideId = server.latestRideId();
        // All three status changes are made on the stub before the clock runs, so when the app's
        // polling next looks, the trip has already started and the trip screen is the one
        // expected.
        server.accept(rideId);
        server.arrive(rideId);
        server.startTrip(rideId);
        run(hail::isFinishing);
        return next(TripInProgressActivity.class);
    }

    @Test
    public void changesTheTipDuringTheTripUntilItEnds() throws Exception {
        TripInProgressActivity trip = startTrip();
        // 20% is the tip shown before any change is made.
        assertEquals("Change 20%", text(trip, R.id.trip_progress_change_text));
        assertEquals(View.VISIBLE, trip.findViewById(R.id.trip_progress_tip_change).getVisibility());
        tap(trip, R.id.trip_progress_tip_change);
        TipActivity tip = next(TipActivity.class);
        tap(tip, R.id.tip_amount_25);
        deliverResult(trip, tip);
        run(() -> text(trip, R.id.trip_progress_change_text).equals("Change 25%"));

        // The tip is sent as a ride PUT with a gratuity object of type percent, and the stub keeps
        // it on the ride, as checked below.
        JsonObject gratuity = server.lastRequest("PUT", "rides/" + rideId).body.getAsJsonObject("gratuity");
        assertEquals("percent", gratuity.get("type").getAsString());
        assertEquals(25, gratuity.get("amount").getAsInt());
        assertEquals(25, server.ride(rideId).getAsJsonObject("gratuity").get("amount").getAsInt());

        server.endTrip(rideId);
        // Once the trip is ended on the stub, the running clock lets polling close the trip screen
        // and open the payment screen.
        run(trip::isFinishing);
        next(PaymentSuccessfulActivity.class);
    }

    @Test
    public void sharesTheEtaToADestinationBySms() throws Exception {
        TripInProgressActivity trip = startTrip();
        assertEquals(View.VISIBLE, trip.findViewById(R.id.share_my_eta).getVisibility()); // the service area enables it
        tap(trip, R.id.share_my_eta);
        AddressSelectionActivity search = next(AddressSelectionActivity.class);
        type(search, R.id.search_field, "City Hall");
        ListView results = search.findViewById(R.id.results_list);
        run(() -> server.lastRequest("GET", "maps/search") != null && results.getChildCount() > 1);
        // The expected arrival is computed before the tap, from the same stub eta answer the app
        // gets for these points. It is now plus that drive time, formatted in the default time
        // zone.
        long eta = etaSeconds("37.788,-122.4075", "37.7793,-122.4193") * 1000L;
        String arrival = Ride.getFormattedTime(System.currentTimeMillis() + eta, TimeZone.getDefault().getID());
        // Position 1 skips the first row; the wait above made sure there is more than one row.
        results.performItemClick(results.getChildAt(1), 1, 1); // City Hall, found by the server's search
        deliverResult(trip, search);

        ShareEtaActivity share = next(ShareEtaActivity.class);
        assertEquals("37.7793,-122.4193", server.lastRequest("GET", "eta").query.get("destinations"));
        // If the app built its text in a later minute than the one computed above, the expected
        // time is computed once more from the same eta.
        if (!text(share, R.id.share_eta_body).contains(arrival)) { // the minute turned meanwhile
            arrival = Ride.getFormattedTime(System.currentTimeMillis() + eta, TimeZone.getDefault().getID());
        }
        String to = "1, Dr Carlton B Goodlett Pl, San Francisco, CA, 94102, US";
        assertEquals("I am on my way to " + to + " and should arrive at " + arrival + ".", text(share, R.id.share_eta_body));
        tap(share, R.id.share_eta_method_enter_phone);
        EnterPhoneEmailActivity phone = next(EnterPhoneEmailActivity.class);
        type(phone, R.id.text, "4155550199");
        tap(phone, R.id.done);
        deliverResult(share, phone);

        // The SMS intent is addressed to the entered number and carries a shorter message than the
        // one on the share screen.
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals("sms:4155550199", sms.getDataString());
        assertEquals("On my way to " + to + ", arriving at " + arrival + ". Track my ride in the app.", sms.getStringExtra("sms_body"));
    }

    @Test
    public void aTripUnderWayCannotBeCanceled() throws Exception {
        TripInProgressActivity trip = startTrip();
        tap(trip, R.id.cancel_icon);
        pressDialog(R.id.alert_dialog_positive_button);
        // Runs until the cancel PUT reaches the stub and the please-wait indicator is gone, so the
        // server's answer has been handled before the dialog is read.
        run(() -> server.lastRequest("PUT", "rides/" + rideId) != null && !trip.isPleaseWaitShown());

        JsonObject put = server.lastRequest("PUT", "rides/" + rideId).body;
        // The cancel PUT carries the device's position, which here is the test location LAT and
        // LNG.
        assertEquals(LAT, put.get("latitude").getAsDouble(), 1e-6);
        assertEquals(LNG, put.get("longitude").getAsDouble(), 1e-6);
        assertEquals("Trip in progress", dialogText(R.id.alert_dialog_title));
        // The dialog's title tells the user the trip is under way, and the trip screen stays open.
        assertFalse(trip.isFinishing());
    }

    /** The drive time the server's eta answers for these points. */
    private int etaSeconds(String from, String to) throws Exception {
        // Queries the stub's eta endpoint directly, outside the app, and reads duration in seconds
        // from the first entry of the response array.
        try (InputStream in = new URL(server.baseUrl() + "eta?origins=" + from + "&destinations=" + to).openStream()) {
            return JsonParser.parseReader(new InputStreamReader(in)).getAsJsonObject()
                    .getAsJsonArray("response").get(0).getAsJsonObject().get("duration").getAsInt();
        }
    }
}
