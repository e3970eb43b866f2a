package com.rensato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.rensato.activity.HailInProgressActivity;
import com.rensato.activity.MissingPaymentMethodDetailsActivity;
import com.rensato.activity.PickupLocationActivity;
import com.rensato.impl.SessionService;
import com.rensato.passenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the user sees when the ride request cannot go through as asked. */
@RunWith(RobolectricTestRunner.class)
public class RideRefusalTest extends HomeScreenBase {

    private void requestRide(PickupLocationActivity home) {
        tap(home, R.id.confirm_request_confirm);
        pressDialog(R.id.alert_dialog_positive_button);
    }

    @Test
    public void declinedPreauthorizationIsShownOnTheHailingScreen() throws Exception {
        server.declineCard(server.addCard(passengerId, "4242", "visa"));
        requestRide(home());
        HailInProgressActivity hailing = next(HailInProgressActivity.class);
        await(() -> hailing.getString(R.string.preauth_fail_title).equals(dialogText(R.id.alert_dialog_title)));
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
        String other = rideRequestedElsewhere(server, "rider@example.com", "secret1", card); // from the passenger's other device

        requestRide(home);
        next(HailInProgressActivity.class);
        await(() -> SessionService.getInstance().getRide() != null && other.equals(SessionService.getInstance().getRide().id));
        assertEquals(other, server.latestRideId());
    }
}
