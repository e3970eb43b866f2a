/*
 * Answers two connectivity questions from the application context: whether airplane mode is set,
 * and whether any network reports being connected.
 */
package com.rensato.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.rensato.impl.App;

public class Network {
	public static boolean isAirplaneModeOn() {
    	// A missing setting defaults to 0, which reads as off.
    	return Settings.System.getInt(App.getContext().getContentResolver(),
    			Settings.System.AIRPLANE_MODE_ON, 0) != 0;    		
	}

	public static boolean isAnyNetworkConnected() {
    	ConnectivityManager connManager =
    			(ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    	NetworkInfo[] netInfoArray = connManager.getAllNetworkInfo();
    	// A null array is treated like having no networks, so the result is false.
    	if (netInfoArray != null) {
	    	for (NetworkInfo netInfo : netInfoArray) {
	    		if (netInfo.isConnected()) {
	    			return true;
	    		}
	    	}
    	}

    	return false;
	}
}
