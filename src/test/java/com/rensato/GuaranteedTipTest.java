package com.rensato;

import static org.junit.Assert.assertEquals;

import android.view.View;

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
    public void thePercentTipOfferedIsGuaranteedWithTheRide() throws Exception {
        server.addCard(passengerId, "4242", "visa");
        server.guaranteedTipPayer = "passenger";
        PickupLocationActivity home = home();
        // the area's context, with its tip offer, has arrived
        await(() -> App.applicationContext.getBestSA() != null && App.applicationContext.getBestSA().guaranteedTip != null);
        tap(home, R.id.confirm_request_confirm);
        await(() -> home.findViewById(R.id.guarantee_view).getVisibility() == View.VISIBLE);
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
}
