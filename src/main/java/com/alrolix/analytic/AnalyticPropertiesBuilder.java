/*
 * Builds analytics events from a template that holds app and device fields gathered once at
 * construction. newEvent clones that template and appends per-event data: timestamp, device id,
 * current ride and hail state, passenger id and last known location. If any step throws, the event
 * is still returned with the fields appended before the failure.
 */
package com.alrolix.analytic;

import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import com.rensato.impl.App;
import com.rensato.impl.BuildConfig;
import com.rensato.impl.LocationService;
import com.rensato.impl.LogService;
import com.rensato.impl.SessionService;
import com.rensato.models.Passenger;
import com.rensato.models.Ride;
import com.rensato.utils.MiscUtils;
import com.alrolix.FlywheelService;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class AnalyticPropertiesBuilder {
    private static final String TAG = "AnalyticPropertiesBuilder";

    private AnalyticsEvent baseEvent;

    /**
     * The fixed app and device fields are captured once, when the builder is created.
     */
    public AnalyticPropertiesBuilder() {
        baseEvent = new AnalyticsEvent();

        buildInitialInfo();
    }

    public AnalyticsEvent newEvent(){
        // Cloning keeps the base template unchanged, so per-event fields never pile up across
        // events.
        AnalyticsEvent event = baseEvent.clone();
        try{
            event.add("timestamp", System.currentTimeMillis());
            addDeviceInfo(event);
            addRideDetails(event);
            addPassengerDetails(event);
            addCurrentLocation(event);
        } catch(Exception e) {
            // Fields added before the exception stay in the returned event, since add appends
            // directly.
            LogService.d(TAG, "fail add extra info");
        }

        return event;
    }

    private static void addDeviceInfo(AnalyticsEvent event) {
        event.add("device_id", MiscUtils.getDeviceID());
    }

    private static void addRideDetails(AnalyticsEvent event){
        Ride currentRide = SessionService.getInstance().getRide();
        if(currentRide != null){
            event.add("rideStatus", currentRide.status);
            if(currentRide.hail != null) {
                event.add("hailStatus", currentRide.hail.status);

                if(currentRide.hail.driver != null) {
                    if(!TextUtils.isEmpty(currentRide.hail.driver.id)) {
                        event.add("driver_id", currentRide.hail.driver.id);
                    }

                    // Written as "lat,lng" text, for example latitude 40.7 and longitude -73.9
                    // give "40.7,-73.9".
                    event.add("driver_location", currentRide.hail.driver.latitude + "," + currentRide.hail.driver.longitude);

                    if(currentRide.hail.driver.vehicle != null && !TextUtils.isEmpty(currentRide.hail.driver.vehicle.fleet_id)) {
                        event.add("fleet_id", currentRide.hail.driver.vehicle.fleet_id);
                    }
                }
            } else {
                // Any event always carries rideStatus and hailStatus, with "none" filling in when
                // there is no ride or no hail.
                event.add("hailStatus", "none");
            }

            if(!TextUtils.isEmpty(currentRide.id)){
                event.add("ride_id", currentRide.id);
            }
        } else {
            event.add("rideStatus", "none");
            event.add("hailStatus", "none");
        }
    }

    private static void addPassengerDetails(AnalyticsEvent event) {
        // getInstance creates the service if it does not exist, so building an event can start
        // one, including its relogin.
        FlywheelService flywheelService = FlywheelService.getInstance();
        if(flywheelService != null) {
            Passenger p = FlywheelService.getInstance().getPassenger();
            if(p != null) {
                // Also sets the Crashlytics user id and custom key each time an event is built for
                // a known passenger.
                FirebaseCrashlytics.getInstance().setUserId(p.id);
                FirebaseCrashlytics.getInstance().setCustomKey("id", p.id);
                event.add("passenger_id", p.id);
            }
        }
    }

    private static void addCurrentLocation(AnalyticsEvent event) {
        Location currentLocation = LocationService.getInstance().getLastLocation();
        if(currentLocation != null){
            event.add("user_location", currentLocation.getLatitude() + "," + currentLocation.getLongitude());
        }
    }

    private void buildInitialInfo() {
        baseEvent.add("app_release", BuildConfig.VERSION);
        baseEvent.add("version", BuildConfig.VERSION);
        baseEvent.add("client_type", "android");

        baseEvent.add("app_name", "Flywheel:Android_passenger");
        baseEvent.add("brand", Build.MANUFACTURER + " " + Build.MODEL);
        baseEvent.add("device_model", Build.DEVICE + " " + Build.MODEL);
        baseEvent.add("manufacturer", Build.MANUFACTURER);
        baseEvent.add("model", Build.MODEL);
        baseEvent.add("os", "android");
        baseEvent.add("os_version", Build.VERSION.RELEASE);
        String appVersion = "unknown";
        try {
            // The numeric versionCode is stored as a string, and it stays "unknown" when the
            // package lookup fails.
            appVersion = Integer.toString(
                    App.getContext().getPackageManager().getPackageInfo(
                            App.getContext().getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException ignore) {}
        baseEvent.add("app_version", appVersion);
    }
}
