/*
 * Checks the plain request path: the confirmation reminder, the hailing screen and the ride the
 * server receives.
 */
package com.rensato;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.rensato.activity.HailInProgressActivity;
import com.rensato.activity.PickupLocationActivity;
import com.rensato.passenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RideRequestTest extends HomeScreenBase {

    @Test
    public void requestNowCreatesTheRideAndShowsHailing() throws Exception {
        String card = server.addCard(passengerId, "4242", "visa");
        PickupLocationActivity home = home();
        tap(home, R.id.confirm_request_confirm);
        // Requesting first shows the don't-pay-driver reminder; the ride is posted after its
        // positive button is pressed.
        assertEquals(home.getString(R.string.map_dont_pay_driver_reminder_title), dialogText(R.id.alert_dialog_title));
        pressDialog(R.id.alert_dialog_positive_button);
        started(HailInProgressActivity.class);
        await(() -> server.lastRequest("POST", "rides") != null);
        // The posted ride must carry the card's token, the Union Square address and exact
        // latitude, and the server must mark it hailing.
        JsonObject ride = server.lastRequest("POST", "rides").body;
        assertEquals(card, ride.getAsJsonObject("payment_instrument").get("token").getAsString());
        assertEquals(UNION_SQUARE, ride.get("pick_up_formatted_address").getAsString());
        assertEquals(LAT, ride.getAsJsonObject("pick_up_location").get("latitude").getAsDouble(), 0);
        assertEquals("hailing", server.ride(server.latestRideId()).get("status").getAsString());
    }
}
