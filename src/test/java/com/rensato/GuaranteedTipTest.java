package com.rensato;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.google.gson.JsonObject;
import com.rensato.activity.HailInProgressActivity;
import com.rensato.activity.PickupLocationActivity;
import com.rensato.passenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuaranteedTipTest extends HomeScreenBase {

    @Test
    public void theTipSetOnTheSliderIsGuaranteedWithTheRide() throws Exception {
        PickupLocationActivity home = request("pass_adj");
        await(() -> home.findViewById(R.id.guaranteed_tip_slider) != null && home.findViewById(R.id.guaranteed_tip_slider).getWidth() > 0);
        assertEquals("$5", text(home, R.id.guaranteed_tip_amount));
        slide(home.findViewById(R.id.guaranteed_tip_slider), 5, 12);
        assertEquals("$12", text(home, R.id.guaranteed_tip_amount));
        tap(home, R.id.gt_accept);
        JsonObject tip = tipSentWithTheRide(home, "Add a $12 tip?");
        assertEquals("cents", tip.get("type").getAsString());
        assertEquals(1200, tip.get("amount").getAsInt());
    }

    @Test
    public void thePercentTipOfferedIsGuaranteedWithTheRide() throws Exception {
        PickupLocationActivity home = request("passenger");
        await(() -> home.findViewById(R.id.guarantee_view).getVisibility() == View.VISIBLE);
        assertEquals("Get a ride faster", text(home, R.id.title));
        assertEquals("Add 15% tip", text(home, R.id.guarantee_tip_button));
        tap(home, R.id.guarantee_tip_button);
        JsonObject tip = tipSentWithTheRide(home, "Add a 15% tip?");
        assertEquals("percent", tip.get("type").getAsString());
        assertEquals(15, tip.get("amount").getAsInt());
    }

    /** A passenger with a card requests a ride where the area offers a guaranteed tip paid as the payer says. */
    private PickupLocationActivity request(String payer) throws Exception {
        server.addCard(passengerId, "4242", "visa");
        server.guaranteedTipPayer = payer;
        PickupLocationActivity home = home();
        areaLoaded(home);
        tap(home, R.id.confirm_request_confirm);
        return home;
    }

    /** The user confirms the tip asked about and the reminder; the ride goes out with the tip's details. */
    private JsonObject tipSentWithTheRide(PickupLocationActivity home, String question) throws Exception {
        assertEquals(question, dialogText(R.id.alert_dialog_title));
        pressDialog(R.id.alert_dialog_positive_button);
        assertEquals(home.getString(R.string.map_dont_pay_driver_reminder_title), dialogText(R.id.alert_dialog_title));
        pressDialog(R.id.alert_dialog_positive_button);
        started(HailInProgressActivity.class);
        await(() -> server.lastRequest("POST", "rides") != null);
        return server.lastRequest("POST", "rides").body.getAsJsonObject("guaranteed_tip_details");
    }

    /**
     * The map offers the tip its own context for the pickup names; it comes with the pickup's address or
     * after it (the splash screen's context does not count), and shows the Schedule button when it is in.
     */
    private void areaLoaded(PickupLocationActivity home) throws Exception {
        await(() -> home.findViewById(R.id.schedule_ride_confirm).getVisibility() == View.VISIBLE);
    }

    /** The user's finger drags the slider's thumb from one value to another. */
    private void slide(SeekBar slider, int from, int to) {
        float width = slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight();
        float y = slider.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i <= 4; i++) {
            float x = slider.getPaddingLeft() + width * (from + (to - from) * i / 4f) / slider.getMax();
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
            slider.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, x, y, 0));
        }
        idle();
    }
}
