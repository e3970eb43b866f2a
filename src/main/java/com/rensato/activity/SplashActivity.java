/*
 * Runs the app's startup sequence as a chain of checks, where each step either calls the next one
 * or stops behind a dialog whose button or a later result resumes the chain. Location, then
 * Bluetooth, then notification permissions are requested in that order, and finishPermissionsCheck
 * binds the session service. serviceConnected then runs Google Play services, airplane mode, FCM
 * token, GPS provider and first-location checks. It fetches the server application context and
 * ends in launchApp, which hands over to SessionService. The stopLocationUpdates flag is shared by
 * these paths and decides whether onStop shuts location updates down.
 */
package com.rensato.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.rensato.OnClickCallback;
import com.rensato.UI;
import com.rensato.hootex.HootexRequest;
import com.rensato.impl.Account;
import com.rensato.impl.App;
import com.rensato.impl.BuildConfig;
import com.rensato.impl.LocationService;
import com.rensato.impl.LogService;
import com.rensato.impl.Notifications;
import com.rensato.impl.SessionService;
import com.rensato.models.ApplicationContext;
import com.rensato.models.Ride;
import com.rensato.net.Applications;
import com.rensato.net.MobileDevices;
import com.rensato.passenger.R;
import com.rensato.utils.CancelableRunnable;
import com.rensato.utils.Network;
import com.rensato.utils.glide_lottie.LottieAwareTarget;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class SplashActivity extends BaseActivity
{
    /**
     * Milliseconds waitForGPSLocation waits for a first fix before moving on without one; after
     * 15000 ms the timeout runnable continues the chain anyway.
     */
    private static final int GPS_TIMEOUT = 15000;

    /**
     * Created in onCreate on the main thread, so posted work runs on the UI thread; it carries
     * both the GPS timeout and the delayed experience-splash launch, which onDestroy clears
     * together.
     */
    private Handler handler;
    /**
     * Starts true so leaving the splash stops location updates; it is set false once control is
     * handed to the session (launchApp for returning users, or a login, sign-up or payment
     * result), so updates keep running for the next screen.
     */
    private boolean stopLocationUpdates = true;
    /**
     * Fixed once in onCreate from whether credentials exist; it picks the layout and makes
     * launchApp do nothing, leaving first-time users to the login and sign-up buttons.
     */
    private boolean firstTimeUser;
    /**
     * Kept in a field so the timeout runnable can unregister the same listener that
     * waitForGPSLocation added.
     */
    private LocationService.LocationChangeListener locationChangeListener;

    // -------------------------------------------------------------------------
    // Overrides

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Read only here; launchApp re-checks credentials separately, because they can differ by
        // the time the chain finishes.
        firstTimeUser = !Account.getInstance().hasCredentials();
        if (firstTimeUser)
        {
            setContentView(R.layout.graphics_login_signup);
        }
        else
        {
            setContentView(R.layout.splash);
        }
        handler = new Handler();

        // Posting to the decor view delays the first permission request until the window is
        // attached and laid out, rather than firing it inside onCreate.
        getWindow().getDecorView().post(() -> checkLocationPermissions());
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // When the flag is false, the session has taken over and needs updates to keep running
        // past this activity.
        if (stopLocationUpdates)
        {
            LocationService.getInstance().removeAllListeners();
            LocationService.getInstance().stopLocationUpdates();
        }
    }

    @Override
    public void onRestart()
    {
        super.onRestart();

        // Updates stopped in onStop are started again when the splash comes back into view.
        if (stopLocationUpdates)
        {
            LocationService.getInstance().startLocationUpdates();
        }
    }

    @Override
    public void serviceConnected()
    {
        // Reached after finishPermissionsCheck has called bindService; from here the device checks
        // run in order, beginning with checkGooglePlayService.
        LogService.d(TAG, "serviceConnected");

        // At this point we finished with services initialization,
        // and start to check if everything is ok
        LocationService.getInstance().startLocationUpdates();

        // Clear all notifications
        NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted, so the app starts with an empty tray.
        nm.cancelAll();

        // Start getting network coverage quality information
        HootexRequest.addNetworkCoverageListener(networkCoverageListener);

        // Clear the temporary notifications data
        Notifications.clearNotification();

        // The next step
        checkGooglePlayService();
    }

    @Override
    public void onDestroy()
    {
        // Disconnect from session service
        unbindService();
        // Unregisters the coverage listener added in serviceConnected, so a late poor-coverage
        // report cannot open a retry dialog on a destroyed activity.
        HootexRequest.removeNetworkCoverageListener(networkCoverageListener);

        if (handler != null)
        {
            // A null token removes every pending callback on this handler, covering both the GPS
            // timeout and the 2000 ms delayed launchApp.
            handler.removeCallbacksAndMessages(null);
        }

        super.onDestroy();
    }

    // -------------------------------------------------------------------------
    // Check permissions

    private void checkLocationPermissions()
    {
        final String[] permissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
        // The result arrives in onRequestPermissionsResult, where both location permissions must
        // be granted before the chain moves on to Bluetooth.
        ActivityCompat.requestPermissions(this, permissions, R.id.LOCATION_PERMISSIONS_REQUEST);
    }

    private void checkBluetoothPermissions()
    {
        String[] permissions = null;
        // The three Bluetooth runtime permissions exist only from Android 12 (S); on older
        // versions permissions stays null and the request is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            /*
             * Add bluetooth permissions:
             * - BLUETOOTH_CONNECT
             * - BLUETOOTH_SCAN
             * - BLUETOOTH_ADVERTISE
             */
            permissions = new String[] { Manifest.permission.BLUETOOTH_CONNECT,
                                         Manifest.permission.BLUETOOTH_SCAN,
                                         Manifest.permission.BLUETOOTH_ADVERTISE };
        }

        if (permissions != null)
        {
            ActivityCompat.requestPermissions(this, permissions, R.id.BLUETOOTH_PERMISSIONS_REQUEST);
        }
        else
        {
            // With nothing to request, the chain goes straight to the next step so it never stalls
            // on older devices.
            checkNotificationsPermissions();
        }
    }

    private void checkNotificationsPermissions()
    {
        String[] permissions = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so
            // Android 12 devices also reach finishPermissionsCheck directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                /*
                 * Add notifications permissions:
                 * - POST_NOTIFICATIONS
                 */
                permissions = new String[] { Manifest.permission.POST_NOTIFICATIONS };
            }
        }

        if (permissions != null)
        {
            ActivityCompat.requestPermissions(this, permissions, R.id.NOTIFICATIONS_PERMISSIONS_REQUEST);
        }
        else
        {
            finishPermissionsCheck();
        }
    }

    private void finishPermissionsCheck()
    {
        // PERMISSION_GRANTED is 0, so the counter starts at zero and the feature is enabled when
        // it reaches 3.
        int granted = PackageManager.PERMISSION_GRANTED;
        String[] permissions = { };

        // Reset first so the flag reflects only this check and never keeps a value from an earlier
        // run.
        BuildConfig.FEATURE_PAY_WITH_FLYWHEEL_BLE = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            permissions = new String[]{ Manifest.permission.BLUETOOTH_CONNECT,
                                        Manifest.permission.BLUETOOTH_SCAN,
                                        Manifest.permission.BLUETOOTH_ADVERTISE };
        }
        else
        {
            // Before Android 12 no Bluetooth runtime permissions exist, so all three count as
            // granted and the loop below runs over an empty array; for example, on API 30 granted
            // is 3 and the feature is enabled.
            granted += 3;
        }

        for (String permission : permissions)
        {
            if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED)
            {
                granted++;
            }
        }

        // On Android 12+ all three must be granted: with CONNECT and SCAN granted but ADVERTISE
        // denied, granted is 2 and BLE payment stays off.
        if (granted == (PackageManager.PERMISSION_GRANTED + 3))
        {
            BuildConfig.FEATURE_PAY_WITH_FLYWHEEL_BLE = true;
        }

        // Binding is the last permission step whatever the Bluetooth outcome; a denied Bluetooth
        // permission only disables the feature and does not stop startup.
        bindService();
    }

    // -------------------------------------------------------------------------
    // Checks steps

    // Check if this device have enabled Airplane mode
    private void checkAirplaneMode()
    {
        LogService.d(TAG, "checkAirplaneMode");

        if (Network.isAirplaneModeOn())
        {
            // The chain stops here; returning from the airplane-mode settings screen re-runs this
            // check through onActivityResult.
            showAirplaneModeSettingsDialog();
            trackError("splash_check_airplane_mode");
        }
        else
        {
            track("splash_check_airplane_mode");

            checkGCMRegistration();
        }
    }

    // Check if this device have registered at Google Cloud Messaging,
    // in other case perform GCM registration
    private void checkGCMRegistration()
    {
        // Loaded before the asynchronous token fetch so the callback can compare the current token
        // with the one last sent to the server.
        final String sentToken = MobileDevices.loadSentToken();

        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>()
        {
            @Override
            public void onComplete(@NonNull Task<String> task)
            {
                if (task.isSuccessful())
                {
                    String currentToken = task.getResult();
                    // An empty saved token counts as never registered, so the device is posted to
                    // the server with the current token.
                    if(!TextUtils.isEmpty(sentToken) && currentToken.equals(sentToken))
                    {
                        LogService.d(TAG, "GCM already registered: " + currentToken);
                        BuildConfig.setGcmRegistrationID(currentToken);
                    }
                    else
                    {
                        trackError("splash_check_gcm_registration");
                        BuildConfig.setGcmRegistrationID(currentToken);
                        MobileDevices.getInstance().postDevice(true, true, null);
                    }
                }
                else
                {
                    // A failed fetch only logs; startup does not block on messaging and still
                    // proceeds to checkGPS below.
                    LogService.d(TAG, "Fetching FCM registration token failed: " + task.getException());
                }

                track("splash_check_gcm_registration");

                // Move to the next step
                checkGPS();
            }
        });
    }

    // Check if this device GPS is enabled
    private void checkGPS()
    {
        LogService.d(TAG, "checkGPS");
        final LocationManager manager = (LocationManager)App.getContext().getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked; a device with network location alone still gets the
        // settings dialog, and onActivityResult re-runs checkGPS when the user returns.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            trackError("splash_check_gps");
            showGPSSettingsDialog();
        }
        else
        {
            this.track("splash_check_gps");
            waitForGPSLocation();
        }
    }

    // Check if this device have valid GPS location
    private void waitForGPSLocation()
    {
        LogService.d(TAG, "waitForGPSLocation");

        // Start delay checker
        locationChangeListener = new LocationService.LocationChangeListener()
        {
            @Override
            public void makeUseOfNewLocation(Location location)
            {
                // A fix arrived before the timeout, so the runnable is cancelled and taken off the
                // handler queue to stop it from fetching the context a second time.
                GPSTimeoutRunnable.cancel();
                handler.removeCallbacks(GPSTimeoutRunnable);

                // Unregistered after the first fix, so later location updates do not call
                // getServerApplicationContext again.
                LocationService.getInstance().removeListener(this);
                getServerApplicationContext();
            }
        };

        // ready() is called before each posting, paired with the cancel() above, since this
        // runnable is posted again whenever checkGPS is re-run.
        GPSTimeoutRunnable.ready();

        LocationService.getInstance().addListener(locationChangeListener);
        // Whichever comes first, a location or the 15000 ms timeout, continues the chain; the
        // other is cancelled or unregistered.
        handler.postDelayed(GPSTimeoutRunnable, GPS_TIMEOUT);
    }


    // Get configuration for application context
    private void getServerApplicationContext()
    {
        LogService.d(TAG, "getServerApplicationContext");

        final Applications.Listener listener = new Applications.Listener()
        {
            @Override
            public void onApplicationsRequestError(int httpStatus, String errorMessage)
            {
                // Any HTTP or transport error shows the retry dialog, which restarts the chain
                // from checkGooglePlayService rather than repeating this request alone.
                trackError("splash_application_context_request", TAG, errorMessage);

                // Request for application context failed for some reason
                requestRetry();
            }

            @Override
            public void onApplicationsRequestDone(final ApplicationContext applicationContext)
            {
                track("splash_application_context_request");

                // The experience is read from App.applicationContext rather than from the
                // applicationContext argument of this callback.
                final ApplicationContext.Experience experience = App.applicationContext.getAvailableExperience();
                if (experience != null && !TextUtils.isEmpty(experience.splash_screen_url))
                {
                    final ImageView experienceSplashView = findViewById(R.id.experience_splash);

                    Glide.with(SplashActivity.this)
                            .load(experience.splash_screen_url)
                            .priority(Priority.HIGH)
                            .listener(new RequestListener<Drawable>()
                            {
                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
                                {
                                    // The view is shown only when the image is ready, so a failed
                                    // load never leaves an empty splash view visible.
                                    experienceSplashView.setVisibility(View.VISIBLE);
                                    SplashActivity.this.runOnUiThread(() -> {
                                        // Keeps the experience splash on screen for 2000 ms before
                                        // launching. Posted to the field handler, so onDestroy
                                        // removes this pending call.
                                        handler.postDelayed(() -> launchApp(), 2000);
                                    });
                                    // Returning false lets Glide go on to deliver the drawable to
                                    // the LottieAwareTarget; true would mean the listener had
                                    // handled it and the image would not be set.
                                    return false;
                                }

                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
                                {
                                    LogService.d(TAG, e.getMessage());
                                    // A failed splash image launches straight away, so a broken
                                    // experience URL never blocks startup.
                                    launchApp();
                                    return false;
                                }
                            }).into(new LottieAwareTarget(experienceSplashView));
                    // Returning here leaves launchApp to the Glide callbacks; without it the app
                    // would launch at once and again after the splash.
                    return;
                }

                launchApp();
            }
        };

        final Location l = LocationService.getInstance().getLastLocation();
        // With no last location the request uses latitude and longitude 0.0, 0.0, so the context
        // is fetched even when the GPS wait timed out without a fix.
        final double dLat = l == null ? 0.0 : l.getLatitude();
        final double dLng = l == null ? 0.0 : l.getLongitude();
        Applications.getInstance().getContext(dLat, dLng, listener, false);
    }

    // After all checks are successful, launch application
    private void launchApp()
    {
        // First-time users see the login/sign-up layout, so nothing is launched here; their flow
        // continues through onLoginButtonClick or onSignupButtonClick and onActivityResult.
        if(!firstTimeUser)
        {
            // Keep location updates running once the user enters the app
            stopLocationUpdates = false;

            if (!Account.getInstance().hasCredentials())
            {
                // Credentials were present in onCreate (firstTimeUser is false) but are gone now,
                // so the session starts with no user.
                SessionService.getInstance().launchAppWithoutUser();
            }
            else
            {
                final Ride ride = SessionService.getInstance().getRide();
                // With no cached ride the session recovers state; otherwise the current ride is
                // passed straight to the activity controller.
                if (ride == null)
                {
                    SessionService.getInstance().recoverState(true);
                }
                else
                {
                    SessionService.getInstance().getActivityController().rideUpdate(ride);
                }
            }
        }
    }

    // Check if Google Play Service is available for this device
    private void checkGooglePlayService()
    {
        LogService.d(TAG, "checkGooglePlayService");

        // Make Google Play Service sanity check
        final int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(App.getContext());
        // In testMode a missing or outdated Google Play services install is ignored and the chain
        // continues.
        if (status != ConnectionResult.SUCCESS && !BuildConfig.testMode)
        {
            final Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status, this, R.id.GOOGLE_PLAY_ERROR_DIALOG_REQUEST_CODE);
            if (errorDialog != null)
            {
                // Non-cancelable so the user cannot dismiss it and go on without Play services;
                // its result code makes onActivityResult finish the activity.
                errorDialog.setCancelable(false);
                errorDialog.show();
            }
            else
            {
                // Used when Play services can supply no error dialog for this status; the only
                // button closes the splash.
                final String infoMsg = getString(R.string.google_play_service_invalid);
                final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                alertDialogBuilder
                        .setTitle(R.string.information)
                        .setMessage(infoMsg);
                alertDialogBuilder
                        .setPositiveButton(R.string.ok,
                                new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id)
                                    {
                                        dialog.dismiss();
                                        finish();
                                    }
                                });
                alertDialogBuilder.setCancelable(false).create().show();
            }
        }
        else
        {
            // The next step
            checkAirplaneMode();
        }
    }

    // -------------------------------------------------------------------------
    // Callbacks and listeners

    private final HootexRequest.NetworkCoverageListener networkCoverageListener = new HootexRequest.NetworkCoverageListener()
    {
        @Override
        public void poorNetworkCoverage(boolean poorData)
        {
            // Network coverage quality data received
            if (poorData)
            {
                // Only a poor-coverage report acts; a good one is ignored, and the retry dialog
                // restarts the chain from checkGooglePlayService.
                requestRetry();
            }
        }
    };

    private CancelableRunnable GPSTimeoutRunnable = new CancelableRunnable()
    {
        @Override
        public void action()
        {
            // Reached only when no fix arrived within GPS_TIMEOUT; the chain continues with
            // whatever last location LocationService holds.
            track("splash_gps_waiting_delay");

            LocationService.getInstance().removeListener(locationChangeListener);

            getServerApplicationContext();
        }
    };

    // -------------------------------------------------------------------------
    // UI and dialogs

    private void showAirplaneModeSettingsDialog()
    {
        final OnClickCallback callback1 = new OnClickCallback("airplane_mode_dlg_settings_button", TAG)
        {
            @Override
            public void onClick()
            {
                super.onClick();
                try
                {
                    // The settings screen reports back to onActivityResult, which re-runs
                    // checkAirplaneMode.
                    startActivityForResult(new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS), R.id.AIRPLANE_MODE_SETTINGS_REQUEST_CODE);
                }
                catch (ActivityNotFoundException e)
                {
                    // Some devices have no airplane-mode settings screen; the toast asks the user
                    // to change it by hand and the activity closes after 3500 ms, enough time to
                    // read a long toast.
                    App.showToast(R.string.turn_off_airplane_mode_manual, Toast.LENGTH_LONG);
                    UI.invokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            finish();
                        }
                    }, 3500);
                }
            }
        };

        final OnClickCallback callback2 = new OnClickCallback("airplane_mode_dlg_quit_button", TAG)
        {
            @Override
            public void onClick()
            {
                super.onClick();
                finish();
            }
        };

        show2ButtonDialog(R.string.airplane_mode_title, R.string.airplane_mode_body,
                R.string.airplane_mode_settings, callback1, R.string.quit, callback2);
    }

    private void showGPSSettingsDialog()
    {
        final OnClickCallback callback1 = new OnClickCallback("gps_disabled_dlg_ok_button", TAG)
        {
            @Override
            public void onClick()
            {
                super.onClick();
                // The result code sends control back to checkGPS in onActivityResult, whatever the
                // user changed.
                startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), R.id.GPS_SETTINGS_REQUEST_CODE);
            }
        };

        final OnClickCallback callback2 = new OnClickCallback("gps_disabled_dlg_quit_button", TAG)
        {
            @Override
            public void onClick()
            {
                super.onClick();
                finish();
            }
        };

        show2ButtonDialog(R.string.gps_settings_dialog_title, R.string.gps_settings_dialog_message, R.string.gps_settings,
                callback1, R.string.quit, callback2);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The three request codes are tested separately, but a given callback matches only one of
        // them, so only one block runs.
        if (requestCode == R.id.LOCATION_PERMISSIONS_REQUEST)
        {
            // Make sure it is our request results are handling
            int granted = 0;
            for (int i = 0; i < permissions.length; i++)
            {
                final String permission = permissions[i];
                // Only an explicit denial stops the loop; at the first denied permission a dialog
                // is chosen and the method returns.
                if (grantResults[i] != PackageManager.PERMISSION_DENIED)
                {
                    granted++;
                }
                else
                {
                    // With no rationale to show after a denial, the system will not ask again, so
                    // the user can only open app settings or quit.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                    {
                        //user has checked the "Never Ask Again" checkbox, open the settings page
                        OnClickCallback callback1 = new OnClickCallback("permissions_dlg_settings_button", TAG)
                        {
                            @Override
                            public void onClick()
                            {
                                super.onClick();
                                App.openApplicationDetailsSettings(SplashActivity.this);
                                finish();
                            }
                        };

                        OnClickCallback callback2 = new OnClickCallback("permissions_dlg_quit_button", TAG)
                        {
                            @Override
                            public void onClick()
                            {
                                super.onClick();
                                finish();
                            }
                        };

                        show2ButtonDialog(R.string.permissions_required_title, R.string.permissions_required_body,
                                R.string.settings_title, callback1, R.string.quit, callback2);
                    }
                    else
                    {
                        //show the rationale dialog once again
                        OnClickCallback callback = new OnClickCallback("permissions_rationale_dlg_ok_button", TAG)
                        {
                            @Override
                            public void onClick()
                            {
                                super.onClick();
                                // Asking again restarts the location request; the chain does not
                                // go on without location.
                                checkLocationPermissions();
                            }
                        };
                        show1ButtonDialog(R.string.permissions_required_title, R.string.permissions_required_rationale_body_location,
                                R.string.ok, callback);
                    }
                    return;
                }
            }

            // An empty permissions array also gives 0 == 0 and continues to Bluetooth.
            if (granted == permissions.length)
            {
                // all permissions granted - continue the check
                checkBluetoothPermissions();
            }
        }

        if (requestCode == R.id.BLUETOOTH_PERMISSIONS_REQUEST)
        {
            // Make sure it is our request results are handling
            int granted = 0;
            for (int i = 0; i < permissions.length; i++)
            {
                final String permission = permissions[i];
                if (grantResults[i] != PackageManager.PERMISSION_DENIED)
                {
                    granted++;
                }
                else
                {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                    {
                        // We should still continue even if the user declined the permission
                        checkNotificationsPermissions();
                    }
                    else
                    {
                        //show the rationale dialog once again
                        OnClickCallback callback = new OnClickCallback("permissions_rationale_dlg_ok_button", TAG)
                        {
                            @Override
                            public void onClick()
                            {
                                super.onClick();
                                checkBluetoothPermissions();
                            }
                        };
                        show1ButtonDialog(R.string.permissions_required_title, R.string.permissions_required_rationale_body_bluetooth,
                                R.string.ok, callback);
                    }
                    return;
                }
            }

            // Reached only when no permission was denied; a denial has already chosen a next step
            // and returned above.
            if (granted == permissions.length)
            {
                // all permissions granted - continue the check
                checkNotificationsPermissions();
            }
        }

        if (requestCode == R.id.NOTIFICATIONS_PERMISSIONS_REQUEST)
        {
            // Make sure it is our request results are handling
            int granted = 0;
            for (int i = 0; i < permissions.length; i++)
            {
                final String permission = permissions[i];
                if (grantResults[i] != PackageManager.PERMISSION_DENIED)
                {
                    granted++;
                }
                else
                {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission))
                    {
                        // We should still continue even if the user declined the permission
                        finishPermissionsCheck();
                    }
                    else
                    {
                        //show the rationale dialog once again
                        OnClickCallback callback = new OnClickCallback("permissions_rationale_dlg_ok_button", TAG)
                        {
                            @Override
                            public void onClick()
                            {
                                super.onClick();
                                checkNotificationsPermissions();
                            }
                        };
                        show1ButtonDialog(R.string.permissions_required_title, R.string.permissions_required_rationale_body_notifications,
                                R.string.ok, callback);
                    }
                    return;
                }
            }

            if (granted == permissions.length)
            {
                // all permissions granted - continue the check
                finishPermissionsCheck();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // The settings and error-dialog codes are handled before resultCode is looked at, because
        // those screens do not report a meaningful result.
        if (requestCode == R.id.GOOGLE_PLAY_ERROR_DIALOG_REQUEST_CODE)
        {
            // Returning from the Play services resolution closes the splash instead of
            // re-checking.
            finish();
            return;
        }

        if (requestCode == R.id.AIRPLANE_MODE_SETTINGS_REQUEST_CODE)
        {
            checkAirplaneMode();
            return;
        }

        if (requestCode == R.id.GPS_SETTINGS_REQUEST_CODE)
        {
            checkGPS();
            return;
        }

        // Login, sign-up and payment results continue only on RESULT_OK, except that a cancelled
        // payment screen also continues, so skipping payment still restores the session.
        if (resultCode == RESULT_OK)
        {
            if (requestCode == R.id.LOGIN_REQUEST_CODE)
            {
                // Control passes to the session, so onStop must leave location updates running.
                stopLocationUpdates = false;

                SessionService.getInstance().rideRestoreNoRide();
                return;
            }

            if (requestCode == R.id.CREATE_ACCOUNT_REQUEST_CODE)
            {
                if (data != null){
                    data.getBooleanExtra("existing_user", false);
                }

                // At this point we have full user account and can continue service
                stopLocationUpdates = false;

                SessionService.getInstance().rideRestoreNoRide();
                return;
            }

            if (requestCode == R.id.ADD_PAYMENT_REQUEST_CODE)
            {
                stopLocationUpdates = false;

                SessionService.getInstance().rideRestoreNoRide();
                return;
            }
        }
        else if (resultCode == RESULT_CANCELED)
        {
            if (requestCode == R.id.ADD_PAYMENT_REQUEST_CODE)
            {
                stopLocationUpdates = false;

                SessionService.getInstance().rideRestoreNoRide();
                return;
            }
        }
    }

    // -------------------------------------------------------------------------
    // Miscellaneous

    private void requestRetry()
    {
        // Every retry, whether after a poor-coverage report or a failed context request, restarts
        // the full device check sequence from Google Play services.
        show1ButtonDialog(R.string.notifications_poor_network_title, R.string.notifications_poor_network_body, R.string.retry,
                new OnClickCallback("pure_network_dlg_retry_button", TAG)
        {
            @Override
            public void onClick()
            {
                super.onClick();
                checkGooglePlayService();
            }
        });
    }

    // called in response to onClick() in XML
    public void onLoginButtonClick(View v)
    {
        Intent intent = new Intent(this, LoginActivity.class);
        // The result returns through onActivityResult with LOGIN_REQUEST_CODE, which restores the
        // session once the login is done.
        startActivityForResult(intent, R.id.LOGIN_REQUEST_CODE);
    }

    // called in response to onClick() in XML
    public void onSignupButtonClick(View v)
    {
        Intent intent = new Intent(this, CreateAccountActivity.class);
        // The result returns with CREATE_ACCOUNT_REQUEST_CODE; on RESULT_OK the session continues
        // without a ride.
        startActivityForResult(intent, R.id.CREATE_ACCOUNT_REQUEST_CODE);
    }
}
