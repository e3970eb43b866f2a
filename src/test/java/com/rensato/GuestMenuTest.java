package com.rensato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;

import com.rensato.activity.CreateAccountActivity;
import com.rensato.activity.HailInProgressActivity;
import com.rensato.activity.LoginActivity;
import com.rensato.activity.PaymentSettingsActivity;
import com.rensato.activity.PickupLocationActivity;
import com.rensato.impl.Account;
import com.rensato.passenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J10 + J13 as a guest: the only way onto the map without a login is a stored login the server refuses
 * (password changed elsewhere): the app logs out and goes on to the map without a user.
 */
@RunWith(RobolectricTestRunner.class)
public class GuestMenuTest extends HomeScreenBase {

    @Test
    public void guestRequestLogsInFromTheMenuAndTheRideGoesOn() throws Exception {
        String card = server.addCard(passengerId, "4242", "visa");
        PickupLocationActivity map = guestOnTheMap();
        tap(map, R.id.confirm_request_confirm);
        assertEquals("1", shown(map, R.id.login_signup_menu));
        tap(map, R.id.login_menu_log_in);
        assertEquals("0", shown(map, R.id.login_signup_menu));
        LoginActivity login = next(LoginActivity.class);
        logIn(login, "rider@example.com", "secret1");
        await(login::isFinishing);
        deliverResult(map, login);
        assertEquals(map.getString(R.string.map_dont_pay_driver_reminder_title), dialogText(R.id.alert_dialog_title));
        pressDialog(R.id.alert_dialog_positive_button);
        started(HailInProgressActivity.class);
        await(() -> server.lastRequest("POST", "rides") != null);
        assertEquals(card, server.lastRequest("POST", "rides").body.getAsJsonObject("payment_instrument")
                .get("token").getAsString());
    }

    /** Sign-up from the menu hands the new account back and the request goes on: no card yet, so to the payment methods. */
    @Test
    public void guestSignsUpFromTheMenuAndIsSentToAddAPaymentMethod() throws Exception {
        PickupLocationActivity map = guestOnTheMap();
        tap(map, R.id.confirm_request_confirm);
        tap(map, R.id.login_menu_sign_up);
        CreateAccountActivity signUp = next(CreateAccountActivity.class);
        signUp(signUp, "new@example.com", "Secret123", "Nia", "4155550177");
        await(signUp::isFinishing);
        deliverResult(map, signUp);
        assertNotNull(started(PaymentSettingsActivity.class));
        assertEquals("new@example.com", server.lastRequest("POST", "passengers").body.get("email").getAsString());
    }

    /** Back closes the open menu and leaves the guest on the map; only the next back quits. */
    @Test
    public void backClosesTheMenuBeforeItQuits() throws Exception {
        PickupLocationActivity map = guestOnTheMap();
        tap(map, R.id.confirm_request_confirm);
        assertEquals("1", shown(map, R.id.login_signup_menu));
        back(map);
        assertEquals("0", shown(map, R.id.login_signup_menu));
        assertFalse(map.isFinishing());
        back(map);
        assertTrue(map.isFinishing());
    }

    private void back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** The stored password was changed elsewhere: the login is refused and the map opens without a user. */
    private PickupLocationActivity guestOnTheMap() throws Exception {
        Account.getInstance().setPassword("changed-elsewhere");
        Account.getInstance().save();
        PickupLocationActivity map = home();
        await(() -> !Account.getInstance().hasCredentials());
        return map;
    }
}
