/*
 * Starts a ride that is paired with a chosen driver, or with a typed driver code, at the
 * passenger's current position. tapRequestRide stores the driver selection, checks login, and runs
 * a PaymentValidationController. On success, tapRequestRideStage2 waits for one location fix. The
 * reverse-geocode callback turns that fix into a Place, and newRide submits it through
 * SessionService. The driver and driverCode fields carry the selection across these asynchronous
 * steps, and they are cleared once a ride succeeds or fails through onFail. Every failure path
 * hides the please-wait indicator and shows a dialog; some also close the activity with a result.
 */
package com.rensato.controller;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;

import com.rensato.OnClickCallback;
import com.rensato.activity.AddPaymentMethodActivity;
import com.rensato.activity.BaseFragmentActivity;
import com.rensato.activity.HailInProgressActivity;
import com.rensato.activity.MissingPaymentMethodDetailsActivity;
import com.rensato.activity.PayWithFlywheelActivity;
import com.rensato.activity.PaymentSettingsActivity;
import com.rensato.activity.PickupLocationActivity;
import com.rensato.impl.App;
import com.rensato.impl.LocationService;
import com.rensato.impl.LogService;
import com.rensato.impl.MapService;
import com.rensato.impl.SessionService;
import com.rensato.models.PaymentMethod;
import com.rensato.models.Place;
import com.rensato.models.PlcProgram;
import com.rensato.models.Ride;
import com.rensato.models.VehicleType;
import com.rensato.net.PaymentMethods;
import com.rensato.passenger.R;
import com.alrolix.FlywheelService;

import java.util.ArrayList;

public class PayWithFlywheelController extends BaseFragmentActivityController implements MapService.Listener {

    /**
     * Holds the most recent non-null fix from the location listener in tapRequestRideStage2. It is
     * never cleared, so after a request it keeps the last position used.
     */
    public Location currentLocation;
    /**
     * Set by tapRequestRide and read by newRide when the ride is submitted. clearDriver empties it
     * after success or failure; driverCode is not cleared and stays until the next tapRequestRide.
     */
    private Ride.Driver driver;
    private String driverCode;

    public PayWithFlywheelController(BaseFragmentActivity a) {
        super(a);
    }

    @Override
    public void destroy() {
        // This removes every LocationService listener and stops updates globally, not only the
        // listener this controller added. Any other component sharing LocationService loses its
        // listeners when this controller is destroyed.
        LocationService.getInstance().removeAllListeners();
        LocationService.getInstance().stopLocationUpdates();
        MapService.getInstance().removeListener(PayWithFlywheelController.this);
        super.destroy();
    }

    public void clearDriver() {
        driver = null;
    }

    public Ride.Driver getDriver() {
        return driver;
    }

    /**
     * First step of a request: validates input, login and payment, then hands off to
     * tapRequestRideStage2. Each check that fails returns without touching the please-wait
     * indicator, because none has been shown yet.
     */
    public void tapRequestRide(final Ride.Driver driver, final String driverCode) {
        LogService.d(TAG, "tapRequestRide:" + (driver != null ? driver.id : "") + " " + driverCode);
        track("pay_with_flywheel_start_ride_request", "driver", "" + (driver != null ? driver.id : "") + " " + driverCode);

        activity.hideKeyboard();

        // The fields are stored before the checks below, so they hold the new values even when
        // this method returns early. newRide later reads these fields, not the parameters passed
        // to tapRequestRideStage2.
        this.driver = driver;
        this.driverCode = driverCode;

        // A request needs at least one way to identify the driver. A null driver with an empty or
        // null code stops here.
        if (driver == null && TextUtils.isEmpty(driverCode)) {
            activity.showOKDialog(R.string.pay_with_flywheel_header, R.string.pay_with_flywheel_no_selected);
            return;
        }

        // Only two activity types get the signup/login menu; from any other activity the request
        // is simply dropped. Nothing here resumes the request after login, so the user has to tap
        // again.
        if (!activity.isServiceFullyLoggedIn()) {
            if (activity instanceof PickupLocationActivity) {
                ((PickupLocationActivity) activity).signupLoginMenuController.showSignupLoginMenu();
            } else if (activity instanceof PayWithFlywheelActivity) {
                ((PayWithFlywheelActivity) activity).signupLoginMenuController.showSignupLoginMenu();
            }

            return;
        }

        // this will validate the payment method and if it is a PLC plan the proper balances, if necessary
        ArrayList<PlcProgram> plcPrograms = App.applicationContext != null ? App.applicationContext.getCorporatePrograms() : new ArrayList<PlcProgram>();
        // An empty program list is used when the application context is missing, so the validator
        // always receives a non-null list.
        PaymentValidationController pvc = new PaymentValidationController(activity, plcPrograms);
        pvc.validatePaymentMethods(new PaymentValidationController.Listener() {
            @Override
            public void onPaymentValidationResult(PaymentValidationController source, boolean success) {
                // The validator is destroyed as soon as it reports, whether the result is success
                // or failure.
                source.destroy();
                if (!success)
                    return;

                tapRequestRideStage2(driver, driverCode);
            }
        });
    }

