/*
 * Background service behind the home-screen widget. On start it either hands over to the main
 * activity or, in a debuggable build with no active ride, clears the session ride, waits for a
 * location fix, reverse-geocodes it and creates a new ride with that pickup. The location listener
 * triggers the MapService reverse geocode, and onMapServiceCmdDone turns its result into the ride.
 * Ride updates then arrive through rideUpdate. Each stage writes its status into the widget's text
 * view, and the service stops itself when the ride fails or completes.
 */
package com.rensato.impl;

import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.rensato.WidgetProvider;
import com.rensato.activity.FlywheelActivity;
import com.rensato.models.Place;
import com.rensato.models.Ride;
import com.rensato.models.VehicleType;
import com.rensato.passenger.R;

public class WidgetService extends Service
        implements MapService.Listener, ActivityController.RideUpdateListener {

    private static String TAG = "WidgetService";

    int allWidgetIds[];
    AppWidgetManager appWidgetManager;
    private static final String SYNC_CLICKED = "automaticWidgetSyncButtonClick";
    private boolean searchingLocation = false;

    public int onStartCommand(Intent intent, int flags, int startId) {
        LogService.d(TAG, "onStartCommand()");
        appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());

        // A START_STICKY restart delivers a null intent, so the IDs are then looked up from every
        // widget of WidgetProvider.
        if (intent != null) {
            allWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
        } else {
            ComponentName thisWidget = new ComponentName(getApplicationContext(), WidgetProvider.class);
            allWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        }

        LocationService.LocationChangeListener locationChangeListener = new LocationService.LocationChangeListener() {
            @Override
            public void makeUseOfNewLocation(Location location) {
                if (location != null)
                    if (location.getAccuracy() < 20.0F) {
                        // Registered right before the request; onMapServiceCmdDone removes it
                        // after the first reverse-geocode result.
                        MapService.getInstance().addListener(WidgetService.this);
                        MapService.getInstance().onReverseGeocode(location.getLatitude(), location.getLongitude());
                        stopSearchingLocation();

                        LogService.d(TAG, "Location found! : " + location.getLatitude() + ", " + location.getLongitude() +
                                " acc: " + location.getAccuracy());
                    }
            }
        };

        Ride ride = SessionService.getInstance().getRide();

        // A release build, or any build with a ride in an active state, opens the main activity
        // instead and stops this service.
        if (!BuildConfig.isDebuggable || (ride != null && ride.isActiveState())) {
            Intent flywheelIntent = new Intent(this, FlywheelActivity.class);
            flywheelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getContext().startActivity(flywheelIntent);
            stopSelf();
        } else {
            SessionService.getInstance().clearRide();

            // Try to find location and find pickup address
            LocationService.getInstance().removeAllListeners();

            // Earlier listeners were cleared just above, so this listener is the only one
            // receiving fixes.
            LocationService.getInstance().addListener(locationChangeListener);
            searchingLocation = true;
            updateWidgetText("Finding location");

            // From here on, ride updates drive the widget text through rideUpdate.
            ActivityController.addRideUpdateListener(this);
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        LogService.d(TAG, "onDestroy()");
        MapService.getInstance().removeListener(this);
        ActivityController.removeListener(this);
        // Location updates are stopped here only if no accurate fix has arrived; otherwise they
        // were already stopped.
        if (searchingLocation) {
            stopSearchingLocation();
        }
        super.onDestroy();
    }

    private void stopSearchingLocation() {
        // Removes every location listener, not just this service's.
        LocationService.getInstance().removeAllListeners();
        LocationService.getInstance().stopLocationUpdates();
        searchingLocation = false;
    }

    @Override
    public void onMapServiceCmdDone(int cmdId, Object cmdData) {
        // The service listens from its own reverse geocode on and takes only the first reverse
        // geocode result.
        if (cmdId != MapService.CMD_REVERSE_GEOCODE) {
            return;
        }
        MapService.getInstance().removeListener(this);
        MapService.ReverseGeocodeResult rgr = (MapService.ReverseGeocodeResult) cmdData;

        Place pickup = new Place();
        pickup.lat = rgr.mLat;
        pickup.lng = rgr.mLng;
        pickup.address = rgr.mAddress;
        pickup.city = rgr.mCity;
        pickup.postalCode = rgr.mZip;
        pickup.state = rgr.mState;
        pickup.country = rgr.mCountry;
        pickup.formattedAddress = rgr.mFormattedAddress;
        pickup.longName = rgr.mName;

        // The new ride has only the pickup set; the widget then shows the pickup's first display
        // line.
        SessionService.getInstance().createNewRide(pickup, "", null, false, 0, VehicleType.VEHICLE_TYPE_ALL, null, false);

        updateWidgetText(pickup.getDisplayLine1());
    }

    @Override
    public void onMapServiceCmdError(int cmdId, int errorCode) {

    }

    @Override
    public void rideUpdate(Ride ride) {
        if (ride != null) {
            if (ride.isFailed()) {
                updateWidgetText(ride.failure_reason);
                closeRide();
            } else {
                // A completed ride stops the service, but the status text below is still written.
                if (ride.isCompleted()) {
                    closeRide();
                }

                if (ride.isEnRoute()) {
                    updateWidgetText(ride.hail.driver.name + " is En Route");
                } else if (ride.isOnLocation()) {
                    updateWidgetText(ride.hail.driver.name + " is On Location");
                } else {
                    updateWidgetText(ride.status);
                }
            }
        }
    }

    /**
     * Unregisters from ride updates before stopping; onDestroy also removes both listeners.
     */
    private void closeRide() {
        ActivityController.removeListener(this);
        this.stopSelf();
    }

    /**
     * Rebuilds the widget layout with the new text and pushes it to every WidgetProvider instance.
     * appWidgetManager is set in onStartCommand, so this must not run before that.
     */
    private void updateWidgetText(String rText) {
        RemoteViews views = new RemoteViews(this.getPackageName(), R.layout.widget);
        ComponentName thisWidget = new ComponentName(this, WidgetProvider.class);
        views.setTextViewText(R.id.update, rText);
        appWidgetManager.updateAppWidget(thisWidget, views);
    }
}
