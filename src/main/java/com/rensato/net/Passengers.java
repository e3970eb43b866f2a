/*
 * Wraps the server's passenger endpoints. Each public method builds a JSON body and a path, hands
 * them to HootexRequest with an anonymous callback, and returns the boolean HootexRequest gives
 * back. The callback turns the raw reply into Passenger or PromoCode objects and passes the
 * outcome to one of three listener interfaces, tagged with the call's CMD_ constant. When a reply
 * can't be parsed, it is reported as an error with status 200 and the raw body as the message. The
 * promo code, session, password and consent calls use the FlywheelService passenger ID in their
 * paths, and some of them also write into the passenger FlywheelService holds.
 */
package com.rensato.net;

import android.location.Location;
import android.text.TextUtils;

import com.rensato.hootex.HootexRequest;
import com.rensato.impl.App;
import com.rensato.impl.BuildConfig;
import com.rensato.impl.LocationService;
import com.rensato.impl.LogService;
import com.rensato.models.Driver;
import com.rensato.models.Passenger;
import com.rensato.models.PromoCode;
import com.rensato.utils.MiscUtils;
import com.alrolix.FlywheelService;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-call state; callers share one instance from getInstance, which
 * setInstanceForTesting can swap only in test builds.
 */
public class Passengers
{
    /**
     * Callback for the plain passenger calls; commandId is one of the CMD_ constants, so one
     * listener can serve several calls and tell them apart.
     */
    public interface Listener
    {
        // passenger is null on success for CMD_CHANGE_PASSWORD
        void onPassengersRequestDone(int commandId, Passenger passenger);
        /**
         * When a successful reply can't be parsed, httpStatusCode is 200 and errorMessage is the
         * raw response body.
         */
        void onPassengersRequestError(int commandId, int httpStatusCode, String errorMessage);
    }

    /**
     * Used only by postNewPassenger, whose reply also carries an auth token.
     */
    public interface PostNewListener
    {
        /**
         * auth_token is read from the top-level auth_token field of the create reply.
         */
        void onPassengersRequestDone(int commandId, Passenger passenger, String auth_token);
        void onPassengersRequestError(int commandId, int httpStatusCode, String errorMessage);
    }

    /**
     * Callback for postPromoCode; passenger is the FlywheelService passenger after its credit
     * fields are refreshed from the reply.
     */
    public interface PromoCodeListener
    {
        /**
         * promoCode is a default-constructed PromoCode when the reply has no promo_code key.
         */
        void onPromoCodeRequestDone(int commandId, Passenger passenger, PromoCode promoCode);
        void onPromoCodeRequestError(int commandId, int httpStatusCode, String errorMessage);
    }

    static private final String TAG = "Passengers";

    /**
     * Each callback reports its own constant to the listener, whatever hootexCommandId it
     * receives.
     */
    static public final int CMD_POST_NEW_PASSENGER = 1;
    static public final int CMD_GET_PASSENGER = 2;
    static public final int CMD_PUT_PASSENGER = 3;
    static public final int CMD_POST_PROMO_CODE = 4;
    static public final int CMD_POST_SESSION = 5;
    static public final int CMD_CHANGE_PASSWORD = 6;
    static public final int CMD_DELETE_PASSENGER = 7;
    static public final int CMD_A2P_CONSENT = 8;

    /**
     * Path segments: requests go to passengers, passengers/ID, or passengers/ID/ followed by one
     * of the sub-resources below.
     */
    static private final String RESOURCE = "passengers";
    static private final String RESOURCE_CREDITS = "credits";
    static private final String RESOURCE_SESSION = "session";
    static private final String RESOURCE_A2P_CONSENT = "accept_twillio_consent";

    /**
     * Created on the first getInstance call and after that replaced only through
     * setInstanceForTesting.
     */
    static private Passengers instance = null;
    static public Passengers getInstance()
    {
        if (instance == null)
            instance = new Passengers();

        return instance;
    }

