/*
 * Models one ride as the passenger app sees it, parsed from server JSON and reduced back to a
 * request body for sending. The Ride(JSONObject) constructor fills scalar fields itself and hands
 * each nested object to a static nested class, which reads its own sub-object. toJSON on Ride,
 * Passenger, Location and VehicleFilter writes a smaller set of fields back. Ride-level status
 * strings and failure_reason drive the is* predicates, while the hail's own status is mapped to
 * integer state ids through Hail's lookup tables. Hail also keeps a static table of which states
 * can follow which; every Hail constructor rebuilds it and all instances share it.
 */
package com.rensato.models;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.rensato.impl.App;
import com.rensato.passenger.R;
import com.rensato.utils.JSONFix;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Comparator on the model itself, so any Ride instance can act as the sorter; compare
 * ignores the receiver and looks only at its two arguments.
 */
public class Ride implements Serializable, Comparator<Ride> {

	/**
	 * Ride-level status values; the is* predicates compare status against these with equals, so a
	 * status string outside this set makes every such predicate return false.
	 */
	public static final String STATUS_UNKNOWN = "unknown";
	public static final String STATUS_BOOKED = "booked";
	public static final String STATUS_HAILING = "hailing";
	public static final String STATUS_HAIL_ACCEPTED = "hail_accepted";
	public static final String STATUS_HAIL_ATTEMPT = "hail_attempt";
	public static final String STATUS_COMPLETED = "completed";
	public static final String STATUS_CANCELED = "canceled";
	public static final String STATUS_FAILED = "failed";
	public static final String STATUS_PAYMENT_PENDING = "payment_pending";
	public static final String STATUS_PROCESSING_PAYMENT = "processing_payment";
	public static final String STATUS_WAITING_FOR_PAYMENT_INSTRUMENT = "waiting_for_payment_instrument";
	public static final String STATUS_IN_CAB_ACTIVATION = "in_cab_activation";
	public static final String STATUS_PASSENGER_ON_BOARD = "passenger_on_board";
	

	/**
	 * Values compared against failure_reason; each matching predicate also requires status to be
	 * failed, so a reason on a ride in any other status is ignored.
	 */
	public static final String FAILURE_SYSTEM_ERROR = "system_error";
	public static final String FAILURE_TIMED_OUT = "timed_out";
	public static final String FAILURE_PREAUTH_DECLINED = "preauthorization_declined";
	public static final String FAILURE_PASSENGER_DID_NOT_SHOW = "passenger_did_not_show";
	public static final String FAILURE_MISSING_CVV = "cvv_required";
	public static final String FAILURE_DRIVER_DID_NOT_SHOW = "could_not_find_driver";
	public static final String FAILURE_DRIVER_CANCELED = "driver_canceled";
	public static final String FAILURE_PWF_RIDE_PAIRING_MISMATCH = "pwf_ride_pairing_mismatch";
	public static final String FAILURE_PWF_RIDE_TIMEOUT = "pwf_ride_timed_out";
	public static final String FAILURE_PWF_RIDE_INTERNAL_ERROR = "pwf_ride_could_not_message_driver";
	public static final String FAILURE_EXISTING_BOOKED_RIDE = "existing_booked_ride";
	public static final String FAILURE_EXISTING_RIDE = "existing_open_ride";

	public static final String CANCELLATION_REASON_CAB_NOT_HERE = "cab_not_here";
	public static final String CANCELLATION_REASON_CAB_GOING_WRONG_WAY = "cab_going_wrong_way";
	public static final String CANCELLATION_REASON_WRONG_CAB = "wrong_cab";
	public static final String CANCELLATION_REASON_NO_LONGER_NEED_CAB = "no_longer_need_cab";
	public static final String CANCELLATION_REASON_CUSTOM = "custom";

	public static final int DEFAULT_HAIL_FOR = 2 * 60;


	public String id;
	public String status;
	/**
	 * Set to unknown only by the no-argument constructor; the copy and JSON constructors leave it
	 * null.
	 */
	public String previousState;
	public Passenger passenger;
	public String force_driver_xid;
	/**
	 * Pickup time in seconds since the epoch; getPickUpTimeMilliseconds multiplies it by 1000.
	 * Zero means no pickup time and makes isScheduledRide false. Being boxed, a null value throws
	 * NullPointerException wherever it is unboxed.
	 */
	public Long pick_up_at;
	public Location pick_up_location;
	public String pick_up_formatted_address;
    public Place pickupPlace; // set this on the fly
    public Location drop_off_location; // only in scheduled
	public String drop_off_formatted_address; // only in scheduled
	public int hailFor;
	public Hail hail;
	public Invoice invoice;
	public String failure_reason;
	public VehicleFilter vehicle_filter;
	public Gratuity gratuity;
	public long discount_program_id;

	public Penalty penalty;
	/**
	 * Holds milliseconds after JSON parsing, though the server sends seconds; it is -1 from the
	 * no-argument constructor and 0 when parsed JSON lacks the key or holds null.
	 */
	public int en_route_announcement_window;
	public Long maximum_hail_time;
	public String user_presentable_message;
	public String user_presentable_title;
	public boolean driverCanceled;
	public boolean hasRehailed;
	public String time_zone_identifier;
	public String notes;
	public int min_amount;
	public int max_amount;
	public int amount;
	public int tolls;
	public int extras;
	public int guaranteedTipAmount;
	public GuaranteedTip guaranteedTip;
	/**
	 * Raw integer from the "payment_type" key, 0 when absent.
	 */
	public int mRidePaymentType;
	/**
	 * True by default from the no-argument constructor; the JSON constructor never sets it, so
	 * parsed rides hold false.
	 */
	public boolean delayPayment;

	/**
	 * Returns 60 when maximum_hail_time is null, otherwise the stored value unchanged.
	 */
	public Long getMaxHailTime(){
		return (maximum_hail_time == null) ? 60 : maximum_hail_time ;
	}
	
