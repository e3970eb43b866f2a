package com.rensato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rensato.activity.HailInProgressActivity;
import com.rensato.activity.MissingPaymentMethodDetailsActivity;
import com.rensato.activity.PickupLocationActivity;
import com.rensato.impl.SessionService;
import com.rensato.passenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** What the user sees when the ride request cannot go through as asked. */
@RunWith(RobolectricTestRunner.class)
public class RideRefusalTest extends HomeScreenBase {

    private void requestRide(PickupLocationActivity home) {
        tap(home, R.id.confirm_request_confirm);
        press(R.id.alert_dialog_positive_button);
    }

    @Test
    public void declinedPreauthorizationIsShownOnTheHailingScreen() throws Exception {
        server.declineCard(server.addCard(passengerId, "4242", "visa"));
        requestRide(home());
        HailInProgressActivity hailing = next(HailInProgressActivity.class);
        await(() -> hailing.getString(R.string.preauth_fail_title).equals(dialogTitle()));
    }

    @Test
    public void cardWithoutCvvAsksForItBeforeAnyRideIsSent() throws Exception {
        String card = server.addCardNeedingCvv(passengerId, "4242", "visa");
        tap(home(), R.id.confirm_request_confirm);
        assertEquals(card, started(MissingPaymentMethodDetailsActivity.class).getStringExtra("paymentMethodToken"));
        assertNull(server.lastRequest("POST", "rides"));
    }

    @Test
    public void rideOpenedFromAnotherDeviceIsFollowedInstead() throws Exception {
        String card = server.addCard(passengerId, "4242", "visa");
        PickupLocationActivity home = home();
        String token = post("login", "{\"email\":\"rider@example.com\",\"password\":\"secret1\"}").get("auth_token").getAsString();
        String other = post("rides", "{\"auth_token\":\"" + token + "\",\"payment_instrument\":{\"token\":\"" + card
                + "\"},\"pick_up_location\":{\"latitude\":" + LAT + ",\"longitude\":" + LNG + "}}").get("id").getAsString();

        requestRide(home);
        next(HailInProgressActivity.class);
        await(() -> SessionService.getInstance().getRide() != null && other.equals(SessionService.getInstance().getRide().id));
        assertEquals(other, server.latestRideId());
    }

    /** A call from the passenger's other device. */
    private JsonObject post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
    }
}
