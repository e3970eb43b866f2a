package com.rensato.impl;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.rensato.activity.PhoneCallPermissionActivity;
import com.rensato.activity.SplashActivity;
import com.rensato.activity.WebActivity;
import com.rensato.models.ApplicationContext;
import com.rensato.passenger.R;

import java.util.HashSet;
import java.util.Set;

public class App extends Application {
    private static final String TAG = "App";

    /** Server configuration; defaults until Splash fetches it. */
    public static ApplicationContext applicationContext = new ApplicationContext();

    private static App context;
    /** Null after shutdownServices until a screen comes up again; FCM then relaunches the app. */
    private static App instance;
    private static final Gson gson = new Gson();
    private static Set<Activity> visibleActivities = new HashSet<>();

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        instance = this;

        BuildConfig.isDebuggable = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        BuildConfig.LOGGING = BuildConfig.isDebuggable;
        try {
            BuildConfig.VERSION = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogService.e(TAG, "no package info", e);
        }

        Iconify.with(new FontAwesomeModule());

        FirebaseApp.initializeApp(this);
        // Tests never report; Account is left untouched so tests can set its preferences first.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(
                !BuildConfig.testMode && Account.getInstance().isCrashlyticsEnabled());

        initializeFacebook();

        // Both bind a Handler to the thread that creates them; FCM later uses them from a worker
        // thread, so they are created here on the main thread.
        SessionService.getInstance();
        try {
            Class.forName(Notifications.class.getName());
        } catch (ClassNotFoundException e) {
            LogService.e(TAG, "Notifications not loaded", e);
        }

        // Manifest receivers no longer get this broadcast.
        registerReceiver(new ConnectivityChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static App getInstance() {
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    public static Gson getGson() {
        return gson;
    }

    public void initializeFacebook() {
        FacebookSdk.setApplicationId(getString(R.string.facebook_app_id));
        FacebookSdk.sdkInitialize(this);
    }

    /**
     * The user leaves the app from the home screen: stop location and analytics work.
     */
    public void shutdownServices() {
        LogService.d(TAG, "shutdownServices");
        LocationService.getInstance().removeAllListeners();
        LocationService.getInstance().stopLocationUpdates();
        AnalyticsService.destroy();
        instance = null;
    }

    /**
     * Starts the app from a push message when it is not running.
     */
    public static void launch(Context c) {
        Intent intent = new Intent(c, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(intent);
    }

    // Screens report onStart and onResume, and a finishing screen may report its end twice.
    public static void activityForegrounded(Activity activity) {
        instance = context;
        visibleActivities.add(activity);
    }

    public static void activityBackgrounded(Activity activity) {
        visibleActivities.remove(activity);
    }

    public static void activityDestroyed(Activity activity) {
        visibleActivities.remove(activity);
    }

    public static boolean isActivityVisible() {
        return !visibleActivities.isEmpty();
    }

    public static void showToast(int stringRes, int duration) {
        Toast.makeText(context, stringRes, duration).show();
    }

    public static void showToast(String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public static void showToast(String text) {
        showToast(text, Toast.LENGTH_LONG);
    }

    public static void openEmbeddedBrowser(Context c, String url, String title) {
        WebActivity.create(c, url, title);
    }

    public static void openEmbeddedBrowser(String url, String title) {
        WebActivity.create(context, url, title);
    }

    /**
     * Opens the dialer with the number filled in.
     */
    public static void makePhoneCall(String tel) {
        makePhoneCall(tel, false);
    }

    /**
     * @param direct call at once (asking for the CALL_PHONE permission first if needed) instead
     *               of opening the dialer
     */
    public static void makePhoneCall(String tel, boolean direct) {
        if (direct) {
            PhoneCallPermissionActivity.create(context, tel);
        } else {
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void openApplicationDetailsSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }

    /**
     * Shows the home screen, leaving the app's task as it is.
     */
    public static void moveToBackground() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void showMarketDetails(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