    static public void setInstanceForTesting(Passengers instanceForTesting)
    {
        // Swapping the singleton is allowed only when BuildConfig.testMode is set; otherwise
        // IllegalStateException is thrown.
        if (!BuildConfig.testMode)
            throw new IllegalStateException();

        instance = instanceForTesting;
    }

    // POST /passengers
    public boolean postNewPassenger(Passenger passenger, final PostNewListener listener)
    {
        LogService.d(TAG, "postNewPassenger");

        // Returns false without sending anything or calling the listener.
        if (passenger == null)
            return false;

        HootexRequest.Listener hootexRequestListener = new HootexRequest.Listener() {
            public void onSuccess(int hootexCommandId, String responseString)
            {
                // The create reply wraps the passenger under passenger and puts auth_token beside
                // it; if either key is missing, parsing throws and the result goes to onFailure.
                String auth_token;
                Passenger passenger;
                try
                {
                    JSONObject jsonObject = new JSONObject(responseString);
                    JSONObject jsonPassenger = jsonObject.getJSONObject("passenger");
                    passenger = new Passenger(jsonPassenger);
                    auth_token = jsonObject.getString("auth_token");
                }
                catch (Exception e)
                {
                    // Reported as an error with status 200 and the raw body, because the HTTP
                    // exchange itself succeeded.
                    onFailure(hootexCommandId, 200, responseString);
                    return;
                }

                if (listener != null)
                    listener.onPassengersRequestDone(CMD_POST_NEW_PASSENGER, passenger, auth_token);
            }

            public void onFailure(int hootexCommandId, int httpStatusCode, String errorMessage)
            {
                if (listener != null)
                    listener.onPassengersRequestError(CMD_POST_NEW_PASSENGER, httpStatusCode, errorMessage);
            }
        };

        boolean sent;

        // The body is the passenger's own JSON, extended with the last known coordinates when
        // LocationService has a location.
        JSONObject json = passenger.toJSON();

        Location location = LocationService.getInstance().getLastLocation();
        if (location != null)
        {
            // A JSONException here is swallowed, so the passenger is still posted, possibly
            // without one or both coordinates.
            try
            {
                json.put("latitude", location.getLatitude());
                json.put("longitude", location.getLongitude());
            }
            catch (JSONException jsonException)
            {}
        }

        // requireLogin is false here, unlike every other call in this class.
        sent = HootexRequest.post(null, RESOURCE, json,
                false/*requireLogin*/, true/*retryIfLoggedOut*/, CMD_POST_NEW_PASSENGER, hootexRequestListener);

        return sent;
    }

    // GET /passengers/[ID]
    public boolean getPassenger(String id, final Listener listener)
    {
        LogService.d(TAG, "getPassenger");

        // A null or empty id returns false before any request is made.
        if (TextUtils.isEmpty(id))
            return false;

        // No query parameters; the empty map is passed as is.
        LinkedHashMap<String, String> args = new LinkedHashMap<>();

        HootexRequest.Listener hootexRequestListener = new HootexRequest.Listener() {
            public void onSuccess(int hootexCommandId, String responseString)
            {
                Passenger passenger;
                try
                {
                    // Unlike the create and session replies, this body is the passenger object
                    // itself, not wrapped under a passenger key.
                    JSONObject jsonPassenger = new JSONObject(responseString);
                    passenger = new Passenger(jsonPassenger);
                }
                catch (Exception e)
                {
                    onFailure(hootexCommandId, 200, responseString);
                    return;
                }

                if (listener != null)
                    listener.onPassengersRequestDone(CMD_GET_PASSENGER, passenger);
            }

            public void onFailure(int hootexCommandId, int httpStatusCode, String errorMessage)
            {
                if (listener != null)
                    listener.onPassengersRequestError(CMD_GET_PASSENGER, httpStatusCode, errorMessage);
            }
        };

        boolean sent = HootexRequest.get(null, RESOURCE + "/" + id, args,
                        true/*requireLogin*/, true/*retryIfLoggedOut*/, CMD_GET_PASSENGER, hootexRequestListener);

        return sent;
    }

