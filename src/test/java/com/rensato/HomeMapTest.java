/*
 * Checks the home map against the stub server and a FakeMap wrapped around the map fragment. A GPS
 * fix becomes a pickup address, cab markers and an ETA, and a drag moves the pickup. A searched
 * pickup plus a listed drop-off gives a fare range and one route line, and a required update sends
 * the user to the store. Saved places become markers that merge into one when zoomed out; tapped,
 * they become the pickup without a reverse geocode. Server requests are read back through
 * lastRequest to check which position each call carried.
 */
package com.rensato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.rensato.activity.AddressPoiSelectionActivity;
import com.rensato.activity.PickupLocationActivity;
import com.rensato.net.Applications;
import com.rensato.passenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.stream.Collectors;

import stubmaps.FakeMap;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HomeMapTest extends HomeScreenBase {

    /**
     * Only visible markers with the taxi icon count, so hidden markers and other pins are left
     * out.
     */
    private long cabs(FakeMap map) {
        return map.getMarkers().stream().filter(m -> m.isVisible() && Integer.valueOf(R.drawable.taxi_icon).equals(map.iconOf(m))).count();
    }

    @Test
    public void gpsFixGivesPickupAddressCabsAndEtaAndDraggingMovesThePickup() throws Exception {
        PickupLocationActivity home = home();
        FakeMap map = FakeMap.of(mapFragment(home));
        // Query values are strings, so the fix is compared as String.valueOf(LAT).
        assertEquals(String.valueOf(LAT), server.lastRequest("GET", "maps/reverse_geocode").query.get("latitude"));
        // Waits for exactly four visible cab markers.
        await(() -> cabs(map) == 4);
        // Driver locations are asked for with the available filter.
        assertEquals("available", server.lastRequest("GET", "driverlocations").query.get("filter"));
        await(() -> text(home, R.id.map_nearest_driver_eta_text).equals("1 min"));

        // the finger moves up 300 px: the pin lands some 2 km south, by the train station
        drag(home, -300);
        // The new address shows once the reverse geocode for the moved pin has come back.
        await(() -> text(home, R.id.pickup_location_address).equals("700 4th St, San Francisco, CA 94107"));
        double lat = map.getCameraPosition().target.latitude;
        // After the drag the camera target is the pickup; the geocode and the driver lookup both
        // carry it, to within 1e-4 degrees.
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
        // The 400 ms pause lets the search for "cal" go out; the rows are then polled until
        // Caltrain Station can be tapped.
        later(400);
        await(() -> tapRow(search, R.id.results_list, "Caltrain Station"));
        assertEquals("cal", server.lastRequest("GET", "maps/search").query.get("address"));
        deliverResult(home, search);
        assertEquals("Caltrain Station", text(home, R.id.pickup_location_address));
        // The camera moves straight onto the chosen row's coordinates, compared exactly.
        assertEquals(new LatLng(37.7766, -122.3947), map.getCameraPosition().target);
        // the new pickup's context arrives before the user goes on
        await(() -> "37.7766".equals(server.lastRequest("GET", "application_context").query.get("latitude"))
                && ReflectionHelpers.getStaticField(Applications.class, "pendingGetContextRequest") == null);

        ((View) home.findViewById(R.id.dla_bubble_layout).getParent()).performClick();
        // Runs the click's queued work so the drop-off search screen is started.
        idle();
        AddressPoiSelectionActivity dropOff = next(AddressPoiSelectionActivity.class);
        // No text is typed: the drop-off screen already lists Ferry Building.
        await(() -> tapRow(dropOff, R.id.results_list, "Ferry Building"));
        deliverResult(home, dropOff);
        assertEquals("Ferry Building", text(home, R.id.dropff_location_address));
        // One polyline is the route. By then the fare request has gone out with the pickup as
        // start and the drop-off as end.
        await(() -> map.getPolylines().size() == 1);
        StubServer.Req fare = server.lastRequest("POST", "calculate_fare");
        assertEquals(37.7766, fare.body.get("start_latitude").getAsDouble(), 0);
        assertEquals(37.7955, fare.body.get("end_latitude").getAsDouble(), 0);
        // The range text comes from the stub's calculate_fare reply.
        assertEquals("$11.67-$13.93", text(home, R.id.dropoff_fare));
    }

    @Test
    public void requiredUpdateSendsTheUserToTheStore() throws Exception {
        server.updateAction = "update_required";
        PickupLocationActivity home = home();
        // With update_required set, the upgrade dialog appears on launch.
        await(() -> home.getString(R.string.upgrade_dialog_title).equals(dialogText(R.id.alert_dialog_title)));
        pressDialog(R.id.alert_dialog_positive_button);
        // The dialog's positive button started a view intent for the store listing, and the home
        // screen is finishing.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.rensato.passenger", store.getDataString());
        assertTrue(home.isFinishing());
    }

    @Test
    public void savedPlacesShowOnTheMapJoinWhenNearAndATapMovesThePickupThere() throws Exception {
        PickupLocationActivity home = home();
        FakeMap map = FakeMap.of(mapFragment(home));

        // the user stars two search results, then goes back to the map
        tap(home, R.id.pla_bubble_layout);
        AddressPoiSelectionActivity search = next(AddressPoiSelectionActivity.class);
        home(home);
        type(search, R.id.search_field, "francisco");
        later(400);
        // Polls until the results arrive, since star is false while no row matches.
        await(() -> star(search, "Caltrain Station"));
        assertTrue(star(search, "City Hall"));
        // The back key leaves the search; its result is then handed to the map.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        deliverResult(home, search);
        backTo(home);

        LatLng station = new LatLng(37.7766, -122.3947), hall = new LatLng(37.7793, -122.4193);
        // Each starred place has one marker exactly at its position.
        assertEquals(1, markersAt(map, station).size());
        assertEquals(1, markersAt(map, hall).size());
        // zoomed out, the two places are one cluster marker between them
        map.userMoveCamera(CameraUpdateFactory.zoomTo(6));
        // At zoom 6 neither place keeps its own marker.
        assertEquals(0, markersAt(map, station).size() + markersAt(map, hall).size());
        // The cluster sits at the mean of the two: (37.7766 + 37.7793) / 2 = 37.77795 and
        // (-122.3947 - 122.4193) / 2 = -122.407.
        assertEquals(1, markersAt(map, new LatLng((station.latitude + hall.latitude) / 2, (station.longitude + hall.longitude) / 2)).size());

        // Back at zoom 14 the two markers are separate again, so the station's can be clicked.
        map.userMoveCamera(CameraUpdateFactory.zoomTo(14));
        // Reverse geocode requests counted before the click, to show the click adds none.
        long geocodes = server.requests().stream().filter(r -> r.path.equals("maps/reverse_geocode")).count();
        // clickMarker is true when the tap is handled.
        assertTrue(map.clickMarker(markersAt(map, station).get(0)));
        // the saved place is the pickup at once, without a geocode; the context follows it
        assertEquals("Caltrain Station", text(home, R.id.pickup_location_address));
        // The context request for the station's latitude follows the tap.
        await(() -> "37.7766".equals(server.lastRequest("GET", "application_context").query.get("latitude")));
        assertEquals(geocodes, server.requests().stream().filter(r -> r.path.equals("maps/reverse_geocode")).count());
    }

    /**
     * LatLng equality is exact, so only markers at that very position match.
     */
    private static List<Marker> markersAt(FakeMap map, LatLng position) {
        return map.getMarkers().stream().filter(m -> position.equals(m.getPosition())).collect(Collectors.toList());
    }

    /** Taps the star on the search row whose first line reads line1; false if there is none yet. */
    private static boolean star(AddressPoiSelectionActivity search, String line1) {
        ListView list = search.findViewById(R.id.results_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView first = row.findViewById(R.id.item_line1);
            if (first != null && line1.equals(first.getText().toString())) {
                // performClick is true only when the star has a click listener, which it then
                // runs.
                return row.findViewById(R.id.item_save_icon).performClick();
            }
        }
        return false;
    }
}
