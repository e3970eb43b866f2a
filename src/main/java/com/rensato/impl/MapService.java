/*
 * Sends geocode and reverse-geocode lookups as HTTP GET requests through one shared Hoot client
 * built on the server name from BuildConfig, and turns the JSON replies into result objects for
 * registered listeners. Callers get the lazily created singleton, register a Listener, then call
 * onGeocode or onReverseGeocode. Each of these builds a request with get and starts it with exec,
 * cancelling any earlier request of the same kind, so one field tracks the pending request of each
 * kind. The bound Hoot listener parses the reply and calls notifyCmdDone or notifyCmdError, which
 * pass the request's tag to every listener as the command code. destroy empties the listener list
 * and drops the singleton.
 */
package com.rensato.impl;

import android.location.Location;
import android.text.TextUtils;

import com.rensato.models.Place;
import com.alrolix.FlywheelService;
import com.twotoasters.android.hoot.Hoot;
import com.twotoasters.android.hoot.HootRequest;
import com.twotoasters.android.hoot.HootResult;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapService {
    private static final String TAG = "MapService";
    /**
     * Created on the first getInstance call and cleared by destroy, so the next getInstance after
     * destroy builds a new instance with a fresh Hoot client.
     */
    static private MapService instance = null;

    /**
     * The only error code passed to listeners, used alike for transport failures, unparsable JSON,
     * a true error flag and missing fields.
     */
    public final static int ERR_SERVER_FAILS = 1002;
    /**
     * Command codes are stored as request tags and come back as the what argument, so listeners
     * can tell which lookup finished.
     */
    public final static int CMD_REVERSE_GEOCODE = 1;
    public final static int CMD_GEOCODE = 2;

    private Hoot geoHoot = null;
    /**
     * Holds the pending reverse-geocode request and is set to null on failure, success or cancel,
     * so onSuccess can tell whether a reply is still wanted.
     */
    private HootRequest reverseGeoRequest = null;
    private HootRequest geoRequest = null;

    //=========== listeners
    public interface Listener {
        /**
         * what is CMD_REVERSE_GEOCODE with a ReverseGeocodeResult, or CMD_GEOCODE with a
         * GeocodeResult.
         */
        public void onMapServiceCmdDone(int what, Object result);
        /**
         * In the shown code error is always ERR_SERVER_FAILS.
         */
        public void onMapServiceCmdError(int what, int error);
    }

    /**
     * Every method that reads or changes the list synchronizes on the list itself.
     */
    private Vector<Listener> mListeners = new Vector<Listener>();

    /**
     * notifyCmdDone gets one of these only after a non-empty data array has produced one Place per
     * entry, so a delivered result holds at least one place.
     */
    public class GeocodeResult {
        public ArrayList<Place> addresses=new ArrayList<>();
        public boolean isNoResults() {
            return (addresses.size()==0);
        }
    }

    /**
     * mFormattedAddress and mName stay null when the reply lacks formatted_address or title, and
     * mLat and mLng are 0 when location lacks them.
     */
    public class ReverseGeocodeResult {
        public String mFormattedAddress;
        public String mCity;
        public String mCountry;
        public String mZip;
        public String mState;
        public String mAddress;
        public String mName;
        public double mLat;
        public double mLng;
    }

    public static MapService getInstance() {
        if (instance==null) {
            instance = new MapService();
        }
        return instance;
    }

    /**
     * Does nothing if no instance exists; otherwise it empties the listener list first, so
     * callbacks that arrive later reach no listener.
     */
    public static void destroy() {
        if (instance!=null) {
            LogService.d(TAG, "destroy");
            instance.cleanup();
            instance = null;
        }
    }

    private MapService() {
        // Every request built by get uses this base URL together with its own resource path.
        geoHoot = Hoot.createInstanceWithBaseUrl(BuildConfig.getElroyServerName());
    }

    private void cleanup() {
        synchronized (mListeners) {
            mListeners.clear();
        }

        geoHoot = null;
    }

    public void addListener(Listener listener) {
        synchronized (mListeners) {
            // A second registration is ignored, so a listener is notified once per command.
            if (!mListeners.contains(listener))
                mListeners.add(listener);
        }
    }

    public void removeListener(Listener listener) {
        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    /**
     * Cancels and forgets the pending reverse geocode; if onSuccess still fires, its null check
     * drops the reply.
     */
    public void onReverseGeocodeCancel() {
        if (reverseGeoRequest!=null) {
            reverseGeoRequest.cancel();
            reverseGeoRequest = null;
        }
    }

    /**
     * Gives an empty string for a missing key or for any value that contains "unknown" in any
     * case, e.g. "Unknown City" becomes ""; callers trim the result and treat empty as absent.
     */
    private String getAddress(JSONObject j, String key) {
        String r = j.optString(key, "");
        if (r.toLowerCase().contains("unknown")) r = "";
        return r;
    }

    /**
     * Returns false only if execute throws; true means the request was started, and the outcome
     * arrives later through the listeners.
     */
    public boolean onReverseGeocode(final double lat, final double lng) {
        LogService.d(TAG, "onReverseGeocode: lat="+lat+" lng="+lng);
        // A new lookup replaces the pending one, and the replaced request's onSuccess then stops
        // at its isCancelled check.
        if (reverseGeoRequest!=null) {
            reverseGeoRequest.cancel();
            reverseGeoRequest = null;
        }

        // Coordinates are sent as String.valueOf text, e.g. 52.5 becomes "52.5"; the auth token is
        // read at the time of the call.
        final HashMap<String, String> map = new HashMap<String, String>() {{
            put("latitude", String.valueOf(lat));
            put("longitude", String.valueOf(lng));
            put("auth_token", FlywheelService.getInstance().getAuthToken());
        }};

        // The tag set next is what the listener casts back to Integer and passes on as the command
        // code.
        reverseGeoRequest = get(geoHoot, "maps/reverse_geocode", map);
        reverseGeoRequest.setTag(CMD_REVERSE_GEOCODE);
        reverseGeoRequest.bindListener(reverseGeoListener);
        return exec(reverseGeoRequest);
    }

    public boolean onGeocode(final String address) {
        LogService.d(TAG, "onGeocode"+address);
        if (geoRequest!=null) {
            geoRequest.cancel();
            geoRequest = null;
        }

        LogService.d(TAG, "onGeocode query limit, using fallback");

        // When a current location is known it is added to the query; when it is null the latitude
        // and longitude parameters are left out.
        final Location l = LocationService.getInstance().getMyLocation();

        final HashMap<String, String> map = new HashMap<String, String>() {{
            if (l!=null) {
                put("latitude", String.valueOf(l.getLatitude()));
                put("longitude", String.valueOf(l.getLongitude()));
            }
            try {
                // URL-encodes the text, e.g. "Main St" becomes "Main+St"; if the charset is not
                // supported, the raw text is sent.
                put("address", URLEncoder.encode(address, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                put("address", address);
            }
            put("auth_token", FlywheelService.getInstance().getAuthToken());
        }};

        // Same sequence as onReverseGeocode: tag the request, bind geoListener, then execute it.
        geoRequest = get(geoHoot, "maps/search", map);
        geoRequest.setTag(CMD_GEOCODE);
        geoRequest.bindListener(geoListener);
        return exec(geoRequest);
    }

    private HootRequest.HootRequestListener reverseGeoListener = new HootRequest.HootRequestListener() {
        @Override
        public void onRequestStarted(HootRequest hootRequest) {
        }

        @Override
        public void onRequestCompleted(HootRequest hootRequest) {
        }

        @Override
        public void onCancelled(HootRequest hootRequest) {
        }

        @Override
        public void onFailure(HootRequest hootRequest, HootResult hootResult) {
            LogService.d(TAG, "onReverseGeocode fail = " + hootResult.getResponseCode() + " " + hootResult.getResponseString());
            // Clears the pending field so that a later lookup or onReverseGeocodeCancel no longer
            // tries to cancel the failed request.
            reverseGeoRequest = null;
            notifyCmdError((Integer) hootRequest.getTag(), ERR_SERVER_FAILS, hootResult);
        }

        @Override
        public void onSuccess(HootRequest hootRequest, HootResult hootResult) {
            // Drops replies for requests that were cancelled or whose field was cleared by
            // onReverseGeocodeCancel.
            if (reverseGeoRequest == null || hootRequest.isCancelled()) {
                return;
            }
            reverseGeoRequest = null;

            int what = (Integer) hootRequest.getTag();

            // Each bad stage (unparsable body, true error flag, missing data, location or address
            // object) ends with one error notification and no result.
            JSONObject j = null;
            try {
                j = new JSONObject(hootResult.getResponseString());
            } catch (Exception ex) {
                notifyCmdError(what, ERR_SERVER_FAILS, hootResult);
                return;
            }
            if (j.optBoolean("error")==true) {
                notifyCmdError(what, ERR_SERVER_FAILS, hootResult);
                return;
            }
            JSONObject data = j.optJSONObject("data");
            if (data==null) {
                notifyCmdError(what, ERR_SERVER_FAILS, hootResult);
                return;
            }
            JSONObject loc = data.optJSONObject("location");
            if (loc==null) {
                notifyCmdError(what, ERR_SERVER_FAILS, hootResult);
                return;
            }
            JSONObject address_component = data.optJSONObject("address");
            if (address_component==null) {
                notifyCmdError(what, ERR_SERVER_FAILS, hootResult);
                return;
            }

            ReverseGeocodeResult r = new ReverseGeocodeResult();
            // Missing coordinates become 0 rather than failing the lookup.
            r.mLat = loc.optDouble("latitude", 0);
            r.mLng = loc.optDouble("longitude", 0);
            String street_num = getAddress(address_component, "street_number").trim();
            String address = getAddress(address_component, "address").trim();
            r.mAddress = "";
            // Street number and street are joined with a comma, e.g. "12" and "Main St" give "12,
            // Main St"; if only one is present it is used alone, and if neither is, the address
            // stays empty.
            if (!TextUtils.isEmpty(street_num) && !TextUtils.isEmpty(address)) {
                r.mAddress = street_num + ", " + address;
            } else if (!TextUtils.isEmpty(street_num)) {
                r.mAddress = street_num;
            } else if (!TextUtils.isEmpty(address)) {
                r.mAddress = address;
            }
            r.mCity = getAddress(address_component, "city").trim();
            r.mZip = getAddress(address_component, "zip").trim();
            r.mState = getAddress(address_component, "state").trim();
            r.mCountry = getAddress(address_component, "country").trim();
            // has is checked first, so these fields stay null instead of empty when the key is
            // absent.
            if (data.has("formatted_address")) {
                r.mFormattedAddress = data.optString("formatted_address");
            }
            if (data.has("title")) {
                r.mName = data.optString("title");
            }
            notifyCmdDone(what, r);
        }

    };

    private HootRequest.HootRequestListener geoListener = new HootRequest.HootRequestListener() {

        @Override
        public void onRequestStarted(HootRequest hootRequest) {

        }

        @Override
        public void onRequestCompleted(HootRequest hootRequest) {

        }

        @Override
        public void onCancelled(HootRequest hootRequest) {

        }

        @Override
        public void onFailure(HootRequest hootRequest, HootResult hootResult) {
            LogService.d(TAG, "onGeocode fail = " + hootResult.getResponseCode() + " " + hootResult.getResponseString());
            geoRequest = null;
            notifyCmdError((Integer)hootRequest.getTag(), ERR_SERVER_FAILS, hootResult);
        }

        @Override
        public void onSuccess(HootRequest hootRequest, HootResult hootResult) {
            // As in the reverse path, replies for cancelled or forgotten requests are dropped
            // before the field is cleared.
            if (geoRequest == null || hootRequest.isCancelled()) {
                return;
            }
            geoRequest = null;

            int what = (Integer)hootRequest.getTag();
            JSONObject j = null;
            try {
                j = new JSONObject(hootResult.getResponseString());
                LogService.d(TAG, hootResult.getResponseString());
            } catch (Exception ex) {
                notifyCmdError(what, ERR_SERVER_FAILS, hootResult);
                return;
            }

            if (j.optBoolean("error")==true) {
                notifyCmdError(what, ERR_SERVER_FAILS, hootResult);
                return;
            }

            JSONArray data = j.optJSONArray("data");

            // A missing or empty data array counts as a failure, not as an empty result.
            if (data==null || data.length()==0) {
                notifyCmdError(what, ERR_SERVER_FAILS, hootResult);
                return;
            }

            GeocodeResult r = new GeocodeResult();
            for (int i=0; i<data.length(); i++) {
                JSONObject result = data.optJSONObject(i);
                // One bad entry aborts the whole lookup, and places already parsed are thrown
                // away.
                if (result==null) {
                    notifyCmdError(what, ERR_SERVER_FAILS, hootResult);
                    return;
                }

                JSONObject loc = result.optJSONObject("location");
                if (loc==null) {
                    notifyCmdError(what, ERR_SERVER_FAILS, hootResult);
                    return;
                }

                Place place = new Place();
                // Unlike the reverse path, optDouble without a default gives NaN when a coordinate
                // is missing.
                place.lat = loc.optDouble("latitude");
                place.lng = loc.optDouble("longitude");

                JSONObject address_component = result.optJSONObject("address");
                // The address object is optional here; without it these Place fields are left
                // unset instead of failing the lookup.
                if (address_component!=null) {
                    String street_num = getAddress(address_component, "street_number").trim();
                    String address = getAddress(address_component, "address").trim();
                    place.address = "";
                    if (!TextUtils.isEmpty(street_num) && !TextUtils.isEmpty(address)) {
                        place.address = street_num + ", " + address;
                    } else if (!TextUtils.isEmpty(street_num)) {
                        place.address = street_num;
                    } else if (!TextUtils.isEmpty(address)) {
                        place.address = address;
                    }
                    place.city = getAddress(address_component, "city").trim();
                    place.postalCode = getAddress(address_component, "zip").trim();
                    place.state = getAddress(address_component, "state").trim();
                    place.country = getAddress(address_component, "country").trim();
                }
                if (result.has("formatted_address")) {
                    place.formattedAddress = result.optString("formatted_address");
                }
                if (result.has("title")) {
                    place.name = result.optString("title");
                }

                r.addresses.add(place);
            }

            notifyCmdDone(what, r);
        }
    };

    //=========== cmd callbacks
    private void notifyCmdError(int cmd, int err, final HootResult hootResult) {
        // Any code other than CMD_GEOCODE is labelled reverse geocode in the log and in the
        // analytics event.
        String cmd_msg = (cmd == CMD_GEOCODE) ? "geocode" : "reverse geocode";
        LogService.d(TAG, "Error cmd=" + cmd_msg + " err=" + err);
        // The analytics message holds the command label and error code and, when a result is
        // passed, its HTTP code and body.
        AnalyticsService.trackErrorEvent("map_service_error", TAG, cmd_msg + " "+err+" "+(hootResult!=null?(hootResult.getResponseCode()+" "+hootResult.getResponseString()):""));
        synchronized (mListeners) {
            // Listeners run over a copy, so one may remove itself from inside this callback.
            for (Listener listener : new ArrayList<>(mListeners)) {
                listener.onMapServiceCmdError(cmd, err);
            }
        }
    }

    private void notifyCmdDone(int cmd, Object result) {
        String cmd2 = (cmd == CMD_GEOCODE) ? "geocode" : "reverse geocode";
        LogService.d(TAG, "Success cmd=" + cmd2);
        // The lock is held while listeners run, so an add or remove from another thread waits
        // until every listener has been called.
        synchronized (mListeners) {
            for (Listener listener : new ArrayList<>(mListeners)) {
                listener.onMapServiceCmdDone(cmd, result);
            }
        }
    }

    /**
     * Builds a GET request without sending it: resource path, params as query parameters, a JSON
     * content-type header and three retries.
     */
    public static final HootRequest get (Hoot geoHoot, String query, Map<String, String> params) {
        final HootRequest request = geoHoot.createRequest();
        Properties headers = new Properties();
        headers.put("Content-type", "application/json");
        request.get();
        request.setResource(query);
        request.setHeaders(headers);
        request.setQueryParameters(params);
        request.setNumRetries(3);
        return request;
    }


    /**
     * Returns false only when execute throws; failures reported after execute returns come through
     * the bound listener's onFailure instead.
     */
    public static final boolean exec(final HootRequest request) {
        LogService.d(TAG, "exec");
        try {
            request.execute();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
}
