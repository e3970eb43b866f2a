/*
 * Holds the app configuration parsed from the server, plus the nested model classes for its JSON
 * objects; Gson field names come from the @SerializedName annotations. Most feature getters start
 * from getBestSA, which takes the ServiceAvailability with the highest sort_order among those
 * whose daily effective window covers the current local time. Each getter then reads one flag or
 * value from that entry and falls back to a fixed default when there is no entry or the field is
 * empty. Every getter calls getBestSA again, so two calls can disagree if a window boundary passes
 * between them.
 */
package com.rensato.models;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.rensato.impl.App;
import com.rensato.passenger.R;
import com.rensato.utils.Geo;
import com.google.gson.annotations.SerializedName;

import java.time.Instant;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ApplicationContext {

	/**
	 * Service availability ids that enable fare disclosure; isFareDisclosure and getFareDisclosure
	 * test the best entry's id for membership here.
	 */
	private static String[] FARE_DISCLOSURE_ID = {
			"62692340-d5cb-4b6b-b522-0cbc1b7c7bcc",
			"d5100562-abf0-4430-b66c-8a3e5c077e5f"
				,"ef9932e3-ce05-4272-8e52-fc557d49babc"
	};
    /**
     * Kept in minutes; scheduledRideCountdownWindow converts it, so the default 30 gives 30 *
     * 60000 = 1,800,000 ms.
     */
    private Long booked_ride_countdown_window = 30L;

    public ApplicationDetails application_details;
	public List<PointOfInterest> points_of_interest;
	public double gps_warning_distance;
	public int hailing_distance;
	public double straight_line_approximation_speed = 9;
    public String share_eta_msg;

	public List<ServiceAvailability> service_availabilities;
	
    public String time_zone_identifier;
    public int utc_offset;

    public int maximum_hail_time;
    public int hail_for_duration;
    public List<Alert> alerts;
    public InviteFriends invite_friends;
    public int flywheel_service_fee;


    // -- Methods --

    public boolean isFareDisclosure() {
        ServiceAvailability sa = getBestSA();
        return sa != null && Arrays.asList(FARE_DISCLOSURE_ID).contains(sa.id) && sa.fare_schedule != null;
    }

	public FareSchedule getFareDisclosure() {
		ServiceAvailability sa = getBestSA();
		if (sa != null && Arrays.asList(FARE_DISCLOSURE_ID).contains(sa.id) && sa.fare_schedule != null) {
			return sa.fare_schedule;
		}
		return null;
	}

    /**
     * Needs both the advance_booking flag and at least one destination; a null or empty
     * destinations list disables booking even when the flag is set.
     */
    public boolean isAdvancedBookingSupported() {
        ServiceAvailability sa = getBestSA();
        return sa != null && sa.advance_booking && sa.destinations != null && sa.destinations.size() != 0 ;

    }

    /**
     * Picks in order: the entry's explicit guaranteed_tip object, then one built from
     * recommended_tip when it is positive, then an empty default; it never returns null. For
     * example, recommended_tip 500 with no guaranteed_tip gives GuaranteedTip(500), with localized
     * title and body and payer PASSENGER.
     */
    public GuaranteedTip getGuaranteedTip() {
        GuaranteedTip mGuaranteedTip = null;
        ServiceAvailability sa = getBestSA();
        if (sa != null) {
            if (sa.guaranteedTip != null) {
                mGuaranteedTip = sa.guaranteedTip;
            } else if (sa.recommended_tip > 0) {
                // if guaranteedTip values not set    -> check for a value set for server recommended_tip. If true build guaranteedTip from it.
                mGuaranteedTip = new GuaranteedTip(sa.recommended_tip);
            }
        }
	    if (mGuaranteedTip == null) {
		    mGuaranteedTip = new GuaranteedTip();
	    }
        return mGuaranteedTip;
    }

    public boolean isPayWithFlywheelSupported() {
        ServiceAvailability sa = getBestSA();
        return (sa != null && sa.inCabActivationEnabled);
    }
    public boolean isCreditsEnabled() {
        ServiceAvailability sa = getBestSA();
        return (sa != null && sa.credits_enabled);
    }
    public boolean isDropoffLocationRequired() {
	    ServiceAvailability sa = getBestSA();
	    return (sa != null && sa.upfront_fare != null && sa.upfront_fare.dropoff_location_required);
    }

	public boolean isFareEstimationEnabled() {
		ServiceAvailability sa = getBestSA();
		return (sa != null && sa.upfront_fare != null && sa.upfront_fare.enable_upfront_fare_ehail);
	}

	/**
	 * False also when there is no entry or no upfront_fare, so a false result does not by itself
	 * mean range estimation is on.
	 */
	public boolean isFareEstimationFlat() {
		ServiceAvailability sa = getBestSA();
		return (sa != null && sa.upfront_fare != null && !sa.upfront_fare.enable_upfront_fare_range_ehail);
	}

	public int getHailForDuration() {
		ServiceAvailability sa = getBestSA();
		// Falls back to 120 when there is no entry or its value is zero or negative; the top-level
		// hail_for_duration field is not consulted.
		return (sa != null && sa.hail_for_duration > 0) ? sa.hail_for_duration : 120;
	}

	/**
	 * Gives at most one item, the corporate cards program, unlike getPlcPrograms, which can also
	 * add the entry's PLC program.
	 */
	public ArrayList<PlcProgram> getCorporatePrograms() {
		ArrayList<PlcProgram> list = new ArrayList<PlcProgram>();
		ServiceAvailability sa = getBestSA();
		if(sa != null && sa.isCorporateAccountsEnabled){
			list.add(PlcProgram.CORPORATE_CARDS_PROGRAM());
		}
		return list;
	}

	/**
	 * The PLC program built from the entry's plc_* fields comes first, then the corporate program;
	 * the list is empty when there is no entry or neither flag is set.
	 */
	public ArrayList<PlcProgram> getPlcPrograms() {
		ArrayList<PlcProgram> list = new ArrayList<PlcProgram>();
		ServiceAvailability sa = getBestSA();
		if(sa != null) {
			if(sa.plc_enabled){
			    list.add(new PlcProgram(sa.plc_processor, sa.plc_program_id, sa.plc_program_name_in_ui, sa.plc_method,
                        sa.plc_allow_card_on_file, sa.plc_allow_flywheel_service_fee));
            }
			if(sa.isCorporateAccountsEnabled){
				list.add(PlcProgram.CORPORATE_CARDS_PROGRAM());
			}
		}
		return list;
	}

	public Experience getAvailableExperience() {
		Experience experience = null;
		ServiceAvailability sa = getBestSA();
		if(sa != null && sa.experience != null
				&& sa.experience.isAvailable()) experience = sa.experience;
		return experience;
	}

	/**
	 * Uses the same experience test as getVehicleTypes, so this is true whenever that list would
	 * hold more than VEHICLE_TYPE_ALL.
	 */
	public boolean isVehicleTypeSelectionEnabled() {
		boolean vehicleTypeSelectionEnabled = false;
		ServiceAvailability sa = getBestSA();
		if(sa != null) {
			vehicleTypeSelectionEnabled = sa.vehicle_type_select_enabled
					|| (sa.experience != null && sa.experience.isAvailable() && !TextUtils.isEmpty(sa.experience.display_vehicle_type));
		}
		return vehicleTypeSelectionEnabled;
	}

	/**
	 * VEHICLE_TYPE_ALL is always first; SUV and RampVan follow only when selection is enabled, and
	 * an available experience's type is appended last. Example: selection off and an active
	 * experience with display type set gives [ALL, experience type].
	 */
	public List<VehicleType> getVehicleTypes() {
		ServiceAvailability sa = getBestSA();

		List<VehicleType> list = new ArrayList<>();
		if (sa != null && sa.vehicle_type_select_enabled) {
			list.add(VehicleType.VEHICLE_TYPE_ALL);
			list.add(new VehicleType(App.getContext().getString(R.string.vehicle_type_suv), "suv"));
			list.add(new VehicleType(App.getContext().getString(R.string.vehicle_type_ramp), "RampVan"));
		} else {
			list.add(VehicleType.VEHICLE_TYPE_ALL);
		}
		// add the experience's vehicle type
		if(sa != null) {
			if (sa.experience != null && sa.experience.isAvailable() && !TextUtils.isEmpty(sa.experience.display_vehicle_type)) {
				// The icon URL constructor is used only when the experience supplies a non-empty
				// icon URL.
				list.add(TextUtils.isEmpty(sa.experience.display_vehicle_type_icon_url) ?
					new VehicleType(sa.experience.display_vehicle_type, sa.experience.display_vehicle_type) :
					new VehicleType(sa.experience.display_vehicle_type, sa.experience.display_vehicle_type, sa.experience.display_vehicle_type_icon_url));
			}
		}

		return list;
	}

	public boolean isChargeOnlyServiceFee() {
		boolean onlyFeeCharged = false;
		ServiceAvailability sa = getBestSA();
		// Exact, case-sensitive match against the constant string.
		if(sa != null && ServiceAvailability.FORCE_PAYMENT_METHOD_ONLY_SERVICE_FEE.equals(sa.force_payment_method)) {
			onlyFeeCharged = true;
		}
		return onlyFeeCharged;
	}

	/**
	 * Reads the best entry's fare_schedule.service_fee, not the top-level flywheel_service_fee
	 * field; zero or negative values give 0.
	 */
	public int getFlywheelServiceFee() {
		int flywheelServiceFee = 0;
		ServiceAvailability sa = getBestSA();
		if(sa != null && sa.fare_schedule != null && sa.fare_schedule.service_fee > 0) {
			flywheelServiceFee = sa.fare_schedule.service_fee;
		}
		return flywheelServiceFee;
	}

    public String getCurrency() {
        ServiceAvailability sa = getBestSA();
        String currency = "USD";
        // Upper-cased, so "usd" becomes "USD"; an empty or missing value gives "USD".
        if (sa != null && !TextUtils.isEmpty(sa.currency)) currency = sa.currency.toUpperCase();
        return currency;
    }

    public String getDistanceUnit() {
        String distance_unit = "IMPERIAL";
        ServiceAvailability sa = getBestSA();
        if(sa != null && !TextUtils.isEmpty(sa.distance_unit)) distance_unit = sa.distance_unit.toUpperCase();
        return distance_unit;
    }

    public String getDateFormat() {
        String format = "MM/dd/yyyy";
        ServiceAvailability sa = getBestSA();
        if(sa != null && !TextUtils.isEmpty(sa.date_format)) format = sa.date_format;
        return format;
    }

    public Long scheduledRideCountdownWindowM() {
        return booked_ride_countdown_window;
    }

    public Long scheduledRideCountdownWindow() {
        return booked_ride_countdown_window * DateUtils.MINUTE_IN_MILLIS;
    }

    public double getHailingDistanceM() {
        // Multiplies hailing_distance by Geo.METERS_PER_FEET, which treats the stored value as
        // feet.
        return hailing_distance * Geo.METERS_PER_FEET;
    }

    /**
     * Returns null for a null or empty list, or when no entry is in its effective window. Because
     * the comparison is strict, ties on sort_order keep the earlier entry, and an entry whose
     * sort_order equals Integer.MIN_VALUE is never chosen.
     */
    public ServiceAvailability getBestSA() {
		if (service_availabilities == null) return null;
		int maxSortOrder = Integer.MIN_VALUE;
        ServiceAvailability bestSA = null;
        for (ServiceAvailability sa: service_availabilities) {
            if (sa.sort_order > maxSortOrder && isEffectiveTimeApplied(sa)) {
                bestSA = sa;
                maxSortOrder = sa.sort_order;
            }
        }
        return bestSA;
    }

    /**
     * An entry with a missing bound, or a bound shorter than 4 characters, counts as always
     * effective, while an unparseable bound excludes it. Both ends are exclusive, and the time is
     * the device's LocalTime.now(), not time_zone_identifier. Example: start "2200", end "0400"
     * takes the wrap branch, so 23:30 and 03:00 match and 12:00 does not.
     */
    private boolean isEffectiveTimeApplied(ServiceAvailability sa) {
        String start = sa.effective_start_time;
        String end = sa.effective_end_time;

        if (TextUtils.isEmpty(start) || TextUtils.isEmpty(end) || start.length() < 4 || end.length() < 4) return true;

        LocalTime startTime;
        LocalTime endTime;

        try {
            startTime = LocalTime.parse(convertTime(start));
            endTime = LocalTime.parse(convertTime(end));
        } catch (Exception ex) {
            return false;
        }

        LocalTime now = LocalTime.now();

        if (startTime.isBefore(endTime)) {
            return (now.isAfter(startTime)) && (now.isBefore(endTime));
        } else {
            // When start is not before end the window spans midnight; equal bounds match every
            // time except that exact instant.
            return (now.isAfter(startTime)) || (now.isBefore(endTime));
        }
    }

    /**
     * Turns four-digit "HHmm" into "HH:mm" for LocalTime.parse, so "0400" becomes "04:00"; a
     * string that already has a colon passes through unchanged.
     */
    private String convertTime(String startTime) {
        if (startTime.contains(":")) return startTime;
        else return startTime.substring(0, 2) + ":" + startTime.substring(2);
    }

    // -------------------------------- models -----------------------------
	public static class PointOfInterest {
		public String id;
		public String address_1;
		public String address_2;
		public String city;
		public String state;
		public String country;
		public double longitude;
		public double latitude;
		public String poi_name;
		public String poi_icon;

		public int iconResourceID = 0;
		
		public static final String ICON_AIRPORT = "airport";
		
	}

	public static class Alert {
		public String id;
		public String category; // category string: e.g. hail
		public String title;
		public String body;
		public List<AlertAction> actions;
		public String image_url;
		public int show_count = -1;

		public static final String CATEGORY_HAIL = "hail";
		public static final String CATEGORY_LOCATION_VIEWED = "location-viewed";
		public static final String CATEGORY_LOCATION_SELECTION = "location-selection";
		public String bodyConvertedToHTML;
    }

	public static class AlertAction{
		public String button_title; 
		public String action;
		public String point_of_interest_id;
		public String button_type;

		public static final String ACTION_NOOP = "noop"; // no operation
		public static final String ACTION_CONTINUE = "continue";
		public static final String BUTTON_TYPE_FEATURED = "featured";
		public PointOfInterest poi;
	}

	public static class Destination {
		public String address_1;
		public String address_2;
		public String city;
		public String country;
		public double latitude;
		public double longitude;
		public String long_name;
		public String postal_code;
		public String state;
		public String name;
		public String type;
		public int importance;
	}

	public static class FareSchedule {
		public int base_fare;
		public int cost_per_mile;
		public int cost_per_minute;
		public int minimum_fare;
		public int service_fee;
	}

	public static class UpfrontFare {
		public boolean dropoff_location_required;
		public boolean enable_upfront_fare_ehail;
		public boolean enable_upfront_fare_range_ehail;
	}

	/**
	 * Promotional experience settings; the getters in the outer class use an experience only when
	 * isAvailable returns true.
	 */
	public static class Experience {
		public int id;
		public String display_vehicle_type;
		public String display_vehicle_type_icon_url;
		public String vehicle_icon_url;
		public String splash_screen_url;
		public String trip_complete_image_url;
		public String flywheel_logo_url;
		public int experience_fee;
		public String start_date;
		public String end_date;
		public boolean is_active;

		public boolean isAvailable() {
			return is_active && isCurrentTimeInRange();
		}

		/**
		 * Dates must be ISO zoned date-times with an offset or zone; a parse failure throws out to
		 * the caller. Both bounds are inclusive, and a missing bound leaves that side open, so
		 * with no dates the experience is always in range.
		 */
		private boolean isCurrentTimeInRange() {
			Instant start = null;
			Instant end = null;
			DateTimeFormatter dtf = DateTimeFormatter.ISO_ZONED_DATE_TIME;

			if (!TextUtils.isEmpty(start_date)) {
				start = ZonedDateTime.parse(start_date, dtf).toInstant();
			}

			if (!TextUtils.isEmpty(end_date)) {
				end = ZonedDateTime.parse(end_date, dtf).toInstant();
			}

			Instant now = Instant.now();

			if (start != null && end != null) {
				return !now.isBefore(start) && !now.isAfter(end);
			} else if (start != null) {
				return !now.isBefore(start);
			} else if (end != null) {
				return !now.isAfter(end);
			}

			return true;
		}
	}

	public static class ApplicationDetails {
		public String version = "";
		public String update_action;
		public String url;

		public static final String ACTION_NO_UPDATE_NEEDED = "no_update_needed";
		public static final String ACTION_UPDATE_RECOMMENDED = "update_recommended";
		public static final String ACTION_UPDATE_REQUIRED = "update_required";
	}

    /**
     * One service configuration entry; getBestSA picks among these by sort_order and effective
     * window.
     */
    public static class ServiceAvailability {
        public String id;
        public String name;
        public String description;
        public int sort_order;
        public String icon_set;
        public int hail_for_duration;
        public int hail_radius;

        /**
         * "default" is a Java keyword, so the JSON key is mapped onto is_default.
         */
        @SerializedName("default")
        public boolean is_default;
        public boolean advance_booking;
        public List<Destination> destinations;
        public FareSchedule fare_schedule;

        public UpfrontFare upfront_fare;
        public boolean is_fare_estimation_enabled;

        @SerializedName("diff_rate_effective_end_time")
        public String effective_end_time; // string: e.g. "0400" service_availability end of effective time.
        @SerializedName("diff_rate_effective_start_time")
        public String effective_start_time; // string: e.g. "0400"  service_availability begin effective time.

        public int recommended_tip;
        public String force_payment_method;

        public String currency;
        public String distance_unit;
        public String language;
        public String date_format;

        /**
         * Matched exactly by isChargeOnlyServiceFee against force_payment_method.
         */
        public static final String FORCE_PAYMENT_METHOD_ONLY_SERVICE_FEE = "Charge Only Service Fee";

        public boolean credits_enabled;
        public Experience experience;
	    /**
	     * isDropoffLocationRequired reads upfront_fare.dropoff_location_required, not this field.
	     */
	    public boolean dropoff_location_required;
        @SerializedName("in_cab_activation_enabled")
        public boolean inCabActivationEnabled;
	    public boolean upfront_fare_range;

	    // corporate accounts
		@SerializedName("corporate_accounts_enabled")
        public boolean isCorporateAccountsEnabled;

		// plc support
        public boolean plc_enabled;
        public String plc_processor;
        public int plc_program_id;
        public String plc_program_name_in_ui;
        public String plc_method;
        public boolean plc_allow_flywheel_service_fee;
        public boolean plc_allow_card_on_file;

        /**
         * Takes priority over recommended_tip in getGuaranteedTip.
         */
        @SerializedName("guaranteed_tip")
        public GuaranteedTip guaranteedTip;

        public boolean share_my_eta_enabled;
        public boolean vehicle_type_select_enabled;
    }

	public static class InviteFriends {
		public int inviter_amount;
		public int invitee_amount;
	}
}