	/**
	 * True when both rides share id and ride status and their hails agree: both hails null, or
	 * both present with equal hail statuses, where two null statuses count as equal. One null hail
	 * against a non-null one gives false. Throws NullPointerException if this ride's id or status
	 * is null.
	 */
	public boolean hasSameStatus(Ride ride) {
		return  (ride != null) 
				&& id.equals(ride.id)
				&& status.equals(ride.status) 
				&& ((hail == null && ride.hail == null) || hasSameHailStatus(ride.hail));
	}

	/**
	 * Null-safe comparison of the hail status strings; false whenever either hail is missing.
	 */
	private boolean hasSameHailStatus(Hail hail) {
		return this.hail != null && hail != null 
				&& ((this.hail.status == null && hail.status == null) 
				|| (this.hail.status != null && this.hail.status.equals(hail.status)));
	}
	
	/**
	 * Converts the seconds-based pick_up_at to milliseconds, so 1,700,000,000 becomes
	 * 1,700,000,000,000.
	 */
	public Long getPickUpTimeMilliseconds() { 
		return pick_up_at * 1000;
	}

	/**
	 * Inclusive window of howClose milliseconds on both sides of pickup: with pickup at 1,000,000
	 * ms and howClose 60,000, the accepted range is 940,000 through 1,060,000.
	 */
	public boolean isPickupTimeInRange(long time, long howClose) {
		long upperTimeBound = getPickUpTimeMilliseconds() + howClose;
		long lowerTimeBound = getPickUpTimeMilliseconds() - howClose;
		
		return (time >= lowerTimeBound && time <= upperTimeBound);
	}
	/**
	 * One-sided window: true only while pickup is still ahead of the current clock by at most
	 * howClose milliseconds; a pickup time already past gives false.
	 */
	public boolean isPickupTimeNow(long howClose){
		long timeDiff = getPickUpTimeMilliseconds() - System.currentTimeMillis();
		return timeDiff >= 0 && timeDiff <= howClose;
	}
	/**
	 * Should this ride be considered for "Your driver is on the way" message
	 * @param announcement_window latest time before pickup, in milliseconds, at which a pending scheduled ride counts
	 * @return true if the scheduled ride is hailing or inside the driver assigned window
	 */
	public boolean isInsideDriverAssignedWindow(long announcement_window) {

		// Milliseconds until pickup, negative once the pickup time has passed.
		long diff = getPickUpTimeMilliseconds() - System.currentTimeMillis();
		// A pending scheduled ride qualifies only between en_route_announcement_window and
		// announcement_window before pickup. With 600,000 and 1,800,000, pickups 10 to 30 minutes
		// away pass.
		boolean isPendingScheduledRideInsideHailingWindow = isPendingScheduledRide() 
				&& (diff >= en_route_announcement_window) && (diff <= announcement_window);
		
		// Accepted, driver-canceled or failed scheduled rides qualify until the passenger is on
		// board, as long as pickup is still at least en_route_announcement_window away.
		boolean isScheduledRideActiveState =  isScheduledRide() 
				&& (isHailAccepted() || isDriverCanceled() || isFailed() ) && !isTripInProgress() && (diff >= en_route_announcement_window);
		
		// A scheduled ride whose ride status is hailing passes regardless of timing.
		return  (isScheduledRide() && this.isHailing()) 
				|| (isPendingScheduledRideInsideHailingWindow) 
				|| (isScheduledRideActiveState);
	}

	/**
	 * Starts with a non-null hail and pickup location so callers can read them without null
	 * checks; creating the Hail also rebuilds Hail's shared downstream table.
	 */
	public Ride(){
		status = STATUS_UNKNOWN;
		previousState = STATUS_UNKNOWN;
		pick_up_at = 0L;
		hail = new Hail();
		pick_up_location = new Location();
		en_route_announcement_window = -1;
		driverCanceled = false;
		hasRehailed = false;
		guaranteedTipAmount = 0;
		delayPayment = true;
	}
	/**
	 * Shallow copy: passenger, locations, invoice, filter, gratuity, penalty and guaranteedTip are
	 * shared with the source. Hail alone gets its own copy through Hail's copy constructor, which
	 * also copies the driver. With a null source, every field keeps its Java default, so status
	 * and hail are null rather than the no-argument defaults.
	 */
	public Ride(Ride ride) {
		if(ride != null){
			this.id = ride.id;
			this.status = ride.status;
			this.passenger = ride.passenger;
			this.pick_up_location = ride.pick_up_location;
			this.pick_up_formatted_address = ride.pick_up_formatted_address;
			this.drop_off_location = ride.drop_off_location;
			this.drop_off_formatted_address = ride.drop_off_formatted_address;
			this.hailFor = ride.hailFor;
			this.hail = new Hail(ride.hail);
			this.invoice = ride.invoice;
			this.failure_reason = ride.failure_reason;
			this.vehicle_filter = ride.vehicle_filter;
			this.gratuity = ride.gratuity;
			this.penalty = ride.penalty;
			this.en_route_announcement_window = ride.en_route_announcement_window;
			this.pick_up_at = ride.pick_up_at;
			this.user_presentable_title = ride.user_presentable_title;
			this.user_presentable_message = ride.user_presentable_message;
			this.maximum_hail_time = ride.maximum_hail_time; 
			this.driverCanceled = ride.driverCanceled;
			this.pickupPlace = ride.pickupPlace;
			this.hasRehailed = ride.hasRehailed;
			this.time_zone_identifier = ride.time_zone_identifier;
			this.guaranteedTipAmount = ride.guaranteedTipAmount;
			this.notes = ride.notes;
			this.min_amount = ride.min_amount; 
			this.max_amount = ride.max_amount;
			this.amount = ride.amount;
			this.tolls = ride.tolls;
			this.extras = ride.extras;
			this.delayPayment = ride.delayPayment;
			this.guaranteedTip= ride.guaranteedTip;
			this.force_driver_xid = ride.force_driver_xid;
			this.discount_program_id = ride.discount_program_id;
			return;
		}
		@SuppressWarnings("unused")
		Ride ride1= new Ride();
		
	}

