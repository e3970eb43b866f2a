package com.rensato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RideEndTest extends AppTestBase {

    static String requestedRide(StubServer server, String email, String password) throws Exception {
        return requestedRide(server, email, password, true);
    }

    /** A ride the passenger requested here (as the app posts it), accepted and, if ended, driven to its trip's end. */
    static String requestedRide(StubServer server, String email, String password, boolean ended) throws Exception {
        JsonObject login = new JsonObject();
        login.addProperty("email", email);
        login.addProperty("password", password);
        String token = post(server, "login", login).get("auth_token").getAsString();
        JsonObject at = new JsonObject();
        at.addProperty("latitude", LAT);
        at.addProperty("longitude", LNG);
        JsonObject ride = new JsonObject();
        ride.addProperty("auth_token", token);
        ride.add("pick_up_location", at);
        String id = post(server, "rides", ride).get("id").getAsString();
        server.accept(id);
        if (ended) {
            server.arrive(id);
            server.startTrip(id);
            server.endTrip(id);
        }
        return id;
    }

    private static JsonObject post(StubServer server, String path, JsonObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
            return JsonParser.parseString(s.useDelimiter("\\A").next()).getAsJsonObject();
        }
    }

    /** Lets the app's clock run on (polls, delayed closes), then waits for the condition. */
    void later(int seconds, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(50);
        }
        await(condition);
    }

    /** Taps the button with that id on the topmost open dialog that has it. */
    static void pressDialog(int buttonId) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            View b = shown.get(i).findViewById(buttonId);
            if (shown.get(i).isShowing() && b != null && b.getVisibility() == View.VISIBLE) {
                b.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no open dialog with that button");
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void rideEndShowsTotalTakesTipAndRatingAndClosesOncePaid() throws Exception {
        String pid = storedUser("rider@example.com", "secret1");
        server.addCard(pid, "4242", "visa");
        String ride = requestedRide(server, "rider@example.com", "secret1");
        launch();
        PaymentSuccessfulActivity end = next(PaymentSuccessfulActivity.class);
        // minimum fare 8.00 + service fee 1.50 + the passenger's 20 % tip 1.60
        await(() -> text(end, R.id.payment_successful_overview_total).equals("$11.10"));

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
        ((EditText) end.findViewById(R.id.driver_feedback)).setText("Smooth ride");
        tap(end, R.id.payment_successful_overview_done);
        await(() -> server.lastRequest("POST", "fleets/3/drivers/11/ratings") != null);
        JsonObject rating = server.lastRequest("POST", "fleets/3/drivers/11/ratings").body;
        assertEquals(5, rating.get("rating").getAsInt());
        assertEquals("Smooth ride", rating.get("comments").getAsString());
        assertEquals("processing_payment", server.ride(ride).get("status").getAsString());

        server.completePayment(ride);
        later(8, end::isFinishing);
        assertTrue(end.isFinishing());
    }

    @Test
    public void aCardDeclinedAtPaymentIsSwappedForAnotherAndTheRideThenPays() throws Exception {
        String pid = storedUser("rider@example.com", "secret1");
        server.addCard(pid, "4242", "visa");
        String other = server.addCard(pid, "5555", "mastercard");
        String ride = requestedRide(server, "rider@example.com", "secret1");
        launch();
        PaymentSuccessfulActivity end = next(PaymentSuccessfulActivity.class);
        await(() -> text(end, R.id.payment_successful_overview_total).equals("$11.10"));
        tap(end, R.id.payment_successful_overview_done);
        await(() -> "processing_payment".equals(server.ride(ride).get("status").getAsString()));

        server.declinePayment(ride);
        later(6, () -> dialogShowing("Payment failed"));
        pressDialog(R.id.alert_dialog_positive_button);
        PaymentSettingsActivity methods = next(PaymentSettingsActivity.class);
        ListView list = methods.findViewById(R.id.payment_settings_list);
        assertEquals(Arrays.asList("Add payment method", "4242 ... 4242 Default", "5555 ... 5555"), rows(list));
        TextView declined = list.getAdapter().getView(1, null, list).findViewById(R.id.list_view_item_text);
        assertTrue((declined.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        list.performItemClick(null, 2, 2);
        deliverResult(end, methods);
        await(() -> other.equals(server.ride(ride).getAsJsonObject("invoice").getAsJsonArray("payment_instruments")
                .get(0).getAsJsonObject().get("token").getAsString()));

        server.completePayment(ride);
        later(8, end::isFinishing);
    }

    @Test
    public void receiptListsChargesAndCreditsAndTakesATipAsAnAmount() throws Exception {
        String pid = storedUser("rider@example.com", "secret1");
        server.addCard(pid, "4242", "visa");
        server.addCredit(pid, 300);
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

        list.getAdapter().getView(1, null, list).findViewById(R.id.receipt_charge_category).performClick();
        TipActivity tip = next(TipActivity.class);
        tap(tip, R.id.tip_amount_other);
        tap(tip, R.id.tip_custom_cents);
        ((EditText) tip.findViewById(R.id.tip_custom_amount)).setText("$3.00");
        tap(tip, R.id.tip_custom_done);
        deliverResult(receipt, tip);
        await(() -> charges(list).contains("Tip (38%) $3.00"));
        JsonObject gratuity = server.lastRequest("PUT", "rides/" + ride).body.getAsJsonObject("gratuity");
        assertEquals("cents", gratuity.get("type").getAsString());
        assertEquals(300, gratuity.get("amount").getAsInt());
        assertTrue(charges(list).contains("Total $9.50"));

        tap(receipt, R.id.back_items);
        deliverResult(end, receipt);
        server.completePayment(ride);
        later(6, () -> end.findViewById(R.id.successful_payment_layout).getVisibility() == View.VISIBLE);
        assertEquals("$9.50", text(end, R.id.payment_successful_overview_total));
        tap(end, R.id.payment_successful_overview_done);
        assertTrue(end.isFinishing());
    }

    @Test
    public void defaultTipChosenInSettingsIsSavedToThePassenger() throws Exception {
        String pid = storedUser("rider@example.com", "secret1");
        launch();
        PickupLocationActivity map = next(PickupLocationActivity.class);
        tap(map, R.id.window_title_settings_icon);
        SettingsActivity settings = next(SettingsActivity.class);
        tap(settings, R.id.settings_default_tip);
        TipActivity tip = next(TipActivity.class);
        assertTrue(((CheckedTextView) tip.findViewById(R.id.tip_amount_20)).isChecked());
        tap(tip, R.id.tip_amount_25);
        deliverResult(settings, tip);
        await(() -> server.lastRequest("PUT", "passengers/" + pid) != null);
        assertEquals(25, server.lastRequest("PUT", "passengers/" + pid).body.get("default_tip_percent").getAsInt());
    }

    @Test
    public void noShowChargeIsDisputedWithAnExcuse() throws Exception {
        String pid = storedUser("rider@example.com", "secret1");
        server.addCard(pid, "4242", "visa");
        String ride = requestedRide(server, "rider@example.com", "secret1", false);
        launch();
        next(HailInProgressActivity.class);
        server.passengerNoShow(ride);
        later(6, () -> shadowOf(app).peekNextStartedActivity() != null);
        NoShowActivity noShow = next(NoShowActivity.class);
        assertTrue(text(noShow, R.id.no_show_notice_body).contains("$5.00"));
        tap(noShow, R.id.no_show_notice_is_this_a_mistake);
        tap(noShow, R.id.no_show_mistake_excuse_other_issue);
        ((EditText) noShow.findViewById(R.id.no_show_mistake_excuse_text)).setText("ab");
        tap(noShow, R.id.cancellation_reason_submit);
        assertTrue(dialogShowing("Information"));
        pressDialog(R.id.alert_dialog_positive_button);
        tap(noShow, R.id.no_show_mistake_excuse_took_this_ride);
        tap(noShow, R.id.cancellation_reason_submit);
        await(noShow::isFinishing);
        List<StubServer.Req> puts = new ArrayList<>();
        for (StubServer.Req r : server.requests()) {
            if (r.method.equals("PUT") && r.path.startsWith("rides/" + ride + "/penalty/")) {
                puts.add(r);
            }
        }
        assertEquals(1, puts.size());
        assertEquals("took_this_ride", puts.get(0).body.get("excuse").getAsString());
    }

    static boolean dialogShowing(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(R.id.alert_dialog_title);
            if (d.isShowing() && t != null && title.contentEquals(t.getText())) {
                return true;
            }
        }
        return false;
    }

    /** Each payment-settings row as the user reads it: its text, then the right-hand label if any. */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            TextView right = v.findViewById(R.id.list_view_item_right_text);
            rows.add(((TextView) v.findViewById(R.id.list_view_item_text)).getText()
                    + (right.getVisibility() == View.VISIBLE ? " " + right.getText() : ""));
        }
        return rows;
    }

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
