/*
 * Shows one scheduled ride read-only and lets the passenger cancel it or add it to a calendar. The
 * static starters pack the Ride and a foreground flag into the intent. onCreate reads them back,
 * registers for ride updates, binds the service and builds the UI, and finishes at once if the
 * extras or the ride are missing. initUI chooses the header-back layout or the done-button layout
 * from the flag, wires the click handlers and fills a three-row list. Cancelling passes through a
 * confirm dialog to cancelRide, and its server callback or a matching ride update closes the
 * screen with RESULT_OK.
 */
package com.rensato.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.rensato.ListViewItem;
import com.rensato.ListViewItemAdapter;
import com.rensato.ListViewItemBase;
import com.rensato.OnClickCallback;
import com.rensato.OnClickListenerNo2Tap;
import com.rensato.impl.ActivityController;
import com.rensato.impl.App;
import com.rensato.models.Ride;
import com.rensato.net.Rides;
import com.rensato.passenger.R;
import com.rensato.view.ScreenHeader;
import com.alrolix.FlywheelService;

import java.util.ArrayList;
import java.util.List;

/**
 * RideDetailsActivity
 * Read-only ride details. User cancels ride via this screen as well.
 */
public class RideDetailsActivity extends BaseActivity implements ActivityController.RideUpdateListener {
    /**
     * Intent extra keys shared by the starters and onCreate. If the ride key differs between the
     * two sides, ride comes back null and the screen closes immediately.
     */
    public static final String RIDE_PARAM = "rideDetails_ride";
    public static final String SHOW_BACK_ICON_PARAM = "rideDetails_showBack";

    /**
     * Set once in onCreate, where a null value finishes the activity before listeners or UI are
     * set up, so later code reads it without null checks.
     */
    private Ride ride;

    private boolean showBackIcon;

    /**
     * Starts the screen without expecting a result. The foreground argument becomes showBackIcon.
     */
    public static void create(Context context, Ride ride, boolean foreground) {
        Intent intent = new Intent(context, RideDetailsActivity.class);
        intent.putExtra(RIDE_PARAM, ride);
        intent.putExtra(SHOW_BACK_ICON_PARAM, foreground);
        tryStartActivity(context, intent, RideDetailsActivity.class);
    }

    /**
     * Same extras as create, but the caller receives RESULT_OK under requestCode from whichever
     * closing path sets it.
     */
    public static void createForResult(Activity activity, int requestCode, Ride ride, boolean foreground) {
        Intent intent = new Intent(activity, RideDetailsActivity.class);
        intent.putExtra(RIDE_PARAM, ride);
        intent.putExtra(SHOW_BACK_ICON_PARAM, foreground);
        tryStartActivityForResult(activity, intent, requestCode, RideDetailsActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ride_details);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            showBackIcon = extras.getBoolean(SHOW_BACK_ICON_PARAM);
            ride = (Ride)extras.getSerializable(RIDE_PARAM);
            if(ride == null){
                finish();
                return;
            }
            // Registered here and removed in onDestroy, so updates arriving while the screen
            // exists reach rideUpdate.
            ActivityController.addRideUpdateListener(this);
            bindService();
            initUI();
        } else {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        unbindService();
        ActivityController.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void rideUpdate(Ride updatedRide) {
        // Ids are compared as strings, so the check does not depend on the type of id. For
        // example, an update for ride 7 is ignored on ride 42's screen because "7" differs from
        // "42". A null update is not filtered and also closes the screen.
        if (updatedRide != null && !String.valueOf(updatedRide.id).equals(String.valueOf(ride.id))) {
            return;
        }
        // An update for this ride means its state changed elsewhere, so the read-only view is
        // closed and the caller gets RESULT_OK.
        setResult(Activity.RESULT_OK);
        finish();
    }

    private void initUI() {
        View policyRow = findViewById(R.id.rides_details_policy);
        ScreenHeader header = (ScreenHeader) findViewById(R.id.header);
        Button doneButton = (Button) findViewById(R.id.rides_details_done_button);

        // Either branch leaves one on-screen exit besides the system back key: the header arrow or
        // the done button. Both finish with RESULT_OK.
        header.showBackIcon(showBackIcon);
        if (showBackIcon) {
            header.setText(getString(R.string.rides_details_screen_title));
            header.setBackAction(new Runnable() {
                @Override
                public void run() {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }, TAG);

            doneButton.setVisibility(View.GONE);
            // with the done button hidden, move the policy row to the bottom of the parent
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) policyRow.getLayoutParams();
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            policyRow.setLayoutParams(params);
        } else {
            doneButton.setOnClickListener(new OnClickListenerNo2Tap("done_button", TAG) {
                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });

        }

        policyRow.setOnClickListener(new OnClickListenerNo2Tap("policy_view", TAG) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                App.openEmbeddedBrowser(RideDetailsActivity.this,
                        getString(R.string.about_cancellation_policy_url),
                        getString(R.string.about_cancellation_policy_text));
            }
        });

