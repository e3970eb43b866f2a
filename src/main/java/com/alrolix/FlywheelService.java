/*
 * Keeps the passenger's login session as a lazily created singleton and signs in with either
 * stored email/password or stored OAuth credentials. The login response callback checks the JSON,
 * builds the Passenger, replaces the scheduled ride list and then either updates state quietly
 * (relogin) or runs the full sign-in steps through loggedIn. The passenger, auth token, login
 * state and scheduled rides are shared by all callers. Success and failure go first to the
 * per-call listener and then to every registered LoginListener, and a 403 response logs the user
 * out.
 */
package com.alrolix;

import android.text.TextUtils;

import com.rensato.Pebble;
import com.rensato.UI;
import com.rensato.hootex.HootexRequest;
import com.rensato.impl.Account;
import com.rensato.impl.AnalyticsService;
import com.rensato.impl.App;
import com.rensato.impl.BuildConfig;
import com.rensato.impl.LogService;
import com.rensato.impl.SavedPlaces;
import com.rensato.impl.SessionService;
import com.rensato.models.Passenger;
import com.rensato.models.Ride;
import com.rensato.net.MobileDevices;
import com.rensato.net.PaymentMethods;
import com.rensato.utils.Beacon;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlywheelService {
    public static final String TAG = "FlywheelService";

    /**
     * Callbacks fire from the login request listener: onLoginCmdError gets the HTTP status, or 200
     * when a 200 body was rejected, plus the raw response text.
     */
    public interface LoginListener {
        void onLoginCmdDone();
        void onLoginCmdError(int httpStatus, String response);
    }

    public static final int STATE_LOGGED_OUT = 0;
    private static final String RESOURCE_STD = "login";
    private static final String RESOURCE_OAUTH = "oauth/login";
    public static final int CMD_LOGIN = 1;
    public static final int STATE_LOGGED_IN = 2;

    private static FlywheelService instance;

    /**
     * Moves to STATE_LOGGED_IN only after a successful login response or through
     * setStateForTesting, and back to STATE_LOGGED_OUT in exit.
     */
    private int loginState = STATE_LOGGED_OUT;
    private String authToken = null;
    private Passenger p = null;
    /**
     * Kept sorted with a Ride instance as the Comparator whenever it is filled or added to.
     */
    private List<Ride> scheduledRides = new ArrayList<>();
    private ArrayList<LoginListener> loginListeners = new ArrayList<>();
    private Beacon beacon;
    private Pebble pebble;

    private FlywheelService() {
        LogService.d(TAG, "FlywheelService()");
        // Assigned before login runs so that any getInstance call made during construction returns
        // this object instead of building a second one.
        instance = this;
        if (Account.getInstance().hasCredentials()){
            // Starts a silent relogin when credentials are already stored; on the relogin path the
            // openRide flag has no effect.
            login(null, true, true);
        }
        if (BuildConfig.isDebuggable && Account.getInstance().isBluetoothEnabled()) {
            pebble = new Pebble(App.getContext());
        }
    }

    public static FlywheelService getInstance() {
        // Not synchronized, so the check-then-create assumes callers are on one thread.
        if (instance == null) {
            instance = new FlywheelService();
        }
        return instance;
    }

    public static void destroy() {
        if (instance != null) {
            instance.cleanup();
            instance = null;
        }
    }

    public void addLoginListener(final LoginListener listener) {
        synchronized (loginListeners) {
            // Duplicate registrations are ignored, so each listener gets at most one callback per
            // login result.
            if (!loginListeners.contains(listener)) {
                loginListeners.add(listener);
            }
        }
    }

    public void removeLoginListener(final LoginListener listener) {
        synchronized(loginListeners) {
            loginListeners.remove(listener);
        }
    }

    private void cleanup() {
        LogService.d(TAG, "cleanup");
        if (pebble != null) {
            pebble.kill();
        }
    }

    public int getLoginState() {
        return loginState;
    }

    public String getAuthToken() {
        return authToken;
    }

    public Passenger getPassenger() {
        return p;
    }

    public String getPassengerTelephone() {
        return p != null ? p.telephone : "";
    }

    public int getCreditBalance() {
        return p != null ? p.creditBalance : 0;
    }


    public List<Ride> getListOfScheduledRides() {
        // When logged out a fresh empty list is returned, so changes to it are lost; when logged
        // in the live list is returned.
        if (loginState != STATE_LOGGED_IN) {
            return new ArrayList<>();
        }

        return scheduledRides;
    }

    public void addScheduledRide(Ride ride) {
        scheduledRides.add(ride);
        Collections.sort(scheduledRides, new Ride());
    }

    public void removeScheduledRide(Ride ride) {
        // Only the first ride with a matching id is removed, and the loop stops right away because
        // removing during a for-each loop and then continuing would throw
        // ConcurrentModificationException.
        for (Ride scheduledRide : scheduledRides) {
            if (scheduledRide.id.equals(ride.id)) {
                scheduledRides.remove(scheduledRide);
                break;
            }
        }
    }

    public Ride getScheduledRide(String rideId) {
        for (Ride ride : scheduledRides) {
            if (ride.id.equals(rideId)) {
                return ride;
            }
        }
        return null;
    }

    public void setPassenger(Passenger p) {
        // Updates are dropped unless a login has completed, so a passenger cannot be set while
        // logged out.
        if (loginState != STATE_LOGGED_IN) {
            return;
        }
        this.p = p;
    }

    public String getPassengerID() {
        if (loginState == STATE_LOGGED_IN && p != null) {
            return p.id;
        }
        return null;
    }

    // isLoggedIn means that we have credentials to login or are actually logged in
    public boolean isLoggedIn() {
       return loginState == STATE_LOGGED_IN || Account.getInstance().hasCredentials();
    }

    // isFullyLoggedIn means that we are logged in and have a passenger object
    public boolean isFullyLoggedIn() {
        return loginState == STATE_LOGGED_IN && p != null;
    }

    /**
     * Runs a full login, or a relogin, without opening a recovered ride.
     */
    public boolean login(final LoginListener listener, final boolean isRelogin) {
        return this.login(listener, isRelogin, false);
    }

    /**
     * Returns false when no credentials are stored or the request body cannot be built; otherwise
     * returns what HootexRequest.post reports, and the real result comes later through the
     * listener.
     */
    public boolean login(final LoginListener listener, final boolean isRelogin, final boolean openRide) {
        if (!Account.getInstance().hasCredentials()) {
            LogService.d(TAG, "missing credentials!");
            return false;
        }
        HootexRequest.Listener loginRequestListener = new HootexRequest.Listener() {
            @Override
            public void onSuccess(int requestID, String responseString) {
                JSONObject json;
                try {
                    json = new JSONObject(responseString);
                } catch (Exception e) {
                    // Every rejected 200 response, whether unparsable or missing a token,
                    // passenger or valid rides, is reported as status 200 with the raw body.
                    onFailure(CMD_LOGIN, 200, responseString);
                    return;
                }
                boolean error = json.optBoolean("error", false);
                JSONObject errorJson = json.optJSONObject("error");
                // The error key may be either a boolean true or an object, so both forms are
                // checked.
                if (error || errorJson != null) {
                    onFailure(CMD_LOGIN, 200, responseString);
                    return;
                } else if (json.has("status")) {
                    // A body that carries a status field is treated as an error, and that number
                    // is passed on as the status, so a value of 403 also triggers logout.
                    onFailure(CMD_LOGIN, json.optInt("status"), responseString);
                    return;
                }

                String authToken = null;
                JSONObject passengerJson = null;

                try {
                    authToken = json.getString("auth_token");
                } catch (Exception e) {
                }

                if (TextUtils.isEmpty(authToken)) {
                    onFailure(CMD_LOGIN, 200, responseString);
                    return;
                }

                try {
                    passengerJson = json.getJSONObject("passenger");
                } catch (Exception e) { }

                if (passengerJson == null) {
                    onFailure(CMD_LOGIN, 200, responseString);
                    return;
                }

                Passenger passenger;
                try {
                    passenger = new Passenger(passengerJson);
                    // The passenger JSON is saved only after the Passenger constructor succeeds,
                    // so nothing is stored when parsing fails.
                    Account.getInstance().saveJSONString(passengerJson.toString(), "PASSENGER_OBJECT");
                } catch (Exception e) {
                    onFailure(CMD_LOGIN, 200, responseString);
                    return;
                }

                JSONArray scheduledRideArray = json.optJSONArray("scheduled_rides");
                if (scheduledRideArray != null) {
                    try {
                        Type listType = new TypeToken<List<Ride>>(){}.getType();
                        // Replaces the whole list only when the response has a scheduled_rides
                        // array; if it has none, the earlier rides stay.
                        scheduledRides = App.getGson().fromJson(scheduledRideArray.toString(), listType);
                        Collections.sort(scheduledRides, new Ride());
                    } catch (JsonSyntaxException ex) {
                        onFailure(CMD_LOGIN, 200, responseString);
                        return;
                    }
                }

                // Payment instruments are read only on a first login, and any parse error is
                // ignored so that it does not fail the login.
                if (!isRelogin) {
                    try {
                        JSONArray a = passengerJson.getJSONArray("payment_instruments");
                        PaymentMethods.parsePaymentInstruments(a);
                    } catch (Exception ignore) {
                    }
                }

                // A relogin only refreshes token, passenger and state, skipping loggedIn's crash
                // reporting, analytics, device post and saved-places reset, and it recovers
                // session state only when no ride is active.
                if (isRelogin) {
                    FlywheelService.this.authToken = authToken;
                    FlywheelService.this.p = passenger;
                    FlywheelService.this.loginState = STATE_LOGGED_IN;
                    if (SessionService.getInstance().getRide() == null) {
                        FlywheelService.this.recoverState(false);
                    }
                } else {
                    loggedIn(authToken, passenger, isRelogin);
                    recoverState(openRide);
                }

                if (listener != null) {
                    listener.onLoginCmdDone();
                }
                synchronized (loginListeners) {
                    if (!loginListeners.isEmpty()) {
                        // Iterates over a copy so a listener can add or remove listeners during
                        // its callback without breaking the loop.
                        for (LoginListener item : new ArrayList<>(loginListeners)) {
                            item.onLoginCmdDone();
                        }
                    }
                }

            }

            @Override
            public void onFailure(int requestID, int status, String responseString) {
                // 403 means the stored credentials were refused, so they are wiped before
                // listeners are told.
                if (status == 403) {
                    FlywheelService.this.logout();
                }
                if (listener != null) {
                    listener.onLoginCmdError(status, responseString);
                }
                synchronized (loginListeners) {
                    if (!loginListeners.isEmpty()) {
                        for (LoginListener item : new ArrayList<>(loginListeners)) {
                            item.onLoginCmdError(status, responseString);
                        }
                    }
                }
            }
        };

        JSONObject body = new JSONObject();

        try {
            String resource;
            // OAuth credentials go to oauth/login; otherwise email and password go to login.
            if (Account.getInstance().isOAuthLogin()) {
                resource = RESOURCE_OAUTH;
                body.put("oauth_provider", Account.getInstance().getOAuthProvider());
                body.put("oauth_token", Account.getInstance().getOAuthToken());
                body.put("oauth_id", Account.getInstance().getOAuthId());
            } else {
                resource = RESOURCE_STD;
                body.put("email", Account.getInstance().getUsername());
                body.put("password", Account.getInstance().getPassword());
            }
            return HootexRequest.post(null, resource, body, false, false, CMD_LOGIN, loginRequestListener);
        } catch (JSONException e) {
            return false;
        }
    }

    public void logout() {
        Account.getInstance().logout();
        // Scheduled rides are cleared here and not in exit, so exit alone keeps them.
        scheduledRides.clear();
        exit();
    }

    // clear passenger info (on logout)
    public void exit() {
        loginState = STATE_LOGGED_OUT;
        p = null;
        PaymentMethods.clearCachedPaymentMethods();
        SavedPlaces.unload();
        SessionService.getInstance().clearRide();
    }

    public void loggedIn(String authToken, Passenger p, boolean isRelogin) {
        this.authToken = authToken;
        this.p = p;
        loginState = STATE_LOGGED_IN;

        // Crashlytics gets the user id only when enabled in the account and not in test mode; p
        // must be non-null here.
        if (Account.getInstance().isCrashlyticsEnabled() && !BuildConfig.testMode) {
            FirebaseCrashlytics.getInstance().setUserId(p.id);
        }

        AnalyticsService.identify(p.id);

        // Registers the device with the server after each full login, and the saved places loaded
        // earlier are dropped.
        MobileDevices.getInstance().postDevice(true, true, null);

        SavedPlaces.unload();
    }

    private void recoverState(final boolean openRide) {
        LogService.d(TAG, "recoverState");
        // Deferred through UI.invokeLater so that SessionService recovery runs on the UI side
        // rather than inside the network callback.
        UI.invokeLater(new Runnable() {
            @Override
            public void run() {
                SessionService.getInstance().recoverState(openRide);
            }
        });
    }

    // only allowed in test mode
    public static void setInstanceForTesting(FlywheelService instance) {
        if (!BuildConfig.testMode) {
            throw new IllegalStateException();
        }
        FlywheelService.instance = instance;
    }

    public void setStateForTesting(int state) throws Exception {
        if (!BuildConfig.testMode) {
            throw new IllegalStateException();
        }

        loginState = state;
        // A random UUID gives a non-null token for logged-in tests; any other state clears the
        // token but leaves the current passenger in place.
        authToken = state == STATE_LOGGED_IN ? UUID.randomUUID().toString() : null;

        if (state == STATE_LOGGED_IN) {
            p = new Passenger();
            p.id = "TEST_PASSENGER";
        }
    }

    public void fullLogout() {
        // The Facebook revoke starts asynchronously, and logout runs right away without waiting
        // for it.
        disconnectFromFacebook();

        logout();
    }

    public void disconnectFromFacebook() {

        if (AccessToken.getCurrentAccessToken() == null) {
            return; // already logged out
        }

        // A DELETE on /me/permissions/ revokes the app's Graph API permissions, and the
        // LoginManager logout runs only once that request completes, whatever its outcome.
        new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/permissions/", null, HttpMethod.DELETE, new GraphRequest
                .Callback() {
            @Override
            public void onCompleted(GraphResponse graphResponse) {

                LoginManager.getInstance().logOut();
            }
        }).executeAsync();
    }
}
