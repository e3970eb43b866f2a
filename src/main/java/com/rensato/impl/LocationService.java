package com.rensato.impl;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Device location for the whole app. With fake GPS on (debug builds, GpsSettingsActivity), the
 * fake coordinates stand in for every fix handed out.
 */
public class LocationService {
    private static final String TAG = "LocationService";
    private static final long MIN_UPDATE_TIME_MS = 1000;
    private static final float MIN_UPDATE_DISTANCE_M = 0;

    public interface LocationChangeListener {
        void makeUseOfNewLocation(Location location);
    }

    private static LocationService instance;

    private final LocationManager locationManager;
    private final List<LocationChangeListener> listeners = new ArrayList<>();
    private Location lastLocation;

    private boolean useFakeGps = false;
    private double fakeLatitude;
    private double fakeLongitude;

    // The status and provider callbacks are abstract before API 30.
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onNewLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public static LocationService getInstance() {
        if (instance == null) {
            instance = new LocationService();
        }
        return instance;
    }

    private LocationService() {
        locationManager = (LocationManager) App.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static String location2String(double latitude, double longitude) {
        return latitude + "," + longitude;
    }

    /**
     * The last fix this service received (or the fake location), null before the first one.
     */
    public Location getLastLocation() {
        if (useFakeGps) {
            return fakeLocation();
        }
        return lastLocation;
    }

    /**
     * Like getLastLocation, but falls back to the newest fix the system still holds.
     */
    public Location getMyLocation() {
        Location location = getLastLocation();
        if (location == null) {
            for (String provider : locationManager.getAllProviders()) {
                Location known = locationManager.getLastKnownLocation(provider);
                if (known != null && (location == null || known.getTime() > location.getTime())) {
                    location = known;
                }
            }
        }
        return location;
    }

    /**
     * Disabled providers are included: their fixes arrive once the user switches them on. A
     * repeated request replaces the earlier one.
     */
    public void startLocationUpdates() {
        LogService.d(TAG, "startLocationUpdates");
        for (String provider : locationManager.getAllProviders()) {
            locationManager.requestLocationUpdates(provider, MIN_UPDATE_TIME_MS, MIN_UPDATE_DISTANCE_M,
                    locationListener, Looper.getMainLooper());
        }
    }

    public void stopLocationUpdates() {
        LogService.d(TAG, "stopLocationUpdates");
        locationManager.removeUpdates(locationListener);
    }

    /**
     * Also starts the updates, since the listener waits for the next fix.
     */
    public void addListener(LocationChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        startLocationUpdates();
    }

    public void removeListener(LocationChangeListener listener) {
        listeners.remove(listener);
    }

    public void removeAllListeners() {
        listeners.clear();
    }

    /**
     * With the passenger on board, the cab's position is the passenger's position.
     */
    public void updateVehicleLocation(double latitude, double longitude) {
        Location location = new Location("vehicle");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        onNewLocation(location);
    }

    public boolean getUseFakeGps() {
        return useFakeGps;
    }

    public void setUseFakeGps(boolean useFakeGps) {
        this.useFakeGps = useFakeGps;
    }

    public double getFakeLatitude() {
        return fakeLatitude;
    }

    public void setFakeLatitude(double fakeLatitude) {
        this.fakeLatitude = fakeLatitude;
    }

    public double getFakeLongitude() {
        return fakeLongitude;
    }

    public void setFakeLongitude(double fakeLongitude) {
        this.fakeLongitude = fakeLongitude;
    }

    private Location fakeLocation() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(fakeLatitude);
        location.setLongitude(fakeLongitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private void onNewLocation(Location location) {
        lastLocation = location;
        Location current = getLastLocation();
        // Listeners often remove themselves (or all listeners) from the callback.
        for (LocationChangeListener listener : new ArrayList<>(listeners)) {
            listener.makeUseOfNewLocation(current);
        }
    }
}
