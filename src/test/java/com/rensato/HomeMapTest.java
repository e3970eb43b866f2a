package com.rensato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.rensato.activity.AddressPoiSelectionActivity;
import com.rensato.activity.PickupLocationActivity;
import com.rensato.net.Applications;
import com.rensato.passenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import stubmaps.FakeMap;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeMapTest extends HomeScreenBase {

    private long cabs(FakeMap map) {
        return map.getMarkers().stream().filter(m -> m.isVisible() && Integer.valueOf(R.drawable.taxi_icon).equals(map.iconOf(m))).count();
    }

    @Test
    public void gpsFixGivesPickupAddressCabsAndEtaAndDraggingMovesThePickup() throws Exception {
        PickupLocationActivity home = home();
        FakeMap map = FakeMap.of(mapFragment(home));
        assertEquals(String.valueOf(LAT), server.lastRequest("GET", "maps/reverse_geocode").query.get("latitude"));
        await(() -> cabs(map) == 4);
        assertEquals("available", server.lastRequest("GET", "driverlocations").query.get("filter"));
        await(() -> text(home, R.id.map_nearest_driver_eta_text).equals("1 min"));

        // the finger moves up 300 px: the pin lands some 2 km south, by the train station
        drag(home, -300);
        await(() -> text(home, R.id.pickup_location_address).equals("700 4th St, San Francisco, CA 94107"));
        double lat = map.getCameraPosition().target.latitude;
        assertEquals(lat, Double.parseDouble(server.lastRequest("GET", "maps/reverse_geocode").query.get("latitude")), 1e-4);
        assertEquals(lat, Double.parseDouble(server.lastRequest("GET", "driverlocations").query.get("latitude")), 1e-4);
    }

    @Test
    public void searchedPickupAndListedDropOffGiveFareEstimateAndRoute() throws Exception {
        server.dropoffRequired = true;
        PickupLocationActivity home = home();
        FakeMap map = FakeMap.of(mapFragment(home));

        tap(home, R.id.pla_bubble_layout);
        AddressPoiSelectionActivity search = next(AddressPoiSelectionActivity.class);
        type(search, R.id.search_field, "cal");
        later(400);
        await(() -> tapRow(search, R.id.results_list, "Caltrain Station"));
        assertEquals("cal", server.lastRequest("GET", "maps/search").query.get("address"));
        deliverResult(home, search);
        assertEquals("Caltrain Station", text(home, R.id.pickup_location_address));
        assertEquals(new LatLng(37.7766, -122.3947), map.getCameraPosition().target);
        // the new pickup's context arrives before the user goes on
        await(() -> "37.7766".equals(server.lastRequest("GET", "application_context").query.get("latitude"))
                && ReflectionHelpers.getStaticField(Applications.class, "pendingGetContextRequest") == null);

        ((View) home.findViewById(R.id.dla_bubble_layout).getParent()).performClick();
        idle();
        AddressPoiSelectionActivity dropOff = next(AddressPoiSelectionActivity.class);
        await(() -> tapRow(dropOff, R.id.results_list, "Ferry Building"));
        deliverResult(home, dropOff);
        assertEquals("Ferry Building", text(home, R.id.dropff_location_address));
        await(() -> map.getPolylines().size() == 1);
        StubServer.Req fare = server.lastRequest("POST", "calculate_fare");
        assertEquals(37.7766, fare.body.get("start_latitude").getAsDouble(), 0);
        assertEquals(37.7955, fare.body.get("end_latitude").getAsDouble(), 0);
        assertEquals("$11.67-$13.93", text(home, R.id.dropoff_fare));
    }

    @Test
    public void requiredUpdateSendsTheUserToTheStore() throws Exception {
        server.updateAction = "update_required";
        PickupLocationActivity home = home();
        await(() -> home.getString(R.string.upgrade_dialog_title).equals(dialogText(R.id.alert_dialog_title)));
        pressDialog(R.id.alert_dialog_positive_button);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.rensato.passenger", store.getDataString());
        assertTrue(home.isFinishing());
    }
}
