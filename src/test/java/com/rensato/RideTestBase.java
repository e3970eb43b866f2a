package com.rensato;

import com.rensato.activity.HailInProgressActivity;
import com.rensato.activity.PickupLocationActivity;
import com.rensato.passenger.R;

import org.junit.Before;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

/** From the start to a requested ride, and the clock that moves the app's timers (polling, delays). */
@Config(qualifiers = "w411dp-h891dp") // a phone's screen: the map fits the driver and the pickup
public abstract class RideTestBase extends AppTestBase {
    /** The stand-in numbers rides alike in every test: forget the notices an earlier test acknowledged. */
    @Before
    public void forgetAcknowledgedNotices() {
        for (String name : new String[] {"SubstitutionRideID", "SubstitutionHailID", "DriverOnLocationRideID", "DriverOnLocationHailID"}) {
            ReflectionHelpers.setStaticField(HailInProgressActivity.class, "lastAcknowledged" + name, null);
        }
    }

    /** A stored user with a card requests a ride now from the map; returns the hail screen. */
    protected HailInProgressActivity requestRide() throws Exception {
        storedRider();
        return requestFromTheMap();
    }

    /** Launches the app and taps Request on the map. */
    protected HailInProgressActivity requestFromTheMap() throws Exception {
        launch();
        PickupLocationActivity map = next(PickupLocationActivity.class);
        await(() -> server.lastRequest("GET", "driverlocations") != null);
        tap(map, R.id.confirm_request_confirm);
        pressDialog(R.id.alert_dialog_positive_button); // the reminder not to pay the driver
        HailInProgressActivity hail = next(HailInProgressActivity.class);
        await(() -> server.lastRequest("POST", "rides") != null); // the hail screen opens while the request is on its way
        return hail;
    }

    /** Lets the clock run with the waiting, so the app's timers fire, until the condition holds. */
    protected void run(Callable<Boolean> condition) throws Exception {
        awaitRunning(Duration.ofMillis(100), condition);
    }
}
