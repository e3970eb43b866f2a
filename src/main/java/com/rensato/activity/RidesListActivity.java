/*
 * Lists the passenger's rides in scheduled or past mode, chosen by the IS_PAST_RIDES extra, which
 * also picks the header title and empty-state text. setupView rebuilds the list on every onResume
 * and again when the service connects, and signed-out users always see the empty state. Tapping a
 * ride logs an analytics event, and in scheduled mode also opens its details. Leaving by the
 * header or back returns RESULT_OK.
 */
package com.rensato.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.rensato.ScheduledRideAdapter;
import com.rensato.impl.AnalyticsService;
import com.rensato.models.Ride;
import com.rensato.passenger.R;
import com.rensato.view.ScreenHeader;

import java.util.ArrayList;
import java.util.List;

public class RidesListActivity extends BaseActivity {

    public static final String IS_PAST_RIDES = "isPastRides";

    /**
     * Defaults to false, which selects the scheduled-rides mode.
     */
    private boolean isPastRides;

    public static void create(Context context, boolean isPastRides) {
        Intent i = new Intent(context, RidesListActivity.class);
        i.putExtra(IS_PAST_RIDES, isPastRides);
        tryStartActivity(context, i, RidesListActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.scheduled_rides);
        bindService();

        ScreenHeader header = (ScreenHeader) findViewById(R.id.header);
        header.setBackAction(new Runnable() {
            @Override
            public void run() {
                setResult(RESULT_OK);
                finish();
            }
        }, TAG);

        // Without extras the flag keeps its false default.
        if (getIntent().getExtras() != null) {
            isPastRides = getIntent().getExtras().getBoolean(IS_PAST_RIDES, false);
        }
        setTitle();

    }

    @Override
    public void onResume() {
        super.onResume();
        setupView();
    }

    /**
     * Chooses between the list and the empty state; an empty ride list is shown the same way as
     * being signed out.
     */
    private void setupView() {
        if (isServiceFullyLoggedIn()) {
            List<Ride> rides;
            if (isPastRides) {
                rides = new ArrayList<Ride>();
            } else {
                rides = flywheelService.getListOfScheduledRides();
            }

            if (!rides.isEmpty()) {
                showRidesList(rides);
            } else {
                hideRidesList();
            }
        } else {
            hideRidesList();
        }
    }

    /**
     * Empty state: past mode hides the extra notes text, and both modes show divider1, hide
     * divider2 and detach the adapter so no stale rows remain.
     */
    private void hideRidesList() {
        TextView noRidesText = (TextView) findViewById(R.id.schld_rides_no_rides);
        noRidesText.setVisibility(View.VISIBLE);
        if (!isPastRides) {
            findViewById(R.id.schld_rides_no_rides_notes).setVisibility(View.VISIBLE);
            noRidesText.setText(R.string.scheduled_rides_screen_no_rides);
        } else {
            findViewById(R.id.schld_rides_no_rides_notes).setVisibility(View.GONE);
            noRidesText.setText(R.string.past_rides_screen_no_rides);
        }
        findViewById(R.id.divider1).setVisibility(View.VISIBLE);
        findViewById(R.id.divider2).setVisibility(View.GONE);
        ListView listView = (ListView) findViewById(R.id.rides_list);
        listView.setVisibility(View.GONE);
        listView.setAdapter(null);
    }

    /**
     * Reverses every visibility change made by hideRidesList, so the two can alternate across
     * resumes.
     */
    private void showRidesList(final List<Ride> ridesList) {
        findViewById(R.id.schld_rides_no_rides).setVisibility(View.GONE);
        findViewById(R.id.schld_rides_no_rides_notes).setVisibility(View.GONE);
        findViewById(R.id.divider1).setVisibility(View.GONE);
        findViewById(R.id.divider2).setVisibility(View.VISIBLE);
        ListView listView = (ListView) findViewById(R.id.rides_list);
        listView.setVisibility(View.VISIBLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The index is checked before building the event name, which falls back to unknown
                // past the list's end.
                AnalyticsService.trackEvent("ride_id_" + (i < ridesList.size() ? ridesList.get(i).id : "unknown"), TAG);
                if (!isPastRides) {
                    RideDetailsActivity.create(RidesListActivity.this, ridesList.get(i), true);
                }
            }
        });
        // A fresh adapter is built from the list fetched on each setupView call.
        final ScheduledRideAdapter adapter = new ScheduledRideAdapter(this, ridesList);
        listView.setAdapter(adapter);
    }

    private void setTitle() {
        ScreenHeader header = (ScreenHeader) findViewById(R.id.header);
        if (!isPastRides) {
            header.setText(getString(R.string.scheduled_rides_screen_title));
        } else {
            header.setText(getString(R.string.past_rides_screen_title));
        }
    }

    @Override
    public void serviceConnected() {
        setupView();
    }

    @Override
    public void onDestroy() {
        unbindService();
        super.onDestroy();
    }

    /**
     * Back reports RESULT_OK, matching the header's back action.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        super.onBackPressed();
    }
}
