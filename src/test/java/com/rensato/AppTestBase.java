package com.rensato;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rensato.activity.CreateAccountActivity;
import com.rensato.activity.LoginActivity;
import com.rensato.activity.NewCreditsActivity;
import com.rensato.activity.PickupLocationActivity;
import com.rensato.activity.SettingsActivity;
import com.rensato.activity.SplashActivity;
import com.rensato.hootex.HootexRequest;
import com.rensato.impl.Account;
import com.rensato.impl.App;
import com.rensato.models.ApplicationContext;
import com.rensato.passenger.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import stubserver.StubServer;

/**
 * Starts the server stand-in, points the app at it and plays the host's part: permissions, a GPS fix,
 * Play services' answer. Screens started by the app are followed with {@link #next(Class)}.
 */
public abstract class AppTestBase {
    /** Union Square, inside the stand-in's service area. */
    protected static final double LAT = 37.7880, LNG = -122.4075;

    protected StubServer server;
    protected Application app;
    protected String passengerId;
    /** The launcher screen that launch() started. */
    protected ActivityController<SplashActivity> launcher;

    @Before
    public void startHost() throws Exception {
        server = StubServer.start(0);
        app = RuntimeEnvironment.getApplication();
        Account.getInstance().setServerURL(server.baseUrl());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_ADVERTISE,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CALL_PHONE);
        ShadowLocationManager lm = shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @After
    public void stopHost() throws Exception {
        server.stop();
        forgetAppState();
    }

