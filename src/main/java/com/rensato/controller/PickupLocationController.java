/*
 * Runs the on-demand ride request for the pickup screen as a chain of checks, where each check
 * either stops with a dialog or calls the next one. tapRideNow checks GPS readiness, the pickup
 * address, clashes with scheduled rides and the distance from the user. requestRideStage1 and
 * requestRideStage2 show optional alerts, and hailOrShowLoginMenu saves the places and requires
 * login. verifyPaymentMethods, showDontPayDriver and newRide then validate payment, show reminders
 * and create the ride. The pickup and drop-off places travel unchanged through every stage as
 * final parameters captured by callbacks, so a dialog can pause the chain and its button can
 * resume it.
 */
package com.rensato.controller;

import com.rensato.FlywheelAlerts;
import com.rensato.OnClickCallback;
import com.rensato.activity.HailInProgressActivity;
import com.rensato.activity.PickupLocationActivity;
import com.rensato.impl.Account;
import com.rensato.impl.ActivityController;
import com.rensato.impl.App;
import com.rensato.impl.LogService;
import com.rensato.impl.SessionService;
import com.rensato.models.ApplicationContext;
import com.rensato.models.GuaranteedTip;
import com.rensato.models.PaymentMethod;
import com.rensato.models.Place;
import com.rensato.models.Ride;
import com.rensato.passenger.R;
import com.rensato.utils.Geo;
import com.alrolix.FlywheelService;

import java.util.ArrayList;

/**
 * PickupLocationController is intented to control the user interactions (and processes behing them) for
 * PickupLocationActivity. It is also responsible for preparing data to display on the activity view screen.
 */
public class PickupLocationController extends BaseFragmentActivityController {
    /**
     * Stage 0 - Validate that user's location is within a certain distance from the selected pickup location
     * <p/>
     * The hardcoded value is 0.248548 miles. This is used if applicationContext is not set.
     */
    private static final double PICKUP_LOCATION_DISTANCE = 0.248548;
    /**
     * Alert helper bound to the activity at construction. It is shared by displayAlert,
     * clearShownAlerts and both alert stages, and it is disposed in destroy.
     */
    private FlywheelAlerts alerts;
    /**
     * Plain flag with no effect inside this class; it is only read and written through its getter
     * and setter.
     */
    private boolean payWithFlywheelShown;

    public PickupLocationController(PickupLocationActivity activity) {
        super(activity);
        alerts = new FlywheelAlerts(activity);
    }

    @Override
    public void destroy() {
        super.destroy();
        // Releases the alert helper created in the constructor, after the base teardown.
        alerts.dispose();
    }

    public boolean isPayWithFlywheelShown() {
        return this.payWithFlywheelShown;
    }

    public void setPayWithFlywheelShown(boolean aView) {
        this.payWithFlywheelShown = aView;
    }

    public String getString(int id) {
        return activity.getString(id);
    }

    public String getString(int id, Object... args) {
        return activity.getString(id, args);
    }

    public void clearShownAlerts() {
        alerts.clearShownAlerts();
    }

    public void displayAlert(String name, FlywheelAlerts.OnAlertAction onAlertAction) {
        alerts.displayAlert(name, onAlertAction);
    }

