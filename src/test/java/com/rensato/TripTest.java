package com.rensato;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.rensato.activity.HailInProgressActivity;
import com.rensato.activity.TipActivity;
import com.rensato.activity.TripInProgressActivity;
import com.rensato.passenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TripTest extends RideTestBase {
    private String rideId;

    /** From the start to the trip screen: the driver accepts, arrives and the trip starts. */
    private TripInProgressActivity startTrip() throws Exception {
        HailInProgressActivity hail = requestRide();
        rideId = server.latestRideId();
        server.accept(rideId);
        server.arrive(rideId);
        server.startTrip(rideId);
        run(hail::isFinishing);
        return next(TripInProgressActivity.class);
    }

    @Test
    public void changesTheTipDuringTheTrip() throws Exception {
        TripInProgressActivity trip = startTrip();
        assertEquals("Change 20%", text(trip, R.id.trip_progress_change_text));
        tap(trip, R.id.trip_progress_tip_change);
        TipActivity tip = next(TipActivity.class);
        tap(tip, R.id.tip_amount_25);
        deliverResult(trip, tip);
        run(() -> text(trip, R.id.trip_progress_change_text).equals("Change 25%"));

        JsonObject gratuity = server.lastRequest("PUT", "rides/" + rideId).body.getAsJsonObject("gratuity");
        assertEquals("percent", gratuity.get("type").getAsString());
        assertEquals(25, gratuity.get("amount").getAsInt());
        assertEquals(25, server.ride(rideId).getAsJsonObject("gratuity").get("amount").getAsInt());
    }
}
