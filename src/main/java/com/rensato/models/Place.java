/*
 * Holds a location as a name, street address parts and coordinates. A Place can be built by
 * copying another Place, from a ride location, from either of two JSON shapes, or from a point of
 * interest or destination, and it can be turned back into a ride location. Equality compares name
 * and address while ignoring spaces and case; against a destination, it compares long name and
 * address instead. The display helpers prefer formattedAddress, otherwise joining the non-empty
 * address parts with commas, and they put the name on the first line when there is one.
 */
package com.rensato.models;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

public class Place implements Serializable {

	public long id;
    public String name;
    public String longName;
    public String address;
    public String crossStreet;
    public double lat;
    public double lng;
    public int distance;
    
    public String postalCode;
    public String city;
    public String state;
    public String country;
    public String formattedAddress;

    public Place(){
    	super();
    }
    
    /**
     * Copies every field one by one, so a field added to the class must also be added here.
     */
    public Place(Place place) {
    	super();
    	this.id = place.id;
    	this.name = place.name;
    	this.longName = place.longName;
    	this.address = place.address;
    	this.crossStreet = place.crossStreet;
    	this.lat = place.lat;
    	this.lng = place.lng;
    	this.distance = place.distance;
    	this.postalCode = place.postalCode;
    	this.city = place.city;
    	this.state = place.state;
    	this.country = place.country;
        this.formattedAddress = place.formattedAddress;
    }
    
    /**
     * A null location leaves all fields at their defaults: coordinates 0 and strings null.
     */
    public Place(Ride.Location location) {
        super();
        if (location == null) {
            return;
        }
        this.name = location.name;
        this.longName = location.long_name;
        this.address = location.getAddress();
        this.lat = location.latitude;
        this.lng = location.longitude;
        this.postalCode = location.postal_code;
        this.city = location.city;
        this.state = location.state;
        this.country = location.country;
    }
    
    /**
     * Accepts two shapes. The first has a required "name" plus a nested "location" object whose
     * lat, lng and distance are required. The second is flat and uses "street" and "zip" for
     * address and postal code. A missing required key throws. Optional keys that are absent become
     * empty strings, not null, so the TextUtils.isEmpty checks below still treat them as missing.
     */
    public Place(JSONObject json) throws Exception {
		super();
		if (json.has("location")){
			this.name = json.getString("name");
			JSONObject obj = json.getJSONObject("location");
			this.address = obj.optString("address");
			this.crossStreet = obj.optString("crossStreet");
			this.lat = obj.getDouble("lat");
			this.lng = obj.getDouble("lng");
			this.distance = obj.getInt("distance");
			this.postalCode = obj.optString("postalCode");
			this.city = obj.optString("city");
			this.state = obj.optString("state");
			this.country = obj.optString("country");
		}else {
			this.name = json.optString("name");
			this.longName = json.optString("long_name");
			this.lat = json.getDouble("lat");
			this.lng = json.getDouble("lng");
			this.address = json.optString("street");
			this.city = json.optString("city");
			this.postalCode = json.optString("zip");
			this.state = json.optString("state");
			this.country = json.optString("country");
		}
		
    }

    /**
     * Postal code and cross street are set to null and longName stays null, so
     * hasIncompleteAddress is always true for this source.
     */
    public Place(ApplicationContext.PointOfInterest pointOfInterest) {
        super();
        this.name = pointOfInterest.poi_name;
        this.address = pointOfInterest.address_1;
        this.crossStreet = null;
        this.lat = pointOfInterest.latitude;
        this.lng = pointOfInterest.longitude;
        this.postalCode = null;
        this.city = pointOfInterest.city;
        this.state = pointOfInterest.state;
        this.country = pointOfInterest.country;
    }

    public Place(ApplicationContext.Destination pointOfInterest) {
        super();
        this.longName = pointOfInterest.long_name;
        this.name = pointOfInterest.name;
        this.address = pointOfInterest.address_1;
        this.crossStreet = null;
        this.lat = pointOfInterest.latitude;
        this.lng = pointOfInterest.longitude;
        this.postalCode = pointOfInterest.postal_code;
        this.city = pointOfInterest.city;
        this.state = pointOfInterest.state;
        this.country = pointOfInterest.country;
    }
    
