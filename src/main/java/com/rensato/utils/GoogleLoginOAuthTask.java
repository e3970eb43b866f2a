/*
 * Fetches a Google account id and an OAuth token through GoogleAuthUtil on a background thread.
 * params[0] is the account name and params[1] the scope. onPostExecute then runs on the main
 * thread and calls exactly one listener method: success, recoverable error or fatal error.
 */
package com.rensato.utils;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.rensato.impl.App;
import com.rensato.impl.LogService;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

public class GoogleLoginOAuthTask extends AsyncTask<String, Void, String> {

    public interface GoogleLoginOAuthTaskListener {
        void onOAuthSuccess(String token, String accountId);
        void onOAuthFatalError();
        void onOAuthRecoverableError(UserRecoverableAuthException ex);
    }

    private GoogleLoginOAuthTaskListener mListener;
    private static String TAG = GoogleLoginOAuthTask.class.getSimpleName();
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes the write visible to
     * the main thread.
     */
    private UserRecoverableAuthException userRecoverableError;
    private String accountId;

    public GoogleLoginOAuthTask(GoogleLoginOAuthTaskListener listener) {
        mListener = listener;
    }

    @Override
    protected String doInBackground(String... params) {
        String token = null;

        try {
            // If getAccountId succeeds but getToken fails, accountId stays set while the token is
            // null, so only an error callback fires.
            accountId = GoogleAuthUtil.getAccountId(App.getContext(),  params[0]);
            LogService.d(TAG, "doInBackground: " + accountId);

            // Ask for a token for the account
            token = GoogleAuthUtil.getToken(App.getContext(), params[0], params[1]);

        }
        catch (UserRecoverableAuthException userAuthEx) {
            LogService.d(TAG, "UserRecoverableAuthException: " + userAuthEx.getMessage());
            userRecoverableError = userAuthEx;
        } catch (GoogleAuthException fatalException) {
            LogService.d(TAG, "GoogleAuthException: " + fatalException.getMessage());
        } catch (IOException ioException) {
            LogService.d(TAG, "exception: " + ioException.getMessage());
        }

        return token;
    }

    @Override
    protected void onPostExecute(String token) {
        if (mListener != null) {
            // Success needs a non-empty token. Otherwise a stored recoverable exception takes
            // priority, and every other failure, including IOException, is reported as fatal.
            if (!TextUtils.isEmpty(token)) {

                mListener.onOAuthSuccess(token, accountId);
            }
            else if (userRecoverableError != null) {
                mListener.onOAuthRecoverableError(userRecoverableError);
            }
            else {
                mListener.onOAuthFatalError();
            }
        }
    }



}