	/**
	 * optX accessors turn missing keys into org.json defaults (empty string, 0, false) instead of
	 * exceptions. Nested objects, hail included, are built only when their key is present and stay
	 * null otherwise. getJSONObject still throws JSONException when a present key holds a
	 * non-object value.
	 */
	public Ride(JSONObject json) throws JSONException {
		this.id = JSONFix.fix(json.optString("id"));
		this.status = JSONFix.fix(json.optString("status"));
		pick_up_at = json.optLong("pick_up_at");
		hasRehailed = json.optBoolean("has_rehailed");
		// Falls back to the device's current zone ID when the key is missing.
		time_zone_identifier = json.optString("time_zone_identifier", TimeZone.getDefault().getID());
		notes = json.optString("notes");
		min_amount = json.optInt("min_amount");
		max_amount = json.optInt("max_amount");
		amount = json.optInt("amount");
		tolls = json.optInt("tolls");
		extras = json.optInt("extras");
		discount_program_id = json.optLong("discount_program_id");		
		guaranteedTipAmount = json.optInt("guaranteed_tip");
		hailFor = json.optInt("hail_for");
		force_driver_xid = json.optString("force_driver_xid");
		
		if(json.has("passenger")) {
			this.passenger = new Passenger(json.getJSONObject("passenger"));
		}
		
		if(json.has("pick_up_location")){
			this.pick_up_location = new Location(json.getJSONObject("pick_up_location"));
		}
		if(json.has("pick_up_formatted_address")){
			this.pick_up_formatted_address = json.getString("pick_up_formatted_address");
		}
		// pickupPlace is derived only when both the location and its formatted address arrived;
		// otherwise it stays null.
		if(pick_up_location != null && pick_up_formatted_address != null){
			Place place = new Place();
			place.address = pick_up_location.address_1 ;  
			place.city = pick_up_location.city; 
			place.state = pick_up_location.state; 
			place.country = pick_up_location.country; 
			place.lat = pick_up_location.latitude; 
			place.lng = pick_up_location.longitude; 
			place.formattedAddress = pick_up_formatted_address; 
			
			pickupPlace = place; 
 		}
		
		if(json.has("drop_off_location")){
			this.drop_off_location = new Location(json.getJSONObject("drop_off_location"));
		}
		if(json.has("drop_off_formatted_address")){
			this.drop_off_formatted_address = json.getString("drop_off_formatted_address");
		}
		
		// Only a present, non-null value replaces the field's default of 0; for example 900
		// seconds is stored as 900,000.
		if (json.has("en_route_announcement_window") && !json.isNull("en_route_announcement_window")) {
			// convert from seconds to milli seconds
			this.en_route_announcement_window =  json.optInt("en_route_announcement_window") * 1000; 
		}

		if (json.has("hail")) {
			this.hail = new Hail(json.getJSONObject("hail"));
		} 

		if (json.has("invoice")) {
			this.invoice = new Invoice(json.getJSONObject("invoice"));
		} 
		// Read whatever the status is; the failure predicates check status themselves.
		this.failure_reason = JSONFix.fix(json.optString("failure_reason"));
		
		if(json.has("vehicle_filter")){
			vehicle_filter = new VehicleFilter(json.getJSONObject("vehicle_filter"));
		}
		
		if(json.has("gratuity")){
			gratuity = new Gratuity(json.getJSONObject("gratuity"));
		}
		mRidePaymentType = json.optInt("payment_type");
	}

	/**
	 * Writes only id, status, passenger, locations, pick_up_at when positive, the vehicle filter
	 * and the amount fields; hail, invoice, gratuity and notes are not sent. Empty or null
	 * formatted addresses are left out instead of being written empty.
	 */
	public JSONObject toJSON() throws JSONException {

		JSONObject res = new JSONObject();
		res.put("id", id);
		res.put("status", status);

		if (passenger != null) {
			res.put("passenger", passenger.toJSON());
		}

		if (pick_up_location != null) {
			res.put("pick_up_location", pick_up_location.toJSON());
		}
		if (!TextUtils.isEmpty(pick_up_formatted_address)) {
			res.put("pick_up_formatted_address",pick_up_formatted_address);
		}
		if(drop_off_location != null){
			res.put("drop_off_location", drop_off_location.toJSON());
		}
		if(!TextUtils.isEmpty(drop_off_formatted_address)) {
			res.put("drop_off_formatted_address",drop_off_formatted_address);
		}
		
		// Unboxes pick_up_at, so a null value throws here; zero counts as no time and is not sent.
		if (pick_up_at > 0) {
		    	res.put("pick_up_at", pick_up_at);
		}
		
		if(vehicle_filter != null){
			res.put("vehicle_filter", vehicle_filter.toJSON());
		}
		
		res.put("min_amount", min_amount);
		res.put("max_amount", max_amount);
		res.put("amount", amount);
		res.put("tolls", tolls);
		res.put("extras", extras);
		res.put("discount_program_id",discount_program_id);
		return res;
	}

	@Override
	public String toString() {
		try {
			// Dumps the whole object through the app's Gson instance; any exception during
			// serialization yields "---" instead of propagating.
			return App.getGson().toJson(this);
		} catch (Exception e) {
			return "---";
		}
	}

	// =============================================================================================
	// Vehicle class
	public static class Vehicle implements Serializable {

		public String id;
		
		public String fleet_id;
		public String fleet_name;
		public long seat_count;
		public String vehicle_type;
		public String cab_number;
		public String cab_number_label;
		public String medallion_number;
		public String photo_url;
		
		/**
		 * Transient, so both Java serialization and Gson's default settings skip it, and it comes
		 * back null after deserialization.
		 */
		public transient VehicleType mVehicleType;

		public Vehicle(String cabNumber, String fleetId, String fleetName) {
			this.cab_number = cabNumber;
			this.fleet_id = fleetId;
			this.fleet_name = fleetName;
		}