    /**
     * Copies back only the fields Ride.Location has here. id, crossStreet, distance and
     * formattedAddress are dropped.
     */
    public Ride.Location toLocation() {
        Ride.Location loc = new Ride.Location();
        loc.address_1 = this.address;
        loc.city = this.city;
        loc.long_name = this.longName;
        loc.name = this.name;
        loc.state = this.state;
        loc.country = this.country;
        loc.postal_code = this.postalCode;
        loc.latitude =this.lat;
        loc.longitude = this.lng;
        return loc;
    }
    
	/**
	 * Leaves out id, longName and formattedAddress.
	 */
	public String toString(){ 
		StringBuilder sb = new StringBuilder();
		sb.append("name=").append(name);
        sb.append(" address=").append(address);
        sb.append(" crossStreet=").append(crossStreet);
        sb.append(" lat=").append(lat);
        sb.append(" lng=").append(lng);
        sb.append(" distance=").append(distance);
        
        sb.append(" postalCode=").append(postalCode);
        sb.append(" city=").append(city);
        sb.append(" state=").append(state);
        sb.append(" country=").append(country);
		return sb.toString();
	}

    /**
     * Against another Place, "Main St" and "mainst" count as equal names or addresses. Against a
     * Destination, longName and address_1 are compared instead.
     */
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        } else if (o instanceof Place) {
            Place other = (Place) o;
            return equalsNormalized(name, other.name) && equalsNormalized(address, other.address);
        } else if (o instanceof ApplicationContext.Destination) {
            ApplicationContext.Destination other = (ApplicationContext.Destination) o;
            return equalsNormalized(longName, other.long_name) && equalsNormalized(address, other.address_1);
        } else {
            return false;
        }

    }

    /**
     * Only the space character is removed, so tabs or other whitespace still count. Two nulls are
     * equal, but null and "" are not.
     */
    private static boolean equalsNormalized(String s1, String s2) {
        if (s1 == null && s2 == null) {
            return true;
        } else if (s1 == null || s2 == null) {
            return false;
        } else {
            return s1.replace(" ", "").equalsIgnoreCase(s2.replace(" ", ""));
        }
    }
    
    public boolean hasAddress() {
        return !TextUtils.isEmpty(address);
    }

    public boolean hasName() {
        return !TextUtils.isEmpty(name);
    }

    /**
     * True when neither an address nor a name is set, leaving only the coordinates.
     */
    public boolean hasLocationOnly() {
        return !hasAddress() && !hasName();
    }

    /**
     * True if any of the five parts is null or empty.
     */
    public boolean hasIncompleteAddress() {
        return TextUtils.isEmpty(address)
                || TextUtils.isEmpty(city)
                || TextUtils.isEmpty(state)
                || TextUtils.isEmpty(postalCode)
                || TextUtils.isEmpty(country);

    }
    
    /**
     * Skips empty parts so no doubled commas appear. For example, address "1 Main St", empty city,
     * state "CA" and country "US" give "1 Main St, CA, US". If every part is empty, the result is
     * "".
     */
    public String getFullAddress() {
    	ArrayList<String> items = new ArrayList<String>();
    	if (hasAddress()) items.add(address);
    	if (!TextUtils.isEmpty(city)) items.add(city);
    	if (!TextUtils.isEmpty(state)) items.add(state);
    	if (!TextUtils.isEmpty(postalCode)) items.add(postalCode);
        if (!TextUtils.isEmpty(country)) items.add(country);
    	
    	StringBuilder sb = new StringBuilder();
    	for (int i=0; i<items.size(); i++) {
    		sb.append(items.get(i));
    		if (i != items.size()-1) {
    			sb.append(", ");
    		}
    	}
    	
    	return sb.toString();
    }

    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }

    public String getDisplayAddress() {
        return !TextUtils.isEmpty(formattedAddress) ? formattedAddress : getFullAddress();
    }

    public String getDisplayLine1() {
        return hasName() ? name : getDisplayAddress();
    }

    public String getDisplayLine2() {
        return hasName() ? getDisplayAddress() : null;
    }

}
