/*
 * Lets the user pick where the app's location comes from: real GPS, the centre of a map, or typed
 * coordinates. Each choice sets LocationService's fake-GPS flag and, for the fake choices, its
 * latitude and longitude, then saves the Account and closes the screen. The map is built once in
 * onStart. When ready, it centres on the last known location at zoom 15 and places a marker that
 * the camera listener keeps on the camera target, the point the map button saves.
 * moveCameraForTesting lets test builds move that camera.
 */
package com.rensato.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.fragment.app.FragmentActivity;

import com.rensato.OnClickListenerNo2Tap;
import com.rensato.SupportMapFragmentSimple;
import com.rensato.impl.Account;
import com.rensato.impl.AnalyticsService;
import com.rensato.impl.App;
import com.rensato.impl.BuildConfig;
import com.rensato.impl.LocationService;
import com.rensato.map.BitmapDescriptorFactoryWrapper;
import com.rensato.map.CameraUpdateFactoryWrapper;
import com.rensato.map.CameraUpdateWrapper;
import com.rensato.map.GoogleMapUiSettingsWrapper;
import com.rensato.map.GoogleMapWrapper;
import com.rensato.map.MarkerOptionsWrapper;
import com.rensato.map.MarkerWrapper;
import com.rensato.passenger.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class GpsSettingsActivity extends FragmentActivity {

    private static final String TAG = "GpsSettingsActivity";

    /**
     * Created in onMapReady and moved on every camera change, so it marks the point the fake-GPS
     * map button will store.
     */
    public MarkerWrapper gpsLocationMarker;
    
    private GoogleMapWrapper map;

    public static void create(Context context) {
        context.startActivity(new Intent(context, GpsSettingsActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View rootView = findViewById(android.R.id.content);
        // Pads the root view by the status and navigation bar insets so the layout sits between
        // them; the insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars() | WindowInsetsCompat.Type.statusBars());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });

        setContentView(R.layout.gps_settings);

        findViewById(R.id.gps_settings_real).setOnClickListener(new OnClickListenerNo2Tap("use_real_gps_button", TAG) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                LocationService.getInstance().setUseFakeGps(false);
                // Switching back to real GPS changes only the flag; the stored fake coordinates
                // stay as they were when the Account is saved.
                Account.getInstance().save();
                finish();
            }
        });

        findViewById(R.id.gps_settings_fake).setOnClickListener(new OnClickListenerNo2Tap("use_fake_gps_button", TAG) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                LocationService.getInstance().setUseFakeGps(true);

                // The camera target is the map's centre, where the marker sits; reading it relies
                // on map having been assigned in onStart.
                LatLng latlng = map.getCameraPosition().target;
                LocationService.getInstance().setFakeLatitude(latlng.latitude);
                LocationService.getInstance().setFakeLongitude(latlng.longitude);
                Account.getInstance().save();

                AnalyticsService.trackEvent("selected_fake_location", TAG, new String[]{
                        "selected_location",
                        latlng.latitude + "; " + latlng.longitude});

                finish();
            }
        });

        findViewById(R.id.gps_settings_latlng).setOnClickListener(new OnClickListenerNo2Tap("use_latlng_gps_button", TAG) {
            @Override
            public void onClick(View v) {
                super.onClick(v);

                AlertDialog.Builder alert = new AlertDialog.Builder(GpsSettingsActivity.this);
                alert.setTitle("Enter lat,lng");

                final EditText input = new EditText(App.getContext());
                input.setBackgroundColor(Color.BLACK);
                input.setTextColor(Color.WHITE);
                alert.setView(input);

                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String value = input.getText().toString().trim();
                        // Splits at the first comma, or at the first space when there is no comma,
                        // into at most two parts; so 37.7,-122.4 and 37.7 -122.4 both give 37.7
                        // and -122.4 after trimming.
                        String[] parts = value.split(",", 2);
                        if (parts.length != 2)
                            parts = value.split(" ", 2);
                        double lat;
                        double lng;
                        // One-part input such as 37.7 or an empty field makes parts[1] throw, and
                        // a non-number makes parseDouble throw; both land in the catch, which
                        // shows a toast and returns without changing any setting.
                        try
                        {
                            lat = Double.parseDouble(parts[0].trim());
                            lng = Double.parseDouble(parts[1].trim());
                        }
                        catch (Exception ex)
                        {
                            App.showToast("couldn't parse lat/lng", Toast.LENGTH_SHORT);
                            return;
                        }
                        App.showToast("lat="+lat+" lng="+lng, Toast.LENGTH_SHORT);

                        LocationService.getInstance().setUseFakeGps(true);
                        LocationService.getInstance().setFakeLatitude(lat);
                        LocationService.getInstance().setFakeLongitude(lng);
                        AnalyticsService.trackEvent("selected_fake_location", TAG, new String[]{
                                "selected_location",
                                lat + "; " + lng});
                        Account.getInstance().save();
                        finish();
                    }
                });

                // Cancel changes no setting and leaves this screen open.
                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });

                alert.show();
                input.requestFocus();
            }
        });
    }

    /**
     * Keeps the marker at the camera's centre on every camera move, so the marker shows the point
     * the map button would save.
     */
    private GoogleMap.OnCameraChangeListener mapCameraListener = new GoogleMap.OnCameraChangeListener() {
        @Override
        public void onCameraChange(CameraPosition cameraPosition) {
            gpsLocationMarker.setPosition(cameraPosition.target);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        SupportMapFragmentSimple mapFragment =
                (SupportMapFragmentSimple)getSupportFragmentManager().findFragmentById(R.id.gps_settings_mapview);
        // The map wrapper and ready callback are created only the first time onStart runs.
        if (map != null)
            return;
        map = new GoogleMapWrapper(this, mapFragment, new GoogleMapWrapper.OnMapReadyCallback() {
            @Override
            public void onMapReady() {
                map.setMyLocationEnabled(false);

                final GoogleMapUiSettingsWrapper settings = map.getUiSettings();
                settings.setZoomControlsEnabled(true);
                settings.setRotateGesturesEnabled(false);
                settings.setMyLocationButtonEnabled(false);
                Location lastLocation = LocationService.getInstance().getLastLocation();
                // With no last known location, the camera starts at latitude 0, longitude 0.
                LatLng location = new LatLng(lastLocation != null ? lastLocation.getLatitude() : 0, lastLocation != null ? lastLocation.getLongitude() : 0);
                CameraUpdateWrapper cameraUpdate = CameraUpdateFactoryWrapper.newLatLng(map, location);
                map.moveCamera(cameraUpdate);
                // The zoom of 15 is applied as a separate move after the camera has been centred.
                cameraUpdate = CameraUpdateFactoryWrapper.zoomTo(map, 15f);
                map.moveCamera(cameraUpdate);
                map.setOnCameraChangeListener(mapCameraListener);

                // The marker is placed at the camera target after both moves, which is the last
                // known location or 0,0.
                LatLng gpsLocationLatLng = map.getCameraPosition().target;
                gpsLocationMarker = map.addMarker(
                    new MarkerOptionsWrapper()
                            .icon(BitmapDescriptorFactoryWrapper.fromResource(R.drawable.ic_address_gps_location))
                            .position(gpsLocationLatLng));
                gpsLocationMarker.setVisible(true);
            }
        });
    }

    public void moveCameraForTesting(double lat, double lng) {
        // Outside test mode this throws IllegalArgumentException, so the camera moves only in test
        // builds; map must already have been set by onStart.
        if (!BuildConfig.testMode)
            throw new IllegalArgumentException();
        LatLng l = new LatLng(lat, lng);
        CameraUpdateWrapper camera = CameraUpdateFactoryWrapper.newLatLng(map, l);
        map.moveCamera(camera);
    }

}