    /**
     * Shows the please-wait indicator, which stays up until newRide's callbacks, handleMapCmdError
     * or onFail hide it. The parameters are only logged; newRide uses the fields set in
     * tapRequestRide.
     */
    public void tapRequestRideStage2(final Ride.Driver driver, final String driverCode) {

        LogService.d(TAG, "tapRequestRide:" + (driver != null ? driver.id : "") + " " + driverCode);

        activity.showPleaseWait();

        LocationService.LocationChangeListener locationChangeListener = new LocationService.LocationChangeListener() {

            @Override
            public void makeUseOfNewLocation(Location location) {
                // A null fix is ignored and the listener stays registered, so the flow waits for
                // the next non-null location.
                if (location == null) {
                    return;
                }

                currentLocation = location;
                MapService.getInstance().addListener(PayWithFlywheelController.this);
                MapService.getInstance().onReverseGeocode(location.getLatitude(), location.getLongitude());
                // Removing the listeners and stopping updates after the first usable fix means
                // only one reverse-geocode request is issued per ride request.
                LocationService.getInstance().removeAllListeners();
                LocationService.getInstance().stopLocationUpdates();
            }
        };

        // Clearing first leaves this request's listener as the only one, so a listener left over
        // from an earlier request cannot trigger a second geocode.
        LocationService.getInstance().removeAllListeners();
        LocationService.getInstance().addListener(locationChangeListener);
    }

    @Override
    public void onMapServiceCmdError(int command, int commandId) {
        // Only reverse-geocode failures are handled. An error for any other command is ignored,
        // and the map listener stays registered.
        switch (command) {
            case MapService.CMD_REVERSE_GEOCODE:
                handleMapCmdError();
                break;
        }
    }

    /**
     * Unregisters from MapService so a late result cannot still start a ride. onFail(false) then
     * clears the driver without closing the activity.
     */
    private void handleMapCmdError() {
        MapService.getInstance().removeListener(PayWithFlywheelController.this);
        activity.hidePleaseWait();

        activity.oneButtonDialog(getString(R.string.pay_with_flywheel_could_not_resolve_address_title), getString(R.string.pay_with_flywheel_could_not_resolve_address_body), getString(R.string.ok), null);

        onFail(false);
    }

    @Override
    public void onMapServiceCmdDone(int command, Object result) {
        // The result is read as a ReverseGeocodeResult. The only MapService command this
        // controller sends is onReverseGeocode in tapRequestRideStage2.
        MapService.ReverseGeocodeResult reverseGeocodeResult = (MapService.ReverseGeocodeResult) result;
        // The listener is removed before the ride is created, so each geocode result leads to at
        // most one newRide call.
        MapService.getInstance().removeListener(PayWithFlywheelController.this);

        Place place = new Place();
        place.lat = reverseGeocodeResult.mLat;
        place.lng = reverseGeocodeResult.mLng;
        place.address = reverseGeocodeResult.mAddress;
        place.city = reverseGeocodeResult.mCity;
        place.postalCode = reverseGeocodeResult.mZip;
        place.state = reverseGeocodeResult.mState;
        place.country = reverseGeocodeResult.mCountry;
        place.formattedAddress = reverseGeocodeResult.mFormattedAddress;
        place.longName = reverseGeocodeResult.mName;

        newRide(place);
    }

