/*
 * Validates and submits a scheduled ride for the ride-later screen, then reacts to the server's
 * answer. tapScheduleRide runs its checks in a fixed order: booking support, destination, minimum
 * lead time, the 15-day limit, clashes with the user's scheduled rides, and the 75-mile trip
 * length. It stops at the first failure with a dialog and an error event, and otherwise validates
 * payment methods. newRide sends the request with a listener. On success it records the ride,
 * shows a confirmation and opens the ride details; on failure it routes by message text to a
 * card-details screen, a payment-method choice, or a dialog built from the server's error JSON.
 */
package com.rensato.controller;

import android.content.Intent;
import android.text.TextUtils;

import com.rensato.OnClickCallback;
import com.rensato.activity.AddPaymentMethodActivity;
import com.rensato.activity.AddressPoiSelectionActivity;
import com.rensato.activity.MissingPaymentMethodDetailsActivity;
import com.rensato.activity.PaymentSettingsActivity;
import com.rensato.activity.PickupLocationActivity;
import com.rensato.activity.RideDetailsActivity;
import com.rensato.activity.RideLaterActivity;
import com.rensato.impl.App;
import com.rensato.impl.LogService;
import com.rensato.impl.SessionService;
import com.rensato.models.PaymentMethod;
import com.rensato.models.Place;
import com.rensato.models.Ride;
import com.rensato.models.VehicleType;
import com.rensato.net.PaymentMethods;
import com.rensato.passenger.R;
import com.rensato.utils.Geo;
import com.alrolix.FlywheelService;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * RideLaterController is intented to control the user interactions (and processes behing them) for
 * RideLaterActivity. It is also responsible for preparing data to display on the activity view screen.
 */
public class RideLaterController extends BaseFragmentActivityController {
    /**
     * Compared against Geo.distance in 'M' units with a strict greater-than, so a trip of exactly
     * 75 is allowed.
     */
    private static final double MAX_DESTINATION_DISTANCE = 75D;  //don't allow scheduled rides from pickup to dropoff of > 75 miles

    /**
     * The first factor is cast to long so the whole product is computed in long: 1000*60*60*24*15
     * = 1,296,000,000 ms.
     */
    private static final long MAX_SCHEDULE_TIME = (long) 1000 * 60 * 60 * 24 * 15; //15 days

