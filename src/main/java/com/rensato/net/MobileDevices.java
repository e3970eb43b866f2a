/*
 * Registers the device's push registration id with the server and remembers which id was sent.
 * postDevice needs a logged-in FlywheelService and a registration id. When not forced, it skips
 * the request if the id equals the one saved by an earlier success. Otherwise it posts
 * getDeviceInfo's hardware and OS fields, plus token, platform and application version, to
 * mobile_devices. On success it may save the id in shared preferences through saveSentToken, which
 * loadSentToken reads back.
 */
package com.rensato.net;

import android.content.SharedPreferences;
import android.os.Build;

import com.rensato.hootex.HootexRequest;
import com.rensato.impl.App;
import com.rensato.impl.BuildConfig;
import com.rensato.impl.LogService;
import com.rensato.utils.MiscUtils;
import com.alrolix.FlywheelService;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileDevices {
	/**
	 * Name of the shared preferences file; the id is stored under the key "token".
	 */
	private static final String FILENAME = "mobile_devices";
	private static final String TAG = "MobileDevices";
	private static final String RESOURCE = "mobile_devices";
    private static MobileDevices instance = null;
    public static final int CMD_POST_DEVICE = 1;

    public interface Listener {

        void onMobileDeviceRequestDone();
        void onMobileDeviceRequestError(int statusCode, String response);

    }

    public static MobileDevices getInstance() {
        if (instance == null) {
            instance = new MobileDevices();
        }
        return instance;
    }

    // For test only
    public static void setInstanceForTesting(MobileDevices obj) {
        if (!BuildConfig.testMode) {
            throw new IllegalStateException();
        }
        instance = obj;
    }
    
    private static void saveSentToken(String token) {
        // Mode 0 is Context.MODE_PRIVATE, and commit writes synchronously before it returns.
        SharedPreferences pref = App.getContext().getSharedPreferences(FILENAME, 0);
        
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("token", token);
        editor.commit();
    }
	
    /**
     * Returns null when no id has been saved yet, and null never equals the non-null registration
     * id checked in postDevice.
     */
    public static String loadSentToken() {
    	SharedPreferences pref = App.getContext().getSharedPreferences(FILENAME, 0);
    	
    	return pref.getString("token", null);
    }
    
    /**
     * force bypasses the already-sent check; saveSentToken decides whether a success gets
     * recorded.
     */
    public boolean postDevice(boolean force, final boolean saveSentToken, final Listener listener){
    	LogService.d(TAG, "postDevice");
    	
    	if (FlywheelService.getInstance() == null || !FlywheelService.getInstance().isLoggedIn()) {
    		LogService.d(TAG, "postDevice not logged in");
    		return false;
    	}
    	
        final String registrationID = BuildConfig.getGcmRegistrationID();

        if (registrationID == null) {
        	LogService.d(TAG, "postDevice no token");
        	return false;
        }
        
        if (!force) {
        	if (registrationID.equals(loadSentToken())) {
        		LogService.d(TAG, "postDevice token already sent");
        		// Returns true even though no request is made, because the saved id matches the
        		// current one.
        		return true;
        	}
        }

	    // The JSON from getDeviceInfo is extended here, so token, platform and application_version
	    // sit beside the device fields in one body.
	    JSONObject putData = getDeviceInfo();
	    try {
	        putData.put("token", registrationID);
	        putData.put("platform", "android");
	        putData.put("application_version", BuildConfig.VERSION);
	    } catch (JSONException e) {
	    	return false;
	    }
		
	    HootexRequest.Listener l = new HootexRequest.Listener() {

			@Override
			public void onSuccess(int cmd, String response) {
				// The saved token is the ID that was posted. If the ID changed in the meantime,
				// a later call still sees it as unsent.
				String token = registrationID;
				
				if (saveSentToken) MobileDevices.saveSentToken(token);
				
				LogService.d(TAG, "postDevice success");
				
				if (listener != null) listener.onMobileDeviceRequestDone();
			}

			@Override
			public void onFailure(int cmd, int statusCode, String response) {
				if (listener != null) listener.onMobileDeviceRequestError(statusCode, response);
			}
	    };

	    return HootexRequest.post(null, RESOURCE, putData, true, true, CMD_POST_DEVICE, l);
	}

    public static JSONObject getDeviceInfo() {
        final JSONObject obj = new JSONObject();

        App.getContext();
        // Fields are put in order; if one put throws, the later fields are missing and the partial
        // object is still returned.
        try {
            obj.put("app_version", BuildConfig.VERSION);
            obj.put("os_version", Build.VERSION.RELEASE);
            obj.put("manufacturer", Build.MANUFACTURER);
            obj.put("model", Build.MODEL);
            obj.put("brand", Build.BRAND);
            obj.put("product", Build.PRODUCT);
            obj.put("android_id", MiscUtils.getDeviceID());
            obj.put("serial", Build.SERIAL);
        } catch (Exception e) {
            // no-op
        }

        return obj;
    }
}
