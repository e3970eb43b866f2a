/*
 * Runs the passenger's screen from ride request until pickup. While hailing it shows a wait panel
 * and nearby cabs; once a driver accepts it shows the driver's details, vehicle image and position
 * on a map. It hands off to other screens when the trip starts, completes, fails or is canceled.
 * Ride changes arrive through rideUpdate from ActivityController and through messages on
 * mMsgHandler, whose handler reloads the ride from SessionService before it dispatches state,
 * failure, location and poll codes. While hailing, a poll loop searches for cabs around the camera
 * target five seconds after each search reply; onStart starts it and onStop and finish stop it.
 * Cancellation goes through the static cancelRide flag, which defers a cancel until the ride has
 * an id.
 */
package com.rensato.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.rensato.MapMarkers;
import com.rensato.OnClickCallback;
import com.rensato.OnClickListenerNo2Tap;
import com.rensato.SupportMapFragmentEx;
import com.rensato.UI;
import com.rensato.impl.Account;
import com.rensato.impl.ActivityController;
import com.rensato.impl.AnalyticsService;
import com.rensato.impl.App;
import com.rensato.impl.BuildConfig;
import com.rensato.impl.ConnectivityChangeReceiver;
import com.rensato.impl.LocationService;
import com.rensato.impl.LogService;
import com.rensato.impl.Notifications;
import com.rensato.impl.SessionService;
import com.rensato.map.BitmapDescriptorFactoryWrapper;
import com.rensato.map.CameraUpdateFactoryWrapper;
import com.rensato.map.CameraUpdateWrapper;
import com.rensato.map.GoogleMapUiSettingsWrapper;
import com.rensato.map.GoogleMapWrapper;
import com.rensato.map.MarkerOptionsWrapper;
import com.rensato.map.MarkerWrapper;
import com.rensato.models.CancellationContract;
import com.rensato.models.GuaranteedTip;
import com.rensato.models.PaymentMethod;
import com.rensato.models.Penalty;
import com.rensato.models.Place;
import com.rensato.models.Ride;
import com.rensato.models.SearchResult;
import com.rensato.models.VehicleType;
import com.rensato.net.CancellationContracts;
import com.rensato.net.ETAProvider;
import com.rensato.net.PaymentMethods;
import com.rensato.net.Penalties;
import com.rensato.net.Rides;
import com.rensato.net.Search;
import com.rensato.passenger.R;
import com.rensato.utils.CurrencyUtils;
import com.rensato.utils.Network;
import com.rensato.view.ScreenHeader;
import com.alrolix.FlywheelService;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Vector;

/**
 * Implements three callbacks. Glide's RequestListener receives the vehicle image result.
 * ConnectivityChangeReceiver.Listener retries a failed image load. RideUpdateListener receives
 * ride changes. onCreate registers the last two and onDestroy removes them; finish also detaches
 * the ride listener so a closing screen gets no more updates.
 */
public class HailInProgressActivity extends BaseFragmentActivity implements RequestListener<Bitmap>, ConnectivityChangeReceiver.Listener, ActivityController.RideUpdateListener {

    /**
     * Message codes handled by HailInProgressMsgHandler and passed in through create; for
     * MSG_SET_STATE, arg1 carries a hail state. Among the 3x and 4x codes, 33 switches to
     * rehailing and 38 runs a deferred cancel. The handler passes 32, 34, 35, 36, 37 and 39 to
     * displayFailMessage. rideUpdate passes 40 to 42 to displayFailMessage directly, and it posts
     * 32 to the handler after a delay.
     */
    public static final int MSG_SET_STATE = 2;
    public static final int MSG_DRIVERS_BUSY = 32;
    public static final int MSG_DRIVER_NOT_AVAILABLE = 33;
    public static final int MSG_FAIL_HAILING = 34;
    public static final int MSG_FAIL_EN_ROUTE = 35;
    public static final int MSG_FAIL_CREATING_RIDE = 36;
    public static final int MSG_FAIL_DRIVER_CANCELED = 37;
    public static final int MSG_RIDE_CREATED = 38;
    public static final int MSG_FAIL_CREATING_RIDE_BECAUSE_SCHEDULED_RIDE = 39;
    public static final int MSG_FAIL_PWF_PAIRING_MISMATCH = 40;
    public static final int MSG_FAIL_PWF_PAIRING_TIMEOUT = 41;
    public static final int MSG_FAIL_PWF_PAIRING_INTERNAL_ERROR = 42;
    /**
     * Handled by moving the ride cab marker to the driver's current coordinates and requesting a
     * new ETA when one is due.
     */
    public static final int MSG_GCM_UPDATE_LOCATION = 3;
    private static final int DEFAULT_MAP_ZOOM = 15;
    /**
     * Private poll tick. poll() and driverPollListener schedule it; stopPolling removes any
     * pending copy so a stopped loop cannot restart by itself.
     */
    private static final int MSG_POLL = 23;
    /**
     * Delay in ms from one search reply, or one skipped poll, to the next poll step; it is not a
     * fixed rate, because slow replies push the next step later.
     */
    private static final int DRIVER_REFRESH_POLL_TIME = 5000;
    /**
     * Minimum ms between ETA requests while the driver is en route. Setting lastETAUpdateTime to 0
     * makes the next check request at once.
     */
    private static final int ETA_UPDATE_TIME = 45000;
    /**
     * Delay in ms before the en route UI appears and before the drivers-busy outcome is shown
     * after a driver no-show.
     */
    private static final int PROGRESS_COMPLETE_SHOW_DELAY = 500;
    /**
     * Intent extra keys written by create and read back in onCreate.
     */
    private static final String MSG_INTENT = "msg";
    private static final String RIDE_STATE_INTENT = "rideState";
    private static final String PWF_INTENT = "pwf";

    private SupportMapFragmentEx mapView;
    private View myLocationButton;
    private View mCallDriverButton;
    private TextView mStatusText;
    private ViewGroup driverInfoParent;
    private View driverInfoParentDivider;
    private ImageView driverInfoVehicleIcon;
    private TextView driverInfoFleetName;
    private TextView driverInfoCabNumber;
    private TextView driverInfoLine1;
    private ViewGroup driverInfoCanceledParent;
    private ViewGroup mapPleaseWaitHailing;
    /**
     * Wall-clock ms of the last ETA request. updateETAIfNecessary compares it with
     * ETA_UPDATE_TIME, and handleStateChange resets it to 0 on entering en route.
     */
    private long lastETAUpdateTime = 0;
    // Handles ride state, failure, driver location update and polling messages
    public Handler mMsgHandler = new HailInProgressMsgHandler();
    /**
     * Pickup place taken from the ride. It is refreshed in onCreate and setUiStateToHailing, and
     * setupUIForRide reads it for the status line while hailing.
     */
    private Place pickupInfo = null;
    /**
     * Current ride snapshot. rideUpdate replaces it, each handled message reloads it from
     * SessionService, and cancelRide() reloads it too, so it can turn null between updates; the
     * helper predicates below all check for null.
     */
    private Ride ride = null;
    public MapMarkers mapMarkers;
    /**
     * Read from the PWF_INTENT extra before setupUI, which chooses the pairing or the finding wait
     * text from it.
     */
    private boolean mPwfHail = false;
    /**
     * Driver and hail state of the last auto zoom, so zoomToDriverAndPassenger moves the camera
     * only once per pair unless forced.
     */
    private AutoZoomState autoZoomState = new AutoZoomState();
    /**
     * URL of the last vehicle image load, with escaped slashes unescaped. While
     * vehicleImageDrawable is null it marks a load that is still running or that failed.
     */
    private String vehicleImageUrl = null;
    /**
     * Bitmap of the loaded vehicle image, set in onResourceReady so updateVehicleImage can show it
     * again without loading it again.
     */
    private Drawable vehicleImageDrawable = null;
    private ImageView rideSubstitutionVehicleImage = null;
    private ProgressBar rideSubstititionVehicleImageLoading = null;
    /**
     * Set when an image load failed; connectivityChanged uses it to try again.
     */
    private boolean waitingForConnectivity = false;
    GoogleMapWrapper map;

    /**
     * Static, so it outlives this instance; onCreate resets it. True means a cancel was asked for
     * before the ride had an id, and rideUpdate or MSG_RIDE_CREATED then calls cancelRide() again.
     * While true, the handler ignores state and failure messages.
     */
    private static boolean cancelRide = false;
    /**
     * UI states passed to setupUIForRide. Hailing and rehailing both show cab markers; only
     * hailing shows the wait panel, and only rehailing shows the driver-canceled panel.
     */
    public static final int UI_STATE_HAILING = 0;
    public static final int UI_STATE_REHAILING = 1;
    public static final int UI_STATE_EN_ROUTE = 2;
    public static final int UI_STATE_ON_LOCATION = 3;
    /**
     * Gates the poll loop: poll() and the search listener schedule another step only while this is
     * true.
     */
    private boolean isPolling = false;

