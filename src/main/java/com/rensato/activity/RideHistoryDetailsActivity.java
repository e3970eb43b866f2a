/*
 * Shows a past ride's detail screen: a map plus driver, payment and lost-item rows. create starts
 * it with no extras, so no ride data is passed in. onCreate binds the service, makes the header
 * back action finish, wraps the map fragment and attaches the row handlers. onDestroy unbinds,
 * pairing with that bind.
 */
package com.rensato.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensato.OnClickListenerNo2Tap;
import com.rensato.SupportMapFragmentSimple;
import com.rensato.impl.LogService;
import com.rensato.map.GoogleMapUiSettingsWrapper;
import com.rensato.map.GoogleMapWrapper;
import com.rensato.map.MarkerWrapper;
import com.rensato.passenger.R;
import com.rensato.view.ScreenHeader;

public class RideHistoryDetailsActivity extends BaseFragmentActivity {

    // map stuff
    private SupportMapFragmentSimple mapView;
    /**
     * Wraps the map fragment. It is assigned in onCreate and read again inside its own ready
     * callback.
     */
    private GoogleMapWrapper map;
    private MarkerWrapper startMarker;
    private MarkerWrapper endMarker;

    public static void create(Context context) {
        Intent intent = new Intent(context, RideHistoryDetailsActivity.class);
        tryStartActivity(context, intent, RideHistoryDetailsActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ride_history_details);
        // Bound before any UI setup, and unbound in onDestroy.
        bindService();

        ScreenHeader header = (ScreenHeader) findViewById(R.id.header);
        header.setBackAction(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });

        mapView = (SupportMapFragmentSimple) getSupportFragmentManager().findFragmentById(R.id.mapview);
        // Map settings are applied only once the map reports ready. The my-location layer is on
        // but its button is hidden, indoor maps are off, zoom works by gesture only, and rotation
        // is allowed.
        map = new GoogleMapWrapper(this, mapView, new GoogleMapWrapper.OnMapReadyCallback() {

            @Override
            public void onMapReady() {
                map.setMyLocationEnabled(true);
                map.setIndoorEnabled(false);
                GoogleMapUiSettingsWrapper uiSettings = map.getUiSettings();
                uiSettings.setZoomControlsEnabled(false);
                uiSettings.setZoomGesturesEnabled(true);
                uiSettings.setRotateGesturesEnabled(true);
                uiSettings.setMyLocationButtonEnabled(false);
            }
        });

        ((RelativeLayout) findViewById(R.id.driver_row)).setOnClickListener(new OnClickListenerNo2Tap("driver_view", TAG) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                // Each row click only runs the base handler and writes a debug log. No screen or
                // action follows.
                LogService.d(RideHistoryDetailsActivity.this.TAG, "driver row");
            }
        });

        TextView driverName = (TextView) findViewById(R.id.driver_name);
        TextView driverCabInfo = (TextView) findViewById(R.id.driver_cab_info);
        RatingBar driverRating = (RatingBar) findViewById(R.id.driver_rating);

        ((RelativeLayout) findViewById(R.id.payment_type_row)).setOnClickListener(new OnClickListenerNo2Tap("payment_type_view", TAG) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                LogService.d(RideHistoryDetailsActivity.this.TAG, "payment row");
            }
        });

        TextView paymentTypeValue = (TextView) findViewById(R.id.payment_type_value);

        ((RelativeLayout) findViewById(R.id.lost_item_row)).setOnClickListener(new OnClickListenerNo2Tap("lost_item_view", TAG) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                LogService.d(RideHistoryDetailsActivity.this.TAG, "lost item row");
            }
        });
    }

    @Override
    public void onDestroy() {
        unbindService();
        super.onDestroy();
    }

}
