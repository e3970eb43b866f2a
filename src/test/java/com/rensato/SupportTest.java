/*
 * Tests screens reached from a ride or opened directly: calling the driver without the phone
 * permission, and the lost-item, rating, ride-history and notes screens.
 * callDriverWithoutPermission requests a ride through RideTestBase, lets the stub server accept it
 * and taps the call button. It then builds the permission screen from the intent the app started
 * and keeps its controller, so tests can pause and resume that screen as the system would. Tests
 * read started intents from the application shadow to see which calls or settings pages were
 * opened.
 */
package com.rensato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;

import com.rensato.activity.HailInProgressActivity;
import com.rensato.activity.LostItemActivity;
import com.rensato.activity.NotesActivity;
import com.rensato.activity.PhoneCallPermissionActivity;
import com.rensato.activity.PickupLocationActivity;
import com.rensato.activity.RateDriverActivity;
import com.rensato.activity.RideHistoryDetailsActivity;
import com.rensato.ListViewItem;
import com.rensato.models.Ride;
import com.rensato.passenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SupportTest extends RideTestBase {
    /** Without the phone permission, a tap on "call driver" opens the permission screen. */
    private ActivityController<PhoneCallPermissionActivity> callDriverWithoutPermission() throws Exception {
        // Denied before the ride is requested, so the permission is already missing when the call
        // button is tapped.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        HailInProgressActivity hail = requestRide();
        server.accept(server.latestRideId());
        // The driver info line fills only once the app's polling sees the acceptance, so the clock
        // has to run until then.
        run(() -> text(hail, R.id.map_driverinfo_line1).length() > 0);

        tap(hail, R.id.map_driverinfo_call_driver);
        Intent[] started = new Intent[1]; // followed here with its controller, to come back to it from the settings
        String screen = PhoneCallPermissionActivity.class.getName();
        // Each pass takes the next started intent and drops it unless it is the permission screen.
        // The one-element array holds the match because a lambda can only write through an
        // effectively final holder.
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
                && started[0].getComponent() != null && started[0].getComponent().getClassName().equals(screen));
        // setup carries the screen through create, start and resume, the state a started activity
        // would reach.
        return Robolectric.buildActivity(PhoneCallPermissionActivity.class, started[0]).setup();
    }

    @Test
    public void callingTheDriverAsksForThePhonePermissionFirst() throws Exception {
        ActivityController<PhoneCallPermissionActivity> c = callDriverWithoutPermission();
        PhoneCallPermissionActivity ask = c.get();
        // The digits follow the two ids: before any request, the grant button is shown and the
        // settings button is hidden.
        assertEquals("10", shown(ask, R.id.buttons_grant, R.id.buttons_settings));

        ask.onGrantButtonClick(null);
        String[] asked = shadowOf(ask).getLastRequestedPermission().requestedPermissions;
        // denied, with "don't ask again"
        ask.onRequestPermissionsResult(R.id.PERMISSIONS_REQUEST, asked, new int[]{PackageManager.PERMISSION_DENIED});
        // After the refusal the two buttons swap, and the screen offers the system settings
        // instead.
        assertEquals("01", shown(ask, R.id.buttons_grant, R.id.buttons_settings));
        ask.onSettingsButtonClick(null);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE); // allowed in the system settings
        // The call and the finish come only after this pause and resume, which stand for the
        // return from the system settings.
        c.pause().resume();
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:4155550111", call.getDataString());
        assertTrue(ask.isFinishing());
    }

    @Test
    public void aGrantInTheSystemDialogPlacesOneCall() throws Exception {
        ActivityController<PhoneCallPermissionActivity> c = callDriverWithoutPermission();
        PhoneCallPermissionActivity ask = c.get();
        ask.onGrantButtonClick(null);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE); // allowed in the system dialog
        c.pause(); // the system dialog covers the screen
        // Both the permission result and the resume that follows see CALL_PHONE granted. The loop
        // below drains every started intent, so a second call from either path would be counted.
        grantRequestedPermissions(ask);
        c.resume();
        int calls = 0;
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            calls += Intent.ACTION_CALL.equals(i.getAction()) ? 1 : 0;
        }
        assertEquals(1, calls);
    }

    @Test
    public void screensNothingStartsOpenAndDoTheirWork() throws Exception {
        storedUser("rider@example.com", "secret1");
        launch();
        PickupLocationActivity map = next(PickupLocationActivity.class);
        Ride.Driver driver = new Ride.Driver();
        driver.name = "Sam Rivera";
        driver.phone = "4155550111";
        driver.vehicle = new Ride.Vehicle("1042", "3", "Bay Cabs");

        // The ride ended an hour ago (3600000 ms), so both call buttons are offered at first.
        LostItemActivity.create(map, driver, System.currentTimeMillis() - 3600000, "333 Post St", "4155550199");
        LostItemActivity lost = next(LostItemActivity.class);
        // Item 1 of the list is the cab row: its text is the driver's name, and its hint is the
        // company and the vehicle number.
        ListViewItem cab = (ListViewItem) ((ListView) lost.findViewById(R.id.lost_items_list)).getAdapter().getItem(1);
        assertEquals("Sam Rivera Bay Cabs #1042", cab.mText + " " + cab.mHint);
        tap(lost, R.id.lost_items_call_driver_button);
        assertEquals("tel:4155550111", shadowOf(app).getNextStartedActivity().getDataString());
        tap(lost, R.id.lost_items_call_company_button);
        assertEquals("tel:4155550199", shadowOf(app).getNextStartedActivity().getDataString());
        // This advances the main looper's clock by three hours with no tap, and the screen hides
        // the driver's button on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(3)); // four hours after the ride: the company only
        assertEquals(View.GONE, lost.findViewById(R.id.lost_items_call_driver_button).getVisibility());

        RateDriverActivity.create(map, driver);
        RateDriverActivity rate = next(RateDriverActivity.class);
        ((RatingBar) rate.findViewById(R.id.driver_rating)).setRating(4);
        tap(rate, R.id.save);
        assertTrue(rate.isFinishing());

        // Created from the map alone with no ride given, so tapping the lost-item row starts
        // nothing.
        RideHistoryDetailsActivity.create(map);
        RideHistoryDetailsActivity history = next(RideHistoryDetailsActivity.class);
        tap(history, R.id.lost_item_row);
        assertNull(shadowOf(app).getNextStartedActivity());

        // The notes screen opens with the given text, and its edited text returns to the map only
        // through deliverResult below.
        NotesActivity.create(map, R.id.NOTES_REQUEST_CODE, "Gate 4");
        NotesActivity notes = next(NotesActivity.class);
        assertEquals("Gate 4", text(notes, R.id.notes_text));
        type(notes, R.id.notes_text, "Gate 5, by the fountain");
        tap(notes, R.id.notes_done);
        deliverResult(map, notes);
        assertEquals("Gate 5, by the fountain", map.getNotes());
    }
}