    public RideLaterController(RideLaterActivity act) {
        super(act);
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    public void tapBack() {
        LogService.d(TAG, "tapBack");
        // go back to the pickup location
        activity.setResult(RideLaterActivity.RESULT_CANCELED);
        // The cancel result is set before finish so the caller receives it.
        track("ride_later_back");
        activity.finish();
    }

    public void tapPickupLocation(Place pickupLocation) {
        LogService.d(TAG, "tapPickupLocation");

        activity.hideKeyboard();
        // Opens place selection for a result under SELECT_LOCATION_REQUEST_CODE, centred on the
        // current pickup's coordinates, so pickupLocation must not be null.
        AddressPoiSelectionActivity.createForResult(activity, R.id.SELECT_LOCATION_REQUEST_CODE, pickupLocation,
                                                    new LatLng(pickupLocation.lat, pickupLocation.lng), true);
    }

    public void tapScheduleRide(final Place src, final Place dst, final long scheduledTime, final String timeZone,
                                final String notes, final VehicleType vehicleType) {
        // Each check shows its own dialog, tracks an error under
        // ride_later_ride_details_verification and returns. Only when all checks pass is the
        // success event tracked and payment validation started. scheduledTime is in epoch
        // milliseconds.
        LogService.d(TAG, "tapScheduleRide");
        activity.hideKeyboard();

        // confirm the ride details and destination are OK
        if (!App.applicationContext.isAdvancedBookingSupported()) {
            // advanced booking is not supported by the dispatch service
            activity.showOKDialog(R.string.ride_later_scheduled_rides_unavailable_title,
                                  R.string.ride_later_scheduled_rides_unavailable_body);
            trackError("ride_later_ride_details_verification",
                       getString(R.string.ride_later_scheduled_rides_unavailable_body));
            return;
        }

        // A missing destination is rejected before any later check reads its coordinates.
        if (dst == null) {
            activity.showOKDialog(R.string.ride_later_validation_no_selection_alert_title,
                                  R.string.ride_later_validation_no_selection_alert_body);
            trackError("ride_later_ride_details_verification",
                       getString(R.string.ride_later_validation_no_selection_alert_body));
            return;
        }

        // check for a minimum time gap
        long delta = scheduledTime - GregorianCalendar.getInstance().getTimeInMillis();
        // delta is the number of milliseconds until pickup. Any value inside the countdown window
        // is too soon, and a time in the past gives a negative delta that also fails here.
        if (delta < App.applicationContext.scheduledRideCountdownWindow()) {
            activity.showOKDialog(getString(R.string.ride_later_validation_mintime_alert_title),
                                  getString(
                                          R.string.ride_later_validation_mintime_alert_body,
                                          activity.minuteOrMinutesText(App.applicationContext.
                                                  scheduledRideCountdownWindowM()))
            );
            trackError("ride_later_ride_details_verification",
                       getString(R.string.ride_later_validation_mintime_alert_title));
            return;
        }

        // check for ride times within 15 days
        if (delta >= MAX_SCHEDULE_TIME) {
            // A delta at or above 1,296,000,000 ms is refused. For example, 14 days ahead passes,
            // while exactly 15 days fails.
            activity.showOKDialog(R.string.ride_later_validation_2weeks_alert_title,
                                  R.string.ride_later_validation_2weeks_alert_body);
            trackError("ride_later_ride_details_verification",
                       getString(R.string.ride_later_validation_2weeks_alert_body));
            return;
        }

        // is the rider scheduled at a busy time
        if (activity.isServiceFullyLoggedIn()) {
            // Only a logged-in user's scheduled rides are checked. The first ride whose pickup
            // lies within the countdown window of the new time rejects the request.
            for (Ride r : FlywheelService.getInstance().getListOfScheduledRides()) {
                if (r.isPickupTimeInRange(scheduledTime, App.applicationContext.scheduledRideCountdownWindow())) {
                    activity.showOKDialog(
                            getString(R.string.ride_later_validation_time_busy_alert_title),
                            getString(
                                    R.string.ride_later_validation_time_busy_alert_body,
                                    activity.minuteOrMinutesText(App.applicationContext.scheduledRideCountdownWindowM())));
                    trackError("ride_later_ride_details_verification",
                               getString(R.string.ride_later_validation_time_busy_alert_title));

                    return;
                }
            }
        }

        // check the destination to make sure it is close enough (pickup to dropoff distance <= 75 miles)
        if (Geo.distance(src.lat, src.lng, dst.lat, dst.lng, 'M') > MAX_DESTINATION_DISTANCE) {
            // The trip-length limit is checked last, after all the time checks.
            activity.showOKDialog(R.string.ride_later_distance_alert_title,
                                  R.string.ride_later_distance_alert_body);
            trackError("ride_later_ride_details_verification", getString(R.string.ride_later_distance_alert_body));
            return;
        }

        // All checks have passed; payment validation is the final gate before the ride is created.
        track("ride_later_ride_details_verification");

        ArrayList plcProgramList;
        if (App.applicationContext != null) {
            plcProgramList = App.applicationContext.getPlcPrograms();
        } else {
            plcProgramList = new ArrayList();
        }

        PaymentValidationController paymentValidationController = new PaymentValidationController(activity,
                                                                                                 plcProgramList);
        paymentValidationController.validatePaymentMethods(new PaymentValidationController.Listener() {
            @Override
            public void onPaymentValidationResult(PaymentValidationController yc, boolean success) {
                // The validator is destroyed on both outcomes. A failed validation ends here with
                // no dialog from this class.
                yc.destroy();
                if (success) {
                    newRide(src, dst, scheduledTime, timeZone, notes, vehicleType);
                }
            }
        });
    }

    private void newRide(Place src, Place dst, long scheduledTime, final String timeZone, String notes,
                         VehicleType vehicleType) {
        // Submits the scheduled ride with a listener and shows a progress dialog while the request
        // is pending.
        LogService.d(TAG, "newRide:\n" + src + "\n" + dst + "\nat:" + Ride.getFormattedDateAndTime(scheduledTime));

        // Start time of the request, used on success to keep the progress dialog on screen for at
        // least 2 seconds.
        final long newRideTime = System.currentTimeMillis();

        // listen for results of the create so we can launch the Ride Details page without losing our activity off the back-stack
        final SessionService.CreateRideListener createRideListener = new SessionService.CreateRideListener() {
            @Override
            public void createRideSuccess(final Ride ride) {
                LogService.d(TAG, "newRide: scheduled");

                // track
                track("ride_later_ride_creation");

                // set timeZone
                ride.time_zone_identifier = timeZone;

                // add it to the list and display a confirmation view
                FlywheelService.getInstance().addScheduledRide(ride);

                // wait until at least 2 seconds have passed since the request, then show the confirmation
                long delta = System.currentTimeMillis() - newRideTime;
                // Remaining wait needed to reach 2 seconds since the request. A reply after 500 ms
                // waits 1500 ms, and a reply after 2500 ms waits 0.
                long delay = delta < 2 * 1000 ? 2 * 1000 - delta : 0;
                // Both steps run on mHandler. First the success message shows for 2000 ms; after
                // another 2000 ms the notes are reset, the pickup screen is flagged to move to the
                // current location, and ride details open for a result.
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        //display for 2 seconds and launch the ride details page
                        activity.showPleaseWait(R.string.schedule_successful, R.drawable.ic_checkmark, 2000);
                        mHandler.postDelayed(new Runnable() {
                            public void run() {
                                // reset the notes
                                PickupLocationActivity.resetNotes();
                                PickupLocationActivity.moveToCurrentLocation = true;
                                RideDetailsActivity.createForResult(activity, R.id.RIDE_DETAILS_REQUEST_CODE, ride,
                                                                    false);
                            }
                        }, 2000);
                    }
                }, delay);
            }
            @Override
            public void createRideFailure(final String message) {
                LogService.d(TAG, "newRide: schedule fail");

                // The pending ride is then cleared from the session and the progress dialog hidden
                // before any follow-up screen or dialog.
                trackError("ride_later_ride_creation", message);

                // remove our pending ride
                SessionService.getInstance().clearRide();

                // display a failed message or go back to the pickup screen
                activity.hidePleaseWait();

                // The session's ride payment method, which the cvv and preauthorization branches
                // act on.
                final PaymentMethod pm = SessionService.getInstance().getRidePaymentMethod();

                // Matching is by substring and in order, so a message containing cvv_required
                // takes this branch even if it also names another error. The method's token is
                // passed to the missing-details screen.
                if (message.contains("cvv_required")) {
                    Intent intent = new Intent(activity, MissingPaymentMethodDetailsActivity.class);
                    intent.putExtra("paymentMethodToken", pm.token);
                    activity.startActivityForResult(intent, R.id.MISSING_DETAILS_REQUEST_CODE);
                } else if (message.contains("preauthorization_declined")) {
                    // mark the payment method as declined and let the user pick or add another one
                    OnClickCallback yesListener = new OnClickCallback("preauth_fail_dlg_ok_button", activity.TAG) {
                        @Override
                        public void onClick() {
                            super.onClick();
                            LogService.d(TAG, "onPaymentFail");
                            // set the declined flag on the payment method
                            if (pm != null) {
                                // Marks the method as declined and clears it from the session so
                                // it is no longer the ride payment method.
                                pm.declined = true;
                                SessionService.getInstance().setRidePaymentMethod(null);
                            }

                            ArrayList plcProgramList;
                            if (App.applicationContext != null) {
                                plcProgramList = App.applicationContext.getPlcPrograms();
                            } else {
                                plcProgramList = new ArrayList();
                            }

                            // now see if it is the only one remaining
                            if (!PaymentMethods.hasAnyValidPaymentMethod() && plcProgramList.isEmpty()) {
                                AddPaymentMethodActivity.createForResult(activity, R.id.ADD_PAYMENT_REQUEST_CODE,
                                                                         true, getString(R.string.confirm_request_request_taxi), true);
                            } else {
                                // prompt to choose another payment method
                                PaymentSettingsActivity.createForResult(activity, R.id.ADD_PAYMENT_REQUEST_CODE, true, true, true, plcProgramList);
                            }
                        }
                    };

                    activity.oneButtonDialog(R.string.preauth_fail_title,
                                             R.string.preauth_fail_message,
                                             R.string.ok,
                                             yesListener
                    );
                }
                // Tell user the error reason sent by the server
                else {
                    // Any other message is parsed as ScheduledRideError JSON.
                    Ride.ScheduledRideError scheduledRideError = App.getGson().fromJson(message, Ride.ScheduledRideError.class);
                    String title;
                    String body;

                    /*
                     * For an existing booked ride or a custom error, prefer the user presentable title and message
                     * from the server, falling back to the defaults.
                     */
                    if (message.contains("existing_booked_ride") || message.contains("custom")) {
                        // Each server field is used on its own when it is not null, so a server
                        // title can appear together with the default busy-time body.
                        title = scheduledRideError.user_presentable_title != null ? scheduledRideError.user_presentable_title : getString(R.string.ride_later_creating_ride_error_title);
                        body = scheduledRideError.user_presentable_message != null ? scheduledRideError.user_presentable_message : getString(R.string.ride_later_validation_time_busy_alert_body,
                                                                                                                                              activity.minuteOrMinutesText(App.applicationContext.
                                                                                                                                                      scheduledRideCountdownWindowM()));
                    }
                    // fall back for body
                    else {
                        title = getString(R.string.ride_later_booking_error_title);
                        body = getString(R.string.schedule_fail);

                        // For other errors, the server text replaces the defaults only when both
                        // the title and the message are non-empty; otherwise both defaults are
                        // kept.
                        if (scheduledRideError != null && !TextUtils.isEmpty(scheduledRideError.user_presentable_title) && !TextUtils.isEmpty(scheduledRideError.user_presentable_message)) {
                            title = scheduledRideError.user_presentable_title;
                            body = scheduledRideError.user_presentable_message;
                        }
                    }
                    // The dialog has a single OK button with no callback.
                    activity.oneButtonDialog(title, body,
                                             getString(R.string.ok),
                                             null);
                }
            }
        };

        // make the request, and on success/fail notify our listener
        if (SessionService.getInstance().createNewRide(src, dst, scheduledTime, notes, null, false,
                                                       0,
                                                       vehicleType == null ? VehicleType.VEHICLE_TYPE_ALL : vehicleType,
                                                       null,
                                                       false,
                                                       createRideListener)) {
            // The request was handed off and the listener reports the outcome later; until then a
            // progress dialog is shown. Unlike the on-demand flow, no tip and a zero hail-for
            // value are sent, and VEHICLE_TYPE_ALL is used when no vehicle type was chosen.
            LogService.d(TAG, "newRide: scheduling at:" + scheduledTime);
            activity.showPleaseWait(R.string.schedule_in_progress);
        } else {
            // A false result from createNewRide is tracked as a creation error.
            trackError("ride_later_ride_creation");
        }

        // hail_request is tracked after either result of createNewRide.
        track("hail_request");
    }
}