		/**
		 * Copies every field and shares the same mVehicleType; throws NullPointerException for a
		 * null argument.
		 */
		public Vehicle(Vehicle vehicle) {
			this.id = vehicle.id;
			this.fleet_id = vehicle.fleet_id;
			this.fleet_name = vehicle.fleet_name;
			this.seat_count = vehicle.seat_count;
			this.vehicle_type = vehicle.vehicle_type;
			this.cab_number = vehicle.cab_number;
			this.cab_number_label = vehicle.cab_number_label;
			this.medallion_number = vehicle.medallion_number;
			this.photo_url = vehicle.photo_url;
			this.mVehicleType = vehicle.mVehicleType;
		}

		/**
		 * Both id and fleet_id are read from the "fleet_id" key. seat_count falls back to -1 when
		 * missing. photo_url goes through fixToNull while the other strings use fixToEmpty.
		 * mVehicleType is derived last, once vehicle_type has been parsed.
		 */
		public Vehicle(JSONObject json) throws JSONException {
			this.id = JSONFix.fixToEmpty(json.optString("fleet_id"));
			this.fleet_id = JSONFix.fixToEmpty(json.optString("fleet_id"));
			this.fleet_name = JSONFix.fixToEmpty(json.optString("fleet_name"));
			this.seat_count = json.optLong("seat_count", -1L);
			this.vehicle_type = JSONFix.fixToEmpty(json.optString("vehicle_type"));
			this.cab_number = JSONFix.fixToEmpty(json.optString("cab_number"));
			this.cab_number_label = JSONFix.fixToEmpty(json.optString("cab_number_label"));
			this.medallion_number = JSONFix.fixToEmpty(json.optString("medallion_number"));
			this.photo_url = JSONFix.fixToNull(json.optString("photo_url"));
			this.mVehicleType = VehicleType.fromSlug(this.vehicle_type);
		}

	}

	// =============================================================================================
	// Driver class
	public static class Driver implements Serializable {

		public String id;
		public String name;
		public String phone;
		public double latitude;
		public double longitude;
		public int locationTimestamp;

		public Vehicle vehicle;

		public Driver() {

		}

		/**
		 * Deep-copies the vehicle so the copy can change without touching the source; throws on a
		 * null argument.
		 */
		public Driver(Driver driver) {
			this.id = driver.id;
			this.name = driver.name;
			this.phone = driver.phone;
			this.latitude = driver.latitude;
			this.longitude = driver.longitude;
			this.locationTimestamp = driver.locationTimestamp;
			this.vehicle = (driver.vehicle == null) ? null : new Vehicle(driver.vehicle);
		}

		/**
		 * optDouble yields NaN for missing coordinates and optInt yields 0 for a missing
		 * timestamp; vehicle stays null without a "vehicle" key.
		 */
		public Driver(JSONObject json) throws JSONException {
			this.id = JSONFix.fix(json.optString("id"));
			this.name = JSONFix.fix(json.optString("name"));
			this.phone = JSONFix.fix(json.optString("phone"));
			this.latitude = json.optDouble("latitude");
			this.longitude = json.optDouble("longitude");
			this.locationTimestamp = json.optInt("location_timestamp");

			if (json.has("vehicle")) {
				this.vehicle = new Vehicle(json.getJSONObject("vehicle"));
			}

		}

	}

	// =============================================================================================
	// Hail class
	public static class Hail implements Serializable {

		public String id;
		public int sort_order;
		public String status;
		public long estimated_pick_up;
		public long estimated_drop_off;
		/**
		 * Current clock milliseconds for a Hail built locally, or the server's value for a parsed
		 * one (0 when absent).
		 */
		public long created_at;
		public long estimated_cost;
		public String currency;
		public String substitution_alert_name;

		public Driver driver;

		public static final String HAILING = "hailing";

		/**
		 * Integer state ids index the downstream table, so each must stay below NUMBER_OF_STATES
		 * (12); 7 is not assigned.
		 */
		public static final int STATE_EMPTY = 0;
		public static final int STATE_DECLINED = 1;
		public static final int STATE_PASSENGER_CANCELED = 2;
		public static final int STATE_DRIVER_CANCELED = 3;
		public static final int STATE_TIMEOUT = 4;
		public static final int STATE_HAILING = 5;
		public static final int STATE_DRIVER_EN_ROUTE = 6;
		public static final int STATE_DRIVER_ON_LOCATION = 8;
		public static final int STATE_PASSENGER_ON_BOARD = 9;
		public static final int STATE_COMPLETED = 10;
		public static final int STATE_PASSENGER_DID_NOT_SHOW = 11;

		private static final int NUMBER_OF_STATES = 12;

		/**
		 * Paired by position with mHailStateIdArray: the string at index i maps to the id at index
		 * i, so "completed" at index 5 maps to STATE_COMPLETED (10). The trailing numbers are
		 * array positions, not state ids, and reordering either array alone breaks the mapping.
		 */
		private static final String mHailStateStringArray[] = {

		HAILING, // 0
				"declined", // 1
				"passenger_canceled", // 2
				"driver_canceled", // 3
				"timed_out", // 4
				"completed", // 5
				"driver_en_route", // 6
				"driver_on_location", // 7
				"passenger_on_board", // 8
				"passenger_did_not_show", // 9
				"driver_did_not_show", // 10
				"payment_pending"//11

		};

		private static final int mHailStateIdArray[] = {

		STATE_HAILING, // 0
				STATE_DECLINED, // 1
				STATE_PASSENGER_CANCELED, // 2
				STATE_DRIVER_CANCELED, // 3
				STATE_TIMEOUT, // 4
				STATE_COMPLETED, // 5
				STATE_DRIVER_EN_ROUTE, // 6
				STATE_DRIVER_ON_LOCATION, // 7
				STATE_PASSENGER_ON_BOARD, // 8
				STATE_PASSENGER_DID_NOT_SHOW // 9
		};

		/**
		 * Static and rebuilt by every Hail constructor, so all instances share one table; the
		 * two-argument isStateDownstream finds it null until the first Hail is created.
		 */
		private static boolean[][] isDownstreamArray;

