/*
 * Builds JSON bodies and query maps for ride-related server calls, sends them through
 * HootexRequest, and turns each reply into a Ride delivered to a Rides.Listener tagged with a CMD_
 * constant. Callers reach the request methods through a lazily created singleton that tests may
 * swap out, while the ride ID is kept apart in SharedPreferences through static helpers. Request
 * methods return false (or null for getSpecificRide) and send nothing when their arguments are
 * rejected or the body cannot be built. Where a reply should be a Ride, a body that fails to parse
 * is rerouted to the error callback with status 200 and the raw body.
 */
package com.rensato.net;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.rensato.hootex.HootexRequest;
import com.rensato.impl.App;
import com.rensato.impl.BuildConfig;
import com.rensato.impl.LogService;
import com.rensato.models.ApplicationContext;
import com.rensato.models.PaymentMethod;
import com.rensato.models.Ride;
import com.twotoasters.android.hoot.HootRequest;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Rides
{

   /**
    * Command codes passed to HootexRequest and echoed back to Listener callbacks so one listener
    * can tell requests apart; the gratuity, payment-method and status updates all report with
    * CMD_PUT_RIDE_UPDATE.
    */
   public static final int CMD_GET_CURRENT_RIDE = 1;
   public static final int CMD_POST_NEW_RIDE = 2;
   public static final int CMD_GET_SPECIFIC_RIDE = 3;
   public static final int CMD_PUT_RIDE_UPDATE = 4;
   public static final int CMD_POST_SPLIT_RIDE = 5;
   /**
    * Has the same value as CMD_POST_SPLIT_RIDE; it is only used by putSplitFare, whose callbacks
    * log and never reach a Listener.
    */
   public static final int CMD_PUT_SPLIT_RIDE = 5;

   private static final String TAG = "Rides";

   /**
    * Base path for ride calls; a single ride is addressed as rides/ followed by its ID.
    */
   private static final String RESOURCE = "rides";

   public static interface Listener
   {
      /**
       * When the ride command is done
       *
       * @param command The command that started this request
       * @param mRide  The Ride model, null if there is no ride
       */
      public void onRideRequestDone(int command, Ride mRide);

      /**
       * error is the status code from HootexRequest, or 200 when the server answered but the body
       * could not be parsed; errorMessage is the raw response body.
       */
      public void onRideRequestError(int command, int error, String errorMessage);
   }


   /**
    * SharedPreferences file that holds the saved ride ID under the key rideID.
    */
   private static final String PREFS_NAME = "Rides";

   /**
    * Shared instance returned by getInstance; replaced only through setInstanceForTesting.
    */
   private static Rides instance = null;


   /**
    * Creates the instance on the first call and returns that same object afterward, unless
    * setInstanceForTesting has replaced it.
    */
   static public Rides getInstance()
   {
      if (instance == null)
      {
         instance = new Rides();
      }

      return instance;
   }

   /**
    * Lets tests inject a substitute; outside test mode it throws IllegalStateException and leaves
    * the current instance in place.
    */
   public static void setInstanceForTesting(Rides rides)
   {
      if (!BuildConfig.testMode)
      {
         throw new IllegalStateException();
      }

      instance = rides;
   }

   /**
    * Writes synchronously with commit, so a following getRideID sees the value; in test mode
    * nothing is stored.
    */
   public static void saveRideID(String rideID)
   {
      if (BuildConfig.testMode)
      {
         return;
      }

      SharedPreferences.Editor edit = App.getContext().getSharedPreferences(PREFS_NAME, 0).edit();
      edit.putString("rideID", rideID);
      edit.commit();
   }

   /**
    * Returns the stored ID, or null when none was saved, after clearRideID, or in test mode.
    */
   public static String getRideID()
   {
      if (BuildConfig.testMode)
      {
         return null;
      }

      SharedPreferences settings = App.getContext().getSharedPreferences(PREFS_NAME, 0);

      return settings.getString("rideID", null);
   }

   public static void clearRideID()
   {
      // Passing null to putString removes the rideID key, so getRideID then falls back to its null
      // default.
      saveRideID(null);
   }


   /**
    * Get a specific ride
    *
    * @param rideId   the ride xid to request
    * @param listener Response listener
    */

   public HootRequest getSpecificRide(String rideId, final Listener listener)
   {
      LogService.d(TAG, "getSpecificRide");

      // A null or empty ID returns null instead of a request, so callers must handle a null
      // HootRequest.
      if (TextUtils.isEmpty(rideId))
      {
         return null;
      }

      // Stays empty: the ride is picked by path, e.g. rideId abc gives rides/abc.
      LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();

      HootexRequest.Listener requestListener = new HootexRequest.Listener()
      {
         @Override
         public void onSuccess(int command, String responseBodyAsString)
         {
            Ride response = null;
            try
            {
               // Any parse failure, including an empty body, is reported as an error with status
               // 200, unlike getCurrentRide, which treats an empty body as no ride.
               response = new Ride(new JSONObject(responseBodyAsString));
            }
            catch (Exception e)
            {
               this.onFailure(CMD_GET_SPECIFIC_RIDE, 200, responseBodyAsString);
               return;
            }

            if (listener != null)
            {
               listener.onRideRequestDone(CMD_GET_SPECIFIC_RIDE, response);
            }

         }

         @Override
         public void onFailure(int hootCode, int statusCode, String responseBodyAsString)
         {
            if (listener != null)
            {
               listener.onRideRequestError(CMD_GET_SPECIFIC_RIDE, statusCode, responseBodyAsString);
            }
         }
      };

      // Unlike the other request methods this returns the HootRequest itself rather than a
      // boolean.
      return HootexRequest.getRequest(null,
                                      RESOURCE + "/" + rideId,
                                      parameters,
                                      true, true,
                                      CMD_GET_SPECIFIC_RIDE, requestListener);
   }

   /**
    * Requests the current Ride
    *
    * @param listener Response listener
    */

   public boolean getCurrentRide(final Listener listener)
   {
      LogService.d(TAG, "getCurrentRide");

      LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();

      // Returns what HootexRequest.get reports about starting the request; the ride arrives later
      // through the listener.
      return HootexRequest.get(null,
                               RESOURCE,
                               parameters,
                               true, true,
                               CMD_GET_CURRENT_RIDE, new HootexRequest.Listener()
                               {
                                  @Override
                                  public void onSuccess(int command, String responseBodyAsString)
                                  {
                                     Ride response = null;

                                     // An empty body means there is no current ride: the listener
                                     // gets onRideRequestDone with a null Ride rather than an
                                     // error.
                                     if (!TextUtils.isEmpty(responseBodyAsString))
                                     {
                                        try
                                        {
                                           response = new Ride(new JSONObject(responseBodyAsString));
                                        }
                                        catch (Exception e)
                                        {
                                           this.onFailure(CMD_GET_CURRENT_RIDE, 200, responseBodyAsString);
                                           return;
                                        }
                                     }

                                     if (listener != null)
                                     {
                                        listener.onRideRequestDone(CMD_GET_CURRENT_RIDE, response);
                                     }

                                  }

                                  @Override
                                  public void onFailure(int hootCode, int statusCode, String responseBodyAsString)
                                  {
                                     if (listener != null)
                                     {
                                        listener.onRideRequestError(CMD_GET_CURRENT_RIDE, statusCode, responseBodyAsString);
                                     }
                                  }
                               });
   }

   /**
    * Same as the full overload but with no payment type.
    */
   public boolean postNewRide(Ride ride, String notes, PaymentMethod paymentMethod,
         String requestedDriverXid, String promotionCode, final Listener listener)
   {

      // -1 leaves the payment type unset
      return postNewRide(ride, notes, -1, paymentMethod, requestedDriverXid, promotionCode, listener);
   }

   /**
    * Serializes the ride with Ride.toJSON, adds request-only fields and posts it to rides; any
    * exception thrown while building the body, such as a missing passenger object, makes it return
    * false without sending.
    */
   public boolean postNewRide(Ride ride, String notes, int paymentType, PaymentMethod paymentMethod,
         String requestedDriverXid, String promotionCode, final Listener listener)
   {
      LogService.d(TAG, "postNewRide");
      // A null ride returns false before anything is built.
      if (ride == null)
      {
         return false;
      }

      // The slider flag decides below whether guaranteedTipAmount is sent as cents or as a
      // percent; without a guaranteedTip object it is percent.
      boolean useGuaranteeTip = false;

      if (ride.guaranteedTip != null)
      {
         useGuaranteeTip = ride.guaranteedTip.showGuaranteedSlider();
      }

      JSONObject rideJson;
      try
      {
         rideJson = ride.toJSON();

         // A requested driver takes precedence: when requestedDriverXid is non-empty the promotion
         // code is not sent at all.
         if (!TextUtils.isEmpty(requestedDriverXid))
         {
            rideJson.put("requested_driver_xid", requestedDriverXid);
         }
         else if (!TextUtils.isEmpty(promotionCode))
         {
            rideJson.put("requested_promotion_code", promotionCode);
         }

         // In org.json, putting a null value removes the key, so null notes are simply absent from
         // the body.
         rideJson.put("notes", notes);
         rideJson.put("delay_payment", ride.delayPayment);

         if (paymentType != -1)
         {
            rideJson.put("payment_type", paymentType);
         }

         JSONObject tipDetails = new JSONObject();
         // Cents mode multiplies by 100, e.g. an amount of 5 is sent as 500 with type cents, while
         // percent mode sends 5 unchanged with type percent.
         if (useGuaranteeTip)
         {
            tipDetails.put("type", "cents");
            tipDetails.put("amount", (ride.guaranteedTipAmount) * 100);
         }
         else
         {
            tipDetails.put("type", "percent");
            tipDetails.put("amount", ride.guaranteedTipAmount);
         }

         // Without a positive tip amount the tip details are left out
         if (ride.guaranteedTipAmount > 0)
         {
            rideJson.put("guaranteed_tip_details", tipDetails);
         }
         else
         {
            // Putting null removes any guaranteed_tip_details key that toJSON may have written.
            rideJson.put("guaranteed_tip_details", null);
         }

         // Set hailFor
         rideJson.put("hail_for", ride.hailFor > 0 ? ride.hailFor : null);

         //Add Android specific tags
         JSONObject passengerObject = rideJson.getJSONObject("passenger");
         // Relies on getJSONObject above, which throws when toJSON produced no passenger object,
         // sending the method to its catch and a false return.
         passengerObject.put("device_type", "android");

         // Only the token of the payment method is sent; with no payment method no
         // payment_instrument key is added.
         if (paymentMethod != null)
         {
            JSONObject paymentInstrumentObject = new JSONObject();
            paymentInstrumentObject.put("token", paymentMethod.token);
            rideJson.put("payment_instrument", paymentInstrumentObject);
         }

         // Service availabilities: default ones for immediate rides, advance booking ones for scheduled rides
         JSONObject requirementsObject = new JSONObject();
         // requirements is always sent, even when no availability matches and the ID array stays
         // empty.
         rideJson.put("requirements", requirementsObject);

         JSONArray serviceIds = new JSONArray();
         requirementsObject.put("service_availability_ids", serviceIds);

         // A ride counts as scheduled only with both a drop-off location and a positive
         // pick_up_at; e.g. a drop-off with pick_up_at 0 is treated as immediate.
         boolean isScheduledRide = (ride.drop_off_location != null) &&
                                   (ride.pick_up_at > 0);


         // Without an application context or availability list the ID array stays empty.
         if ((App.applicationContext != null) && (App.applicationContext.service_availabilities != null))
         {
            for (ApplicationContext.ServiceAvailability serviceAvailability : App.applicationContext.service_availabilities)
            {
               // An availability flagged both default and advance booking is included for either
               // ride type, and one flagged neither is never included.
               if (!isScheduledRide && serviceAvailability.is_default)
               {
                  serviceIds.put(serviceAvailability.id);
               }
               else if (isScheduledRide && serviceAvailability.advance_booking)
               {
                  serviceIds.put(serviceAvailability.id);
               }

            }
         }
         // For experience vehicle types the experience ID is attached only when the application
         // context reports an available experience.
         if ((ride.vehicle_filter != null) && ride.vehicle_filter.vehicle_type.isExperience())
         {
            ApplicationContext.Experience availableExperience = App.applicationContext.getAvailableExperience();
            if (availableExperience != null && availableExperience.isAvailable())
            {
               rideJson.put("experience_id", availableExperience.id);
            }
         }
      }
      catch (Exception e)
      {
         return false;
      }

      HootexRequest.Listener requestListener = new HootexRequest.Listener()
      {
         @Override
         public void onSuccess(int command, String responseBodyAsString)
         {
            Ride response = null;
            try
            {
               response = new Ride(new JSONObject(responseBodyAsString));
            }
            catch (Exception e)
            {
               onFailure(CMD_POST_NEW_RIDE, 200, responseBodyAsString);
               return;
            }

            if (listener != null)
            {
               listener.onRideRequestDone(CMD_POST_NEW_RIDE, response);
            }

         }

         @Override
         public void onFailure(int hootCode, int statusCode, String responseBodyAsString)
         {
            if (listener != null)
            {
               listener.onRideRequestError(CMD_POST_NEW_RIDE, statusCode, responseBodyAsString);
            }
         }
      };

      // Returns HootexRequest.post's result; the created Ride comes back through
      // onRideRequestDone.
      return HootexRequest.post(null, RESOURCE, rideJson, true, true, CMD_POST_NEW_RIDE, requestListener);

   }




   /**
    * Requests Creation of a new split fare  ride.
    *
    * @param ownerEmail the email address of the passenger who initiates this split fare
    * @param paymentMethod the payment token to use on the ride.
    * @param latitude the latitude of the passenger
    * @param longitude the longitude of the passenger
    * @return true if request was initiated, false if it wasn't
    */
  public boolean postSplitRide(String ownerEmail, PaymentMethod paymentMethod,
             double latitude, double longitude, final Listener listener)
   {
      LogService.d(TAG, "postSplitRide");

      JSONObject splitJson;

      try
      {
         splitJson = new JSONObject();

         splitJson.put("ride_owner_email", ownerEmail);
         // A null paymentMethod throws here and is caught below, so the method returns false
         // without sending.
         splitJson.put("payment_instrument_token", paymentMethod.token);
         splitJson.put("latitude", latitude);
         splitJson.put("longitude", longitude);
      }
      catch (Exception e)
      {
         return false;
      }

      // The result is logged and passed to the listener. Success carries no Ride.
      HootexRequest.Listener requestListener = new HootexRequest.Listener()
      {
         @Override
         public void onSuccess(int command, String responseBodyAsString)
         {
            // The body is only logged; the listener gets a null Ride.
            LogService.d(TAG, "post split ride onSuccess:" + responseBodyAsString);
            if (listener != null)
            {
               listener.onRideRequestDone(CMD_POST_SPLIT_RIDE, null);
            }
         }

         @Override
         public void onFailure(int hootCode, int statusCode, String responseBodyAsString)
         {
            LogService.d(TAG, "post split ride onFailure:" + responseBodyAsString);
            if (listener != null)
            {
               listener.onRideRequestError(CMD_POST_SPLIT_RIDE, statusCode, responseBodyAsString);
            }
         }
      };

      // Posts to split_fare rather than to the rides resource.
      return HootexRequest.post(null, "split_fare", splitJson, true, true, CMD_POST_SPLIT_RIDE, requestListener);
   }

   /**
    * Updates the status of an existing split fare.
    *
    * @param splitFareId   the split fare to update
    * @param status        the new status
    *
    * @return true if request was initiated, false if it wasn't
    */

   public static boolean putSplitFare(String splitFareId, String status)
   {
      LogService.d(TAG, "putRideGratuityUpdate");

      // Static and without a listener: callers learn only what HootexRequest.put returns, and the
      // server's answer is only logged.
      JSONObject splitFareJson;

      try
      {
         splitFareJson = new JSONObject();
         splitFareJson.put("status", status);
      }
      catch (Exception e)
      {
         return false;
      }

      HootexRequest.Listener requestListener = new HootexRequest.Listener()
      {
         @Override
         public void onSuccess(int command, String responseBodyAsString)
         {
            LogService.d(TAG, "put split ride onSuccess:" + responseBodyAsString);
         }

         @Override
         public void onFailure(int hootCode, int statusCode, String responseBodyAsString)
         {
            LogService.d(TAG, "put split ride onFailure:" + responseBodyAsString);
         }
      };

      // The split fare is addressed by path, e.g. ID 42 gives split_fare/42.
      return HootexRequest.put(null, "split_fare/" + splitFareId, splitFareJson, true, true, CMD_PUT_SPLIT_RIDE, requestListener);
   }

   /**
    * Updates the gratuity on the server's ride object.
    *
    * @param gratuity the new gratuity
    * @return true if request was initiated, false if it wasn't
    */

   public boolean putRideGratuityUpdate(String xid, Ride.Gratuity gratuity, final Listener listener)
   {
      LogService.d(TAG, "putRideGratuityUpdate");

      // A null or empty xid or a null gratuity returns false before anything is sent.
      if ((TextUtils.isEmpty(xid) || (gratuity == null)))
      {
         return false;
      }

      JSONObject rideJsonUpdate;

      try
      {
         rideJsonUpdate = new JSONObject();
         // The body holds only the gratuity; a JSONException from Gratuity.toJSON returns false.
         rideJsonUpdate.put("gratuity", gratuity.toJSON());
      }
      catch (JSONException e)
      {
         return false;
      }

      HootexRequest.Listener requestListener = new HootexRequest.Listener()
      {
         @Override
         public void onSuccess(int command, String responseBodyAsString)
         {
            Ride response = null;
            try
            {
               response = new Ride(new JSONObject(responseBodyAsString));
            }
            catch (Exception e)
            {
               this.onFailure(CMD_PUT_RIDE_UPDATE, 200, responseBodyAsString);
               return;
            }

            if (listener != null)
            {
               listener.onRideRequestDone(CMD_PUT_RIDE_UPDATE, response);
            }
         }

         @Override
         public void onFailure(int hootCode, int statusCode, String responseBodyAsString)
         {
            if (listener != null)
            {
               listener.onRideRequestError(CMD_PUT_RIDE_UPDATE, statusCode, responseBodyAsString);
            }
         }
      };

      return HootexRequest.put(null, RESOURCE + "/" + xid, rideJsonUpdate, true, true, CMD_PUT_RIDE_UPDATE, requestListener);
   }

   /**
    * Updates the payment method on the server's ride object.
    *
    * @param paymentMethod the new payment method
    * @return true if request was initiated, false if it wasn't
    */

   public boolean putRidePaymentMethodUpdate(String xid, PaymentMethod paymentMethod, final Listener listener)
   {
      // A null payment method returns false; otherwise only its token is passed on to the token
      // overload.
      if (paymentMethod == null)
      {
         return false;
      }

      return putRidePaymentMethodUpdate(xid, paymentMethod.token, listener);
   }


   /*
    * Updates the payment instrument on the server's ride object.
    *
    * @param paymentMethodToken payment instrument token
    * @return true if request was initiated, false if it wasn't
    */

   public boolean putRidePaymentMethodUpdate(String xid, String paymentMethodToken, final Listener listener)
   {
      LogService.d(TAG, "putRidePaymentMethodUpdate");

      // A null or empty xid returns false without sending.
      if (TextUtils.isEmpty(xid))
      {
         return false;
      }

      JSONObject rideJsonUpdate;

      try
      {
         rideJsonUpdate = new JSONObject();
         JSONObject paymentInstrument = new JSONObject();
         paymentInstrument.put("token", paymentMethodToken);
         // The body holds only payment_instrument with the token, the same shape postNewRide uses.
         rideJsonUpdate.put("payment_instrument", paymentInstrument);

      }
      catch (JSONException e)
      {
         return false;
      }

      HootexRequest.Listener requestListener = new HootexRequest.Listener()
      {
         @Override
         public void onSuccess(int command, String responseBodyAsString)
         {
            Ride response = null;
            try
            {
               response = new Ride(new JSONObject(responseBodyAsString));
            }
            catch (Exception e)
            {
               this.onFailure(CMD_PUT_RIDE_UPDATE, 200, responseBodyAsString);
               return;
            }

            if (listener != null)
            {
               listener.onRideRequestDone(CMD_PUT_RIDE_UPDATE, response);
            }
         }

         @Override
         public void onFailure(int hootCode, int statusCode, String responseBodyAsString)
         {
            if (listener != null)
            {
               listener.onRideRequestError(CMD_PUT_RIDE_UPDATE, statusCode, responseBodyAsString);
            }
         }
      };

      return HootexRequest.put(null, RESOURCE + "/" + xid, rideJsonUpdate, true, true, CMD_PUT_RIDE_UPDATE, requestListener);
   }

   /*
    * Updates the status of the server's ride object
    *
    * @param rideId ride id you want to update
    * @param status the new ride status
    * @param cancellationReason reason for canceling
    * @param cancellationReasonText human readable cancellationReason Text
    * @return true if request was initiated, false if it wasn't
    */
   public boolean putRideUpdate(String rideId, String status, String cancellationReason, String cancellationReasonText, final Listener listener)
   {
      // Passes -1 for both coordinates so no location is sent.
      return putRideUpdate(rideId, status, cancellationReason, cancellationReasonText, -1, -1, listener);
   }

   public boolean putRideUpdate(String rideId, String status, String cancellationReason, String cancellationReasonText,
          double latitude, double longitude, final Listener listener)
   {
      LogService.d(TAG, "putRideUpdate");

      // A null or empty ID or status returns false.
      if (TextUtils.isEmpty(rideId) || TextUtils.isEmpty(status))
      {
         return false;
      }

      // Only these six statuses are accepted; any other string, including one differing only in
      // case, returns false without a request.
      if (!status.equals("hailing") &&
          !status.equals("failed") &&
          !status.equals("hail_accepted") &&
          !status.equals("completed") &&
          !status.equals("processing_payment") &&
          !status.equals("canceled"))
      {
         return false;
      }

      JSONObject rideJsonUpdate;

      try
      {
         rideJsonUpdate = new JSONObject();
         rideJsonUpdate.put("status", status);

         // Each cancellation field is added only when non-null, so a plain status change sends
         // just status.
         if (cancellationReason != null)
         {
            rideJsonUpdate.put("cancellation_reason", cancellationReason);
         }
         if (cancellationReasonText != null)
         {
            rideJsonUpdate.put("cancellation_reason_text", cancellationReasonText);
         }

         // -1 marks a missing coordinate and both must differ from it for either to be sent:
         // (40.7, -74.0) sends both, while the short overload's (-1, -1) sends neither.
         if ((latitude != -1) && (longitude != -1))
         {
            rideJsonUpdate.put("latitude", latitude);
            rideJsonUpdate.put("longitude", longitude);
         }
      }
      catch (JSONException e)
      {
         return false;
      }

      HootexRequest.Listener requestListener = new HootexRequest.Listener()
      {
         @Override
         public void onSuccess(int command, String responseBodyAsString)
         {
            Ride response = null;
            try
            {
               response = new Ride(new JSONObject(responseBodyAsString));
            }
            catch (Exception e)
            {
               this.onFailure(CMD_PUT_RIDE_UPDATE, 200, responseBodyAsString);
               return;
            }

            if (listener != null)
            {
               listener.onRideRequestDone(CMD_PUT_RIDE_UPDATE, response);
            }
         }

         @Override
         public void onFailure(int hootCode, int statusCode, String responseBodyAsString)
         {
            if (listener != null)
            {
               listener.onRideRequestError(CMD_PUT_RIDE_UPDATE, statusCode, responseBodyAsString);
            }
         }
      };

      // PUTs the partial body to rides/ plus the ID; the Ride parsed from the reply is passed to
      // onRideRequestDone.
      return HootexRequest.put(null, RESOURCE + "/" + rideId, rideJsonUpdate, true, true, CMD_PUT_RIDE_UPDATE, requestListener);
   }


}
