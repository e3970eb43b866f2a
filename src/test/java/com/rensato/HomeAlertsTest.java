/*
 * Drives the home map through picking the Ferry Building address as the pickup, then checks the
 * alert the stub server sends for it. Both tests share pickupAtTheFerryBuilding. It opens the
 * search screen, types, waits for two matching rows, taps the first and waits until the context
 * request for the new pickup has finished, so the alert belongs to that pickup. With the default
 * alert category the alert opens by itself and its first button goes on to the ride. With category
 * "hail" it shows only on the confirm tap and, once answered with OK, not again.
 */
package com.rensato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.rensato.activity.AddressPoiSelectionActivity;
import com.rensato.activity.HailInProgressActivity;
import com.rensato.activity.PickupLocationActivity;
import com.rensato.net.Applications;
import com.rensato.passenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The server's alerts for a pickup by a point of interest (the Ferry Building). */
@RunWith(RobolectricTestRunner.class)
public class HomeAlertsTest extends HomeScreenBase {

    @Test
    public void pickupByAPointOfInterestShowsItsAlertAndContinueRequestsTheRideThere() throws Exception {
        // A card on file lets the request go on to the ride instead of opening payment settings.
        server.addCard(passengerId, "4242", "visa");
        PickupLocationActivity home = home();
        pickupAtTheFerryBuilding(home);
        // No confirm tap is made here: the alert opens once the new pickup's context has come in.
        await(() -> "Pickup at Ferry Building".equals(dialogText(R.id.alert_dialog_title)));
        assertEquals("Request here", dialogText(R.id.alert_dialog_button1));
        assertEquals("OK", dialogText(R.id.alert_dialog_button2));

        // Request here leads to the reminder not to pay the driver; only that dialog's positive
        // button starts the ride.
        pressDialog(R.id.alert_dialog_button1);
        assertEquals(home.getString(R.string.map_dont_pay_driver_reminder_title), dialogText(R.id.alert_dialog_title));
        pressDialog(R.id.alert_dialog_positive_button);
        started(HailInProgressActivity.class);
        // The ride is posted asynchronously, so the test polls for it.
        await(() -> server.lastRequest("POST", "rides") != null);
        JsonObject pickup = server.lastRequest("POST", "rides").body.getAsJsonObject("pick_up_location");
        // A delta of 0 demands the exact coordinates of the chosen address row.
        assertEquals(37.7955, pickup.get("latitude").getAsDouble(), 0);
        assertEquals(-122.3937, pickup.get("longitude").getAsDouble(), 0);
    }

    @Test
    public void hailAlertStopsTheRequestUnlessContinuedAndShowsOnlyAsOftenAsItsShowCount() throws Exception {
        server.alertCategory = "hail";
        server.addCard(passengerId, "4242", "visa");
        PickupLocationActivity home = home();
        pickupAtTheFerryBuilding(home);

        tap(home, R.id.confirm_request_confirm);
        assertEquals("Pickup at Ferry Building", dialogText(R.id.alert_dialog_title));
        pressDialog(R.id.alert_dialog_button2); // "OK": no ride
        // The dialog is gone and no reminder follows, so the request stopped there.
        assertNull(dialogText(R.id.alert_dialog_title));

        // shown once (show_count 1): the next request goes on to the ride
        tap(home, R.id.confirm_request_confirm);
        // The alert is skipped this time and the reminder comes straight away.
        assertEquals(home.getString(R.string.map_dont_pay_driver_reminder_title), dialogText(R.id.alert_dialog_title));
        pressDialog(R.id.alert_dialog_positive_button);
        // This time a ride is posted.
        await(() -> server.lastRequest("POST", "rides") != null);
    }

    /** The user searches the Ferry Building's address and picks it (not the app's point of interest of that name). */
    private void pickupAtTheFerryBuilding(PickupLocationActivity home) throws Exception {
        // The pickup bubble opens the address and place search.
        tap(home, R.id.pla_bubble_layout);
        AddressPoiSelectionActivity search = next(AddressPoiSelectionActivity.class);
        type(search, R.id.search_field, "ferry bui");
        // The 400 ms pause lets the search go out. The wait below needs both Ferry Building rows
        // because tapRow taps the first match, which is then the address.
        later(400);
        // the found address comes in after the point of interest and is listed ahead of it
        await(() -> named(search, "Ferry Building") == 2 && tapRow(search, R.id.results_list, "Ferry Building"));
        deliverResult(home, search);
        // Waits for the context request with the new latitude and for none to be pending, so later
        // steps see the new pickup's context.
        await(() -> "37.7955".equals(server.lastRequest("GET", "application_context").query.get("latitude"))
                && ReflectionHelpers.getStaticField(Applications.class, "pendingGetContextRequest") == null);
    }

    /**
     * Counts result rows whose first line equals line1, skipping rows without item_line1; an empty
     * list gives 0.
     */
    private static int named(AddressPoiSelectionActivity search, String line1) {
        ListView list = search.findViewById(R.id.results_list);
        int n = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView first = row.findViewById(R.id.item_line1);
            n += first != null && line1.equals(first.getText().toString()) ? 1 : 0;
        }
        return n;
    }
}
