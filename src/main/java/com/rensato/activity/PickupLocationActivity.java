/*
 * Runs the passenger's main map screen. A centre pin chooses a pickup point, or a drop-off point
 * when the pin overlay puts the drop-off bubble on top. That point is reverse geocoded or matched
 * to a nearby saved place, while a polling loop refreshes the nearby cabs and the ETA bubble. Map
 * gestures from the touch overlay cancel and re-post delayed runnables on one shared static
 * handler, so geocoding, the UI restore and auto zoom run only after the map settles. Pickup
 * changes request a server application context, which decides whether a drop-off is needed, the
 * scheduled-ride buttons, vehicle-type selection, update prompts and alerts. Ride requests go
 * through PickupLocationController, the tip flow, or the beacon-based pay path in
 * PayWithFlywheelController, and child screens report back through onActivityResult, while static
 * flags carry state across lifecycle calls.
 */
package com.rensato.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.rensato.FlywheelAlerts;
import com.rensato.MapMarkerIconFactory;
import com.rensato.MapMarkers;
import com.rensato.OnClickCallback;
import com.rensato.OnClickListenerNo2Tap;
import com.rensato.SupportMapFragmentEx;
import com.rensato.SupportMapFragmentExPinOverlay;
import com.rensato.SupportMapFragmentExTouchOverlay;
import com.rensato.UI;
import com.rensato.ble.BeaconAdvertiseService;
import com.rensato.controller.AutoZoomController;
import com.rensato.controller.PayWithFlywheelController;
import com.rensato.controller.PickupLocationController;
import com.rensato.controller.SignupLoginMenuController;
import com.rensato.fragments.A2pConsentDialogFragment;
import com.rensato.fragments.GuaranteedTipSliderFragment;
import com.rensato.fragments.PayWithFlywheelDialogFragment;
import com.rensato.fragments.VehicleTypeSelectionFragment;
import com.rensato.impl.Account;
import com.rensato.impl.ActivityController;
import com.rensato.impl.AnalyticsService;
import com.rensato.impl.App;
import com.rensato.impl.BuildConfig;
import com.rensato.impl.LocationService;
import com.rensato.impl.LogService;
import com.rensato.impl.MapService;
import com.rensato.impl.Notifications;
import com.rensato.impl.SavedPlaces;
import com.rensato.impl.SessionService;
import com.rensato.map.BitmapDescriptorFactoryWrapper;
import com.rensato.map.CameraUpdateFactoryWrapper;
import com.rensato.map.CameraUpdateWrapper;
import com.rensato.map.GoogleMapUiSettingsWrapper;
import com.rensato.map.GoogleMapWrapper;
import com.rensato.map.MarkerOptionsWrapper;
import com.rensato.map.MarkerWrapper;
import com.rensato.models.ApplicationContext;
import com.rensato.models.Fare;
import com.rensato.models.FlywheelFareEta;
import com.rensato.models.GuaranteedTip;
import com.rensato.models.NearestDriverResult;
import com.rensato.models.Passenger;
import com.rensato.models.Place;
import com.rensato.models.Ride;
import com.rensato.models.SearchResult;
import com.rensato.models.VehicleType;
import com.rensato.net.Applications;
import com.rensato.net.ETAProvider;
import com.rensato.net.Nearest;
import com.rensato.net.Passengers;
import com.rensato.net.Rides;
import com.rensato.net.Search;
import com.rensato.passenger.R;
import com.rensato.utils.BluetoothAdapterState;
import com.rensato.utils.CurrencyUtils;
import com.rensato.utils.TimeUtils;
import com.rensato.view.ScreenHeader;
import com.alrolix.FlywheelService;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RoundCap;
import com.google.maps.android.PolyUtil;
import com.twotoasters.clusterkraf.ClusterPoint;
import com.twotoasters.clusterkraf.Clusterkraf;
import com.twotoasters.clusterkraf.InputPoint;
import com.twotoasters.clusterkraf.MarkerOptionsChooser;
import com.twotoasters.clusterkraf.OnMarkerClickDownstreamListener;
import com.twotoasters.clusterkraf.Options;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Main user activity screen.
 */