		/**
		 * Defaults are empty strings and a sort order of -1, and created_at is stamped with the
		 * current time.
		 */
		public Hail() {
			isDownstreamArray = initializeIsDownstreamArray();
			id = "";
			sort_order = -1;
			status = "";
			estimated_pick_up = 0;
			estimated_drop_off = 0;
			estimated_cost = 0;
			currency = "";
			driver = null;

			substitution_alert_name = null;

			created_at = System.currentTimeMillis();
		}

		/**
		 * Runs the no-argument constructor first, so a null source yields a default Hail rather
		 * than nulls; a non-null source is copied with a deep copy of its driver.
		 */
		public Hail(Hail hail) {
			this();
			if(hail != null){
				this.id = hail.id;
				this.sort_order = hail.sort_order;
				this.status = hail.status;
				this.estimated_pick_up = hail.estimated_pick_up;
				this.estimated_drop_off = hail.estimated_drop_off;
				this.estimated_cost = hail.estimated_cost;
				this.currency = hail.currency;
				this.driver = (hail.driver == null) ? null : new Driver(hail.driver);
				this.substitution_alert_name = hail.substitution_alert_name;
				this.created_at = hail.created_at;
			}
		}

		/**
		 * sort_order defaults to 0 here but to -1 in the no-argument constructor, and created_at
		 * defaults to 0 rather than the current time.
		 */
		public Hail(JSONObject json) throws JSONException {

			isDownstreamArray = initializeIsDownstreamArray();

			this.id = JSONFix.fix(json.optString("id"));
			this.sort_order = json.optInt("sort_order", 0);
			this.status = JSONFix.fix(json.optString("status"));
			this.estimated_pick_up = json.optLong("estimated_pick_up", 0);
			this.estimated_drop_off = json.optLong("estimated_drop_off", 0);
			this.estimated_cost = json.optLong("estimated_cost", 0);
			this.currency = JSONFix.fix(json.optString("currency"));
			if (json.has("driver")) {
				this.driver = new Driver(json.getJSONObject("driver"));
				// A driver with no id is dropped, so getDriver and isDriverChanged see null rather
				// than an empty driver.
				if (TextUtils.isEmpty(this.driver.id)) {
					this.driver = null;
				}
			}

			this.substitution_alert_name = JSONFix.fix(json.optString("substitution_alert_name"));

			this.created_at = json.optLong("created_at", 0);
			
			// After this, getStateId returns STATE_PASSENGER_ON_BOARD, so Ride.isTripInProgress
			// reports true during payment.
			if("waiting_for_payment".equals(status)) { // treat waiting for payment as still on board
				status = "passenger_on_board";
			}
		}

		public int getStateId() {
			return getStateId(status);
		}

		/**
		 * Linear search over the paired arrays; "driver_en_route" returns 6, while null or any
		 * unmatched string, such as the empty default status, returns STATE_EMPTY (0).
		 */
		public static int getStateId(String status) {
			if (status != null) {
				// look for match
				for (int searchIndex = 0; searchIndex < mHailStateIdArray.length; searchIndex++) {
					// found a match
					if (status.equals(mHailStateStringArray[searchIndex])) {
						// return the corresponding state id
						return mHailStateIdArray[searchIndex];
					}
				}
			}

			// one shouldn't get this far
			return STATE_EMPTY;
		}

		/**
		 * Reverse lookup: 8 returns "driver_on_location", and an id with no entry, STATE_EMPTY
		 * included, returns "".
		 */
		public static String getStateFromId(int stateId) {
			// look for match of actual state
			for (int searchIndex = 0; searchIndex < mHailStateIdArray.length; searchIndex++) {
				if (mHailStateIdArray[searchIndex] == stateId) {
					return mHailStateStringArray[searchIndex];
				}
			}
			return "";
		}

		/**
		 * Uses the shared static table; ids outside 0 through 11 throw
		 * ArrayIndexOutOfBoundsException.
		 */
		public static boolean isStateDownstream(int fromState, int toState) {
			return isStateDownstream(fromState, toState, isDownstreamArray);
		}

		/**
		 * Reads row fromState, column toState; true means toState can follow fromState directly or
		 * through intermediate states.
		 */
		public static boolean isStateDownstream(int fromState, int toState, boolean[][] isDownstreamArray) {
			return isDownstreamArray[fromState][toState];
		}

		/**
		 * Builds a 12-by-12 table of false, then declares edges from the hailing state outward.
		 * Order matters, because addDownstream passes a new edge only to states that already reach
		 * its source, so each parent edge must come before its children. With this order, hailing
		 * reaches every other state listed here, and declined or timed-out reach
		 * passenger_canceled.
		 */
		private static boolean[][] initializeIsDownstreamArray(){

			boolean[][] isDownstreamArray = new boolean[NUMBER_OF_STATES][];

			// initialize two dimensional boolean array
			for (int index = 0; index < NUMBER_OF_STATES; index++) {
				isDownstreamArray[index] = new boolean[NUMBER_OF_STATES];
			}

			// declare downstream relationships
			addDownstream(STATE_HAILING, new int[] { STATE_DRIVER_EN_ROUTE, STATE_DECLINED, STATE_TIMEOUT }, isDownstreamArray);
			addDownstream(STATE_DRIVER_EN_ROUTE, new int[] { STATE_DRIVER_ON_LOCATION }, isDownstreamArray);
			addDownstream(STATE_DRIVER_ON_LOCATION, new int[] { STATE_PASSENGER_ON_BOARD, STATE_PASSENGER_DID_NOT_SHOW }, isDownstreamArray);
			addDownstream(STATE_PASSENGER_ON_BOARD, new int[] { STATE_COMPLETED, STATE_PASSENGER_CANCELED, STATE_DRIVER_CANCELED }, isDownstreamArray);
			addDownstream(STATE_DECLINED, new int[] { STATE_PASSENGER_CANCELED }, isDownstreamArray);
			addDownstream(STATE_TIMEOUT, new int[] { STATE_PASSENGER_CANCELED }, isDownstreamArray);
			
			return isDownstreamArray;

		}

