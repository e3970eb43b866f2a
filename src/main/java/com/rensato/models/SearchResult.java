/*
 * A driver found by search, parsed from JSON with a position and an optional nested vehicle
 * object, and convertible into a Ride.Driver. Latitude and longitude are required and throw
 * JSONException when missing. Other keys default to 0 or empty strings. Vehicle fields are filled
 * only when the "vehicle" object exists; otherwise they stay 0 or null, and mVehicleType stays
 * null.
 */
package com.rensato.models;

import com.rensato.utils.JSONFix;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResult implements Serializable {

    public int id;
    public String name;
    public String phone;
    public double latitude;
    public double longitude;
    
	public int vehicle_id;
	public int vehicle_fleet_id;
	public String vehicle_fleet_name;
	public long vehicle_seat_count;
	public String vehicle_type;
	public String vehicle_cab_number;
    public String vehicle_cab_number_label;
    public String vehicle_medallion_number;
	public String vehicle_photo_url;

    public int experience_id;
    /**
     * Transient, so it is null again after Java deserialization even if vehicle_type is set.
     */
    public transient VehicleType mVehicleType;

    public SearchResult(JSONObject json) throws JSONException {

    	id = json.optInt("id");
        name = JSONFix.fix(json.optString("name"));
        phone = JSONFix.fix(json.optString("phone"));
        latitude = json.getDouble("latitude");
        longitude = json.getDouble("longitude");

        JSONObject vehicle = json.optJSONObject("vehicle");
        if (vehicle != null) {
        	vehicle_id = vehicle.optInt("id");
        	vehicle_fleet_id = vehicle.optInt("fleet_id");
        	vehicle_fleet_name = JSONFix.fix(vehicle.optString("fleet_name"));
        	vehicle_seat_count = vehicle.optLong("seat_count");
        	vehicle_type = JSONFix.fix(vehicle.optString("vehicle_type"));
        	vehicle_cab_number = JSONFix.fix(vehicle.optString("cab_number"));
            vehicle_cab_number_label = JSONFix.fix(vehicle.optString("cab_number_label"));
            vehicle_medallion_number = JSONFix.fix(vehicle.optString("medallion_number"));
        	vehicle_photo_url = JSONFix.fix(vehicle.optString("photo_url"));
            // When "vehicle_type" is absent, optString yields "", which fromSlug maps to the
            // shared any type.
            mVehicleType = VehicleType.fromSlug(vehicle_type);
        }

        experience_id = json.optInt("experience_id");
    }

    /**
     * Always builds a vehicle, even when the JSON had none. In that case the vehicle id and fleet
     * id become "0" and the other vehicle strings stay null. The Ride.Vehicle constructor takes
     * cab number, fleet id and fleet name, in that order.
     */
    public Ride.Driver toRideDriver() {
        Ride.Driver driver = new Ride.Driver();

        driver.id = String.valueOf(id);
        driver.name = name;
        driver.phone = phone;
        driver.latitude = latitude;
        driver.longitude = longitude;

        driver.vehicle = new Ride.Vehicle(vehicle_cab_number, String.valueOf(vehicle_fleet_id), vehicle_fleet_name);
        driver.vehicle.id = String.valueOf(vehicle_id);
        driver.vehicle.seat_count = vehicle_seat_count;
        driver.vehicle.vehicle_type = vehicle_type;
        driver.vehicle.cab_number_label = vehicle_cab_number_label;
        driver.vehicle.medallion_number = vehicle_medallion_number;
        driver.vehicle.photo_url = vehicle_photo_url;
        driver.vehicle.mVehicleType = mVehicleType;

        return driver;
    }

}
