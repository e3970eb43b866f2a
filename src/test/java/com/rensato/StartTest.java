package com.rensato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.alrolix.FlywheelService;
import com.rensato.activity.HailInProgressActivity;
import com.rensato.activity.NoShowActivity;
import com.rensato.activity.PaymentSuccessfulActivity;
import com.rensato.activity.PickupLocationActivity;
import com.rensato.activity.SplashActivity;
import com.rensato.activity.TripInProgressActivity;
import com.rensato.impl.Account;
import com.rensato.impl.App;
import com.rensato.impl.BuildConfig;
import com.rensato.passenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {
    /** J1: the splash checks run to their end and leave a first-time user on the login/sign-up landing. */
    @Test
    public void firstTimeUserEndsOnTheLoginSignupLanding() throws Exception {
        SplashActivity splash = launch();
        await(() -> App.applicationContext.service_availabilities != null);
        StubServer.Req context = server.lastRequest("GET", "application_context");
        assertEquals(String.valueOf(LAT), context.query.get("latitude"));
        assertEquals(500, App.applicationContext.hailing_distance);
        assertTrue(BuildConfig.FEATURE_PAY_WITH_FLYWHEEL_BLE); // all three Bluetooth permissions granted
        assertNull(server.lastRequest("POST", "mobile_devices")); // no FCM token here: startup went on without it
        assertNull(server.lastRequest("POST", "login"));
        assertNotNull(splash.findViewById(R.id.experience_splash));
    }

    /** J1: a user who refuses Bluetooth still gets in; only paying in the cab by Bluetooth stays off. */
    @Test
    public void bluetoothRefusedStartupGoesOnWithoutBle() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE);
        launch();
        await(() -> App.applicationContext.service_availabilities != null);
        assertFalse(BuildConfig.FEATURE_PAY_WITH_FLYWHEEL_BLE);
    }

    /** J1 + J2: stored credentials log in on start and the user ends on the map. */
    @Test
    public void storedUserLogsInAndEndsOnTheMap() throws Exception {
        storedUser("rider@example.com", "secret1");
        launch();
        PickupLocationActivity map = next(PickupLocationActivity.class);
        assertEquals("rider@example.com", server.lastRequest("POST", "login").body.get("email").getAsString());
        assertNotNull(server.lastRequest("GET", "rides")); // recoverState asked for a current ride
        assertNotNull(map);
    }

    /** J2: an expired session answers 401; the app logs in again and resends the request once. */
    @Test
    public void expiredSessionLogsInAgainAndResends() throws Exception {
        String id = storedUser("rider@example.com", "secret1");
        launch();
        PickupLocationActivity map = next(PickupLocationActivity.class);
        await(() -> count("GET", "passengers/" + id) > 0);
        String oldToken = server.lastRequest("GET", "passengers/" + id).query.get("auth_token");
        server.expireSessions();
        int logins = count("POST", "login"), gets = count("GET", "passengers/" + id);

        home(map); // the user switches to another app and back: the map's onResume asks for the passenger again: 401
        backTo(map);
        // each refused request is sent once more, with the token of a new login
        await(() -> {
            List<String> tokens = server.requests().stream().filter(r -> r.path.equals("passengers/" + id))
                    .skip(gets).map(r -> r.query.get("auth_token")).collect(Collectors.toList());
            long stale = tokens.stream().filter(oldToken::equals).count();
            return stale > 0 && tokens.size() == 2 * stale;
        });
        assertTrue(count("POST", "login") > logins);
        assertTrue(FlywheelService.getInstance().isFullyLoggedIn());
    }

    /** J2: a login the server refuses (403) logs out: the stored credentials are wiped. */
    @Test
    public void refusedLoginLogsOut() throws Exception {
        storedUser("rider@example.com", "secret1");
        Account.getInstance().setPassword("changed-elsewhere");
        Account.getInstance().save();
        launch();
        next(PickupLocationActivity.class);
        assertFalse(Account.getInstance().hasCredentials());
        assertFalse(FlywheelService.getInstance().isLoggedIn());
    }

    /** J3: a ride open on the server is picked up at start and each status the polling sees shows its screen. */
    @Test
    public void rideStatusesShowTheirScreensAsPollingPicksThemUp() throws Exception {
        String ride = openRide();
        launch();
        next(PickupLocationActivity.class);
        next(HailInProgressActivity.class);

        server.accept(ride);
        server.arrive(ride);
        server.startTrip(ride);
        TripInProgressActivity trip = nextAfterPoll(TripInProgressActivity.class);
        assertEquals(ride, trip.getIntent().getStringExtra("rideID"));

        server.endTrip(ride);
        nextAfterPoll(PaymentSuccessfulActivity.class);

        server.completePayment(ride);
        int polls = count("GET", "rides/" + ride);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(() -> count("GET", "rides/" + ride) == polls + 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Thread.sleep(300);
        assertEquals(polls + 1, count("GET", "rides/" + ride)); // completed: polling stopped
    }

    /** J3: a passenger no-show fetches the penalty and shows the no-show screen. */
    @Test
    public void passengerNoShowShowsThePenalty() throws Exception {
        String ride = openRide();
        launch();
        next(PickupLocationActivity.class);
        next(HailInProgressActivity.class);
        server.accept(ride);
        server.passengerNoShow(ride);
        NoShowActivity noShow = nextAfterPoll(NoShowActivity.class);
        assertNotNull(server.lastRequest("GET", "rides/" + ride + "/penalty"));
        assertEquals(ride, noShow.getIntent().getStringExtra("rideID"));
    }

    // ---------------------------------------------------------------------------------------------

    /** A stored user whose ride (asked for before the app was last closed) is open on the server. */
    private String openRide() throws Exception {
        storedRider();
        return rideRequestedElsewhere(server, "rider@example.com", "secret1", null);
    }

    private <T extends Activity> T nextAfterPoll(Class<T> type) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return next(type);
    }

    private int count(String method, String path) {
        return (int) server.requests().stream().filter(r -> r.method.equals(method) && r.path.equals(path)).count();
    }
}
