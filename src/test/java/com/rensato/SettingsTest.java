/*
 * Drives the Settings screen and the screens it opens, for a stored user, under the Robolectric
 * runner and against the stub server held by the base class. openSettings is the shared entry: it
 * launches the app, keeps the map in a field and opens Settings from it. Each test then taps rows,
 * follows the next started screen with next, hands results back with deliverResult, and checks the
 * requests the stub recorded and the latest toast. The about test switches the server environment
 * last, because that step logs the user out and the final row check depends on it.
 */
package com.rensato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.rensato.activity.AboutActivity;
import com.rensato.activity.FareDisclosureActivity;
import com.rensato.activity.FeedbackActivity;
import com.rensato.activity.GpsSettingsActivity;
import com.rensato.activity.PickupLocationActivity;
import com.rensato.activity.SettingsActivity;
import com.rensato.activity.TipActivity;
import com.rensato.activity.WebActivity;
import com.rensato.impl.Account;
import com.rensato.impl.LocationService;
import com.rensato.passenger.R;
import com.rensato.view.ScreenHeader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestBase {
    /**
     * Row ids in the order shown reports them. Each expected string in the tests holds one digit
     * per entry here, so reordering this array means rewriting every expected string.
     */
    static final int[] ROWS = {R.id.settings_account, R.id.settings_payment, R.id.settings_default_tip, R.id.settings_invite,
            R.id.settings_feedback, R.id.settings_pay_with_flywheel, R.id.settings_fare_disclosure, R.id.settings_logout,
            R.id.settings_login_and_sign_up};

    /**
     * Set by openSettings and kept so the about test can reach the map's header gear again after
     * the logout.
     */
    PickupLocationActivity map;

    /** The stored user reaches the map and opens Settings with the header gear. */
    SettingsActivity openSettings() throws Exception {
        // storedUser returns the passenger id that the default tip's PUT path is built from below.
        passengerId = storedUser("rider@example.com", "secret1");
        launch();
        map = next(PickupLocationActivity.class);
        // Settings opens only after the map's application_context request has reached the stub;
        // without this wait the screen could open before that request has gone out.
        await(() -> server.lastRequest("GET", "application_context") != null);
        return openSettings(map);
    }

    @Test
    public void settingsShowsTheLoggedInRowsAndSavesTheDefaultTip() throws Exception {
        SettingsActivity settings = openSettings();
        assertEquals("111111010", shown(settings, ROWS));

        tap(settings, R.id.settings_default_tip);
        TipActivity tip = next(TipActivity.class);
        tap(tip, R.id.tip_amount_25);
        // The tip screen's result reaches Settings only through this call. The PUT to the
        // passenger is sent after it and asynchronously, which is why the await follows.
        deliverResult(settings, tip);
        await(() -> server.lastRequest("PUT", "passengers/" + passengerId) != null);
        assertEquals(25, server.lastRequest("PUT", "passengers/" + passengerId).body.get("default_tip_percent").getAsInt());
        await(() -> settings.getString(R.string.successfully_updated).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void feedbackIsCheckedThenSentWithTheReplyAddress() throws Exception {
        SettingsActivity settings = openSettings();
        tap(settings, R.id.settings_feedback);
        FeedbackActivity feedback = next(FeedbackActivity.class);
        assertEquals("rider@example.com", text(feedback, R.id.feedback_email));

        tap(feedback, R.id.feedback_send_button);
        // An empty message is refused at once with a toast, which is checked here without any
        // waiting.
        assertEquals(feedback.getString(R.string.feedback_error_message), ShadowToast.getTextOfLatestToast());
        type(feedback, R.id.feedback_message, "Driver was great");
        tap(feedback, R.id.feedback_send_button);
        // The send runs asynchronously, and the screen finishing is the sign it has completed, so
        // the recorded feedback request can be read.
        await(feedback::isFinishing);
        assertEquals("Android passenger feedback", server.lastRequest("POST", "feedback").body.get("category").getAsString());
        // The comments field is the typed text, then a space, then "email=" and the reply address
        // from the email field.
        assertEquals("Driver was great email=rider@example.com",
                server.lastRequest("POST", "feedback").body.get("comments").getAsString());
        assertEquals(feedback.getString(R.string.feedback_send_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fareDisclosureRowShowsTheAreasFares() throws Exception {
        server.areaId = "62692340-d5cb-4b6b-b522-0cbc1b7c7bcc"; // an area whose fares must be disclosed
        SettingsActivity settings = openSettings();
        // Compared with the first test's "111111010", only the seventh digit differs: the
        // fare-disclosure row, which appears for this area.
        assertEquals("111111110", shown(settings, ROWS));

        tap(settings, R.id.settings_fare_disclosure);
        FareDisclosureActivity fares = next(FareDisclosureActivity.class);
        // The four fare fields are joined with spaces only inside the test, so they can be checked
        // in one assertion.
        assertEquals("Base rate: $3.50 Per mile: $2.75 Per minute: $0.55 Service fee: $1.5",
                text(fares, R.id.base_fare) + " " + text(fares, R.id.miles) + " " + text(fares, R.id.minute) + " "
                        + text(fares, R.id.service_fee));
    }

    @Test
    public void aboutOpensTheLegalPageAndRunsTheDebugTools() throws Exception {
        SettingsActivity settings = openSettings();
        tap(settings, R.id.settings_about);
        AboutActivity about = next(AboutActivity.class);
        assertEquals("rider@example.com", text(about, R.id.account_email_field));
        assertEquals("Version 1.0", text(about, R.id.about_version));

        tap(about, R.id.about_privacy_button);
        WebActivity web = next(WebActivity.class);
        assertEquals(about.getString(R.string.about_privacy_url), web.url);

        // Both switches act on Account at once. Bluetooth flips from whatever it was before. Crash
        // reports, tapped once, end up disabled, and a toast notes that this takes effect on exit.
        CompoundButton bluetooth = about.findViewById(R.id.bluetooth), crashReports = about.findViewById(R.id.crashlytics);
        boolean bluetoothWas = Account.getInstance().isBluetoothEnabled();
        bluetooth.performClick();
        assertEquals(!bluetoothWas, Account.getInstance().isBluetoothEnabled());
        crashReports.performClick();
        assertFalse(Account.getInstance().isCrashlyticsEnabled());
        assertEquals("Exit app to disable crashlytics", ShadowToast.getTextOfLatestToast());

        tap(about, R.id.settings_gps);
        GpsSettingsActivity gps = next(GpsSettingsActivity.class);
        tap(gps, R.id.gps_settings_latlng);
        // The latitude-longitude row opens an AlertDialog whose view is the EditText itself; the
        // entry is a latitude and a longitude separated by a comma.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("37.7955, -122.3937");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle runs the main looper so the positive button's work is done before the screen and
        // the location are checked.
        idle();
        assertTrue(gps.isFinishing());
        assertEquals(37.7955, LocationService.getInstance().getLastLocation().getLatitude(), 1e-6);
        assertEquals(-122.3937, LocationService.getInstance().getLastLocation().getLongitude(), 1e-6);

        // Last, as it logs out: a new server is only stored, never called here.
        tap(about, R.id.env_staging);
        // Switching the environment stores the staging URL and wipes the credentials in the same
        // tap.
        assertEquals("https://mobile-staging.rideapp.example", Account.getInstance().getServerURL());
        assertFalse(Account.getInstance().hasCredentials());
        tap(map, R.id.window_title_settings_icon);
        // Logged out, only the sixth and ninth rows show: pay-with-flywheel and login/sign-up.
        assertEquals("000001001", shown(next(SettingsActivity.class), ROWS));
    }

    @Test
    public void webPageLoadsTheUrlUnderItsTitleAndBackStopsThenLeaves() throws Exception {
        SettingsActivity settings = openSettings();
        tap(settings, R.id.settings_about);
        tap(next(AboutActivity.class), R.id.about_terms_button);
        WebActivity web = next(WebActivity.class);
        WebView view = web.findViewById(R.id.webview);
        // The shadow records the last URL handed to the WebView, which must match the terms URL
        // string resource.
        assertEquals(web.getString(R.string.about_terms_url), shadowOf(view).getLastLoadedUrl());
        assertTrue(view.getSettings().getJavaScriptEnabled());
        assertEquals(web.getString(R.string.about_terms_text), ((ScreenHeader) web.findViewById(R.id.webview_title)).getText());

        // The first back key is absorbed and the page stays open; only the second one finishes it.
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(web.isFinishing());
        web.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(web.isFinishing());
    }
}
