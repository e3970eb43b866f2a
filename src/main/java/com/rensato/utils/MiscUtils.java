/*
 * Reads the device's ANDROID_ID secure setting through the application-wide context from App.
 */
package com.rensato.utils;

import android.provider.Settings;

import com.rensato.impl.App;

public class MiscUtils {
	public static String getDeviceID() {
    	return Settings.Secure.getString(App.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