    /**
     * Receives drive-time results for the en route driver. On success it stores an estimated
     * pickup time in SessionService for this ride and redraws the driver line, which reads minutes
     * until pickup from SessionService. On error it redraws with whatever estimate is already
     * stored.
     */
    private final ETAProvider.Listener mDriveTimeListener = new ETAProvider.Listener() {
        @Override
        public void onETAProviderSuccess(int requestCode, long driveTime) {
            // A result that arrives after the ride has gone is dropped.
            if (ride != null) {
                track("get_eta_response", "eta", Long.valueOf(driveTime / 1000));
                SessionService.getInstance().setEstimatedPickupTime((System.currentTimeMillis() / 1000) + driveTime, ride.id);
                setDriverInfo();
            }
        }

        @Override
        public void onETAProviderError(int requestCode, int errorCode) {
            try {
                setDriverInfo();
                trackError("get_eta_response");
            } catch (Exception e) {
            }
        }
    };
    /**
     * Static records of the ride and hail pair whose substitution notice and whose arrival dialog
     * the user has dismissed, so a recreated screen does not show them again for the same pair. A
     * new hail on the same ride shows them again.
     */
    private static String lastAcknowledgedSubstitutionRideID;
    private static String lastAcknowledgedSubstitutionHailID;
    private static String lastAcknowledgedDriverOnLocationRideID;
    private static String lastAcknowledgedDriverOnLocationHailID;
    /**
     * Completes one poll step. It draws the returned cabs only if the ride is still hailing. It
     * schedules the next MSG_POLL after an error as well as after success, as long as polling is
     * on and the handler still exists (onDestroy sets it to null).
     */
    private Search.Listener driverPollListener = new Search.Listener() {
        @Override
        public void onSearchRequestDone(Vector<SearchResult> cabs, int eta) {
            if (isHailing()) {
                updateCabsOnMap(cabs);
            }
            if (mMsgHandler != null && isPolling) {
                mMsgHandler.sendEmptyMessageDelayed(MSG_POLL, DRIVER_REFRESH_POLL_TIME);
            }
        }

        @Override
        public void onSearchRequestError(int errorCode, String msg) {
            if (mMsgHandler != null && isPolling) {
                mMsgHandler.sendEmptyMessageDelayed(MSG_POLL, DRIVER_REFRESH_POLL_TIME);
            }
        }
    };

    /**
     * Central dispatcher for ride changes; onCreate also calls it once with the session ride. The
     * first matching branch wins, in this order: pending cancel, rehailing, trip in progress (only
     * while visible), accepted hail, canceled, failed, then completed or payment states. Rides in
     * any other state change only the stored snapshot.
     */
    @Override
    public void rideUpdate(Ride r) {
        LogService.d(TAG, "rideUpdate: " + r);
        // Copy of the ride before the change. The no-show branch and the final fallback use it to
        // tell whether the failure happened after pickup, while en route, or while hailing.
        Ride prevRide = new Ride(ride);
        ride = r;
        // A cancel that was deferred because the ride had no id yet is retried as soon as the ride
        // reports hailing again.
        if (cancelRide && ride.isHailing()) {
            cancelRide();
        } else if (ride.isRehailing()) {
            setUiStateToHailing(true);
        } else if (ride.isTripInProgress() && App.isActivityVisible()) {
            TripInProgressActivity.create(this, ride.id);
            finish();
        } else if (ride.isHailAccepted()) {
            handleStateChange(ride.hail.getStateId());
        } else if (ride.isCanceled()) {
            finish();
        } else if (ride.isFailed()) {
            // Failures map to specific screens or dialogs, tested in order. The last fallback uses
            // the previous ride: an accepted hail gives the en route text, anything else gives the
            // hailing text.
            if (ride.isPassengerDidNotShow()) {
                // With a penalty already attached the no-show screen opens at once; otherwise the
                // penalty is fetched first, and that reply finishes the screen.
                if (ride.penalty != null) {
                    Penalty p = ride.penalty;
                    passengerNoShow(p.id, ride.id, p.amount, p.waived);
                    finish();
                } else {
                    getPenaltyForNoShowScreen(ride.id);
                }
            } else if (ride.isMissingCVV()) {
                missingCVV();
            } else if (ride.isPreauthDeclined()) {
                preauthDeclined();
            } else if (ride.isDriverCanceled()) {
                displayFailMessage(MSG_FAIL_DRIVER_CANCELED);
            } else if (ride.isConflictWithExistingScheduledRide()) {
                displayFailMessage(MSG_FAIL_CREATING_RIDE_BECAUSE_SCHEDULED_RIDE);
            } else if (ride.isPwfPairingMismatch()) {
                displayFailMessage(MSG_FAIL_PWF_PAIRING_MISMATCH);
            } else if (ride.isPwfPairingTimeout()) {
                displayFailMessage(MSG_FAIL_PWF_PAIRING_TIMEOUT);
            } else if (ride.isPwfPairingInternalError()) {
                displayFailMessage(MSG_FAIL_PWF_PAIRING_INTERNAL_ERROR);
            } else if (ride.isDriverDidNotShow() && !prevRide.isTripInProgress()) {
                mMsgHandler.sendMessageDelayed(mMsgHandler.obtainMessage(MSG_DRIVERS_BUSY, UI_STATE_ON_LOCATION, 0), PROGRESS_COMPLETE_SHOW_DELAY);
            } else {
                if (prevRide.isHailAccepted()) {
                    displayFailMessage(MSG_FAIL_EN_ROUTE);
                } else {
                    displayFailMessage(MSG_FAIL_HAILING);
                }
            }
        } else if (ride.isCompleted() || ride.isPaymentPending() || ride.isProcessingPayment() || ride.isWaitingForPaymentInstrument()) {
            Account.getInstance().completedRide();
            track("ride_complete");
            if (App.isActivityVisible()) {
                PaymentSuccessfulActivity.create(this);
                finish();
            } else {
                ActivityController.removeListener(this);
                stopPolling();
            }
        }
    }

    /**
     * Starts this screen with a message code and a hail state; onCreate posts them to the handler.
     * pwf defaults to false.
     */
    public static void create(Context context, int msg, int rideState) {
        create(context, msg, rideState, false);
    }

    /**
     * Packs the three values as intent extras, which onCreate reads back with MSG_SET_STATE and
     * STATE_HAILING as defaults.
     */
    public static void create(Context context, int msg, int rideState, boolean pwf) {
        Intent intent = new Intent(context, HailInProgressActivity.class);
        intent.putExtra(RIDE_STATE_INTENT, rideState);
        intent.putExtra(MSG_INTENT, msg);
        intent.putExtra(PWF_INTENT, pwf);
        tryStartActivity(context, intent, HailInProgressActivity.class);
    }

    /**
     * Builds the map, markers and views, then replays the intent's message and the session ride.
     * Without a session ride it leaves, opening the pickup screen first when this is the task's
     * root activity. Markers are added before the map reports ready. The pickup marker starts at
     * the pickup place, the ride's pickup location or (0, 0); the ride cab marker starts hidden at
     * (0, 0) until a driver is placed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hail_in_progress);
        // Drops any cancel request left by an earlier instance of this screen.
        cancelRide = false;
        ride = SessionService.getInstance().getRide();
        if (null == ride) { // no ride in session
            if (isTaskRoot()) {
                ActivityController.launchPickupLocationActivity();
                finish();
            } else {
                finish();
            }
            return;
        }
        Intent data = getIntent();
        bindService();
        hideTipViews();
        LatLng pickUpLatLng;
        // Takes the pickup place first, then the ride's raw pickup location, and falls back to (0,
        // 0).
        if ((this.pickupInfo = ride.pickupPlace) != null) {
            pickUpLatLng = new LatLng(pickupInfo.lat, pickupInfo.lng);
        } else {
            if (ride != null && ride.pick_up_location != null) {
                pickUpLatLng = new LatLng(ride.pick_up_location.latitude, ride.pick_up_location.longitude);
            } else {
                pickUpLatLng = new LatLng(0, 0);
            }
        }
        track("hailing_pickup_location", "pickup_location", pickUpLatLng.latitude + ":" + pickUpLatLng.longitude);
        mapView = (SupportMapFragmentEx) getSupportFragmentManager().findFragmentById(R.id.mapview2);
        // Map settings and the initial zoom are applied only once the map reports ready. zoomTo
        // changes the zoom level only and keeps the camera target.
        map = new GoogleMapWrapper(this, mapView, new GoogleMapWrapper.OnMapReadyCallback() {
            @Override
            public void onMapReady() {
                map.setMyLocationEnabled(true);
                map.setIndoorEnabled(false);
                GoogleMapUiSettingsWrapper ui = map.getUiSettings();
                ui.setZoomControlsEnabled(false);
                ui.setZoomGesturesEnabled(true);
                ui.setRotateGesturesEnabled(true);
                ui.setMyLocationButtonEnabled(false);
                CameraUpdateWrapper zoom = CameraUpdateFactoryWrapper.zoomTo(map, DEFAULT_MAP_ZOOM);
                moveCamera(zoom);
            }
        });
        mapMarkers = new MapMarkers();
        mapMarkers.pickupLocationMarker = map.addMarker(new MarkerOptionsWrapper().icon(BitmapDescriptorFactoryWrapper.fromBitmap
                (UI.getIconifyBitmap("fa-map-marker",
                                R.color.pla_point, R.dimen.location_marker))).position(pickUpLatLng)
                .anchor(0.5f, 1.0f));
        mapMarkers.pickupLocationMarker.setVisible(true);
        LatLng dummyLatLng = new LatLng(0, 0);
        mapMarkers.rideCabMarker = map.addMarker(new MarkerOptionsWrapper().icon(BitmapDescriptorFactoryWrapper.fromResource
                (R.drawable.taxi_icon)).position(dummyLatLng).anchor(0.5f, 1.0f));
        mapMarkers.rideCabMarker.setVisible(false);
        // Must be read before setupUI, which chooses the wait text from it.
        mPwfHail = data.getBooleanExtra(PWF_INTENT, false);
        setupUI();
        ActivityController.addRideUpdateListener(this);
        // The message goes through the handler queue, so it is handled after onCreate returns and
        // therefore after the direct rideUpdate call below.
        int msg = data.getIntExtra(MSG_INTENT, MSG_SET_STATE);
        int rideState = data.getIntExtra(RIDE_STATE_INTENT, Ride.Hail.STATE_HAILING);
        Message mMessage = mMsgHandler.obtainMessage(msg, rideState, 0);
        mMsgHandler.sendMessage(mMessage);
        checkGPSSettings();
        ConnectivityChangeReceiver.addListener(this);
        // Applies the current session ride right away, so the screen matches it before any update
        // arrives.
        rideUpdate(ride);
        FlywheelService.getInstance().removeScheduledRide(ride);
    }

    /**
     * Handles the return from the add-payment or payment-settings screen opened by
     * preauthDeclined. On success the ride is recreated with the same notes, guaranteed tip,
     * hail-for value, vehicle type and fare. Any other result clears the ride and closes. Other
     * request codes are ignored.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        int requestCodeCurrent = convertRequestCode(requestCode);
        if (requestCodeCurrent == R.id.ADD_PAYMENT_REQUEST_CODE || requestCodeCurrent == R.id.PAYMENT_SETTINGS_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                SessionService.getInstance().reCreateRide(getNotes(), (ride != null ? ride.getGuaranteedTip() : null),
                        ride != null && ride.guaranteedTipAmount > 0, getHailFor(), ride != null ? ride.getVehicleType() : VehicleType.VEHICLE_TYPE_ALL, ride != null ? ride.getFare() : null);
            } else {
                SessionService.getInstance().clearRide();
                finish();
            }
        }
    }

    /**
     * Unregisters both listeners and unbinds the service, then removes all pending messages and
     * sets the handler to null. Later callbacks check mMsgHandler for null, so replies that arrive
     * late post nothing.
     */
    @Override
    public void onDestroy() {
        ConnectivityChangeReceiver.removeListener(this);
        ActivityController.removeListener(this);
        if (rideSubstitutionVehicleImage != null && !isFinishing()) {
            isDestroyed();
        }

        unbindService();
        super.onDestroy();

        mMsgHandler.removeCallbacksAndMessages(null);
        mMsgHandler = null;
    }

