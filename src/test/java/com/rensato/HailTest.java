/*
 * Follows a hailed ride from the request to each outcome the server can give: a driver accepting,
 * arriving and starting the trip; no driver found; a passenger no-show; a substitute vehicle; and
 * a declined preauthorization. Each test gets the hail screen from requestRide or
 * requestFromTheMap and reads the new ride's id from the stub server. It then changes the ride's
 * state through the server and waits with run until the hail screen reflects the change.
 * Assertions check shown texts, intents started, requests logged by the server and whether the
 * hail screen finishes.
 */
package com.rensato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.rensato.activity.HailInProgressActivity;
import com.rensato.activity.NoShowActivity;
import com.rensato.activity.PaymentSettingsActivity;
import com.rensato.activity.PhoneCallPermissionActivity;
import com.rensato.activity.TripInProgressActivity;
import com.rensato.impl.SessionService;
import com.rensato.passenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HailTest extends RideTestBase {
    @Test
    public void followsTheDriverFromAcceptanceToTheTrip() throws Exception {
        HailInProgressActivity hail = requestRide();
        // Before a driver accepts, the status line shows the pickup address.
        assertEquals("333 Post St, San Francisco, CA 94108", text(hail, R.id.map_status_text));
        String id = server.latestRideId();

        server.accept(id);
        // The header can change before the driver line fills, so the wait needs both, or line1
        // could still be empty.
        run(() -> text(hail, R.id.header_text).equals("Driver on the way") && text(hail, R.id.map_driverinfo_line1).length() > 0);
        assertEquals("Sam Rivera arrives in 1 min", text(hail, R.id.map_driverinfo_line1));
        assertEquals("Bay Cabs", text(hail, R.id.map_driverinfo_fleet_name));
        assertEquals("#1042", text(hail, R.id.map_driverinfo_cab_number));
        // The ETA request asks for the time to the pickup coordinates, which gives the 1 min in
        // line1.
        assertEquals("37.788,-122.4075", server.lastRequest("GET", "eta").query.get("destinations"));

        assertEquals(View.VISIBLE, hail.findViewById(R.id.map_driverinfo_call_driver).getVisibility());
        tap(hail, R.id.map_driverinfo_call_driver);
        // Calling first passes through the phone-call permission screen; the ACTION_CALL intent
        // with the driver's number follows.
        next(PhoneCallPermissionActivity.class);
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4155550111", call.getDataString());

        // Back on the hail screen sends the user home instead of closing the ride; only the key-up
        // event is dispatched.
        hail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        server.arrive(id);
        run(() -> text(hail, R.id.map_driverinfo_line1).equals("Sam Rivera has arrived"));
        // The arrival dialog names the fleet and the cab number.
        assertEquals("Bay Cabs cab 1042 has arrived", dialogText(R.id.alert_dialog_title));

        server.startTrip(id);
        // Starting the trip closes the hail screen and opens the trip screen.
        run(hail::isFinishing);
        TripInProgressActivity trip = next(TripInProgressActivity.class);
        assertEquals("Sam Rivera", text(trip, R.id.driver_name));
    }

    @Test
    public void noDriverFoundShowsTheBusyDialogAndClearsTheRide() throws Exception {
        HailInProgressActivity hail = requestRide();
        // The server fails the ride with could_not_find_driver, which brings the all-drivers-busy
        // dialog.
        server.fail(server.latestRideId(), "could_not_find_driver");
        run(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.notifications_all_drivers_busy_title), dialogText(R.id.alert_dialog_title));
        pressDialog(R.id.alert_dialog_positive_button);
        assertTrue(hail.isFinishing());
        // Pressing OK closes the hail screen and clears the ride kept in the session.
        assertNull(SessionService.getInstance().getRide());
    }

    @Test
    public void passengerNoShowOpensTheNoShowNoticeWithThePenalty() throws Exception {
        HailInProgressActivity hail = requestRide();
        String id = server.latestRideId();
        server.accept(id);
        // The no-show comes after acceptance; the notice's fee text needs the penalty request
        // asserted below.
        server.passengerNoShow(id);
        run(hail::isFinishing);
        NoShowActivity noShow = next(NoShowActivity.class);
        assertNotNull(server.lastRequest("GET", "rides/" + id + "/penalty"));
        assertEquals("Your driver could not find you at the pickup location. A no-show fee of $5.00 has been charged.",
                text(noShow, R.id.no_show_notice_body));
    }

    @Test
    public void aSubstitutedVehicleIsShownWithItsPhoto() throws Exception {
        HailInProgressActivity hail = requestRide();
        String id = server.latestRideId();
        server.accept(id);
        server.substituteVehicle(id, "Bay Cabs minivan");
        ImageView cardIcon = hail.findViewById(R.id.map_driverinfo_vehicle_icon);
        // Waits until the loading indicator is gone and the card icon holds a fetched bitmap, so
        // the photo request has been answered.
        run(() -> hail.findViewById(R.id.alert_dialog_content_vehicle_image_loading).getVisibility() == View.GONE
                && cardIcon.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, hail.findViewById(R.id.substitution_notice).getVisibility());
        assertEquals("Bay Cabs #1042", text(hail, R.id.alert_dialog_content_vehicle_info));
        assertNotNull(server.lastRequest("GET", "vehicles/1042.png"));
        assertEquals(View.VISIBLE, hail.findViewById(R.id.alert_dialog_content_vehicle_image).getVisibility());
    }

    @Test
    public void aDeclinedPreauthorizationRequestsAgainWithTheCardChosenInstead() throws Exception {
        server.declineCard(storedRider());
        // Adds a second card after the declined one; the request that follows must go out with
        // this card's token.
        String other = server.addCard(passengerId, "5555", "mastercard");
        HailInProgressActivity hail = requestFromTheMap();
        run(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.preauth_fail_title), dialogText(R.id.alert_dialog_title));
        pressDialog(R.id.alert_dialog_positive_button);

        PaymentSettingsActivity settings = next(PaymentSettingsActivity.class);
        ListView cards = settings.findViewById(R.id.payment_settings_list);
        // Waits for more than two rows, so the row at position 2 exists before it is clicked.
        run(() -> cards.getChildCount() > 2);
        cards.performItemClick(cards.getChildAt(2), 2, 2);
        deliverResult(hail, settings);
        // Waits until a ride exists and has status hailing, so the POST checked next is the new
        // request.
        run(() -> server.latestRideId() != null && server.ride(server.latestRideId()).get("status").getAsString().equals("hailing"));
        assertEquals(other, server.lastRequest("POST", "rides").body.getAsJsonObject("payment_instrument").get("token").getAsString());
        // The same hail screen stays open for the new request.
        assertFalse(hail.isFinishing());
    }
}
