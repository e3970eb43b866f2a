/*
 * Sends a password reset request for an email address through HootexRequest and reports the
 * outcome to a Listener, using a lazily created singleton that test builds can replace.
 */
package com.rensato.net;

import com.rensato.hootex.HootexRequest;
import com.rensato.impl.BuildConfig;
import com.rensato.impl.LogService;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordReset
{
    static private final String TAG = "PasswordReset";

    /**
     * The listener callbacks carry no command ID, so this constant only tags the HootexRequest
     * call.
     */
    static private final int CMD_PASSWORD_RESET = 1;

    static private final String RESOURCE = "password_resets";

    public interface Listener
    {
        void onPasswordResetRequestDone();
        void onPasswordResetRequestError(int httpStatusCode, String errorMessage);
    }

    static private PasswordReset instance = null;
    static public PasswordReset getInstance()
    {
        if (instance == null)
            instance = new PasswordReset();

        return instance;
    }

    static public void setInstanceForTesting(PasswordReset instanceForTesting)
    {
        // Swapping the instance outside test mode throws IllegalStateException.
        if (!BuildConfig.testMode)
            throw new IllegalStateException();

        instance = instanceForTesting;
    }

    // POST /password_resets
    public boolean postPasswordResetRequest(String email, final Listener listener)
    {
        LogService.d(TAG, "postPasswordResetRequest");

        // A null email returns false; an empty string is still sent.
        if (email == null)
            return false;

        JSONObject json = new JSONObject();
        try
        {
            json.put("email", email);
        }
        catch (JSONException e)
        {
            return false;
        }

        HootexRequest.Listener hootexRequestListener = new HootexRequest.Listener() {
            public void onSuccess(int hootexCommandId, String responseString)
            {
                // The reply body is not read; any successful response counts as done.
                if (listener != null)
                    listener.onPasswordResetRequestDone();
            }

            public void onFailure(int hootexCommandId, int httpStatusCode, String errorMessage)
            {
                if (listener != null)
                    listener.onPasswordResetRequestError(httpStatusCode, errorMessage);
            }
        };

        // Unlike the passenger calls, both requireLogin and retryIfLoggedOut are false.
        boolean sent = HootexRequest.post(null, RESOURCE, json,
                false/*requireLogin*/, false/*retryIfLoggedOut*/, CMD_PASSWORD_RESET, hootexRequestListener);

        return sent;
    }
}
