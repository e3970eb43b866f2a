/*
 * Drives ride cancellation through the screens against the stub server and checks the PUT each
 * path sends to rides/<id>, the toast shown and which screens close. Two tests reach the reasons
 * screen through reasonsWithTheDriverWaiting, which requests a ride, has the server accept and
 * then mark it arrived, waits for the hail screen to show the arrival and taps cancel. That helper
 * stores rideId and hail in fields, so those tests can check that ride and that screen later. The
 * third test cancels before any driver accepts, which brings a confirmation dialog instead of the
 * reasons screen.
 */
package com.rensato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.JsonObject;
import android.content.Intent;

import com.rensato.activity.HailInProgressActivity;
import com.rensato.activity.RideCancellationActivity;
import com.rensato.activity.WebActivity;
import com.rensato.passenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CancelTest extends RideTestBase {
    /**
     * Set only by reasonsWithTheDriverWaiting; the no-fee test uses its own local id.
     */
    private String rideId;
    private HailInProgressActivity hail;

    /** From the start to the reasons screen, with the driver waiting at the pickup. */
    private RideCancellationActivity reasonsWithTheDriverWaiting() throws Exception {
        hail = requestRide();
        rideId = server.latestRideId();
        // Accept must come before arrive, as the server moves the ride through these states in
        // order.
        server.accept(rideId);
        server.arrive(rideId);
        // Waits for the arrival text so the cancel tap happens while the driver is waiting, which
        // is what brings the fee question.
        run(() -> text(hail, R.id.map_driverinfo_line1).equals("Sam Rivera has arrived"));
        tap(hail, R.id.cancel_icon);
        return next(RideCancellationActivity.class);
    }

    @Test
    public void cancelsWithAReasonAndTheFeeOnceTheDriverIsWaiting() throws Exception {
        RideCancellationActivity cancel = reasonsWithTheDriverWaiting();
        tap(cancel, R.id.cancellation_reason_wrong_cab);
        // Submitting a reason opens the confirmation panel, whose body states the fee.
        tap(cancel, R.id.cancellation_reason_submit);
        assertEquals("Your driver is waiting for you. If you cancel now, a fee of $5.00 will be charged.",
                text(cancel, R.id.cancellation_confirm_body));
        tap(cancel, R.id.cancellation_confirm_item1);
        // Confirming sends the cancellation; the reasons screen closing marks it done.
        run(cancel::isFinishing);

        JsonObject put = server.lastRequest("PUT", "rides/" + rideId).body;
        assertEquals("canceled", put.get("status").getAsString());
        assertEquals("wrong_cab", put.get("cancellation_reason").getAsString());
        assertEquals("Your ride has been canceled.", ShadowToast.getTextOfLatestToast());
        // The hail screen behind it closes too once the ride is canceled.
        run(hail::isFinishing);
    }

    @Test
    public void cancelsAHailWithoutFeeAfterConfirming() throws Exception {
        // A local that hides the field; no driver has accepted yet.
        HailInProgressActivity hail = requestRide();
        String id = server.latestRideId();
        tap(hail, R.id.cancel_icon);
        assertEquals("Cancel request", dialogText(R.id.alert_dialog_title));
        pressDialog(R.id.alert_dialog_positive_button);
        run(hail::isFinishing);

        // Without a waiting driver no cancellation contract is posted, and the cancel uses the
        // default reason shown on the next line.
        assertNull(server.lastRequest("POST", "rides/" + id + "/cancellation_contract"));
        JsonObject put = server.lastRequest("PUT", "rides/" + id).body;
        assertEquals("no_longer_need_cab", put.get("cancellation_reason").getAsString());
        assertEquals("canceled", server.ride(id).get("status").getAsString());
        assertEquals("Your ride request has been canceled.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anIssueWithTheDriverNeedsWordsAndCancelsFree() throws Exception {
        RideCancellationActivity cancel = reasonsWithTheDriverWaiting();
        tap(cancel, R.id.cancellation_reason_issue_with_driver);
        // Text padded with spaces to two letters is refused with the no-issue validation message
        // below.
        type(cancel, R.id.cancellation_reason_issue_text, " ab ");
        tap(cancel, R.id.cancellation_reason_submit);
        assertEquals(app.getString(R.string.cancellation_reason_validation_no_issue), dialogText(R.id.alert_dialog_content));
        pressDialog(R.id.alert_dialog_positive_button);

        // Replaces the rejected text; a real sentence passes validation.
        type(cancel, R.id.cancellation_reason_issue_text, "Driver was rude");
        tap(cancel, R.id.cancellation_reason_submit);
        assertEquals("You will not be charged for canceling this ride.", text(cancel, R.id.cancellation_confirm_body));
        // The policy link opens the web screen with the policy address in its url extra, without
        // closing the panel.
        tap(cancel, R.id.cancellation_confirm_policy);
        Intent policy = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), policy.getComponent().getClassName());
        assertEquals(app.getString(R.string.about_cancellation_policy_url), policy.getStringExtra("url"));
        // This path confirms with the second item, sending reason custom with the typed text.
        tap(cancel, R.id.cancellation_confirm_item2);
        run(cancel::isFinishing);
        JsonObject put = server.lastRequest("PUT", "rides/" + rideId).body;
        assertEquals("custom", put.get("cancellation_reason").getAsString());
        assertEquals("Driver was rude", put.get("cancellation_reason_text").getAsString());
    }
}
