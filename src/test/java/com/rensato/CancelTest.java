package com.rensato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.JsonObject;
import com.rensato.activity.HailInProgressActivity;
import com.rensato.activity.RideCancellationActivity;
import com.rensato.passenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CancelTest extends RideTestBase {
    @Test
    public void cancelsWithAReasonAndTheFeeOnceTheDriverIsWaiting() throws Exception {
        HailInProgressActivity hail = requestRide();
        String id = server.latestRideId();
        server.accept(id);
        server.arrive(id);
        run(() -> text(hail, R.id.map_driverinfo_line1).equals("Sam Rivera has arrived"));
        press(R.id.alert_dialog_positive_button);

        tap(hail, R.id.cancel_icon);
        RideCancellationActivity cancel = next(RideCancellationActivity.class);
        tap(cancel, R.id.cancellation_reason_wrong_cab);
        tap(cancel, R.id.cancellation_reason_submit);
        assertEquals("Your driver is waiting for you. If you cancel now, a fee of $5.00 will be charged.",
                text(cancel, R.id.cancellation_confirm_body));
        tap(cancel, R.id.cancellation_confirm_item1);
        run(cancel::isFinishing);

        JsonObject put = server.lastRequest("PUT", "rides/" + id).body;
        assertEquals("canceled", put.get("status").getAsString());
        assertEquals("wrong_cab", put.get("cancellation_reason").getAsString());
        assertEquals("Your ride has been canceled.", ShadowToast.getTextOfLatestToast());
        run(hail::isFinishing);
    }

    @Test
    public void cancelsAHailWithoutFeeAfterConfirming() throws Exception {
        HailInProgressActivity hail = requestRide();
        String id = server.latestRideId();
        tap(hail, R.id.cancel_icon);
        assertEquals("Cancel request", dialogText(R.id.alert_dialog_title));
        press(R.id.alert_dialog_positive_button);
        run(hail::isFinishing);

        assertNull(server.lastRequest("POST", "rides/" + id + "/cancellation_contract"));
        JsonObject put = server.lastRequest("PUT", "rides/" + id).body;
        assertEquals("no_longer_need_cab", put.get("cancellation_reason").getAsString());
        assertEquals("canceled", server.ride(id).get("status").getAsString());
        assertEquals("Your ride request has been canceled.", ShadowToast.getTextOfLatestToast());
    }
}
