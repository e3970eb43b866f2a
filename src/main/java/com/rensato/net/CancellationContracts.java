/*
 * Asks the server for a cancellation contract for one ride by posting an empty JSON object to
 * rides/<ride_id>/cancellation_contract, with login required. The success callback parses the
 * reply into a CancellationContract and stamps it with the ride id. A parse failure, or a null
 * parse result (which fails when the id is assigned), is routed to onFailure with status 200. Both
 * callbacks report CMD_POST_CANCELLATION_CONTRACT whatever command code they receive.
 */
package com.rensato.net;

import com.rensato.hootex.HootexRequest;
import com.rensato.impl.App;
import com.rensato.impl.BuildConfig;
import com.rensato.impl.LogService;
import com.rensato.models.CancellationContract;

import org.json.JSONObject;

/**
 * 
 * An interface used to interact Cancellation contracts
 *
 */
public class CancellationContracts {
	private static final String RESOURCE = "rides";
	private static final String CANCELLATION_CONTRACT_RESOURCE_SUFFIX = "cancellation_contract";
	private static final String TAG = "Rides";
	private static CancellationContracts instance = null;
	public static final int CMD_POST_CANCELLATION_CONTRACT = 1;
	
	public interface Listener {
    	void onCancellationContractRequestDone(int cmd, CancellationContract result);
    	void onCancellationContractRequestError(int cmd, int statusCode, String response);
	}
	
	public static CancellationContracts getInstance() {
		if (instance == null) {
			instance = new CancellationContracts();
		}
		return instance;
	}
	
	// For test only
	public static void setInstanceForTesting(CancellationContracts obj) {
		if (!BuildConfig.testMode) {
			throw new IllegalStateException();
		}
		instance = obj;
	}
	
	/**
	 * Post a cancellation_contract for the given ride
	 * @param ride_id ride to cancel
	 * @param listener callback with the resulting contract
	 */
	public boolean postCancellationContract(final String ride_id, final Listener listener) {
		LogService.d(TAG, "postCancellationContract");
		
		// A null ride id returns false, and no request is sent.
		if (ride_id == null) {
			return false;
		}
		
	    JSONObject postData = new JSONObject();
	    HootexRequest.Listener l = new HootexRequest.Listener() {
			@Override
			public void onSuccess(int cmd, String response) {
				CancellationContract result;
				try {
					result = App.getGson().fromJson(response, CancellationContract.class);
					// The contract takes its ride id from the call, not from the response.
					result.ride_id = ride_id;
				} catch (Exception e) {
					onFailure(CMD_POST_CANCELLATION_CONTRACT, 200, response);
					return;
				}
				
				if (listener != null) listener.onCancellationContractRequestDone(CMD_POST_CANCELLATION_CONTRACT, result);
			}

			@Override
			public void onFailure(int cmd, int statusCode, String response) {
				if (listener != null) listener.onCancellationContractRequestError(CMD_POST_CANCELLATION_CONTRACT, statusCode, response);
			}
	    };
	    
	    // For ride id "42" this yields "rides/42/cancellation_contract".
	    String resource = RESOURCE + "/" + ride_id + "/" + CANCELLATION_CONTRACT_RESOURCE_SUFFIX;
	    
	    return HootexRequest.post(null, resource, postData, true, true, CMD_POST_CANCELLATION_CONTRACT, l);
	}
}
