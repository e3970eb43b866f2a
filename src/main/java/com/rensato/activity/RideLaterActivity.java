/*
 * Lets the passenger pick a pickup date, a five-minute time slot, AM or PM and, optionally, one of
 * up to three nearby destinations for a scheduled ride, then hands the result to
 * RideLaterController. createForResult packs the pickup, time zone, optional destination, time and
 * notes, and vehicle slug into extras, and onCreate reads them back. fillDateTimeLists and
 * fillDestinationsList rebuild the wheels and list on create and on every resume. Wheel and list
 * listeners keep the selected* fields current, and getSelectedDateInMillis turns them into an
 * instant in the pickup's time zone. A new pickup location comes back through onActivityResult and
 * may fetch a fresh context that replaces the time zone and destinations.
 */
package com.rensato.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.WheelVerticalView;
import antistatic.spinnerwheel.adapters.ArrayWheelAdapter;
import antistatic.spinnerwheel.adapters.OnTextViewConfigureListener;

import com.rensato.OnClickListenerNo2Tap;
import com.rensato.UI;
import com.rensato.controller.RideLaterController;
import com.rensato.impl.Account;
import com.rensato.impl.App;
import com.rensato.impl.LogService;
import com.rensato.impl.SessionService;
import com.rensato.models.ApplicationContext;
import com.rensato.models.Place;
import com.rensato.models.VehicleType;
import com.rensato.net.Applications;
import com.rensato.passenger.R;
import com.rensato.utils.Geo;
import com.rensato.view.ScreenHeader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

/**
 * Screen for scheduling a ride. currentDestination and currentBookingTime carry a previous choice
 * across wheel rebuilds, while the selected* fields hold what the widgets show right now.
 */
public class RideLaterActivity extends BaseFragmentActivity {
    /**
     * Intent extra keys written by createForResult and read in onCreate.
     */
    public static final String TIME = "rideLaterActivity_time";
    public static final String TIME_ZONE = "rideLaterActivity_timeZone";
    public static final String PICKUP_POINT = "rideLaterActivity_src";
    public static final String DESTINATION_POINT = "rideLaterActivity_dst";
    public static final String NOTES = "rideLaterActivity_notes";
    public static final String VEHICLE_TYPE = "VEHICLE_TYPE";

    /**
     * Cut-off compared against distances computed with the 'M' unit flag of Geo.distance;
     * destinations past it are not listed.
     */
    private static final double MAX_DESTINATION_DISTANCE = 75;
    /**
     * Backing lists for the three wheels and their adapters; a wheel position is an index into the
     * matching list.
     */
    private List<PickupDate> pickupDateList = new ArrayList<>();
    private List<PickupTime> pickupTimeList = new ArrayList<>();
    private List<PickupTimeMidday> pickupTimeMiddayList = new ArrayList<>();
    private RideLaterController controller;
    /**
     * Set by the wheel change listeners and read back explicitly after each rebuild;
     * getSelectedDateInMillis needs all three non-null.
     */
    private PickupDate selectedDate;
    private PickupTime selectedTime;
    private PickupTimeMidday selectedTimeMidday;
    /**
     * Destination checked in the list, or null when none is checked; converted to a Place only
     * when scheduling.
     */
    private ApplicationContext.Destination selectedDestination;
    /**
     * Must be non-null before any view work; onCreate finishes the activity otherwise.
     */
    private Place currentPickupPoint;
    /**
     * Preselects a destination row, and also gates restoring currentBookingTime: fillDateTimeLists
     * ignores the stored time when this is null.
     */
    private Place currentDestination;
    private VehicleType mVehicleType;
    private TextView LocationAddressTextView;
    private TextView LocationCityStateTextView;
    /**
     * Epoch milliseconds of a previously chosen pickup, or 0 when none was passed.
     */
    private long currentBookingTime;
    private String currentNotes;
    /**
     * Time zone ID used to read the stored time and to build the result instant; replaced when a
     * new pickup location returns a fresh context.
     */
    private String timeZone;