        findViewById(R.id.rides_details_cancel).setOnClickListener(new OnClickListenerNo2Tap("ride_details_cancel_button", TAG) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                // Cancelling needs confirmation. Only the yes callback calls cancelRide, and the
                // no callback does nothing beyond its base handler.
                show2ButtonDialog(getString(R.string.cancellation_dialog_title_ride),
                                  getString(R.string.cancellation_dialog_body),
                                  getString(R.string.yes_cancel),
                                  new OnClickCallback("confirm_cancel_scheduled_dlg_yes_button", RideDetailsActivity.this.TAG) {
                                      @Override
                                      public void onClick() {
                                          super.onClick();
                                          cancelRide();
                                      }
                                  },
                                  getString(R.string.no),
                                  new OnClickCallback("confirm_cancel_scheduled_dlg_no_button", RideDetailsActivity.this.TAG) {
                                      @Override
                                      public void onClick() {
                                          super.onClick();
                                      }
                                  });
            }
        });

        findViewById(R.id.rides_details_add_to_calendar).setOnClickListener(new OnClickListenerNo2Tap("add_to_calendar_view", TAG) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                // Opens the calendar's edit screen prefilled instead of inserting an event
                // directly. The title names the drop-off city and place, or uses a generic title
                // when there is no drop-off. The location is the full pickup address when one is
                // known.
                Intent calendarIntent = new Intent(Intent.ACTION_EDIT);
                calendarIntent.setType("vnd.android.cursor.item/event");
                if (ride.drop_off_location != null) {
                    calendarIntent.putExtra(CalendarContract.Events.TITLE, getString(R.string.rides_details_screen_calendar_even_title, ride.drop_off_location.city, ride.drop_off_location.name));
                } else {
                    calendarIntent.putExtra(CalendarContract.Events.TITLE, getString(R.string.rides_details_screen_calendar_even_empty_title));
                }
                if (ride.pick_up_location != null) {
                    calendarIntent.putExtra(CalendarContract.Events.EVENT_LOCATION, ride.pick_up_location.getFullLocation());
                }
                calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, ride.getPickUpTimeMilliseconds());
                // event ends five minutes after pickup
                calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, ride.getPickUpTimeMilliseconds() + 300000L);
                calendarIntent.putExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false);
                startActivity(calendarIntent);
            }
        });

        initListView();
    }

    private void initListView() {
        List<ListViewItemBase> itemList = new ArrayList<ListViewItemBase>();
        // Rows are pickup, drop-off and pickup time. A missing location gives empty strings
        // instead of dropping the row, so the list always has three rows. The time row is
        // formatted in the ride's own time zone and has no second line.
        itemList.add(new ListViewItem(ride.pick_up_location == null ? "" : ride.pick_up_location.getNameOrAddress(), ride.pick_up_location == null ? "" : ride.pick_up_location.getCityState(), -1, com.rensato.passenger.R.drawable.ic_gray_pickup_point));
        itemList.add(new ListViewItem(ride.drop_off_location == null ? "" : ride.drop_off_location.getLongAndShortNameOrAddress(), ride.drop_off_location == null ? "" : ride.drop_off_location.getCityState(), -1, com.rensato.passenger.R.drawable.ic_gray_destination));
        itemList.add(new ListViewItem(Ride.getFormattedDateAndTime(ride.getPickUpTimeMilliseconds(), ride.getTimeZone()), null, -1, com.rensato.passenger.R.drawable.ic_gray_pickup_time));

        ListViewItemAdapter detailsAdapter = new ListViewItemAdapter(getApplicationContext(), itemList);
        ListView lv = (ListView) findViewById(R.id.rides_details_list);
        lv.setAdapter(detailsAdapter);
        lv.setTextFilterEnabled(false);
    }

    private void cancelRide() {
        // Copied to a final local so the anonymous callback can reach it. Inside the callback, the
        // parameter named ride hides this field.
        final Ride finalRide = ride;
        if (finalRide == null) {
            App.showToast(getString(R.string.could_not_cancel_request_toast), Toast.LENGTH_SHORT);
            return;
        }

        final Rides.Listener callback = new Rides.Listener() {
            @Override
            public void onRideRequestDone(int requestId, Ride ride) {
                // Success path: hide progress, log the event, remove the returned ride from
                // FlywheelService's scheduled rides, then close with RESULT_OK.
                hidePleaseWait();
                track("ride_details_cancel");
                if(ride != null) {
                    FlywheelService.getInstance().removeScheduledRide(ride);
                }
                App.showToast(R.string.canceled_ride_toast, Toast.LENGTH_SHORT);
                setResult(Activity.RESULT_OK);
                finish();
            }
            @Override
            public void onRideRequestError(int requestId, int httpCode, String error) {
                trackError("ride_details_cancel", error);

                // A 400 whose error says the ride is already terminal or does not exist counts as
                // cancelled. The success path then runs with finalRide, so the ride is still
                // removed locally. Any other error keeps the screen open and shows a failure
                // toast.
                if (httpCode == 400 && (error.contains("ride_status_terminal") || error.contains("ride_does_not_exist"))) {
                    // If the error is because the ride is already terminal, then just declare success and call
                    // the onRideRequestDone() handler.
                    onRideRequestDone(requestId, finalRide);
                } else {
                    hidePleaseWait();
                    App.showToast(getString(R.string.could_not_cancel_ride_toast), Toast.LENGTH_SHORT);
                }
            }
        };

        // Shown before the request. Every callback path hides it, including the terminal-ride
        // case, which goes through onRideRequestDone.
        showPleaseWait();

        // This asks the server for status "canceled" with reason "no_longer_need_cab" and no reason
        // text.
        Rides.getInstance().putRideUpdate(finalRide.id, "canceled", "no_longer_need_cab", null/*cancellationReasonText*/, callback);
    }

    @Override
    public void onBackPressed() {
        // System back also reports RESULT_OK, so a caller waiting for a result gets the same code
        // whether or not the ride was cancelled.
        setResult(Activity.RESULT_OK);
        super.onBackPressed();
    }
}
