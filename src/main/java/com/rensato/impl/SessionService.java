/*
 * Holds the one in-memory copy of the passenger's current ride, with its pickup and dropoff
 * places, payment method, gratuity and pickup estimate, and reports each ride state change to an
 * ActivityController. Rides arrive from createNewRide posting a request, from push messages routed
 * through onGCMRideMessage, and from server fetches in recoverState and the poll loop. Server
 * rides from these paths usually pass through rideUpdated, which normalizes the ride, records its
 * previous state and calls stateChange only when the status differs; request failures set a failed
 * ride and call stateChange directly. Polling runs as a Handler message gated by activePoll:
 * startPoll arms it, each active poll response reschedules it, and cancelPoll or a terminal state
 * in stateChange stops it. The ride ID is persisted through Rides, so a new instance can resume
 * polling or recover the ride.
 */
package com.rensato.impl;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.rensato.activity.BaseActivity;
import com.rensato.activity.BaseFragmentActivity;
import com.rensato.activity.HailInProgressActivity;
import com.rensato.activity.PickupLocationActivity;
import com.rensato.activity.SplashActivity;
import com.rensato.models.CancellationContract;
import com.rensato.models.Fare;
import com.rensato.models.GuaranteedTip;
import com.rensato.models.Invoice;
import com.rensato.models.Passenger;
import com.rensato.models.PaymentMethod;
import com.rensato.models.Penalty;
import com.rensato.models.Place;
import com.rensato.models.Ride;
import com.rensato.models.PaymentType;
import com.rensato.models.VehicleType;
import com.rensato.net.PaymentMethods;
import com.rensato.net.Rides;
import com.rensato.utils.CurrencyUtils;
import com.alrolix.FlywheelService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionService {

  private static final String TAG = "SessionService";
  /**
   * Push message types are compared with equals in onGCMRideMessage; a type not listed here runs
   * the ride and gratuity setup and is then ignored.
   */
  private static final String GCM_MESSAGE_TYPE_PURCHASE_FAIL = "purchase_fail";
  private static final String GCM_MESSAGE_TYPE_RIDE_FAIL = "ride_fail";
  private static final String GCM_MESSAGE_TYPE_RECORD_PURCHASE = "record_purchase";
  public static final String GCM_MESSAGE_TYPE_STATUS_UPDATE = "status_update";
  private static final String GCM_MESSAGE_TYPE_UPDATE_LOCATION = "update_location";
  private static final String GCM_MESSAGE_TYPE_PASSENGER_DID_NOT_SHOW = "passenger_did_not_show";
  private static final String GCM_MESSAGE_TYPE_SPLIT_FARE_REQUEST = "split_fare_request";
  private static final String GCM_MESSAGE_TYPE_SPLIT_FARE_RESULT = "split_fare_result";

  /**
   * Delay between polls in milliseconds: 15 s while the ride is booked, and 5 s for every other
   * active state and after a poll error.
   */
  private static final int BOOKED_POLL_TIME = 15000;
  private static final int GCM_POLL_TIME = 5000;
  /**
   * Sentinel returned by getMinutesUntilPickup when the estimate belongs to another ride or falls
   * outside the accepted window.
   */
  public static final int UNKNOWN_ETA = -999;
  private static final int MSG_POLL = 1;
  /**
   * Static, so it outlives one instance; it only carries MSG_POLL, and removing that message code
   * is how a queued poll is cancelled or replaced.
   */
  private static Handler handler;

  private static SessionService instance;
  private boolean mAutoStartRideNow;

  /**
   * Set when a status change lands in rehailing; the next status change into hail accepted
   * triggers one driverUpdate and clears it.
   */
  private boolean needUpdateDriverInfo = false;
  /**
   * Replaced by the ride's own gratuity, or by a 20 percent default, each time a ride is adopted
   * through setRideState.
   */
  public Ride.Gratuity gratuity = null;
  private CancellationContract cancellationContract = null;

  private Place pickupPlace;
  private Place dropoffPlace;
  private Ride mRide;
  private PaymentMethod mPaymentMethod;

  /**
   * Epoch seconds of the expected pickup; it only counts while estimatedPickupTimeRideID equals
   * the current ride's id.
   */
  private long estimatedPickupTime;
  String estimatedPickupTimeRideID;

  /**
   * Gate for the whole poll loop: handleMessage, poll and both poll callbacks check it, so
   * clearing it also makes in-flight responses be dropped.
   */
  private boolean activePoll = false;

  private ActivityController activityController;

  private SessionService() {
    LogService.d(TAG, "SessionService");

    // The no-argument Handler binds to the calling thread's Looper, so the first getInstance call
    // must come from a thread that has one.
    handler = new Handler() {

      @Override
      public void handleMessage(Message msg) {
        if (msg.what == MSG_POLL) {
          if (activePoll) {
            poll();
          }
        }
      }

    };
    activityController = new ActivityController(this, null);
  }

  /**
   * Builds the instance lazily. On that first build, if neither the splash nor the pickup screen
   * exists and a ride ID is saved, polling resumes at once so the restarted process picks up the
   * live ride.
   */
  public static SessionService getInstance() {
    if (instance == null) {
      LogService.d(TAG, "new instance created!");
      instance = new SessionService();
      if (instance.appKilledByOS() && !TextUtils.isEmpty(Rides.getRideID())) {
        LogService.d(TAG, "app killed by OS with a live ride");
        instance.activePoll = true;
        instance.startPoll();
      }
    }
    return instance;
  }

  /**
   * Stops polling before dropping the instance, because a queued MSG_POLL would otherwise still
   * call poll on the discarded object.
   */
  public static void destroy() {
    if (instance != null) {
      LogService
          .d(TAG, "destroy");
      instance.cancelPoll();
      instance = null;
    }
  }

  public ActivityController getActivityController() {
    return activityController;
  }

  // /////////////////////
  // SAVE PICKUP AND DROPOFF LOCATIONS
  // /////////////////////

  public void setLastPickupInfo(Place place) {
    pickupPlace = new Place(place);
  }

  /**
   * Null clears the saved dropoff instead of being passed to the Place constructor.
   */
  public void setLastDropoffInfo(Place place) {
    if (place == null) {
      dropoffPlace = null;
    } else {
      dropoffPlace = new Place(place);
    }
  }

  public Place getLastPickupInfo() {
    return pickupPlace;
  }

  public Place getLastDropoffInfo() {
    return dropoffPlace;
  }

  public int getHailStateForTesting() {
    return mRide.hail.getStateId();
  }

  // /////////////////////
  // RIDE RELATED ACTIONS
  // /////////////////////

  public Ride getRide() {
    return mRide;
  }

  /**
   * Falls back to the default method without storing it, so the choice stays unset until
   * setRidePaymentMethod or createNewRide records one.
   */
  public PaymentMethod getRidePaymentMethod() {
    if (mPaymentMethod == null) {
      return PaymentMethods.getDefaultPaymentMethod();
    }

    return mPaymentMethod;
  }

  /**
   * Returns the value it just assigned.
   */
  public PaymentMethod setRidePaymentMethod(PaymentMethod method) {
    return mPaymentMethod = method;
  }

  public void setRideAndStateForTesting(Ride ride, String rideStatus) {
    setRideAndStateForTesting(ride, rideStatus, null);
  }

  /**
   * Only usable in test mode; otherwise it throws before touching any state. The two-argument
   * overload sets the hail status to null.
   */
  public void setRideAndStateForTesting(Ride ride, String rideStatus, String hailStatus) {
    if (!BuildConfig.testMode) {
      throw new IllegalStateException();
    }
    mRide = ride;
    if (mRide != null) {
      mRide.status = rideStatus;
      gratuity = mRide.gratuity;

      if (ride.hail != null) {
        ride.hail.status = hailStatus;
      }
    }
  }

  /**
   * In test mode the stored contract is returned as it is; otherwise only when its ride_id matches
   * the current ride, so a contract left from an earlier ride yields null.
   */
  public CancellationContract getCancellationContract() {
    if (BuildConfig.testMode) {
      return cancellationContract;
    } else if (mRide != null && cancellationContract != null
        && cancellationContract.ride_id.equals(mRide.id)) {
      return cancellationContract;
    } else {
      return null;
    }
  }

  public void setCancellationContract(CancellationContract contract) {
    this.cancellationContract = contract;
  }

  /**
   * Called from setRideState with the hail's estimate; the ride ID ties the estimate to one ride
   * so getMinutesUntilPickup ignores it for any other.
   */
  public void setEstimatedPickupTime(long estimatedPickupTime, String rideID) {
    this.estimatedPickupTime = estimatedPickupTime;
    this.estimatedPickupTimeRideID = rideID;
  }

  /**
   * Returns UNKNOWN_ETA unless the stored estimate belongs to the current ride, otherwise a whole
   * number of minutes.
   */
  public int getMinutesUntilPickup() {
    String id = estimatedPickupTimeRideID;
    Ride ride = mRide;
    if (id == null || ride == null || !id.equals(ride.id)) {
      return UNKNOWN_ETA;
    }

    // estimatedPickupTime is in seconds; rounded to the nearest minute
    long minutesUntilPickup = (estimatedPickupTime - (System.currentTimeMillis() / 1000) + 30) / 60;
    // Every value below 2 is reported as 1. Example: pickup 290 s away gives (290+30)/60 = 5; 50 s
    // away gives 80/60 = 1; 200 s past gives -170/60 = -2 because Java division truncates toward
    // zero, still reported as 1; 250 s past gives -3 and 7300 s ahead gives 122, both UNKNOWN_ETA.
    if (minutesUntilPickup > 120 || minutesUntilPickup < -2) {
      return UNKNOWN_ETA;
    } else if (minutesUntilPickup < 2) {
      return 1;
    } else {
      return (int) minutesUntilPickup;
    }
  }

  /**
   * Also clears the chosen payment method.
   */
  public void clearRide() {
    clearRide(true);
  }

  /**
   * Stops polling first so no queued poll runs and late responses are discarded, then drops the
   * ride, places, saved ride ID and notifications; pass false to keep the payment method.
   */
  public void clearRide(boolean clearPaymentMethod) {
    LogService.d(TAG, "clearRide clearPaymentMethod:" + clearPaymentMethod);
    cancelPoll();

    mRide = null;
    pickupPlace = null;
    dropoffPlace = null;
    if (clearPaymentMethod) {
      mPaymentMethod = null;
    }
    Rides.clearRideID();
    needUpdateDriverInfo = false;
    Notifications.clear();
  }

  public void recoverState(final boolean autoLogin) {
    recoverState(autoLogin, false);
  }

  /**
   * Asks the server for the saved ride when a ride ID is stored, otherwise for the passenger's
   * current ride, and hands the result to doRecoverState. A request error always resets to the
   * no-ride state, whatever autoLogin is.
   */
  public void recoverState(final boolean autoLogin, final boolean existingOpenRide) {
    LogService.d(TAG, "recoverState");
    Rides.Listener rideStatusListener = new Rides.Listener() {

      @Override
      public void onRideRequestError(int requestCode, int responseCode, String responseString) {
        AnalyticsService.trackErrorEvent("session_service_recover_ride", TAG, responseString);
        rideRestoreNoRide();
      }

      @Override
      public void onRideRequestDone(int requestCode, Ride ride) {
        AnalyticsService.trackEvent("session_service_recover_ride", "SessionService");
        doRecoverState(autoLogin, existingOpenRide, ride);
      }
    };
    final String rideID = Rides.getRideID();

    if (rideID != null) {
      LogService.d(TAG, "recoverState rideID: " + rideID);
      Rides.getInstance().getSpecificRide(rideID, rideStatusListener);
    } else {
      Rides.getInstance().getCurrentRide(rideStatusListener);
    }
  }

  /**
   * With no ride, state is reset only when autoLogin is true. With a ride, it is saved and merged,
   * and polling starts unless the ride is inside the scheduled-ride countdown window.
   */
  public void doRecoverState(boolean autoLogin, boolean existingOpenRide, Ride ride) {

    LogService.d(TAG, "doRecoverState: autoLogin:" + autoLogin + " existingOpenRide:" + existingOpenRide + "\nRide:" + ride);
    if (ride != null) {

      // Reached with existingOpenRide true from createNewRide's existing_open_ride error: a
      // scheduled open ride is not adopted, and the local ride is marked failed with reason
      // existing_booked_ride.
      if (existingOpenRide && ride.isScheduledRide()) {
        LogService.d(TAG, "failed to create a new ride due to existing open scheduled ride");

        if (mRide == null) {
          mRide = new Ride();
        }
        mRide.status = "failed";
        mRide.previousState = "hailing";
        mRide.failure_reason = "existing_booked_ride";
        // Title and message are cleared, so no text is left from an earlier failure.
        mRide.user_presentable_title = null;
        mRide.user_presentable_message = null;
        stateChange(mRide);
      } else {
        Rides.saveRideID(ride.id);
        rideUpdated(ride);

        if (!ride.isInsideDriverAssignedWindow(App.applicationContext.scheduledRideCountdownWindow()))
          startPoll();
      }

    } else {
      if (autoLogin) {
        rideRestoreNoRide();
      }
    }
  }

  public void launchAppWithoutUser() {
    LogService.d(TAG, "launchAppWithoutUser");
    rideRestoreNoRide();
  }

  /**
   * Adopts a scheduled ride and polls at once instead of waiting for the first delay; poll then
   * reschedules itself while the ride stays active. Without a ride id no request is made.
   */
  public void scheduledRidePoll(Ride ride) {
    LogService.d(TAG, "scheduled ride poll");
    cancelPoll();

    mRide = ride;
    activePoll = true;
    if (mRide != null && mRide.id != null) {
      Rides.saveRideID(mRide.id);

      if (mRide.gratuity != null) {
        gratuity = mRide.gratuity;
      } else {
        gratuity = new Ride.Gratuity("percent", "", 20);
      }
      poll();
    }
  }

  /**
   * Merges a server ride into session state: it normalizes the ride, refreshes the saved places,
   * replaces mRide, derives previousState from the old ride and notifies the controller only when
   * the status changed. Null is ignored.
   */
  public void rideUpdated(Ride ride) {
    if (ride == null) {
      LogService.d(TAG, "rideUpdated: null");
      return;
    } else {

      // Snapshot taken before setRideState replaces mRide; it is read afterwards for the previous
      // state and the carried-over fields.
      Ride oldRide = new Ride(mRide);
      LogService.d(TAG, "rideUpdated: " + ride.status + " oldRideState: " + oldRide.status);

      sanityCheck(ride);
      // A place is only overwritten when the ride carries that location, so a ride without a
      // dropoff keeps the saved one.
      if (ride.pick_up_location != null) {
        Place place = new Place();
        place.address = ride.pick_up_location.address_1;
        place.city = ride.pick_up_location.city;
        place.state = ride.pick_up_location.state;
        place.country = ride.pick_up_location.country;
        place.lat = ride.pick_up_location.latitude;
        place.lng = ride.pick_up_location.longitude;
        place.formattedAddress = ride.pick_up_formatted_address;
        pickupPlace = place;
      }
      if (ride.drop_off_location != null) {
        Place place = new Place();
        place.address = ride.drop_off_location.address_1;
        place.city = ride.drop_off_location.city;
        place.state = ride.drop_off_location.state;
        place.country = ride.drop_off_location.country;
        place.lat = ride.drop_off_location.latitude;
        place.lng = ride.drop_off_location.longitude;
        place.formattedAddress = ride.drop_off_formatted_address;
        dropoffPlace = place;
      }

      setRideState(ride);

      // Example: an old ride with a trip in progress records passenger_on_board whatever its exact
      // status, an old ride with no status records unknown, and any other status is copied as it
      // is.
      if (oldRide.status == null) {
        mRide.previousState = "unknown";
      } else if (oldRide.isTripInProgress()) {
        mRide.previousState = "passenger_on_board";
      } else {
        mRide.previousState = oldRide.status;
      }
      // Kept from the old ride instead of taken from the incoming one, so these values persist
      // across server updates.
      mRide.guaranteedTip = oldRide.guaranteedTip;
      mRide.driverCanceled = oldRide.driverCanceled;

      // A change into rehailing marks the driver as having cancelled and defers the driver refresh
      // until a later update arrives in hail accepted.
      if (!mRide.hasSameStatus(oldRide)) {
        if (mRide.isRehailing()) {
          mRide.driverCanceled = true;
          needUpdateDriverInfo = true;
        }
        stateChange(mRide);
        if (needUpdateDriverInfo && mRide.isHailAccepted()) {
          activityController.driverUpdate(mRide);
          needUpdateDriverInfo = false;
        }
      }
    }
  }

  /**
   * Immediate ride: no dropoff, pickup time 0 and no listener.
   */
  public boolean createNewRide(Place pickupPlace, String notes,
      GuaranteedTip guaranteedTip, boolean useGuaranteedTip, int hailTarget,
      VehicleType vehicleType, Fare fare, boolean useFare) {
    return createNewRide(pickupPlace, null, Long.valueOf(0), notes, guaranteedTip, useGuaranteedTip, hailTarget,
        vehicleType, fare, useFare, null);
  }

  public boolean createNewRide(Place pickupPlace, Place finalDropoffPlace, Long pickupDate,
      String notes, GuaranteedTip guaranteedTip, boolean useGuaranteedTip, int hailTarget,
      VehicleType vehicleType, Fare fare, boolean useFare, CreateRideListener listener) {
    return createNewRide(pickupPlace, finalDropoffPlace, pickupDate, notes, guaranteedTip, useGuaranteedTip,
        hailTarget, vehicleType, fare, useFare, listener, null, null);
  }

  /**
   * Creates a new ride or a booked ride. A new ride is created when the pickup time is passed in as 0
   */
  public boolean createNewRide(Place pickupPlace, Place dropoffPlace, Long pickupTime,
      String notes, GuaranteedTip guaranteedTip, boolean useGuaranteedTip, int hailTarget,
      VehicleType vehicleType, Fare fare, boolean useFare, final CreateRideListener listener, String requestedDriverXid,
      String cabActivationCode) {
    boolean inCabActivation = false;
    FlywheelService fc = FlywheelService.getInstance();
    // Returns false only when not fully logged in; every later outcome, success or failure,
    // arrives through the request listener.
    if (fc == null || !FlywheelService.getInstance().isFullyLoggedIn()) {
      LogService.d(TAG, "not fully logged in error");
      return false;
    }

    Passenger me = FlywheelService.getInstance().getPassenger();

    // -1 means no guaranteed tip; the slider case takes getDollarAmount, otherwise the raw amount
    // field.
    int tipAmount = -1;
    gratuity = new Ride.Gratuity("percent", "", 20);
    if (guaranteedTip != null) {
      if (guaranteedTip.showGuaranteedSlider()) {
        tipAmount = guaranteedTip.getDollarAmount();
      } else {
        tipAmount = guaranteedTip.amount;
      }
    }

    Ride ride = new Ride();
    ride.passenger = new Ride.Passenger();
    ride.passenger.name = me.first_name;
    ride.passenger.id = me.id;
    ride.passenger.phone = me.telephone;
    ride.pickupPlace = pickupPlace;
    ride.pick_up_location = new Ride.Location();
    ride.drop_off_location = null;
    // pickupTime is in milliseconds while pick_up_at is in seconds; 0 stays 0 and marks an
    // immediate ride.
    ride.pick_up_at = (pickupTime / 1000);
    ride.guaranteedTip = guaranteedTip;

    if (pickupPlace != null) {
      ride.pick_up_location = pickupPlace.toLocation();
      ride.pick_up_formatted_address = pickupPlace.formattedAddress;
    }

    if (dropoffPlace != null) {
      ride.drop_off_location = dropoffPlace.toLocation();
      ride.drop_off_formatted_address = dropoffPlace.formattedAddress;
    }

    // Ride Fields common to hails and booked rides

    if (tipAmount > 0) {
      // hailFor is only sent with a positive tip.
      ride.hailFor = hailTarget;
    }

    // A guaranteed tip also turns off delayed payment.
    if (useGuaranteedTip) {
      ride.guaranteedTipAmount = tipAmount;
      ride.delayPayment = false;
    }

    // VEHICLE_TYPE_ALL sends no vehicle filter.
    if (vehicleType != VehicleType.VEHICLE_TYPE_ALL) {
      ride.vehicle_filter = new Ride.VehicleFilter();
      ride.vehicle_filter.vehicle_type = vehicleType;
    }

    if (fare != null) {
      // useFare sends a fixed fare with tolls and extras; otherwise only the min and max range is
      // sent. The discount program is sent in both cases.
      if (useFare) {
        ride.amount = fare.getFare();
        ride.tolls = fare.getTolls();
        ride.extras = fare.getExtras();
      } else {
        ride.min_amount = fare.getMinAmount();
        ride.max_amount = fare.getMaxAmount();
      }
      ride.discount_program_id = fare.getDiscountProgramId();
    }

    // Stores the default method when none was chosen, so the same method stays in use until
    // clearRide(true).
    if (mPaymentMethod == null) {
      mPaymentMethod = getRidePaymentMethod();
    }
    // A requested driver or an activation code marks the request as in-cab activation, which
    // changes the local status and the previousState used for failures.
    if (!TextUtils.isEmpty(requestedDriverXid) || !TextUtils.isEmpty(cabActivationCode)) {
      inCabActivation = true;
    }
    final boolean isInCabActivation = inCabActivation;
    // Runs when the server answers, after the local state set below; its result replaces that
    // state.
    Rides.Listener rideRequestListener = new Rides.Listener() {

      @Override
      public void onRideRequestDone(int requestCode, Ride ride) {
        // Scheduled rides are stored without saving the ride ID, merging or polling; immediate
        // rides are saved, merged and polled.
        if (ride.isScheduledRide()) {
          mRide = ride;
        } else {
          Rides.saveRideID(ride.id);
          rideUpdated(ride);
          startPoll();
        }
        if (listener != null) {
          listener.createRideSuccess(ride);
        }
      }

      @Override
      public void onRideRequestError(int requestCode, int responseCode, String responseString) {
        // 400 responses are classified by substring in this order, and the first match decides;
        // any other code becomes a plain failure.
        if (responseCode == 400) {

          LogService.d(TAG, "ride request error: " + responseCode + "" + responseString);
          if (responseString.contains("cvv_required")) {
            if (mRide == null) {
              mRide = new Ride();
            }
            mRide.status = "failed";
            mRide.previousState = "hailing";
            mRide.failure_reason = "cvv_required";
            stateChange(mRide);
          } else if (responseString.contains("preauthorization_declined")) {
            if (mRide == null) {
              mRide = new Ride();
            }
            mRide.status = "failed";
            mRide.previousState = "hailing";
            mRide.failure_reason = "preauthorization_declined";
            stateChange(mRide);
          } else if (responseString.contains("pwf_ride_pairing_mismatch")
              || responseString.contains("pwf_ride_timed_out")
              || responseString.contains("pwf_ride_could_not_message_driver")
              ) {
            if (mRide == null) {
              mRide = new Ride();
            }
            mRide.status = "failed";
            mRide.previousState = "in_cab_activation";
            stateChange(mRide);
          } else if (responseString.contains("existing_booked_ride")
              || responseString.contains("custom")) {
            // The response body itself is parsed for the title and message shown to the user.
            Ride.ScheduledRideError errorDetails = App.getGson().fromJson(responseString, Ride.ScheduledRideError.class);

            if (mRide == null) {
              mRide = new Ride();
            }
            mRide.status = "failed";
            mRide.previousState = "hailing";
            mRide.failure_reason = "existing_booked_ride";
            mRide.user_presentable_title = errorDetails.user_presentable_title;
            mRide.user_presentable_message = errorDetails.user_presentable_message;
            stateChange(mRide);
          } else if (responseString.contains("existing_open_ride")) {

            // Fetches the open ride; doRecoverState either reports existing_booked_ride for a
            // scheduled one or adopts it. The listener still receives createRideFailure below.
            recoverState(false, true);
          } else {
            // A parse failure is swallowed, which leaves the failure without a title or message.
            Ride.ScheduledRideError errorDetails = null;

            try {
              errorDetails = App.getGson().fromJson(responseString, Ride.ScheduledRideError.class);
            } catch (Exception e) {
            }

            if (mRide == null) {
              mRide = new Ride();
            }
            mRide.status = "failed";
            if (isInCabActivation) {
              mRide.previousState = "in_cab_activation";
            } else {
              mRide.previousState = "hailing";
            }
            if (errorDetails != null) {
              mRide.user_presentable_title = errorDetails.user_presentable_title;
              mRide.user_presentable_message = errorDetails.user_presentable_message;
            }
            stateChange(mRide);
          }

        } else {

          if (mRide == null) {
            mRide = new Ride();
          }
          mRide.status = "failed";
          if (isInCabActivation) {
            mRide.previousState = "in_cab_activation";
          } else {
            mRide.previousState = "hailing";
          }
          stateChange(mRide);

        }
        if (listener != null) {
          listener.createRideFailure(responseString);
        }
      }

    };

    if (mPaymentMethod != null && mPaymentMethod.isCashPaymentType()) {
      // cash rides are posted without a payment method
      Rides.getInstance().postNewRide(ride, notes, PaymentType.PAYMENT_TYPE_CASH, null, requestedDriverXid, cabActivationCode, rideRequestListener);
    } else {
      Rides.getInstance().postNewRide(ride, notes, mPaymentMethod, requestedDriverXid, cabActivationCode, rideRequestListener);
    }

    // Local state set right after posting: booked needs both a dropoff and a nonzero pickup time,
    // otherwise in_cab_activation or hailing. Example: dropoff set and pick_up_at 1700 gives
    // booked; pick_up_at 0 gives hailing.
    mRide = new Ride(ride);
    if (mRide.drop_off_location != null && mRide.pick_up_at > 0) {
      mRide.status = "booked";
    } else if (inCabActivation) {
      mRide.status = "in_cab_activation";
    } else {
      mRide.status = "hailing";
    }
    mRide.hail.status = "hailing";
    mRide.previousState = "hail_attempt";

    stateChange(mRide);

    // Outside test mode, each non-null place is added to SavedPlaces.
    if (!BuildConfig.testMode && pickupPlace != null) {
      SavedPlaces.add(pickupPlace);
    }
    if (!BuildConfig.testMode && dropoffPlace != null) {
      SavedPlaces.add(dropoffPlace);
    }
    return true;
  }

  /**
   * Retries with the stored places and an immediate pickup. It proceeds only with a pickup and
   * either a dropoff or no positive fare, and useFare is true only when the fare is positive.
   * Example: fare amount 0 and no dropoff retries with the min and max range.
   */
  public void reCreateRide(String notes, GuaranteedTip guaranteedTip, boolean useGuaranteedTip, int hailTarget,
      VehicleType vehicleType, Fare fare) {
    LogService.d(TAG, "reCreateRide");
    if (pickupPlace != null && (dropoffPlace != null || fare == null || fare.getAmount() <= 0)) {
      createNewRide(pickupPlace, dropoffPlace, Long.valueOf(0), notes, guaranteedTip, useGuaranteedTip, hailTarget,
          vehicleType, fare, (fare != null && fare.getAmount() > 0), null);
    }
  }

  public void callDriver() {
    LogService.d(TAG, "callDriver");
    // The call event is tracked even when no driver phone is known and no call is made.
    AnalyticsService.trackEvent("outgoing_call", TAG);
    if (Ride.isHailNotNull(mRide) && mRide.hail.driver != null && !TextUtils.isEmpty(mRide.hail.driver.phone)) {
      App.makePhoneCall(mRide.hail.driver.phone, true);
    }
  }

  /**
   * Both callbacks run after the session's ride and state change have been updated.
   */
  public interface CreateRideListener {

    void createRideFailure(String responseString);
    void createRideSuccess(Ride ride);
  }

  // /////////////////////
  // GCM RELATED METHODS
  // /////////////////////

  public void onGCMCreditMessage(String messageType, String message) {

    try {

      // Posts a credit notification only when no activity is visible. A missing amount reads as 0,
      // a missing or zero expiry leaves the time text empty, and malformed JSON is printed and
      // ignored.
      JSONObject messageObj = new JSONObject(message);
      int amount = messageObj.optInt("amount");
      long expires_at = messageObj.optLong("expires_at");

      if (!App.isActivityVisible()) {
        Notifications.newOrUnusedCreditNotification(CurrencyUtils.formatAmount(amount, App.applicationContext.getCurrency()),
            (expires_at != 0L ? getPrettyTime(expires_at) : ""));
      }

    } catch (JSONException e1) {
      e1.printStackTrace();
    }
  }

  /**
   * With no local ride, status and location updates trigger a server recovery instead of being
   * applied; other types start from a blank ride. A 20 percent gratuity is set when none is known,
   * and handler exceptions are logged and swallowed.
   */
  public void onGCMRideMessage(String messageType, JSONObject messageJSON) throws JSONException {
    LogService.d(TAG, "onGCMRideMessage type=" + messageType + " " + messageJSON + "\nRide:" + mRide);

    if (mRide == null) {
      if (messageType.equals(GCM_MESSAGE_TYPE_STATUS_UPDATE)
          || messageType.equals(GCM_MESSAGE_TYPE_UPDATE_LOCATION)) {
        recoverState(false);
        return;
      }
      mRide = new Ride();
    } else if (mRide.hail == null) {
      // The handlers below write to hail fields, so an empty hail is created when it is missing.
      mRide.hail = new Ride.Hail();
    }

    if (gratuity == null) {
      if (mRide.gratuity != null) {
        gratuity = mRide.gratuity;
      } else {
        gratuity = new Ride.Gratuity("percent", "", 20);
      }
    }
    try {
      if (messageType.equals(GCM_MESSAGE_TYPE_STATUS_UPDATE)) {
        onGCMStatusUpdate(messageJSON);
      } else if (messageType.equals(GCM_MESSAGE_TYPE_UPDATE_LOCATION)) {
        onGCMUpdateLocation(messageJSON);
      } else if (messageType.equals(GCM_MESSAGE_TYPE_RECORD_PURCHASE)) {
        onGCMRecordPurchase(messageJSON);
      } else if (messageType.equals(GCM_MESSAGE_TYPE_RIDE_FAIL)) {
        onGCMRideFail(messageJSON);
      } else if (messageType.equals(GCM_MESSAGE_TYPE_PURCHASE_FAIL)) {
        onGCMPurchaseFail(messageJSON);
      } else if (messageType.equals(GCM_MESSAGE_TYPE_PASSENGER_DID_NOT_SHOW)) {
        onGCMPassengerDidNotShow(messageJSON);
      } else if (messageType.equals(GCM_MESSAGE_TYPE_SPLIT_FARE_REQUEST)
          || messageType.equals(GCM_MESSAGE_TYPE_SPLIT_FARE_RESULT)) {
        onGCMSplitFare(messageType, messageJSON);
      }
      LogService.d(TAG, "onGCMRideMessage OK type=" + messageType);
    } catch (Exception e) {
      LogService.e(TAG, "onGCMRideMessage ERROR type=" + messageType, e);
    }
  }

  /**
   * Copies the current ride and overlays the pushed fields; getString and getJSONObject throw when
   * a key is absent, so a message missing any of them is dropped by the caller's catch.
   */
  private void onGCMStatusUpdate(JSONObject messageJSON) throws Exception {
    LogService.d(TAG, "onGCMStatusUpdate: " + messageJSON.toString()
        + " mRide: " + mRide);

    Ride ride = new Ride(mRide);
    ride.id = messageJSON.getString("id");
    ride.status = messageJSON.getString("status");
    ride.hail.status = messageJSON.getString("hail_status");
    ride.hail.driver = new Ride.Driver(messageJSON.getJSONObject("driver"));
    ride.hail.id = messageJSON.getString("hail_id");
    ride.hail.substitution_alert_name = messageJSON.getString("substitution_alert_name");

    // A top-level estimated_pick_up wins over one nested under hail; with neither, the copied
    // estimate stays.
    if (messageJSON.has("estimated_pick_up")) {
      ride.hail.estimated_pick_up = messageJSON.optLong("estimated_pick_up", 0);
    } else if (messageJSON.has("hail") && messageJSON.getJSONObject("hail").has("estimated_pick_up")) {
      ride.hail.estimated_pick_up = messageJSON.getJSONObject("hail").optLong("estimated_pick_up", 0);
    }

    // A driver cancellation while the ride is hailing marks it as rehailed.
    if (ride.isHailing() && ride.hail.isDriverCanceled()) {
      ride.hasRehailed = true;
    }
    // Scheduled rides take pickup time and locations from the cached scheduled ride with the same
    // id, since this message is not read for them.
    Ride scheduledRide = FlywheelService.getInstance().getScheduledRide(ride.id);
    if (scheduledRide != null) {
      ride.pick_up_at = scheduledRide.pick_up_at;
      ride.drop_off_location = scheduledRide.drop_off_location;
      ride.pick_up_location = scheduledRide.pick_up_location;
    }

    // Payment-pending statuses are not merged, but polling is still restarted.
    if (!ride.isPaymentPending()) {
      rideUpdated(ride);
    }

    // Cancel then start resets the delay, so the next poll comes 5 s after this push.
    cancelPoll();
    startPoll();
  }

  /**
   * Applies a pushed driver position in place on the current driver object, without going through
   * rideUpdated or stateChange.
   */
  private void onGCMUpdateLocation(JSONObject messageJSON) throws Exception {
    LogService.d(TAG, "onGCMUpdateLocation");

    if (mRide != null && mRide.hail != null && mRide.hail.driver != null) {
      Ride.Driver oldDriver = mRide.hail.driver;
      Ride.Driver newDriver = new Ride.Driver(messageJSON.getJSONObject("driver"));

      // Equal or newer timestamps are applied; older ones arrived out of order and are only
      // logged.
      if (oldDriver.locationTimestamp <= newDriver.locationTimestamp) {
        oldDriver.latitude = newDriver.latitude;
        oldDriver.longitude = newDriver.longitude;
        oldDriver.locationTimestamp = newDriver.locationTimestamp;

        // hail state 9: passenger on board
        if (mRide.hail.getStateId() == Ride.Hail.STATE_PASSENGER_ON_BOARD) {
          LocationService.getInstance().updateVehicleLocation(oldDriver.latitude, oldDriver.longitude);
        }

        HailInProgressActivity hailInProgressActivity = (HailInProgressActivity) BaseFragmentActivity
            .getInstanceOf(HailInProgressActivity.class);
        if (hailInProgressActivity != null) {
          hailInProgressActivity.mMsgHandler.sendEmptyMessage(HailInProgressActivity.MSG_GCM_UPDATE_LOCATION);
        }
      } else {
        if (BuildConfig.LOGGING) {
          LogService.d(TAG,  "onGCMUpdateLocation with old timestamp: current - " + oldDriver.locationTimestamp + " incoming: " + newDriver.locationTimestamp);
        }
      }
    }
  }

  /**
   * Invoice and driver are required; the status defaults to completed and the id falls back to the
   * current ride's. Polling stops before the merge.
   */
  private void onGCMRecordPurchase(JSONObject messageJSON) throws Exception {
    LogService.d(TAG, "onGCMRecordPurchase");
    AnalyticsService.trackEvent("ride_complete", TAG);

    Ride ride = new Ride(mRide);
    ride.status = messageJSON.optString("status", "completed");
    ride.invoice = new Invoice(messageJSON.getJSONObject("invoice"));
    ride.hail.driver = new Ride.Driver(messageJSON.getJSONObject("driver"));
    ride.id = messageJSON.optString("id", mRide != null ? mRide.id : null);

    cancelPoll();
    rideUpdated(ride);
  }

  /**
   * All four keys are required; a missing one throws and the message is dropped.
   */
  private void onGCMRideFail(JSONObject messageJSON) throws Exception {
    LogService.d(TAG, "onGCMRideFail");

    String reason = messageJSON.getString("reason");
    String id = messageJSON.getString("id");
    String additionalData = messageJSON.getString("additional_data");
    boolean scheduledRide = messageJSON.getBoolean("advance_booking");

    // Polling stops even when the message is ignored below.
    cancelPoll();

    if (!scheduledRide) {
      if (mRide.id == null) {
        LogService.d(TAG, "ignoring GCM ride fail message");
        return;
      }
    }

    Ride ride = null;
    // Scheduled failures prefer the cached scheduled ride, else a copy of the current ride given
    // the pushed id.
    if (!scheduledRide) {
      ride = new Ride(mRide);
    } else {
      ride = FlywheelService.getInstance().getScheduledRide(id);
      if (ride == null) {
        ride = new Ride(mRide);
        ride.id = id;
      }
    }

    ride.status = "failed";
    // additional_data equal to driver_canceled overrides the pushed reason.
    ride.failure_reason = "driver_canceled".equals(additionalData) ? "driver_canceled" : reason;

    rideUpdated(ride);
  }

  /**
   * Marks the ride waiting for a payment instrument with a completed hail; stateChange then stops
   * polling.
   */
  private void onGCMPurchaseFail(JSONObject messageJSON) throws Exception {
    LogService.d(TAG, "onGCMPurchaseFail: " + messageJSON.toString());

    Ride ride = new Ride(mRide);
    ride.status = "waiting_for_payment_instrument";
    ride.hail.status = Ride.Hail.getStateFromId(Ride.Hail.STATE_COMPLETED);
    rideUpdated(ride);
  }

  /**
   * Records the no-show penalty; amount, waived and penalty_id are all required.
   */
  private void onGCMPassengerDidNotShow(JSONObject messageJSON) throws Exception {
    LogService.d(TAG, "onGCMPassengerDidNotShow");

    Ride ride = new Ride(mRide);
    ride.status = "failed";
    ride.failure_reason = "passenger_did_not_show";
    ride.penalty = new Penalty();
    ride.penalty.amount = messageJSON.getInt("amount");
    ride.penalty.waived = messageJSON.getBoolean("waived");
    ride.penalty.id = messageJSON.getString("penalty_id");
    rideUpdated(ride);
  }

  /**
   * A request only posts a notification. A result switches the saved ride ID to the split ride and
   * reloads it, resetting to no ride if the fetch fails or finds none.
   */
  private void onGCMSplitFare(String messageType, JSONObject messageJSON) throws Exception {
    LogService.d(TAG, "onGCMSplitFare" + messageJSON.toString());

    Ride.SplitFare splitFare = App.getGson().fromJson(messageJSON.toString(), Ride.SplitFare.class);
    if (messageType.equals(GCM_MESSAGE_TYPE_SPLIT_FARE_REQUEST)) {
      Notifications.splitFareNotification(splitFare.passenger_first_name, splitFare.id);
    } else if (messageType.equals(GCM_MESSAGE_TYPE_SPLIT_FARE_RESULT)) {
      Rides.saveRideID(splitFare.ride_id);
      recoverState(true);
    }
  }

  /**
   * Clears the ride, including the payment method, and tells the controller there is no ride.
   */
  public void rideRestoreNoRide() {
    LogService.d(TAG, "rideRestoreNoRide");
    clearRide();
    stateChange(null);
  }

  /**
   * The point where the ActivityController is notified; terminal states stop polling first, and
   * null means no ride.
   */
  private void stateChange(Ride ride) {
    LogService.d(TAG, "state change:" + ride);

    if (ride != null) {
      if (ride.isCompleted() || ride.isCanceled() || ride.isFailed() || ride.isWaitingForPaymentInstrument()) {
        cancelPoll();
      }
    }
    activityController.rideUpdate(ride);
  }

  /**
   * Replaces mRide, refreshes the gratuity and pickup estimate, and records analytics for the new
   * state; it does not notify the controller.
   */
  private void setRideState(Ride ride) {

    mRide = ride;

    if (mRide.gratuity != null) {
      gratuity = mRide.gratuity;
    } else {
      gratuity = new Ride.Gratuity("percent", "", 20);
    }

    // The estimate is stored only the first time a nonzero value arrives for a ride id, so later
    // estimates for the same ride do not replace it.
    if (mRide.hail != null && mRide.hail.estimated_pick_up != 0 && !mRide.id.equals(estimatedPickupTimeRideID)) {
      setEstimatedPickupTime(mRide.hail.estimated_pick_up, mRide.id);
    }

    // Checks run in order and the first matching status wins; hail sub-states are only read for
    // hailing and hail-accepted rides.
    if (mRide.isBooked()) {
      // Ride has been booked
      LogService.d(TAG, "setRideState: Booked");
    } else if (mRide.isHailing()) {
      // Ride is in hailing state
      LogService.d(TAG, "setRideState: RideHailing");

      if (mRide.hail != null) {
        switch (mRide.hail.getStateId()) {
        case Ride.Hail.STATE_DECLINED:
          LogService.d(TAG, "setRideState: RideHailing: previous Declined");
          AnalyticsService.trackEvent("hail_request_result", TAG, new String[] { "result", "Decline" });
          break;
        case Ride.Hail.STATE_DRIVER_CANCELED:
          LogService.d(TAG, "setRideState: RideHailing: previous Canceled");
          AnalyticsService.trackEvent("canceled_by_driver", TAG, new String[] { "state", mRide.hail.status });
          break;
        case Ride.Hail.STATE_TIMEOUT:
          LogService.d(TAG, "setRideState: RideHailing: previous Timeout");
          break;
        }
      }
    } else {
      if (mRide.isHailAccepted() && mRide.hail != null) {
        // Ride has been accepted
        LogService.d(TAG, "setRideState: HailAccepted");

        switch (mRide.hail.getStateId()) {
        case Ride.Hail.STATE_DRIVER_EN_ROUTE:
          LogService.d(TAG, "setRideState: HailAccepted : driver en route");
          AnalyticsService.trackEvent("hail_request_result", TAG, new String[] { "result", "Accepted" });
          break;
        case Ride.Hail.STATE_DRIVER_ON_LOCATION:
          LogService.d(TAG, "setRideState: HailAccepted : driver on location");
          AnalyticsService.trackEvent("driver_on_location", TAG);
          break;
        case Ride.Hail.STATE_PASSENGER_ON_BOARD:
          LogService.d(TAG, "setRideState: HailAccepted : passenger on board");
          AnalyticsService.trackEvent("passenger_in_car", TAG);
          break;
        case Ride.Hail.STATE_COMPLETED:
          LogService.d(TAG, "setRideState: HailAccepted : completed");
          AnalyticsService.trackEvent("ride_complete", TAG);
          break;
        default:
          LogService.d(TAG, "setRideState: HailAccepted : unknown hail state");
          break;
        }
      } else if (mRide.isProcessingPayment()) {
        LogService.d(TAG, "setRideState: processing payment");
      } else if (mRide.isWaitingForPaymentInstrument()) {
        LogService.d(TAG, "setRideState: waiting for payment instrument");
      } else if (mRide.isCompleted()) {
        AnalyticsService.trackEvent("ride_complete", TAG);
      } else if (mRide.isPaymentPending()) {
        AnalyticsService.trackEvent("payment_pending", TAG);
      } else if (mRide.isCanceled()) {
        LogService.d(TAG, "setRideState: canceled");
        AnalyticsService.trackEvent("canceled_by_user", TAG, new String[] { "state", (mRide == null || mRide.hail == null ? "N/A" : mRide.hail.status) });
      } else if (mRide.isFailed()) {
        LogService.d(TAG, "setRideState: RideFailed");
        // Failures after a driver cancel are not counted as no drivers available.
        if (!mRide.isDriverCanceled()) {
          AnalyticsService.trackEvent("hail_request_result", TAG, new String[] { "result", "No Drivers Available" });
        }
      }
    }
  }

  /**
   * Repairs mismatched pairs: an accepted ride with a completed hail becomes passenger on board,
   * an accepted ride whose hail is still hailing goes back to hailing, and processing payment
   * forces passenger on board.
   */
  private void sanityCheck(Ride ride) {

    if (ride != null && ride.hail != null) {
      if ("hail_accepted".equals(ride.status)) {
        if ("completed".equals(ride.hail.status)) {
          ride.hail.status = "passenger_on_board";
        } else if ("hailing".equals(ride.hail.status)) {
          ride.status = "hailing";
        }
      } else if ("processing_payment".equals(ride.status)) {
        ride.hail.status = "passenger_on_board";
      }
    }
  }

  // /////////////////////
  // INTERNAL HELP METHOD
  // /////////////////////

  private boolean appKilledByOS() { // Just Activities not services
    // Treats the app as restarted when neither the splash nor the pickup screen instance exists.
    LogService.d(TAG, "appKilledByOS");

    SplashActivity splashActivity = (SplashActivity) BaseActivity
        .getInstanceOf(SplashActivity.class);
    PickupLocationActivity pickupActivity = (PickupLocationActivity) BaseFragmentActivity
        .getInstanceOf(PickupLocationActivity.class);

    boolean appKilledByOS = pickupActivity == null && splashActivity == null;
    return appKilledByOS;
  }

  /**
   * Takes epoch seconds, formats them in the device locale and default time zone, and lowercases
   * the AM/PM marker, so 3:05PM becomes 3:05pm, followed by on and the month/day/year.
   */
  private String getPrettyTime(long timestamp) {
    timestamp *= 1000;

    LogService.d(TAG, "getPrettyTime: " + TimeZone.getDefault());
    SimpleDateFormat sdf = new SimpleDateFormat("h:mma 'on' M'/'d'/'y", App.getContext().getResources().getConfiguration().locale);
    sdf.setTimeZone(TimeZone.getDefault());
    LogService.d(TAG, sdf.format(new Date(timestamp)));
    return sdf.format(new Date(timestamp)).replace("AM", "am").replace("PM", "pm");
  }

  /**
   * Fetches the held ride, or the saved ID when none is held, once; only the callbacks reschedule.
   * Responses after cancelPoll or for a different ride are discarded, and a discarded mismatch
   * schedules nothing more.
   */
  private void poll() {
    LogService.d(TAG, "poll");

    String rideID = mRide != null ? mRide.id : Rides.getRideID();
    final String polledRideID = rideID;
    Rides.Listener rideStatusListener = new Rides.Listener() {

      @Override
      public void onRideRequestDone(int requestCode, Ride ride) {
        LogService.d(TAG, "onRideRequestDone");

        if (!activePoll) {
          LogService.d(TAG, "not in active poll, skip response");
          return;
        }

        String rideID = mRide != null ? mRide.id : Rides.getRideID();

        // Case-insensitive match against the ride held when the response arrives, not when the
        // poll was sent.
        if (ride != null && ride.id != null && ride.id.equalsIgnoreCase(rideID)) {
          LogService.d(TAG, "onRideRequestDone with ride status: " + ride.status);

          rideUpdated(ride);
          // hail state 9: passenger on board
          if (ride.hail != null && ride.hail.driver != null
              && ride.hail.getStateId() == Ride.Hail.STATE_PASSENGER_ON_BOARD) {
            LocationService.getInstance().updateVehicleLocation(ride.hail.driver.latitude, ride.hail.driver.longitude);
          }

          HailInProgressActivity hailInProgressActivity = (HailInProgressActivity) BaseFragmentActivity.getInstanceOf(HailInProgressActivity.class);
          if (hailInProgressActivity != null) {
            hailInProgressActivity.mMsgHandler.sendEmptyMessage(HailInProgressActivity.MSG_GCM_UPDATE_LOCATION);
          }
          // Active rides keep polling, more slowly while booked; otherwise the loop ends here.
          if (ride.isActiveState()) {
            schedulePoll(ride.isBooked() ? BOOKED_POLL_TIME : GCM_POLL_TIME);
          }
          else {
            LogService.d(TAG, "onRideRequestDone, ride is not active; stopped polling");
          }
        }
      }

      @Override
      public void onRideRequestError(int requestCode, int responseCode, String responseString) {
        LogService.d(TAG, "onRideRequestError with responseCode: " + responseCode + " responseString: "
            + responseString);

        if (!activePoll) {
          LogService.d(TAG, "not in active poll, skip response");
          return;
        }

        // 404 means the polled ride is gone: its cached scheduled copy is removed, state is reset
        // and the current ride is fetched again. Other errors retry after 5 s.
        if (responseCode == 404) {
          Ride tripRide = FlywheelService.getInstance().getScheduledRide(polledRideID);
          if (tripRide != null) {
            FlywheelService.getInstance().removeScheduledRide(tripRide);
          }
          rideRestoreNoRide();
          recoverState(false);
        } else {
          schedulePoll(GCM_POLL_TIME);
        }
      }

    };

    if (rideID != null && activePoll) {
      Rides.getInstance().getSpecificRide(rideID, rideStatusListener);
    } else {
      LogService.d(TAG, "poll skip, not in ride");
    }

  }

  /**
   * Removes any queued poll and clears activePoll, which also makes in-flight responses be
   * ignored.
   */
  void cancelPoll() {
    LogService.d(TAG, "cancelPoll");

    handler.removeMessages(MSG_POLL);
    activePoll = false;
  }

  void startPoll() {
    LogService.d(TAG, "startPoll");
    activePoll = true;
    schedulePoll(GCM_POLL_TIME);
  }

  /**
   * Replaces any queued poll, so at most one is pending; does nothing while polling is inactive.
   */
  void schedulePoll(int millis) {
    handler.removeMessages(MSG_POLL);
    if (activePoll) {
      handler.sendEmptyMessageDelayed(MSG_POLL, millis);
    }
  }

  public boolean isAutoStartRideNow() {
    return mAutoStartRideNow;
  }

  public void setAutoStartRideNow(boolean autoStartRideNow) {
    mAutoStartRideNow = autoStartRideNow;
  }
}
