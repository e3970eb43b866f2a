/*
 * Launches with the stub server unreachable to check the poor connection dialog and notification,
 * and that a retry goes on once the server answers. The tests run in name order, so the second
 * starts after the first has made the server reachable again. The second turns the splash screen
 * while the dialog is up.
 */
package com.rensato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.rensato.activity.PickupLocationActivity;
import com.rensato.activity.SplashActivity;
import com.rensato.passenger.R;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkTest extends AppTestBase {

    @Test
    public void noReplyShowsPoorCoverageAndRetryGoesOn() throws Exception {
        storedUser("rider@example.com", "secret1");
        server.unreachable(true);
        SplashActivity splash = launch();
        await(() -> dialogText(R.id.alert_dialog_title) != null);
        assertEquals("Poor network connection", dialogText(R.id.alert_dialog_title));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 101 carries the coverage warning.
        Notification poor = shadowOf(nm).getNotification(101);
        assertEquals("Poor network coverage", poor.extras.getString(Notification.EXTRA_TITLE));
        // Five seconds on the main looper are enough for the notification to be removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(shadowOf(nm).getNotification(101));

        server.unreachable(false);
        // The server answers again, so the retry goes on to the map.
        pressDialog(R.id.alert_dialog_positive_button);
        next(PickupLocationActivity.class);
    }

    /** Runs after the test above (name order), which ends with good coverage. */
    @Test
    public void turnedSplashShowsNoDialogForItsOldScreen() throws Exception {
        storedUser("rider@example.com", "secret1");
        server.unreachable(true);
        launch();
        await(() -> dialogText(R.id.alert_dialog_title) != null);
        // Counted after the first dialog, so turning the screen may add only one.
        int before = ShadowDialog.getShownDialogs().size();
        launcher.recreate(); // the phone is turned while coverage is poor
        grantRequestedPermissions(launcher.get());
        assertEquals(before + 1, ShadowDialog.getShownDialogs().size()); // the new screen's alone
    }
}