    /**
     * Robolectric gives each test a new Application but keeps the app's classes loaded: drop the
     * singletons and static lists they hold, so the next test's App.onCreate starts afresh.
     */
    private void forgetAppState() throws Exception {
        Path root = Paths.get("target/classes");
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root.resolve("com"))) {
            files = walk.filter(f -> f.toString().endsWith(".class")).collect(Collectors.toList());
        }
        for (Path f : files) {
            String name = root.relativize(f).toString().replace('/', '.').replaceAll("\\.class$", "");
            if (!name.startsWith("com.rensato.") && !name.startsWith("com.alrolix.")) {
                continue;
            }
            Class<?> c = Class.forName(name, false, getClass().getClassLoader());
            for (Field field : c.getDeclaredFields()) {
                int m = field.getModifiers();
                if (!Modifier.isStatic(m) || Modifier.isFinal(m) || field.getType().isPrimitive()
                        || (c == HootexRequest.class && field.getName().equals("successfulCodes"))) {
                    continue; // (a constant list, filled once when the class loads)
                }
                field.setAccessible(true);
                Object value = field.get(null);
                if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                } else if (field.getType() == c) {
                    field.set(null, null);
                }
            }
        }
        App.applicationContext = new ApplicationContext();
        HootexRequest.setElroyHootForTesting(null);
        NewCreditsActivity.isRunning = false; // set in onStart; a notice left open by the test never stopped
        PickupLocationActivity.hideAlertsUntilMapIsMoved = false; // set once a ride is requested
    }

    private double fixLat = LAT, fixLng = LNG;

    /** A GPS fix from the location provider; the provider repeats it while a test waits. */
    protected void fix(double lat, double lng) {
        fixLat = lat;
        fixLng = lng;
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(10);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(l);
        idle();
    }

    /** Stored credentials of a passenger the server knows. */
    protected String storedUser(String email, String password) {
        String id = server.addPassenger(email, password, "Robin", "4155550100");
        Account.getInstance().setUsername(email);
        Account.getInstance().setPassword(password);
        Account.getInstance().save();
        return id;
    }

    /** A stored user with a card; returns the card's token. */
    protected String storedRider() {
        passengerId = storedUser("rider@example.com", "secret1");
        return server.addCard(passengerId, "4242", "visa");
    }

    /** The launcher, started as Android does. */
    protected SplashActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, SplashActivity.class);
        launcher = Robolectric.buildActivity(SplashActivity.class, intent).setup();
        SplashActivity splash = launcher.get();
        idle();
        grantRequestedPermissions(splash);
        fix(LAT, LNG);
        return splash;
    }

    /** Answers each permission request the activity makes with the user's choice: the host's grants (all, unless a test denies some). */
    protected void grantRequestedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest answered = null;
        ShadowActivity.PermissionsRequest request;
        while ((request = shadowOf(activity).getLastRequestedPermission()) != null && request != answered) {
            // The system's dispatch ends the pending request before it reports the results.
            ReflectionHelpers.setField(Activity.class, activity, "mHasCurrentPermissionsRequest", false);
            int[] results = new int[request.requestedPermissions.length];
            for (int i = 0; i < results.length; i++) {
                results[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
            }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
            answered = request;
            idle();
        }
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (HTTP answers arrive from worker threads) until the condition holds. */
    protected void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        for (int tick = 1; !condition.call(); tick++) {
            if (tick % 25 == 0) {
                fix(fixLat, fixLng);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
            idle();
        }
    }

    /** Waits for the app to start an activity of the given class, without bringing it up. */
    protected Intent started(Class<?> type) throws Exception {
        final Intent[] found = new Intent[1];
        await(() -> {
            Intent i;
            while ((i = shadowOf(app).getNextStartedActivity()) != null) {
                if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Waits for the app to start an activity of the given class and brings it up. */
    protected <T extends Activity> T next(Class<T> type) throws Exception {
        ActivityController<T> c = Robolectric.buildActivity(type, started(type)).setup();
        idle();
        return c.get();
    }

    /** A user's tap on the view with that id. */
    protected void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Hands the finished screen's result back to the screen that started it for a result. */
    protected void deliverResult(Activity caller, Activity finished) {
        ShadowActivity callee = shadowOf(finished);
        shadowOf(caller).receiveResult(finished.getIntent(), callee.getResultCode(), callee.getResultIntent());
        idle();
    }

    /** The user goes to the home screen: the screens are paused and stopped. */
    protected void home(Activity... screens) {
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        for (Activity screen : screens) {
            host.callActivityOnPause(screen);
            host.callActivityOnStop(screen);
        }
        idle();
    }

    /** Like await, with the clock running on a second a tick (polls, timers, delayed stops). */
    protected void awaitRunning(Callable<Boolean> condition) throws Exception {
        awaitRunning(Duration.ofSeconds(1), condition);
    }

    /** Like await, with the clock running on by step a tick. */
    protected void awaitRunning(Duration step, Callable<Boolean> condition) throws Exception {
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(step);
            return condition.call();
        });
    }

    /** The screen comes back to the front once the one it started has closed (or the user returns to the app). */
    protected void backTo(Activity activity) {
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnRestart(activity);
        host.callActivityOnStart(activity);
        host.callActivityOnResume(activity);
        idle();
    }

    /** Settings, opened from the map's gear icon. */
    protected SettingsActivity openSettings(PickupLocationActivity map) throws Exception {
        tap(map, R.id.window_title_settings_icon);
        return next(SettingsActivity.class);
    }

    /** Runs the service the app asked Android to start. */
    protected <T extends Service> ServiceController<T> startService(Class<T> type) {
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
            assertNotNull("no " + type.getSimpleName() + " started", started);
        } while (started.getComponent() == null || !type.getName().equals(started.getComponent().getClassName()));
        ServiceController<T> service = Robolectric.buildService(type, started).create().startCommand(0, 1);
        idle();
        return service;
    }

    /** The user fills in the login form and taps Log in. */
    protected void logIn(LoginActivity screen, String email, String password) {
        type(screen, R.id.login_username_field, email);
        type(screen, R.id.login_password_field, password);
        tap(screen, R.id.login_login_button);
    }

    /** The user fills in the sign-up form, agrees to texts and taps Create. */
    protected void signUp(CreateAccountActivity screen, String email, String password, String name, String phone) {
        type(screen, R.id.create_account_email_field, email);
        type(screen, R.id.create_account_password_field, password);
        type(screen, R.id.create_account_first_name_field, name);
        type(screen, R.id.create_account_phone_number_field, phone);
        tap(screen, R.id.checkBoxA2P);
        tap(screen, R.id.create_account_create_button);
    }

    /** The user types text into the field with that id. */
    protected static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** "1" for each shown view, "0" for each hidden one. */
    protected static String shown(Activity activity, int... ids) {
        StringBuilder s = new StringBuilder();
        for (int id : ids) s.append(activity.findViewById(id).getVisibility() == View.VISIBLE ? "1" : "0");
        return s.toString();
    }

    /** Each payment-settings row as the user reads it: its text, then the right-hand label if any. */
    protected static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            TextView right = v.findViewById(R.id.list_view_item_right_text);
            rows.add(((TextView) v.findViewById(R.id.list_view_item_text)).getText()
                    + (right.getVisibility() == View.VISIBLE ? " " + right.getText() : ""));
        }
        return rows;
    }

    /** The topmost open dialog that shows a view with that id, or null. */
    protected static Dialog openDialog(int viewId) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            View v = shown.get(i).findViewById(viewId);
            if (shown.get(i).isShowing() && v != null && v.getVisibility() == View.VISIBLE) {
                return shown.get(i);
            }
        }
        return null;
    }

    /** The text of that view (R.id.alert_dialog_title etc.) on the topmost open dialog that shows it, or null. */
    protected static String dialogText(int viewId) {
        Dialog d = openDialog(viewId);
        return d == null ? null : ((TextView) d.findViewById(viewId)).getText().toString();
    }

    /** Taps the button with that id (R.id.alert_dialog_positive_button etc.) on the topmost open dialog that shows it. */
    protected static void pressDialog(int buttonId) {
        Dialog d = openDialog(buttonId);
        if (d == null) {
            throw new AssertionError("no open dialog with that button");
        }
        d.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether an open dialog has that title. */
    protected static boolean dialogShowing(String title) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            TextView t = d.findViewById(R.id.alert_dialog_title);
            if (d.isShowing() && t != null && title.contentEquals(t.getText())) {
                return true;
            }
        }
        return false;
    }

    /** The passenger asks for a ride now at LAT, LNG from outside the app (as the app posts it, with that card if given): its id. */
    protected static String rideRequestedElsewhere(StubServer server, String email, String password, String cardToken) throws Exception {
        JsonObject login = new JsonObject();
        login.addProperty("email", email);
        login.addProperty("password", password);
        JsonObject pickup = new JsonObject();
        pickup.addProperty("latitude", LAT);
        pickup.addProperty("longitude", LNG);
        JsonObject ride = new JsonObject();
        ride.addProperty("auth_token", post(server, "login", login).get("auth_token").getAsString());
        if (cardToken != null) {
            JsonObject card = new JsonObject();
            card.addProperty("token", cardToken);
            ride.add("payment_instrument", card);
        }
        ride.add("pick_up_location", pickup);
        return post(server, "rides", ride).get("id").getAsString();
    }

    private static JsonObject post(StubServer server, String path, JsonObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }
}