    /**
     * Launch without a destination or stored time; passing 0 means no TIME extra is written.
     */
    public static void createForResult(Activity from, int requestCode, Place pickupPoint, String timeZone, String
            bookingNotes, VehicleType ridetype) {
        createForResult(from, requestCode, pickupPoint, null, 0, timeZone, bookingNotes, ridetype);
    }

    /**
     * Optional extras are only written when present, so onCreate sees null or 0 for them.
     * mVehicleType must be non-null because its slug is read unconditionally.
     */
    public static void createForResult(Activity from, int requestCode, Place pickupPoint, Place destinationPoint,
                                       long time, String timeZone, String notes, VehicleType mVehicleType) {
        Intent intent = new Intent(from, RideLaterActivity.class);
        intent.putExtra(PICKUP_POINT, pickupPoint);
        intent.putExtra(TIME_ZONE, timeZone);
        if (destinationPoint != null) intent.putExtra(DESTINATION_POINT, destinationPoint);
        if (time != 0) intent.putExtra(TIME, time);
        if (notes != null) intent.putExtra(NOTES, notes);
        intent.putExtra(VEHICLE_TYPE, mVehicleType.getSlug());
        tryStartActivityForResult(from, intent, requestCode, RideLaterActivity.class);
    }

    @SuppressWarnings("SpellCheckingInspection")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ride_later);

        String minTimeContent = getString(R.string.ride_later_validation_mintime_alert_body,
                minuteOrMinutesText(App.applicationContext.scheduledRideCountdownWindowM()));

        // Missing extras come back as null, and TIME falls back to 0.
        currentPickupPoint = (Place) getIntent().getSerializableExtra(PICKUP_POINT);
        currentDestination = (Place) getIntent().getSerializableExtra(DESTINATION_POINT);
        currentBookingTime = getIntent().getLongExtra(TIME, 0);
        currentNotes = getIntent().getStringExtra(NOTES);
        timeZone = getIntent().getStringExtra(TIME_ZONE);

        String ridetype = getIntent().getStringExtra(VEHICLE_TYPE);
        mVehicleType = VehicleType.fromSlug(ridetype);

        // Leave before any view lookup or controller creation; onDestroy handles the resulting
        // null controller.
        if (currentPickupPoint == null) {
            track("ride_later_null_pickup_point_error");
            finish();
            return;
        }

        LocationAddressTextView = (TextView) findViewById(R.id.ride_later_location_address);
        LocationCityStateTextView = (TextView) findViewById(R.id.ride_later_location_city_state);

        {
            ScreenHeader header = (ScreenHeader) findViewById(R.id.header);
            header.setBackAction(new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            }, TAG);
        }

        {
            Button doneButton = (Button) findViewById(R.id.ride_later_done_button);
            doneButton.setOnClickListener(new OnClickListenerNo2Tap("done_button", TAG) {
                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    // The time is computed at tap time from the current wheel positions, not from
                    // currentBookingTime.
                    controller.tapScheduleRide(currentPickupPoint,
                            selectedDestination == null ? null : new Place(selectedDestination),
                            getSelectedDateInMillis(), timeZone, currentNotes, mVehicleType);
                }
            });
        }

        {
            RelativeLayout horizontalLayout = (RelativeLayout) findViewById(R.id.poi_information);
            horizontalLayout.setOnClickListener(new OnClickListenerNo2Tap("poi_info_view", TAG) {
                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    // Save the current choices before opening the location picker. onResume
                    // rebuilds the wheels and list on return and restores them from these fields.
                    // The time only comes back if a destination was also chosen.
                    currentDestination = selectedDestination == null ? null : new Place(selectedDestination);
                    currentBookingTime = getSelectedDateInMillis();
                    controller.tapPickupLocation(currentPickupPoint);
                }
            });
        }

        // The pickup text is shown before the wheels and list are built; the controller exists
        // before any click can reach it.
        updatePickupPointView();
        controller = new RideLaterController(this);
        fillDateTimeLists();
        fillDestinationsList();
        bindService();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refresh today/tomorrow in case the date changed while the activity was in the background
        PickupDate.today = GregorianCalendar.getInstance();
        PickupDate.tomorrow = GregorianCalendar.getInstance();
        PickupDate.tomorrow.add(Calendar.DATE, 1);

        // Shown on each resume for as long as the account flag stays true; nothing here clears it.
        showFirstTimeAlert();
        // Runs on every resume, including right after onCreate and after onActivityResult, so the
        // wheels and list reflect any changed pickup or stored selection.
        fillDateTimeLists();
        fillDestinationsList();
    }

    @Override
    public void onDestroy() {
        // controller is null when onCreate finished early for a missing pickup.
        if (controller != null) controller.destroy();
        unbindService();
        super.onDestroy();
    }

    /**
     * Tells the passenger about scheduled-ride limits while the account's first-time flag is set,
     * and records that the notice was shown.
     */
    private void showFirstTimeAlert() {
        if (Account.getInstance().isPickupDetailsFirsttime()) {
            showOKDialog(R.string.ride_later_first_time_alert_title, R.string.ride_later_first_time_alert_body);
            track("ride_later_airport_only_notification");
        }
    }

    /**
     * Two-line pickup summary; currentPickupPoint must be non-null here.
     */
    private void updatePickupPointView() {
        LocationAddressTextView.setText(currentPickupPoint.getDisplayLine1());
        LocationCityStateTextView.setText(currentPickupPoint.getDisplayLine2());
    }

    /**
     * Builds the date, time and AM/PM wheels. It preselects either the stored booking time (only
     * when a destination is set) or a default of one hour from now rounded to a slot. The lists
     * are cleared first because this runs again on every resume.
     */
    private void fillDateTimeLists() {
        final OnTextViewConfigureListener listener = new OnTextViewConfigureListener() {
            @Override
            public void onConfigure(TextView v) {
                UI.applyCustomFont(v);
            }
        };

        pickupDateList.clear();
        pickupTimeList.clear();
        pickupTimeMiddayList.clear();

        // The stored instant is read in the pickup's time zone, so its year, month and day fields
        // are local to the pickup.
        Calendar currentSelected = currentDestination != null ? GregorianCalendar.getInstance(TimeZone.getTimeZone(timeZone)) : null;
        if (currentSelected != null) currentSelected.setTimeInMillis(currentBookingTime);
        // Stays 0 (today) when nothing matches, including a stored day outside the 31-day window.
        int selectedDatePosition = 0;
        // Dates are generated in the device's default time zone, starting today.
        Calendar currentDayCalendar = GregorianCalendar.getInstance();
        int currentDay = currentDayCalendar.get(Calendar.DAY_OF_MONTH);

        // 31 entries: i runs from 0 to 30 inclusive.
        for (int i = 0; i <= 30; i++) {// today plus the next 30 days
            int year = currentDayCalendar.get(Calendar.YEAR);
            int month = currentDayCalendar.get(Calendar.MONTH);
            int day = currentDayCalendar.get(Calendar.DAY_OF_MONTH);
            pickupDateList.add(new PickupDate(year, month, day));

            // The match uses calendar fields of the restored time in the pickup's time zone.
            if (currentSelected != null && year == currentSelected.get(Calendar.YEAR)
                     && month == currentSelected.get(Calendar.MONTH) && day == currentSelected.get(Calendar.DAY_OF_MONTH)) {
                selectedDatePosition = pickupDateList.size() - 1;
            }
            currentDayCalendar.add(Calendar.DATE, 1);
        }

        final WheelVerticalView dateListView = (WheelVerticalView) findViewById(R.id.pickup_details_date);
        ArrayWheelAdapter<PickupDate> dateAdapter = new ArrayWheelAdapter<>(this,
                pickupDateList.toArray(new PickupDate[0]));

        dateAdapter.setItemResource(R.layout.ride_later_spinner);
        dateAdapter.setItemTextViewConfigureListener(listener);
        dateListView.setViewAdapter(dateAdapter);

        dateListView.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                selectedDate = pickupDateList.get(wheel.getCurrentItem());
            }
        });

        // Read the item back directly so selectedDate is set even if no change event is delivered.
        dateListView.setCurrentItem(selectedDatePosition, false);
        selectedDate = pickupDateList.get(dateListView.getCurrentItem());

        final boolean noPreselectedTime = currentSelected == null;
        // Default target: one hour after now, in the device time zone.
        if (currentSelected == null) {
            currentSelected = GregorianCalendar.getInstance();
            currentSelected.add(Calendar.HOUR, 1);
        }
        // Calendar.HOUR is 0 to 11; the 12-hour rows use 12 in place of 0.
        int hour = currentSelected.get(Calendar.HOUR);
        int minute = currentSelected.get(Calendar.MINUTE);

        // No slot exists after :55. Example: a target of 10:57 gains another hour to 11:57, then
        // minute becomes 0 and the 11:00 slot is chosen. A stored time is never rounded here.
        if (minute > 55 && noPreselectedTime) {
            currentSelected.add(Calendar.HOUR, 1);
            hour = currentSelected.get(Calendar.HOUR);
            minute = 0;
        }

        // Example: midnight or noon gives HOUR 0, which becomes 12 to match the first entry of
        // hours.
        if (hour == 0) hour = 12;

        // Example: at 11:30 PM the default target is 12:30 AM the next day. Its day differs from
        // today and no stored date matched, so the wheel jumps to tomorrow instead of offering a
        // time already past today.
        if (currentDay != currentSelected.get(Calendar.DAY_OF_MONTH) && selectedDatePosition == 0) {
            dateListView.setCurrentItem(1, false); // Moving to tomorrow so we avoid setting a date previous to today
            selectedDate = pickupDateList.get(dateListView.getCurrentItem());
        }

        int selectedTimePosition = -1;
        // Twelve hours in clock-face order times twelve minute slots gives 144 rows; 12 comes
        // first, so 12:00 is index 0.
        int[] hours = {12, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11,};
        for (int currentHour : hours) {
            for (int i = 0; i <= 55; i += 5) { // show hours and 12 increments of 5 minutes
                pickupTimeList.add(new PickupTime(currentHour, i));

                // Pick the first slot of the target hour at or after the target minute
                if (selectedTimePosition == -1 && currentHour == hour && minute <= i) {
                    selectedTimePosition = pickupTimeList.size() - 1;
                }
            }
        }

        final WheelVerticalView timeListView = (WheelVerticalView) findViewById(R.id.pickup_details_time);
        ArrayWheelAdapter<PickupTime> timeAdapter = new ArrayWheelAdapter<>(this,
                pickupTimeList.toArray(new PickupTime[0]));

        timeAdapter.setItemResource(R.layout.ride_later_spinner);
        timeAdapter.setItemTextViewConfigureListener(listener);
        timeListView.setViewAdapter(timeAdapter);

        timeListView.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                selectedTime = pickupTimeList.get(wheel.getCurrentItem());
            }
        });

        timeListView.setCurrentItem(selectedTimePosition, false);
        selectedTime = pickupTimeList.get(timeListView.getCurrentItem());

        // Taken after any rounding above, so the rolled-over hour decides AM or PM.
        boolean afterNoon = currentSelected.get(Calendar.AM_PM) == Calendar.PM;

        // Index 0 is AM and 1 is PM; getSelectedDateInMillis compares value against "AM".
        pickupTimeMiddayList.add(new PickupTimeMidday("AM"));
        pickupTimeMiddayList.add(new PickupTimeMidday("PM"));

        final WheelVerticalView timeMidddayList = (WheelVerticalView) findViewById(R.id.pickup_details_time_midday);
        ArrayWheelAdapter<PickupTimeMidday> timeMiddayAdapter = new ArrayWheelAdapter<>(this,
                pickupTimeMiddayList.toArray(new PickupTimeMidday[0]));

        timeMiddayAdapter.setItemResource(R.layout.ride_later_spinner);
        timeMiddayAdapter.setItemTextViewConfigureListener(listener);
        timeMidddayList.setViewAdapter(timeMiddayAdapter);

        timeMidddayList.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(AbstractWheel wheel, int oldValue, int newValue) {
                selectedTimeMidday = pickupTimeMiddayList.get(wheel.getCurrentItem());
            }
        });

        timeMidddayList.setCurrentItem(afterNoon ? 1 : 0, false);
        selectedTimeMidday = pickupTimeMiddayList.get(timeMidddayList.getCurrentItem());
    }

    /**
     * Lists up to three destinations nearest the pickup when the context supports advance booking.
     * Otherwise it shows an empty list with no click handling. Each qualifying service
     * availability sets the adapter and listener again, so the list shown comes from the last one
     * processed.
     */
    @SuppressWarnings("SuspiciousMethodCalls")
    private void fillDestinationsList() {
        // Destinations
        final ListView destinationsListView = (ListView) findViewById(R.id.pickup_details_destinations_list);

        if (App.applicationContext != null && App.applicationContext.isAdvancedBookingSupported()) {
            for (ApplicationContext.ServiceAvailability available : App.applicationContext.service_availabilities) {
                // Availabilities without advance booking or without a destination list contribute
                // nothing.
                if (!available.advance_booking || available.destinations == null) {
                    continue;
                }

                ApplicationContext.Destination[] destinations = new ApplicationContext.Destination[available.destinations.size()];
                destinations = available.destinations.toArray(destinations);

                // Nearest destinations first
                Arrays.sort(destinations, new Comparator<ApplicationContext.Destination>() {
                    @Override
                    public int compare(ApplicationContext.Destination src, ApplicationContext.Destination dst) {
                        double srcDist = Geo.distance(currentPickupPoint.lat, currentPickupPoint.lng, src.latitude, src.longitude, 'K');
                        double dstDist = Geo.distance(currentPickupPoint.lat, currentPickupPoint.lng, dst.latitude, dst.longitude, 'K');

                        if (srcDist < dstDist) return -1;
                        else if (srcDist > dstDist) return 1;
                        else return 0;
                    }
                });

                int selectedDestinationPosition = -1;
                final List<ApplicationContext.Destination> destinationsList = new ArrayList<>();
                for (ApplicationContext.Destination destination : destinations) {
                    double d = Geo.distance(currentPickupPoint.lat, currentPickupPoint.lng, destination.latitude, destination.longitude, 'M');
                    // Because the array is sorted by distance, the loop stops at the first
                    // destination past the limit rather than skipping it.
                    if (d > MAX_DESTINATION_DISTANCE) break;

                    destinationsList.add(destination);

                    // Preselection relies on Place.equals accepting a Destination.
                    if (currentDestination != null && currentDestination.equals(destination)) {
                        selectedDestinationPosition = destinationsList.size() - 1;
                    }

                    if (destinationsList.size() == 3) break; // No more than 3 items to display
                }

                // The adapter is created per rebuild, and the click listener below refers to this
                // exact instance.
                final DestinationsListAdapter listViewAdapter = new DestinationsListAdapter(this, destinationsList);
                destinationsListView.setAdapter(listViewAdapter);
                listViewAdapter.notifyDataSetChanged();
                trackDestinationList(destinationsList);

                destinationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    // Row view currently checked. It belongs to this listener instance, so every
                    // rebuild starts with nothing checked.
                    private View currentSelected = null;

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                        // The bounds check keeps tracking from reading past the list; out-of-range
                        // taps are logged as "destination_unknown".
                        track("ride_later_destination",
                                "destination", "destination_" + (position < listViewAdapter.getCount() ?
                                        listViewAdapter.getItem(position).long_name : "unknown"), TAG);

                        // empty/separator space views won't have a tag
                        if (view.getTag() == null) return;

                        // Single choice: tapping the checked row unchecks it and clears
                        // selectedDestination, and tapping another row moves the check there. The
                        // CheckBox is stored in each row's tag by the adapter.
                        if (currentSelected == view) {
                            ((CheckBox) view.getTag()).setChecked(false);
                            currentSelected = null;
                            selectedDestination = null;
                        } else {
                            ((CheckBox) view.getTag()).setChecked(true);
                            if (currentSelected != null) {
                                ((CheckBox) currentSelected.getTag()).setChecked(false);
                            }

                            currentSelected = view;
                            selectedDestination = listViewAdapter.getItem(position);
                        }
                    }
                });

                // setSelection scrolls the row into view. The click is posted so it runs after
                // layout, when getChildAt can find the row, and it goes through the listener so
                // the check mark and selectedDestination update exactly as for a tap.
                if (selectedDestinationPosition != -1) {
                    // Perform the click after the list view has been laid out, so the child view exists.
                    destinationsListView.setSelection(selectedDestinationPosition);
                    final int idx = selectedDestinationPosition; // Effective final
                    destinationsListView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Skip the replayed click if a later rebuild has already installed a
                            // different adapter.
                            if (destinationsListView.getAdapter() != listViewAdapter) return;
                            // getChildAt takes an index among visible children, so the first
                            // visible position is subtracted.
                            View view = destinationsListView.getChildAt(idx - destinationsListView.getFirstVisiblePosition());
                            destinationsListView.performItemClick(view, idx, destinationsListView.getItemIdAtPosition(idx));
                        }
                    });
                }
            }

            // Posted so the height adjustment runs after the new rows are laid out; scrolling back
            // to the top follows.
            final ScrollView scrollView = (ScrollView) findViewById(R.id.ride_later_scroll_view);
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    UI.setListViewHeightBasedOnChildren(destinationsListView);
                    scrollView.smoothScrollTo(0, 0);
                }
            });

        } else {
            // An empty adapter removes rows from an earlier context, and clearing the listener
            // stops taps on stale views.
            final DestinationsListAdapter listViewAdapter = new DestinationsListAdapter(this,
                    new ArrayList<ApplicationContext.Destination>());

            destinationsListView.setAdapter(listViewAdapter);
            listViewAdapter.notifyDataSetChanged();
            destinationsListView.setOnItemClickListener(null);

            final ScrollView scrollView = (ScrollView) findViewById(R.id.ride_later_scroll_view);
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    UI.setListViewHeightBasedOnChildren(destinationsListView);
                    scrollView.smoothScrollTo(0, 0);
                }
            });
        }
    }

    /**
     * Joins destination names as "name ," entries into one analytics value.
     */
    private void trackDestinationList(List<ApplicationContext.Destination> list) {
        StringBuilder sb = new StringBuilder();
        for (ApplicationContext.Destination destination : list) {
            sb.append(destination.name + " ,");
        }

        track("ride_later_destination_list_details", "destinations_list", sb.toString());
    }

    /**
     * Does not call super; the controller decides whether and how the screen closes.
     */
    @Override
    public void onBackPressed() {
        controller.tapBack();
    }

    /**
     * Rebuilds the chosen wall-clock time in the pickup's time zone. The calendar starts at the
     * current instant, so seconds and milliseconds keep their current values. Example: 12 on the
     * wheel becomes HOUR 0, so 12 PM is noon and 12 AM is midnight. The day fields come from a
     * device-zone calendar, but only their numbers are copied.
     */
    private long getSelectedDateInMillis() {
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone(timeZone));
        calendar.set(Calendar.YEAR, selectedDate.date.get(Calendar.YEAR));
        calendar.set(Calendar.MONTH, selectedDate.date.get(Calendar.MONTH));
        calendar.set(Calendar.DAY_OF_MONTH, selectedDate.date.get(Calendar.DAY_OF_MONTH));
        calendar.set(Calendar.HOUR, selectedTime.h == 12 ? 0 : selectedTime.h);
        calendar.set(Calendar.MINUTE, selectedTime.m);
        calendar.set(Calendar.AM_PM, !selectedTimeMidday.value.equals("AM") ? Calendar.PM : Calendar.AM);
        LogService.d(TAG, "timeZone: " + timeZone + " time: " + calendar.getTimeInMillis());
        // Each call is tracked, so every schedule attempt and every location-picker tap logs a
        // time.
        track("ride_later_selected_time", "time", Long.valueOf(calendar.getTimeInMillis()));

        return calendar.getTimeInMillis();
    }

    /**
     * After payment or missing-details screens succeed, scheduling is retried with the current
     * wheels. A successful ride-details result closes this screen. A new pickup location is
     * applied. Any non-OK result other than a cancelled location pick clears the session ride and
     * goes back.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        requestCode = convertRequestCode(requestCode);
        LogService.d(TAG, "onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode + " data: " + data);
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == R.id.ADD_PAYMENT_REQUEST_CODE ||
                    requestCode == R.id.MISSING_DETAILS_REQUEST_CODE) {
                controller.tapScheduleRide(currentPickupPoint,
                        selectedDestination == null ? null : new Place(selectedDestination),
                        getSelectedDateInMillis(), timeZone, currentNotes, mVehicleType);
            } else if (requestCode == R.id.RIDE_DETAILS_REQUEST_CODE) {
                onBackPressed();
            } else if (requestCode == R.id.SELECT_LOCATION_REQUEST_CODE) {
                // A successful location result is expected to carry extras with "place" and
                // "appContext".
                Bundle extras = data.getExtras();
                final Place oldPickup = currentPickupPoint;
                currentPickupPoint = (Place) extras.getSerializable("place");
                if (currentPickupPoint != null) {
                    track("ride_later_select_location_result", "place", currentPickupPoint.longName);
                }
                // When the place came with the existing context or is unchanged, no new context is
                // fetched and timeZone is kept. The onResume that follows rebuilds the wheels and
                // destinations.
                boolean fromAppContext = extras.getBoolean("appContext");
                boolean samePickup = false;
                if (oldPickup != null) {
                    samePickup = oldPickup.equals(currentPickupPoint);
                }
                if (fromAppContext || samePickup) {
                    updatePickupPointView();
                } else {
                    // The context lookup is asynchronous. onResume runs first with the new pickup,
                    // and the callbacks rebuild the destinations again once the answer arrives.
                    showPleaseWait();
                    Applications.getInstance().getContext(currentPickupPoint.lat, currentPickupPoint.lng, new Applications.Listener() {
                        @Override
                        public void onApplicationsRequestError(int errorCode, String errorBody) {
                            hidePleaseWait();
                            // On failure the previous pickup is restored and any destination
                            // choice is dropped.
                            currentPickupPoint = oldPickup;
                            updatePickupPointView();
                            selectedDestination = null;
                            fillDestinationsList();
                            showOKDialog(R.string.information, R.string.action_failed);
                        }

                        @Override
                        public void onApplicationsRequestDone(ApplicationContext context) {
                            hidePleaseWait();
                            // Later time conversions use the new location's time zone. Scheduling
                            // being unsupported is only reported; the new pickup is kept.
                            timeZone = context.time_zone_identifier;
                            if (!context.isAdvancedBookingSupported()) {
                                showOKDialog(R.string.ride_later_scheduled_rides_unavailable_title,
                                        R.string.ride_later_scheduled_rides_unavailable_body);
                            }
                            updatePickupPointView();
                            selectedDestination = null;
                            fillDestinationsList();
                        }
                    });
                }
            }
        } else if (requestCode != R.id.SELECT_LOCATION_REQUEST_CODE) { // a cancelled location pick keeps this screen open
            // Clearing the ride before going back leaves no partially scheduled ride in the
            // session.
            SessionService.getInstance().clearRide();
            onBackPressed();
        }
    }

    /**
     * Wheel entry for one calendar day. The date is created at the current instant with year,
     * month and day overwritten, so only those fields matter.
     */
    private static class PickupDate {
        /**
         * Shared across all instances and refreshed in onResume; toString compares against them.
         */
        public static Calendar today = new GregorianCalendar();
        public static Calendar tomorrow = new GregorianCalendar();
        public Calendar date;

        public PickupDate(int year, int month, int day) {
            date = new GregorianCalendar();
            date.set(Calendar.YEAR, year);
            date.set(Calendar.MONTH, month);
            date.set(Calendar.DAY_OF_MONTH, day);
        }

        @Override
        public String toString() {
            if (date.get(Calendar.YEAR) == today.get(Calendar.YEAR) &&
                    date.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                    date.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) {
                return App.getContext().getString(R.string.ride_later_date_today);
            } else if (date.get(Calendar.YEAR) == tomorrow.get(Calendar.YEAR) &&
                    date.get(Calendar.MONTH) == tomorrow.get(Calendar.MONTH) &&
                    date.get(Calendar.DAY_OF_MONTH) == tomorrow.get(Calendar.DAY_OF_MONTH)) {
                return App.getContext().getString(R.string.ride_later_date_tomorrow);
            }

            // Other days show an abbreviated weekday, month and two-digit day.
            return DateFormat.format("E MMM dd", date).toString();
        }
    }

    /**
     * Wheel entry with h from 1 to 12 and m a multiple of 5 from 0 to 55; toString zero-pads
     * minutes, so 3 and 5 show as "3:05".
     */
    private static class PickupTime {
        public int h;
        public int m;

        public PickupTime(int hour, int minute) {
            this.h = hour;
            this.m = minute;
        }

        @Override
        public String toString() {
            return String.format("%d:%02d", h, m);
        }
    }

    /**
     * Wheel entry holding the literal "AM" or "PM"; the same string is displayed and compared when
     * building the time.
     */
    private static class PickupTimeMidday {
        public String value;

        public PickupTimeMidday(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }

    /**
     * Inner adapter for the destination rows. It stores each row's CheckBox as the view tag, which
     * the click listener uses to toggle checks, and uses the position as the item id.
     */
    public class DestinationsListAdapter extends BaseAdapter {
        private Context context;
        private List<ApplicationContext.Destination> list;

        public DestinationsListAdapter(Context context, List<ApplicationContext.Destination> list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            // A null list behaves as empty.
            if (list == null) {
                return 0;
            }

            return list.size();
        }

        @Override
        public ApplicationContext.Destination getItem(int position) {
            if (list == null) {
                return null;
            }

            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (list != null && position >= 0 && position < list.size()) {
                ApplicationContext.Destination item = list.get(position);

                View view = convertView;
                // Recycled rows are reused and refilled, so their tag is reset to their own
                // CheckBox each time.
                if (view == null) {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.ride_later_destination, null);
                }

                TextView main = (TextView) view.findViewById(R.id.short_name);
                main.setText(item.name);
                TextView add = (TextView) view.findViewById(R.id.long_name);
                add.setText(item.long_name);

                view.setTag((CheckBox) view.findViewById(R.id.check));
                UI.applyCustomFont(view);
                return view;
            }

            // Out-of-range positions return the recycled view untouched.
            return convertView;
        }
    }
}
