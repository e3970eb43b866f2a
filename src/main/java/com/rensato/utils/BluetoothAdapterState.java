/*
 * Watches the Bluetooth adapter's power state and can request it on or off. The constructor takes
 * a listener. startMonitoring registers mReceiver for ACTION_STATE_CHANGED on the application
 * context, and the receiver forwards state changes to the listener. stopMonitoring or destroy
 * unregisters it, and destroy also drops the listener. Turning the adapter on or off needs an
 * adapter and, from API 31, the BLUETOOTH_CONNECT permission.
 */
package com.rensato.utils;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.rensato.impl.App;
import com.rensato.impl.LogService;

/**
 * BluetoothAdapterState class
 *
 * The pupose of this class is to monitor the state of blueooth adapter
 * and also to allow for turning on and turning off adapter
 */
public class BluetoothAdapterState{

    public interface Listener
    {
        void onBluetoothOn();

        void onBluetoothOff();
    }

    private static final String TAG = BluetoothAdapterState.class.getSimpleName();

    private final BluetoothAdapter mAdapter;
    private Listener mListener;


    /**
     * Power-on is reported only once fully on (STATE_ON), but power-off is reported as soon as
     * STATE_TURNING_OFF arrives. STATE_OFF and STATE_TURNING_ON are ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
            {
                // A missing extra yields BluetoothAdapter.ERROR, which matches no case and is
                // dropped.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state)
                {
                    case BluetoothAdapter.STATE_ON:
                        // mListener is read on every broadcast because destroy may have set it to
                        // null.
                        if (mListener != null)
                            mListener.onBluetoothOn();
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        if (mListener != null)
                            mListener.onBluetoothOff();
                        break;
                }
            }
        }
    };


    public BluetoothAdapterState(Listener listener)
    {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
        mListener = listener;
    }

    /**
     * The listener is cleared before unregistering, so a broadcast delivered in between finds null
     * and does nothing.
     */
    public synchronized void destroy()
    {
        mListener = null;
        stopMonitoring();
    }

    public boolean isTurnedOn()
    {
        LogService.d(TAG, "isTurnedOn");
        if (mAdapter != null)
        {
            LogService.d(TAG, "isTurnedOn bluetooth adapter present");
            return mAdapter.isEnabled();
        }
        else
            LogService.d(TAG, "isTurnedOn blueooth adapter not found");

        return false;
    }

    public void startMonitoring()
    {
        try {
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);

            // Registered on the application context, so monitoring is not tied to one screen. Any
            // exception is swallowed, so this method gives no sign of failure.
            ContextCompat.registerReceiver(App.getContext(), mReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
        catch (Exception ex) {
            // ignore
        }
    }

    public void stopMonitoring()
    {
        try {
            // This throws IllegalArgumentException if the receiver is not registered, for example
            // when stopMonitoring follows destroy. The exception is swallowed, so repeated calls
            // just do nothing.
            App.getContext().unregisterReceiver(mReceiver);
        } catch (Exception ex) {
            // ignore
        }
    }

    private boolean isPermissionGranted(){
        // BLUETOOTH_CONNECT is a runtime permission only from API 31; on lower levels it counts as
        // granted.
        if (Build.VERSION.SDK_INT >= 31) {
            return ContextCompat.checkSelfPermission(App.getContext(),Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    public void bluetoothTurnOn()
    {
        LogService.d(TAG, "bluetoothTurnOn");
        if (mAdapter != null && isPermissionGranted())
        {
            LogService.d(TAG, "bluetoothTurnOn bluetooth adapter present");
            // enable only requests the change. Completion arrives later as STATE_ON through
            // mReceiver, which calls onBluetoothOn.
            if (!mAdapter.isEnabled()) {
                LogService.d(TAG, "bluetooth adapter disabled, enable it");
                mAdapter.enable();
            }
        }
        else
            LogService.d(TAG, "bluetoothTurnOn blueooth adapter not found");
    }

    public void bluetoothTurnOff()
    {
        LogService.d(TAG, "bluetoothTurnOff");
        if (mAdapter != null && isPermissionGranted())
        {
            LogService.d(TAG, "bluetoothTurnOff bluetooth adapter present");
            // disable is likewise asynchronous; the listener hears about it through onBluetoothOff
            // when STATE_TURNING_OFF is broadcast.
            if (mAdapter.isEnabled()) {
                LogService.d(TAG, "bluetooth adapter enabled, disable it");
                mAdapter.disable();
            }
        }
        else
            LogService.d(TAG, "bluetoothTurnOff blueooth adapter not found");
    }
}
