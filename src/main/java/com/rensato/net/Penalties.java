/*
 * Reads and updates the penalty attached to a ride through rides/<rideId>/penalty.
 * getPenaltyForRide parses the body with the app's Gson and reports a Penalty through Listener.
 * putPenaltyUpdate instead hands the caller's own HootexRequest.Listener straight to the request,
 * so its callbacks get the raw response. Both return false before any request when required ids
 * are missing, and otherwise return whatever HootexRequest returns.
 */
package com.rensato.net;

import com.rensato.hootex.HootexRequest;
import com.rensato.impl.App;
import com.rensato.impl.BuildConfig;
import com.rensato.impl.LogService;
import com.rensato.models.Penalty;
import com.alrolix.FlywheelService;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Penalties {
	
	private static final String TAG = "Penalty";
	private static final String RESOURCE = "rides";
	private static final String RESOURCE_SUFFIX = "penalty";
	
	public static final int CMD_PUT_PENALTY_UPDATE = 1;
	public static final int CMD_GET_PENALTY_FOR_RIDE = 2;

    private static Penalties instance;

    public static Penalties getInstance() {
        if (instance == null) {
            instance = new Penalties();
        }
        return instance;
    }
    /**
     * Allowed only when BuildConfig.testMode is true; any other build throws
     * IllegalStateException.
     */
    public static void setInstanceForTesting(Penalties instance) {
        if (!BuildConfig.testMode) {
            // throwing in production builds to make it safe
            throw new IllegalStateException();
        }
        Penalties.instance = instance;
    }
	
    public interface Listener {
        // success, payload is the Penalty for GET
        void onPenaltiesRequestDone(int command, Penalty response);
        void onPenaltiesRequestError(int command, int code, String responseString);
    }

    /**
     * A null rideId returns false. A parsed penalty with no id counts as a failure: it and any
     * Gson exception reach the listener as an error with code 200 and the raw body.
     */
    public boolean getPenaltyForRide(String rideId, final Listener listener) 
	{
		if (rideId==null) return false;

        HootexRequest.Listener hxlistener = new HootexRequest.Listener() {

            @Override
            public void onSuccess(int command, String response) {
                Penalty penalty;

                try {
                    penalty = App.getGson().fromJson(response, Penalty.class);
                    if (penalty.id == null)
                        throw new IllegalArgumentException();
                } catch (Exception e) {
                    onFailure(CMD_GET_PENALTY_FOR_RIDE, 200, response);
                    return;
                }

                if (listener != null)
                    listener.onPenaltiesRequestDone(CMD_GET_PENALTY_FOR_RIDE, penalty);
            }

            @Override
            public void onFailure(int command, int code, String response) {
                if (listener != null)
                    listener.onPenaltiesRequestError(CMD_GET_PENALTY_FOR_RIDE, code, response);
            }
        };

        Map<String, String> params = new LinkedHashMap<String, String>();
		return HootexRequest.get(null, RESOURCE + "/" + rideId + "/" + RESOURCE_SUFFIX, params, true, true, CMD_GET_PENALTY_FOR_RIDE, hxlistener);
	}
	
	/**
	 * Sends a PUT to rides/<rideId>/penalty/<penaltyId> with excuse and excuse_text. It returns
	 * false when any id is null or the user is not logged in; a null excuseText just leaves
	 * excuse_text out, because org.json drops null values.
	 */
	public boolean putPenaltyUpdate(String penaltyId, String rideId, String excuseId, String excuseText, final HootexRequest.Listener hxlistener) 
	{
		LogService.d(TAG, "putPenaltyUpdate");
		if (penaltyId == null || rideId == null || excuseId == null) return false;
		
		if (!FlywheelService.getInstance().isLoggedIn())
			return false;
		
		JSONObject params = new JSONObject();
			
		try {
			params.put("excuse", excuseId);
			params.put("excuse_text", excuseText);
		}	catch (JSONException e) {
			return false;
		}
        return HootexRequest.put(null, RESOURCE + "/" + rideId + "/" + RESOURCE_SUFFIX + "/" + penaltyId, params, true, true, CMD_PUT_PENALTY_UPDATE, hxlistener);
	}
}
