package com.rensato.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.rensato.utils.JSONFix;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * writeToParcel and the Parcel constructor must keep the same field order: int, string, int,
 * string.
 */
public class NearestDriverResult implements Parcelable {
  public int id;
  public String name;
  public int vehicle_fleet_id;
  public String vehicle_fleet_name;

  public NearestDriverResult(JSONObject json) throws JSONException {
    id = json.optInt("id");
    name = JSONFix.fix(json.optString("display_name"));
    // Falls back to "name" when display_name is empty.
    if (TextUtils.isEmpty(name)) {
      name = JSONFix.fix(json.optString("name"));
    }
    // The "vehicle" object and its "fleet" object are required, since getJSONObject throws
    // JSONException when either is absent.
    JSONObject vehicleJsonObj = json.getJSONObject("vehicle");
    if (vehicleJsonObj != null) {
      JSONObject fleetJsonObj = vehicleJsonObj.getJSONObject("fleet");
      if (fleetJsonObj != null) {
        vehicle_fleet_id = fleetJsonObj.optInt("id");
        vehicle_fleet_name = JSONFix.fix(fleetJsonObj.optString("name"));
      }
    }
  }

  private NearestDriverResult(Parcel source) {
    id = source.readInt();
    name = source.readString();
    vehicle_fleet_id = source.readInt();
    vehicle_fleet_name = source.readString();
  }

  public static final Creator<NearestDriverResult> CREATOR = new Creator<NearestDriverResult>() {
    @Override
    public NearestDriverResult createFromParcel(Parcel source) {
      return new NearestDriverResult(source);
    }

    @Override
    public NearestDriverResult[] newArray(int i) {
      return new NearestDriverResult[i];
    }
  };

  /**
   * Describe the kinds of special objects contained in this Parcelable's
   * marshaled representation.
   *
   * @return a bitmask indicating the set of special object types marshaled
   * by the Parcelable.
   */
  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * Flatten this object in to a Parcel.
   *
   * @param dest  The Parcel in which the object should be written.
   * @param flags Additional flags about how the object should be written.
   *              May be 0 or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.id);
    dest.writeString(this.name);
    dest.writeInt(this.vehicle_fleet_id);
    dest.writeString(this.vehicle_fleet_name);
  }

  public Ride.Driver toRideDriver() {
    Ride.Driver driver = new Ride.Driver();
    // Ride.Driver and Ride.Vehicle take ids as strings.
    driver.id = String.valueOf(this.id);
    driver.name = this.name;
    driver.vehicle = new Ride.Vehicle("0", String.valueOf(this.vehicle_fleet_id), this.vehicle_fleet_name);
    return driver;
  }
}
