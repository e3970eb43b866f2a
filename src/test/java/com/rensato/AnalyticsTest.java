/*
 * Robolectric tests for crash reporting and analytics delivery. One runs a custom App subclass
 * that turns test mode off and stores crash reports as switched off before the normal startup,
 * then checks that Crashlytics collection stays disabled. The other takes the analytics endpoint
 * down, checks that a batch waits as a file under the cache directory's pendingevents folder, and
 * then that it is sent and removed once the endpoint answers again. The @After method resets the
 * analytics engine so that no test sees another's state.
 */
package com.rensato;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.rensato.activity.PickupLocationActivity;
import com.rensato.activity.SplashActivity;
import com.rensato.impl.Account;
import com.rensato.impl.AnalyticsService;
import com.rensato.impl.App;
import com.rensato.impl.BuildConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest extends AppTestBase {

    @After
    public void stopEngine() {
        // The engine is reached through static calls, so it is torn down after every test to keep
        // one test's state from reaching the next.
        AnalyticsService.destroy();
    }

    /** A debuggable build whose user switched crash reports off on the About screen starts again. */
    public static class CrashReportsOffApp extends App {
        @Override
        public void onCreate() {
            // Test mode is turned off before the app's own startup runs, so that startup takes the
            // non-test path.
            BuildConfig.testMode = false;
            // commit writes synchronously, so the setting is stored before super.onCreate reads
            // the account preferences.
            getSharedPreferences(Account.PREFS_FILE_NAME, MODE_PRIVATE).edit().putBoolean("crashlytics", false).commit();
            super.onCreate();
        }
    }

    @Test
    @Config(application = CrashReportsOffApp.class)
    public void crashReportsFollowTheAccountSetting() throws Exception {
        storedUser("rider@example.com", "secret1");
        launch();
        next(PickupLocationActivity.class);
        assertFalse(FirebaseCrashlytics.getInstance().isCrashlyticsCollectionEnabled());
    }

    @Test
    public void batchesReachTheEventsEndpointAndWaitOnDiskWhileItIsDown() throws Exception {
        BuildConfig.testMode = false; // test builds track nothing
        storedUser("rider@example.com", "secret1");
        server.analyticsDown(true);
        SplashActivity splash = launch();
        PickupLocationActivity map = next(PickupLocationActivity.class);
        File pending = new File(app.getCacheDir(), "pendingevents");
        // One file in the folder stands for one batch held back while the endpoint is down.
        await(() -> pending.list() != null && pending.list().length == 1);
        assertTrue(server.analyticsEvents().isEmpty());

        server.analyticsDown(false);
        home(splash, map);
        // The folder emptying shows that the stored batch was delivered and removed once the
        // endpoint was back.
        await(() -> pending.list().length == 0);
        // Each event is reduced to "event_type component" so the assertions can look for plain
        // strings.
        List<String> sent = server.analyticsEvents().stream()
                .map(e -> e.get("event_type").getAsString() + " " + e.get("component").getAsString())
                .collect(Collectors.toList());
        assertTrue(sent.toString(), sent.contains("first_launch Account"));
        assertTrue(sent.toString(), sent.contains("screen_state PickupLocationActivity"));
    }
}
