package com.rensato;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.google.gson.JsonObject;
import com.rensato.activity.HailInProgressActivity;
import com.rensato.activity.PickupLocationActivity;
import com.rensato.impl.App;
import com.rensato.passenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GuaranteedTipTest extends HomeScreenBase {

    @Test
    public void theTipSetOnTheSliderIsGuaranteedWithTheRide() throws Exception {
        server.addCard(passengerId, "4242", "visa");
        server.guaranteedTipPayer = "pass_adj";
        PickupLocationActivity home = home();
        // the area's context, with its tip offer, has arrived
        await(() -> App.applicationContext.getBestSA() != null && App.applicationContext.getBestSA().guaranteedTip != null);
        tap(home, R.id.confirm_request_confirm);
        await(() -> home.findViewById(R.id.guaranteed_tip_slider) != null);
        SeekBar slider = home.findViewById(R.id.guaranteed_tip_slider);
        assertEquals("$5", text(home, R.id.guaranteed_tip_amount));
        slide(slider, 5, 12);
        assertEquals("$12", text(home, R.id.guaranteed_tip_amount));
        tap(home, R.id.gt_accept);
        assertEquals("Add a $12 tip?", dialogText(R.id.alert_dialog_title));
        pressDialog(R.id.alert_dialog_positive_button);
        assertEquals(home.getString(R.string.map_dont_pay_driver_reminder_title), dialogText(R.id.alert_dialog_title));
        pressDialog(R.id.alert_dialog_positive_button);
        started(HailInProgressActivity.class);
        await(() -> server.lastRequest("POST", "rides") != null);
        JsonObject tip = server.lastRequest("POST", "rides").body.getAsJsonObject("guaranteed_tip_details");
        assertEquals("cents", tip.get("type").getAsString());
        assertEquals(1200, tip.get("amount").getAsInt());
        assertEquals(12, server.ride(server.latestRideId()).get("guaranteed_tip").getAsInt());
    }

    @Test
    public void thePercentTipOfferedIsGuaranteedWithTheRide() throws Exception {
        server.addCard(passengerId, "4242", "visa");
        server.guaranteedTipPayer = "passenger";
        PickupLocationActivity home = home();
        // the area's context, with its tip offer, has arrived
        await(() -> App.applicationContext.getBestSA() != null && App.applicationContext.getBestSA().guaranteedTip != null);
        tap(home, R.id.confirm_request_confirm);
        assertEquals("Get a ride faster", text(home, R.id.title));
        assertEquals("Add 15% tip", text(home, R.id.guarantee_tip_button));
        tap(home, R.id.guarantee_tip_button);
        assertEquals("Add a 15% tip?", dialogText(R.id.alert_dialog_title));
        pressDialog(R.id.alert_dialog_positive_button);
        assertEquals(home.getString(R.string.map_dont_pay_driver_reminder_title), dialogText(R.id.alert_dialog_title));
        pressDialog(R.id.alert_dialog_positive_button);
        started(HailInProgressActivity.class);
        await(() -> server.lastRequest("POST", "rides") != null);
        JsonObject tip = server.lastRequest("POST", "rides").body.getAsJsonObject("guaranteed_tip_details");
        assertEquals("percent", tip.get("type").getAsString());
        assertEquals(15, tip.get("amount").getAsInt());
    }

    /** The user's finger drags the slider's thumb from one value to another. */
    private void slide(SeekBar slider, int from, int to) {
        float width = slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight();
        float y = slider.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        float x = slider.getPaddingLeft() + width * from / slider.getMax();
        slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            x = slider.getPaddingLeft() + width * (from + (to - from) * i / 4f) / slider.getMax();
            slider.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, i < 4 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, x, y, 0));
        }
        idle();
    }
}