    /**
     * Stage 0 of the on-demand request. A current position of exactly 0,0 is treated as unknown
     * and skips the distance check. Every branch ends either in a dialog or in requestRideStage1,
     * called directly or from the dialog's continue button.
     */
    public void tapRideNow(final Place pInfo, final Place dropInfo, double currentLat, double currentLng) {
        LogService.d(TAG, "tapRideNow:" + pInfo);

        activity.hideKeyboard();
        // While the map is still resolving the GPS address, the request stops with an info dialog
        // and nothing else is checked.
        if (((PickupLocationActivity) activity).isStillWaitingForMapGps()) {
            activity.showOKDialog(R.string.map_resolving_gps_address, R.string.map_resolving_gps_address_alert_body);
        } else if (pInfo != null && pInfo.hasAddress()) {
            LogService.d(TAG, "requestRideStage0:" + pInfo);

            // specifically handle on demand ride requests
            LogService.d(TAG, "requestRideStage0 on demand ride");
            // The scheduled-ride clash check runs only for a fully logged-in user when an
            // application context is loaded. The first scheduled ride whose pickup time falls
            // within the countdown window blocks the request and returns.
            if (activity.isServiceFullyLoggedIn() && App.applicationContext != null) {
                for (Ride r : FlywheelService.getInstance().getListOfScheduledRides()) {
                    if (r.isPickupTimeNow(App.applicationContext.scheduledRideCountdownWindow())) {
                        activity.showOKDialog(getString(R.string.ride_request_mintime_to_scheduled_ride_title),
                                getString(
                                        R.string.ride_request_mintime_to_scheduled_ride_body,
                                        activity.minuteOrMinutesText(App.applicationContext.
                                                scheduledRideCountdownWindowM()))
                        );
                        return;
                    }
                }
            }

            // Default limit used when no application context is loaded. Otherwise it is replaced
            // by the configured warning distance, held in feet and divided by feet per mile so it
            // compares with the mile result of Geo.distance.
            double maxDistanceMiles = PICKUP_LOCATION_DISTANCE;
            //are we using the service
            if (App.applicationContext != null) {
                //lets override the value from the application context
                maxDistanceMiles = App.applicationContext.gps_warning_distance / Geo.FEETS_PER_MILE;
            }

            //if we can't resolve the current location, just continue
            if (currentLat == 0 && currentLng == 0 ||

                    //distance is good
                    Geo.distance(pInfo.lat, pInfo.lng, currentLat, currentLng, 'M') <= maxDistanceMiles) {
                // Because && binds tighter than ||, the test reads (lat is 0 and lng is 0) or
                // (distance is within the limit). For example, with the 0.248548 default a 0.1
                // mile gap passes, while a 0.3 mile gap shows the dialog below.
                requestRideStage1(pInfo, dropInfo);
            } else {
                // Logs the limit and the measured distance; Geo.distance is computed a second time
                // just for this message.
                LogService.d(TAG, "requestRideStage0 distance alert" +
                        " pInfo: " + pInfo.address + " " + pInfo.lat + "," + pInfo.lng +
                        " current: " + currentLat + "," + currentLng +
                        " distance: " + maxDistanceMiles + " geoDistance " + Geo.distance(pInfo.lat, pInfo.lng, currentLat, currentLng, 'M')
                );
                // The user can confirm the far pickup, which continues to stage 1 with the same
                // places, or cancel, which asks the activity for a fresh GPS fix and ends this
                // request.
                activity.twoButtonDialog(getString(R.string.pickup_location_distance_alert_title),
                        pInfo.getDisplayLine1() + " " + getString(R.string.pickup_location_distance_alert_body),
                        getString(R.string.yes_continue), new OnClickCallback(
                        "gps_to_pickup_location_distance_alert_dlg_continue_button", activity.TAG
                ) {
                    @Override
                    public void onClick() {
                        super.onClick();
                        requestRideStage1(pInfo, dropInfo);
                    }
                }, getString(R.string.cancel), new OnClickCallback(
                        "gps_to_pickup_location_distance_alert_dlg_cancel_button", activity.TAG
                ) {
                    @Override
                    public void onClick() {
                        super.onClick();
                        ((PickupLocationActivity) activity).getGPSLocation(false);
                    }
                }
                );
            }
        } else {
            // Reached when the place is null or has no address; the user is asked to move the map.
            LogService.d(TAG, "requestRideStage0 place is null");
            activity.showOKDialog(getString(R.string.map_poi_no_address_found),
                    getString(R.string.map_poi_move_map));
        }
    }

    /**
     * Stage 1 - Check if there are any location alerts we should show the user
     */
    private void requestRideStage1(final Place pickupInfo, final Place dropInfo) {
        LogService.d(TAG, "requestRideStage1:" + pickupInfo);

        // now show an alert if available
        FlywheelAlerts.OnAlertAction onAlertAction = new FlywheelAlerts.OnAlertAction() {
            @Override
            public void run(ApplicationContext.AlertAction action) {
                if ("continue".equals(action.action)) {
                    requestRideStage2(pickupInfo, dropInfo);
                }
            }
        };
        // displayAlert returns false when no location-selection alert is shown, and stage 2 then
        // runs at once. When an alert is shown, only a "continue" action from the user reaches
        // stage 2, and any other action ends the request.
        if (!alerts.displayAlert("location-selection", onAlertAction)) {
            // didn't display an alert - just continue
            requestRideStage2(pickupInfo, dropInfo);
        }
    }

    /**
     * Stage 2 - Check if there are any prior hail alerts we should show the user
     */
    private void requestRideStage2(final Place pickupInfo, final Place dropInfo) {
        LogService.d(TAG, "requestRideStage2:" + pickupInfo);

        // now show an alert if available
        FlywheelAlerts.OnAlertAction onAlertAction = new FlywheelAlerts.OnAlertAction() {
            @Override
            public void run(ApplicationContext.AlertAction action) {
                if ("continue".equals(action.action)) {
                    hailOrShowLoginMenu(pickupInfo, dropInfo);
                }
            }
        };
        // Same pattern as stage 1, applied to the hail alert: a shown alert resumes only on
        // "continue", otherwise hailOrShowLoginMenu runs directly.
        if (!alerts.displayAlert("hail", onAlertAction)) { // check alerts
            // didn't display an alert - just continue
            hailOrShowLoginMenu(pickupInfo, dropInfo);
        }
    }

