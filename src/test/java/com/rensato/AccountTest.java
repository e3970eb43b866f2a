/*
 * Robolectric tests that drive the account screens from start to finish against a StubServer held
 * in the inherited server field. Each test seeds passengers, credits or promo codes on the server,
 * launches the app, steps through activities with inherited helpers, and asserts both what the UI
 * shows (toasts, dialogs, finishing screens) and the requests the server recorded. Results are
 * handed back up the activity chain by hand with deliverResult, because the tests fake how screens
 * return to their callers. The private helpers at the end tear screens down, reach the landing,
 * find views by their text and read the app's dialog as "title|message".
 */
package com.rensato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alrolix.FlywheelService;
import com.rensato.activity.AccountActivity;
import com.rensato.activity.CreateAccountActivity;
import com.rensato.activity.LoginActivity;
import com.rensato.activity.NewCreditsActivity;
import com.rensato.activity.PickupLocationActivity;
import com.rensato.activity.ResetPasswordActivity;
import com.rensato.activity.SettingsActivity;
import com.rensato.activity.SplashActivity;
import com.rensato.activity.StartupActivity;
import com.rensato.activity.WebActivity;
import com.rensato.controller.InstallationController;
import com.rensato.impl.Account;
import com.rensato.impl.ResponseErrorNotifier;
import com.rensato.passenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import androidx.fragment.app.DialogFragment;
import androidx.test.platform.app.InstrumentationRegistry;

import java.time.Duration;

import stubserver.StubServer;

