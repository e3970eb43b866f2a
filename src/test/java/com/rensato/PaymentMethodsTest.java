/*
 * Covers the rider's payment methods: the settings list with its default mark and delete, and
 * cards added from settings or in the middle of a ride request. It also covers a program card,
 * details a stored card is missing, and refusals on the phone or from the server. paymentSettings
 * goes from the home map through Settings to Payment, and cardNumberAndExpiry fills the card form.
 * newFix lets two seconds pass and sends a GPS fix, which the card screens wait for before
 * posting. requestedCard confirms the reminder and reads the card token from the posted ride.
 * Results are passed back by hand with deliverResult, from the add screen to settings and then to
 * the map.
 */
package com.rensato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.rensato.activity.AddCardPaymentMethodActivity;
import com.rensato.activity.AddPaymentMethodActivity;
import com.rensato.activity.HailInProgressActivity;
import com.rensato.activity.MissingPaymentMethodDetailsActivity;
import com.rensato.activity.PaymentSettingsActivity;
import com.rensato.activity.PickupLocationActivity;
import com.rensato.activity.SettingsActivity;
import com.rensato.passenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PaymentMethodsTest extends AppTestBase {

    /** Home map, then Settings, then Payment. */
    private PaymentSettingsActivity paymentSettings() throws Exception {
        launch();
        SettingsActivity settings = openSettings(next(PickupLocationActivity.class));
        tap(settings, R.id.settings_payment);
        return next(PaymentSettingsActivity.class);
    }

    /** The home map once it has the pickup address under its pin. */
    private PickupLocationActivity pickupAddressed() throws Exception {
        PickupLocationActivity map = next(PickupLocationActivity.class);
        // pickupInfo is private to the test, so it is read by reflection; the wait ends once it is
        // set.
        await(() -> ReflectionHelpers.getField(map, "pickupInfo") != null);
        return map;
    }

    /** Types a card number and picks the expiry month in the form's date picker. */
    private void cardNumberAndExpiry(AddPaymentMethodActivity add, int year, int month) {
        type(add, R.id.add_payment_card_number_field, "4000056655665556");
        tap(add, R.id.add_payment_expiry_field);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker takes a 0-based month, so month 11 goes in as 10 and the form reads 11/2031.
        picker.updateDate(year, month - 1, 1);
        // Confirming the picker and idling lets its listener fill the expiry field.
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The map goes on with the request (the reminder not to pay the driver, the hail screen); the card it used. */
    private String requestedCard() throws Exception {
        pressDialog(R.id.alert_dialog_positive_button);
        next(HailInProgressActivity.class);
        // The ride's payment_instrument token identifies the card used.
        return server.lastRequest("POST", "rides").body.getAsJsonObject("payment_instrument").get("token").getAsString();
    }

    /** A later GPS fix, which the card screens wait for before posting. */
    private void newFix() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The fix has the same position; the two seconds before it make it a later one.
        fix(LAT, LNG);
    }

    @Test
    public void paymentMethodsAreListedMadeDefaultAndDeleted() throws Exception {
        // storedRider returns the id of its visa card, used below for the DELETE path.
        String visa = storedRider();
        String master = server.addCard(passengerId, "5555", "mastercard");
        PaymentSettingsActivity methods = paymentSettings();
        ListView list = methods.findViewById(R.id.payment_settings_list);
        // The add row comes first, then the cards with the default marked, then the transit card
        // add row.
        assertEquals(Arrays.asList("Add payment method", "4242 ... 4242 Default", "5555 ... 5555", "Add Transit Card card"),
                rows(list));

        server.unreachable(true); // a failed change leaves the list usable
        // Row 2 is the 5555 card; a tap asks to make it the default.
        list.performItemClick(null, 2, 2);
        // The please-wait indicator going away marks the failed call as done.
        await(() -> !methods.isPleaseWaitShown());
        server.unreachable(false);
        // The list is enabled again after the failure.
        assertTrue(list.isEnabled());

        list.performItemClick(null, 2, 2);
        await(() -> rows(list).contains("5555 ... 5555 Default"));
        // The PUT names the mastercard's id.
        assertEquals(master, server.lastRequest("PUT", "passengers/" + passengerId + "/default_payment_method").body.get("id").getAsString());

        // Row 1's trash icon deletes the visa card after the confirm dialog.
        list.getAdapter().getView(1, null, list).findViewById(R.id.list_view_item_trash_icon).performClick();
        pressDialog(R.id.alert_dialog_positive_button);
        await(() -> server.lastRequest("DELETE", "payment_methods/" + visa) != null);
        // The visa row is gone and 5555 stays the default.
        await(() -> rows(list).equals(Arrays.asList("Add payment method", "5555 ... 5555 Default", "Add Transit Card card")));
    }

    @Test
    public void creditCardAddedWhenRequestingARideIsUsedForTheRide() throws Exception {
        storedUser("rider@example.com", "secret1");
        launch();
        PickupLocationActivity map = pickupAddressed();
        // With no card on file, confirm opens payment settings; row 0 there adds a card.
        tap(map, R.id.confirm_request_confirm);
        PaymentSettingsActivity methods = next(PaymentSettingsActivity.class);
        ((ListView) methods.findViewById(R.id.payment_settings_list)).performItemClick(null, 0, 0);
        AddPaymentMethodActivity add = next(AddPaymentMethodActivity.class);
        type(add, R.id.add_payment_card_number_field, "4000056655665556");
        ((EditText) add.findViewById(R.id.add_payment_card_number_field)).getText().delete(0, 3); // three selected digits cut
        // Cutting 3 of the 16 digits leaves 13, regrouped in fours as 4 + 4 + 4 + 1.
        assertEquals("0056 6556 6555 6", text(add, R.id.add_payment_card_number_field));
        // The full number is typed again here, so the mask below is 5556.
        cardNumberAndExpiry(add, 2031, 11);
        type(add, R.id.add_payment_cvv_field, "123");
        type(add, R.id.add_payment_zip_field, "94108");
        tap(add, R.id.add_payment_register_button);
        newFix();
        await(() -> server.lastRequest("POST", "payment_methods") != null);
        JsonObject card = server.lastRequest("POST", "payment_methods").body;
        // Month 11 and year 2031 from the picker make 11/2031.
        assertEquals("11/2031", card.get("expire").getAsString());
        assertEquals("5556", card.get("mask").getAsString());
        awaitRunning(add::isFinishing); // the screen's delayed close

        // The new card's token as the add screen returned it.
        String added = shadowOf(add).getResultIntent().getStringExtra(AddPaymentMethodActivity.ADDED_TOKEN);
        // The results go back up the chain: add screen to settings, then settings to the map.
        deliverResult(methods, add);
        deliverResult(map, methods);
        // The ride uses the card just added.
        assertEquals(added, requestedCard());
    }

    @Test
    public void programCardIsRegisteredAndListedUnderItsProgram() throws Exception {
        storedRider();
        PaymentSettingsActivity methods = paymentSettings();
        ListView list = methods.findViewById(R.id.payment_settings_list);
        // With one card on file, row 2 is the transit card add row.
        list.performItemClick(null, 2, 2);
        AddCardPaymentMethodActivity add = next(AddCardPaymentMethodActivity.class);
        type(add, R.id.register_card_number_field, "6012345678");
        tap(add, R.id.register_card_register_button);
        // The negative button declines making it the default, as the false default in the body
        // shows.
        pressDialog(R.id.alert_dialog_negative_button);
        newFix();
        await(() -> server.lastRequest("POST", "payment_methods") != null);
        JsonObject card = server.lastRequest("POST", "payment_methods").body;
        assertEquals("6012345678", card.get("card_number").getAsString());
        // The body carries the program's method and id.
        assertEquals("paratransit", card.get("method").getAsString());
        assertEquals(7, card.get("plc_program_id").getAsInt());
        assertTrue(!card.get("default").getAsBoolean());
        awaitRunning(add::isFinishing); // the screen's delayed close

        deliverResult(methods, add);
        backTo(methods);
        // The new card is listed after the transit add row, with its last four digits.
        assertEquals(Arrays.asList("Add payment method", "4242 ... 4242 Default", "Add Transit Card card", "Transit Card ... 5678"),
                rows(list));
    }

    @Test
    public void missingCvvAndZipAreSuppliedBeforeTheRideIsRequested() throws Exception {
        String pid = storedUser("rider@example.com", "secret1");
        String card = server.addCardNeedingCvv(pid, "4242", "visa");
        launch();
        PickupLocationActivity map = pickupAddressed();
        // With this card the confirm tap opens the missing details screen instead of going on with
        // the request.
        tap(map, R.id.confirm_request_confirm);
        MissingPaymentMethodDetailsActivity missing = next(MissingPaymentMethodDetailsActivity.class);
        type(missing, R.id.missing_zip_code, "94108");
        type(missing, R.id.missing_cvv, "123");
        tap(missing, R.id.missing_payment_save_button);
        await(missing::isFinishing);
        JsonObject details = server.lastRequest("PUT", "payment_methods/" + card).body;
        // The PUT body carries the typed ZIP and CVV.
        assertEquals("94108", details.get("postal_code").getAsString());
        assertEquals("123", details.get("cvv").getAsString());

        deliverResult(map, missing);
        // The ride then uses the same card.
        assertEquals(card, requestedCard());
    }

    @Test
    public void cardTheServerRefusesIsExplainedAndTheFormStays() throws Exception {
        storedRider();
        PaymentSettingsActivity methods = paymentSettings();
        ((ListView) methods.findViewById(R.id.payment_settings_list)).performItemClick(null, 0, 0);
        AddPaymentMethodActivity add = next(AddPaymentMethodActivity.class);
        // An expiry of January 2020 goes into the picker as month 0; the server refuses it.
        cardNumberAndExpiry(add, 2020, 1);
        tap(add, R.id.add_payment_register_button);
        pressDialog(R.id.alert_dialog_positive_button); // make it the default card
        newFix();
        await(() -> dialogShowing("Card expired"));
        // The form stays open with the refusal shown.
        assertTrue(!add.isFinishing());
    }

    @Test
    public void missingDetailsAreCheckedHereAndOnTheServer() throws Exception {
        String pid = storedUser("rider@example.com", "secret1");
        String card = server.addCardNeedingCvv(pid, "4242", "visa");
        launch();
        tap(pickupAddressed(), R.id.confirm_request_confirm);
        MissingPaymentMethodDetailsActivity missing = next(MissingPaymentMethodDetailsActivity.class);
        // A four-digit ZIP is refused on the phone: the dialog shows at once and no PUT is sent.
        type(missing, R.id.missing_zip_code, "9410");
        type(missing, R.id.missing_cvv, "123");
        tap(missing, R.id.missing_payment_save_button);
        assertTrue(dialogShowing("ZIP code missing"));
        assertEquals(null, server.lastRequest("PUT", "payment_methods/" + card));

        type(missing, R.id.missing_zip_code, "94108");
        // A CVV with a letter passes the phone's check but is refused after the save goes out,
        // hence the wait.
        type(missing, R.id.missing_cvv, "12a");
        tap(missing, R.id.missing_payment_save_button);
        await(() -> dialogShowing("Card details not valid"));
        // The screen stays open for another try.
        assertTrue(!missing.isFinishing());
    }
}
