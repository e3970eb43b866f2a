/*
 * Looks up a driver's information by id with a login-requiring GET on driver/<id> and no query
 * parameters. getDriverInformation logs and delegates to executeSearchRequest, whose callback
 * builds a SearchResult from the JSON reply. Malformed JSON or a failing constructor is reported
 * as an error with status 200, while server or network failures pass their own status through.
 */
package com.rensato.net;

import com.rensato.hootex.HootexRequest;
import com.rensato.impl.LogService;
import com.rensato.models.SearchResult;

import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * An interface used to request Driver information
 * 
 */
public class Driver {
	private static final String TAG = "Driver";
    /**
     * Created lazily on the first getInstance call; nothing in this class resets it.
     */
    private static Driver instance = null;
    private static final String RESOURCE = "driver";
    public static final int CMD_GET_Driver_Info = 1;
    public interface Listener {

        void onLookupRequestDone(SearchResult result);
        void onLookupRequestError(int statusCode, String response);

    }

    public static Driver getInstance() {
        if (instance == null) {
            instance = new Driver();
        }
        return instance;
    }

    /**
     * @param driverId driver id
     * @param listener callback that returns the driver information
     * @return true if a request was made
     */
    public boolean getDriverInformation(int driverId, Listener listener) {
        LogService.d(TAG, "getDriverInformation");
        return executeSearchRequest(driverId, listener);
    }

    /**
     * Asynchronously execute the search, notifying the listener when results are obtained
     *
     */
    private boolean executeSearchRequest(int driverId, final Listener listener) {

        LogService.d(TAG, "getDriverInformation");

        // Left empty because the driver id travels in the path rather than in the query.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();


        HootexRequest.Listener l = new HootexRequest.Listener() {

            @Override
            public void onSuccess(int cmd, String response) {
                SearchResult result;
                try {
                    JSONObject obj = new JSONObject(response);
                    result = new SearchResult(obj);
                } catch (Exception e) {
                    onFailure(CMD_GET_Driver_Info, 200, response);
                    return;
                }
                if (listener != null) listener.onLookupRequestDone(result);
            }

            @Override
            public void onFailure(int cmd, int statusCode, String response) {
                if (listener != null) listener.onLookupRequestError(statusCode, response);
            }
        };

        // For driver id 7 the resource is "driver/7"; the return value comes straight from
        // HootexRequest.get.
        return HootexRequest.get(null, RESOURCE + "/" + Integer.toString(driverId), params, true, true, CMD_GET_Driver_Info, l);
    }


}