    // PUT /passengers/[ID]
    public boolean putPassenger(final Passenger passenger, final Listener listener)
    {
        LogService.d(TAG, "putPassenger");

        if (passenger == null)
            return false;

        JSONObject json = passenger.toJSON();
        // If toJSON gives null, the call returns false without sending.
        if (json == null)
            return false;

        HootexRequest.Listener hootexRequestListener = new HootexRequest.Listener() {
            public void onSuccess(int hootexCommandId, String responseString)
            {
                // The reply body is not read; the listener gets back the same passenger object
                // that was sent.
                if (listener != null)
                    listener.onPassengersRequestDone(CMD_PUT_PASSENGER, passenger);
            }

            public void onFailure(int hootexCommandId, int httpStatusCode, String errorMessage)
            {
                if (listener != null)
                    listener.onPassengersRequestError(CMD_PUT_PASSENGER, httpStatusCode, errorMessage);
            }
        };

        // The path uses passenger.id from the argument, not the FlywheelService passenger ID.
        boolean sent = HootexRequest.put(null, RESOURCE + "/" + passenger.id, json,
                        true/*requireLogin*/, true/*retryIfLoggedOut*/, CMD_PUT_PASSENGER, hootexRequestListener);
        return sent;
    }

    // POST /passengers/:id/credits
    public boolean postPromoCode(String promoCode, final PromoCodeListener listener, Location location)
    {
        LogService.d(TAG, "postPromoCode");

        JSONObject json;
        try
        {
            // The body holds code, device_token and device_type set to android, plus latitude and
            // longitude when a location is given.
            json = new JSONObject();

            String deviceID = MiscUtils.getDeviceID();
            // Falls back to BuildConfig.getGcmRegistrationID() when MiscUtils gives no device ID.
            if (deviceID == null)
                deviceID = BuildConfig.getGcmRegistrationID();

            if (location != null) {
                json.put("latitude", location.getLatitude());
                json.put("longitude", location.getLongitude());
            }
            json.put("code", promoCode);
            json.put("device_token", deviceID);
            json.put("device_type", "android");
        }
        catch (Exception e)
        {
            // Any exception while building the body returns false without sending.
            return false;
        }

        HootexRequest.Listener hootexRequestListener = new HootexRequest.Listener() {
            public void onSuccess(int hootexCommandId, String responseString)
            {
                Driver driver;
                JSONObject jsonDriver;
                Passenger passenger;
                // Starts as an empty PromoCode, so the listener gets one even when the reply has
                // no promo_code.
                PromoCode promoCode = new PromoCode();
                try
                {
                    JSONObject jsonObject = new JSONObject(responseString);
                    JSONObject jsonPassenger = jsonObject.getJSONObject("passenger");
                    passenger = new Passenger(jsonPassenger);

                    // Only the two credit fields are copied onto the shared FlywheelService
                    // passenger; the parsed passenger object is then dropped.
                    Passenger currentPassenger = FlywheelService.getInstance().getPassenger();
                    currentPassenger.creditBalance = passenger.creditBalance;
                    currentPassenger.creditsSinceLastSession = passenger.creditsSinceLastSession;

                    if (jsonObject.has("promo_code"))
                    {
                        // Re-parses the whole reply to reach promo_code, which is mapped with Gson
                        // rather than a JSON constructor.
                        jsonPassenger = new JSONObject(responseString);
                        jsonPassenger = jsonPassenger.getJSONObject("promo_code");
                        promoCode = App.getGson().fromJson(jsonPassenger.toString(), PromoCode.class);

                        if (promoCode != null) {
                            // optJSONObject returns null when driver is missing or not an object,
                            // so a driver is attached only for an object value.
                            if (jsonObject.optJSONObject("driver") != null)
                            {
                                jsonDriver = new JSONObject(responseString);
                                jsonDriver = jsonDriver.getJSONObject("driver");
                                driver = App.getGson().fromJson(jsonDriver.toString(), Driver.class);
                                promoCode.setDriver(driver);
                            }
                        }
                    }

                    // This call is inside the try, so an exception from the listener also ends up
                    // in onFailure.
                    if (listener != null)
                        listener.onPromoCodeRequestDone(CMD_POST_PROMO_CODE, currentPassenger, promoCode);
                }
                catch (Exception e)
                {
                    onFailure(hootexCommandId, 200, responseString);
                    return;
                }
            }

            public void onFailure(int hootexCommandId, int httpStatusCode, String errorMessage)
            {
                if (listener != null)
                    listener.onPromoCodeRequestError(CMD_POST_PROMO_CODE, httpStatusCode, errorMessage);
            }
        };

        // Path example: with passenger ID 42, the request posts to passengers/42/credits.
        boolean sent = HootexRequest.post(null,
                RESOURCE + "/" + FlywheelService.getInstance().getPassengerID() + "/" + RESOURCE_CREDITS,
                json,
                true/*requireLogin*/, true/*retryIfLoggedOut*/, CMD_POST_PROMO_CODE, hootexRequestListener);

        return sent;
    }

