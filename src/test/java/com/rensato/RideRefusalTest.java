/*
 * Tests each way a ride request is stopped or redirected. Cases are a declined preauthorization, a
 * card missing its CVV, and a ride already opened from another device. The rest are bookings
 * within 30 minutes, refused by the app before sending or by the server afterwards.
 */
package com.rensato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rensato.activity.HailInProgressActivity;
import com.rensato.activity.MissingPaymentMethodDetailsActivity;
import com.rensato.activity.PickupLocationActivity;
import com.rensato.net.Rides;
import com.rensato.impl.SessionService;
import com.rensato.passenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the user sees when the ride request cannot go through as asked. */
@RunWith(RobolectricTestRunner.class)
public class RideRefusalTest extends HomeScreenBase {

    /**
     * Taps request and confirms the dialog that follows, the reminder checked in RideRequestTest.
     */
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
        // Only the request is tapped: the CVV screen opens with the card's token and no ride is
        // posted.
        tap(home(), R.id.confirm_request_confirm);
        assertEquals(card, started(MissingPaymentMethodDetailsActivity.class).getStringExtra("paymentMethodToken"));
        assertNull(server.lastRequest("POST", "rides"));
    }

    @Test
    public void rideOpenedFromAnotherDeviceIsFollowedInstead() throws Exception {
        String card = server.addCard(passengerId, "4242", "visa");
        PickupLocationActivity home = home();
        // Opened after the home screen loaded; requesting then follows this ride, and it stays the
        // server's latest, so no second ride was created.
        String other = rideRequestedElsewhere(server, "rider@example.com", "secret1", card); // from the passenger's other device

        requestRide(home);
        next(HailInProgressActivity.class);
        await(() -> SessionService.getInstance().getRide() != null && other.equals(SessionService.getInstance().getRide().id));
        assertEquals(other, server.latestRideId());
    }

    @Test
    public void aRideBookedNearNowStopsTheRequestBeforeItIsSent() throws Exception {
        server.addCard(passengerId, "4242", "visa");
        // not yet out to drivers, in its last 5 minutes: no countdown screen covers the map
        server.bookRide(passengerId, System.currentTimeMillis() / 1000 + 3 * 60);
        // The booking exists before home() loads, and the app refuses with its own dialog without
        // posting.
        tap(home(), R.id.confirm_request_confirm);
        assertEquals("Scheduled ride coming up", dialogText(R.id.alert_dialog_title));
        assertEquals("You have a scheduled ride within 30 minutes. Please cancel it before requesting a new ride.",
                dialogText(R.id.alert_dialog_content));
        assertNull(server.lastRequest("POST", "rides"));
    }

    @Test
    public void aRideBookedElsewhereNearNowIsRefusedWithTheServersWords() throws Exception {
        server.addCard(passengerId, "4242", "visa");
        PickupLocationActivity home = home();
        // Booked after the home screen loaded, so the request reaches the server, whose title and
        // message are shown. Closing ends hailing with no session ride and no new ride.
        String booked = server.bookRide(passengerId, System.currentTimeMillis() / 1000 + 10 * 60); // from the passenger's other device
        requestRide(home);
        HailInProgressActivity hailing = next(HailInProgressActivity.class);
        await(() -> "Ride already booked".equals(dialogText(R.id.alert_dialog_title)));
        assertEquals("You already have a ride booked within 30 minutes of that time.", dialogText(R.id.alert_dialog_content));
        pressDialog(R.id.alert_dialog_positive_button);
        assertTrue(hailing.isFinishing());
        assertNull(SessionService.getInstance().getRide());
        assertEquals(booked, server.latestRideId());
    }

    @Test
    public void aBookedRideAlreadyOutToDriversIsNotTakenForTheNewRequest() throws Exception {
        server.addCard(passengerId, "4242", "visa");
        PickupLocationActivity home = home();
        String booked = server.bookRide(passengerId, System.currentTimeMillis() / 1000 + 10 * 60);
        // Once dispatched the booking is hailing; the new request is refused, leaves no ride id,
        // and the booking stays hailing.
        server.dispatch(booked);
        requestRide(home);
        HailInProgressActivity hailing = next(HailInProgressActivity.class);
        await(() -> "Could not schedule ride".equals(dialogText(R.id.alert_dialog_title)));
        assertEquals("You already have a ride scheduled within 30 minutes of this time.", dialogText(R.id.alert_dialog_content));
        pressDialog(R.id.alert_dialog_positive_button);
        assertTrue(hailing.isFinishing());
        assertNull(Rides.getRideID());
        assertEquals("hailing", server.ride(booked).get("status").getAsString());
    }
}
