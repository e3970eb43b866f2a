/*
 * Queries the server for driver positions around a coordinate and hands the parsed SearchResult
 * list, plus an ETA value, to a Search.Listener. The getAvailableDrivers overloads fill in
 * defaults and funnel into one method that builds the query map, while getNearestDriver builds its
 * own fixed query against a separate resource. Both read a drivers array from the reply and route
 * any parse failure to the error callback with status 200 and the raw body. Instances come from a
 * lazily created singleton that tests can replace.
 */
package com.rensato.net;

import com.rensato.hootex.HootexRequest;
import com.rensato.impl.BuildConfig;
import com.rensato.impl.LogService;
import com.rensato.models.SearchResult;
import com.rensato.models.VehicleType;

import java.util.LinkedHashMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class Search
{

   private static final String TAG = "Search";

   private static final String RESOURCE = "search";
   /**
    * Path used by getNearestDriver.
    */
   private static final String RESOURCE_NEAREST = "nearest";
   /**
    * Path used by every getAvailableDrivers overload.
    */
   private static final String RESOURCE_DRIVER_LOCATIONS = "driverlocations";

   /**
    * Values for the filter query parameter; the short getAvailableDrivers overloads send available
    * and getNearestDriver always sends occupied.
    */
   public static final String FILTER_AVAILABLE = "available";
   public static final String FILTER_OCCUPIED = "occupied";
   public static final String FILTER_HAILABLE = "hailable";
   public static final String FILTER_ALL = "all";

   /**
    * eta is always -1 from getNearestDriver; from getAvailableDrivers it is the reply's eta, or 0
    * when the reply has none.
    */
   public static interface Listener
   {
      /**
       * When the request for drivers is done
       *
       * @param drivers	A List of the drivers results
       */
      public void onSearchRequestDone(Vector<SearchResult> drivers, int eta);
      /**
       * error is the status code, or 200 when the reply could not be parsed; errorMessage is the
       * raw body.
       */
      public void onSearchRequestError(int error, String errorMessage);
   }

   /**
    * Shared instance returned by getInstance; replaced only through setInstanceForTesting.
    */
   private static Search instance = null;

   /**
    * Creates the instance on the first call and returns the same object afterward.
    */
   static public Search getInstance()
   {
      if (instance == null)
      {
         instance = new Search();
      }

      return instance;
   }

   /**
    * Outside test mode this throws IllegalStateException and keeps the current instance.
    */
   public static void setInstanceForTesting(Search search)
   {
      if (!BuildConfig.testMode)
      {
         throw new IllegalStateException();
      }

      instance = search;
   }



   /**
    * Sent with the request, passed into onSuccess as command and handed on to onFailure on parse
    * errors.
    */
   public static final int CMD_GET_AVAILABLE_DRIVERS = 1;

   /**
    * Requests available drivers in a specific location
    *
    * @param latitude		The latitude of the search point
    * @param longitude		The longitude of the search point
    *
    */

   public boolean getAvailableDrivers(double latitude, double longitude, final Listener listener)
   {
      // Defaults to the available filter, all vehicle types and a seat count of 0, which leaves
      // seatCount out of the query.
      return getAvailableDrivers(latitude, longitude, FILTER_AVAILABLE, VehicleType.VEHICLE_TYPE_ALL, 0, listener);
   }

   /**
    * Requests available drivers in a specific location using a specific VehicleType
    *
    * @param latitude		The latitude of the search point
    * @param longitude		The longitude of the search point
    * @param vehicleType    The type of vehicle
    */

   public boolean getAvailableDrivers(double latitude, double longitude, VehicleType vehicleType, final Listener listener)
   {
      return getAvailableDrivers(latitude, longitude, FILTER_AVAILABLE, vehicleType, 0, listener);
   }

   /**
    * Requests drivers in a specific location using a filter, a specific VehicleType and a seat count
    *
    * @param latitude		The latitude of the search point
    * @param longitude		The longitude of the search point
    * @param filter         The driver filter
    * @param vehicleType    The type of vehicle
    * @param seatCount      The seat count, ignored if not positive
    */

   public boolean getAvailableDrivers(double latitude, double longitude, String filter, VehicleType vehicleType, int seatCount, final Listener listener)
   {
      LogService.d(TAG, "getAvailableDrivers");

      // LinkedHashMap keeps insertion order, so the query lists vehicleType, seatCount, filter,
      // latitude and longitude in that order when all are present.
      LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();

      // VEHICLE_TYPE_ALL sends no vehicleType parameter; any other type sends its slug.
      if (VehicleType.VEHICLE_TYPE_ALL != vehicleType)
      {
         parameters.put("vehicleType", vehicleType.getSlug());
      }

      // E.g. 4 sends seatCount=4, while 0 or a negative count sends nothing.
      if (seatCount > 0)
      {
         parameters.put("seatCount", String.valueOf(seatCount));
      }

      parameters.put("filter", filter);

      // Coordinates go as Double.toString text, e.g. 40.7 becomes "40.7".
      parameters.put("latitude", Double.toString(latitude));
      parameters.put("longitude", Double.toString(longitude));

      boolean result =  HootexRequest.get(null,
                               RESOURCE_DRIVER_LOCATIONS,
                               parameters,
                               true, true,
                               CMD_GET_AVAILABLE_DRIVERS,
                               new HootexRequest.Listener()
                               {
                                  @Override
                                  public void onSuccess(int command, String responseBodyAsString)
                                  {
                                     Vector<SearchResult> response = new Vector<SearchResult>();
                                     // -1 lasts only until optInt runs; optInt yields 0 when eta
                                     // is missing or not numeric, so a successful reply delivers
                                     // the parsed value or 0.
                                     int eta = -1;
                                     try
                                     {
                                        JSONObject jsonObject = new JSONObject(responseBodyAsString);
                                        // A missing drivers array throws before eta is read and
                                        // turns the reply into an error.
                                        JSONArray searchResultJson = jsonObject.getJSONArray("drivers");
                                        eta = jsonObject.optInt("eta");

                                        for (int i = 0; i < searchResultJson.length(); i++)
                                        {
                                           // One malformed driver entry fails the whole reply, so
                                           // no partial list is delivered.
                                           SearchResult info = new SearchResult(searchResultJson.getJSONObject(i));
                                           response.add(info);
                                        }
                                     }
                                     catch (Exception e)
                                     {
                                        // Reuses the command it received rather than a constant.
                                        this.onFailure(command, 200, responseBodyAsString);
                                        return;
                                     }

                                     if (listener != null)
                                     {
                                        listener.onSearchRequestDone(response, eta);
                                     }
                                  }

                                  @Override
                                  public void onFailure(int hootCode, int statusCode, String responseBodyAsString)
                                  {
                                     if (listener != null)
                                     {
                                        listener.onSearchRequestError(statusCode, responseBodyAsString);
                                     }
                                  }
                               });

      return result;


   }


   public static final int CMD_GET_NEAREST_DRIVER = 2;

   /**
    * Requests the nearest occupied drivers to a specific location
    *
    * @param latitude		The latitude of the search point
    * @param longitude		The longitude of the search point
    */

   public boolean getNearestDriver(double latitude, double longitude, final Listener listener)
   {
      LogService.d(TAG, "getNearestDriver");

      LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();
      // Fixed query: by=location and the occupied filter are sent whatever the caller wants, with
      // only the coordinates varying.
      parameters.put("by", "location");
      parameters.put("filter", FILTER_OCCUPIED );
      parameters.put("latitude", Double.toString(latitude));
      parameters.put("longitude", Double.toString(longitude));

      // The only call in this class that passes false for both HootexRequest flags.
      return HootexRequest.get(null,
                               RESOURCE_NEAREST,
                               parameters,
                               false, false,
                               CMD_GET_NEAREST_DRIVER,
                               new HootexRequest.Listener()
                               {
                                  @Override
                                  public void onSuccess(int command, String responseBodyAsString)
                                  {
                                     Vector<SearchResult> response = new Vector<SearchResult>();
                                     try
                                     {
                                        JSONArray searchResultJson =	(new JSONObject(responseBodyAsString)).getJSONArray("drivers");

                                        for(int i=0;i<searchResultJson.length();i++)
                                        {
                                           // As above, one malformed entry turns the whole reply
                                           // into an error.
                                           SearchResult info = new SearchResult(searchResultJson.getJSONObject(i));

                                           response.add(info);
                                        }
                                     }
                                     catch (Exception e)
                                     {
                                        this.onFailure(command, 200, responseBodyAsString);
                                        return;
                                     }

                                     if (listener != null)
                                     {
                                        // No ETA is read from this reply, so -1 is always passed.
                                        listener.onSearchRequestDone(response, -1);
                                     }

                                  }

                                  @Override
                                  public void onFailure(int hootCode, int statusCode, String responseBodyAsString)
                                  {
                                     if (listener != null)
                                     {
                                        listener.onSearchRequestError(statusCode, responseBodyAsString);
                                     }
                                  }
                               });
   }


}