/** Account jobs J4-J9 (sign up, log in, reset password, profile, log out, SMS consent), then their refusals. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends AppTestBase {

    @Test
    public void signUpWithTheInstallPromoCodeEndsOnTheMap() throws Exception {
        server.addPromoCode("WELCOME5", 500);
        // The referrer is URL-encoded and decodes to promo_code=WELCOME5&utm_source=play; the next
        // assertions show the app picks the code out of it and pre-fills the sign-up form.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "promo_code%3DWELCOME5%26utm_source%3Dplay"));
        SplashActivity splash = landing();
        tapText(splash, R.string.layout_sign_up);
        CreateAccountActivity signUp = next(CreateAccountActivity.class);
        assertEquals("WELCOME5", text(signUp, R.id.create_account_promo_code_field));
        tap(signUp, R.id.accept_agreement);
        // The terms link opens WebActivity; the test only inspects the started intent and stays on
        // the sign-up screen.
        Intent terms = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals(signUp.getString(R.string.about_terms_url), terms.getStringExtra("url"));
        type(signUp, R.id.create_account_email_field, "new@example.com");
        type(signUp, R.id.create_account_password_field, "Secret123");
        type(signUp, R.id.create_account_first_name_field, "Nia");
        type(signUp, R.id.create_account_phone_number_field, "(415) 555-0177");
        // Every field is filled in, yet the create button stays disabled until the SMS consent box
        // is ticked.
        assertFalse(signUp.findViewById(R.id.create_account_create_button).isEnabled());
        tap(signUp, R.id.checkBoxA2P);
        tap(signUp, R.id.create_account_create_button);
        NewCreditsActivity credits = next(NewCreditsActivity.class);
        StubServer.Req created = server.lastRequest("POST", "passengers");
        // The phone number typed as "(415) 555-0177" reaches the server as digits only.
        assertEquals("4155550177", created.body.get("telephone").getAsString());
        assertTrue(created.body.get("twillio_consent_accepted").getAsBoolean());
        assertEquals(LAT, created.body.get("latitude").getAsDouble(), 1e-6);
        // The promo code is redeemed in a separate request to a path ending in /credits; the first
        // such request is the one checked.
        assertEquals("WELCOME5", server.requests().stream().filter(r -> r.path.endsWith("/credits"))
                .findFirst().get().body.get("code").getAsString());
        tap(credits, R.id.new_credits_ok);
        // Results go back up the chain one step at a time: credits to sign-up, then sign-up to the
        // splash, which then opens the map.
        deliverResult(signUp, credits);
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        deliverResult(splash, signUp);
        assertNotNull(next(PickupLocationActivity.class));
        // Once the code has been used, the stored install promo code reads as empty.
        assertEquals("", InstallationController.getPromoCode());
    }

    @Test
    public void logInFromTheLandingShowsNewCreditsThenTheMap() throws Exception {
        String id = server.addPassenger("ana@example.com", "Secret123", "Ana", "4155550123");
        server.addCredit(id, 500);
        SplashActivity splash = landing();
        tapText(splash, R.string.login_login);
        LoginActivity login = next(LoginActivity.class);
        logIn(login, "ana@example.com", "Secret123");
        NewCreditsActivity credits = next(NewCreditsActivity.class);
        // The credit is seeded as 500, so amounts are in cents: 500 / 100 gives "$5".
        assertEquals("$5", text(credits, R.id.new_credits_amount));
        tap(credits, R.id.new_credits_ok);
        deliverResult(login, credits);
        assertTrue(login.isFinishing());
        deliverResult(splash, login);
        assertNotNull(next(PickupLocationActivity.class));
        // The password is sent in the login body exactly as typed.
        assertEquals("Secret123", server.lastRequest("POST", "login").body.get("password").getAsString());
        assertNotNull(server.lastRequest("POST", "passengers/" + id + "/session")); // credits seen
    }

    @Test
    public void resetPasswordFromLogin() throws Exception {
        server.addPassenger("ana@example.com", "Secret123", "Ana", "4155550123");
        SplashActivity splash = landing();
        tapText(splash, R.string.login_login);
        LoginActivity login = next(LoginActivity.class);
        // A mistyped address is entered before going to the reset screen, to check that it carries
        // over and that the server refuses it.
        type(login, R.id.login_username_field, "anna@example.com");
        tap(login, R.id.login_forgot_password_button);
        ResetPasswordActivity reset = next(ResetPasswordActivity.class);
        assertEquals("anna@example.com", text(reset, R.id.reset_password_username_field));
        tap(reset, R.id.reset_password_submit_button);
        await(() -> !reset.isPleaseWaitShown());
        // The server does not know the address and answers 404, which the app turns into its
        // mapped toast while the screen stays open.
        assertEquals(reset.getString(ResponseErrorNotifier.getErrorResponseCodeId(404)), ShadowToast.getTextOfLatestToast());
        assertFalse(reset.isFinishing());
        type(reset, R.id.reset_password_username_field, "ana@example.com");
        tap(reset, R.id.reset_password_submit_button);
        // A known address makes the screen finish, which marks a successful reset.
        await(reset::isFinishing);
        assertEquals("ana@example.com", server.lastRequest("POST", "password_resets").body.get("email").getAsString());
        assertEquals(reset.getString(R.string.reset_password_reset_done), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changePasswordThenEditProfile() throws Exception {
        String id = storedUser("rider@example.com", "Secret123");
        launch();
        PickupLocationActivity map = next(PickupLocationActivity.class);
        SettingsActivity settings = openSettings(map);
        tap(settings, R.id.settings_account);
        AccountActivity account = next(AccountActivity.class);
        type(account, R.id.account_password_field, "Secret123");
        type(account, R.id.account_new_password_field, "Better456");
        type(account, R.id.account_renew_password_field, "Better456");
        tap(account, R.id.account_password_button);
        await(() -> !account.isPleaseWaitShown());
        assertEquals(account.getString(R.string.account_change_password_done), ShadowToast.getTextOfLatestToast());
        // Advances the main looper clock by 2.5 s so that work delayed after the success toast
        // runs; only then is the screen finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertTrue(account.isFinishing());

        server.expireSessions(); // the app signs in again with what it stored
        tap(settings, R.id.settings_account);
        AccountActivity again = next(AccountActivity.class);
        // The profile screen opens filled with the stored passenger's first name.
        assertEquals("Robin", text(again, R.id.account_firstname_field));
        type(again, R.id.account_firstname_field, "Rob");
        type(again, R.id.account_phone_field, "415-555-0199");
        tap(again, R.id.account_submit_button);
        await(() -> !again.isPleaseWaitShown());
        assertEquals(again.getString(R.string.account_update_done), ShadowToast.getTextOfLatestToast());
        // The login made after the sessions expire carries the new password, so the change was
        // stored locally as well.
        assertEquals("Better456", server.lastRequest("POST", "login").body.get("password").getAsString());
        // The dashed number is sent as digits only.
        assertEquals("4155550199", server.lastRequest("PUT", "passengers/" + id).body.get("telephone").getAsString());
    }

    @Test
    public void clearRecentPlacesThenDeleteTheAccount() throws Exception {
        String id = storedUser("rider@example.com", "Secret123");
        launch();
        PickupLocationActivity map = next(PickupLocationActivity.class);
        tap(openSettings(map), R.id.settings_account);
        AccountActivity account = next(AccountActivity.class);
        tap(account, R.id.clear_recent);
        // Both clearing the recent places and deleting the account ask for confirmation first.
        pressDialog(R.id.alert_dialog_positive_button);
        assertEquals(account.getString(R.string.account_clear_done_toast), ShadowToast.getTextOfLatestToast());
        tap(account, R.id.account_delete_button);
        pressDialog(R.id.alert_dialog_positive_button);
        await(() -> !account.isPleaseWaitShown());
        // Deleting is a soft delete: a PUT on the passenger with soft_delete set to "1".
        assertEquals("1", server.lastRequest("PUT", "passengers/" + id).body.get("soft_delete").getAsString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        // After the delay the app goes back to the startup screen with its credentials removed and
        // sign-up offered again.
        StartupActivity start = next(StartupActivity.class);
        assertFalse(Account.getInstance().hasCredentials());
        assertNotNull(withText(start.getWindow().getDecorView(), start.getString(R.string.layout_sign_up)));
    }

    @Test
    public void logOutFromSettingsReturnsToTheLanding() throws Exception {
        storedUser("rider@example.com", "Secret123");
        launch();
        PickupLocationActivity map = next(PickupLocationActivity.class);
        SettingsActivity settings = openSettings(map);
        tap(settings, R.id.settings_logout);
        pressDialog(R.id.alert_dialog_positive_button);
        // Confirming logout finishes settings; its result then makes the map finish as well.
        assertTrue(settings.isFinishing());
        deliverResult(map, settings);
        // Robolectric does not destroy finished activities by itself, so close drives each one
        // through its lifecycle before the next screen is looked up.
        close(settings);
        assertTrue(map.isFinishing());
        close(map);
        SplashActivity splash = next(SplashActivity.class);
        assertFalse(Account.getInstance().hasCredentials());
        // The landing waits for its permission request, so the test answers it before going on.
        grantRequestedPermissions(splash);
        // Waits until two application_context requests have been recorded before using the
        // landing's buttons.
        await(() -> server.requests().stream().filter(r -> r.path.equals("application_context")).count() == 2);
        tapText(splash, R.string.login_login); // and back in
        LoginActivity login = next(LoginActivity.class);
        logIn(login, "rider@example.com", "Secret123");
        await(login::isFinishing);
        deliverResult(splash, login);
        assertNotNull(next(PickupLocationActivity.class));
    }

    @Test
    public void smsConsentPopupOnTheMapUntilAccepted() throws Exception {
        String id = storedUser("rider@example.com", "Secret123");
        launch();
        PickupLocationActivity map = next(PickupLocationActivity.class);
        // The consent popup is a DialogFragment shown on the map under this tag.
        DialogFragment popup = (DialogFragment) map.getSupportFragmentManager().findFragmentByTag("a2p_consent_dialog");
        View ok = popup.getDialog().findViewById(R.id.ok_button);
        // OK stays disabled until the consent box is ticked.
        assertFalse(ok.isEnabled());
        popup.getDialog().findViewById(R.id.checkBoxA2P).performClick();
        ok.performClick();
        await(() -> !popup.isAdded());
        // Accepting sends a PUT to the passenger's consent endpoint.
        assertNotNull(server.lastRequest("PUT", "passengers/" + id + "/accept_twillio_consent"));
    }

    @Test
    public void signUpWithATakenEmailOffersLoginAndGoesOnFromThere() throws Exception {
        server.addPassenger("ana@example.com", "Secret123", "Ana", "4155550123");
        SplashActivity splash = landing();
        tapText(splash, R.string.layout_sign_up);
        CreateAccountActivity signUp = next(CreateAccountActivity.class);
        signUp(signUp, "ana@example.com", "Forgot999", "Ana", "4155550124");
        // The refusal comes from the server, so the test waits for the dialog to appear.
        await(() -> openDialog(R.id.alert_dialog_positive_button) != null);
        assertEquals(signUp.getString(R.string.create_account_error_account_exist_title) + "|"
                + signUp.getString(R.string.create_account_error_account_exist), dialogText());
        pressDialog(R.id.alert_dialog_positive_button);
        LoginActivity login = next(LoginActivity.class); // the typed password is refused
        assertEquals("ana@example.com", text(login, R.id.login_username_field));
        // Sign-up stays open under login, so the login result comes back to sign-up, which then
        // returns OK to the splash.
        assertFalse(signUp.isFinishing());
        type(login, R.id.login_password_field, "Secret123");
        tap(login, R.id.login_login_button);
        await(login::isFinishing);
        deliverResult(signUp, login);
        assertEquals(Activity.RESULT_OK, shadowOf(signUp).getResultCode());
        deliverResult(splash, signUp);
        assertNotNull(next(PickupLocationActivity.class));
        assertTrue(Account.getInstance().hasCredentials());
    }

    @Test
    public void signUpRefusalsAreShownAsTheAppMapsThem() throws Exception {
        server.addPassenger("ana@example.com", "Secret123", "Ana", "4155550123");
        SplashActivity splash = landing();
        tapText(splash, R.string.layout_sign_up);
        CreateAccountActivity signUp = next(CreateAccountActivity.class);
        // "lowercase" has no capital or digit; the phone number differs from the seeded one only
        // by its formatting.
        signUp(signUp, "new@example.com", "lowercase", "Nia", "415 555 0123");
        // Asserted without waiting, so the password rule is shown on the tap itself; the empty
        // part before "|" is the dialog's empty title.
        assertEquals("|" + signUp.getString(R.string.create_account_error_invalid_password), dialogText());
        pressDialog(R.id.alert_dialog_positive_button);
        type(signUp, R.id.create_account_password_field, "Secret123");
        tap(signUp, R.id.create_account_create_button);
        // With a valid password the request goes out, and the server refuses the phone number,
        // which as digits equals Ana's.
        await(() -> openDialog(R.id.alert_dialog_positive_button) != null);
        assertEquals(signUp.getString(R.string.create_account_error_used_phone_number_title) + "|"
                + signUp.getString(R.string.create_account_error_used_phone_number_body), dialogText());
        assertFalse(Account.getInstance().hasCredentials());
    }

    @Test
    public void wrongPasswordIsRefusedAndForgotten() throws Exception {
        server.addPassenger("ana@example.com", "Secret123", "Ana", "4155550123");
        SplashActivity splash = landing();
        tapText(splash, R.string.login_login);
        LoginActivity login = next(LoginActivity.class);
        logIn(login, "ana@example.com", "Wrong123");
        await(() -> openDialog(R.id.alert_dialog_positive_button) != null);
        assertEquals(login.getString(R.string.login_error_invalid_credentials_title) + "|"
                + login.getString(R.string.login_error_invalid_credentials_body), dialogText());
        // A refused login stores no credentials and leaves the login screen open.
        assertFalse(Account.getInstance().hasCredentials());
        assertFalse(login.isFinishing());
    }

    @Test
    public void googleAndFacebookButtonsHandleTheAnswerWithNoSignInService() throws Exception {
        SplashActivity splash = landing();
        tapText(splash, R.string.layout_sign_up);
        CreateAccountActivity signUp = next(CreateAccountActivity.class);
        tap(signUp, R.id.gp_sign_in_button);
        // The Google button first explains why it needs the accounts permission, with an empty
        // title.
        assertEquals("|" + signUp.getString(R.string.user_consent_accounts_permission), dialogText());
        pressDialog(R.id.alert_dialog_negative_button); // "Next"
        shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        grantRequestedPermissions(signUp);
        // The account picker is answered directly with a chosen account name.
        Intent picker = shadowOf(signUp).getNextStartedActivityForResult().intent;
        shadowOf(signUp).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "ana@gmail.com"));
        await(() -> ShadowToast.getLatestToast() != null); // the Google+ client cannot connect
        assertEquals(signUp.getString(R.string.action_failed), ShadowToast.getTextOfLatestToast());
        // The failure also dismisses the wait dialog.
        assertFalse(signUp.isPleaseWaitShown());
        signUp.onBackPressed();
        deliverResult(splash, signUp);

        // Clearing the toasts makes sure the Facebook assertion below cannot see the Google toast.
        ShadowToast.reset();
        tapText(splash, R.string.login_login);
        LoginActivity login = next(LoginActivity.class);
        tap(login, R.id.fb_log_in_button);
        // The SDK's FacebookActivity cannot reach Facebook here; it answers with an error result.
        Intent facebook = shadowOf(login).getNextStartedActivityForResult().intent;
        Object request = facebook.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // Builds the SDK's own error result for the pending request by reflection, so the login
        // callback receives a real failure object.
        Object error = ReflectionHelpers.callStaticMethod(Class.forName("com.facebook.login.LoginClient$Result"), "createErrorResult",
                ReflectionHelpers.ClassParameter.from(request.getClass(), request),
                ReflectionHelpers.ClassParameter.from(String.class, "net::ERR_INTERNET_DISCONNECTED"),
                ReflectionHelpers.ClassParameter.from(String.class, "no network"));
        shadowOf(login).receiveResult(facebook, Activity.RESULT_OK,
                new Intent().putExtra("com.facebook.LoginFragment:Result", (android.os.Parcelable) error));
        assertEquals(login.getString(R.string.action_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(Account.getInstance().hasCredentials());
        // Neither button reached any server login path.
        assertEquals(0, server.requests().stream().filter(r -> r.path.contains("login")).count());
    }

    @Test
    public void accountRefusalsAreShownAsTheAppMapsThem() throws Exception {
        server.addPassenger("ana@example.com", "Secret123", "Ana", "4155550123");
        storedUser("rider@example.com", "Secret123");
        launch();
        PickupLocationActivity map = next(PickupLocationActivity.class);
        tap(openSettings(map), R.id.settings_account);
        AccountActivity account = next(AccountActivity.class);
        // The email belongs to another passenger, so the update is refused.
        type(account, R.id.account_email_field, "ana@example.com");
        type(account, R.id.account_phone_field, "4155550100");
        tap(account, R.id.account_submit_button);
        await(() -> !account.isPleaseWaitShown());
        assertEquals(account.getString(R.string.account_update_wrong_email), ShadowToast.getTextOfLatestToast());
        // The local passenger keeps its old email after the refusal.
        assertEquals("rider@example.com", FlywheelService.getInstance().getPassenger().email);
        // A wrong current password is refused without closing the screen.
        type(account, R.id.account_password_field, "NotMine99");
        type(account, R.id.account_new_password_field, "Better456");
        type(account, R.id.account_renew_password_field, "Better456");
        tap(account, R.id.account_password_button);
        await(() -> !account.isPleaseWaitShown());
        assertEquals(account.getString(R.string.account_change_password_wrong_current), ShadowToast.getTextOfLatestToast());
        assertFalse(account.isFinishing());
    }

    // ----------------------------------------------------------------------------------------
    // helpers

    /** Carries a finished screen through onPause, onStop and onDestroy, as Android does. */
    private void close(Activity activity) {
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(activity);
        host.callActivityOnStop(activity);
        host.callActivityOnDestroy(activity);
        // Lets work posted during teardown run before the test goes on.
        idle();
    }

    /** A first-time user's launch, up to the login/sign-up landing. */
    private SplashActivity landing() throws Exception {
        SplashActivity splash = launch();
        // Waits for the first application_context request before the landing is used.
        await(() -> server.lastRequest("GET", "application_context") != null);
        return splash;
    }

    /** A tap on the visible view showing that text (buttons wired by XML onClick have no id). */
    private void tapText(Activity activity, int stringId) {
        View v = withText(activity.getWindow().getDecorView(), activity.getString(stringId));
        // The expected label is the failure message, so a missing button is named in the report.
        assertNotNull(activity.getString(stringId), v);
        v.performClick();
        idle();
    }

    private static View withText(View v, String text) {
        // Depth-first search that returns the first shown TextView, buttons included, in child
        // order; contentEquals compares characters whatever the CharSequence type.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Title and message of the app's own dialog on top (BaseActivity's flywheel_alert_dialog). */
    private String dialogText() {
        // The app's dialog is found by its positive button id.
        Dialog d = openDialog(R.id.alert_dialog_positive_button);
        assertNotNull("no dialog shown", d);
        // A dialog with no title reads as "|message", the form the refusal tests expect.
        return ((TextView) d.findViewById(R.id.alert_dialog_title)).getText() + "|"
                + ((TextView) d.findViewById(R.id.alert_dialog_content)).getText();
    }
}