    /**
     * Submits the ride with the geocoded pickup Place, plus the driver id (or null) and the code
     * from the fields. Outcomes arrive through the CreateRideListener, or at once when
     * createNewRide returns false.
     */
    private void newRide(Place place) {

        LogService.d(TAG, "newRide:" + (driver != null ? driver.id : "") + " " + driverCode);

        SessionService.CreateRideListener listener = new SessionService.CreateRideListener() {

            @Override
            public void createRideSuccess(Ride ride) {

                LogService.d(TAG, "newRide: pay with flywheel success");
                track("pay_with_flywheel_ride_confirmed_android ", "ride_create", "success");

                // Moves the UI into the hailing state before this activity finishes.
                HailInProgressActivity.create(activity, HailInProgressActivity.MSG_SET_STATE, Ride.Hail.STATE_HAILING, true);

                Intent data = new Intent();
                data.putExtra("payWithFlywheel", true);

                activity.hidePleaseWait();

                // Inside PickupLocationActivity the screen stays open. Any other activity returns
                // RESULT_OK with a payWithFlywheel extra to its caller and closes.
                if (!(activity instanceof PickupLocationActivity)) {
                    activity.setResult(Activity.RESULT_OK, data);
                    activity.finish();
                }

                clearDriver();
            }

            @Override
            public void createRideFailure(String errorMessage) {
                LogService.d(TAG, "newRide: pay with flywheel fail");
                track("pay_with_flywheel_ride_confirmed_android ", "ride_create", "failure");

                SessionService sessionService = SessionService.getInstance();
                // The failed ride is cleared from the session before any recovery screen opens, so
                // a retry starts from an empty ride.
                sessionService.clearRide();

                activity.hidePleaseWait();

                final PaymentMethod ridePaymentMethod = sessionService.getRidePaymentMethod();

                // This branch opens the screen for the missing card details and does not call
                // onFail, so the driver field stays set and the activity stays open.
                if (errorMessage.contains("cvv_required")) {
                    Intent intent = new Intent(activity, MissingPaymentMethodDetailsActivity.class);
                    intent.putExtra("paymentMethodToken", ridePaymentMethod.token);
                    activity.startActivityForResult(intent, R.id.MISSING_DETAILS_REQUEST_CODE);
                }
                else if (errorMessage.contains("preauthorization_declined")) {

                    // The recovery runs only when the user taps OK. The payment method is marked
                    // declined and removed from the session before the payment screens open.
                    OnClickCallback okCallback = new OnClickCallback("preauth_fail_dlg_ok_button", activity.TAG) {
                        public void onClick() {
                            super.onClick();
                            LogService.d(PayWithFlywheelController.this.TAG, "onPaymentFail");
                            if (ridePaymentMethod != null) {
                                ridePaymentMethod.declined = true;
                                SessionService.getInstance().setRidePaymentMethod(null);
                            }

                            ArrayList<PlcProgram> plcPrograms = App.applicationContext != null ? App.applicationContext.getCorporatePrograms() : new ArrayList<PlcProgram>();
                            // The add-payment screen opens only when no valid payment method
                            // exists and there are no corporate programs; otherwise the payment
                            // settings screen opens, where the user can pick another method.
                            if (!PaymentMethods.hasAnyValidPaymentMethod() && plcPrograms.isEmpty()) {
                                AddPaymentMethodActivity.createForResult(activity, R.id.ADD_PAYMENT_REQUEST_CODE, true, getString(R.string.confirm_request_request_taxi), true);

                            } else {
                                PaymentSettingsActivity.createForResult(activity, R.id.ADD_PAYMENT_REQUEST_CODE, true, true, true, plcPrograms);
                            }
                        }
                    };

                    activity.oneButtonDialog(R.string.preauth_fail_title, R.string.preauth_fail_message, R.string.ok, okCallback);
                }
                else if (errorMessage.contains("pwf_ride_pairing_mismatch")) {
                    OnClickCallback okCallback = new OnClickCallback("pwf_pairing_driver_declined_dlg_ok_button", activity.TAG) {
                        public void onClick() {
                            super.onClick();
                            // A pairing mismatch closes the activity with the same result as a
                            // successful ride, but only after the user confirms the dialog.
                            onFail(true);
                        }
                    };
                    activity.oneButtonDialog(R.string.pay_with_flywheel_pairing_failed_title, R.string.pay_with_flywheel_pairing_declined_body, R.string.ok, okCallback);
                }
                else if (errorMessage.contains("pwf_ride_timed_out")) {
                    activity.oneButtonDialog(R.string.pay_with_flywheel_pairing_failed_title, R.string.pay_with_flywheel_pairing_timeout_body, R.string.ok, null);
                    // For a timeout the activity stays open: onFail(false) clears the driver while
                    // the dialog is still on screen.
                    onFail(false);
                }
                else if (errorMessage.contains("pwf_ride_could_not_message_driver")) {
                    activity.oneButtonDialog(R.string.pay_with_flywheel_pairing_failed_title, R.string.pay_with_flywheel_pairing_internal_error_body, R.string.ok, null);
                    onFail(false);
                }
                else {
                    // Fallback text is used for any error that matched no known substring. It can
                    // be replaced by the server's own wording below.
                    String title = getString(R.string.pay_with_flywheel_pairing_failed_title);
                    String body = getString(R.string.pay_with_flywheel_pairing_failed_body);
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Ride.ScheduledRideError error = null;
                        try {
                            // Errors that are not JSON throw here; the exception is swallowed and
                            // error stays null.
                            error = App.getGson().fromJson(errorMessage, Ride.ScheduledRideError.class);
                        } catch (Exception e) {
                            // check below with null error
                        }

                        // The server text replaces the defaults only when both the title and the
                        // message are non-empty. A JSON error carrying only a title keeps both
                        // generic strings.
                        if (error != null && !TextUtils.isEmpty(error.user_presentable_title) && !TextUtils.isEmpty(error.user_presentable_message)) {
                            title = error.user_presentable_title;
                            body = error.user_presentable_message;
                        }
                    }
                    activity.oneButtonDialog(title, body, getString(R.string.ok), null);
                    onFail(false);
                }
            }
        };

