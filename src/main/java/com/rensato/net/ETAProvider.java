/*
 * Requests drive times and combined fare and ETA quotes for a trip. getDriveTime sends a GET to
 * eta with origin and destination strings and reduces the reply to the duration of its first
 * estimate. getEtaAndFare posts coordinates, service id and experience fee to calculate_fare and
 * hands the whole parsed reply to its listener. Both skip the request and return false when either
 * point is exactly (0, 0), need no login, and pass the shared hoot field, which only
 * setHootForTesting sets. Every failure, including bad or unsuccessful replies reported with
 * status 200, reaches the listener as a command code and status only.
 */
package com.rensato.net;

import com.rensato.hootex.HootexRequest;
import com.rensato.impl.App;
import com.rensato.impl.BuildConfig;
import com.rensato.impl.LocationService;
import com.rensato.impl.LogService;
import com.rensato.models.FlywheelETA;
import com.rensato.models.FlywheelFareEta;
import com.twotoasters.android.hoot.Hoot;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests drive time estimates and fares between an origin and a destination.
 */
public class ETAProvider {
    private static ETAProvider instance = null;
    private static final String RESOURCE_ETA = "eta";
    private static final String RESOURCE_FARE = "calculate_fare";
    private static final String TAG = "ETAProvider";

    public final static int CMD_DURATION_TIME = 1;
    public final static int CMD_FARE = 2;

    /**
     * Null unless replaced for testing; it is passed to every request and dropped by destroy.
     */
    private Hoot hoot = null;

    public interface Listener {
        void onETAProviderSuccess(int cmd, long durationValue);
        void onETAProviderError(int cmd, int statusCode);
    }

    public interface EtaFareListener {
        void onETAProviderSuccess(int cmd, FlywheelFareEta etaResponse);
        void onETAProviderError(int cmd, int statusCode);
    }

    public static ETAProvider getInstance() {
        if (instance == null) {
            instance = new ETAProvider();
        }
        return instance;
    }

    // For test only
    public static void setInstanceForTesting(ETAProvider obj) {
        if (!BuildConfig.testMode) {
            throw new IllegalStateException();
        }
        instance = obj;
    }

    public void setHootForTesting(Hoot hootObj) {
        hoot = hootObj;
    }

    /**
     * Clears the singleton and its hoot, so the next getInstance builds a fresh instance with a
     * null hoot.
     */
    public static void destroy() {
        if (instance != null) {
            instance.hoot = null;
            instance = null;
        }
    }

    /**
     * Gets the driving time from an origin to a destination.
     * @param listener receives the drive duration
     * @return true if a request was made
     */
    public boolean getDriveTime(double oLatitude, double oLongitude, double dLatitude, double dLongitude,
    											final Listener listener) {
        LogService.d(TAG, "getDriveTime");

        // A point is rejected only when both latitude and longitude are 0; (0, 12.5) is still
        // sent.
        if ((oLatitude == 0 && oLongitude == 0) || ((dLatitude == 0 && dLongitude == 0))) {
            return false;
        }

        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("origins", LocationService.location2String(oLatitude, oLongitude));
        params.put("destinations", LocationService.location2String(dLatitude, dLongitude));

        HootexRequest.Listener l = new HootexRequest.Listener() {

            @Override
            public void onSuccess(int cmd, String response) {
            	// Every failure path returns before the listener call, so listeners never receive
            	// this default.
            	long duration = 0;
            	
                try {
                    FlywheelETA etaResponse = App.getGson().fromJson(response, FlywheelETA.class);

                    // A null parse result throws here and is reported by the catch; a parsed reply
                    // that reports failure is treated like an error with status 200.
                    if (!etaResponse.isSuccess()) {
                           onFailure(CMD_DURATION_TIME, 200, response);
                           return;
                    }

                    // Only the first estimate is used; any exception while reading it is reported
                    // with status 200.
                    duration = etaResponse.getEta(0).getDuration();
                } catch (Exception e) {
                    onFailure(CMD_DURATION_TIME, 200, response);
                    return;
                }
                
                if (listener != null) listener.onETAProviderSuccess(CMD_DURATION_TIME, duration);
            }

            @Override
            public void onFailure(int cmd, int statusCode, String response) {
                if (listener != null) listener.onETAProviderError(CMD_DURATION_TIME, statusCode);
            }
        };

        // No login is required and none is retried, as in getContext with requireLogin false.
        return HootexRequest.get(hoot, RESOURCE_ETA, params, false, false, CMD_DURATION_TIME, l);
    }

    /**
     * Requests the ETA and fare for a trip
     * @param listener receives the fare and ETA response on success
     * @return true if a request was made
     */
    public boolean getEtaAndFare(double oLatitude, double oLongitude,
    								double dLatitude, double dLongitude, String serviceId, int experienceFee,
    								final EtaFareListener listener) {
        LogService.d(TAG, "getEtaAndFare");

        if ((oLatitude == 0 && oLongitude == 0) || ((dLatitude == 0 && dLongitude == 0))) {
            return false;
        }

        // Coordinates go out as JSON numbers here, unlike the string form that getDriveTime sends.
        JSONObject params = new JSONObject();
        try {
        	params.put("start_latitude", oLatitude);
            params.put("start_longitude", oLongitude);
            params.put("end_latitude", dLatitude);
            params.put("end_longitude", dLongitude);
            params.put("service_availability_id", serviceId);
            params.put("experience_fee", experienceFee);
            // Every fare request carries this fixed hail type.
            params.put("hail_type", "ehail");
        } catch (JSONException e) {
        }

        HootexRequest.Listener l = new HootexRequest.Listener() {

            @Override
            public void onSuccess(int cmd, String response) {
                try {
                    FlywheelFareEta fareEtaResponse = App.getGson().fromJson(response, FlywheelFareEta.class);

                    // When the response has no data, it is reported as an error with status 200.
                    // A null parse result throws and is reported the same way.
                    if (fareEtaResponse.data == null) {
                        onFailure(CMD_FARE, 200, response);
                        return;
                    }
                    if (listener != null) {
                        // The listener call sits inside the try, so an exception thrown by the
                        // listener also ends in onFailure with status 200 after the success
                        // callback ran.
                        listener.onETAProviderSuccess(CMD_FARE, fareEtaResponse);
                    }
                } catch (Exception e) {
                    onFailure(CMD_FARE, 200, response);
                    return;
                }
            }

            @Override
            public void onFailure(int cmd, int statusCode, String response) {
                // The response body is not passed on; listeners get only the command code and
                // status.
                if (listener != null) listener.onETAProviderError(CMD_FARE, statusCode);
            }
        };

        // As in getDriveTime, no login is required or retried, and the result of
        // HootexRequest.post is returned.
        return HootexRequest.post(hoot, RESOURCE_FARE, params, false, false, CMD_FARE, l);
    }
}
