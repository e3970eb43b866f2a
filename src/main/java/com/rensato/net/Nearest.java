/*
 * Finds drivers near a position for a passenger. getNearestDriver sends passenger_id, latitude and
 * longitude as query parameters to nearest. The success callback then turns every object in the
 * reply's drivers array into a NearestDriverResult, in array order. Any parse error drops the
 * partial list and reports status 200 through the error callback, which also receives server
 * failures with their own status.
 */
package com.rensato.net;

import com.rensato.hootex.HootexRequest;
import com.rensato.impl.BuildConfig;
import com.rensato.impl.LogService;
import com.rensato.models.NearestDriverResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An interface used to request the nearest driver from a given location
 */
public class Nearest {
    private static Nearest instance = null;
    private static final String RESOURCE = "nearest";
    private static final String TAG = "Nearest";
    public static final int CMD_GET_NEAREST_DRIVER = 1;
    public interface Listener {

        void onSearchRequestDone(ArrayList<NearestDriverResult> results);
        void onSearchRequestError(int statusCode, String response);

    }

    public static Nearest getInstance() {
        if (instance == null) {
            instance = new Nearest();
        }
        return instance;
    }

    // For test only
    public static void setInstanceForTesting(Nearest obj) {
        if (!BuildConfig.testMode) {
            throw new IllegalStateException();
        }
        instance = obj;
    }

    /**
     * Finds the nearest driver to a given location
     * @param listener callback that returns the nearest driver results
     * @return true if a request was made
     */
    public boolean getNearestDriver(double latitude, double longitude, String passengerId, Listener listener) {
        LogService.d(TAG, "getNearestDriver");

        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

        params.put("passenger_id", passengerId);
        // Double.toString gives the decimal form, so 40.7128 becomes "40.7128", but very small
        // values use exponent notation, such as "1.0E-4".
        params.put("latitude", Double.toString(latitude));
        params.put("longitude", Double.toString(longitude));

        // Copied into a final local so the anonymous callback can reference it.
        final Listener finalListener = listener;
        HootexRequest.Listener l = new HootexRequest.Listener() {

            @Override
            public void onSuccess(int cmd, String response) {
                ArrayList<NearestDriverResult> results = new ArrayList<NearestDriverResult>();
                try {
                    JSONObject responseJSON = new JSONObject(response);
                    // A reply without a drivers key throws here and becomes an error; an empty
                    // array yields an empty list, which is passed to onSearchRequestDone.
                    JSONArray driversJson = responseJSON.getJSONArray("drivers");
                    for (int i = 0; i < driversJson.length(); i++) {
                        NearestDriverResult driverResult = new NearestDriverResult(driversJson.getJSONObject(i));
                        results.add(driverResult);
                    }
                } catch (Exception e) {
                    onFailure(CMD_GET_NEAREST_DRIVER, 200, response);
                    return;
                }

                if (finalListener != null)
                    finalListener.onSearchRequestDone(results);

            }

            @Override
            public void onFailure(int cmd, int statusCode, String response) {
                if (finalListener != null)
                    finalListener.onSearchRequestError(statusCode, response);
            }
        };

        // No login is required and none is retried. The return value says whether the request was made.
        return HootexRequest.get(null, RESOURCE, params, false, false, CMD_GET_NEAREST_DRIVER, l);
    }

}