        // A false return means the request was not started and no listener callback follows. In
        // that case the failure is handled right here instead of in createRideFailure.
        if (SessionService.getInstance().createNewRide(place, null, 0L, "", null, false, 0, VehicleType.VEHICLE_TYPE_ALL, null, false, listener, driver != null ? driver.id : null, driverCode)) {
            LogService.d(TAG, "newRide: pay with flywheel");
            // The hail attempt is logged only when the request was actually started.
            track("hail_attempt", "hail_type", "pay_with_flywheel", "phone", FlywheelService.getInstance().getPassengerTelephone());
        }
        else {
            activity.hidePleaseWait();
            activity.showOKDialog(R.string.information, R.string.action_failed);
            onFail(false);
        }
    }

    /**
     * Leaves without a ride: the caller receives RESULT_CANCELED and no payWithFlywheel extra.
     */
    public void tapBack() {
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }

    /**
     * Shared failure end: hides the indicator, records the failure and clears the driver.
     * finishWithResult true closes the activity with the same RESULT_OK and payWithFlywheel extra
     * as success, except inside PickupLocationActivity.
     */
    private void onFail(boolean finishWithResult) {
        activity.hidePleaseWait();
        track("pay_with_flywheel_ride_fail");

        if (finishWithResult) {
            if (!(activity instanceof PickupLocationActivity)) {
                Intent data = new Intent();
                data.putExtra("payWithFlywheel", true);

                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            }
        }

        clearDriver();
    }
}
