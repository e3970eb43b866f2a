/*
 * Sends user feedback. postFeedback checks both texts, puts them into a JSON body as category and
 * comments, and posts it to feedback with login required. The listener gets a bare done call on
 * success, because the response body is not read, or the status and body on failure.
 */
package com.rensato.net;

import android.text.TextUtils;

import com.rensato.hootex.HootexRequest;
import com.rensato.impl.BuildConfig;
import com.rensato.impl.LogService;

import org.json.JSONObject;

public class Feedback {
	public static final String TAG = "Feedback";
	public static final String RESOURCE = "feedback";
    private static Feedback instance = null;
    public static final int CMD_POST_FEEDBACK = 1;

    public interface Listener {

        void onFeedbackRequestDone();
        void onFeedbackRequestError(int statusCode, String response);

    }

    public static Feedback getInstance() {
        if (instance == null) {
            instance = new Feedback();
        }
        return instance;
    }

    // For test only
    public static void setInstanceForTesting(Feedback obj) {
        if (!BuildConfig.testMode) {
            throw new IllegalStateException();
        }
        instance = obj;
    }

    public boolean postFeedback(String feedbackType, String feedbackComment, final Listener listener) {
		LogService.d(TAG, "postFeedback");

		// A null or empty type or comment returns false without sending anything.
		if (TextUtils.isEmpty(feedbackType) || TextUtils.isEmpty(feedbackComment)) {
			return false;
		}

		JSONObject params = new JSONObject();	
	    try {
	    	params.put("category", feedbackType);
	    	params.put("comments", feedbackComment);
	    } catch (Exception e) {
	    	// A failure while building the body also returns false and sends nothing.
	    	return false;
	    }
		
	    HootexRequest.Listener l = new HootexRequest.Listener() {

			@Override
			public void onSuccess(int cmd, String response) {
				if (listener != null) listener.onFeedbackRequestDone();
			}

			@Override
			public void onFailure(int cmd, int statusCode, String response) {
				if (listener != null) listener.onFeedbackRequestError(statusCode, response);
			}
	    };

	    return HootexRequest.post(null, RESOURCE, params, true, true, CMD_POST_FEEDBACK, l);
	}
}
