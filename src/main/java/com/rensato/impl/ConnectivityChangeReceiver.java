package com.rensato.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Vector;

/**
 * Registered by App for ConnectivityManager.CONNECTIVITY_ACTION; tells every listener that the
 * network changed. Listeners query the new state themselves (Network.isAnyNetworkConnected).
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver {

    private static final String TAG = "ConnectivityChangeReceiver";

    public interface Listener {
        void connectivityChanged();
    }

    private static Vector<Listener> listeners = new Vector<>();

    public static synchronized void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static synchronized void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogService.d(TAG, "onReceive " + intent.getAction());
        // A copy, so a listener may remove itself while being told.
        for (Listener listener : new Vector<>(listeners)) {
            listener.connectivityChanged();
        }
    }
}