		/**
		 * Marks fromState to each target, then copies that edge onto every row that already
		 * reaches fromState. After HAILING to DRIVER_EN_ROUTE, adding DRIVER_EN_ROUTE to
		 * DRIVER_ON_LOCATION also sets HAILING to DRIVER_ON_LOCATION. Descendants of a target are
		 * not carried back, so the closure is complete only when edges are added top-down.
		 */
		public static void addDownstream(int fromState, int[] toStates, boolean[][] isDownstreamArray) {

			for (int toStatesIndex = 0; toStatesIndex < toStates.length; toStatesIndex++) {
				isDownstreamArray[fromState][toStates[toStatesIndex]] = true;

				// account for the path of downstream of downstream
				for (int inheritedFromIndex = 0; inheritedFromIndex < isDownstreamArray.length; inheritedFromIndex++) {
					if (isDownstreamArray[inheritedFromIndex][fromState]) {
						isDownstreamArray[inheritedFromIndex][toStates[toStatesIndex]] = true;
					}
				}
			}

		}

		/**
		 * Looks only at the hail's own status, unlike Ride.isDriverCanceled, which also requires
		 * the ride to be failed.
		 */
		public boolean isDriverCanceled() {
			return getStateId() == STATE_DRIVER_CANCELED;
		}

	}

	// =============================================================================================
	// Passenger class
	public static class Passenger implements Serializable {

		public String id;
		public String name;
		public String phone;
		public String email;
		public String device_type;
		public String device_token;

		public Passenger() {

		}

		/**
		 * Every string passes through JSONFix.fix, and optString supplies an empty string for any
		 * missing key.
		 */
		public Passenger(JSONObject json) throws JSONException {
			this.id = JSONFix.fix(json.optString("id"));
			this.name = JSONFix.fix(json.optString("name"));
			this.phone = JSONFix.fix(json.optString("phone"));
			this.email = JSONFix.fix(json.optString("email"));
			this.device_type = JSONFix.fix(json.optString("device_type"));
			this.device_token = JSONFix.fix(json.optString("device_token"));
		}

		/**
		 * Writes all six fields back under the same keys the JSON constructor reads.
		 */
		public JSONObject toJSON() throws JSONException {
			JSONObject res = new JSONObject();
			res.put("id", this.id);
			res.put("name", this.name);
			res.put("phone", this.phone);
			res.put("email", this.email);
			res.put("device_type", this.device_type);
			res.put("device_token", this.device_token);
			return res;
		}

	}

	// =============================================================================================
	// Location class
	public static class Location implements Serializable {

		public String address_1;
		public String address_2;
		public String long_name;
		public String name;
		public String city;
		public String state;
		public String postal_code;
		public String country;
		public double latitude;
		public double longitude;

		public Location() {

		}

		public Location(JSONObject json) throws JSONException {
			this.address_1 = JSONFix.fix(json.optString("address_1"));
			this.address_2 = JSONFix.fix(json.optString("address_2"));
			this.long_name = JSONFix.fix(json.optString("long_name"));
			this.name = JSONFix.fix(json.optString("name"));
			this.city = JSONFix.fix(json.optString("city"));
			this.state = JSONFix.fix(json.optString("state"));
			this.postal_code = JSONFix.fix(json.optString("postal_code"));
			this.country = JSONFix.fix(json.optString("country"));
			// Missing coordinates arrive as NaN from optDouble; toJSON later turns them into "0".
			this.latitude = json.optDouble("latitude");
			this.longitude = json.optDouble("longitude");
		}

		public JSONObject toJSON() throws JSONException {
			JSONObject res = new JSONObject();
			res.put("address_1", this.address_1);
			res.put("address_2", this.address_2);
			res.put("long_name", this.long_name);
			res.put("name", this.name);
			res.put("city", this.city);
			res.put("state", this.state);
			res.put("postal_code", this.postal_code);
			res.put("country", this.country);

			// transform missing coordinates (NaN) to zeroes
			res.put("latitude", Double.isNaN(this.latitude) ? "0" : this.latitude);
			res.put("longitude", Double.isNaN(this.longitude) ? "0" : this.longitude);
			return res;
		}

		/**
		 * Accepts either the code "US" or the full name, ignoring case; throws
		 * NullPointerException when country is null.
		 */
		public boolean isInUnitedStates() {
			return (country.equalsIgnoreCase("US") || country.equalsIgnoreCase("United States"));
		}

		/**
		 * address_1 "1 Main St", city "Springfield" and state "IL" give "1 Main St, Springfield,
		 * IL"; address_2 is used only when address_1 is empty.
		 */
		public String getFullLocation() {
			StringBuilder sb = new StringBuilder();

			if(!TextUtils.isEmpty(address_1)) sb.append(address_1);
			else sb.append(address_2);
			if(!TextUtils.isEmpty(city)) sb.append(", " + city);
			if(!TextUtils.isEmpty(state)) sb.append(", " + state);

			return sb.toString();
		}
		
		/**
		 * long_name "Central Station" and name "Gate 3" give "Central Station (Gate 3)"; without a
		 * long name it falls back to the street address and ignores name.
		 */
		public String getLongAndShortNameOrAddress() {
			if(TextUtils.isEmpty(long_name)) return getAddress();
			if(TextUtils.isEmpty(name)) return long_name;
			return long_name + " (" + name + ")";
		}
		
		public String getNameOrAddress() {
			if(TextUtils.isEmpty(name)) return getAddress();
			return name;
		}
		
		/**
		 * Falls back through name and then address, unlike getLongAndShortNameOrAddress, which
		 * skips name.
		 */
		public String getLongNameOrAddress() {
			if(TextUtils.isEmpty(long_name)) return getNameOrAddress();
			return long_name;
		}
		
		public String getAddress() {
			if(!TextUtils.isEmpty(address_1)) return address_1;
			return address_2;
		}
		
		/**
		 * name "Home" with address_1 "1 Main St" gives "Home (1 Main St)".
		 */
		public String getPickupNameAndAddress() {
			if (TextUtils.isEmpty(name)) return getAddress();
			return name + " (" + getAddress() + ")";
		}