    // POST /passengers/:id/session
    public boolean postSession(final Listener listener)
    {
        LogService.d(TAG, "postSession");

        // The session call sends an empty JSON body.
        JSONObject json = new JSONObject();

        HootexRequest.Listener hootexRequestListener = new HootexRequest.Listener() {
            public void onSuccess(int hootexCommandId, String responseString)
            {
                Passenger passenger;
                try
                {
                    JSONObject jsonObject = new JSONObject(responseString);
                    JSONObject jsonPassenger = jsonObject.getJSONObject("passenger");
                    passenger = new Passenger(jsonPassenger);

                    // Same credit merge as postPromoCode: only creditBalance and
                    // creditsSinceLastSession change on the shared passenger, and that passenger
                    // is what the listener receives.
                    Passenger currentPassenger = FlywheelService.getInstance().getPassenger();
                    currentPassenger.creditBalance = passenger.creditBalance;
                    currentPassenger.creditsSinceLastSession = passenger.creditsSinceLastSession;

                    if (listener != null)
                        listener.onPassengersRequestDone(CMD_POST_SESSION, currentPassenger);
                }
                catch (Exception e)
                {
                    onFailure(hootexCommandId, 200, responseString);
                    return;
                }
            }

            public void onFailure(int hootexCommandId, int httpStatusCode, String errorMessage)
            {
                if (listener != null)
                    listener.onPassengersRequestError(CMD_POST_SESSION, httpStatusCode, errorMessage);
            }
        };

        boolean sent = HootexRequest.post(null,
                RESOURCE + "/" + FlywheelService.getInstance().getPassengerID() + "/" + RESOURCE_SESSION,
                json,
                true/*requireLogin*/, true/*retryIfLoggedOut*/, CMD_POST_SESSION, hootexRequestListener);

        return sent;
    }

