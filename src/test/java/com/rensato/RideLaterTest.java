package com.rensato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.alrolix.FlywheelService;
import com.google.gson.JsonObject;
import com.rensato.activity.PickupLocationActivity;
import com.rensato.activity.RideDetailsActivity;
import com.rensato.activity.RideLaterActivity;
import com.rensato.passenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RideLaterTest extends AppTestBase {

    /** Logged in with a card, on the map with the pickup resolved and the Schedule button shown. */
    private PickupLocationActivity mapWithSchedule() throws Exception {
        String id = storedUser("rider@example.com", "secret1");
        server.addCard(id, "4242", "visa");
        launch();
        PickupLocationActivity map = next(PickupLocationActivity.class);
        await(() -> map.pickupInfo != null && map.pickupInfo.hasAddress()
                && map.findViewById(R.id.schedule_ride_confirm).getVisibility() == View.VISIBLE);
        return map;
    }

    private void tapRow(ListView list, int position) {
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        idle();
    }

    @Test
    public void schedulesARideForLaterToADestination() throws Exception {
        PickupLocationActivity map = mapWithSchedule();
        tap(map, R.id.schedule_ride_confirm);
        RideLaterActivity later = next(RideLaterActivity.class);

        ListView destinations = later.findViewById(R.id.pickup_details_destinations_list);
        await(() -> destinations.getChildCount() > 0);
        tapRow(destinations, 0);
        tap(later, R.id.ride_later_done_button);

        await(() -> server.lastRequest("POST", "rides") != null);
        await(() -> FlywheelService.getInstance().getListOfScheduledRides().size() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        RideDetailsActivity details = next(RideDetailsActivity.class);

        JsonObject sent = server.lastRequest("POST", "rides").body;
        assertEquals("Ferry Building", sent.getAsJsonObject("drop_off_location").get("name").getAsString());
        assertTrue(sent.get("pick_up_at").getAsLong() * 1000 > System.currentTimeMillis() + 30 * 60000);
        assertEquals("booked", server.ride(server.latestRideId()).get("status").getAsString());
        assertTrue(details.findViewById(R.id.rides_details_cancel).isShown());
    }
}
