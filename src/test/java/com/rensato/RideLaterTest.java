/*
 * Tests booking rides for later against the stub server. Cases cover scheduling from the map, and
 * listing, calendaring and cancelling a booking. They also cover the countdown that turns into
 * driver details, a booking no driver took, and a pickup changed through search. The rest are
 * cancelling after a driver is assigned, a ride failed on the server, and a card refused at
 * booking. mapWithSchedule logs in a rider with a card; mapWithBookedRide also books a ride, and
 * the fields both set are read by the tests.
 */
package com.rensato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alrolix.FlywheelService;
import com.google.gson.JsonObject;
import com.rensato.activity.AddressPoiSelectionActivity;
import com.rensato.activity.CouldNotFindDriverActivity;
import com.rensato.activity.DriverAssignedActivity;
import com.rensato.activity.PickupLocationActivity;
import com.rensato.activity.RideDetailsActivity;
import com.rensato.activity.RideLaterActivity;
import com.rensato.activity.RidesListActivity;
import com.rensato.passenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RideLaterTest extends AppTestBase {

    /**
     * Token of the stored rider's card, kept so a test can have the server refuse it.
     */
    private String card;

    /** Logged in with a card, on the map with the pickup resolved and the Schedule button shown. */
    private PickupLocationActivity mapWithSchedule() throws Exception {
        card = storedRider();
        launch();
        PickupLocationActivity map = next(PickupLocationActivity.class);
        // Returns only once the pickup has an address and the Schedule button is visible; callers
        // tap that button next.
        await(() -> map.pickupInfo != null && map.pickupInfo.hasAddress()
                && map.findViewById(R.id.schedule_ride_confirm).getVisibility() == View.VISIBLE);
        return map;
    }

    /** A stored user with a card and a ride booked minutesAhead from now, logged in on the map. */
    private PickupLocationActivity mapWithBookedRide(int minutesAhead) throws Exception {
        storedRider();
        // Pickup time in epoch seconds: with minutesAhead 180 it is now plus 10800 s. Assertions
        // scale it back to milliseconds.
        pickUpAt = System.currentTimeMillis() / 1000 + minutesAhead * 60;
        rideId = server.bookRide(passengerId, pickUpAt);
        launch();
        return next(PickupLocationActivity.class);
    }

    /**
     * Set only by mapWithBookedRide; tests built on mapWithSchedule leave them unset.
     */
    private long pickUpAt;
    private String rideId;

    /** Position of the first search result naming the place, or -1. */
    private int resultNaming(ListView results, String name) {
        for (int i = 0; i < results.getCount(); i++) {
            POIListItem item = (POIListItem) results.getItemAtPosition(i);
            if (item.place != null && item.line1 != null && item.line1.contains(name)) {
                return i;
            }
        }
        return -1;
    }

    private void tapRow(ListView list, int position) {
        // getChildAt counts only laid-out children, so the adapter position is shifted by the
        // first visible position before clicking; idle() runs before returning.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
        idle();
    }

    @Test
    public void schedulesARideForLaterToADestination() throws Exception {
        PickupLocationActivity map = mapWithSchedule();
        tap(map, R.id.schedule_ride_confirm);
        RideLaterActivity later = next(RideLaterActivity.class);
        home(map);

        ListView destinations = later.findViewById(R.id.pickup_details_destinations_list);
        await(() -> destinations.getChildCount() > 0);
        // The first destination offered is picked; the posted ride later names it as the Ferry
        // Building.
        tapRow(destinations, 0);
        tap(later, R.id.ride_later_done_button);

        await(() -> server.lastRequest("POST", "rides") != null);
        await(() -> FlywheelService.getInstance().getListOfScheduledRides().size() == 1);
        // Advances the main looper by five seconds of simulated time before the details screen is
        // looked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        RideDetailsActivity details = next(RideDetailsActivity.class);

        JsonObject sent = server.lastRequest("POST", "rides").body;
        assertEquals("Ferry Building", sent.getAsJsonObject("drop_off_location").get("name").getAsString());
        // pick_up_at is in seconds, so it is scaled to milliseconds; the booking must lie more
        // than 30 minutes past now.
        assertTrue(sent.get("pick_up_at").getAsLong() * 1000 > System.currentTimeMillis() + 30 * 60000);
        // The booking carries exactly one service availability id.
        assertEquals(1, sent.getAsJsonObject("requirements").getAsJsonArray("service_availability_ids").size());
        assertEquals("booked", server.ride(server.latestRideId()).get("status").getAsString());
        assertTrue(details.findViewById(R.id.rides_details_cancel).isShown());

        // back on the map, the pickup is where the phone is again
        details.onBackPressed();
        deliverResult(later, details);
        deliverResult(map, later);
        backTo(map);
        await(() -> map.pickupInfo != null && map.pickupInfo.hasAddress());
    }

    @Test
    public void listsTheScheduledRideAddsItToTheCalendarAndCancelsIt() throws Exception {
        // Booked 180 minutes ahead, the ride leaves the app on the map with a scheduled-rides
        // counter. The 20-minute bookings below open a countdown instead.
        PickupLocationActivity map = mapWithBookedRide(180);
        await(() -> map.findViewById(R.id.window_title_scheduled_ride_number).isShown());
        assertEquals("1", text(map, R.id.window_title_scheduled_ride_number));
        tap(map, R.id.window_title_scheduled_ride_icon);
        RidesListActivity list = next(RidesListActivity.class);
        tapRow(list.findViewById(R.id.rides_list), 0);
        RideDetailsActivity details = next(RideDetailsActivity.class);

        tap(details, R.id.rides_details_add_to_calendar);
        // The calendar intent is captured rather than run; its begin time is pickUpAt in
        // milliseconds.
        Intent event = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, event.getAction());
        assertEquals(pickUpAt * 1000, event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));

        // Confirming sends no_longer_need_cab, the server marks the ride canceled, and the app's
        // scheduled list empties.
        tap(details, R.id.rides_details_cancel);
        pressDialog(R.id.alert_dialog_positive_button);
        await(details::isFinishing);
        assertEquals("no_longer_need_cab", server.lastRequest("PUT", "rides/" + rideId).body.get("cancellation_reason").getAsString());
        assertEquals("canceled", server.ride(rideId).get("status").getAsString());
        assertTrue(FlywheelService.getInstance().getListOfScheduledRides().isEmpty());
    }

    @Test
    public void countsDownToTheScheduledRideThenShowsItsDriver() throws Exception {
        mapWithBookedRide(20);
        DriverAssignedActivity countdown = next(DriverAssignedActivity.class);
        int minutes = Integer.parseInt(text(countdown, R.id.driver_assigned_min_amount));
        // The 18 to 20 window allows for seconds elapsed and rounding between booking and display.
        assertTrue(minutes >= 18 && minutes <= 20);
        assertEquals("Union Square (333 Post St)", text(countdown, R.id.driver_assigned_from));

        // Dispatch then acceptance by a driver turn the countdown into the driver's cab and fleet
        // details.
        server.dispatch(rideId);
        server.accept(rideId, 11);
        awaitRunning(() -> countdown.findViewById(R.id.driver_package).isShown());
        assertEquals("#1042", text(countdown, R.id.driverinfo_cab_number));
        assertEquals("Bay Cabs", text(countdown, R.id.driverinfo_fleet_name));
    }

    @Test
    public void aScheduledRideNoDriverTookEndsOnCouldNotFindDriver() throws Exception {
        mapWithBookedRide(20);
        DriverAssignedActivity countdown = next(DriverAssignedActivity.class);
        // With could_not_find_driver the countdown closes, the apology screen opens, and both the
        // scheduled list and the session ride end empty.
        server.fail(rideId, "could_not_find_driver");
        awaitRunning(countdown::isFinishing);
        CouldNotFindDriverActivity sorry = next(CouldNotFindDriverActivity.class);
        assertTrue(FlywheelService.getInstance().getListOfScheduledRides().isEmpty());
        tap(sorry, R.id.could_not_find_ok_button);
        assertTrue(sorry.isFinishing());
        assertEquals(null, com.rensato.impl.SessionService.getInstance().getRide());
    }

    @Test
    public void aNewPickupReloadsTheContextForItAndIsBooked() throws Exception {
        PickupLocationActivity map = mapWithSchedule();
        tap(map, R.id.schedule_ride_confirm);
        RideLaterActivity later = next(RideLaterActivity.class);
        tap(later, R.id.poi_information);
        AddressPoiSelectionActivity poi = next(AddressPoiSelectionActivity.class);
        // A partial query; results arrive over time, so the test waits for a row naming Caltrain
        // and clicks that position.
        type(poi, R.id.search_field, "Caltra");
        ListView results = poi.findViewById(R.id.results_list);
        awaitRunning(() -> resultNaming(results, "Caltrain") >= 0);
        int row = resultNaming(results, "Caltrain");
        results.performItemClick(results.getAdapter().getView(row, null, results), row, row);
        await(poi::isFinishing);
        deliverResult(later, poi);

        // The new pickup makes the app fetch the application context again at its latitude,
        // 37.7766, and that same latitude is booked.
        await(() -> "37.7766".equals(server.lastRequest("GET", "application_context").query.get("latitude")));
        TextView address = later.findViewById(R.id.ride_later_location_address);
        await(() -> address.getText().toString().contains("Caltrain"));
        ListView destinations = later.findViewById(R.id.pickup_details_destinations_list);
        await(() -> destinations.getChildCount() > 0);
        tapRow(destinations, 0);
        tap(later, R.id.ride_later_done_button);
        await(() -> server.lastRequest("POST", "rides") != null);
        assertEquals(37.7766, server.lastRequest("POST", "rides").body.getAsJsonObject("pick_up_location").get("latitude").getAsDouble(), 1e-6);
    }

    @Test
    public void cancellingWithADriverAssignedAsksTheCancellationTermsFirst() throws Exception {
        mapWithBookedRide(20);
        DriverAssignedActivity countdown = next(DriverAssignedActivity.class);
        server.dispatch(rideId);
        server.accept(rideId, 11);
        awaitRunning(() -> countdown.findViewById(R.id.driver_package).isShown());

        // Cancel first posts for the cancellation contract, and the confirmation dialog is awaited
        // only after that request.
        tap(countdown, R.id.cancel_icon);
        await(() -> server.lastRequest("POST", "rides/" + rideId + "/cancellation_contract") != null);
        await(() -> openDialog(R.id.alert_dialog_positive_button) != null);
        pressDialog(R.id.alert_dialog_positive_button);
        await(countdown::isFinishing);
        assertEquals("canceled", server.ride(rideId).get("status").getAsString());
        assertTrue(FlywheelService.getInstance().getListOfScheduledRides().isEmpty());
    }

    @Test
    public void aRideThatAlreadyEndedOnTheServerIsCancelledAsIfItWentThrough() throws Exception {
        PickupLocationActivity map = mapWithBookedRide(180);
        await(() -> map.findViewById(R.id.window_title_scheduled_ride_icon).isShown());
        tap(map, R.id.window_title_scheduled_ride_icon);
        RidesListActivity list = next(RidesListActivity.class);
        tapRow(list.findViewById(R.id.rides_list), 0);
        RideDetailsActivity details = next(RideDetailsActivity.class);
        // The server fails the ride after details opened; cancelling still closes the screen and
        // clears the scheduled list, while the ride stays failed.
        server.fail(rideId, "system_error");

        tap(details, R.id.rides_details_cancel);
        pressDialog(R.id.alert_dialog_positive_button);
        await(details::isFinishing);
        assertEquals("failed", server.ride(rideId).get("status").getAsString());
        assertTrue(FlywheelService.getInstance().getListOfScheduledRides().isEmpty());
    }

    @Test
    public void aCardRefusedForTheBookingLeadsToChoosingAnotherPayment() throws Exception {
        PickupLocationActivity map = mapWithSchedule();
        // The card is refused before booking, so the booking attempt brings up the
        // preauthorization failure dialog.
        server.declineCard(card);
        tap(map, R.id.schedule_ride_confirm);
        RideLaterActivity later = next(RideLaterActivity.class);
        ListView destinations = later.findViewById(R.id.pickup_details_destinations_list);
        await(() -> destinations.getChildCount() > 0);
        tapRow(destinations, 0);
        tap(later, R.id.ride_later_done_button);

        String refused = app.getString(R.string.preauth_fail_title);
        await(() -> refused.equals(dialogText(R.id.alert_dialog_title)));
        pressDialog(R.id.alert_dialog_positive_button);
        // Its positive button leads to payment settings; nothing is stored as scheduled and the
        // booking screen stays open.
        next(com.rensato.activity.PaymentSettingsActivity.class);
        assertTrue(FlywheelService.getInstance().getListOfScheduledRides().isEmpty());
        assertFalse(later.isFinishing());
    }
}