		/**
		 * When city is empty but state is set, the result starts with a comma, as in ", IL".
		 */
		public String getCityState() {
			StringBuilder sb = new StringBuilder();

			if(!TextUtils.isEmpty(city)) sb.append(city);
			if(!TextUtils.isEmpty(state)) sb.append(", " + state);

			return sb.toString();
		}

	}

	// =============================================================================================
	// VehicleFilter class
	public static class VehicleFilter implements Serializable {

		public VehicleType vehicle_type;

		public VehicleFilter() {

		}

		public VehicleFilter(JSONObject json) throws JSONException {
			String type = JSONFix.fix(json.optString("vehicle_type"));
			// What is stored for an unknown slug depends on VehicleType.fromSlug.
			vehicle_type =  VehicleType.fromSlug(type);
		}

		/**
		 * Throws NullPointerException when vehicle_type is null, as on a filter made with the
		 * no-argument constructor.
		 */
		public JSONObject toJSON() throws JSONException {
			JSONObject res = new JSONObject();
			res.put("vehicle_type", vehicle_type.getSlug());
			return res;

		}

	}

	// =============================================================================================
	// Gratuity class
	public static class Gratuity implements Serializable {

		public static final String TYPE_PERCENT = "percent";
		public static final String TYPE_CENTS = "cents";

		public String type;
		public String currency;
		public int amount;

		public Gratuity() {

		}

		public Gratuity(String type, String currency, int amount) {
			this.type = type;
			this.currency = currency;
			this.amount = amount;
		}

		public Gratuity(JSONObject json) throws JSONException {
			this.type = JSONFix.fix(json.optString("type"));
			this.currency = JSONFix.fix(json.optString("currency"));
			// amount falls back to 0 when the key is missing; isPercent tells how to read it.
			this.amount = json.optInt("amount", 0);
		}

		public JSONObject toJSON() throws JSONException {
			JSONObject res = new JSONObject();
			res.put("type", this.type);
			res.put("currency", this.currency);
			res.put("amount", this.amount);
			return res;
		}

		/**
		 * Only an exact "percent" matches; a null type gives false.
		 */
		public boolean isPercent() {
			return TYPE_PERCENT.equals(this.type);
		}

	}

	// =============================================================================================
	// ScheduledRideError class
	public static class ScheduledRideError implements Serializable {

		/**
		 * Machine-facing error code and message, kept apart from the user-facing title and message
		 * below.
		 */
		public String error;
		public String error_message;

		public String user_presentable_title;
		public String user_presentable_message;
	}

	/**
	 * Orders rides by ascending pick_up_at; throws NullPointerException if either ride or its
	 * pick_up_at is null.
	 */
	public int compare(Ride lhs, Ride rhs) {
		return lhs.pick_up_at.compareTo(rhs.pick_up_at);
	}

	/**
	 * Null-safe check used by getDriver before it reaches into the hail.
	 */
	public static boolean isHailNotNull(Ride ride) {
		return (ride != null && ride.hail != null);
	}

	public Fare getFare()
	{
		// Subtracts tolls and extras from the total to get the base: amount 2500, tolls 300 and
		// extras 200 pass 2000, 300, 200, then two zeros, 2500 and discount_program_id to Fare.
		return new Fare(amount - tolls - extras, tolls, extras, 0, 0, amount, discount_program_id);
	}

	/**
	 * While the field is null, each call returns a new GuaranteedTip that is not stored, so
	 * changes to it are lost.
	 */
	public GuaranteedTip getGuaranteedTip() {
		if(guaranteedTip == null)
			return new GuaranteedTip();
		else return guaranteedTip;
	}
	
	/**
	 * Null when there is no hail or the hail has no driver.
	 */
	public Driver getDriver() {
		if(isHailNotNull(this)) {
			return hail.driver;
		}
		return null;
		
	}

	public VehicleType getVehicleType() {
		// A ride with no filter counts as VEHICLE_TYPE_ALL.
		if (vehicle_filter != null) return vehicle_filter.vehicle_type; 
		return VehicleType.VEHICLE_TYPE_ALL; 
	}

	/**
	 * Day of month without a leading zero, in the device's default zone; pickupAt is in
	 * milliseconds.
	 */
	public static String getDay(Long pickupAt) {
		SimpleDateFormat dayFormat = new SimpleDateFormat("d");
		
		return dayFormat.format(new Date(pickupAt));
	}
	
	public static String getFormattedDateAndTime(Long pickupAt) {
		return getFormattedDateAndTime(pickupAt, TimeZone.getDefault().getID());
	}
	
	/**
	 * isToday checks against the device's own calendar. The today and tomorrow branches put a
	 * resource label before the time in the given zone, such as "Today 3:05pm". The full-date
	 * branch formats in the device's default zone.
	 */
	public static String getFormattedDateAndTime(Long pickupAt, String timeZone) {
		SimpleDateFormat f = new SimpleDateFormat("MMM d, yyyy h:mma");

		if(DateUtils.isToday(pickupAt)) {
			 return App.getContext().getString(R.string.scheduled_rides_screen_today) + " " + getFormattedTime(pickupAt,timeZone);
		}
		// one day earlier is today, so the ride is tomorrow
		else if (DateUtils.isToday(pickupAt - DateUtils.DAY_IN_MILLIS)) {
			return App.getContext().getString(R.string.scheduled_rides_screen_tomorrow) + " " + getFormattedTime(pickupAt, timeZone);
		}
		else {
			return f.format(new Date(pickupAt));
		}
	}

	/**
	 * Lowercases the meridiem, so "3:05PM" becomes "3:05pm"; an unrecognized zone ID makes
	 * TimeZone.getTimeZone fall back to GMT.
	 */
	public static String getFormattedTime(Long pickupAt, String timeZone) {
		SimpleDateFormat f = new SimpleDateFormat("h:mma");
		f.setTimeZone(TimeZone.getTimeZone(timeZone));
		return f.format(new Date(pickupAt)).replace("AM","am").replace("PM","pm");
	}
    
