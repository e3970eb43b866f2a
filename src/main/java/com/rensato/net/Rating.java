/*
 * Posts a driver rating for a ride to the path built by String.format from RESOURCE, filling
 * fleetId then driverId. The JSON body carries ride_id, the numeric rating and comments. On
 * success the Listener gets only the command code; on failure it gets the HTTP code and response
 * body.
 */
package com.rensato.net;

import com.rensato.hootex.HootexRequest;
import com.rensato.impl.BuildConfig;
import com.rensato.impl.LogService;

import org.json.JSONObject;

public class Rating {
	
	private static final String TAG = "Rating";
	
	private static final String RESOURCE = "fleets/%s/drivers/%s/ratings";

	public static final int CMD_POST_RATING = 1;

    private static Rating instance;

    public static Rating getInstance() {
        if (instance == null) {
            instance = new Rating();
        }
        return instance;
    }
    /**
     * Allowed only when BuildConfig.testMode is true; any other build throws
     * IllegalStateException.
     */
    public static void setInstanceForTesting(Rating instance) {
        if (!BuildConfig.testMode) {
            // throwing in production builds to make it safe
            throw new IllegalStateException();
        }
        Rating.instance = instance;
    }
	
	/**
	 * Returns false with no request when any id is null; rideId goes in the body, not the path.
	 * Example: fleet f1 and driver d9 give the path fleets/f1/drivers/d9/ratings. The rating is
	 * sent unchanged, with no range check here.
	 */
	public boolean postRating(String fleetId, String rideId, String driverId, int rating, String comments, final Listener listener)
	{
		LogService.d(TAG, "postRating");
		if (fleetId == null || rideId == null || driverId == null)
			return false;
			
		JSONObject params = new JSONObject();
			
		try {
			params.put("ride_id",rideId);
			params.put("rating", rating);
			params.put("comments",comments);				
		}	catch (Exception e) {
			return false;
		}

        HootexRequest.Listener hxlistener = new HootexRequest.Listener() {

            @Override
            public void onSuccess(int command, String response) {
                if (listener != null)
                    listener.onRatingRequestDone(CMD_POST_RATING);
            }

            @Override
            public void onFailure(int command, int code, String response) {
                if (listener != null)
                    listener.onRatingRequestError(CMD_POST_RATING, code, response);
            }
        };

        return HootexRequest.post(null, String.format(RESOURCE, fleetId, driverId), params, true, true, CMD_POST_RATING, hxlistener);
	}

    public interface Listener {
        void onRatingRequestDone(int command);
        void onRatingRequestError(int command, int code, String responseString);
    }
}
