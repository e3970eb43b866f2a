package com.rensato.ble;

import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rensato.impl.LogService;
import com.rensato.models.SearchResult;
import com.rensato.net.Search;
import com.rensato.utils.BluetoothLE;

import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Scans BLE for an iBeacon frame with a fixed UUID and broadcasts the driver id from its major and
 * minor. If none is found, or scanning cannot start, it falls back to a server search near the
 * given position.
 */
public class BeaconScanService extends IntentService {
    static public String TAG="BeaconScanService";
    public BeaconScanService() {
        super("BeaconScanService");
    }

    protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();


    public int SCAN_DURATION = 5000;
    /**
     * Count 1 and created again for every intent, so each await waits for its own scan.
     */
    private volatile CountDownLatch doneSignal = new CountDownLatch(1);
    public static final String BEACON_DETECT_BROADCAST_ACTION = "com.rensato.ble.beaconscanservice.beaconbroadcast";
    public static final String EXTENDED_DATA_DRIVERID = "com.rensato.ble.beaconscanservice.driverid";
    public static final String EXTENDED_DATA_SEARCHAPI_DRIVERS = "com.rensato.ble.beaconscanservice.drivers";

    private BluetoothLE bluetoothLeService;
    private boolean serverFallback;
    private double latitude;
    private double longitude;

    @Override
    protected void onHandleIntent(Intent intent) {

        try {

            // Reset for every intent; only a matching beacon clears it.
            serverFallback = true;
            doneSignal = new CountDownLatch(1);
            // A missing position defaults to 0.
            latitude = intent.getDoubleExtra("latitude", 0);
            longitude = intent.getDoubleExtra("longitude", 0);

            // Waits up to SCAN_DURATION + 1000 ms (6000), returning early on a match. If the scan
            // did not start, there is no wait.
            if (scanBLE()) {
                // wait 6 seconds for BLE to stop
                doneSignal.await(SCAN_DURATION + 1000, TimeUnit.MILLISECONDS);
            }

        } catch (Exception e) {
            LogService.d(TAG,e.getMessage());
        }

        // Also runs after an exception in the scan step.
        if (serverFallback) {
            Search.getInstance().getNearestDriver(latitude, longitude, searchDriverListener);
        }

    }

    /**
     * Reads a fixed 16 bytes at 9-24 as 32 hex characters with no dashes. A null or shorter record
     * makes it return null.
     */
    public String extractServiceUUID(byte[] scanRecord) {

        try {
            byte[] UUID = new byte[16];
            int j = 0;
            for (int i=9; i < 25; i++) {
                UUID[j++] = scanRecord[i];
            }

            return bytesToHex(UUID);

        } catch (Exception e) {

        }

        return null;

    }

