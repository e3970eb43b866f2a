/*
 * Drives the passenger app through the end of a ride against a stub server. It covers the fare
 * summary with tip, rating and payment, a declined card swapped for another, the itemized receipt
 * with credits, the default tip setting, and a disputed no-show charge. Each test puts the server
 * into a ride state, launches the app and follows the screens it opens. It then checks both what
 * those screens show and the requests the server recorded.
 */
package com.rensato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Paint;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.rensato.activity.HailInProgressActivity;
import com.rensato.activity.NoShowActivity;
import com.rensato.activity.PaymentSettingsActivity;
import com.rensato.activity.PaymentSuccessfulActivity;
import com.rensato.activity.PickupLocationActivity;
import com.rensato.activity.ReceiptActivity;
import com.rensato.activity.SettingsActivity;
import com.rensato.activity.TipActivity;
import com.rensato.passenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RideEndTest extends AppTestBase {

    /**
     * Shortcut for a ride already driven to the end of its trip, the state the payment tests start
     * from.
     */
    static String requestedRide(StubServer server, String email, String password) throws Exception {
        return requestedRide(server, email, password, true);
    }

    /** A ride the passenger requested here (as the app posts it), accepted and, if ended, driven to its trip's end. */
    static String requestedRide(StubServer server, String email, String password, boolean ended) throws Exception {
        // The server moves the ride in order: accepted, driver arrived, trip started, trip ended.
        // With ended false it stops at accepted, as the no-show test needs.
        String id = rideRequestedElsewhere(server, email, password, null);
        server.accept(id);
        if (ended) {
            server.arrive(id);
            server.startTrip(id);
            server.endTrip(id);
        }
        return id;
    }

    @Test
    public void rideEndShowsTotalTakesTipAndRatingAndClosesOncePaid() throws Exception {
        storedRider();
        String ride = requestedRide(server, "rider@example.com", "secret1");
        // The ride is set to payment_pending before launch, and the test then expects the app to
        // open on the payment summary.
        server.hailStatus(ride, "payment_pending");
        launch();
        PaymentSuccessfulActivity end = next(PaymentSuccessfulActivity.class);
        // minimum fare 8.00 + service fee 1.50 + the passenger's 20 % tip 1.60
        await(() -> text(end, R.id.payment_successful_overview_total).equals("$11.10"));

        // Changing the tip sends a percent gratuity and reprices the total: 25 % of the 8.00 fare
        // is 2.00, so 8.00 + 1.50 + 2.00 gives $11.50.
        tap(end, R.id.payment_successful_change_tip_layout);
        TipActivity tip = next(TipActivity.class);
        tap(tip, R.id.tip_amount_25);
        deliverResult(end, tip);
        await(() -> server.lastRequest("PUT", "rides/" + ride) != null);
        JsonObject gratuity = server.lastRequest("PUT", "rides/" + ride).body.getAsJsonObject("gratuity");
        assertEquals("percent", gratuity.get("type").getAsString());
        assertEquals(25, gratuity.get("amount").getAsInt());
        await(() -> text(end, R.id.payment_successful_overview_total).equals("$11.50"));

        ((RatingBar) end.findViewById(R.id.driver_rating_bar)).setRating(5);
        // Rating and comment are posted to the driver's ratings when Done is tapped, and the ride
        // moves to processing_payment. The screen closes only after the server completes the
        // payment.
        type(end, R.id.driver_feedback, "Smooth ride");
        tap(end, R.id.payment_successful_overview_done);
        await(() -> server.lastRequest("POST", "fleets/3/drivers/11/ratings") != null);
        JsonObject rating = server.lastRequest("POST", "fleets/3/drivers/11/ratings").body;
        assertEquals(5, rating.get("rating").getAsInt());
        assertEquals("Smooth ride", rating.get("comments").getAsString());
        assertEquals("processing_payment", server.ride(ride).get("status").getAsString());

        server.completePayment(ride);
        awaitRunning(end::isFinishing);
        assertTrue(end.isFinishing());
        // Finishing after payment must not post the rating a second time.
        assertEquals("one rating a ride", 1, server.requests().stream()
                .filter(r -> r.path.equals("fleets/3/drivers/11/ratings")).count());
    }

    @Test
    public void aCardDeclinedAtPaymentIsSwappedForAnotherAndTheRideThenPays() throws Exception {
        storedRider();
        // A second card exists so the declined one can be replaced; its token is what the invoice
        // must carry afterwards.
        String other = server.addCard(passengerId, "5555", "mastercard");
        String ride = requestedRide(server, "rider@example.com", "secret1");
        launch();
        PaymentSuccessfulActivity end = next(PaymentSuccessfulActivity.class);
        await(() -> text(end, R.id.payment_successful_overview_total).equals("$11.10"));
        tap(end, R.id.payment_successful_overview_done);
        await(() -> "processing_payment".equals(server.ride(ride).get("status").getAsString()));

        // Declining the pending payment raises the Payment failed dialog, whose positive button
        // opens the payment methods list.
        server.declinePayment(ride);
        awaitRunning(() -> dialogShowing("Payment failed"));
        pressDialog(R.id.alert_dialog_positive_button);
        PaymentSettingsActivity methods = next(PaymentSettingsActivity.class);
        ListView list = methods.findViewById(R.id.payment_settings_list);
        assertEquals(Arrays.asList("Add payment method", "4242 ... 4242 Default", "5555 ... 5555"), rows(list));
        // Row 1 is the default 4242 card that was declined, and it must be drawn struck through.
        TextView declined = list.getAdapter().getView(1, null, list).findViewById(R.id.list_view_item_text);
        assertTrue((declined.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        // Position 2 is the 5555 card; returning that choice makes it the invoice's first payment
        // instrument on the server.
        list.performItemClick(null, 2, 2);
        deliverResult(end, methods);
        await(() -> other.equals(server.ride(ride).getAsJsonObject("invoice").getAsJsonArray("payment_instruments")
                .get(0).getAsJsonObject().get("token").getAsString()));

        // The user confirms the payment again with the new card.
        awaitRunning(() -> !end.isPleaseWaitShown());
        tap(end, R.id.payment_successful_overview_done);
        await(() -> "processing_payment".equals(server.ride(ride).get("status").getAsString()));
        server.completePayment(ride);
        awaitRunning(end::isFinishing);
    }

    @Test
    public void receiptListsChargesAndCreditsAndTakesATipAsAnAmount() throws Exception {
        storedRider();
        // 300 cents of credit come off the total: 8.00 fare + 1.60 tip + 1.50 fee - 3.00 gives
        // $8.10. The label switches to the after-credits wording.
        server.addCredit(passengerId, 300);
        String ride = requestedRide(server, "rider@example.com", "secret1");
        launch();
        PaymentSuccessfulActivity end = next(PaymentSuccessfulActivity.class);
        await(() -> text(end, R.id.payment_successful_overview_total).equals("$8.10"));
        assertEquals("Total after credits", text(end, R.id.payment_successful_overview_total_text));

        tap(end, R.id.payment_successful_overview_total_viewgroup);
        ReceiptActivity receipt = next(ReceiptActivity.class);
        ListView list = receipt.findViewById(R.id.list);
        assertEquals(Arrays.asList("Fare $8.00", "Tip (20%) $1.60", "Service fee $1.50", "Credits -$3.00", "Total $8.10"),
                charges(list));

        // Row 1 of the receipt is the tip line, and tapping its category opens the tip picker.
        list.getAdapter().getView(1, null, list).findViewById(R.id.receipt_charge_category).performClick();
        TipActivity tip = next(TipActivity.class);
        // A custom amount is sent as a cents gratuity of 300. The receipt shows 3.00 of the 8.00
        // fare, 37.5 % rounded to 38 %, and a total of 8.00 + 3.00 + 1.50 - 3.00 = $9.50.
        tap(tip, R.id.tip_amount_other);
        tap(tip, R.id.tip_custom_cents);
        type(tip, R.id.tip_custom_amount, "$3.00");
        tap(tip, R.id.tip_custom_done);
        deliverResult(receipt, tip);
        await(() -> charges(list).contains("Tip (38%) $3.00"));
        JsonObject gratuity = server.lastRequest("PUT", "rides/" + ride).body.getAsJsonObject("gratuity");
        assertEquals("cents", gratuity.get("type").getAsString());
        assertEquals(300, gratuity.get("amount").getAsInt());
        assertTrue(charges(list).contains("Total $9.50"));

        tap(receipt, R.id.back_items);
        deliverResult(end, receipt);
        // Once payment completes, the success layout shows the repriced total and Done finishes
        // the screen.
        server.completePayment(ride);
        awaitRunning(() -> end.findViewById(R.id.successful_payment_layout).getVisibility() == View.VISIBLE);
        assertEquals("$9.50", text(end, R.id.payment_successful_overview_total));
        tap(end, R.id.payment_successful_overview_done);
        assertTrue(end.isFinishing());
    }

    @Test
    public void defaultTipChosenInSettingsIsSavedToThePassenger() throws Exception {
        String pid = storedUser("rider@example.com", "secret1");
        launch();
        SettingsActivity settings = openSettings(next(PickupLocationActivity.class));
        tap(settings, R.id.settings_default_tip);
        TipActivity tip = next(TipActivity.class);
        // The picker opens with 20 % checked; choosing 25 % is saved to the passenger as
        // default_tip_percent.
        assertTrue(((CheckedTextView) tip.findViewById(R.id.tip_amount_20)).isChecked());
        tap(tip, R.id.tip_amount_25);
        deliverResult(settings, tip);
        await(() -> server.lastRequest("PUT", "passengers/" + pid) != null);
        assertEquals(25, server.lastRequest("PUT", "passengers/" + pid).body.get("default_tip_percent").getAsInt());
    }

    @Test
    public void noShowChargeIsDisputedWithAnExcuse() throws Exception {
        storedRider();
        // The ride is only accepted, so the app waits on the hailing screen until the server
        // reports the no-show.
        String ride = requestedRide(server, "rider@example.com", "secret1", false);
        launch();
        HailInProgressActivity hail = next(HailInProgressActivity.class);
        server.passengerNoShow(ride);
        awaitRunning(hail::isFinishing);
        NoShowActivity noShow = next(NoShowActivity.class);
        assertTrue(text(noShow, R.id.no_show_notice_body).contains("$5.00"));
        tap(noShow, R.id.no_show_notice_is_this_a_mistake);
        tap(noShow, R.id.no_show_mistake_excuse_other_issue);
        // A two-letter excuse under other issue is answered with an Information dialog, so the
        // test picks took this ride and submits again.
        type(noShow, R.id.no_show_mistake_excuse_text, "ab");
        tap(noShow, R.id.cancellation_reason_submit);
        assertTrue(dialogShowing("Information"));
        pressDialog(R.id.alert_dialog_positive_button);
        tap(noShow, R.id.no_show_mistake_excuse_took_this_ride);
        tap(noShow, R.id.cancellation_reason_submit);
        await(noShow::isFinishing);
        // Exactly one PUT to this ride's penalty paths shows the first attempt sent nothing and
        // the second carried its excuse.
        List<StubServer.Req> puts = new ArrayList<>();
        for (StubServer.Req r : server.requests()) {
            if (r.method.equals("PUT") && r.path.startsWith("rides/" + ride + "/penalty/")) {
                puts.add(r);
            }
        }
        assertEquals(1, puts.size());
        assertEquals("took_this_ride", puts.get(0).body.get("excuse").getAsString());
    }

    /**
     * Reads each adapter row as category, a space, then amount, e.g. Credits -$3.00. Views come
     * from the adapter per position, so rows not laid out are read too.
     */
    static List<String> charges(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) v.findViewById(R.id.charge_category)).getText() + " "
                    + ((TextView) v.findViewById(R.id.charge_amount)).getText());
        }
        return rows;
    }
}