    /**
     * Stage 3 - Check if we are signed in, then sign in or proceed with the
     * hail.
     *
     * @param pickupInfo the current pickup location
     */
    private void hailOrShowLoginMenu(final Place pickupInfo, final Place dropInfo) {
        LogService.d(TAG, "hailOrShowLoginMenu place: " + pickupInfo.address + " pickupInfo: " + pickupInfo.name);
        // set the pickup and dropoff location of the ride
        SessionService.getInstance().setLastPickupInfo(pickupInfo);
        // Both places are saved to the session before the login check, so they are stored even
        // when the login menu is shown instead.
        SessionService.getInstance().setLastDropoffInfo(dropInfo);

        // A user who is not logged in only gets the signup/login menu, and this request ends
        // there. A logged-in user has the pickup tracked and payment validation started.
        if (!activity.isServiceFullyLoggedIn()) {
            ((PickupLocationActivity) activity).signupLoginMenuController.showSignupLoginMenu();
        } else {
            track("pickup_location",
                    "location", pickupInfo.lat + "," + pickupInfo.lng,
                    "address", pickupInfo.address + "," + pickupInfo.city + "," + pickupInfo.state + ","
                            + pickupInfo.postalCode + "," + pickupInfo.country);

            verifyPaymentMethods(pickupInfo, dropInfo);
        }
    }

    private void verifyPaymentMethods(final Place pickupInfo, final Place dropInfo) {
        // The plcPrograms list from the application context is passed to the validator; an empty
        // list is used when no context is loaded.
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
                // The validator is destroyed as soon as it reports, on success and on failure
                // alike. A failed validation ends the request here with no further step.
                yc.destroy();
                if (!success) {
                    return;
                }
                PaymentMethod pm = SessionService.getInstance().getRidePaymentMethod();
                // A missing or cash payment method skips the tip and reminder steps and creates
                // the ride. Any other method first shows the guaranteed tip view, whose callback
                // continues to showDontPayDriver.
                if (pm == null || pm.isCashPaymentType()) {
                    newRide(pickupInfo, dropInfo);
                } else {
                    // If a guratuity is set, give option to pay to driver.
                    activity.showGuaranteedTipView(new Runnable() {
                        public void run() {
                            showDontPayDriver(pickupInfo, dropInfo);
                        }
                    });
                }
            }
        });
    }

    private void showDontPayDriver(final Place pickupInfo, final Place dropInfo) {
        // When only the service fee is charged, the reminder is skipped entirely.
        if (App.applicationContext != null && App.applicationContext.isChargeOnlyServiceFee()) {
            newRide(pickupInfo, dropInfo);
            return;
        }
        // The reminder dialog appears only when the account asks for it, and its OK button creates
        // the ride; without the reminder the ride is created at once.
        if (Account.getInstance().shouldShowDontPayDriverReminder()) {
            activity.oneButtonDialog(R.string.map_dont_pay_driver_reminder_title,
                    R.string.map_dont_pay_driver_reminder_body,
                    R.string.ok,
                    new OnClickCallback("dont_pay_driver_dlg_ok_button", activity.TAG) {
                        @Override
                        public void onClick() {
                            super.onClick();
                            newRide(pickupInfo, dropInfo);
                        }
                    }
            );
        } else {
            newRide(pickupInfo, dropInfo);
        }
    }

    /**
     * Collects the notes, tip, hail-for value and vehicle and fare options from the activity, then
     * creates an on-demand ride.
     */
    private void newRide(Place pickupInfo, Place dropInfo) {
        PickupLocationActivity locationActivity = (PickupLocationActivity) this.activity;
        String notes = locationActivity.getNotes();
        GuaranteedTip gtip = locationActivity.getGuranteedTipObj();
        int hailFor = locationActivity.getHailFor();
        boolean sendGTip = locationActivity.sendGuaranteedTip();
        PaymentMethod pm = SessionService.getInstance().getRidePaymentMethod();
        // Cash rides never send a guaranteed tip, so both the tip object and its send flag are
        // cleared. A null payment method keeps them as the activity supplied them.
        if (pm != null && pm.isCashPaymentType()) {
            gtip = null;
            sendGTip = false;
        }

        // Pending scheduled-ride checks and the activity's controller listener are removed before
        // the ride is created and the hailing screen opens.
        locationActivity.removePendingScheduledRidesChecks();
        ActivityController.removeListener(locationActivity);

        // A zero time and a null listener are passed here, where the scheduled flow passes its
        // chosen time and a listener. The boolean result decides between opening the hailing
        // screen and tracking a failure.
        if (SessionService.getInstance().createNewRide(pickupInfo, dropInfo,
                Long.valueOf(0), notes, gtip, sendGTip, hailFor,
                locationActivity.getVehicleType(),
                locationActivity.getDlaFare(),
                locationActivity.isUpfrontFlatFare(),
                null)) {
            LogService.d(TAG, "newRide: on demand");
            HailInProgressActivity.create(activity, HailInProgressActivity.MSG_SET_STATE, Ride.Hail.STATE_HAILING);
        } else {
            track("ride_request_ride_create_fail");
        }

        // hail_request is tracked after either outcome.
        track("hail_request");
    }
}