public class PickupLocationActivity extends BaseFragmentActivity implements MapService.Listener,
        ActivityController.RideUpdateListener,
        PayWithFlywheelDialogFragment.onPayWithFlywheelFragmentInteractionListener,
        GuaranteedTipSliderFragment.OnGTSliderFragmentInteractionListener,
        VehicleTypeSelectionFragment.VehicleTypeSelectionFragmentListener {

    /**
     * Static, so every instance shares it. The geocode, UI restore, auto-zoom and scheduled-ride
     * runnables are all posted here, and onDestroy clears everything pending on it with
     * removeCallbacksAndMessages(null).
     */
    private static Handler pickupLocationActivityHandler = new Handler();
    /**
     * When true, showAlert returns without showing server alerts. It is set after a ride is tapped
     * or the same place is picked again, and cleared by the next map touch or by picking a
     * different place that did not come from the context.
     */
    public static boolean hideAlertsUntilMapIsMoved = false;
    /**
     * Read in onResume. When it is true, on first creation, or while the pin still waits for GPS,
     * the map waits for a fresh fix and recentres. onPause sets it back to true whenever the
     * pickup bubble is on top, and onActivityResult overwrites it for each returning screen.
     */
    public static boolean moveToCurrentLocation = true;
    /**
     * Lets only the first ETA with drivers after each resume be sent to analytics; onCreate and
     * onPause set it back to true.
     */
    public static boolean trackFirstEta = true;

    public static final int MSG_DISPLAY_TOAST = 25;

    public static final int MSG_CHECK_NEW_CREDITS = 27;
    public static final int MSG_LOGGED_OUT = 28;

    /**
     * Delay in ms between the answer of one driver search and the next poll message, so searches
     * run about every 3 s while polling is active.
     */
    private static final int DRIVER_REFRESH_POLL_TIME = 3000;
    /**
     * Radius passed to SavedPlaces.getNearbyPlaces. A saved place inside it replaces a reverse
     * geocode, but only when no progress display is requested.
     */
    private static final double USE_RECENT_PLACE_DISTANCE = 0.0310686; //50m
    private static final float DEFAULT_MAP_ZOOM = 13;
    /**
     * Message code that getHandler turns into the next driver poll plus a GPS marker refresh.
     */
    private static final int MSG_POLL = 23;
    /**
     * Delay in ms after the finger lifts before the bubbles return and the pin is geocoded; a new
     * touch inside this window cancels both.
     */
    private static final int MAP_MOVE_POI_DELAY = 1000;
    /**
     * Delay after the last touch-up before auto zoom is switched back on; any touch down or first
     * move cancels it again.
     */
    private static final long AUTO_ZOOM_ENABLE_DELAY = 2 * 60 * 1000; //2 min

    public PickupLocationController controller;
    private LocationService.LocationChangeListener locationChangeListener;
    private PayWithFlywheelController payController;
    private Runnable pendingScheduledRidesRunnable;
    private GuaranteedTip guaranteedTip;
    /**
     * Last fare and ETA estimate for the current pickup and drop-off pair. Every place change
     * clears it, so it never describes an older pair.
     */
    private FlywheelFareEta mCachedFareEta;
    /**
     * Route drawn between pickup and drop-off; updateDlaETA removes it before drawing a new one.
     */
    private Polyline routeLine;
    public SignupLoginMenuController signupLoginMenuController;
    GoogleMapWrapper map;
    public MapMarkers mapMarkers;
    /**
     * Created in onResume and destroyed in onPause, and only when the BLE pay feature is on.
     */
    private BluetoothAdapterState mBluetoothAdapterState;
    /**
     * Whether Bluetooth counts as already on for this visit; onPause switches Bluetooth off only
     * when this is false.
     */
    private boolean mBluetoothState = false;
    private AutoZoomController autoZoom;
    private MapMarkerIconFactory mapMarkerIconFactory;
    /**
     * Null until the map is ready, which is why updateSavedPlaces checks it first.
     */
    private Clusterkraf clusterkraf;

    private BeaconBroadcastReceiver beaconBroadcastReceiver;
    /**
     * Icon id delivered with a picked pickup place or a server alert POI.
     */
    public int pickupInfoIconID;

    private final int SNAP_ANIMATION_DURATION_MS = 500;
    /**
     * Sent with every driver search and read by refreshEstimates. It stays VEHICLE_TYPE_ALL until
     * the selection fragment reports a choice.
     */
    private VehicleType mVehicleType = VehicleType.VEHICLE_TYPE_ALL;
    /**
     * When true, the next search result moves the camera to fit the cabs or the hailing radius.
     * updateCabsOnMap clears it after one result, so later polls leave the camera alone.
     */
    private boolean zoomToCabs = true;
    /**
     * Last cab count sent to analytics. Starting at -1 makes the first result always count as a
     * change; after that only changes are tracked.
     */
    private int mCabsQuantity = -1;

    private VehicleTypeSelectionFragment mVehicleTypeSelectionFragment;

    /**
     * Last context received by this screen. It is null until the first context request answers,
     * and getHailFor, getGuaranteedTipFromAppContext and getTimeZone fall back to defaults while
     * it is null.
     */
    private ApplicationContext appContext;
    private LinearLayout payWithFlywheelContainer;
    private RelativeLayout titleContainer;
    private TextView scheduledBookingAmount;
    private ImageView scheduledBookingIcon;
    private View bottomLayout;

    /**
     * True from onCreate until the first resume that requests GPS, which makes that resume
     * recentre the map.
     */
    private boolean activityJustCreated;
    /**
     * Latest driver search result, kept so the cabs can be redrawn once the experience vehicle
     * icon finishes loading.
     */
    private Vector<SearchResult> recentCabsSearch;
    /**
     * Device position, or the picked pickup after a selection; ride requests send these
     * coordinates.
     */
    private LatLng currentLatLng;
    /**
     * Where the camera was last sent or the pin was last geocoded; the beacon driver lookup
     * searches around it.
     */
    private LatLng currentPinLatLng;
    private SupportMapFragmentEx mapView;
    /**
     * Posted two minutes after a touch-up; any touch down or first move removes it before it can
     * run.
     */
    private final Runnable autoZoomEnableRunnable = new Runnable() {
        public void run() {
            autoZoom.setAutoZoomEnabled(true);
        }
    };

    /**
     * Debounces finger gestures on the map. Touch down cancels pending work, the first move hides
     * the UI, and touch up schedules the UI restore and the geocode again.
     */
    public SupportMapFragmentExTouchOverlay.Listener mapTouchOverlayListener = new SupportMapFragmentExTouchOverlay.Listener() {
        // Makes the hiding work run once per gesture; both touchDown and touchUp reset it.
        private boolean firstMoveProcessed = false;

        // Stops auto zoom and cancels every pending runnable, so a geocode or UI restore scheduled
        // by the previous gesture cannot fire in the middle of this one. It also lets alerts show
        // again.
        @Override
        public void touchDown() {
            autoZoom.setAutoZoomEnabled(false);

            pickupLocationActivityHandler.removeCallbacks(autoZoomEnableRunnable);
            pickupLocationActivityHandler.removeCallbacks(reverseGeocode);
            pickupLocationActivityHandler.removeCallbacks(showUIRunnable);

            hideAlertsUntilMapIsMoved = false;
            hideKeyboard();
            firstMoveProcessed = false;
        }

        // Schedules the UI restore and the geocode after MAP_MOVE_POI_DELAY, and auto zoom after
        // two minutes. Meanwhile the bubble on top shows the resolving text with taps disabled.
        @Override
        public void touchUp() {
            pickupLocationActivityHandler.postDelayed(showUIRunnable, MAP_MOVE_POI_DELAY);
            pickupLocationActivityHandler.postDelayed(reverseGeocode, MAP_MOVE_POI_DELAY);
            pickupLocationActivityHandler.postDelayed(autoZoomEnableRunnable, AUTO_ZOOM_ENABLE_DELAY);

            if(mapView.pinOverlay.isPlaOnTop()) {
                updateAddressInfo(getString(R.string.map_resolving_address),false);
            } else {
                updateDropOffAddressInfo(getString(R.string.map_resolving_address),false);
            }
            firstMoveProcessed = false;
        }

        // Runs its body only on the first move of a gesture. It shows the finding ETA, stops ETA
        // updates until the next geocode and cancels pending runnables. When the pickup bubble is
        // visible, it also hides the bubbles, the bottom panel, the title, the tip views and the
        // marker of whichever bubble is on top.
        @Override
        public void touchMove(int type) {
            if (firstMoveProcessed == false) {
                firstMoveProcessed = true;
                setNearestDriverETA(true, R.string.map_eta_bubble_finding);
                // Poll results keep moving the cab markers but leave the ETA bubble alone until
                // the reverseGeocode runnable sets this back to true.
                etaRequestEnabled = false;
                pickupLocationActivityHandler.removeCallbacks(reverseGeocode);
                pickupLocationActivityHandler.removeCallbacks(showUIRunnable);
                pickupLocationActivityHandler.removeCallbacks(autoZoomEnableRunnable);

                if (mapView.pinOverlay.isPlaOnTop()) {
                    updateAddressInfo(getString(R.string.map_resolving_address), false);
                } else {
                    updateDropOffAddressInfo(getString(R.string.map_resolving_address), false);
                }

                if (mapView.pinOverlay.isPlaVisible()) {
                    mapView.pinOverlay.hideBubbles();
                    hideView(bottomLayout, false);
                    hideView(titleContainer, true);

                    hideTipViews();
                    if(mapView.pinOverlay.isPlaOnTop()) {
                        mapMarkers.pickupLocationMarker.setVisible(false);
                    } else {
                        mapMarkers.dropoffLocationMarker.setVisible(false);
                    }
                }
            }
        }
    };

    /**
     * Receives the context for a pickup point. Its result updates the drop-off bubble, the
     * scheduled rides and the update prompt, and finally shows alerts.
     */
    public Applications.Listener applicationContextListener = new Applications.Listener() {

        @Override
        public void onApplicationsRequestError(int responseCode, String msg) {
            trackError("ride_request_app_context_load", msg);
            LogService.d(TAG, "onApplicationsRequestError:" + responseCode + " " + msg);
        }

        @Override
        public void onApplicationsRequestDone(ApplicationContext applicationContext) {
            LogService.d(TAG, "onApplicationsRequestDone");
            track("ride_request_app_context_load");
            if (applicationContext != null) {
                appContext = applicationContext;
                checkScheduledRidesViewVisibility(applicationContext);
                checkPendingScheduledRides(applicationContext);

                // Adds the drop-off bubble only when the context requires a drop-off and none is
                // shown. In the opposite case it removes the bubble and clears any drop-off. Both
                // branches put the pickup bubble back on top.
                if (applicationContext.isDropoffLocationRequired() && !mapView.pinOverlay.isDlaAvailable()) {
                    mapView.pinOverlay.setDlaAvailable(true);
                    mapView.pinOverlay.addDlaBubble();
                    mapView.pinOverlay.setPlaOnTop(true);
                } else if (!applicationContext.isDropoffLocationRequired() && mapView.pinOverlay.isDlaAvailable()) {
                    mapView.pinOverlay.setDlaAvailable(false);
                    mapView.pinOverlay.removeDlaBubble();
                    mapView.pinOverlay.setPlaOnTop(true);
                    setDropoffInfo(null);
                }

                // The update prompt is considered only while the session holds no ride, and only
                // once per armed checkForUpdates. onCreate and onPause arm it, and
                // onActivityResult disarms it.
                Ride ride = SessionService.getInstance().getRide();
                if (ride == null) {
                    if(checkForUpdates){
                        checkForUpdates = false;
                        if("update_required".equals(applicationContext.application_details.update_action)) {
                            // A required update, or a recommended one shown while no ride is
                            // auto-starting, returns before showAlert, so no server alert appears
                            // alongside the update dialog.
                            showUpdateDialog(true, applicationContext.application_details.url);
                            return;
                        } else if ("update_recommended".equals(applicationContext.application_details.update_action)) {
                            if (!SessionService.getInstance().isAutoStartRideNow()){
                                showUpdateDialog(false, applicationContext.application_details.url);
                                return;
                            }
                        }
                    }
                }
            }
            // Also reached when the context is null, so alerts are still evaluated in that case.
            showAlert();
        }
    };

    /**
     * True while this screen is making a ride request. It decides whether the login and signup
     * screens are started with a request code whose result resumes the request.
     */
    private boolean requestRideTapped;
    /**
     * Created lazily by getHandler and dropped by removeHandler in onDestroy.
     */
    public Handler mMsgHandler;
    /**
     * Gate for the poll loop. poll does nothing while this is false, so a late MSG_POLL after
     * stopPolling has no effect.
     */
    private boolean activePoll = false;
    /**
     * Set to true only when a tip is confirmed; the ride request reads it through
     * sendGuaranteedTip().
     */
    private boolean sendGuaranteedTip;
    /**
     * Configured in onCreate and handed to Clusterkraf in onMapReady.
     */
    Options clusterOptions = new Options();
    SavedPlaceMarkerOptionsChooser clusterMarkerOptionsChooser = new SavedPlaceMarkerOptionsChooser();
    /**
     * Pickup and drop-off places. Change them only through setPickupInfo and setDropoffInfo, which
     * keep the markers, the estimate cache and the route in step.
     */
    public Place pickupInfo = null;
    public Place dropoffInfo = null;
    /**
     * Ride notes from the options screen; resetNotes clears them.
     */
    private String mNotes = "";
    private boolean etaRequestEnabled = true;

    /**
     * Drivers from the last beacon search, handed to PayWithFlywheelActivity when
     * onPayWithFlywheel gets no driver. Each new search and each resume clears it.
     */
    private ArrayList<NearestDriverResult> lastNearestDrivers;
    private long mLisnrBroadcastDoneTimestamp;
    /**
     * Set when the pin got an address during an automatic ride start while the user was not yet
     * logged in. serviceConnected and mLoginListener then start the request.
     */
    private boolean mLocationReverseGeocoded;
    /**
     * Replaced on each context refresh, so its bitmap is null until the new load completes, and
     * cab markers use the taxi icon in the meantime.
     */
    private ExperienceVehicleIconTarget experienceVehicleIconTarget = new ExperienceVehicleIconTarget();

    Rides.Listener splitFareListener = new Rides.Listener() {
        @Override
        public void onRideRequestDone(int responseCode, Ride ride) {
        }

        @Override
        public void onRideRequestError(int responseCode, int errorCode, String msg) {
        }
    };

    /**
     * Handles the nearest-driver lookup that follows a successful beacon broadcast.
     */
    private Nearest.Listener searchPwfDriverListener = new Nearest.Listener() {
        @Override
        public void onSearchRequestError(int responseCode, String msg) {
            trackError("ride_request_search_drivers_response", msg);
            LogService.d(TAG, "search nearest driver returned error: responseCode: " + Integer.toString(responseCode) + ", " + msg);
            hidePleaseWait();
            lastNearestDrivers = null;
            App.showToast(R.string.action_failed, Toast.LENGTH_SHORT);
        }

        @Override
        public void onSearchRequestDone(ArrayList<NearestDriverResult> drivers) {
            lastNearestDrivers = null;
            // A result that arrives after the activity stopped running is dropped. The pay-shown
            // state is reset instead of opening dialogs.
            if (!isRunning) {
                hidePleaseWait();
                controller.setPayWithFlywheelShown(false);
                return;
            }
            if (drivers != null && drivers.size() > 0) {
                hidePleaseWait();
                try {
                    track("ride_request_search_drivers_response", "count", drivers.size());
                    LogService.d(TAG, "search nearest driver returned drivers: " + Integer.toString(drivers.size()));
                    // A single driver starts the request at once. Several drivers show a dialog
                    // for the first result, treated as the nearest, and that dialog can lead to
                    // the full list kept in lastNearestDrivers.
                    boolean isOnlyDriver = drivers.size() == 1;
                    lastNearestDrivers = drivers;
                    NearestDriverResult nearest = drivers.get(0);
                    track("ride_request_set_nearest_driver", "nearest_driver_id", nearest.id);
                    if (BuildConfig.FEATURE_PAY_WITH_FLYWHEEL_BLE) {
                        if (isOnlyDriver) {
                            onPayWithFlywheel(nearest.toRideDriver());
                        } else {
                            showPWFDialog(nearest, isOnlyDriver);
                        }
                    }
                } catch (Exception e) {
                    LogService.d(TAG, "error while displaying pay with flywheel dialog");
                }
                return;
            }
            // Reached for a null or empty driver list.
            track("ride_request_search_drivers_no_driver_found");
            hidePleaseWait();
            Toast.makeText(PickupLocationActivity.this, "No driver found", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Restores the bubbles, ETA, bottom panel and title hidden by touchMove. It does nothing when
     * the bottom panel is already visible.
     */
    private final Runnable showUIRunnable = new Runnable() {
        @Override
        public void run() {
            LogService.d(TAG, "showUIRunnable");
            if (bottomLayout.getVisibility() != View.VISIBLE) {
                mapView.pinOverlay.showBubbles();
                setNearestDriverETA(true, R.string.map_eta_bubble_finding);
                showView(bottomLayout, false);
                showView(titleContainer, true);
            }
        }
    };

    /**
     * Runs once the map settles. It geocodes the pin centre with progress shown, which skips the
     * saved-place shortcut, re-enables the ETA text and restarts polling so cabs are searched at
     * the new point straight away.
     */
    private final Runnable reverseGeocode = new Runnable() {
        @Override
        public void run() {
            LogService.d(TAG, "reverseGeocode runnable");
            LatLng latLng = getPinLocation();
            currentPinLatLng = latLng;
            onReverseGeocodeStart(latLng.latitude, latLng.longitude, true);
            etaRequestEnabled = true;
            stopPolling();
            startPolling();
        }
    };

    public PickupLocationActivity() {
        LogService.d(TAG, "PickupLocationActivity()");
    }

    public static void create(Context context) {
        tryStartActivity(context,
                new Intent(context, PickupLocationActivity.class),
                PickupLocationActivity.class);
    }

    /**
     * Same source as getLastLocation, reduced to a LatLng; it is never null because of the
     * fallback.
     */
    private LatLng getLastPos() {
        Location l = getLastLocation();
        return new LatLng(l.getLatitude(), l.getLongitude());
    }

    /**
     * Returns the location service's last fix or, when there is none, a fix built from the map
     * centre saved in onStop. The account holds degrees times one million as ints, so a stored
     * 12345678 becomes 12.345678 degrees.
     */
    private Location getLastLocation() {
        Location l = LocationService.getInstance().getLastLocation();
        if (l==null) {
            l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude((double) Account.getInstance().getLastMapLat() / 1000000d);
            l.setLongitude((double) Account.getInstance().getLastMapLng() / 1000000d);
            l.setTime(System.currentTimeMillis());
            l.setAccuracy(50);
            l.setBearing(0);
            l.setAltitude(100);
        }
        return l;
    }

    /**
     * The content view must be set before any findViewById. The map wrapper, the three markers and
     * the cluster options must exist before setupUI and setUiStateToNotInRide, which use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityJustCreated = true;
        sendGuaranteedTip = false;
        appContext = null;
        setContentView(R.layout.pickup_location);
        bindService();
        controller = new PickupLocationController(this);
        payController = new PayWithFlywheelController(this);
        requestRideTapped = false;
        moveToCurrentLocation = true;
        trackFirstEta = true;
        // Arms the one-time update prompt in applicationContextListener.
        checkForUpdates = true;

        // Gives the camera and markers a start position before GPS answers.
        currentLatLng = getLastPos();

        bottomLayout = findViewById(R.id.bottom_layout);

        mapView = (SupportMapFragmentEx) getSupportFragmentManager().findFragmentById(R.id.mapview);
        mapView.getTouchOverlay().setListener(mapTouchOverlayListener);
        mapView.pinOverlay.setupViews(this);

        // Stays up until onMapReady hides it.
        showPleaseWait();

        AnalyticsService.trackEvent("on_map_async", TAG);
        map = new GoogleMapWrapper(this, mapView, new GoogleMapWrapper.OnMapReadyCallback() {

            @Override
            public void onMapReady() {
                AnalyticsService.trackEvent("on_map_ready", TAG);

                // The my-location layer is enabled only when both fine and coarse location
                // permissions are granted.
                if (ActivityCompat.checkSelfPermission(PickupLocationActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                        ActivityCompat.checkSelfPermission(PickupLocationActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    map.setMyLocationEnabled(true);
                }
                map.setIndoorEnabled(false);
                GoogleMapUiSettingsWrapper mapSettings = map.getUiSettings();
                mapSettings.setZoomControlsEnabled(false);
                mapSettings.setZoomGesturesEnabled(true);
                mapSettings.setRotateGesturesEnabled(true);
                mapSettings.setMyLocationButtonEnabled(false);

                mapView.getTouchOverlay().init(map);
                // Places the camera on the start position at DEFAULT_MAP_ZOOM. moveCamera uses a 1
                // ms animation.
                moveCamera(CameraUpdateFactoryWrapper.newLatLngZoom(map, currentLatLng, DEFAULT_MAP_ZOOM));

                // Built here because Clusterkraf needs the real map. updateSavedPlaces returns
                // early until this runs, and onMapReady then calls it.
                clusterkraf = new Clusterkraf(map.real, clusterOptions, null);

                updateSavedPlaces();
                hidePleaseWait();
            }
        });

        autoZoom = new AutoZoomController(mapView, map);
        mapMarkerIconFactory = new MapMarkerIconFactory(this);
        mapMarkers = new MapMarkers();

        // All three markers start hidden at the start position; setPickupInfo, setDropoffInfo and
        // the ride UI show and move them later.
        mapMarkers.pickupLocationMarker = map.addMarker(new MarkerOptionsWrapper()
                        .icon(BitmapDescriptorFactoryWrapper.fromBitmap(UI.getIconifyBitmap("fa-map-marker", R.color.pla_point, R.dimen.location_marker)))
                        .position(currentLatLng)
                        .anchor(0.5f,1.0f)
        );
        mapMarkers.pickupLocationMarker.setVisible(false);

        mapMarkers.dropoffLocationMarker = map.addMarker(new MarkerOptionsWrapper()
                .icon(BitmapDescriptorFactoryWrapper.fromBitmap(UI.getIconifyBitmap("fa-map-marker", R.color.dla_point, R.dimen.location_marker)))
                .position(currentLatLng)
                .anchor(0.5f,1.0f)
        );
        mapMarkers.dropoffLocationMarker.setVisible(false);

        mapMarkers.rideCabMarker = map.addMarker(new MarkerOptionsWrapper()
                        .icon(BitmapDescriptorFactoryWrapper.fromResource(R.drawable.taxi_icon))
                        .position(currentLatLng)
                        .anchor(0.5f, 1.0f)
        );
        mapMarkers.rideCabMarker.setVisible(false);

        // Must run before updateSavedPlaces measures label widths with labelSingle.
        clusterMarkerOptionsChooser.prepare();
        // A tap on the GPS marker recentres on the device. A tap on a single saved place moves the
        // pin there. Returning false for no point or for a cluster passes the tap on, and cluster
        // taps are set to NO_OP below.
        clusterOptions.setOnMarkerClickDownstreamListener (new OnMarkerClickDownstreamListener() {
            @Override
            public boolean onMarkerClick(Marker marker, ClusterPoint clusterPoint) {
                if (marker.equals (mapMarkers.gpsLocationMarker.real)) {
                    pickupLocationActivityHandler.removeCallbacks(reverseGeocode);
                    moveToCurrentPosition(null, true);
                    return true;
                }
                if (clusterPoint==null) {
                    return false;
                }

                if (clusterPoint.size()>1) {
                    return false;
                }

                Place place = (Place)clusterPoint.getPointAtOffset (0).getTag();
                pickupLocationActivityHandler.removeCallbacks(reverseGeocode);
                // showProgress false lets onReverseGeocodeStart take the saved place inside the
                // nearby radius instead of calling the geocoder.
                onReverseGeocodeStart(place.lat, place.lng,false);

                LatLng latLng = new LatLng(place.lat, place.lng);
                LatLng correctLatLng = shiftedCenterForAnimation(latLng);
                CameraUpdateWrapper cameraUpdate = CameraUpdateFactoryWrapper.newLatLng(map, correctLatLng);
                moveCamera(cameraUpdate);

                return true;
            }
        });
        clusterOptions.setClusterClickBehavior (Options.ClusterClickBehavior.NO_OP);

        clusterOptions.setTransitionInterpolator(new LinearInterpolator());
        clusterOptions.setMarkerOptionsChooser(clusterMarkerOptionsChooser);

        setupUI();
        refreshInfoViews(null);
        setUiStateToNotInRide();

        if (BuildConfig.FEATURE_PAY_WITH_FLYWHEEL_BLE) {
            registerBeaconBroadcastReceiver();
        }

        // An account flagged with PT sees a notice first. The flag is cleared and the GPS check
        // runs only after OK, so the two dialogs never stack.
        if (Account.getInstance().isAccountWithPT()) {
            oneButtonDialog(R.string.information,
                    R.string.readd_paratransit_payment_body,
                    R.string.ok,
                    new OnClickCallback("ok_pla_notification_ok_button", TAG) {
                        @Override
                        public void onClick() {
                            super.onClick();
                            Account.getInstance().clearAccountPT();
                            checkGPSSettings();
                        }
                    });
        } else {
            checkGPSSettings();
        }
    }

    @Override
    public void onDestroy() {
        if (BuildConfig.FEATURE_PAY_WITH_FLYWHEEL_BLE) {
            // Mirrors onCreate, which registers the receiver under the same feature flag.
            unregisterReceiver(beaconBroadcastReceiver);
        }
        if (isServiceConnected()) {
            // Drops the login listener that serviceConnected adds when the service was not yet
            // connected.
            flywheelService.removeLoginListener(mLoginListener);
        }
        unbindService();
        controller.destroy();
        autoZoom.destroy();
        signupLoginMenuController.destroy();
        removeHandler();
        if (pickupLocationActivityHandler != null) {
            // The handler is static, so this drops every callback posted through it, including the
            // scheduled-ride recheck.
            pickupLocationActivityHandler.removeCallbacksAndMessages(null);
        }
        Notifications.clearNotification();
        // Keeps an automatic ride start from carrying over to a later screen.
        SessionService.getInstance().setAutoStartRideNow(false);
        super.onDestroy();
    }

    /**
     * Wires the buttons, bubbles and menus; called once from onCreate, after the map fragment has
     * been found.
     */
    private void setupUI() {
        LogService.d(TAG, "setupUI()");
        // Credits UI is hidden
        LinearLayout creditsLayout = (LinearLayout) findViewById(R.id.credits_layout);
        View spacerView = findViewById(R.id.credits_layout_spacer);
        spacerView.setVisibility(View.GONE);
        creditsLayout.setVisibility(View.GONE);

        payWithFlywheelContainer = (LinearLayout) findViewById(R.id.pay_with_flywheel_container);
        titleContainer = (RelativeLayout) findViewById(R.id.window_title);

        scheduledBookingIcon = (ImageView) findViewById(R.id.window_title_scheduled_ride_icon);
        scheduledBookingAmount = (TextView) findViewById(R.id.window_title_scheduled_ride_number);

        Button confirmRequestButton = (Button) findViewById(R.id.confirm_request_confirm);
        // Every tap target here uses OnClickListenerNo2Tap with an analytics label and TAG.
        confirmRequestButton.setOnClickListener(new OnClickListenerNo2Tap("ride_now_button", TAG) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                LogService.d(TAG, "submit button tap");
                startRideRequest();
            }
        });

        Button scheduleRideBtn = (Button) findViewById(R.id.schedule_ride_confirm);
        scheduleRideBtn.setOnClickListener(new OnClickListenerNo2Tap("schedule_ride_button", TAG) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                LogService.d(TAG, "ride later address tap");
                if (currentLatLng == null) {
                    Toast.makeText(PickupLocationActivity.this, R.string.location_not_available, Toast.LENGTH_SHORT).show();
                    return;
                }
                hideKeyboard();

                // Booking for later needs a resolved pickup. While the pickup text still shows the
                // GPS-waiting message, or the pickup has no address, a dialog explains instead of
                // opening RideLaterActivity.
                if (isStillWaitingForMapGps()) {
                    showOKDialog(R.string.map_resolving_gps_address, R.string.map_resolving_gps_address_alert_body);
                } else if (pickupInfo != null && pickupInfo.hasAddress()) {
                    RideLaterActivity.createForResult(PickupLocationActivity.this,
                            R.id.RIDE_LATER_REQUEST_CODE,
                            pickupInfo,
                            getTimeZone(),
                            getNotes(),
                            getVehicleType());
                } else {
                    LogService.d(TAG, "ride later place is null");
                    showOKDialog(getString(R.string.map_poi_no_address_found), getString(R.string.map_poi_move_map));
                }
            }
        });

        final SupportMapFragmentExPinOverlay supportMapFragmentExPinOverlay = mapView.pinOverlay;

        // If the drop-off bubble is on top, the camera first moves back to the pickup and the
        // bubbles swap after 300 ms. Either way, the address picker then opens for the pickup and
        // answers with SELECT_LOCATION_REQUEST_CODE.
        supportMapFragmentExPinOverlay.setPlaOnClickListener(new OnClickListenerNo2Tap("map_address_pla_buble", TAG) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                LogService.d(TAG, "pickup address row tap");
                if (!supportMapFragmentExPinOverlay.isPlaOnTop()) {
                    if (pickupInfo!=null) {
                        currentLatLng = new LatLng(pickupInfo.lat, pickupInfo.lng);
                        CameraUpdateWrapper cameraUpdate = CameraUpdateFactoryWrapper.newLatLng(map, shiftedCenterForAnimation(currentLatLng));
                        moveCamera(cameraUpdate);
                    }
                    UI.invokeLater(new Runnable () {
                        @Override
                        public void run() {
                            supportMapFragmentExPinOverlay.setPlaOnTop(true);
                        }
                    }, 300);
                }
                AddressPoiSelectionActivity.createForResult(PickupLocationActivity.this, R.id.SELECT_LOCATION_REQUEST_CODE, pickupInfo, getPinLocation(), true);
            }
        });

        // Mirrors the pickup case. The picker gets pickupInfo and false so that it edits the
        // drop-off, and its result arrives with SELECT_DROP_OFF_LOCATION_REQUEST_CODE.
        supportMapFragmentExPinOverlay.setDlaOnClickListener(new OnClickListenerNo2Tap("map_address_dla_buble", TAG) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                LogService.d(TAG, "drop off address row tap");
                if (mapView.pinOverlay.isPlaOnTop()) {
                    if (dropoffInfo!=null) {
                        LatLng latLng = new LatLng(dropoffInfo.lat, dropoffInfo.lng);
                        CameraUpdateWrapper cameraUpdate = CameraUpdateFactoryWrapper.newLatLng(map, shiftedCenterForAnimation(latLng));
                        moveCamera(cameraUpdate);
                    }
                    UI.invokeLater(new Runnable () {
                        @Override
                        public void run() {
                            supportMapFragmentExPinOverlay.setPlaOnTop(false);
                        }
                    }, 300);
                }
                AddressPoiSelectionActivity.createForResult(PickupLocationActivity.this, R.id.SELECT_DROP_OFF_LOCATION_REQUEST_CODE, pickupInfo, getPinLocation(), false);
            }
        });

        scheduledBookingIcon.setVisibility(View.GONE);
        scheduledBookingAmount.setVisibility(View.GONE);

        ImageView titleSettingsIcon = (ImageView) findViewById(R.id.window_title_settings_icon);
        UI.setTouchColorFilter(titleSettingsIcon);
        titleSettingsIcon.setOnClickListener(new OnClickListenerNo2Tap("setting_button", TAG) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                LogService.d(TAG, "titleSettingsIcon tap");
                launchSettings();
            }
        });

        View myLocationIcon = findViewById(R.id.map_my_location_container);
        myLocationIcon.setOnClickListener(new OnClickListenerNo2Tap("map_my_location", TAG) {
            @Override public void onClick(View v) {
                super.onClick(v);

                LogService.d(TAG, "myLocationIcon tap");
                moveToCurrentPosition(null, true);
                setNearestDriverETA(true, R.string.map_eta_bubble_finding);
            }
        });

        // Login and signup get a real request code only when a ride request started the flow, so
        // only then does onActivityResult resume that request. A request code of -1 asks Android
        // for no result. The flag is reset after each launch.
        signupLoginMenuController = new SignupLoginMenuController(this, R.id.login_signup_menu);
        signupLoginMenuController.setupLoginAction(new Runnable() {
            @Override
            public void run() {
                Intent loginIntent = new Intent(PickupLocationActivity.this,LoginActivity.class);
                startActivityForResult(loginIntent,(requestRideTapped?R.id.LOGIN_REQUEST_CODE:-1));
                requestRideTapped = false;
            }
        });
        signupLoginMenuController.setupSignupAction(new Runnable() {
            @Override
            public void run() {
                Intent createAccountIntent = new Intent(PickupLocationActivity.this,CreateAccountActivity.class);
                startActivityForResult(createAccountIntent,(requestRideTapped?R.id.CREATE_ACCOUNT_REQUEST_CODE:-1));
                requestRideTapped = false;
            }
        });

        final View riderOptionsLayout = findViewById(R.id.ride_options_layout);
        riderOptionsLayout.setOnClickListener(new OnClickListenerNo2Tap("ride_options_view", TAG) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                LogService.d(TAG, "ride options tap");
                RideOptionsActivity.create(PickupLocationActivity.this, R.id.NOTES_REQUEST_CODE, getNotes());
            }
        });

        // Tip views start hidden; showGuaranteedTipView chooses whether to show them during a
        // request.
        hideTipViews();
    }

    /**
     * All three must hold: the BLE pay feature flag with no BLE incompatibility reason, pay
     * support in the global application context, and a fully logged-in service.
     */
    private boolean shouldPayWithFlywheelButtonShown() {
        boolean shouldShow = BuildConfig.FEATURE_PAY_WITH_FLYWHEEL_BLE && (BeaconAdvertiseService.getBLEIncompatibilityReason(this) == null);
        boolean shouldPayWithFlywheelButtonShown = App.applicationContext.isPayWithFlywheelSupported() &&
                isServiceFullyLoggedIn() &&
                shouldShow;
        return shouldPayWithFlywheelButtonShown;
    }

    /**
     * Validates the request and hands it to the controller. Both drop-off checks apply only when
     * the context requires a drop-off. A missing address stops with a dialog. A missing fare while
     * estimation is on stops with a dialog and asks for estimates again, so a later tap can pass.
     */
    public void startRideRequest() {
        if (currentLatLng == null) {
            Toast.makeText(PickupLocationActivity.this, R.string.location_not_available, Toast.LENGTH_SHORT).show();
            return;
        }

        // track eta at ride creation time
        String eta = getETA();
        // getETA returns the bubble's text, so analytics receives the shown text, which may be a
        // finding or no-drivers message instead of minutes.
        if (eta != null) {
            track("ETA_at_create_ride", "eta", eta);
        }

        requestRideTapped = true;
        if (App.applicationContext.isDropoffLocationRequired() && ((dropoffInfo == null) || (!dropoffInfo.hasAddress()))) {
            showOKDialog(
                    getString(R.string.no_dropoff_address_title),
                    getString(R.string.no_dropoff_address_body));
            return;
        }

        if (App.applicationContext.isDropoffLocationRequired() && App.applicationContext.isFareEstimationEnabled() && getDlaFare() == null) {
            showOKDialog(
                    getString(R.string.no_dropoff_estimates_title),
                    getString(R.string.no_dropoff_estimates_body));
            refreshEstimates();
            return;
        }

        controller.tapRideNow(
                pickupInfo,
                dropoffInfo,
                currentLatLng.latitude,
                currentLatLng.longitude);
    }

    /**
     * When connected, it refreshes credits and the info views, and starts the automatic ride if
     * the pin already has an address. Otherwise it waits for mLoginListener, which repeats the
     * same steps.
     */
    @Override
    public void serviceConnected() {
        LogService.d(TAG, "serviceConnected()");
        if (isServiceConnected()) {
            checkNewCredits();
            refreshInfoViews(appContext);
            if (SessionService.getInstance().isAutoStartRideNow()) {
                if (mLocationReverseGeocoded) {
                    LogService.d(TAG, "serviceConnected && isAutoStartRideNow && mLocationReverseGeocoded");
                    startRideRequest();
                }
            }
        } else {
            flywheelService.addLoginListener(mLoginListener);
        }
    }

    /**
     * Any ride update cancels the scheduled-ride recheck and lets ActivityController choose the
     * screen for the ride.
     */
    @Override
    public void rideUpdate(Ride ride) {
        removePendingScheduledRidesChecks();
        SessionService.getInstance().getActivityController().displayActivity(ride, FlywheelService.getInstance());
    }

    @Override
    public void onResume() {
        // Set before super.onResume; the field belongs to the base class.
        trackOnResume = false;

        super.onResume();

        MapService.getInstance().addListener(this);

        // Bluetooth is watched only with the BLE pay feature, and each change refreshes the pay
        // button. The first onBluetoothOn is not counted; later ones mark Bluetooth as on so that
        // onPause leaves it on.
        if (BuildConfig.FEATURE_PAY_WITH_FLYWHEEL_BLE) {
            mBluetoothAdapterState = new BluetoothAdapterState(new BluetoothAdapterState.Listener() {
                private boolean firstTime = true;
                @Override
                public void onBluetoothOn() {
                    refreshPayWithFlywheelButton();
                    if (!firstTime) {
                        mBluetoothState = true;
                    }
                    firstTime = false;
                }

                @Override
                public void onBluetoothOff() {
                    refreshPayWithFlywheelButton();
                }
            });
            // Read before startMonitoring and bluetoothTurnOn, so an adapter that was already on
            // is never switched off by onPause.
            mBluetoothState = mBluetoothAdapterState.isTurnedOn();
            mBluetoothAdapterState.startMonitoring();
            mBluetoothAdapterState.bluetoothTurnOn();
        }

        // load saved places
        updateSavedPlaces();
        LocationService.getInstance().startLocationUpdates();

        // Closes every other open activity of both base types.
        BaseActivity.finishAllExcept(PickupLocationActivity.class);
        BaseFragmentActivity.finishAllExcept(PickupLocationActivity.class);

        // Lets the ride controller switch to a ride screen when the session already holds a ride.
        SessionService.getInstance().getActivityController().displayActivity(SessionService.getInstance().getRide(), FlywheelService.getInstance());
        checkNewCredits();

        String title = getString(R.string.app_name);

        if (BuildConfig.isDebuggable) {
            title += ":DEBUG";
        }
        setTitle(title);

        LogService.d(TAG, "onResume() moveToCurrentLocation:" + moveToCurrentLocation);
        // Rebuilt on each resume because the fake GPS setting decides which kind of marker is
        // added.
        setupGpsLocationMarker();

        if (dropoffInfo == null) {
            updateDropOffAddressInfo(getString(R.string.drop_at_finding),true);
        }

        // Equivalent to moveToCurrentLocation || activityJustCreated || isStillWaitingForMapGps().
        // In that case auto zoom is turned on and a fresh GPS fix is awaited. Otherwise the pin
        // stays where it was and only polling restarts.
        if (!(!moveToCurrentLocation && !activityJustCreated && !isStillWaitingForMapGps())) {
            moveToCurrentLocation = false;

            setNearestDriverETA(true, R.string.map_eta_bubble_finding);
            updateAddressInfo(getString(R.string.map_resolving_address), false);
            pickupLocationActivityHandler.removeCallbacks(autoZoomEnableRunnable);
            autoZoom.setAutoZoomEnabled(true);
            // Also sets the pickup text to the GPS-waiting message, which isStillWaitingForMapGps
            // checks.
            getGPSLocation(true);
            activityJustCreated = false;
        } else {
            startPolling();
        }

        showAlert();
        ActivityController.addRideUpdateListener(this);
        SessionService.getInstance().recoverState(false);
        // A stale beacon driver list must not reach PayWithFlywheelActivity after the screen
        // returns.
        lastNearestDrivers = null;
    }

    /**
     * Dispatches on the converted request code and returns after the first matching case. A non-OK
     * result for any code first clears the pay driver and the session ride.
     */
    @Override
    protected void onActivityResult(int arequestCode, int resultCode, Intent data) {
        int requestCode = convertRequestCode(arequestCode);

        LogService.d(TAG, "onActivityResult requestCode: " + requestCode + " resultCode: " + resultCode + " data: " + data);
        super.onActivityResult(requestCode, resultCode, data);

        // Runs after onPause re-armed the check, so the context requests that follow a returning
        // screen do not show the update prompt.
        checkForUpdates = false;
        // Only a return from ride details or driver-assigned, or from ride later once it booked a
        // ride (which cleared the pickup), sends the map back to the current position on the next
        // resume.
        moveToCurrentLocation = ((requestCode == R.id.RIDE_DETAILS_REQUEST_CODE ) ||
                                   (requestCode == R.id.DRIVER_ASSIGNED_REQUEST_CODE) ||
                                   (requestCode == R.id.RIDE_LATER_REQUEST_CODE && pickupInfo == null));

        if (resultCode != Activity.RESULT_OK) {
            payController.clearDriver();
            SessionService.getInstance().clearRide(false);
            // A cancelled ride-later screen leaves the pickup set, so its context is fetched
            // again.
            if (requestCode == R.id.RIDE_LATER_REQUEST_CODE && pickupInfo != null) {
                requestAppContext(pickupInfo.lat, pickupInfo.lng);
            }
            return;
        }

        // After login, signup, payment or missing details succeed, the interrupted request
        // resumes. A stored beacon driver goes through the pay controller. Otherwise a normal
        // request is made, unless the returned data marks it as coming from the pay flow.
        if ((requestCode == R.id.CREATE_ACCOUNT_REQUEST_CODE) ||
                 (requestCode == R.id.LOGIN_REQUEST_CODE) ||
                 (requestCode == R.id.ADD_PAYMENT_REQUEST_CODE) ||
                 (requestCode == R.id.MISSING_DETAILS_REQUEST_CODE)
            ){
            if (requestCode != R.id.MISSING_DETAILS_REQUEST_CODE){
                refreshInfoViews(appContext);
            }

            if (this.payController.getDriver() != null){
                this.payController.tapRequestRide(this.payController.getDriver(),null);
            } else if (data != null) {
                if (!data.getBooleanExtra("payWithFlywheel", false)) {
                    controller.tapRideNow(pickupInfo, dropoffInfo, currentLatLng.latitude, currentLatLng.longitude);
                }
            } else {
                controller.tapRideNow(pickupInfo, dropoffInfo, currentLatLng.latitude, currentLatLng.longitude);
            }
            // Keeps alerts hidden while the resumed request runs.
            hideAlertsUntilMapIsMoved = true;
            return;
        }

        // Place equality decides samePlace. Picking the current pickup again keeps alerts hidden
        // and fetches no context. A new place that did not come from the context fetches one and
        // lets alerts show. A new place from the context leaves the flag unchanged.
        if (requestCode == R.id.SELECT_LOCATION_REQUEST_CODE) {
            Bundle bundle = data.getExtras();
            Place oldPickupInfo = pickupInfo;
            setPickupInfo((Place) bundle.getSerializable("place"));
            pickupInfoIconID = bundle.getInt("iconId");
            boolean fromAppContext = bundle.getBoolean("appContext");
            boolean samePlace = oldPickupInfo != null && oldPickupInfo.equals(pickupInfo);

            updateAddressInfoToCurrentPickup();
            setNearestDriverETA(true, R.string.map_eta_bubble_finding);

            // The picked place becomes currentLatLng, so a ride request uses its coordinates
            // instead of the device position.
            currentLatLng = new LatLng(pickupInfo.lat, pickupInfo.lng);
            moveCamera(CameraUpdateFactoryWrapper.newLatLng(map, shiftedCenterForAnimation(currentLatLng)));

            if (!fromAppContext && !samePlace) {
                hideAlertsUntilMapIsMoved = false;
                requestAppContext(pickupInfo.lat, pickupInfo.lng);
            } else if (samePlace) {
                hideAlertsUntilMapIsMoved = true;
            }
            return;
        }

        if (requestCode == R.id.SELECT_DROP_OFF_LOCATION_REQUEST_CODE) {
            Bundle bundle = data.getExtras();
            // A drop-off change also re-runs estimates and camera fitting inside setDropoffInfo
            // when a pickup exists.
            setDropoffInfo((Place) bundle.getSerializable("place"));

            updateDropoffAddressInfoToCurrentDropoff();
            LatLng latLng = new LatLng(dropoffInfo.lat,dropoffInfo.lng);
            moveCamera(CameraUpdateFactoryWrapper.newLatLng(map, shiftedCenterForAnimation(latLng)));
            return;
        }

        // A successful ride-later booking needs nothing more here; moveToCurrentLocation was
        // already set above.
        if (requestCode == R.id.RIDE_LATER_REQUEST_CODE) {
            return;
        }

        if ((requestCode == R.id.PAYMENT_METHOD_NO_HAIL_REQUEST_CODE) ||
                (requestCode == R.id.DRIVER_ASSIGNED_REQUEST_CODE) ||
                (requestCode == R.id.SETTINGS_REQUEST_CODE) ||
                (requestCode == R.id.RIDE_DETAILS_REQUEST_CODE) ||
                (requestCode == R.id.SCHEDULED_RIDES_REQUEST_CODE)) {

            // A logout from settings restarts at SplashActivity and closes this screen.
            boolean isUserLoggedOut = requestCode == R.id.SETTINGS_REQUEST_CODE && data != null && data.getBooleanExtra("IS_LOGOUT_REQUESTED", false);
            if (isUserLoggedOut) {
                final Intent splashIntent = new Intent(this, SplashActivity.class);
                startActivity(splashIntent);
                finish();
                return;
            }

            // Ride details and the scheduled-ride list skip the button and credit refresh. All
            // five codes fetch the context again for the pickup when one is set.
            if (requestCode != R.id.RIDE_DETAILS_REQUEST_CODE && requestCode != R.id.SCHEDULED_RIDES_REQUEST_CODE){
                refreshInfoViews(appContext);

                setupCreditsCell(FlywheelService.getInstance() != null ? FlywheelService.getInstance().getCreditBalance() : 0);
            }

            if (pickupInfo!=null) {
                requestAppContext(pickupInfo.lat, pickupInfo.lng);
            }
            return;
        }

        if (requestCode == R.id.NOTES_REQUEST_CODE && data != null) {
            String notes = data.getStringExtra("notesActivity_note");
            // The screen returns its field's text, so an empty text clears the notes.
            if (notes != null) {
                mNotes = notes;
            }
            return;
        }

    }

    /**
     * Clears the cached POIs on the global context first, so it holds none from the previous point
     * while the request for the new point is in flight.
     */
    private void requestAppContext(double lat, double lng) {
        LogService.d(TAG, "requestAppContext");
        if (App.applicationContext != null) {
            App.applicationContext.points_of_interest = null;
        }
        Applications.getInstance().getContext(lat, lng, applicationContextListener);
    }

    /**
     * The intro bubble takes priority over alerts, and hideAlertsUntilMapIsMoved suppresses them.
     * Only continue and noop actions with a POI do anything: both move the pickup to the POI, and
     * continue also starts a ride request and hides further alerts.
     */
    private void showAlert() {
        LogService.d(TAG, "showAlert");
        if (!showIntro()) {
            if (hideAlertsUntilMapIsMoved){
                return;
            }

            FlywheelAlerts.OnAlertAction alertListener = new FlywheelAlerts.OnAlertAction() {
                @Override
                public void run(ApplicationContext.AlertAction action) {
                    if ("continue".equals(action.action) || "noop".equals(action.action)) {
                        LogService.d(TAG, "showAlert action");
                        if (action.poi == null) {
                            return;
                        }

                        try {
                            LogService.d(TAG, "showAlert action: " + action.poi);
                            setPickupInfo(new Place(action.poi));
                            pickupInfoIconID = action.poi.iconResourceID;
                            currentPinLatLng = new LatLng(pickupInfo.lat, pickupInfo.lng);
                            if (currentPinLatLng != null) {
                                CameraUpdateWrapper cameraUpdate = CameraUpdateFactoryWrapper.newLatLng(map,shiftedCenterForAnimation(currentPinLatLng));
                                moveCamera(cameraUpdate);
                                onReverseGeocodeEnd();

                                if ("continue".equals(action.action)) {
                                    requestRideTapped = true;
                                    hideAlertsUntilMapIsMoved = true;
                                    controller.tapRideNow(
                                            pickupInfo,
                                            dropoffInfo,
                                            currentPinLatLng.latitude,
                                            currentPinLatLng.longitude);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            };

            track("ride_request_show_alert");
            controller.displayAlert("location-viewed", alertListener);
        }
    }


    /**
     * Static so that other screens can reset the shown-alert record of the live instance, if any.
     * The suppression flag is set even when no instance exists.
     */
    public static void clearShownAlerts(boolean dontShow) {
        LogService.d("PickupLocationActivity", "clearShownAlerts: " + dontShow);
        PickupLocationActivity instance = (PickupLocationActivity) getInstanceOf(PickupLocationActivity.class);
        if (instance != null) {
            instance.controller.clearShownAlerts();
        }
        hideAlertsUntilMapIsMoved = dontShow;
    }

    /**
     * Shows or hides the pay container; the click listener is replaced on each call.
     */
    private void refreshPayWithFlywheelButton() {
        if (shouldPayWithFlywheelButtonShown()) {
            payWithFlywheelContainer.setVisibility(View.VISIBLE);
            payWithFlywheelContainer.setOnClickListener(null);
            payWithFlywheelContainer.setOnClickListener(new OnClickListenerNo2Tap("pay_with_flywheel_new_button", TAG) {
                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    initiatePayWithFlywheel();
                }
            });
        } else {
            payWithFlywheelContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the bottom buttons from the given context and the passenger's advance-booking flag.
     * With a null context, the pay button is still refreshed and the default request button is
     * shown.
     */
    private void refreshInfoViews(ApplicationContext appCtx) {
        LogService.d(TAG, "refreshInfoViews: " + isAbEnabledForPassenger() + ", " + appCtx);

        Button scheduleRideBtn = (Button) findViewById(R.id.schedule_ride_confirm);
        Button confirmRequestButton = (Button) findViewById(R.id.confirm_request_confirm);

        refreshPayWithFlywheelButton();

        if (appCtx != null) {
            if (appCtx.isVehicleTypeSelectionEnabled()) {
                showVehicleTypeSelectionView();
            } else {
                hideVehicleTypeSelectionView();
            }

            // runOnUiThread runs the block at once when already on the UI thread and posts it
            // otherwise.
            runOnUiThread(() -> {
                ApplicationContext.Experience experience = appCtx.getAvailableExperience();
                ScreenHeader header = (ScreenHeader) findViewById(R.id.header);
                if (experience != null) {
                    header.loadLogoIcon(experience.flywheel_logo_url);
                    // Only the bounds of the taxi icon are decoded, to size the experience icon.
                    // For example, a 40 by 60 icon gives a width of 40, so the experience icon
                    // loads at 52 by 52 (1.3 times).
                    BitmapFactory.Options dimensions = new BitmapFactory.Options();
                    dimensions.inJustDecodeBounds = true;
                    BitmapFactory.decodeResource(getResources(), R.drawable.taxi_icon, dimensions);
                    int width =  Math.min(dimensions.outWidth, dimensions.outHeight);

                    // A fresh target drops the old cached bitmap, so cabs use the taxi icon until
                    // Glide delivers the new one. The target's onResourceReady then redraws the
                    // cabs.
                    experienceVehicleIconTarget = new ExperienceVehicleIconTarget();
                    if (!TextUtils.isEmpty(experience.vehicle_icon_url)) {
                        Glide.with(this).asBitmap()
                                .load(experience.vehicle_icon_url)
                                .override((int)(width * 1.3f), (int)(width*1.3f))
                                .priority(Priority.HIGH)
                                .into(experienceVehicleIconTarget);
                    }
                } else {
                    header.loadLogoIcon(null);
                    experienceVehicleIconTarget = new ExperienceVehicleIconTarget();
                }
            });
        }


        // Advance booking applies only to logged-in passengers who have it enabled. If the context
        // supports it, the schedule button, the scheduled icon and count, and the request-now
        // label appear. If not, but rides already exist, the icon and count show without the
        // button. Otherwise everything scheduled is hidden and the plain request label is used.
        if (isAbEnabledForPassenger() && appCtx != null) {
            List<Ride> listOfScheduledRides = flywheelService.getListOfScheduledRides();
            if (appCtx.isAdvancedBookingSupported()) {
                    track("ride_request_schedule_ride_enabled");
                    scheduleRideBtn.setVisibility(View.VISIBLE);
                    scheduledBookingIcon.setVisibility(View.VISIBLE);
                confirmRequestButton.setText(R.string.confirm_request_request_now);
                    setScheduledRidesAmount(listOfScheduledRides);
            } else {
                if (!listOfScheduledRides.isEmpty()) {
                    scheduledBookingIcon.setVisibility(View.VISIBLE);
                        scheduleRideBtn.setVisibility(View.GONE);
                    setScheduledRidesAmount(listOfScheduledRides);
                } else {
                        if (!appCtx.isAdvancedBookingSupported()) {
                            trackError("ride_request_schedule_ride_enabled");
                            confirmRequestButton.setText(R.string.confirm_request_request_taxi);
                            scheduleRideBtn.setVisibility(View.GONE);
                        scheduledBookingIcon.setVisibility(View.GONE);
                        scheduledBookingAmount.setVisibility(View.GONE);
                        }
                }
            }
        } else {
            confirmRequestButton.setText(R.string.confirm_request_request_taxi);
            scheduleRideBtn.setVisibility(View.GONE);
            scheduledBookingIcon.setVisibility(View.GONE);
            scheduledBookingAmount.setVisibility(View.GONE);
        }
    }
    /**
     * A zero amount hides the credits row and its spacer; any other amount shows it, formatted in
     * the context currency.
     */
    private void setupCreditsCell(int amount) {
        LinearLayout creditsLayout = (LinearLayout) findViewById(R.id.credits_layout);
        TextView creditsTextView = (TextView) findViewById(R.id.credit_balance);

        if (amount != 0) {
            track("ride_request_credits_details", "amount", amount);

            creditsLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.credits_layout_spacer).setVisibility(View.VISIBLE);

            String creditAmountStr = CurrencyUtils.formatAmount(amount, App.applicationContext.getCurrency());
            creditsTextView.setText(getString(R.string.confirm_request_credit, creditAmountStr));
        } else {
            trackError("ride_request_credits_details");

            findViewById(R.id.credits_layout_spacer).setVisibility(View.GONE);
            creditsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Works only for a fully logged-in service. The passenger response opens NewCreditsActivity
     * for credits earned since the last session, unless that screen is already running. It then
     * stores the passenger and updates the credits row. Errors are ignored.
     */
    private void checkNewCredits() {
        LogService.d(TAG, "checkNewCredits");
        if (isServiceFullyLoggedIn()) {
            Passengers.Listener passengerListener = new Passengers.Listener() {
                @Override
                public void onPassengersRequestDone(int responseCode, Passenger p) {
                    if (p == null) {
                        LogService.d(TAG, "checkNewCredits.onPassengersRequestDone ERROR p=" + p);
                        return;
                    }
                    //Tell the user about new credits...
                    if (p.creditsSinceLastSession > 0) {
                        // isRunning stops a second credits screen from opening when several
                        // passenger responses arrive close together.
                        if (!NewCreditsActivity.isRunning) {
                            NewCreditsActivity.create(PickupLocationActivity.this, p.creditsSinceLastSession,false,null);
                        }
                    }

                    flywheelService.setPassenger(p);
                    setupCreditsCell(p.creditBalance);

                }
                @Override
                public void onPassengersRequestError(int responseCode, int errorCode, String msg) {
                }
            };

            Passengers.getInstance().getPassenger(flywheelService.getPassengerID(), passengerListener);
        }
    }

    /**
     * Binds the service before showA2PDialog, which returns early unless the service is fully
     * logged in.
     */
    @Override
    public void onStart() {
        super.onStart();
        bindService();
        showA2PDialog();
    }

    /**
     * Stops polling and the service, and saves the pin centre. Degrees are stored times one
     * million and truncated to int, so 12.3456789 becomes 12345678, which getLastLocation reads
     * back as 12.345678.
     */
    @Override
    public void onStop() {
        unbindService();
        stopService(new Intent(this, FlywheelService.class));
        stopPolling();
        AnalyticsService.flush();

        LatLng latLng = getPinLocation();
        Account.getInstance().setLastMapLat((int)(latLng.latitude * 1E6));
        Account.getInstance().setLastMapLng((int)(latLng.longitude * 1E6));
        Account.getInstance().save();

        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (BuildConfig.FEATURE_PAY_WITH_FLYWHEEL_BLE && (mBluetoothAdapterState != null)) {
            mBluetoothAdapterState.stopMonitoring();
            // Bluetooth is switched off only if it was not on at resume and no later on-event
            // arrived.
            if (!mBluetoothState) {
                mBluetoothAdapterState.bluetoothTurnOff();
            }
            mBluetoothAdapterState.destroy();
            mBluetoothAdapterState = null;
        }

        stopPolling();
        LocationService.getInstance().stopLocationUpdates();
        // With the pickup bubble on top, the next resume recentres on GPS; with the drop-off on
        // top, the view is kept.
        if (mapView.pinOverlay.isPlaOnTop()) {
            moveToCurrentLocation = true;
        }
        // The next resume tracks its first ETA again and may show the update prompt again.
        trackFirstEta = true;
        checkForUpdates = true;

        ActivityController.removeListener(this);
        removePendingScheduledRidesChecks();
        hideTipViews();
        MapService.getInstance().removeListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration conf) {
        int i = conf.hardKeyboardHidden;
        super.onConfigurationChanged(conf);
    }

    /**
     * The first call adds the fragment; later calls tell it that the context changed. Nothing
     * happens when the layout has no container for it.
     */
    private void showVehicleTypeSelectionView() {
        // Only if view exists
        if (findViewById(R.id.fragment_vehice_selection) != null) {
            if(mVehicleTypeSelectionFragment == null){
                mVehicleTypeSelectionFragment = VehicleTypeSelectionFragment.newInstance();
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.fragment_vehice_selection, mVehicleTypeSelectionFragment,
                                VehicleTypeSelectionFragment.TAG)
                        .commit();
            } else {
                mVehicleTypeSelectionFragment.onAppContextUpdate();
            }
        }
    }

    /**
     * Sets the top padding of the second bottom row to its bottom padding, removes the fragment
     * and resets the type. The reference is cleared before resetVehicleType, so the reset sets
     * VEHICLE_TYPE_ALL directly.
     */
    private void hideVehicleTypeSelectionView() {

        RelativeLayout rlBottomTwo = ((RelativeLayout) findViewById(R.id.bottom_row_2));
        if (rlBottomTwo != null) {
            rlBottomTwo.setPadding(
                    rlBottomTwo.getPaddingLeft(),
                    rlBottomTwo.getPaddingBottom(),
                    rlBottomTwo.getPaddingRight(), rlBottomTwo.getPaddingBottom());
            rlBottomTwo.requestLayout();
        }


        Fragment fragmentVehicle = getSupportFragmentManager().findFragmentByTag(VehicleTypeSelectionFragment.TAG);
        if (fragmentVehicle != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(fragmentVehicle)
                    .commit();
        }
        mVehicleTypeSelectionFragment = null;
        resetVehicleType();
    }

    /**
     * Restarts polling so that the next search uses the new type at once, instead of after the
     * current 3 s wait.
     */
    @Override
    public void onVehicleTypeSelection(VehicleType vehicleType) {
        this.mVehicleType = vehicleType;
        refreshEstimates();
        stopPolling();
        startPolling();
    }

    public VehicleType getVehicleType() {
       return mVehicleType;
    }

    /**
     * With the fragment present, the reset goes through its selection; without it, the type
     * returns to VEHICLE_TYPE_ALL here.
     */
    public void resetVehicleType() {
        if (mVehicleTypeSelectionFragment != null) {
            mVehicleTypeSelectionFragment.resetSelection();
        } else {
            mVehicleType = VehicleType.VEHICLE_TYPE_ALL;
        }
    }

    public boolean sendGuaranteedTip() {
        return sendGuaranteedTip;
    }

    /**
     * The title shows the slider amount converted to major currency units. Confirm records
     * analytics, adding the session min or max only when the slider range went past its defaults,
     * marks the tip to be sent and continues the request through runnable. Cancel only records the
     * tap, so the request does not continue.
     */
    private void showGuaranteedTipConfirmationDlg(final Runnable runnable) {
        hideKeyboard();
        String title = getString(R.string.guarantee_dialog_title,
                CurrencyUtils.formatAmountSimple(
                        CurrencyUtils.formatAmountAsMajor(
                                guaranteedTip.getDollarAmount(),
                                App.applicationContext.getCurrency()
                        ),
                        App.applicationContext.getCurrency()
                )
        );
        String body = getString(R.string.guarantee_dialog_body);
        OnClickCallback confirmListener = new OnClickCallback("guarantee_tip_dlg_confirm_button", TAG) {
            @Override
            public void onClick() {
                super.onClick();
                track("guarantee_slider_accepted_value", "value", Integer.toString(guaranteedTip.getDollarAmount()));

                if (guaranteedTip.progressMin < GuaranteedTip.PROGRESS_MIN_DEFAULT) {
                    track("guarantee_slider_session_min_value", "value", GuaranteedTip.getMappedDollarAmount(guaranteedTip.progressMin));
                }

                if (guaranteedTip.progressMax > GuaranteedTip.PROGRESS_MAX_DEFAULT) {
                    track("guarantee_slider_session_max_value", "value", GuaranteedTip.getMappedDollarAmount(guaranteedTip.progressMax));
                }

                sendGuaranteedTip = true;
                if (runnable != null) {
                    runnable.run();
                }
            }
        };
        OnClickCallback cancelListener = new OnClickCallback("guarantee_tip_dlg_cancel_button", TAG) {
            @Override
            public void onClick() {
                super.onClick();
            }
        };
        twoButtonDialog(title, body, getString(R.string.ok),
                confirmListener, getString(R.string.cancel), cancelListener);
        // The tip views close as soon as the dialog opens, so cancelling returns to the map
        // without them.
        hideTipViews();
    }

    /**
     * Chooses the tip flow, and runnable continues the ride request. An automatic ride start
     * consumes the auto-start flag here and skips the tip. A service-fee-only context also skips
     * it. Otherwise the slider, the percentage alert or no tip is used, checked in that order.
     */
    @Override
    public void showGuaranteedTipView(final Runnable runnable) {
        guaranteedTip = getGuaranteedTipFromAppContext();
        if (SessionService.getInstance().isAutoStartRideNow()) {
            SessionService.getInstance().setAutoStartRideNow(false);
            // Automatically started rides go without a tip
            goWithoutTip(runnable);
        } else {
            if (App.applicationContext != null && App.applicationContext.isChargeOnlyServiceFee()) {
                goWithoutTip(runnable);
            } else if (guaranteedTip.showGuaranteedSlider()) {
                showGuaranteedTipSliderView(runnable);
            } else if (guaranteedTip.showGuaranteedTipAlert()) {
                showPassengerTipView(runnable);
            } else {
                goWithoutTip(runnable);
            }
        }
    }

    /**
     * Clears any earlier tip so a previous choice is not sent with this request.
     */
    private void goWithoutTip(Runnable runnable) {
        sendGuaranteedTip = false;
        guaranteedTip = null;
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * The fragment gets runnable and reports back through onGuaranteedTipConfirmed or
     * onGuaranteedTipSkip, both of which continue the flow.
     */
    private void showGuaranteedTipSliderView(Runnable runnable) {
        // Only if view exists
        if (findViewById(R.id.fragment_gt_slider) != null) {
            GuaranteedTipSliderFragment tipSliderFragment = GuaranteedTipSliderFragment.newInstance(guaranteedTip);
            tipSliderFragment.setRunnable(runnable);
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_gt_slider, tipSliderFragment,
                            GuaranteedTipSliderFragment.TAG)
                    .commit();
        }
    }

    @Override
    public void onGuaranteedTipConfirmed(GuaranteedTip guaranteedTip, Runnable runnable) {
        // Keeps the slider's value so the confirmation dialog and its analytics read the amount
        // the user chose.
        this.guaranteedTip = guaranteedTip;
        showGuaranteedTipConfirmationDlg(runnable);
    }

    @Override
    public void onGuaranteedTipSkip(Runnable runnable) {
        hideTipViews();
        sendGuaranteedTip = false;
        guaranteedTip = null;
        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * The percentage alert. Confirm opens a dialog titled with the amount as a percent, so 10
     * shows as "10%", before continuing. Skip continues without a tip, and the info listener only
     * records the tap. The view itself is shown by the inherited showGuaranteedTipView overload.
     */
    private void showPassengerTipView(final Runnable runnable) {
        OnClickListenerNo2Tap confirmListener = new OnClickListenerNo2Tap("passenger_tip_button", TAG) {
            public void onClick(View v) {
                super.onClick(v);
                final String amount;
                amount = Integer.toString(guaranteedTip.amount);
                String title = getString(R.string.guarantee_dialog_title, amount + "%");
                String body = getString(R.string.guarantee_dialog_body);
                OnClickCallback confirmListener = new OnClickCallback("passenger_tip_dlg_confirm_button", TAG) {
                    @Override
                    public void onClick() {
                        super.onClick();
                        track("guarantee_slider_accepted", "amount", Integer.toString(guaranteedTip.amount));
                        hideTipViews();
                        sendGuaranteedTip = true;

                        if (runnable != null) {
                            runnable.run();
                        }
                    }
                };
                OnClickCallback cancelListener = new OnClickCallback("passenger_tip_dlg_cancel_button", TAG) {
                    @Override
                    public void onClick() {
                        super.onClick();
                    }
                };
                twoButtonDialog(title, body, getString(R.string.ok),
                        confirmListener, getString(R.string.cancel), cancelListener);
            }
        };
        OnClickListenerNo2Tap skipListener = new OnClickListenerNo2Tap("passenger_tip_skip_button", TAG) {
            public void onClick(View v) {
                super.onClick(v);
                hideTipViews();
                sendGuaranteedTip = false;
                guaranteedTip = null;
                if (runnable != null) {
                    runnable.run();
                }
            }
        };
        OnClickListenerNo2Tap guaranteeInfoListener = new OnClickListenerNo2Tap() {
            public void onClick(View v) {
                super.onClick(v);
            }
        };
        showGuaranteedTipView(guaranteedTip, guaranteeInfoListener,
                confirmListener, skipListener, false);
    }

    /**
     * Also removes the slider fragment, so one call closes both tip flows.
     */
    @Override
    public void hideTipViews() {
        ViewGroup guaranteeView =  (ViewGroup) findViewById(R.id.guarantee_view);
        guaranteeView.setVisibility(View.GONE);
        removeSliderFragment();
    }

    public void removeSliderFragment() {
        Fragment fragmentGTSlider = getSupportFragmentManager().findFragmentByTag(GuaranteedTipSliderFragment.TAG);
        if (fragmentGTSlider != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(fragmentGTSlider)
                    .commit();
        }
    }

    /**
     * The pickup text doubles as state: getGPSLocation sets the GPS-waiting message, and any other
     * text ends the wait.
     */
    public boolean isStillWaitingForMapGps() {
        return mapView.pinOverlay.getPlaText().equals(getString(R.string.map_resolving_gps_address));
    }

    /**
     * Registers a listener that ignores fixes worse than 250 m. The first usable fix, when polling
     * is off and waitForGPS is set, turns polling on, centres the map and searches drivers. A fix
     * within 50 m removes all location listeners and, while the pin still waits, moves and
     * geocodes there. For example, a 120 m fix centres but keeps listening, and a later 30 m fix
     * finishes.
     */
    public void getGPSLocation(boolean waitForGPS) {
        LogService.d(TAG, "getGPSLocation");
        locationChangeListener = new LocationService.LocationChangeListener() {
            @Override
            public void makeUseOfNewLocation(Location location) {
                LogService.d(TAG, "locationChangeListener " + (location != null ? location.getLatitude() + "," + location.getLongitude() + " acc: " + location.getAccuracy() : " no location"));
                if(location != null && location.getAccuracy() <= 250){
                    if(!activePoll && waitForGPS){
                        activePoll = true;
                        centerToCurrentLocationAndUpdateDrivers(new LatLng(location.getLatitude(),location.getLongitude()));
                    }

                    if(location.getAccuracy() <= 50){
                        LocationService.getInstance().removeAllListeners();
                        if (isStillWaitingForMapGps()) {
                            moveToCurrentPosition(new LatLng(location.getLatitude(),location.getLongitude()), false);
                        }
                    }
                }
            }
        };

        updateAddressInfo(getString(R.string.map_resolving_gps_address), true);
        LocationService.getInstance().addListener(locationChangeListener);
    }

    /**
     * Starts beacon advertising with the passenger id. The result returns through
     * BeaconBroadcastReceiver to pwfBroadcastDone, which hides the wait dialog. Without the BLE
     * feature the wait dialog closes at once.
     */
    private void initiatePayWithFlywheel() {
        lastNearestDrivers = null;
        if (flywheelService == null || !shouldPayWithFlywheelButtonShown()) {
            return;
        }

        showPleaseWait("Finding your driver...");

        String passengerId = flywheelService.getPassengerID();
        LogService.d(TAG, "passenger id: " + passengerId);

        if (!BuildConfig.FEATURE_PAY_WITH_FLYWHEEL_BLE) {
            hidePleaseWait();
        } else {
            BeaconAdvertiseService.startService(this, passengerId, 20);
        }
    }

    public void guaranteedTipContainerClick(View view) {
        view.getId();
    }

    /**
     * The parameter shadows the field. onGpsLocationChanged copies it into the field, and the code
     * below reads the field. The search waits 1 s and sets zoomToCabs, and its answer in
     * driverPollListener schedules the following polls.
     */
    private void centerToCurrentLocationAndUpdateDrivers(final LatLng currentLatLng) {
        LogService.d(TAG, "centerToCurrentLocationAndUpdateDrivers: " + currentLatLng);
        if(!onGpsLocationChanged(currentLatLng)){
            return;
        }
        track("ride_request_center_to_current_location");

        moveCamera(CameraUpdateFactoryWrapper.newLatLng(map, shiftedCenterForAnimation(this.currentLatLng)));
        final LatLng point = this.currentLatLng;
        currentPinLatLng = this.currentLatLng;

        pickupLocationActivityHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Search.getInstance().getAvailableDrivers(point.latitude, point.longitude, mVehicleType, driverPollListener);
                zoomToCabs = true;
            }
        }, 1000);
    }

    /**
     * animate marks a user request. An automatic move is ignored while the drop-off bubble is on
     * top, so GPS fixes never move a drop-off pin. A user move geocodes with progress, so the
     * saved-place shortcut applies only to automatic moves.
     */
    private void moveToCurrentPosition(LatLng point, boolean animate) {
        LogService.d(TAG, "moveToCurrentPosition: " + point + " byUser:" + animate);
        if(!onGpsLocationChanged(point)){
            return;
        }

        if (!mapView.pinOverlay.isPlaOnTop() && !animate){
            return;
        }

        track("ride_request_on_new_location", "location", currentLatLng.toString());
        UI.invokeLaterRemove (1010);
        onReverseGeocodeStart(currentLatLng.latitude, currentLatLng.longitude, animate);

        moveCamera(CameraUpdateFactoryWrapper.newLatLng(map, shiftedCenterForAnimation(currentLatLng)));
        currentPinLatLng =currentLatLng;
    }

    /**
     * With a null point it uses the fake position when that is enabled. Otherwise it uses the
     * map's my-location, or the service's last fix, and only if it is accurate to 250 m. It
     * returns false when nothing qualifies, leaving currentLatLng unchanged; otherwise it stores
     * the point and moves the GPS marker.
     */
    private boolean onGpsLocationChanged(LatLng point) {
        LogService.d(TAG, "onGpsLocationChanged");

        if (point==null) {
            if(LocationService.getInstance().getUseFakeGps()) {
                point = new LatLng( LocationService.getInstance().getFakeLatitude(), LocationService.getInstance().getFakeLongitude());
            } else {
                Location l = map.getMyLocation();
                if(l == null){
                    l = LocationService.getInstance().getLastLocation();
                }

                if (l != null && l.getAccuracy() <= 250) {
                    point = new LatLng(l.getLatitude(), l.getLongitude());
                }
            }
            if (point==null) {
                LogService.d(TAG, "onGpsLocationChanged gps location null");
                return false;
            }
        }

        LogService.d(TAG, "onGpsLocationChanged lat:" + point.latitude + " lng:" + point.longitude);
        currentLatLng = point;

        if (mapMarkers.gpsLocationMarker != null) {
            mapMarkers.gpsLocationMarker.setPosition(currentLatLng);
        }
        return true;
    }

    /**
     * Replaces the GPS marker at the last known position. With fake GPS the icon is visible.
     * Otherwise the marker is a transparent bitmap half the icon's size, which is not seen but
     * still takes position updates and matches taps in the cluster click listener.
     */
    private void setupGpsLocationMarker() {

        LatLng last = getLastPos();
        if (mapMarkers.gpsLocationMarker != null) {
            mapMarkers.gpsLocationMarker.remove();
        }
        if(LocationService.getInstance().getUseFakeGps()) {
            mapMarkers.gpsLocationMarker = map.addMarker(new MarkerOptionsWrapper()
                            .icon(BitmapDescriptorFactoryWrapper.fromResource(R.drawable.ic_address_gps_location))
                            .position(last)
                            .anchor(0.5f, 0.5f)
            );
        } else {
            Bitmap gpsIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_address_gps_location);
            Bitmap transparentPoint = Bitmap.createBitmap(gpsIcon.getWidth()/2, gpsIcon.getHeight()/2, Bitmap.Config.ARGB_8888);
            transparentPoint.eraseColor(Color.TRANSPARENT);

            mapMarkers.gpsLocationMarker = map.addMarker(new MarkerOptionsWrapper()
                            .icon(BitmapDescriptorFactoryWrapper.fromBitmap(transparentPoint))
                            .position(last)
                            .anchor(0.5f, 0.5f)
            );
        }
    }

    /**
     * Builds a Place from the geocode fields and assigns it to whichever bubble is on top.
     * onReverseGeocodeEnd then decides between showing the address and the no-address text.
     */
    @Override
    public void onMapServiceCmdDone(int command, Object result) {
        LogService.d(TAG, "onMapServiceCmdDone:" + command);
        // 1 is the reverse geocode command
        if (command == MapService.CMD_REVERSE_GEOCODE) {
            MapService.ReverseGeocodeResult reverseGeocodeResult = (MapService.ReverseGeocodeResult) result;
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

            currentPinLatLng = new LatLng(reverseGeocodeResult.mLat, reverseGeocodeResult.mLng);
            if(mapView.pinOverlay.isPlaOnTop()) {
                setPickupInfo(place);
            } else {
                setDropoffInfo(place);
            }
            LogService.d(this.TAG, "reverse geocode done:" + reverseGeocodeResult.mAddress);
            track("ride_request_reverse_geocode_result", "place", place.toString());
            onReverseGeocodeEnd();
        }
    }

    /**
     * Clears the place of the bubble on top, so onReverseGeocodeEnd shows the no-address text.
     */
    @Override
    public void onMapServiceCmdError(int command, int errorCode) {
        LogService.d(TAG, "onMapServiceCmdError");
        trackError("ride_request_reverse_geocode_result", "error:" + errorCode);
        if (command == MapService.CMD_REVERSE_GEOCODE) {
            if(mapView.pinOverlay.isPlaOnTop()) {
                setPickupInfo(null);
            } else {
                setDropoffInfo(null);
            }
            onReverseGeocodeEnd();
        }
    }

    private void setNearestDriverETA(boolean showProgress, int textid) {
        setNearestDriverETA(showProgress, textid, -1);
    }

    /**
     * The early return compares the bubble with the raw text of textid, so repeating a plain
     * message such as the finding text leaves the bubble untouched.
     */
    private void setNearestDriverETA(boolean showProgress,int textid,long etaSeconds) {
        final String text = getString(textid);
        if (mapView.pinOverlay.getEtaText().equals(text)) {
            return;
        }

        mapView.pinOverlay.setEtaProgressVisibility((showProgress? View.VISIBLE : View.INVISIBLE));

        // An etaSeconds of -1 means no count is known, so the bubble shows the unformatted text
        // for textid. The ETA is hidden while progress is shown.
        if (etaSeconds==-1) {
            mapView.pinOverlay.setEtaVisibility(showProgress? View.INVISIBLE : View.VISIBLE);
            mapView.pinOverlay.setEtaText(text);
        } else {
            // Rounds to the nearest minute with a floor of 1. For example, 89 s gives (89+30)/60 =
            // 1, 90 s gives 2, and 20 s gives 0, which is raised to 1.
            int text_num_minutes = (int) ((etaSeconds + 30) / 60);
            if (text_num_minutes < 1)
                text_num_minutes = 1;

            mapView.pinOverlay.setEtaVisibility(View.VISIBLE);
            mapView.pinOverlay.setEtaText(getString(textid,text_num_minutes));
        }
    }

    /**
     * Seconds from the cached estimate, or 0 when none is cached; updateDlaETA multiplies it by
     * 1000 to get the arrival time.
     */
    public long getTravelTime() {
        if (mCachedFareEta != null) {
            return mCachedFareEta.data.duration;
        }

        return 0;
    }

    /**
     * Returns null when no estimate is cached. Since every place change clears the cache, null
     * means the estimate for the current pair has not arrived yet.
     */
    public Fare getDlaFare() {
        if (mCachedFareEta != null) {
            return new Fare(mCachedFareEta.data.base_fare, mCachedFareEta.data.tolls_fare, mCachedFareEta.data.extras_fare, mCachedFareEta.data.service_fee, mCachedFareEta.data.experience_fee, mCachedFareEta.data.fare, mCachedFareEta.data.discount_program_id);
        }
        return null;
    }

    public Boolean isUpfrontFlatFare(){
        return App.applicationContext.isFareEstimationFlat();
    }

    public String getDlaRoute() {
        if (mCachedFareEta != null) {
            return mCachedFareEta.data.polyline;
        }
        return null;
    }

    /**
     * The old route is always removed first, so clearing either place clears the line. Flat fares
     * show one amount, left blank when 0. Otherwise a range is shown, with mandatory fees added to
     * both ends. Both forms show arrival as now plus travel time.
     */
    private void updateDlaETA() {
        LogService.d(TAG, "updateDlaETA");
        if (routeLine!=null) {
            routeLine.remove();
            routeLine=null;
        }
        Fare fare = getDlaFare();
        String route = getDlaRoute();

        if (fare == null) {
            mapView.pinOverlay.setDlaEstimatesVisibility(View.INVISIBLE);
        } else {
            mapView.pinOverlay.setDlaEstimatesVisibility(View.VISIBLE);


            if (App.applicationContext.isFareEstimationFlat()) {
                int amount = fare.getFare();
                mapView.pinOverlay.setDlaEstimatesText(amount > 0 ? CurrencyUtils.formatAmount(amount, App.applicationContext.getCurrency()) : "",
                        TimeUtils.utcToLocalTime(System.currentTimeMillis() + (1000 * getTravelTime())));
            } else {
                // For example, a min of 1200, a max of 1500 and fees of 300 give 1500 and 1800,
                // shown as the two formatted amounts joined by a dash. A min of 0 drops the first
                // amount and the dash.
                int minamount = fare.getMinAmount() + fare.getMandatoryFees();
                int maxamount = fare.getMaxAmount() + fare.getMandatoryFees();
                mapView.pinOverlay.setDlaEstimatesText( (minamount > 0 ? CurrencyUtils.formatAmount(minamount, App.applicationContext.getCurrency()) + "-" : "") +
                                (maxamount > 0 ? CurrencyUtils.formatAmount(maxamount, App.applicationContext.getCurrency()) : ""),
                        TimeUtils.utcToLocalTime(System.currentTimeMillis() + (1000 * getTravelTime())));
            }

        }

        // The route is an encoded polyline decoded by PolyUtil. Nothing is drawn before the real
        // map exists or for an empty decode.
        if (route!=null && map.getReal()!=null) {
            List<LatLng> decodedPoly = PolyUtil.decode(route);
            if (decodedPoly != null && !decodedPoly.isEmpty()) {
                routeLine = map.getReal().addPolyline(new PolylineOptions().clickable(false).startCap(new RoundCap()).endCap(new RoundCap()).addAll(decodedPoly));
            }
        }
    }

    /**
     * The result is cached only while both places are still set. Errors leave the estimates as
     * updateDlaETA last drew them.
     */
    private final ETAProvider.EtaFareListener etaDlaListener = new ETAProvider.EtaFareListener() {
        @Override
        public void onETAProviderSuccess(int responseCode, FlywheelFareEta result) {
            LogService.d(TAG, "onETAProviderSuccess");

            if (pickupInfo != null && dropoffInfo != null) {
                mCachedFareEta = result;
                updateDlaETA();
            }
        }

        @Override
        public void onETAProviderError(int responseCode, int errorCode) {

        }
    };

    /**
     * Load saved places and place them on the map
     */
    private void updateSavedPlaces() {
        // Returns until onMapReady has built clusterkraf; onMapReady calls this again afterwards.
        if (clusterkraf==null) {
            return;
        }
        List<Place> plist = SavedPlaces.getAllPlaces();
        clusterkraf.clear();
        if (plist.isEmpty() == false) {
            track("ride_request_update_saved_places_on_map", "amount", plist.size());
            ArrayList<InputPoint> inputPoints = new ArrayList<>(plist.size());
            int maxLabelWidth = Integer.MIN_VALUE;
            int minLabelWidth = Integer.MAX_VALUE;
            for(Place place : plist) {
                inputPoints.add(new InputPoint(new LatLng(place.lat, place.lng), place));
                int labelWidth =(int)clusterMarkerOptionsChooser.labelSingle.getPaint().measureText(place.getDisplayLine1());

                if (maxLabelWidth < labelWidth) {
                    maxLabelWidth = labelWidth;
                }
                if (minLabelWidth > labelWidth) {
                    minLabelWidth = labelWidth;
                }
            }

            // The join distance is a quarter of the midpoint between the shortest and longest
            // label widths. For example, widths of 40 and 120 px give (120-40)/2+40 = 80 and a
            // distance of 20 px, and a single place 60 px wide gives 15 px.
            int clusterThreshold = ((maxLabelWidth - minLabelWidth) / 2) + minLabelWidth;
            // with lower value the places are more likely to be clustered, with higher less likely
            clusterOptions.setPixelDistanceToJoinCluster(clusterThreshold / 4);

            clusterkraf.addAll(inputPoints);
        } else {
            track("ride_request_update_saved_places_on_map", "amount", "0");
        }
    }

    /**
     * Called from poll results and from the icon target's load callback. It returns while cab
     * markers are hidden, and a null result leaves the existing markers in place.
     */
    private synchronized void updateCabsOnMap(Vector<SearchResult> result) {
        LogService.d(TAG, "updateCabsOnMap");
        if (!mapMarkers.isCabMarkersVisible()) {
            return;
        }

        if (result != null) {
            mapMarkers.cleanCabMarkers();

            if (mCabsQuantity != result.size()) {
                mCabsQuantity = result.size();
                track("ride_request_update_cabs_on_map", "size", mCabsQuantity );
            }

            // Fits the camera only once per zoomToCabs request, and only when the global context
            // supplies the hailing distance; the flag is cleared either way. With no cabs, the
            // view zooms to the hailing radius around the pickup, or around the pin when there is
            // no pickup.
            if (zoomToCabs && App.applicationContext != null) {
                LatLng center = (pickupInfo != null) ? new LatLng(pickupInfo.lat, pickupInfo.lng) : new LatLng(getPinLocation().latitude, getPinLocation().longitude);
                if(result.size() > 0){
                    // The reflected shiftedCenterForAnimation lets AutoZoomController adjust
                    // centres the same way the activity does.
                    autoZoom.zoomToCabs(App.applicationContext.getHailingDistanceM(), center, result, shiftedCenterForAnimationMethod(), this);
                } else {
                    autoZoom.zoomToRadius(App.applicationContext.getHailingDistanceM(), center, shiftedCenterForAnimationMethod(), this);
                }
            }
            zoomToCabs = false;

            if (result.size() > 0) {
                // A cab gets the experience icon only when the icon has loaded and the cab's
                // experience_id matches the available experience; every other cab gets the taxi
                // icon. The two option objects are reused, with the position set before each
                // addMarker.
                MarkerOptionsWrapper experienceMarker = null;
                VehicleType experienceType = null;
                int experienceId = 0;
                Bitmap vehicleIcon = null;

                ApplicationContext appCtx = App.applicationContext;
                if (appCtx != null) {
                    ApplicationContext.Experience experience = appCtx.getAvailableExperience();
                    if (experience != null) {
                        experienceId = experience.id;

                        vehicleIcon = experienceVehicleIconTarget.getCacheBitmap();
                        if (vehicleIcon != null) {
                            experienceType = VehicleType.fromSlug(experience.display_vehicle_type);
                            experienceMarker = new MarkerOptionsWrapper()
                                    .icon(BitmapDescriptorFactoryWrapper.fromBitmap(vehicleIcon))
                                    .anchor(0.5f, 1.0f);
                        }
                    }
                }

                MarkerOptionsWrapper taxiMarker = new MarkerOptionsWrapper()
                        .icon(BitmapDescriptorFactoryWrapper.fromResource(R.drawable.taxi_icon))
                        .anchor(0.5f, 1.0f);

                for (SearchResult r : result) {
                    MarkerWrapper marker;
                    if (experienceType != null && experienceId == r.experience_id) {
                        marker = map.addMarker(experienceMarker.position(new LatLng(r.latitude,r.longitude)));
                    } else {
                        marker = map.addMarker(taxiMarker.position(new LatLng(r.latitude,r.longitude)));
                    }
                    if (BuildConfig.isDebuggable) {
                        // show cab id in development mode
                        marker.setTitle(r.name);
                    }
                    mapMarkers.addCabMarker(marker);
                }
            }
        }
    }

    /**
     * Fetches the context only for pickup points. A saved place inside USE_RECENT_PLACE_DISTANCE
     * is used at once when showProgress is false, and the camera snaps to it. Otherwise MapService
     * geocodes and answers through onMapServiceCmdDone or onMapServiceCmdError. Only when it
     * accepts the request is the bubble's place cleared and, with showProgress, the resolving text
     * shown.
     */
    void onReverseGeocodeStart(double lat, double lng, boolean showProgress) {
        LogService.d(TAG, "onReverseGeocodeStart:" + lat + "," + lng);
        if (mapView.pinOverlay.isPlaOnTop()) {
            requestAppContext(lat, lng);
        }

        List<Place> list = SavedPlaces.getNearbyPlaces(lat, lng, USE_RECENT_PLACE_DISTANCE, null);
        if (list.size()!=0 && !showProgress) {
            LogService.d(TAG, "onReverseGeocodeStart using recent place");

            // The first entry of the list is taken as the nearest place.
            Place nearest = list.get(0);

            if(mapView.pinOverlay.isPlaOnTop()) {
                setPickupInfo(new Place(nearest));
            } else {
                setDropoffInfo(new Place(nearest));
            }

            onReverseGeocodeEnd();
            CameraUpdateWrapper cameraUpdate = CameraUpdateFactoryWrapper.newLatLng(map, shiftedCenterForAnimation(new LatLng(nearest.lat, nearest.lng)));
            moveCamera(cameraUpdate);
        } else if (MapService.getInstance().onReverseGeocode(lat, lng)){
            if(mapView.pinOverlay.isPlaOnTop()) {
                setPickupInfo(null);
            } else {
                setDropoffInfo(null);
            }

            if (showProgress) {
                if(mapView.pinOverlay.isPlaOnTop()) {
                    updateAddressInfo(getString(R.string.map_resolving_address),false);
                } else {
                    updateDropOffAddressInfo(getString(R.string.map_resolving_address),false);
                }
            }
        }
    }

    private void onReverseGeocodeEnd() {
        LogService.d(TAG, "onReverseGeocodeEnd");
        if ((mapView.pinOverlay.isPlaOnTop() && pickupInfo != null && pickupInfo.hasAddress()) || (!mapView.pinOverlay.isPlaOnTop() && dropoffInfo != null && dropoffInfo.hasAddress())) {
            if(mapView.pinOverlay.isPlaOnTop()) {
                updateAddressInfoToCurrentPickup();
            } else {
                updateDropoffAddressInfoToCurrentDropoff();
            }

            if (SessionService.getInstance().isAutoStartRideNow()){
                LogService.d(TAG, "onReverseGeocodeEnd isAutoStartRideNow");
                if(isServiceFullyLoggedIn()){
                    LogService.d(TAG, "onReverseGeocodeEnd isAutoStartRideNow isLoggedIn");
                    startRideRequest();
                } else {
                    LogService.d(TAG, "onReverseGeocodeEnd isAutoStartRideNow NOT isLoggedIn");
                    mLocationReverseGeocoded = true;
                }
            }
        } else {
            LogService.d(TAG, "onReverseGeocodeEnd don't have location info");
            if(mapView.pinOverlay.isPlaOnTop()) {
                setPickupInfo(null);
                updateAddressInfo(getString(R.string.map_poi_no_address_found), true);
            } else {
                setDropoffInfo(null);
                updateDropOffAddressInfo(getString(R.string.map_poi_no_address_found), true);
            }
        }
    }

    /**
     * Back, home and menu are consumed on key down and acted on at key up. Back or home closes the
     * tip views and lets the login menu take the press; otherwise services shut down and the
     * activity finishes. Menu opens settings.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            int keyCode = event.getKeyCode();
            if ((keyCode == KeyEvent.KEYCODE_HOME) ||
                    (keyCode == KeyEvent.KEYCODE_BACK) ||
                    (keyCode == KeyEvent.KEYCODE_MENU)
                    ) {
                return true;
            }
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            int keyCode = event.getKeyCode();
            if ((keyCode == KeyEvent.KEYCODE_HOME) ||
                    (keyCode == KeyEvent.KEYCODE_BACK)) {
                hideTipViews();
                if(signupLoginMenuController.onBackPressed()) {
                    return true;
                }
                App.getInstance().shutdownServices();
                finish();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MENU){
                launchSettings();
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Puts the map into request mode: the ETA shows finding, the pickup bubble is added, compass
     * and rotation are off, and the pickup and ride-cab markers are hidden. Cab markers are made
     * visible, because updateCabsOnMap draws only while they are.
     */
    private void setUiStateToNotInRide() {
        LogService.d(TAG, "setUiStateToNotInRide");
        hideKeyboard();

        setNearestDriverETA(true, R.string.map_eta_bubble_finding);
        mapView.pinOverlay.addPlaBubble();

        map.getUiSettings().setCompassEnabled(false);
        map.getUiSettings().setRotateGesturesEnabled(false);

        mapMarkers.pickupLocationMarker.setVisible(false);
        mapMarkers.rideCabMarker.setVisible(false);
        mapMarkers.setCabMarkersVisibile(true);
    }

    private void launchSettings() {
        LogService.d(TAG, "launchSettings");
        Intent i = new Intent(this, SettingsActivity.class);
        startActivityForResult(i,R.id.SETTINGS_REQUEST_CODE);
    }

    /**
     * Created lazily. Each MSG_POLL runs one poll and refreshes the device position with
     * onGpsLocationChanged(null), so the GPS marker follows the device while polling.
     */
    private Handler getHandler() {
        if (mMsgHandler == null) {
            mMsgHandler = new Handler() {
                @Override
                public void handleMessage(
                        Message msg
                ) {
                    switch (msg.what) {
                        case MSG_POLL:
                            poll();
                            onGpsLocationChanged(null);
                            break;
                    }
                }
            };
        }
        return mMsgHandler;
    }

    /**
     * Polls at once. The loop then continues through driverPollListener, which posts MSG_POLL 3 s
     * after each answer.
     */
    private void startPolling() {
        LogService.d(TAG, "startPolling");
        activePoll = true;
        poll();
    }

    /**
     * An answer still in flight can post another MSG_POLL, but poll ignores it while activePoll is
     * false.
     */
    private void stopPolling() {
        LogService.d(TAG, "stopPolling");
        activePoll = false;
        getHandler().removeMessages(MSG_POLL);
    }

    /**
     * With the pickup bubble on top, it searches at the pin centre; with the drop-off on top, at
     * the pickup. A (0,0) point means there is no map projection or no pickup, and it takes the
     * error path, which retries in 3 s.
     */
    private void poll() {
        if(activePoll){
            LatLng point = null;
            if(mapView.pinOverlay.isPlaOnTop()) {
                point = getPinLocation();
            } else {
                if(pickupInfo != null){
                    point = new LatLng(pickupInfo.lat, pickupInfo.lng);
                } else {
                    point = new LatLng(0, 0);
                }
            }

            if(point.latitude == 0 && point.longitude == 0){
                driverPollListener.onSearchRequestError(-1, "");
            }else{
                Search.getInstance().getAvailableDrivers(point.latitude, point.longitude, mVehicleType, driverPollListener);
            }
        }
    }

    /**
     * Success always schedules the next poll; errors do so only while polling is active. The ETA
     * bubble changes on success only while etaRequestEnabled is true, but errors always reset it
     * to the finding text.
     */
    private Search.Listener driverPollListener = new Search.Listener() {
        @Override
        public void onSearchRequestError(int responseCode, String msg) {
            if (activePoll) {
                getHandler().sendEmptyMessageDelayed(MSG_POLL, DRIVER_REFRESH_POLL_TIME);
            }
            setNearestDriverETA(true, R.string.map_eta_bubble_finding);
        }

        @Override
        public void onSearchRequestDone(Vector<SearchResult> r, int etaSeconds) {
            recentCabsSearch = r;

            updateCabsOnMap(r);
            getHandler().sendEmptyMessageDelayed(MSG_POLL, DRIVER_REFRESH_POLL_TIME);
            if(etaRequestEnabled) {
                if (r != null && r.size() > 0) {
                    setNearestDriverETA(false, R.string.map_eta_bubble_min, etaSeconds);
                    if (trackFirstEta) {
                        trackFirstEta = false;
                        track("eta", "eta_time", String.valueOf(etaSeconds));
                    }
                } else {
                    LogService.d(TAG, "no drivers results: " + r + " r.size: " + (r != null ? r.size() : -1));
                    setNearestDriverETA(false, R.string.map_eta_bubble_no_drivers);
                    if (trackFirstEta) {
                        // the "no cabs" case is not tracked
                        trackFirstEta = false;
                    }
                }
            }
        }
    };

    /**
     * Skipped in test mode. It checks only the GPS provider and offers to open the system location
     * settings when that provider is off.
     */
    private void checkGPSSettings() {
        LogService.d(TAG, "checkGPSSettings");
        if (BuildConfig.testMode) {
            return;
        }

        LocationManager lm = (LocationManager)App.getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if(!gpsEnabled) {
            // notify user
            track("location_enabled", "status", "false");

            OnClickCallback confirmListener = new OnClickCallback("gps_disabled_dlg_ok_button", this.TAG) {
                @Override
                public void onClick() {
                    super.onClick();
                    PickupLocationActivity.this.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            };
            OnClickCallback cancelListener = new OnClickCallback("gps_disabled_dlg_no_button", this.TAG) {
                @Override
                public void onClick() {
                    super.onClick();
                }
            };
            twoButtonDialog(R.string.gps_settings_dialog_title, R.string.gps_settings_dialog_message,
                    R.string.gps_settings, confirmListener,
                    R.string.no, cancelListener);
        } else {
            track("location_enabled", "location_status", "true");
        }
    }

    /**
     * Uses a 1 ms animation, so the move looks instant but still passes through animateCamera,
     * which records the target in currentPinLatLng.
     */
    private void moveCamera(CameraUpdateWrapper cameraUpdate) {
        animateCamera(cameraUpdate, 1);
    }

    private void animateCamera(CameraUpdateWrapper cameraUpdate) {
        animateCamera(cameraUpdate, -1);
    }

    private void animateCamera(CameraUpdateWrapper cameraUpdate, int duration) {
        // Records the target before the animation starts, so code reading currentPinLatLng sees
        // where the camera is going.
        currentPinLatLng = cameraUpdate.reallatlng;
        map.animateCamera(cameraUpdate, duration);
    }

    /**
     * Needs a non-null pickupInfo; the callers run it only after a place has been set.
     */
    private void updateAddressInfoToCurrentPickup() {
        updateAddressInfo(pickupInfo.getDisplayLine1(),true);
    }

    private void updateDropoffAddressInfoToCurrentDropoff() {
        updateDropOffAddressInfo(dropoffInfo.getDisplayLine1(),true);
    }

    /**
     * Both bubbles take the same enabled state, so a resolving text disables taps on both the
     * pickup and the drop-off until a result arrives.
     */
    private void updateAddressInfo(final String text, final boolean enable) {
        mapView.pinOverlay.setPlaAddress(text);
        mapView.pinOverlay.setPlaEnabled(enable);
        mapView.pinOverlay.setDlaEnabled(enable);
    }

    private void updateDropOffAddressInfo(final String text, final boolean enable) {
        mapView.pinOverlay.setDlaAddress(text);
        mapView.pinOverlay.setPlaEnabled(enable);
        mapView.pinOverlay.setDlaEnabled(enable);
    }

    public String getNotes() {
        return mNotes;
    }

    public int getHailFor() {
        if (appContext != null) {
            return appContext.getHailForDuration();
        }

        return Ride.DEFAULT_HAIL_FOR;
    }

    /**
     * Returns a default GuaranteedTip before any context has arrived, so showGuaranteedTipView
     * always has an object to query.
     */
    public GuaranteedTip getGuaranteedTipFromAppContext() {
        if (appContext != null) {
            return appContext.getGuaranteedTip();
        } else {
            return new GuaranteedTip();
        }
    }

    public GuaranteedTip getGuranteedTipObj() {
        return guaranteedTip;
    }

    public String getETA() {
        return mapView.pinOverlay.getEtaText();
    }

    /**
     * Falls back to the device time zone id until a context has arrived.
     */
    private String getTimeZone() {
        if (appContext != null) {
            return appContext.time_zone_identifier;
        } else {
            return TimeZone.getDefault().getID();
        }
    }

    /**
     * Clears the notes and both places on the live instance and puts the pickup bubble back on
     * top; it does nothing when no instance exists.
     */
    public static void resetNotes() {
        PickupLocationActivity instance = (PickupLocationActivity) BaseFragmentActivity.getInstanceOf(PickupLocationActivity.class);
        if (instance != null) {
            instance.mNotes = "";
            instance.mapView.pinOverlay.setPlaOnTop(true);
            instance.setDropoffInfo(null);
            instance.setPickupInfo(null);
        }
    }

    private void launchDriverAssigned(Ride ride) {
        LogService.d(TAG, "launchDriverAssigned:" + ride);
        removePendingScheduledRidesChecks();
        // Opens the driver-assigned screen only when none is open already.
        if (BaseFragmentActivity.getInstanceOf(DriverAssignedActivity.class) == null) {
            DriverAssignedActivity.createForResult(this, R.id.DRIVER_ASSIGNED_REQUEST_CODE, ride);
        }
        track("ride_request_driver_assigned");
    }


    /**
     * Looks the method up by name, so renaming shiftedCenterForAnimation or changing its parameter
     * breaks auto zoom at run time. A failed lookup is logged and returns null. getDeclaredMethod
     * also finds private methods of this class.
     */
    private Method shiftedCenterForAnimationMethod() {
        Method method = null;
        Class<?>[] signature = {LatLng.class};

        try {
            method = PickupLocationActivity.class.getDeclaredMethod("shiftedCenterForAnimation", signature);

        } catch (NoSuchMethodException e) {
            LogService.e(TAG, "shiftedCenterForAnimationMethod", e);
        }
        return method;
    }

    private LatLng shiftedCenter(LatLng latlng) {
        return latlng;
    }

    /**
     * Returns its input unchanged, so every camera target is exactly the point the pin should
     * cover.
     */
    private LatLng shiftedCenterForAnimation(LatLng latlng) {
        return latlng;
    }

    /**
     * Centre of the visible region, or (0,0) before the map has a projection; poll treats (0,0) as
     * no location.
     */
    private LatLng getPinLocation() {
        if (map.getProjection()==null) {
            return new LatLng(0,0);
        }
        return map.getProjection().getVisibleRegion().latLngBounds.getCenter();
    }

    /**
     * Logs the base64 SHA-1 digest of each signing certificate; the standard providers map "SHA"
     * to SHA-1. Failures are only logged.
     */
    private void getAppKeyHash() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    this.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                LogService.d("Hash!", new String(Base64.encode(md.digest(), 0)));
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogService.d("name not found", e.toString());
        } catch (NoSuchAlgorithmException e2) {
            LogService.d("no such an algorithm", e2.toString());
        } catch (Exception ex) {
            LogService.d("exception", ex.toString());
        }
    }

    /**
     * Wires the scheduled-rides icon to open the rides list, then rebuilds the buttons for this
     * context.
     */
    private void checkScheduledRidesViewVisibility(final ApplicationContext appContext) {
        LogService.d(TAG, "checkScheduledRidesViewVisibility:" + appContext);
        scheduledBookingIcon.setOnClickListener(new OnClickListenerNo2Tap("scheduled_booking_view", TAG) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                Intent intent = new Intent(PickupLocationActivity.this, RidesListActivity.class);
                startActivityForResult(intent,R.id.SCHEDULED_RIDES_REQUEST_CODE);
            }
        });
        refreshInfoViews(appContext);
    }

    private boolean isAbEnabledForPassenger() {
        // Short-circuits, so the passenger is read only when the service is fully logged in.
        return isServiceFullyLoggedIn() && flywheelService.getPassenger().advanceBookingEnabled();
    }

    private void setScheduledRidesAmount(List<Ride> drList) {
        LogService.d(TAG, "setScheduledRidesAmount");
        // An empty list hides the count badge instead of showing 0.
        if (!drList.isEmpty()) {
            scheduledBookingAmount.setVisibility(View.VISIBLE);
            scheduledBookingAmount.setText(Integer.toString(drList.size()));
            track("ride_request_scheduled_ride", "amount", drList.size());
        } else {
            scheduledBookingAmount.setVisibility(View.GONE);
        }
    }

    public void removePendingScheduledRidesChecks() {
        pickupLocationActivityHandler.removeCallbacks(pendingScheduledRidesRunnable);
    }

    /**
     * Looks only at the first listed ride. timeUntilBooking is an absolute time: the pickup time
     * minus the countdown window. For example, a pending pickup 60 min away with a 15 min window
     * posts a recheck in 45 min, and that recheck runs this method again. Any earlier recheck is
     * removed first, so at most one is pending.
     */
    private void checkPendingScheduledRides(final ApplicationContext applicationContext) {
        LogService.d(TAG, "checkPendingScheduledRides");
        removePendingScheduledRidesChecks();
        if (!isAbEnabledForPassenger() || Rides.getRideID() != null) { // if we are in real execution ride
            return;
        }
        List<Ride> dRidesList = flywheelService.getListOfScheduledRides();
        if (!dRidesList.isEmpty()) {
            Ride nextDrive = dRidesList.get(0);
            final Long timeUntilBooking = nextDrive.getPickUpTimeMilliseconds() - applicationContext.scheduledRideCountdownWindow();
            LogService.d(TAG, "checkPendingScheduledRides " + nextDrive.id
                    + " pickupTime:  " + Ride.getFormattedDateAndTime((long) nextDrive.getPickUpTimeMilliseconds(), nextDrive.getTimeZone())
                    + " timeUntilBooking: " + Ride.getFormattedDateAndTime((long) timeUntilBooking, nextDrive.getTimeZone()));
            // A pending ride whose pickup time has already passed is handed to the session poll
            // instead of being rescheduled.
            if (nextDrive.isPendingScheduledRide() &&
                    nextDrive.getPickUpTimeMilliseconds() < System.currentTimeMillis()) {
                SessionService.getInstance().scheduledRidePoll(nextDrive);
                return;
            }

            if (nextDrive.isInsideDriverAssignedWindow(applicationContext.scheduledRideCountdownWindow())) {
                launchDriverAssigned(nextDrive);
            } else if (nextDrive.isPendingScheduledRide() && timeUntilBooking > System.currentTimeMillis()) {
                pendingScheduledRidesRunnable = new Runnable() {
                    @Override
                    public void run() {
                        checkPendingScheduledRides(applicationContext);
                    }
                };
                pickupLocationActivityHandler.postDelayed(pendingScheduledRidesRunnable, timeUntilBooking - System.currentTimeMillis());
            }
        } else {
            LogService.d(TAG, "checkPendingScheduledRides, no scheduled rides");
        }
    }

    /**
     * Shows the intro bubble unless a ride is auto-starting. The return value tells showAlert to
     * hold back server alerts.
     */
    private boolean showIntro() {
        boolean showTutorial = !SessionService.getInstance().isAutoStartRideNow() && Account.getInstance().isShowPickupLocationBubbleIntro();
        if (showTutorial){
            mapView.pinOverlay.showBubbleOverlay(findViewById(R.id.pla_bubble_intro));
        }
        return showTutorial;
    }

    private void removeHandler() {
        // Removes pending poll messages before dropping the handler; getHandler creates a new one
        // if polling is asked for again.
        if (mMsgHandler!=null) {
            mMsgHandler.removeCallbacksAndMessages(null);
            mMsgHandler = null;
        }
    }

    /**
     * Non-null while an update dialog is shown. Only the recommended dialog's cancel clears it, so
     * after a required prompt no second dialog appears for the life of the screen.
     */
    private AlertDialog updateDialog = null;
    private boolean checkForUpdates = true;
    /**
     * Removes itself on the first successful login, then repeats serviceConnected's work: credits,
     * info views and a deferred automatic ride start. Errors are ignored.
     */
    FlywheelService.LoginListener mLoginListener = new FlywheelService.LoginListener() {
        @Override
        public void onLoginCmdDone() {
            if (isServiceConnected()) {
                flywheelService.removeLoginListener(this);
            }
            checkNewCredits();
            refreshInfoViews(appContext);
            LogService.d(TAG, "FlywheelService.LoginListener onLoginCmdDone");
            if (SessionService.getInstance().isAutoStartRideNow()) {
                if (mLocationReverseGeocoded) {
                    LogService.d(TAG, "onLoginCmdDone && isAutoStartRideNow && mLocationReverseGeocoded");
                    startRideRequest();
                }
            }
        }

        @Override
        public void onLoginCmdError(int responseCode, String msg) {
        }
    };

    /**
     * Confirm opens the store page for url, shuts services down and finishes. Only the recommended
     * dialog can be dismissed, which clears updateDialog so a later context may prompt again. The
     * device vibrates for 1000 ms.
     */
    private void showUpdateDialog(boolean isRequired, final String url) {
        if (updateDialog != null){
            return;
        }
        OnClickCallback positive = new OnClickCallback("app_upgrade_dlg_confirm_button", this.TAG) {
            @Override
            public void onClick() {
                super.onClick();
                App.showMarketDetails(url);
                App.getInstance().shutdownServices();
                finish();
            }
        };
        OnClickCallback negative = new OnClickCallback("app_upgrade_dlg_cancel_button", this.TAG) {
            @Override
            public void onClick() {
                super.onClick();
                updateDialog = null;
            }
        };

        if (isRequired) {
            updateDialog = oneButtonDialog(R.string.upgrade_dialog_title,
                    R.string.upgrade_dialog_required_body,
                    R.string.upgrade_dialog_required_confirm,
                    positive);
        } else{
            updateDialog = twoButtonDialog(R.string.upgrade_dialog_title,
                    R.string.upgrade_dialog_recommended_body,
                    R.string.upgrade_dialog_recommended_confirm, positive,
                    R.string.cancel, negative);
        }

        BaseActivity.vibrate(1000L);
    }

    /**
     * A driver starts the beacon ride at once, and removing the ride-update listener and scheduled
     * rechecks stops them from switching screens meanwhile. A null driver opens the list of the
     * last nearby drivers.
     */
    @Override
    public void onPayWithFlywheel(Ride.Driver driver) {
        if (driver != null) {
            requestRideTapped = true;
            removePendingScheduledRidesChecks();
            ActivityController.removeListener(this);
            payController.tapRequestRide(driver, null);
        } else {
            PayWithFlywheelActivity.create(this, lastNearestDrivers);
        }
    }

    /**
     * Removes any previous dialog with the same tag in the same transaction and adds the change to
     * the back stack, so Back closes the dialog.
     */
    private void showPWFDialog(NearestDriverResult result, boolean isOnlyDriver) {
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            final String tag = "pay_with_flywheel_dialog";
            Fragment prev = fm.findFragmentByTag(tag);
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            // Create and show the dialog.
            DialogFragment newFragment =
                    PayWithFlywheelDialogFragment.newInstance(result, isOnlyDriver);
            newFragment.show(ft, tag);
        } catch (Exception e) {
            LogService.d(TAG, "error while displaying pay with flywheel dialog");
        }
    }

    /**
     * On success it looks up the nearest driver around currentPinLatLng, and
     * searchPwfDriverListener takes it from there. Without a pin position, or on failure, the wait
     * dialog closes with a toast.
     */
    private void pwfBroadcastDone(boolean success) {
        if (success) {
            track("ride_request_pwf_scan_result");
            if (currentPinLatLng != null) {
                Nearest.getInstance().getNearestDriver(currentPinLatLng.latitude, currentPinLatLng.longitude, flywheelService.getPassengerID(), searchPwfDriverListener);
            } else {
                hidePleaseWait();
                Toast.makeText(this, "Please try again after location is available", Toast.LENGTH_SHORT).show();
            }
        } else {
            hidePleaseWait();
            trackError("ride_request_pwf_scan_result");
            Toast.makeText(this, "There was a problem while finding drivers", Toast.LENGTH_SHORT).show();
        }
    }

    private void registerBeaconBroadcastReceiver() {
        beaconBroadcastReceiver = new BeaconBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter("com.rensato.intent.action.BEACON_ADVERTISE_RESPONSE");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered as not exported, so only broadcasts from this app are delivered.
        ContextCompat.registerReceiver(this, beaconBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Every change clears the cached estimate and hides the estimates and route at once. When both
     * places are set, the camera fits them and new estimates are requested; the answer refills the
     * cache through etaDlaListener.
     */
    private void setPickupInfo(Place pickupInfo) {
        this.pickupInfo = pickupInfo;
        mCachedFareEta = null;
        updateDlaETA();

        if (this.pickupInfo != null) {
            mapMarkers.pickupLocationMarker.setPosition(this.pickupInfo.getLatLng());
            mapMarkers.pickupLocationMarker.setVisible(true);
            if (this.dropoffInfo != null) {
                autoZoom.zoomToPickupDropoff(this.pickupInfo.getLatLng(), this.dropoffInfo.getLatLng());
                refreshEstimates();
            }
        } else {
            mapMarkers.pickupLocationMarker.setVisible(false);
        }
    }

    /**
     * Same pattern as setPickupInfo; a null place also blanks the drop-off text.
     */
    private void setDropoffInfo(Place dropoffInfo) {
        LogService.d(TAG, "setDropoffInfo:" + dropoffInfo);
        this.dropoffInfo = dropoffInfo;
        mCachedFareEta = null;
        updateDlaETA();

        if (this.dropoffInfo != null) {
            mapMarkers.dropoffLocationMarker.setPosition(this.dropoffInfo.getLatLng());
            mapMarkers.dropoffLocationMarker.setVisible(true);
            if (pickupInfo != null) {
                autoZoom.zoomToPickupDropoff(this.dropoffInfo.getLatLng(), pickupInfo.getLatLng());
                refreshEstimates();
            }
        }  else{
            mapMarkers.dropoffLocationMarker.setVisible(false);
            mapView.pinOverlay.setDlaAddress("");
        }
    }

    /**
     * Renders saved-place markers. prepare inflates the two layouts once, and choose reuses them,
     * rendering the label into a new bitmap for each marker.
     */
    private class SavedPlaceMarkerOptionsChooser extends MarkerOptionsChooser {
        public ViewGroup layoutCluster;
        public ViewGroup layoutSingle;
        public TextView labelCluster;
        public TextView labelSingle;

        public void prepare() {
            layoutCluster = (ViewGroup) LayoutInflater.from(PickupLocationActivity.this).inflate(R.layout.pla_place_icon_cluster, null);
            labelCluster = (TextView) layoutCluster.findViewById(R.id.text);

            layoutSingle = (ViewGroup) LayoutInflater.from(PickupLocationActivity.this).inflate(R.layout.pla_place_icon, null);
            labelSingle = (TextView) layoutSingle.findViewById(R.id.text);
        }

        @Override public void choose(MarkerOptions markerOptions, ClusterPoint clusterPoint) {
            markerOptions.anchor(.5f,.25f);
            if (clusterPoint.size() > 1) {
                labelCluster.setText("" + clusterPoint.size());
                markerOptions.icon (BitmapDescriptorFactory.fromBitmap(mapMarkerIconFactory.makeIcon(layoutCluster)));
            } else {
                Place info = (Place)clusterPoint.getPointAtOffset (0).getTag();
                // Tracked each time a single-place marker is rendered, which can happen again
                // whenever clustering recomputes.
                track("ride_request_saved_place_selected", "address", info.getDisplayLine1());
                labelSingle.setText(info.getDisplayLine1());
                markerOptions.icon (BitmapDescriptorFactory.fromBitmap(mapMarkerIconFactory.makeIcon(layoutSingle)));
            }
        }

    }

    /**
     * Requests estimates only with a best service area, both places set and estimation enabled.
     * The experience fee is sent only for an experience vehicle type with an available experience;
     * otherwise it is 0.
     */
    private void refreshEstimates() {
        ApplicationContext.ServiceAvailability sa = App.applicationContext.getBestSA();
        if (sa!=null && pickupInfo!=null && dropoffInfo!=null && App.applicationContext.isFareEstimationEnabled()) {
            int experienceFee = 0;
            if (mVehicleType != null && mVehicleType.isExperience()) {
                ApplicationContext.Experience exp = App.applicationContext.getAvailableExperience();
                if (exp != null) {
                    experienceFee = exp.experience_fee;
                }
            }
            ETAProvider.getInstance().getEtaAndFare(pickupInfo.lat, pickupInfo.lng, dropoffInfo.lat, dropoffInfo.lng, sa.id, experienceFee, etaDlaListener);
        }
    }

    /**
     * Shown only to fully logged-in passengers whose consent flag is false, using the same
     * remove-and-replace transaction as showPWFDialog. Errors are only logged.
     */
    private void showA2PDialog() {
        try {
            if (!isServiceFullyLoggedIn()) {
                return;
            }

            final String tag = "a2p_consent_dialog";
            Passenger passenger = flywheelService.getPassenger();
            if (!passenger.twillio_consent_accepted) {
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment prev = fm.findFragmentByTag(tag);
                if (prev != null) {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);

                // Create and show the dialog.
                DialogFragment newFragment = A2pConsentDialogFragment.newInstance(passenger.id);
                newFragment.show(ft, tag);
            }
        } catch (Exception e) {
            LogService.d(TAG, "error while displaying a2p consent dialog");
        }
    }

    public class BeaconBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as a failed broadcast.
            final boolean success = intent.getBooleanExtra("ADVERTISE_SUCCESS",
                    false);
            pwfBroadcastDone(success);
        }
    }

    /**
     * Holds the loaded experience icon. A finished load redraws the cabs from the last search, and
     * a cleared load drops the bitmap so the taxi icon is used again.
     */
    private class ExperienceVehicleIconTarget extends CustomTarget<Bitmap> {
        private Bitmap cacheBitmap;

        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            cacheBitmap = resource;
            updateCabsOnMap(recentCabsSearch);
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {
            cacheBitmap = null;
        }

        public Bitmap getCacheBitmap() {
            return cacheBitmap;
        }
    }

}
