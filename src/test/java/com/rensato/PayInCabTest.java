/*
 * Walks a rider from the map's pay button to paying a nearby driver in the cab. mapWithPayButton
 * gives the phone Bluetooth LE with multiple advertisement support and a stored rider, then waits
 * for the pay button. payScreen taps it, runs the advertising service itself and waits for the
 * chooser dialog. That dialog's pay button then leads to the driver list. One test picks the first
 * listed driver and checks the ride posted for them; the other types a code no cab matches and
 * expects the declined dialog.
 */
package com.rensato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.rensato.activity.PayWithFlywheelActivity;
import com.rensato.activity.PickupLocationActivity;
import com.rensato.activity.TripInProgressActivity;
import com.rensato.ble.BeaconAdvertiseService;
import com.rensato.passenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PayInCabTest extends AppTestBase {

    /** A phone with Bluetooth LE that can advertise; logged in with a card, on the map. */
    private PickupLocationActivity mapWithPayButton() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setIsMultipleAdvertisementSupported(true);
        storedRider();
        launch();
        PickupLocationActivity map = next(PickupLocationActivity.class);
        // pickupInfo being set and the pay container being on screen mean the map is ready for the
        // tap.
        await(() -> map.pickupInfo != null && map.findViewById(R.id.pay_with_flywheel_container).isShown());
        return map;
    }

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Runs the service the app started, as Android does, until its advertising time is over. */
    private void runAdvertiseService() throws Exception {
        startService(BeaconAdvertiseService.class);
        // The wait ends once the advertiser has had exactly one advertisement request.
        await(() -> shadowOf(adapter().getBluetoothLeAdvertiser()).getAdvertisementRequestCount() == 1);
    }

    /** From the map's pay button through the beacon and the several-cabs chooser to the driver list. */
    private PayWithFlywheelActivity payScreen() throws Exception {
        PickupLocationActivity map = mapWithPayButton();
        tap(map, R.id.pay_with_flywheel_container);
        runAdvertiseService();
        // Waits for the chooser dialog fragment by its tag.
        awaitRunning(() -> map.getSupportFragmentManager().findFragmentByTag("pay_with_flywheel_dialog") != null);
        // The nearby cab lookup carries the rider's passenger id.
        assertEquals(passengerId, server.lastRequest("GET", "nearest").query.get("passenger_id"));
        DialogFragment chooser = (DialogFragment) map.getSupportFragmentManager().findFragmentByTag("pay_with_flywheel_dialog");
        chooser.requireView().findViewById(R.id.pay_button).performClick();
        idle();
        return next(PayWithFlywheelActivity.class);
    }

    @Test
    public void paysTheDriverChosenFromTheNearbyCabs() throws Exception {
        PayWithFlywheelActivity pay = payScreen();
        ListView drivers = pay.findViewById(R.id.driver_list_view);
        // Four drivers are listed; the first row is picked.
        assertEquals(4, drivers.getCount());
        drivers.performItemClick(drivers.getChildAt(0), 0, 0);
        idle();

        await(() -> server.lastRequest("POST", "rides") != null);
        // The posted ride names the picked driver by xid.
        assertEquals("11", server.lastRequest("POST", "rides").body.get("requested_driver_xid").getAsString());
        next(TripInProgressActivity.class);
        // The pay screen closes once the trip screen starts.
        assertTrue(pay.isFinishing());
    }

    @Test
    public void aDriverCodeNoCabMatchesIsDeclined() throws Exception {
        PayWithFlywheelActivity pay = payScreen();
        type(pay, R.id.driver_code_text_view, "9999");
        // A typed code takes the place of picking from the list.
        tap(pay, R.id.next_button);

        String declinedText = app.getString(R.string.pay_with_flywheel_pairing_declined_body);
        await(() -> declinedText.equals(dialogText(R.id.alert_dialog_content)));
        // The code is posted as the ride's requested_promotion_code, and the reply is a decline.
        assertEquals("9999", server.lastRequest("POST", "rides").body.get("requested_promotion_code").getAsString());
        pressDialog(R.id.alert_dialog_positive_button);
        // Confirming the decline closes the pay screen.
        assertTrue(pay.isFinishing());
    }
}