    // PUT /passengers/:id
    public boolean changePassword(String currentPassword, String password, final Listener listener)
    {
        LogService.d(TAG, "changePassword");

        // Both passwords must be non-empty, or the call returns false.
        if (TextUtils.isEmpty(currentPassword) || TextUtils.isEmpty(password))
            return false;

        JSONObject json = null;
        try
        {
            // The body nests both fields inside a passenger object.
            JSONObject jsonPassenger = new JSONObject();
            jsonPassenger.put("current_password", currentPassword);
            jsonPassenger.put("password", password);

            json = new JSONObject();
            json.put("passenger", jsonPassenger);
        }
        catch (JSONException e)
        {}

        // json stays null when building the inner object threw, and then the call returns false.
        if (json == null)
            return false;

        HootexRequest.Listener hootexRequestListener = new HootexRequest.Listener() {
            public void onSuccess(int hootexCommandId, String responseString)
            {
                if (listener != null)
                    listener.onPassengersRequestDone(CMD_CHANGE_PASSWORD, null/*passenger*/);
            }

            public void onFailure(int hootexCommandId, int httpStatusCode, String errorMessage)
            {
                if (listener != null)
                    listener.onPassengersRequestError(CMD_CHANGE_PASSWORD, httpStatusCode, errorMessage);
            }
        };

        // Targets the FlywheelService passenger ID rather than an argument, so the current
        // FlywheelService passenger is the one changed.
        boolean sent = HootexRequest.put(null, RESOURCE + "/" + FlywheelService.getInstance().getPassengerID(),
                        json,
                        true/*requireLogin*/, true/*retryIfLoggedOut*/, CMD_CHANGE_PASSWORD, hootexRequestListener);

        return sent;
    }

    // PUT /passengers/[ID]
    public boolean deletePassenger(final Passenger passenger, final Listener listener)
    {
        LogService.d(TAG, "deletePassenger");

        if (passenger == null)
            return false;

        // Deleting is a PUT to the passenger resource with soft_delete set to 1, not an HTTP
        // DELETE.
        JSONObject json = null;
        try
        {
            json = new JSONObject();
            json.put("soft_delete", 1);
        }
        catch (JSONException e)
        {}

        if (json == null)
            return false;

        HootexRequest.Listener hootexRequestListener = new HootexRequest.Listener() {
            public void onSuccess(int hootexCommandId, String responseString)
            {
                // The reply body is not read; the listener gets the passenger that was passed in.
                if (listener != null)
                    listener.onPassengersRequestDone(CMD_DELETE_PASSENGER, passenger);
            }

            public void onFailure(int hootexCommandId, int httpStatusCode, String errorMessage)
            {
                if (listener != null)
                    listener.onPassengersRequestError(CMD_DELETE_PASSENGER, httpStatusCode, errorMessage);
            }
        };

        boolean sent = HootexRequest.put(null, RESOURCE + "/" + passenger.id, json,
                true/*requireLogin*/, true/*retryIfLoggedOut*/, CMD_DELETE_PASSENGER, hootexRequestListener);
        return sent;
    }

    // PUT /passengers/:id/accept_twillio_consent
    public boolean postA2pConsent(final Listener listener)
    {
        LogService.d(TAG, "postA2pConsent");

        // The body is an empty JSON object, sent with PUT.
        JSONObject json;
        try
        {
            json = new JSONObject();
        }
        catch (Exception e)
        {
            return false;
        }

        HootexRequest.Listener hootexRequestListener = new HootexRequest.Listener() {
            public void onSuccess(int hootexCommandId, String responseString)
            {
                try
                {
                    // The reply body is not read; consent is recorded only by setting the flag on
                    // the shared FlywheelService passenger.
                    Passenger currentPassenger = FlywheelService.getInstance().getPassenger();
                    currentPassenger.twillio_consent_accepted = true;
                    if (listener != null)
                        listener.onPassengersRequestDone(CMD_A2P_CONSENT, currentPassenger);
                }
                catch (Exception e)
                {
                    // Any exception, including one from the listener, is reported as an error with
                    // status 200 and the raw body.
                    onFailure(hootexCommandId, 200, responseString);
                    return;
                }

            }

            public void onFailure(int hootexCommandId, int httpStatusCode, String errorMessage)
            {
                if (listener != null)
                    listener.onPassengersRequestError(CMD_A2P_CONSENT, httpStatusCode, errorMessage);
            }
        };

        boolean sent = HootexRequest.put(
                null,
                RESOURCE + "/" + FlywheelService.getInstance().getPassengerID() + "/" + RESOURCE_A2P_CONSENT,
                json,
                true/*requireLogin*/, true/*retryIfLoggedOut*/, CMD_A2P_CONSENT, hootexRequestListener);

        return sent;
    }
}