    /**
     * Restarts polling each time the screen becomes visible; poll() turns itself off at once if
     * the ride is not hailing.
     */
    @Override
    public void onStart() {
        super.onStart();
        PickupLocationActivity.clearShownAlerts(true);
        RelativeLayout v = (RelativeLayout) findViewById(R.id.mapview_parent);
        v.requestTransparentRegion(v);
        if (BuildConfig.isDebuggable) {
            setTitle(getString(R.string.app_name) + ":DEBUG");
        } else {
            setTitle(getString(R.string.app_name));
        }
        startPolling();
    }

    /**
     * Forces a zoom that fits driver and pickup whenever the screen returns. It then leaves for
     * the trip screen if the session ride has passed pickup, which covers updates that arrived
     * while the screen was hidden and that rideUpdate did not act on.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!isNullRide() && ride.hail != null) {
            zoomToDriverAndPassenger(ride.hail.getStateId(), true);
        }
        Ride r = SessionService.getInstance().getRide();
        if (r != null) {
            if (r.isTripInProgress() || r.isCompleted() || r.isPaymentPending() || r.isProcessingPayment() || r.isWaitingForPaymentInstrument()) {
                TripInProgressActivity.create(this, r.id);
                finish();
            }
        }
    }

    /**
     * Stops polling while the screen is hidden; onStart restarts it.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopPolling();
    }

    /**
     * Each exit path detaches the ride listener and stops polling before finishing, so no later
     * update or poll step reaches a closing screen.
     */
    @Override
    public void finish() {
        ActivityController.removeListener(this);
        stopPolling();
        super.finish();
    }

    /**
     * Retries the vehicle image only when onLoadFailed has set waitingForConnectivity, a network
     * is up, and no image is loaded yet. The flag is cleared first, so one connectivity change
     * triggers one retry; a second failure sets it again.
     */
    @Override
    public void connectivityChanged() {
        if (BuildConfig.LOGGING) {
            LogService.d(TAG, "connectivityChanged");
        }
        if (waitingForConnectivity && Network.isAnyNetworkConnected() && vehicleImageUrl != null && vehicleImageDrawable == null) {
            if (BuildConfig.LOGGING) {
                LogService.d(TAG, "connectivityChanged, network available and vehicleImageUrl not null");
            }
            waitingForConnectivity = false;
            LogService.d("Glide", "connectivity changed, trying to load again: " + vehicleImageUrl);
            if (rideSubstitutionVehicleImage != null) {
                Glide.with(this)
                        .asBitmap()
                        .load(vehicleImageUrl).listener(this).into(rideSubstitutionVehicleImage);
            }
        }
    }

