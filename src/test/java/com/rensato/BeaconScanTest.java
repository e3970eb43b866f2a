/*
 * Tests that the beacon scan service, started by hand with the pickup coordinates once a stored
 * rider reaches the map, reports nearby cabs through a local broadcast. With Bluetooth on, a
 * hand-built scan record goes into the one registered LE scan callback and the broadcast must
 * carry that record's driver id. With Bluetooth off, the service must ask the stub server's
 * nearest endpoint for occupied cabs and broadcast the list. The receiver and the assertions share
 * only the field heard, so each test waits for it to become non-null.
 */
package com.rensato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rensato.activity.PickupLocationActivity;
import com.rensato.ble.BeaconScanService;
import com.rensato.models.SearchResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Nothing in the app starts the scan service: it is started here as Android would, on the map. */
@RunWith(RobolectricTestRunner.class)
public class BeaconScanTest extends AppTestBase {
    /**
     * Last intent the local receiver got. JUnit makes a fresh instance per test, so it starts null
     * in each test.
     */
    private Intent heard;

    private BluetoothAdapter startScanService(boolean bluetoothOn) throws Exception {
        storedUser("rider@example.com", "secret1");
        launch();
        next(PickupLocationActivity.class);
        // Registered before the service starts, so a broadcast sent at once on start is not
        // missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard = intent;
            }
        }, new IntentFilter(BeaconScanService.BEACON_DETECT_BROADCAST_ACTION));
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Sets the adapter's state before the service is created, so the service sees it when it
        // starts.
        shadowOf(adapter).setEnabled(bluetoothOn);
        Intent start = new Intent(app, BeaconScanService.class).putExtra("latitude", LAT).putExtra("longitude", LNG);
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, as the system would
        // for a first start.
        Robolectric.buildService(BeaconScanService.class, start).create().startCommand(0, 1);
        return adapter;
    }

    @Test
    public void aCabBeaconHeardInTheScanIsBroadcastAsItsDriverId() throws Exception {
        BluetoothAdapter adapter = startScanService(true);
        // The scan callback is registered asynchronously, so the record can only be delivered once
        // exactly one callback exists.
        await(() -> shadowOf(adapter).getLeScanCallbacks().size() == 1);
        // iBeacon frame: flags, Apple manufacturer data, 02 15, the cab UUID, major 0, minor 12, power
        byte[] record = new byte[30];
        byte[] head = {2, 1, 6, 0x1a, (byte) 0xff, 0x4c, 0, 2, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        String uuid = "eadee85a478e40fe9290f180e755b880";
        // Turns the 32-character hex string into 16 bytes, two characters per byte, filling
        // indexes 9 to 24.
        for (int i = 0; i < 16; i++) {
            record[9 + i] = (byte) Integer.parseInt(uuid.substring(2 * i, 2 * i + 2), 16);
        }
        // Indexes 25 to 27 stay zero, so major reads 0 and minor is 0 then 12, which is 12.
        record[28] = 12;
        record[29] = (byte) -59;
        // RSSI -60 sits close to the record's -59 power byte.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -60, record);

        await(() -> heard != null);
        assertEquals(12, heard.getIntExtra(BeaconScanService.EXTENDED_DATA_DRIVERID, 0));
        // A beacon alone must not trigger a nearest query.
        assertNull(server.lastRequest("GET", "nearest"));
    }

    @Test
    public void withBluetoothOffTheServerNamesTheOccupiedCabNearby() throws Exception {
        // Builds a ride for another passenger that driver 13 accepts and starts, so the server has
        // one occupied cab.
        String other = server.addPassenger("other@example.com", "secret2", "Kai", "4155550199");
        server.addCard(other, "1111", "visa");
        String ride = server.bookRide(other, System.currentTimeMillis() / 1000 + 3600);
        server.dispatch(ride);
        server.accept(ride, 13);
        server.arrive(ride);
        server.startTrip(ride);

        startScanService(false);
        await(() -> heard != null);
        // The query was made with the occupied filter, and the single cab in trip is the one
        // result expected.
        assertEquals("occupied", server.lastRequest("GET", "nearest").query.get("filter"));
        @SuppressWarnings("unchecked")
        List<SearchResult> drivers = (List<SearchResult>) heard.getSerializableExtra(BeaconScanService.EXTENDED_DATA_SEARCHAPI_DRIVERS);
        assertEquals(1, drivers.size());
    }
}
