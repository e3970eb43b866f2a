/*
 * Checks that a note and a chosen card set in ride options go with the next request. The note is
 * kept for later requests until the user clears it.
 */
package com.rensato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.rensato.activity.HailInProgressActivity;
import com.rensato.activity.PaymentSettingsActivity;
import com.rensato.activity.PickupLocationActivity;
import com.rensato.activity.RideOptionsActivity;
import com.rensato.models.PaymentMethod;
import com.rensato.passenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RideOptionsTest extends HomeScreenBase {

    @Test
    public void notesAndChosenCardGoWithTheNextRide() throws Exception {
        // Two cards exist; the second is chosen in options and must be the token sent.
        server.addCard(passengerId, "4242", "visa");
        String other = server.addCard(passengerId, "5555", "mastercard");
        PickupLocationActivity home = home();

        tap(home, R.id.ride_options_layout);
        RideOptionsActivity options = next(RideOptionsActivity.class);
        tap(options, R.id.ride_options_cc);
        PaymentSettingsActivity settings = next(PaymentSettingsActivity.class);
        ListView list = settings.findViewById(R.id.payment_settings_list);
        ListAdapter rows = list.getAdapter();
        // Scans the payment rows for one whose extra is a card with the second card's token. Rows
        // without a PaymentMethod extra fail the instanceof test and are skipped.
        for (int i = 0; i < rows.getCount(); i++) {
            Object extra = ((ListViewItemBase) rows.getItem(i)).mExtra;
            if (extra instanceof PaymentMethod && other.equals(((PaymentMethod) extra).token)) {
                list.performItemClick(rows.getView(i, null, list), i, rows.getItemId(i));
            }
        }
        deliverResult(options, settings);
        assertTrue(text(options, R.id.payment_type).endsWith("5555"));
        type(options, R.id.ride_options_notes_text, "Blue door, ring twice");
        tap(options, R.id.ride_options_save_button);
        deliverResult(home, options);

        // Requesting posts a ride carrying the note and the chosen card's token.
        tap(home, R.id.confirm_request_confirm);
        pressDialog(R.id.alert_dialog_positive_button);
        HailInProgressActivity hail = next(HailInProgressActivity.class);
        await(() -> server.lastRequest("POST", "rides") != null);
        JsonObject ride = server.lastRequest("POST", "rides").body;
        assertEquals("Blue door, ring twice", ride.get("notes").getAsString());
        assertEquals(other, ride.getAsJsonObject("payment_instrument").get("token").getAsString());

        // the ride is cancelled, and the user deletes the note before the next one
        tap(hail, R.id.cancel_icon);
        pressDialog(R.id.alert_dialog_positive_button);
        awaitRunning(hail::isFinishing);
        // Reopening options shows the note kept from the cancelled ride, and it is then cleared.
        tap(home, R.id.ride_options_layout);
        options = next(RideOptionsActivity.class);
        assertEquals("Blue door, ring twice", text(options, R.id.ride_options_notes_text));
        type(options, R.id.ride_options_notes_text, "");
        tap(options, R.id.ride_options_save_button);
        deliverResult(home, options);
        tap(home, R.id.confirm_request_confirm);
        pressDialog(R.id.alert_dialog_positive_button);
        // Waits for a second POST to rides, which must send an empty note, not the old one.
        await(() -> server.requests().stream().filter(r -> r.method.equals("POST") && r.path.equals("rides")).count() == 2);
        assertEquals("", server.lastRequest("POST", "rides").body.get("notes").getAsString());
    }
}