	public String getTimeZone(){
		// A null or empty identifier falls back to the device zone.
		return (TextUtils.isEmpty(time_zone_identifier)) ?  TimeZone.getDefault().getID() : time_zone_identifier;
	}
	
	public boolean showGuaranteedTipFailure() {
		// True only when a tip object exists, no tip amount was parsed, and the object itself asks
		// for the alert.
		return guaranteedTip != null && guaranteedTipAmount == 0 && guaranteedTip.showGuaranteedTipAlert();
	}
	
	public boolean isGuaranteedTip()
	{
		return guaranteedTipAmount > 0;
	}

    public boolean isPendingScheduledRide() {
        // A null status also counts as pending, along with booked, hailing and accepted.
        return isScheduledRide() && (status == null || isBooked() || isHailing() || isHailAccepted());
    }
    
    public boolean isScheduledRide(){
		// Both conditions must hold: a positive pickup time and a drop-off location.
		return (pick_up_at > 0 && drop_off_location != null);

	}

	public boolean isBooked() {
		return STATUS_BOOKED.equals(status);
	}
	
	public boolean isHailing() {
		return STATUS_HAILING.equals(status);
	}
	
	public boolean isRehailing() {
		// Still hailing after the server reported has_rehailed.
		return isHailing() && hasRehailed;
	}

	public boolean isHailAccepted() {
		return STATUS_HAIL_ACCEPTED.equals(status);
	}


	public boolean isEnRoute() {
		// This and the next two predicates use the hail's status mapped through Hail.getStateId,
		// not the ride-level status.
		return (hail != null && hail.getStateId() == Hail.STATE_DRIVER_EN_ROUTE);
	}

	public boolean isOnLocation() {
		return (hail != null && hail.getStateId() == Hail.STATE_DRIVER_ON_LOCATION);
	}

	public boolean isTripInProgress() {
		return (hail != null && hail.getStateId() == Hail.STATE_PASSENGER_ON_BOARD);
	}

	public boolean isFailed() {
		return STATUS_FAILED.equals(status);
	}

	public boolean isCanceled() {
		return STATUS_CANCELED.equals(status);
	}

	public boolean isCompleted() {
		return STATUS_COMPLETED.equals(status);
	}

	public boolean isProcessingPayment() {
		return STATUS_PROCESSING_PAYMENT.equals(status);
	}

	public boolean isWaitingForPaymentInstrument() {
		return STATUS_WAITING_FOR_PAYMENT_INSTRUMENT.equals(status);
	}

	public boolean isPaymentPending() {
		return STATUS_PAYMENT_PENDING.equals(status);
	}

	public boolean isPreauthDeclined() {
		// Each failure predicate needs status failed plus an exact failure_reason match.
		return isFailed() && FAILURE_PREAUTH_DECLINED.equals(failure_reason);
	}

	public boolean isPassengerDidNotShow() {
		return isFailed() && FAILURE_PASSENGER_DID_NOT_SHOW.equals(failure_reason);
	}

	public boolean isMissingCVV() {
		return isFailed() && FAILURE_MISSING_CVV.equals(failure_reason);
	}

	public boolean isConflictWithExistingScheduledRide() {
		return isFailed() && FAILURE_EXISTING_BOOKED_RIDE.equals(failure_reason);
	}


	public boolean isDriverDidNotShow() {
		return isFailed() && FAILURE_DRIVER_DID_NOT_SHOW.equals(failure_reason);
	}

	public boolean isAllDriversBusyAfterCancellation() {
		// driverCanceled is never read from JSON, so this is true only after code sets the flag on
		// a ride that failed with could_not_find_driver.
		return isDriverDidNotShow() && driverCanceled; 
	}


	public boolean isSystemError() {
		return isFailed() && FAILURE_SYSTEM_ERROR.equals(failure_reason);
	}

	public boolean isTimedOut() {
		return isFailed() && FAILURE_TIMED_OUT.equals(failure_reason);
	}

	public boolean isPwfPairingMismatch() {
		return isFailed() && FAILURE_PWF_RIDE_PAIRING_MISMATCH.equals(failure_reason);
	}
	
	public boolean isPwfPairingTimeout() {
		return isFailed() && FAILURE_PWF_RIDE_TIMEOUT.equals(failure_reason);
	}

	public boolean isPwfPairingInternalError() {
		return isFailed() && FAILURE_PWF_RIDE_INTERNAL_ERROR.equals(failure_reason);
	}

	public boolean isDriverCanceled() {
		// When the ride has failed, any of three signals counts: the local flag, the ride's
		// failure_reason, or a hail status of "driver_canceled".
		return isFailed() && 
				(driverCanceled
						|| FAILURE_DRIVER_CANCELED.equals(failure_reason)
						||((hail != null)
								&& FAILURE_DRIVER_CANCELED.equals(hail.status) ));
	}

	public boolean isActiveState(){
		// Booking, hailing, acceptance and the three payment statuses count as active; completed,
		// canceled, failed and unknown do not.
		return isBooked() || isHailing() || isHailAccepted() || isProcessingPayment() || isWaitingForPaymentInstrument() || isPaymentPending();
	}




	public boolean isDriverChanged(Ride ride){
		// Compares driver ids ignoring case and gives false if either side lacks a hail or driver;
		// drivers parsed from JSON have a non-empty id, since Hail drops those without one.
		return (hail != null && hail.driver != null 
				&& ride != null && ride.hail != null && ride.hail.driver != null 
				&& !hail.driver.id.equalsIgnoreCase( ride.hail.driver.id) );
	}

	/**
	 * Inner rather than static, so an instance needs an enclosing Ride; its string constants are
	 * compile-time constants, which Java permits in such a class, and coordinates are kept as
	 * strings.
	 */
	public class SplitFare{
		public String id;
		public String ride_id;
		public String passenger_first_name;
		public String passenger_email;
		public String latitude;
		public String longitude;

		public static final String ACCEPT = "SPLIT_FARE_ACCEPT";
		public static final String DECLINE = "SPLIT_FARE_DECLINE";
		public static final String EXTRA_ID = "splitFareID";
	}
}