    /**
     * Shows the placeholder in both image views, the livery placeholder for a substituted vehicle
     * and the gray cab otherwise, and hides the spinner. It then arms the retry on the next
     * connectivity change.
     */
    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
        LogService.d("Glide", "error");
        if (BuildConfig.LOGGING) {
            LogService.d(TAG, "Glide onError()");
        }
        // No retry from here: Glide forbids loads in its callbacks, and a lasting error would repeat
        // forever. The placeholder stays until the network changes.
        boolean isRideSubstitution = isRideSubstitution();
        driverInfoVehicleIcon.setImageResource(isRideSubstitution ? R.drawable.livery_placeholder : R.drawable.ic_gray_cab);
        rideSubstitutionVehicleImage.setImageResource(isRideSubstitution ? R.drawable.livery_placeholder : R.drawable.ic_gray_cab);
        rideSubstitutionVehicleImage.setVisibility(View.VISIBLE);
        rideSubstititionVehicleImageLoading.setVisibility(View.GONE);
        waitingForConnectivity = true;
        LogService.d("Glide", "waiting for connectivity change");
        // Returning true keeps the placeholder set above; Glide would clear the target.
        return true;
    }

    /**
     * Defers the view work to the handler queue. There it loads the same URL into the driver info
     * icon, keeps the bitmap as vehicleImageDrawable for reuse, reveals the substitution image and
     * redraws the notice. Nothing is posted once onDestroy has set the handler to null.
     */
    @Override
    public boolean onResourceReady(final Bitmap resource, Object model, Target<Bitmap> target, DataSource
            dataSource, boolean isFirstResource) {
        if (BuildConfig.LOGGING) {
            LogService.d(TAG, "Glide onSuccess() " + vehicleImageUrl);
        }
        if (mMsgHandler != null) {
            mMsgHandler.post(new Runnable() {
                @Override
                public void run() {
                    LogService.d("Glide", "success");
                    Glide.with(HailInProgressActivity.this)
                            .asBitmap()
                            .load(vehicleImageUrl)
                            .into(driverInfoVehicleIcon);
                    vehicleImageDrawable = new BitmapDrawable(getResources(), resource);
                    rideSubstitutionVehicleImage.setVisibility(View.VISIBLE);
                    rideSubstititionVehicleImageLoading.setVisibility(View.GONE);
                    findViewById(R.id.substitution_notice).invalidate();
                }
            });
        }
        // Returning false lets Glide put the bitmap into the substitution image itself.
        return false;
    }

    /**
     * Looks up the views and wires the header close icon, the my-location button and the
     * call-driver button. It must run after setContentView and before any setupUIForRide call,
     * which uses these fields.
     */
    private void setupUI() {
        ScreenHeader header = (ScreenHeader) findViewById(R.id.header);
        header.setCloseIconAction(new Runnable() {
            @Override
            public void run() {
                cancelIconClicked();
            }
        });
        mStatusText = (TextView) findViewById(R.id.map_status_text);
        driverInfoParent = (ViewGroup) findViewById(R.id.map_driverinfo_parent);
        driverInfoParentDivider = findViewById(R.id.map_driverinfo_divider);
        driverInfoVehicleIcon = (ImageView) findViewById(R.id.map_driverinfo_vehicle_icon);
        driverInfoFleetName = (TextView) findViewById(R.id.map_driverinfo_fleet_name);
        driverInfoCabNumber = (TextView) findViewById(R.id.map_driverinfo_cab_number);
        driverInfoLine1 = (TextView) findViewById(R.id.map_driverinfo_line1);
        driverInfoCanceledParent = (ViewGroup) findViewById(R.id.driver_canceled_package);
        myLocationButton = findViewById(R.id.map_my_location_container);
        myLocationButton.setOnClickListener(new OnClickListenerNo2Tap("my_location_button", TAG) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                moveToCurrentLocation();
            }
        });
        mCallDriverButton = findViewById(R.id.map_driverinfo_call_driver);
        mCallDriverButton.setOnClickListener(new OnClickListenerNo2Tap("call_driver_button", TAG) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                // No call is placed while no driver is assigned.
                Ride.Driver driver = getDriver();
                if (driver != null) {
                    App.makePhoneCall(driver.phone, true);
                }
            }
        });
        UI.applyIconBackground(mCallDriverButton, com.rensato.passenger.R.color.transparent);
        mapPleaseWaitHailing = (ViewGroup) findViewById(R.id.alert_dialog_container);
        TextView tv = (TextView) mapPleaseWaitHailing.findViewById(R.id.content);
        if (mPwfHail) {
            tv.setText(R.string.pairing_closest_driver);
        } else {
            tv.setText(R.string.finding_closest_driver);
        }
        // Returning true consumes each touch on the wait panel, so the map beneath it cannot be
        // used while hailing.
        mapPleaseWaitHailing.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        rideSubstitutionVehicleImage = findViewById(R.id.alert_dialog_content_vehicle_image);
        rideSubstititionVehicleImageLoading = findViewById(R.id.alert_dialog_content_vehicle_image_loading);
    }

    /**
     * Fetches the no-show penalty for the ride. On success it shows the no-show screen or
     * notification with the fetched amount and closes. On error it clears the ride and closes
     * without showing either.
     */
    private void getPenaltyForNoShowScreen(final String rideID) {
        Penalties.Listener l = new Penalties.Listener() {
            @Override
            public void onPenaltiesRequestDone(int command, Penalty penalty) {
                passengerNoShow(penalty.id, rideID, penalty.amount, penalty.waived);
                track("hailing_no_show_penalty_amount", "amount", penalty.amount);
                finish();
            }

            @Override
            public void onPenaltiesRequestError(int command, int errorCode, String errorMessage) {
                SessionService.getInstance().clearRide();
                trackError("hailing_no_show_penalty_amount", errorMessage);
                finish();
            }
        };
        Penalties.getInstance().getPenaltyForRide(rideID, l);
    }

    /**
     * Uses a notification while the app is in the background and the no-show screen otherwise;
     * each caller finishes this screen afterwards.
     */
    private void passengerNoShow(String penaltyID, String rideID, int amount, boolean waived) {
        track("hailing_passenger_no_show");
        if (!App.isActivityVisible()) {
            Notifications.passengerNoShowNotification(rideID, penaltyID, amount, waived);
        } else {
            NoShowActivity.create(this, penaltyID, rideID, amount, waived);
        }
    }

    private void updateDriverLocation() {
        updateRideCabOnMap();
        updateETAIfNecessary();
    }

    /**
     * Asks for a new ETA only while the driver is en route, has nonzero coordinates, and at least
     * ETA_UPDATE_TIME has passed. Example: last request at 100000 ms and now 130000 ms gives
     * 30000, below 45000, so nothing is sent; at 145000 ms the request goes out and 145000 is
     * stored. Debug builds also show a toast.
     */
    private void updateETAIfNecessary() {
        if (isDriverEnRoute()) {
            long currentTime = System.currentTimeMillis();
            long timeDiff = currentTime - lastETAUpdateTime;
            Ride.Driver driver = getDriver();
            if (driver != null) {
                if (driver.latitude != 0.0 && driver.longitude != 0.0) {
                    if (timeDiff >= ETA_UPDATE_TIME) {
                        ETAProvider.getInstance().getDriveTime(driver.latitude, driver.longitude, ride.pick_up_location.latitude, ride.pick_up_location.longitude, mDriveTimeListener);
                        lastETAUpdateTime = System.currentTimeMillis();
                        track("get_eta");
                        if (BuildConfig.isDebuggable) {
                            Toast t = Toast.makeText(this, R.string.mapquest_toast, Toast.LENGTH_SHORT);
                            t.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps a hail state to the UI. Passenger canceled clears the ride and leaves; driver canceled
     * and hailing both show the hailing UI; timeout does nothing; en route resets the ETA timer;
     * on location shows the arrival UI. Any other state leaves the screen unless the ride is still
     * hailing or accepted.
     */
    private void handleStateChange(int hailState) {
        track("hailing_ride_status_update", "state", Ride.Hail.getStateFromId(hailState));
        Ride.Hail.getStateFromId(hailState);
        switch (hailState) {
            case Ride.Hail.STATE_PASSENGER_CANCELED: {
                LogService.d(TAG, "handleStateChange: passenger canceled");
                SessionService.getInstance().clearRide();
                finish();
                break;
            }
            case Ride.Hail.STATE_DRIVER_CANCELED:
            case Ride.Hail.STATE_HAILING: {
                LogService.d(TAG, "handleStateChange: hailing");
                setUiStateToHailing(false);
                break;
            }
            case Ride.Hail.STATE_TIMEOUT: {
                break;
            }
            case Ride.Hail.STATE_DRIVER_EN_ROUTE: {
                LogService.d(TAG, "handleStateChange: en route");
                // Zero makes the elapsed time exceed ETA_UPDATE_TIME, so the updateETAIfNecessary
                // call below sends a request right away.
                lastETAUpdateTime = 0;
                setUiStateToDriverEnRoute();
                updateETAIfNecessary();
                // The en route toast is skipped for a substituted vehicle; the en route UI shows
                // the substitution notice instead.
                if (!isRideSubstitution()) {
                    App.showToast(R.string.map_driver_en_route_toast, Toast.LENGTH_SHORT);
                }
                break;
            }
            case Ride.Hail.STATE_DRIVER_ON_LOCATION: {
                LogService.d(TAG, "handleStateChange: on location");
                setUiStateToDriverOnLocation();
                break;
            }
            default: { // ride statuses other than hail
                if (!ride.isHailAccepted() && !ride.isHailing()) { // leave the screen when the ride is neither hailing nor accepted
                    LogService.d(TAG, "handleStateChange: non-ride state");
                    SessionService.getInstance().clearRide();
                    if (isTaskRoot()) {
                        ActivityController.launchPickupLocationActivity();
                        finish();
                    } else {
                        finish();
                    }
                    return;
                }
            }
        }
    }

    /**
     * Centers the camera on the map's own location, else on LocationService's last location. With
     * fake GPS on, the fake coordinates are used even when no real location exists. With no
     * location and fake GPS off, it returns without moving.
     */
    private void moveToCurrentLocation() {
        Location mapGpsLocation = map.getMyLocation();
        if (mapGpsLocation == null) {
            // Get the last known location
            mapGpsLocation = LocationService.getInstance().getLastLocation();
        }
        if (mapGpsLocation == null && BuildConfig.LOGGING) {
            LogService.d(TAG, "moveToCurrentLocation mapGpsLocation null");
        }
        if (mapGpsLocation == null && !LocationService.getInstance().getUseFakeGps()) {
            return;
        }
        LatLng latLng;
        if (LocationService.getInstance().getUseFakeGps()) {
            latLng = new LatLng(LocationService.getInstance().getFakeLatitude(),
                    LocationService.getInstance().getFakeLongitude());
        } else {
            latLng = new LatLng(mapGpsLocation.getLatitude(), mapGpsLocation.getLongitude());
        }
        animateCamera(CameraUpdateFactoryWrapper.newLatLng(map, latLng));
    }

    private void clearStatusMessage() {
        mStatusText.setVisibility(View.GONE);
        mStatusText.setText(null);
    }

    private void setStatusMessage(String msg) {
        mStatusText.setVisibility(View.VISIBLE);
        mStatusText.setText(msg);
    }

    private void clearDriverCanceled() {
        if (driverInfoCanceledParent != null) {
            driverInfoCanceledParent.setVisibility(View.GONE);
        }
    }

    private void setDriverCanceled() {
        if (driverInfoCanceledParent != null) {
            driverInfoCanceledParent.setVisibility(View.VISIBLE);
        }
    }

    private void clearDriverInfo() {
        if (driverInfoParent != null) {
            driverInfoParent.setVisibility(View.GONE);
            driverInfoParentDivider.setVisibility(View.GONE);
            driverInfoFleetName.setText(null);
            driverInfoCabNumber.setText(null);
            driverInfoLine1.setText(null);
        }
    }

    /**
     * Fills the driver panel for an accepted hail. With no driver, no vehicle, or a ride still
     * hailing, it clears the panel instead. The text is built in a runnable posted to the panel,
     * which runs on a later pass of the main loop after the panel has been made visible.
     */
    private void setDriverInfo() {
        final Ride.Driver driver = getDriver();
        if (driver == null || driver.vehicle == null || isHailing()) {
            LogService.d(TAG, "driver is null? " + driver + " or isHailing: " + isHailing());
            clearDriverInfo();
            return;
        }
        track("driver_details", "driver_details", driver.toString());
        if (driverInfoParent == null) {
            return;
        }
        driverInfoParent.setVisibility(View.VISIBLE);
        driverInfoParent.post(new Runnable() {
            @Override
            public void run() {
                driverInfoParentDivider.setVisibility(View.VISIBLE);
                driverInfoCabNumber.setText("#" + driver.vehicle.cab_number);
                driverInfoFleetName.setText(driver.vehicle.fleet_name);
                String line1 = "";
                // On location uses the arrived text, with the scheduled pickup time for scheduled
                // rides. En route uses the scheduled text only before the scheduled time;
                // otherwise it shows minutes until pickup, or the no-ETA text when SessionService
                // reports UNKNOWN_ETA.
                if (isDriverOnLocation() || isDriverEnRoute()) {
                    if (isDriverOnLocation()) {
                        if (ride.isScheduledRide()) {
                            line1 = getString(R.string.map_driverinfo_line1_arrived_ab, driver.name,
                                    Ride.getFormattedTime(ride.getPickUpTimeMilliseconds(), ride.getTimeZone()));
                        } else {
                            line1 = getString(R.string.map_driverinfo_line1_arrived, driver.name);
                        }
                    } else if (isDriverEnRoute()) {
                        if (ride.isScheduledRide() && (System.currentTimeMillis() < ride.getPickUpTimeMilliseconds())) {
                            line1 = getString(R.string.map_driverinfo_line1_enroute_ab, driver.name,
                                    Ride.getFormattedTime(ride.getPickUpTimeMilliseconds(), ride.getTimeZone()));

                        } else {
                            int minutesUntilPickup = SessionService.getInstance().getMinutesUntilPickup();
                            if (minutesUntilPickup == SessionService.UNKNOWN_ETA) {
                                line1 = getString(R.string.map_driverinfo_line1_enroute_no_eta, driver.name);
                            } else {
                                line1 = getString(R.string.map_driverinfo_line1_enroute, driver.name, minutesUntilPickup);
                            }
                        }
                    }
                    // Replace the driver name with "your driver" when the line does not fit the view
                    boolean driverNameFits = UI.isTextFitsView(driverInfoLine1, line1);
                    // A null name cannot be replaced, so the full line is shown even when it does
                    // not fit. String.replace swaps every occurrence of the name, not only the
                    // first.
                    if (driverNameFits || driver.name == null) {
                        driverInfoLine1.setText(line1);
                    } else {
                        // Capitalized replacement when the name starts the line
                        if (line1.startsWith(driver.name)) {
                            driverInfoLine1.setText(line1.replace(driver.name, getString(R.string.map_driverinfo_line1_your_driver_upper_case)));
                        } else {
                            driverInfoLine1.setText(line1.replace(driver.name, getString(R.string.map_driverinfo_line1_your_driver)));
                        }
                    }
                } else {
                    // Reached when the hail is neither en route nor on location by the time the
                    // runnable runs.
                    clearDriverInfo();
                }
                driverInfoLine1.setSelected(true); // Used with ellipsize to enable automatic marquee
            }
        });
    }

    /**
     * Redraws nearby cab markers from one search result, but only while cab markers are visible,
     * which the hailing UI states turn on. A null result leaves the old markers and logs zero.
     */
    private void updateCabsOnMap(Vector<SearchResult> cabs) {
        LogService.d(TAG, "updateCabsOnMap");
        if (!mapMarkers.isCabMarkersVisible()) {
            return;
        }
        if (cabs != null) {
            track("hailing_update_cabs_on_map", "amount", cabs.size());
            // The old markers are removed before the empty check, so an empty result clears the
            // map. The work runs while holding the vector's own lock.
            synchronized (cabs) {
                mapMarkers.cleanCabMarkers();
                int count = cabs.size();
                if (count == 0) {
                    return;
                }
                // One options object is reused; its position is reset before each addMarker call,
                // so each marker takes the current cab's coordinates.
                MarkerOptionsWrapper cabMarkerOpt = new MarkerOptionsWrapper()
                        .icon(BitmapDescriptorFactoryWrapper.fromResource(R.drawable.taxi_icon)).anchor(0.5f, 1.0f);
                for (SearchResult cab : cabs) {
                    MarkerWrapper marker = map.addMarker(cabMarkerOpt.position(new LatLng(cab.latitude, cab.longitude)));
                    if (BuildConfig.isDebuggable) {
                        marker.setTitle(cab.name);
                    }
                    mapMarkers.addCabMarker(marker);
                }
            }
        } else {
            track("hailing_update_cabs_on_map", "amount", 0);
        }
    }

    /**
     * Moves the ride cab marker to the driver's last reported coordinates; it does not change the
     * marker's visibility or the camera.
     */
    private void updateRideCabOnMap() {
        Ride.Driver driver = getDriver();
        if (driver != null && mapMarkers != null) {
            if (mapMarkers.rideCabMarker != null) {
                LatLng latLng = new LatLng(driver.latitude, driver.longitude);
                mapMarkers.rideCabMarker.setPosition(latLng);
                if (BuildConfig.isDebuggable) {
                    mapMarkers.rideCabMarker.setTitle(driver.name);
                }
            }
        }
    }

    /**
     * Back and Home never take the default path. On key down both are consumed, and Home also
     * finishes when there is no ride. On key up, Back with no ride flushes analytics and finishes
     * through UI.invokeLater; with a ride it moves the app to the background. Home on key up also
     * finishes only with no ride. Other keys go to the superclass.
     */
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:
                        return true;
                    case KeyEvent.KEYCODE_HOME:
                        if (isNullRide()) {
                            finish();
                        }
                        return true;
                }
                break;
            case KeyEvent.ACTION_UP:
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_BACK:
                        if (isNullRide()) {
                            AnalyticsService.flush();
                            UI.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    finish();
                                }
                            });
                        } else {
                            App.moveToBackground();
                        }
                        return true;
                    case KeyEvent.KEYCODE_HOME:
                        if (isNullRide()) {
                            finish();
                        }
                        return true;
                }
                break;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * A ride still hailing goes straight to the confirm dialog, and with no ride the screen just
     * closes. For an accepted ride the server's cancellation contract decides, and it is stored in
     * SessionService for the cancellation screen to read.
     */
    private void cancelIconClicked() {
        track("hailing_user_cancel");
        if (isHailing()) {
            confirmCancel();
        } else if (isNullRide()) {
            finish();
        } else {
            // Request the cancellation fee for the current ride; confirm directly when no fee is charged,
            // otherwise show the cancellation screen with the fee.

            CancellationContracts.Listener cancellationFeeAmountListener = new CancellationContracts.Listener() {
                @Override
                public void onCancellationContractRequestDone(int command, CancellationContract cancellationContract) {
                    hidePleaseWait();
                    SessionService.getInstance().setCancellationContract(cancellationContract);
                    track("hailing_cancellation_fee_request", "amount", cancellationContract.amount);
                    if (cancellationContract.amount == 0) {
                        confirmCancel();
                    } else {
                        // The wait panel comes back only if the ride is still hailing; the same
                        // rule is used on error.
                        mapPleaseWaitHailing.setVisibility(isHailing() ? View.VISIBLE : View.GONE);
                        RideCancellationActivity.create(HailInProgressActivity.this);
                    }
                }

                @Override
                public void onCancellationContractRequestError(int command, int errorCode, String errorMessage) {
                    mapPleaseWaitHailing.setVisibility(isHailing() ? View.VISIBLE : View.GONE);
                    hidePleaseWait();
                    trackError("hailing_cancellation_fee_request", errorMessage);
                    showErrorResponseCodeNotify(errorCode);
                }
            };

            // The wait panel is hidden during the request so the please-wait indicator is not
            // covered.
            mapPleaseWaitHailing.setVisibility(View.GONE);
            showPleaseWait();
            CancellationContracts.getInstance().postCancellationContract(ride.id, cancellationFeeAmountListener);
        }
    }

    /**
     * Asks before cancelling, with one title for a request still hailing and another for a ride
     * with a driver. Only the yes button calls cancelRide; the no button does nothing beyond the
     * base callback.
     */
    private void confirmCancel() {
        int titleResourceId = isHailing() ? R.string.cancellation_dialog_title_request :
                R.string.cancellation_dialog_title_ride;
        OnClickCallback yesCancelButtonCallback = new OnClickCallback("confirm_cancel_dlg_yes_button", TAG) {
            @Override
            public void onClick() {
                super.onClick();
                cancelRide();
            }
        };
        OnClickCallback noButtonCallback = new OnClickCallback("confirm_cancel_dlg_no_button", TAG) {
            @Override
            public void onClick() {
                super.onClick();
            }
        };
        twoButtonDialog(titleResourceId, R.string.cancellation_dialog_body,
                R.string.yes_cancel, yesCancelButtonCallback, R.string.no, noButtonCallback);
    }

    /**
     * Chooses a title and body for a failure code; MSG_DRIVERS_BUSY leads to the guaranteed tip
     * offer instead. MSG_FAIL_EN_ROUTE and any unknown code share the en route text through the
     * default case. OK clears the ride and closes the screen.
     */
    private void displayFailMessage(final int msg) {
        String title = "";
        String content = "";
        switch (msg) {
            case MSG_DRIVERS_BUSY:
                showGuaranteedTipView();
                return;
            case MSG_FAIL_HAILING:
            case MSG_FAIL_CREATING_RIDE:
                title = getString(R.string.notifications_generic_failure_requesting_ride_title);
                content = getString(R.string.notifications_generic_failure_requesting_ride_body);
                break;
            case MSG_FAIL_DRIVER_CANCELED:
                title = getString(R.string.notifications_dlg_failure_driver_canceled_title);
                content = getString(R.string.notifications_dlg_failure_driver_canceled_body);
                break;
            case MSG_FAIL_EN_ROUTE:
            default:
                title = getString(R.string.notifications_generic_failure_driver_en_route_title);
                content = getString(R.string.notifications_generic_failure_driver_en_route_body);
                break;
            case MSG_FAIL_CREATING_RIDE_BECAUSE_SCHEDULED_RIDE:
                title = getString(R.string.ride_later_creating_ride_error_title);
                // The body states the scheduled-ride countdown window in minutes, worded as
                // singular or plural by minuteOrMinutesText.
                content =
                        getString(R.string.ride_later_validation_time_busy_alert_body, minuteOrMinutesText(App.applicationContext.scheduledRideCountdownWindowM()));
                break;
            case MSG_FAIL_PWF_PAIRING_MISMATCH:
                title = getString(R.string.pay_with_flywheel_pairing_failed_title);
                content = getString(R.string.pay_with_flywheel_pairing_declined_body);
                break;
            case MSG_FAIL_PWF_PAIRING_TIMEOUT:
                title = getString(R.string.pay_with_flywheel_pairing_failed_title);
                content = getString(R.string.pay_with_flywheel_pairing_timeout_body);
                break;
            case MSG_FAIL_PWF_PAIRING_INTERNAL_ERROR:
                title = getString(R.string.pay_with_flywheel_pairing_failed_title);
                content = getString(R.string.pay_with_flywheel_pairing_internal_error_body);
                break;
        }
        // Non-empty texts from the server on the ride override the title and the body separately.
        if (ride != null) {
            if (!TextUtils.isEmpty(ride.user_presentable_title)) {
                title = ride.user_presentable_title;
            }
            if (!TextUtils.isEmpty(ride.user_presentable_message)) {
                content = ride.user_presentable_message;
            }
        }
        clearDriverInfo();
        if (mapPleaseWaitHailing != null) {
            mapPleaseWaitHailing.setVisibility(View.GONE);
        }
        OnClickCallback okButtonCallback = new OnClickCallback("hail_in_progress_fail_dlg_ok_button", TAG) {
            @Override
            public void onClick() {
                super.onClick();
                SessionService.getInstance().clearRide();
                finish();
            }
        };
        oneButtonDialog(title, content, getString(R.string.ok), okButtonCallback);
    }

    /**
     * After OK, the declined payment method is marked and removed from the ride, and the user
     * chooses another one. With no valid card and no PLC programs the add-payment screen opens;
     * otherwise payment settings opens with those programs. onActivityResult then recreates or
     * drops the ride.
     */
    private void preauthDeclined() {
        track("hailing_preauth_declined");
        OnClickCallback okButtonCallback = new OnClickCallback("preauth_fail_dlg_ok_button", TAG) {
            @Override
            public void onClick() {
                super.onClick();
                LogService.d(TAG, "onPaymentFail");
                PaymentMethod paymentMethod = SessionService.getInstance().getRidePaymentMethod();
                if (paymentMethod != null) {
                    paymentMethod.declined = true;
                    SessionService.getInstance().setRidePaymentMethod(null);
                }
                ArrayList plcResponses = App.applicationContext != null ? App.applicationContext.getPlcPrograms() : new ArrayList<>();
                if (!PaymentMethods.hasCCardValidPaymentMethod() && plcResponses.isEmpty()) {
                    AddPaymentMethodActivity.createForResult(HailInProgressActivity.this, R.id.ADD_PAYMENT_REQUEST_CODE, true, true);
                } else {
                    PaymentSettingsActivity.createForResult(HailInProgressActivity.this, R.id.PAYMENT_SETTINGS_REQUEST_CODE, true, true, true, plcResponses);
                }
            }
        };
        oneButtonDialog(R.string.preauth_fail_title, R.string.preauth_fail_message, R.string.ok, okButtonCallback);
    }

    /**
     * Opens the missing-details screen for the ride's payment method token, so SessionService must
     * hold a ride payment method here. Submit recreates the ride with the same options; cancel
     * clears it and closes.
     */
    private void missingCVV() {
        track("hailing_missing_cvv");
        MissingPaymentMethodDetailsActivity.Listener listener = new MissingPaymentMethodDetailsActivity.Listener() {
            @Override
            public void submitMissingPaymentMethodDetails() {
                track("hailing_missing_cvv_result");
                SessionService.getInstance().reCreateRide(getNotes(), (ride != null ? ride.getGuaranteedTip() : null),
                        ride != null && ride.guaranteedTipAmount > 0, getHailFor(), ride != null ? ride.getVehicleType() : VehicleType.VEHICLE_TYPE_ALL, ride != null ? ride.getFare() : null);
            }

            @Override
            public void cancelMissingPaymentMethodDetails() {
                trackError("hailing_missing_cvv_result");
                SessionService.getInstance().clearRide();
                finish();
            }
        };
        PaymentMethod paymentMethod = SessionService.getInstance().getRidePaymentMethod();
        MissingPaymentMethodDetailsActivity.create(this, paymentMethod.token, listener);
    }

    /**
     * Shows the hailing or rehailing UI, then moves the pickup marker and the camera to the newest
     * pickup point. pickupInfo is refreshed only after setupUIForRide has read it.
     */
    private void setUiStateToHailing(final boolean rehailing) {
        setupUIForRide(rehailing ? UI_STATE_REHAILING : UI_STATE_HAILING);
        LatLng latLng = null;
        if (ride != null) {
            if ((pickupInfo = ride.pickupPlace) != null) {
                latLng = new LatLng(pickupInfo.lat, pickupInfo.lng);
            } else if (ride.pick_up_location != null) {
                latLng = new LatLng(ride.pick_up_location.latitude, ride.pick_up_location.longitude);
            }
        }
        if (latLng != null) {
            mapMarkers.pickupLocationMarker.setPosition(latLng);
            // move without changing the zoom level
            CameraUpdateWrapper cameraTo = CameraUpdateFactoryWrapper.newLatLng(map, latLng);
            map.moveCamera(cameraTo);
        }
    }

    /**
     * Waits PROGRESS_COMPLETE_SHOW_DELAY before showing the en route UI. It also resets the pickup
     * screen's notes and asks that screen to recenter on the user next time. Nothing happens once
     * onDestroy has set the handler to null.
     */
    private void setUiStateToDriverEnRoute() {
        if (mMsgHandler != null)
            mMsgHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PickupLocationActivity.resetNotes();
                    PickupLocationActivity.moveToCurrentLocation = true;
                    setupUIForRide(UI_STATE_EN_ROUTE);
                    updateVehicleImage();
                    // The hail state is the auto-zoom key.
                    zoomToDriverAndPassenger(Ride.Hail.STATE_DRIVER_EN_ROUTE);
                }
            }, PROGRESS_COMPLETE_SHOW_DELAY);
    }

    /**
     * Shows the on-location UI and places the pickup and ride cab markers. The arrival dialog
     * appears once per ride and hail pair, and only while the substitution notice is hidden, so
     * the two are never shown together; OK records the pair in the static fields.
     */
    private void setUiStateToDriverOnLocation() {
        setupUIForRide(UI_STATE_ON_LOCATION);
        updateVehicleImage();
        if (ride != null) {
            Ride.Location location = ride.pick_up_location;
            if (location != null) {
                mapMarkers.pickupLocationMarker.setPosition(new LatLng(location.latitude, location.longitude));
            }
            Ride.Driver driver = getDriver();
            // The hail state is the auto-zoom key.
            zoomToDriverAndPassenger(Ride.Hail.STATE_DRIVER_ON_LOCATION);
            if (!BuildConfig.testMode && driver != null) {
                LatLng latLng = new LatLng(driver.latitude, driver.longitude);
                mapMarkers.rideCabMarker.setPosition(latLng);
            }
            if (driver != null
                    && findViewById(R.id.substitution_notice).getVisibility() == View.GONE
                    && (!ride.id.equals(lastAcknowledgedDriverOnLocationRideID)
                    || !ride.hail.id.equals(lastAcknowledgedDriverOnLocationHailID))) {
                OnClickCallback okButtonCallback = new OnClickCallback("driver_on_location_dlg_ok_button", TAG) {
                    @Override
                    public void onClick() {
                        super.onClick();
                        lastAcknowledgedDriverOnLocationRideID = ride.id;
                        lastAcknowledgedDriverOnLocationHailID = ride.hail.id;
                    }
                };
                oneButtonDialog(getString(R.string.notifications_driver_arrived_title,
                                driver.vehicle.fleet_name, driver.vehicle.cab_number),
                        getString(R.string.notifications_driver_arrived_body, driver.name),
                        getString(R.string.ok), okButtonCallback);
            }
        }
    }

    /**
     * Applies one UI state: header title, marker visibility (cab markers while hailing, the ride
     * cab otherwise), the wait panel for plain hailing only, and the call and location buttons
     * only with a driver. In test mode the map settings and markers are left alone. An unknown
     * state keeps an empty title and gets the same treatment as en route.
     */
    private void setupUIForRide(int rideUiState) {
        String title = "";
        switch (rideUiState) {
            case UI_STATE_REHAILING:
                title = getString(R.string.window_title_hailing);
                break;
            case UI_STATE_HAILING:
                title = getString(R.string.window_title_hailing);
                break;
            case UI_STATE_EN_ROUTE:
                title = getString(R.string.window_title_driver_en_route);
                break;
            case UI_STATE_ON_LOCATION:
                title = getString(R.string.window_title_driver_on_location);
                break;
        }
        LogService.d(TAG, "setupUIForRide, title: " + title + " ride: " + ride + " isHailing: " + isHailing());
        boolean hailing = rideUiState == UI_STATE_HAILING || rideUiState == UI_STATE_REHAILING;
        findViewById(R.id.substitution_notice).invalidate();
        hidePleaseWait();
        hideKeyboard();
        ScreenHeader header = (ScreenHeader) findViewById(R.id.header);
        header.setText(title);
        header.showBackIcon(false);
        header.showLogoIcon(true);
        header.showCloseIcon(true);
        header.backIconClickable(false);
        if (!BuildConfig.testMode) {
            GoogleMapUiSettingsWrapper mapUiSettings = map.getUiSettings();
            mapUiSettings.setCompassEnabled(false);
            mapMarkers.pickupLocationMarker.setVisible(true);
            mapMarkers.setCabMarkersVisibile(hailing);
            mapMarkers.rideCabMarker.setVisible(!hailing);
        }
        mapPleaseWaitHailing.setVisibility(rideUiState == UI_STATE_HAILING ? View.VISIBLE : View.GONE);
        mCallDriverButton.setVisibility(hailing ? View.GONE : View.VISIBLE);
        myLocationButton.setVisibility(hailing ? View.GONE : View.VISIBLE);
        // Hailing shows the pickup address as status; rehailing shows the driver-canceled panel
        // instead; the driver states show driver info and, for a substituted vehicle, the
        // substitution notice.
        if (rideUiState == UI_STATE_HAILING) {
            clearDriverInfo();
            clearDriverCanceled();
            hideSubstitutionDialog();
            if (pickupInfo != null) {
                setStatusMessage(pickupInfo.getDisplayLine1());
            }
        } else if (rideUiState == UI_STATE_REHAILING) {
            clearDriverInfo();
            clearStatusMessage();
            hideSubstitutionDialog();
            setDriverCanceled();
        } else {
            setDriverInfo();
            clearDriverCanceled();
            clearStatusMessage();
            if (isRideSubstitution()) {
                showSubstitutionDialog();
            } else {
                hideSubstitutionDialog();
            }
        }
    }

    private void zoomToDriverAndPassenger(int forHailState) {
        zoomToDriverAndPassenger(forHailState, false);
    }

    /**
     * Fits the camera to driver and pickup. The work is posted to the driver panel so its height
     * is available for padding. force bypasses the once-per-pair rule; onResume passes true.
     * Driver coordinates of 0 or NaN still move the marker but leave the camera alone. Padding is
     * the header height plus the panel height in pixels, for example 120 + 200 = 320.
     */
    private void zoomToDriverAndPassenger(final int forHailState, final boolean force) {
        driverInfoParent.post(new Runnable() {
            @Override
            public void run() {
                if (ride != null && ride.pick_up_location != null) {
                    Ride.Location location = ride.pick_up_location;
                    mapMarkers.pickupLocationMarker.setPosition(new LatLng(location.latitude, location.longitude));
                    Ride.Driver driver = getDriver();
                    // auto zoom once per driver and hail state unless forced
                    if (driver != null
                            && (force || (!driver.id.equals(autoZoomState.driverId) ||
                            forHailState != autoZoomState.hailState))) {
                        autoZoomState.driverId = driver.id;
                        autoZoomState.hailState = forHailState;
                        LatLng driverLatLng = new LatLng(driver.latitude, driver.longitude);
                        mapMarkers.rideCabMarker.setPosition(driverLatLng);
                        //make sure we have a valid driver location
                        if (driver.latitude != 0
                                && driver.longitude != 0
                                && !Double.isNaN(driver.latitude)
                                && !Double.isNaN(driver.longitude)) {
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                            LatLng passengerLatLng = new LatLng(location.latitude, location.longitude);
                            builder.include(driverLatLng);
                            builder.include(passengerLatLng);
                            DisplayMetrics displayMetrics = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                            LatLngBounds bounds = builder.build();
                            // pad by the header and driver info heights
                            ScreenHeader screenHeader = findViewById(R.id.header);
                            CameraUpdateWrapper cameraTo = CameraUpdateFactoryWrapper.newLatLngBounds(map, bounds, screenHeader.getHeight() + driverInfoParent.getHeight());
                            try {
                                map.animateCameraUnsafe(cameraTo);
                            } catch (IllegalStateException e) {
                                e.printStackTrace();
                                // try again later
                                autoZoomState.driverId = null;
                                autoZoomState.hailState = 0;
                                driverInfoParent.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        zoomToDriverAndPassenger(forHailState, force);
                                    }
                                }, 100);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // retry without padding
                                cameraTo = CameraUpdateFactoryWrapper.newLatLngBounds(map, bounds, 0);
                                try {
                                    map.animateCameraUnsafe(cameraTo);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                    // let's focus at least the passenger
                                    try {
                                        cameraTo = CameraUpdateFactoryWrapper.newLatLng(map, passengerLatLng);
                                        map.animateCameraUnsafe(cameraTo);
                                    } catch (Exception e2) {
                                        e2.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Sets the flag before the first step, because poll() and the listener check it before
     * scheduling the next step.
     */
    private void startPolling() {
        isPolling = true;
        poll();
    }

    private void stopPolling() {
        isPolling = false;
        if (mMsgHandler != null) {
            mMsgHandler.removeMessages(MSG_POLL);
        }
    }

    /**
     * Runs one poll step. While hailing it searches for available drivers around the camera
     * target, and the search listener schedules the next step. A camera still at (0, 0) counts as
     * having no position yet, so it waits another DRIVER_REFRESH_POLL_TIME instead of searching.
     * Outside hailing it turns polling off.
     */
    private void poll() {
        if (isHailing() && isPolling) {
            LatLng focal = map.getCameraPosition().target;
            if (focal.latitude == 0 && focal.longitude == 0) {
                if (mMsgHandler != null && isPolling) {
                    mMsgHandler.sendEmptyMessageDelayed(MSG_POLL, DRIVER_REFRESH_POLL_TIME);
                }
            } else {
                Search.getInstance().getAvailableDrivers(focal.latitude, focal.longitude, driverPollListener);
            }
        } else {
            stopPolling();
        }
    }

    /**
     * Driver id and hail state of the last auto zoom; a null id and state 0 mean none yet.
     */
    private class AutoZoomState {
        public String driverId = null;
        public int hailState = 0;
    }

    /**
     * Counts a missing ride as hailing, so a null ride gets the hailing treatment in poll,
     * setDriverInfo and the cancel flow.
     */
    private boolean isHailing() {
        return ride == null || ride.isHailing();
    }

    private boolean isDriverEnRoute() {
        return ride != null && ride.hail != null && ride.hail.getStateId() == Ride.Hail.STATE_DRIVER_EN_ROUTE;
    }

    private boolean isDriverOnLocation() {
        return ride != null && ride.hail != null && ride.hail.getStateId() == Ride.Hail.STATE_DRIVER_ON_LOCATION;
    }

    private boolean isPassengerOnBoard() {
        return ride != null && ride.hail != null && ride.hail.getStateId() == Ride.Hail.STATE_PASSENGER_ON_BOARD;
    }

    /**
     * Accepted here means en route or on location; passenger on board is not included.
     */
    private boolean isDriverAccept() {
        return isDriverEnRoute() || isDriverOnLocation();
    }

    private boolean isNullRide() {
        return ride == null;
    }

    private boolean isActiveRide() {
        return isHailing() || isDriverEnRoute() || isPassengerOnBoard();
    }

    private Ride.Driver getDriver() {
        if (ride != null && ride.hail != null) {
            return ride.hail.driver;
        }
        return null;
    }

    private Ride.Hail getHail() {
        if (ride != null) {
            return ride.hail;
        }
        return null;
    }

    /**
     * Tests only the GPS provider. When it is off, a dialog offers the system location settings;
     * the no button does nothing beyond the base callback.
     */
    private void checkGPSSettings() {
        LocationManager locationManager = (LocationManager) App.getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!enabled) {
            trackError("gps_enabled");
            OnClickCallback okButtonCallback = new OnClickCallback("gps_disabled_dlg_ok_button", TAG) {
                @Override
                public void onClick() {
                    super.onClick();
                    startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            };
            OnClickCallback noButtonCallback = new OnClickCallback("gps_disabled_dlg_no_button", TAG) {
                @Override
                public void onClick() {
                    super.onClick();
                }
            };
            twoButtonDialog(R.string.gps_settings_dialog_title, R.string.gps_settings_dialog_message, R.string.gps_settings, okButtonCallback, R.string.no, noButtonCallback);
        } else {
            track("gps_enabled");
        }
    }

    /**
     * Reloads the ride from the session and asks the server to mark it canceled. A ride without an
     * id cannot be cancelled yet, so only the static flag is set, and MSG_RIDE_CREATED or the next
     * hailing rideUpdate calls this again. On success the toast and notification are worded for a
     * request or an accepted ride; the result then goes through the activity controller, the ride
     * is cleared and the screen closes.
     */
    private void cancelRide() {
        final Ride rideToCancel = SessionService.getInstance().getRide();
        ride = rideToCancel;
        if (rideToCancel == null) {
            App.showToast(getString(R.string.could_not_cancel_request_toast), Toast.LENGTH_SHORT);
        } else {
            Rides.Listener cancelListener = new Rides.Listener() {
                @Override
                public void onRideRequestDone(int command, Ride r) {
                    hidePleaseWait();
                    App.showToast(isDriverAccept() ? R.string.canceled_ride_toast : R.string.canceled_request_toast, Toast.LENGTH_SHORT);
                    if (isDriverAccept()) {
                        Notifications.genericBackgroundNotification(R.string.canceled_ride_notification_header,
                                R.string.canceled_ride_notification_body, PickupLocationActivity.class);
                    } else {
                        Notifications.genericBackgroundNotification(R.string.canceled_request_notification_header,
                                R.string.canceled_request_notification_body, PickupLocationActivity.class);
                    }
                    SessionService.getInstance().getActivityController().rideUpdate(r);
                    SessionService.getInstance().clearRide();
                    finish();
                }

                @Override
                public void onRideRequestError(int command, int errorCode, String errorMessage) {
                    // A 400 reply saying the ride already failed is handled as a cancel: the local
                    // copy gets status canceled and the success path runs. Other errors restore
                    // the wait panel, tell the user, and clear the pending-cancel flag.
                    if (errorCode == 400 && errorMessage.contains("ride already in status: failed")) { // treat as canceled
                        rideToCancel.status = "canceled";
                        onRideRequestDone(command, rideToCancel);
                    } else {
                        mapPleaseWaitHailing.setVisibility(isHailing() ? View.VISIBLE : View.GONE);
                        hidePleaseWait();
                        if (isDriverAccept()) {
                            App.showToast(getString(R.string.could_not_cancel_ride_toast), Toast.LENGTH_SHORT);
                        } else {
                            App.showToast(getString(R.string.could_not_cancel_request_toast), Toast.LENGTH_SHORT);
                        }
                        Notifications.genericBackgroundNotification(R.string.could_not_cancel_notification_header,
                                R.string.could_not_cancel_notification_body, HailInProgressActivity.class);
                        cancelRide = false;
                    }
                }
            };
            mapPleaseWaitHailing.setVisibility(View.GONE);
            showPleaseWait();
            if (TextUtils.isEmpty(ride.id)) {
                cancelRide = true;
            } else {
                Rides.getInstance().putRideUpdate(ride.id, "canceled", "no_longer_need_cab", null, cancelListener);
            }
        }
    }

    private void animateCamera(CameraUpdateWrapper cameraUpdate) {
        map.animateCamera(cameraUpdate, -1);
    }

    private void moveCamera(CameraUpdateWrapper cameraUpdate) {
        map.moveCamera(cameraUpdate);
    }

    /**
     * Handles messages on the looper of the thread that created it, which is the one running
     * onCreate. Every message first reloads ride from SessionService, so each branch sees the
     * latest session state.
     */
    class HailInProgressMsgHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            ride = SessionService.getInstance().getRide();
            switch (msg.what) {
                case (MSG_SET_STATE): {
                    if (!cancelRide) {
                        if (ride != null && ride.hail != null) {
                            // A hail state id of 0 counts as unset, so the state from the intent's
                            // arg1 is used instead.
                            if (ride.hail.getStateId() != 0) {
                                handleStateChange(ride.hail.getStateId());
                            } else {
                                handleStateChange(msg.arg1);
                            }
                        } else {
                            handleStateChange(msg.arg1);
                        }
                    }
                    break;
                }
                case (MSG_DRIVER_NOT_AVAILABLE): {
                    setUiStateToHailing(true);
                    break;
                }
                case (MSG_DRIVERS_BUSY):
                case (MSG_FAIL_HAILING):
                case (MSG_FAIL_EN_ROUTE):
                case (MSG_FAIL_CREATING_RIDE):
                case (MSG_FAIL_DRIVER_CANCELED):
                case (MSG_FAIL_CREATING_RIDE_BECAUSE_SCHEDULED_RIDE): {
                    if (!cancelRide) {
                        displayFailMessage(msg.what);
                    }
                    break;
                }
                case (MSG_GCM_UPDATE_LOCATION): {
                    updateDriverLocation();
                    break;
                }
                case (MSG_POLL): {
                    poll();
                    break;
                }
                case (MSG_RIDE_CREATED): {
                    // Runs a cancel deferred while the ride had no id; the reloaded ride now holds
                    // one.
                    if (cancelRide) {
                        cancelRide();
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * True only for an en route or on-location hail whose substitution_alert_name has non-blank
     * text.
     */
    private boolean isRideSubstitution() {
        if (isDriverEnRoute() || isDriverOnLocation()) {
            return ride != null && ride.hail != null && ride.hail.substitution_alert_name != null && ride.hail.substitution_alert_name.trim().length() > 0;
        } else {
            return false;
        }
    }

    private void hideSubstitutionDialog() {
        findViewById(R.id.substitution_notice).setVisibility(View.GONE);
    }

    /**
     * Shows the notice unless this ride and hail pair was already acknowledged. The title depends
     * on on-location versus en route. It reads the hail's driver and vehicle, so both must be set.
     * OK hides the notice and records the pair.
     */
    private void showSubstitutionDialog() {
        if (ride.id.equals(lastAcknowledgedSubstitutionRideID) && ride.hail != null && ride.hail.id.equals(lastAcknowledgedSubstitutionHailID)) {
            findViewById(R.id.substitution_notice).setVisibility(View.GONE);
        } else {
            findViewById(R.id.substitution_notice).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.alert_dialog_title)).setText(
                    isDriverOnLocation() ? R.string.substitution_notice_title_on_location : R.string.substitution_notice_title_en_route);
            ((TextView) findViewById(R.id.alert_dialog_content_vehicle_info)).setText(ride.hail.driver.vehicle.fleet_name + " #" + ride.hail.driver.vehicle.cab_number);
            findViewById(R.id.alert_dialog_positive_button).setOnClickListener(new OnClickListenerNo2Tap("substitution_ok_button", TAG) {
                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    findViewById(R.id.substitution_notice).setVisibility(View.GONE);
                    lastAcknowledgedSubstitutionRideID = ride.id;
                    lastAcknowledgedSubstitutionHailID = ride.hail.id;
                }
            });
        }
    }

    private String getNotes() {
        return ride != null ? ride.notes : "";
    }

    private int getHailFor() {
        return ride != null ? ride.hailFor : 120;
    }

    /**
     * Handles three cases. When the same URL is already loaded, the stored drawable is shown at
     * once. A new URL drops the old drawable and starts a Glide load into the substitution image.
     * The same URL still loading or failed only shows the placeholder and spinner again. Without a
     * photo URL both views get the placeholder.
     */
    private void updateVehicleImage() {
        final boolean isRideSubstitution = isRideSubstitution();
        if (ride != null && ride.hail != null && ride.hail.driver != null && ride.hail.driver.vehicle != null && ride.hail.driver.vehicle.photo_url != null) {
            if (ride.hail.driver.vehicle.photo_url.equals(vehicleImageUrl) && vehicleImageDrawable != null) {
                if (BuildConfig.LOGGING) {
                    LogService.d("Glide", "image already loaded: " + vehicleImageUrl + "/" + vehicleImageDrawable);
                }
                if (BuildConfig.LOGGING) {
                    LogService.d(TAG, "custom image - image loaded");
                }
                driverInfoVehicleIcon.setImageDrawable(vehicleImageDrawable);
                rideSubstitutionVehicleImage.setImageDrawable(vehicleImageDrawable);
                rideSubstitutionVehicleImage.setVisibility(View.VISIBLE);
                rideSubstititionVehicleImageLoading.setVisibility(View.GONE);
            } else {
                // A new load starts only when the URL changed, so repeated state updates for one
                // driver do not restart it.
                if (!ride.hail.driver.vehicle.photo_url.equals(vehicleImageUrl)) {
                    vehicleImageDrawable = null;
                    vehicleImageUrl = ride.hail.driver.vehicle.photo_url.replace("\\/", "/"); // unescape JSON-escaped slashes
                    if (BuildConfig.LOGGING) {
                        LogService.d(TAG, "custom image - start background download of URL: " + vehicleImageUrl);
                    }
                    LogService.d("Glide", "image loading: " + vehicleImageUrl);
                    if (rideSubstitutionVehicleImage != null) {
                        Glide.with(this)
                                .asBitmap()
                                .load(vehicleImageUrl)
                                .listener(this)
                                .into(rideSubstitutionVehicleImage);
                    }
                }
                driverInfoVehicleIcon.setImageResource(isRideSubstitution ? R.drawable.livery_placeholder : R.drawable.ic_gray_cab);
                rideSubstitutionVehicleImage.setVisibility(View.INVISIBLE); // keeps its size: Glide waits for one before loading
                rideSubstititionVehicleImageLoading.setVisibility(View.VISIBLE);
            }
        } else {
            if (BuildConfig.LOGGING) {
                if (ride == null) {
                    LogService.d("Glide", "image not loading: ride is null");
                } else if (ride.hail == null) {
                    LogService.d("Glide", "image not loading:  is null");
                } else if (ride.hail.driver == null) {
                    LogService.d("Glide", "image not loading: driver is null");
                } else if (ride.hail.driver.vehicle == null) {
                    LogService.d("Glide", "image not loading: vehicle is null");
                } else if (ride.hail.driver.vehicle.photo_url == null) {
                    LogService.d("Glide", "image not loading: photo_url is null");
                } else {
                    LogService.d("Glide", "image not loading: unknown reason");
                }
                LogService.d(TAG, "no custom image - show placeholder");
            }
            driverInfoVehicleIcon.setImageResource(isRideSubstitution ? R.drawable.livery_placeholder : R.drawable.ic_gray_cab);
            rideSubstitutionVehicleImage.setImageResource(isRideSubstitution ? R.drawable.livery_placeholder : R.drawable.ic_gray_cab);
            rideSubstitutionVehicleImage.setVisibility(View.VISIBLE);
            rideSubstititionVehicleImageLoading.setVisibility(View.GONE);
        }
    }

    /**
     * When the ride offers a guaranteed tip after a failure, shows the offer with the busy-drivers
     * texts. Accepting asks for confirmation with the amount formatted in the app currency, then
     * hides the offer, returns to hailing and recreates the ride with that tip. No thanks, or a
     * ride with no offer, clears the ride and closes.
     */
    private void showGuaranteedTipView() {
        if (ride != null && ride.showGuaranteedTipFailure() && ride.getGuaranteedTip() != null) {
            final GuaranteedTip guaranteedTip = ride.getGuaranteedTip();
            guaranteedTip.title = getString(R.string.notifications_all_drivers_busy_title);
            guaranteedTip.message = getString(R.string.guarantee_body_drivers_busy);
            showGuaranteedTipView(guaranteedTip, null, new OnClickListenerNo2Tap("guarantee_tip_button", TAG) {
                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    String amount = CurrencyUtils.formatAmountSimple(CurrencyUtils.formatAmountAsMajor(guaranteedTip.getDollarAmount(), App.applicationContext.getCurrency()), App.applicationContext.getCurrency());
                    twoButtonDialog(getString(R.string.guarantee_dialog_title, amount), getString(R.string.guarantee_dialog_body),
                            getString(R.string.ok), new OnClickCallback("guarantee_tip_dlg_confirm_button", TAG) {
                                @Override
                                public void onClick() {
                                    super.onClick();
                                    hideTipViews();
                                    setUiStateToHailing(false);
                                    SessionService.getInstance().reCreateRide(getNotes(), guaranteedTip, true, getHailFor(), ride.getVehicleType(), ride != null ? ride.getFare() : null);
                                }
                            },
                            getString(R.string.cancel), new OnClickCallback("guarantee_tip_dlg_cancel_button", TAG) {
                                @Override
                                public void onClick() {
                                    super.onClick();
                                }
                            }
                    );
                }
            }, new OnClickListenerNo2Tap("guarantee_tip_no_thanks_button", TAG) {
                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    hideTipViews();
                    SessionService.getInstance().clearRide();
                    finish();
                }
            }, true);
        } else {
            oneButtonDialog(getString(R.string.notifications_all_drivers_busy_title), getString(R.string.notifications_all_drivers_busy_body),
                    getString(R.string.ok), new OnClickCallback("all_driver_busy_dlg_ok_button", TAG) {
                        @Override
                        public void onClick() {
                            super.onClick();
                            SessionService.getInstance().clearRide();
                            finish();
                        }
                    });
        }
    }

    /**
     * Animates a view's layout width linearly over 300 ms by rewriting its layout params on each
     * frame.
     */
    public class ResizeAnimation extends Animation {
        private final float fromWidth;
        private final float toWidth;
        private View view;

        public ResizeAnimation(View view, float fromWidth, float toWidth) {
            this.view = view;
            this.fromWidth = fromWidth;
            this.toWidth = toWidth;
            setDuration(300);
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Example: from 100 to 300 at interpolated time 0.25 gives 200 × 0.25 + 100 = 150,
            // cast to int before it is applied.
            float width = (toWidth - fromWidth) * interpolatedTime + fromWidth;
            ViewGroup.LayoutParams p = view.getLayoutParams();
            p.width = (int) width;
            view.setLayoutParams(p);
            view.requestLayout();
        }

        /**
         * Declares that the animation changes bounds, since each frame changes the layout width.
         */
        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }
}