    /**
     * Interface definition for a callback to be invoked when
     * an advertised peripheral is found
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        // device: the remote Bluetooth device found.
        // rssi: the RSSI value for the remote device as reported by the
        //        Bluetooth hardware. 0 if no RSSI value is available.
        // scanRecord: the content of the advertisement record offered by the remote device.
        // e.g. 02010106161516EADEE85A478E40FE9290F180E755B8804041DB01335A3221EEDEE8AB12EE7F136D91

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // uuid Starts at index 9 to index 24
            // major 25,26
            // minor 27,28

            String UUIDField = "eadee85a-478e-40fe-9290-f180e755b880".toLowerCase();

            int preambleEnd=0;
            int uuidEnd=0;
            int startLoc=0;

            if (scanRecord == null) {
                return;
            }

            // The preamble 0x02 0x15 is looked for at bytes i+2..i+3 for i = 2..5. For i = 5 the
            // UUID is at 9-24, the major at 25-26 and the minor at 27-28.
            for(int i=2; i <=5; i++){
                if (scanRecord.length <= i + 3) {
                    break;
                }
                //2nd byte is 02 and 3rd byte is 15 (21 in hex)
                if((scanRecord[i+2] & 0xFF)==2 && (scanRecord[i+3] & 0xFF)==21){

                    preambleEnd = i + 3;
                    uuidEnd=preambleEnd+16;

                    startLoc=i+4;

                    // 16 bytes uuid followed by 2 bytes major and 2 bytes minor
                    if (scanRecord.length < startLoc + 20) {
                        break;
                    }

                    //next 16 bytes
                    byte[] uuid = new byte[16];
                    System.arraycopy(scanRecord, startLoc, uuid, 0, 16);
                    String uuidStrFromRecord = bytesToHex(uuid);

                    //eg: eadee85a-478e-40fe-9290-f180e755b880
                    uuidStrFromRecord = uuidStrFromRecord.substring(0,8) + "-"
                            + uuidStrFromRecord.substring(8,12) + "-"
                            + uuidStrFromRecord.substring(12,16) + "-"
                            + uuidStrFromRecord.substring(16,20) + "-"
                            + uuidStrFromRecord.substring(20,32);

                    // bytesToHex emits uppercase, so the match ignores case.
                    if(uuidStrFromRecord.equalsIgnoreCase(UUIDField)){

                        // Cleared before the latch is released, so onHandleIntent skips the server
                        // search.
                        serverFallback=false;
                        bluetoothLeService.stopScan();

                        //next 2bytes for major #
                        int majorIndex=uuidEnd+1;

                        // Big-endian unsigned 16-bit value.
                        int MajorNumber = ((scanRecord[majorIndex] & 0xFF) * 256) + ((scanRecord[majorIndex + 1] & 0xFF));

                        int minorIndex=majorIndex+2;

                        int MinorNumber = ((scanRecord[minorIndex] & 0xFF) * 256) + ((scanRecord[minorIndex + 1] & 0xFF));

                        // Driver id = major * 65536 + minor; for example, major 1 and minor 2 give
                        // 65538. A major of 32768 or more exceeds int range, and the double-to-int
                        // cast then saturates at Integer.MAX_VALUE.
                        double DriverIdD = MajorNumber * Math.pow(2, 16) + MinorNumber;
                        int DriverId = (int)DriverIdD;

                        sendBroadcast(DriverId);

                        // signal main thread to continue
                        doneSignal.countDown();
                        return;

                    }

                    // only the first iBeacon preamble is checked
                    break;

                }

            }

        }

    };
    private Search.Listener searchDriverListener = new Search.Listener() {

        @Override
        public void onSearchRequestError(int typeCode, String errorMessage) {


            LogService.d(TAG, "search nearest driver returned error: responseCode: " + Integer.toString(typeCode) + ", " + errorMessage);

        }

        @Override
        public void onSearchRequestDone(final Vector<SearchResult> resultList, int responseCode) {


            // An empty or null result is dropped; errors are only logged.
            if (resultList != null && resultList.size() > 0) {
                Intent intent = new Intent(BEACON_DETECT_BROADCAST_ACTION).
                        putExtra(EXTENDED_DATA_SEARCHAPI_DRIVERS, resultList);

                LocalBroadcastManager.getInstance(BeaconScanService.this).sendBroadcast(intent);

            }

        }

    };

    private boolean scanBLE() {

        bluetoothLeService = new BluetoothLE(this.mLeScanCallback);

        return bluetoothLeService.initialize(SCAN_DURATION);

    }

    /**
     * Sent through LocalBroadcastManager, so it reaches only this process.
     */
    private void sendBroadcast(int driverId) {

        Intent intent = new Intent(BEACON_DETECT_BROADCAST_ACTION).
                putExtra(EXTENDED_DATA_DRIVERID, driverId);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

    }

    //The bytesToHex method returns a String with hexadecimal characters for all of the bytes in the byte array
    private String bytesToHex(byte[] bytes) {

        char[] hexChars = new char[bytes.length * 2];

        int v;

        for ( int j = 0; j < bytes.length; j++ ) {

            // Masking keeps negative bytes in 0..255, so both nibbles index 0..15; for example,
            // 0x0F and 0xA0 give "0FA0".
            v = bytes[j] & 0xFF;

            hexChars[j * 2] = hexArray[v >>> 4];

            hexChars[j * 2 + 1] = hexArray[v & 0x0F];

        }

        return new String(hexChars);

    }

}
