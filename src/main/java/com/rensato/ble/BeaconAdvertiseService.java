/*
 * Broadcasts a BLE beacon carrying a passenger id for a set number of seconds, then tells the app
 * whether advertising ran. startService packs the id and duration into an intent, and the worker
 * thread reads them in onHandleIntent and passes them to startAdvertising. startAdvertising builds
 * the beacon and transmitter, then schedules stopAdvertising and a success broadcast on
 * stopHandler. Unsupported devices get an immediate failure broadcast instead, and both outcomes
 * share the BEACON_RESPONSE action, with BEACON_IS_SUCCESS telling them apart.
 */
package com.rensato.ble;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.rensato.impl.AnalyticsService;
import com.rensato.impl.LogService;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.BeaconTransmitter;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p>
 * Helper methods are available to start this service.
 */
public class BeaconAdvertiseService extends IntentService {

    private static final String TAG = "BeaconAdvertiseService";
    /**
     * Bound to the looper of the thread that constructs the service, so the delayed stop runs
     * there rather than on the worker thread that started advertising.
     */
    private Handler stopHandler = new Handler();
    private Beacon beacon;
    private BeaconTransmitter beaconTransmitter;
    public static final String BEACON_RESPONSE = "com.rensato.intent.action.BEACON_ADVERTISE_RESPONSE";
    public static final String BEACON_IS_SUCCESS = "ADVERTISE_SUCCESS";


    private static final String ACTION_ADVERTISE = "com.rensato.ble.action.Advertise";

    private static final String PARAM_PASSENGER_ID = "com.rensato.ble.extra.passengerid";
    private static final String PARAM_ADVERTISE_DURATION = "com.rensato.ble.extra.advertise.duration";

    public BeaconAdvertiseService() {
        super("BeaconAdvertiseService");
    }

    /**
     * Starts this service to perform action Advertise with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     */
    public static void startService(Context context, String passenger_id, int seconds) {
        Intent intent = new Intent(context, BeaconAdvertiseService.class);
        intent.setAction(ACTION_ADVERTISE);
        intent.putExtra(PARAM_PASSENGER_ID, passenger_id);
        intent.putExtra(PARAM_ADVERTISE_DURATION, seconds);
        // If the platform refuses the start with IllegalStateException, the failure is logged and
        // reported to analytics instead of reaching the caller.
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
            LogService.e(TAG, "start_service_failed", e);
            AnalyticsService.trackErrorEvent("start_service_failed", TAG, "error to start Beacon Advertise Service");
        }


    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_ADVERTISE.equals(action)) {
                String passenger_id = intent.getStringExtra(PARAM_PASSENGER_ID);

                // A missing duration extra defaults to 20 seconds.
                int seconds = intent.getIntExtra(PARAM_ADVERTISE_DURATION, 20);
                handleActionAdvertise(passenger_id, seconds);

            }
        }
    }

    /**
     * Handle action Advertise in the provided background thread with the provided
     * parameters.
     */
    private void handleActionAdvertise(String passenger_id, int seconds) {

        startAdvertising(passenger_id, seconds);
    }

    /**
     * Set when advertising starts and read only by stopAdvertising, to log how many whole seconds
     * advertising lasted.
     */
    long startTime = 0;

    private void startAdvertising(String passenger_id, final int seconds) {

        //need API21 and above and need require BLE peripheral mode also
        int binaryCompatibility = BeaconTransmitter.checkTransmissionSupported(this);
        LogService.d(TAG, "startAdvertising: supported= "+binaryCompatibility);

        // checkTransmissionSupported returns 0 when this device can transmit; any other value
        // leads to the failure broadcast.
        if (binaryCompatibility == 0) {
            // Stops any transmitter left from an earlier request before the field is replaced, so
            // it isn't left running with no reference to it.
            stopAdvertising();
            beacon = new Beacon.Builder().setId1(passenger_id)
                    .setId2("777").setId3("888").setManufacturer(0x004c).setTxPower(-59).build();
            BeaconParser beaconParser = new BeaconParser()
                    .setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24");
            beaconTransmitter = new BeaconTransmitter(getApplicationContext(), beaconParser);

            beaconTransmitter.startAdvertising(beacon);

            // Drops the pending stop of an earlier request, so only the newest duration decides
            // when advertising ends.
            stopHandler.removeCallbacksAndMessages(null);
            // The delay is seconds × 1000 ms, e.g. 20 gives 20000 ms; when it fires, the
            // transmitter is stopped and the success broadcast goes out.
            stopHandler.postDelayed(new Runnable() {
                public void run() {
                    stopAdvertising();
                    broadcastAdvertiseFinished();
                }
            }, seconds * 1000);

            startTime = System.currentTimeMillis();

        }else{
            //TODO log error that phone doesn't support advertise service
            broadcastAdvertiseError();
        }

    }

    private void stopAdvertising() {
        try {
            if(beaconTransmitter!=null)
                beaconTransmitter.stopAdvertising();
            // Integer division truncates, e.g. 20950 ms logs 20; before the first start, startTime
            // is 0, so this logs seconds since the epoch.
            long delta = (System.currentTimeMillis() - startTime)/1000;
            
            LogService.d(TAG, "stopAdvertising: "+delta);

        } catch (Exception e) {
        }
    }

    private void broadcastAdvertiseFinished() {

        Intent intent = new Intent();
        intent.setAction(BEACON_RESPONSE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BEACON_IS_SUCCESS, true);
        // Limits delivery to this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void broadcastAdvertiseError() {

        Intent intent = new Intent();
        intent.setAction(BEACON_RESPONSE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(BEACON_IS_SUCCESS, false);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Returns a short reason text, or null when both checks pass; the SDK check runs first, so
     * devices below Android 5.0 get that reason.
     */
    public static String getBLEIncompatibilityReason(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return "requires Android 5.0";
        }else if(BeaconTransmitter.checkTransmissionSupported(context) != 0){
            return "requires Bluetooth LE";
        }
        else{
            return null;
        }

    }


}
