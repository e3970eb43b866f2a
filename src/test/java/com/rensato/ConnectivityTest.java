package com.rensato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.rensato.activity.HailInProgressActivity;
import com.rensato.passenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The hail screen's vehicle photo and the host's network changes. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest extends RideTestBase {

    @Test
    public void aPhotoMissedOfflineIsFetchedWhenTheNetworkComesBack() throws Exception {
        HailInProgressActivity hail = photoFails(false);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(true);
        server.unreachable(false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ImageView cardIcon = hail.findViewById(R.id.map_driverinfo_vehicle_icon);
        run(() -> cardIcon.getDrawable() instanceof BitmapDrawable);
        assertNotNull(server.lastRequest("GET", "vehicles/1042.png"));
        assertEquals(View.GONE, hail.findViewById(R.id.alert_dialog_content_vehicle_image_loading).getVisibility());
    }

    @Test
    public void aPhotoFailingWhileConnectedKeepsThePlaceholderWithoutRetrying() throws Exception {
        photoFails(true); // poor coverage: the phone reports a network, the server is not reached
        server.unreachable(false);
        for (int i = 0; i < 10; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertNull(server.lastRequest("GET", "vehicles/1042.png"));
    }

    /**
     * A driver with a substitute vehicle accepts; the connection drops before the app fetches its photo
     * (the host still reporting a network or not). Returns the hail screen showing the placeholder.
     */
    private HailInProgressActivity photoFails(boolean connected) throws Exception {
        HailInProgressActivity hail = requestRide();
        String id = server.latestRideId();
        server.accept(id);
        server.substituteVehicle(id, "Bay Cabs minivan");
        answerNextPoll(id);
        server.unreachable(true);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setDefaultNetworkActive(connected);
        ImageView photo = hail.findViewById(R.id.alert_dialog_content_vehicle_image);
        run(() -> photo.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, hail.findViewById(R.id.substitution_notice).getVisibility());
        assertNull(server.lastRequest("GET", "vehicles/1042.png")); // the dropped connection is not logged
        assertEquals(app.getDrawable(R.drawable.livery_placeholder).getConstantState(), photo.getDrawable().getConstantState());
        return hail;
    }

    /**
     * Runs the clock until the app polls the ride, and lets the server answer; the answer waits unread
     * in the main looper. (The server holds requests while the test holds its lock.)
     */
    private void answerNextPoll(String id) throws Exception {
        long before = rideGets(id);
        while (true) {
            synchronized (server) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            }
            Thread.sleep(100);
            if (rideGets(id) > before) {
                return;
            }
        }
    }

    private long rideGets(String id) {
        return server.requests().stream().filter(r -> r.method.equals("GET") && r.path.equals("rides/" + id)).count();
    }
}
