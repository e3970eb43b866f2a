/*
 * Runs Bluetooth LE scans with startLeScan and stopLeScan, delivering results to the
 * LeScanCallback given to the constructor. A positive duration passed to initialize gives one scan
 * of that many milliseconds. Zero or a negative duration starts a repeating cycle: scan for
 * SCAN_TIMEOUT, stop, wait 2000 ms via a SCAN_RESTART message, and scan again. The cycle continues
 * until stopScan sets scanningRestartStop. initialize must succeed before stopScan, because it
 * sets mBluetoothAdapter.
 */
package com.rensato.utils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import androidx.core.content.ContextCompat;

import com.rensato.impl.App;
import com.rensato.impl.LogService;

public class BluetoothLE {


    /**
     * Callbacks
     */
    public interface BLEServiceCallback {
        void notifyConnectedGATT();
        void notifyDisconnectedGATT();
        void displayGATTServices();
        void displayData(String data);
        void displayRssi(int rssi);
    }


    private static final String TAG = BluetoothLE.class.getSimpleName();

    private static final int SCAN_RESTART = 0;


    private BluetoothManager mBluetoothManager;

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * When true, the repeating cycle ends at its next SCAN_RESTART. stopScan sets it, and only
     * initialize's repeating branch clears it.
     */
    boolean scanningRestartStop;




    BluetoothAdapter.LeScanCallback leScanCallback;


    public BluetoothLE(BluetoothAdapter.LeScanCallback scanCallback) {
        leScanCallback = scanCallback;
    }

    int SCAN_TIMEOUT = 5000;
    /**
     * The no-argument Handler binds to the constructing thread's looper, so the stop runnables and
     * SCAN_RESTART all run on that thread.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case SCAN_RESTART:
                    // The flag is set by stopScan and cleared when initialize starts a new repeating
                    // cycle. After stopScan, a pending restart message does not start another cycle.
                    if (!scanningRestartStop) {
                        scanLeDeviceWithRestart(true);
                    }
                    break;
            }
        }
    };

    /**
     * Returns false without scanning if the system service, the adapter or its enabled state is
     * missing. It returns true even when the permission check inside the scan methods then skips
     * the scan.
     */
    public boolean initialize(int scanDurationMillis) {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) App.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                LogService.d(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        // The manager is cached across calls, but the adapter and its enabled state are checked
        // again on every call.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            LogService.d(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        if(scanDurationMillis > 0){
            scanLeDeviceForDuration(scanDurationMillis);
        }
        else {
            // Removes stop runnables and SCAN_RESTART messages left from any earlier cycle, so two
            // cycles never interleave. The fixed-duration branch does not clear them.
            mHandler.removeCallbacksAndMessages(null);
            scanningRestartStop = false;
            scanLeDeviceWithRestart(true);
        }
        return true;
    }

    private void scanLeDeviceWithRestart(final boolean enable) {

        if (!isPermissionGranted()) return;
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) return;

        // With SCAN_TIMEOUT 5000: scan from 0 to 5000 ms, idle until 7000 ms, then scan again.
        // Each full cycle therefore takes 7 s.
        if (enable) {
            // Stops scanning after SCAN_TIMEOUT and schedules a restart.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mBluetoothAdapter.stopLeScan(leScanCallback);
                    // The restart goes through a message rather than a direct call so that
                    // handleMessage can check scanningRestartStop first.
                    mHandler.sendEmptyMessageDelayed(SCAN_RESTART, 2000);
                }
            }, SCAN_TIMEOUT);
            mBluetoothAdapter.startLeScan(leScanCallback);
        } else {
            scanningRestartStop = true;
            mBluetoothAdapter.stopLeScan(leScanCallback);
        }

    }


    private void scanLeDeviceForDuration(int milliseconds) {
        if (!isPermissionGranted()) return;
        // Stops scanning after the given duration.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mBluetoothAdapter.stopLeScan(leScanCallback);
            }
        }, milliseconds);
        // The adapter is not checked again here; initialize has just confirmed that it is present
        // and enabled.
        mBluetoothAdapter.startLeScan(leScanCallback);

    }

    /**
     * The pending stop runnable from a repeating cycle still fires later. It stops the scan again
     * and sends SCAN_RESTART, which handleMessage then ignores because the flag is set.
     */
    public void stopScan() {
        scanningRestartStop = true;
        mBluetoothAdapter.stopLeScan(leScanCallback);
    }


    private boolean isPermissionGranted(){
        if (Build.VERSION.SDK_INT >= 31) {
            // Scanning needs BLUETOOTH_SCAN only from API 31; on lower levels it counts as
            // granted.
            return ContextCompat.checkSelfPermission(App.getContext(), Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }
}
