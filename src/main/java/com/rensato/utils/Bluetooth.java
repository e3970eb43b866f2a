/*
 * Runs a timed classic Bluetooth discovery and logs each found device's name, address, class, type
 * and UUIDs. getInstance keeps one shared object and replaces its context on each call.
 * scanForDuration posts a delayed cancel and then starts discovery. beginDiscovery registers
 * bReceiver for ACTION_FOUND on the current context and remembers that context. cancelDiscovery
 * later stops discovery and unregisters the receiver from that remembered context.
 */
package com.rensato.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;

import androidx.core.content.ContextCompat;

import com.rensato.impl.LogService;

/**
 * Handles bluetooth discovery and logs the detected devices
 */
public class Bluetooth {

    /**
     * Callbacks
     */
    public interface BLEServiceCallback{
        public void notifyConnectedGATT();
        public void notifyDisconnectedGATT();
        public void displayGATTServices();
        public void displayData(String data);
        public void displayRssi(int rssi);
    }



    private static final String TAG = Bluetooth.class.getSimpleName();
    private static Bluetooth instance;
    private Context context;
    /**
     * Context that bReceiver was registered on. cancelDiscovery unregisters from this one rather
     * than from context, because getInstance may have swapped context in between.
     */
    private Context registeredContext;

    private static final int SCAN_RESTART = 0;

    boolean scanning;


    int SCAN_TIMEOUT = 2000;

    private BluetoothManager mBluetoothManager;

    private BluetoothAdapter mBluetoothAdapter;

    /**
     * No message cases are handled; the handler only carries the delayed cancel from
     * scanForDuration. The no-argument Handler binds to the looper of the thread that constructs
     * this object, so the cancel runs on that thread.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            }
        }
    };


    /**
     * Single shared instance. The context is replaced on every call, so discovery registers
     * against the latest caller's context and unregisters from the context it registered with.
     */
    public static Bluetooth getInstance(Context context) {
        if (instance == null)
            instance = new Bluetooth();
        // The context is replaced even when the instance already exists, so the next
        // beginDiscovery registers on the newest caller's context.
        instance.setContext(context);
        return instance;
    }

    private Bluetooth(){
        // The adapter is fetched once, when the shared instance is first created, and is reused
        // for every scan afterwards.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    private void setContext(Context context){
        this.context = context;
    }

    /**
     * seconds is multiplied by 1000, so 10 schedules the cancel 10000 ms later. Calling this twice
     * posts two cancels, and the first one to fire stops discovery and unregisters the receiver.
     */
    public void scanForDuration(int seconds){
        // Stops discovery after the given number of seconds.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                cancelDiscovery();
            }
        },  seconds * 1000);
        beginDiscovery();

    }


    private void cancelDiscovery(){
        // Discovery is cancelled only if it is still running; it may already have ended on its
        // own.
        if(mBluetoothAdapter.isDiscovering()){
            LogService.d(TAG, "Bluetooth cancel discovery");
            mBluetoothAdapter.cancelDiscovery();
        }
        // unregisterReceiver throws IllegalArgumentException when the receiver is no longer
        // registered, for example when a second posted cancel runs. The exception is swallowed.
        try {
            if (registeredContext != null)
                registeredContext.unregisterReceiver(bReceiver);
        } catch (Exception iaex) {
            // ignore
        }
    }

    private void beginDiscovery(){
        LogService.d(TAG, "Bluetooth begin discovery");
        mBluetoothAdapter.startDiscovery();
        IntentFilter intent = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The context is recorded before registering so that the later cancel unregisters from
        // this exact context.
        registeredContext = context;
        // RECEIVER_NOT_EXPORTED restricts delivery to broadcasts from the system or this app.
        ContextCompat.registerReceiver(context,bReceiver, intent, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    final BroadcastReceiver bReceiver = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equalsIgnoreCase(intent.getAction())) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device != null) {
                    String name = device.getName();
                    String add = device.getAddress();

                    BluetoothClass bluetoothClass = device.getBluetoothClass();
                    int type = device.getType();

                    // Returns the supported features (UUIDs) of the remote device.
                    ParcelUuid[] parcelUuids = device.getUuids();

                    LogService.d(TAG, "Bluetooth Device detected:" + name + " " + add);
                    LogService.d(TAG, "Bluetooth Device type and class:major:" + bluetoothClass.getMajorDeviceClass()
                            + ", "+bluetoothClass.getDeviceClass()
                            + ", type:"+type
                    );

                    // getUuids returns null when no UUIDs are cached for the device, so the loop
                    // is guarded.
                    if (parcelUuids != null) {
                        for (ParcelUuid parcelUuid : parcelUuids) {
                            LogService.d(TAG, parcelUuid.toString());
                        }
                    }
                }
            }
        }
    };
}
