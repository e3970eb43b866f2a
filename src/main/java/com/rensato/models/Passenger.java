/*
 * Models a passenger account built from server JSON and serialized back to JSON. The constructor
 * cleans string fields through JSONFix, most to null and telephone to empty. It passes
 * payment_instruments to PaymentMethods and takes the cached list when that parse succeeds.
 * Scheduled rides and disabled features are read with the app's Gson and fall back to empty lists.
 * toJSON writes the device id plus only the non-null fields. advanceBookingEnabled depends on
 * disabled_features.
 */
package com.rensato.models;

import com.rensato.impl.App;
import com.rensato.net.PaymentMethods;
import com.rensato.utils.JSONFix;
import com.rensato.utils.MiscUtils;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Passenger {
  public static final String FACEBOOK_OAUTH_PROVIDER = "facebook";
  public static final String GOOGLE_OAUTH_PROVIDER = "google";
  private static final String FEATURE_ADVANCE_BOOKING = "advance_booking";

  public String id;
  public String email;
  public String password;
  public String telephone;
  public String first_name;
  public String referralCode;
  public String oauth_id;
  public String oauth_provider;
  public String oauth_token;
  public int creditBalance;
  public int creditsSinceLastSession;
  /**
   * Same default of 20 that the JSON constructor uses when the key is missing.
   */
  public int default_tip_percent = 20;
  public Vector<PaymentMethod> paymentMethods;
  public boolean twillio_consent_accepted;
  public String twillio_consent_accepted_at;
  public List<Ride> scheduledRides;
  public List<String> disabled_features;

  public Passenger() {
  }

  public Passenger(JSONObject json) throws JSONException {
    id = JSONFix.fixToNull(json.optString("id"));
    email = JSONFix.fixToNull(json.optString("email"));
    password = JSONFix.fixToNull(json.optString("password"));
    telephone = JSONFix.fixToEmpty(json.optString("telephone"));
    first_name = JSONFix.fixToNull(json.optString("first_name"));
    referralCode = JSONFix.fixToNull(json.optString("referral_code"));
    default_tip_percent = json.optInt("default_tip_percent", 20);
    creditBalance = json.optInt("credit_balance", 0);
    creditsSinceLastSession = json.optInt("credits_since_last_session", 0);
    twillio_consent_accepted = json.optBoolean("twillio_consent_accepted", false);
    twillio_consent_accepted_at = JSONFix.fixToNull(json.optString("twillio_consent_accepted_at"));

    // paymentMethods stays null when parsePaymentInstruments returns false.
    if (PaymentMethods.parsePaymentInstruments(json.optJSONArray("payment_instruments"))) {
      paymentMethods = PaymentMethods.getCachedPaymentMethods();
    } else {
      paymentMethods = null;
    }

    JSONArray scheduledRidesArray = json.optJSONArray("scheduled_rides");
    if (scheduledRidesArray != null) {
      // Malformed ride JSON is only logged, which leaves scheduledRides null until the fallback
      // below.
      try {
        Type type = new TypeToken<List<Ride>>() {
        }.getType();
        scheduledRides = App.getGson().fromJson(scheduledRidesArray.toString(), type);
      } catch (JsonSyntaxException e) {
        e.printStackTrace();
      }
    }
    // After this, the JSON constructor never leaves scheduledRides null, so callers can iterate
    // without a check.
    if (scheduledRides == null) {
      scheduledRides = new ArrayList<Ride>();
    }
    JSONArray disabledFeaturesArray = json.optJSONArray("disabled_features");
    if (disabledFeaturesArray != null) {
      try {
        Type type = new TypeToken<List<String>>() {
        }.getType();
        disabled_features = App.getGson().fromJson(disabledFeaturesArray.toString(), type);
      } catch (JsonSyntaxException e) {
        e.printStackTrace();
      }
    }
    // Same fallback as for scheduledRides: a missing or unparsable array yields an empty list.
    if (disabled_features == null) {
      disabled_features = new ArrayList<String>();
    }
  }

  /**
   * The oauth fields are never read by the JSON constructor, so they appear here only when a
   * caller set them. creditBalance and referralCode are never written.
   */
  public JSONObject toJSON() {
    JSONObject json = new JSONObject();
    try {
      json.put("device_id", MiscUtils.getDeviceID());
      if (id != null)
        json.put("id", id);
      if (email != null)
        json.put("email", email);
      if (password != null)
        json.put("password", password);
      if (telephone != null)
        json.put("telephone", telephone);
      if (first_name != null)
        json.put("first_name", first_name);
      if (oauth_id != null)
        json.put("oauth_id", oauth_id);
      if (oauth_provider != null)
        json.put("oauth_provider", oauth_provider);
      if (oauth_token != null)
        json.put("oauth_token", oauth_token);

      json.put("twillio_consent_accepted", twillio_consent_accepted);
      if (twillio_consent_accepted_at != null)
        json.put("twillio_consent_accepted_at", twillio_consent_accepted_at);
      json.put("default_tip_percent", default_tip_percent);
    } catch (JSONException e) {
      e.printStackTrace();
      // On any put failure the whole object is discarded, so callers must handle a null return.
      json = null;
    }

    return json;
  }

  public boolean advanceBookingEnabled() {
    // The JSON constructor always leaves disabled_features non-null. An instance from the no-arg
    // constructor needs it set before this is called.
    return !disabled_features.contains(FEATURE_ADVANCE_BOOKING);
  }
}
