/*
 * Covers promo codes and credits: redeeming a code from settings, the credits notice shown at
 * start, sharing an invite code, a code passed in by an install referrer, and a code owned by a
 * driver. Most tests store a rider, launch to the map, open settings, type a code and tap redeem.
 * The promo entries added to the stub server before launch decide the outcome. Each test then
 * checks the requests the server logged, the next activity opened and which screens finish. Result
 * handoffs between screens are passed by hand with deliverResult once the child screen has closed.
 */
package com.rensato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;

import com.rensato.activity.CreateAccountActivity;
import com.rensato.activity.EnterPromoCodeActivity;
import com.rensato.activity.HailInProgressActivity;
import com.rensato.activity.InviteFriendsActivity;
import com.rensato.activity.NewCreditsActivity;
import com.rensato.activity.PickupLocationActivity;
import com.rensato.activity.SettingsActivity;
import com.rensato.activity.SplashActivity;
import com.rensato.controller.InstallationController;
import com.rensato.passenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CreditsTest extends AppTestBase {

    /**
     * Launches with the already stored user, waits for the map and opens settings from it.
     */
    SettingsActivity openSettings() throws Exception {
        launch();
        return openSettings(next(PickupLocationActivity.class));
    }

    /** Waits for the app's message dialog, closes it and gives its title. */
    static String dialogTitle(AppTestBase t) throws Exception {
        // Waits for the dialog, keeps its title and dismisses it, so the screen under it takes
        // taps again.
        t.await(() -> openDialog(R.id.alert_dialog_title) != null);
        String title = dialogText(R.id.alert_dialog_title);
        openDialog(R.id.alert_dialog_title).dismiss();
        return title;
    }

    @Test
    public void promoCodeFromSettingsShowsTheRefusalThenTheNewCredits() throws Exception {
        passengerId = storedUser("rider@example.com", "secret1");
        // Marked expired before launch, so redeeming it must bring the expired-code dialog rather
        // than credits.
        server.addPromoCode("OLD5", 500).expired = true;
        server.addPromoCode("RIDE5", 500);
        SettingsActivity settings = openSettings();
        tap(settings, R.id.settings_promo_code);
        EnterPromoCodeActivity promo = next(EnterPromoCodeActivity.class);

        type(promo, R.id.enter_promo_code_input, "OLD5");
        tap(promo, R.id.enter_promo_code_redeem_button);
        assertEquals(promo.getString(R.string.enter_promo_code_error_expired_title), dialogTitle(this));

        type(promo, R.id.enter_promo_code_input, "RIDE5");
        tap(promo, R.id.enter_promo_code_redeem_button);
        NewCreditsActivity credits = next(NewCreditsActivity.class);
        // The redeem request carries the code and the pickup latitude LAT, compared within 1e-6.
        assertEquals("RIDE5", server.lastRequest("POST", "passengers/" + passengerId + "/credits").body.get("code").getAsString());
        assertEquals(LAT, server.lastRequest("POST", "passengers/" + passengerId + "/credits").body.get("latitude").getAsDouble(), 1e-6);
        // The promo was added as 500 and is shown as $5; in the next test 700 shows as $7.
        assertEquals("$5", text(credits, R.id.new_credits_amount));
        tap(credits, R.id.new_credits_ok);
        // Hands the credits screen's result back to the promo screen, which then finishes.
        deliverResult(promo, credits);
        assertTrue(promo.isFinishing());
    }

    @Test
    public void newCreditsNoticeAtStartLeadsToInvitesAndPostsTheSessionOnOk() throws Exception {
        passengerId = storedUser("rider@example.com", "secret1");
        // The credit exists before launch, so the credits notice opens straight after the map.
        server.addCredit(passengerId, 700);
        launch();
        next(PickupLocationActivity.class);
        NewCreditsActivity credits = next(NewCreditsActivity.class);
        assertEquals("$7", text(credits, R.id.new_credits_amount));
        assertEquals(credits.getString(R.string.new_credits_invite_message), text(credits, R.id.new_credits_alternative));

        tap(credits, R.id.new_credits_alternative);
        InviteFriendsActivity invite = next(InviteFriendsActivity.class);
        // The invite code is ROBIN followed by the passenger id.
        assertEquals("Your code: ROBIN" + passengerId, text(invite, R.id.invite_friends_code));
        // Without an installed app under the Twitter package name, the Twitter button stays
        // hidden; the sharing test installs one to show it.
        assertEquals(View.GONE, invite.findViewById(R.id.button_twitter).getVisibility()); // no Twitter app here
        // Closes the invite screen so the credits screen is back on top for the OK tap.
        invite.finish();

        tap(credits, R.id.new_credits_ok);
        // OK posts a session for the passenger, and the credits screen finishes.
        await(() -> server.lastRequest("POST", "passengers/" + passengerId + "/session") != null);
        assertTrue(credits.isFinishing());
    }

    @Test
    public void inviteFriendsSharesBySmsEmailFacebookAndTwitter() throws Exception {
        // Grants INTERNET and installs a package under the Twitter package name, so all four share
        // buttons appear.
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET); // a normal permission, granted at install
        PackageInfo twitter = new PackageInfo();
        twitter.packageName = "com.twitter.android";
        shadowOf(app.getPackageManager()).installPackage(twitter);
        passengerId = storedUser("rider@example.com", "secret1");
        SettingsActivity settings = openSettings();
        // Counts application_context requests before opening invites; the wait below needs a new
        // one before the amounts are read.
        long contexts = server.requests().stream().filter(r -> r.path.equals("application_context")).count();
        tap(settings, R.id.settings_invite);
        InviteFriendsActivity invite = next(InviteFriendsActivity.class);
        await(() -> server.requests().stream().filter(r -> r.path.equals("application_context")).count() > contexts);
        assertEquals("Friends get $10 You get $10", text(invite, R.id.invite_friends_give) + " " + text(invite, R.id.invite_friends_get));
        // The same body is expected in the SMS and email shares; Facebook gets a link and Twitter
        // a tweet URL holding the code.
        String body = "Get $10 off your first cab ride with the app. Use my code ROBIN" + passengerId + " when you sign up.";

        tap(invite, R.id.button_messaging);
        Intent sms = shadowOf(app).getNextStartedActivity();
        assertEquals(Uri.parse("smsto:"), sms.getData());
        assertEquals(body, sms.getStringExtra("sms_body"));

        tap(invite, R.id.button_email);
        // Email is sent through a chooser, so the real intent is the one wrapped in EXTRA_INTENT.
        Intent email = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(body, email.getStringExtra(Intent.EXTRA_TEXT));

        tap(invite, R.id.button_facebook);
        Intent fb = shadowOf(app).getNextStartedActivity();
        assertEquals("com.facebook.FacebookActivity", fb.getComponent().getClassName());
        assertEquals("https://www.rideshare.example", fb.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS")
                .getBundle("params").getString("link"));

        tap(invite, R.id.button_twitter);
        Uri tweet = shadowOf(app).getNextStartedActivity().getData();
        // Host and path are joined to check the tweet intent URL without its query.
        assertEquals("www.twitter.com/intent/tweet", tweet.getHost() + tweet.getPath());
        assertTrue(tweet.getQueryParameter("text").contains("ROBIN" + passengerId));
    }

    @Test
    public void installReferrerCodeIsPrefilledOnSignUpAndDroppedAfterTheServerRefusesIt() throws Exception {
        // The referrer is URL-encoded: %3D is = and %26 is &, so it holds utm_source=flyer and
        // promo_code=NOSUCH.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source%3Dflyer%26promo_code%3DNOSUCH"));
        SplashActivity splash = launch();
        // Waits for the splash screen's context request before calling the sign-up handler
        // directly.
        await(() -> server.lastRequest("GET", "application_context") != null);
        splash.onSignupButtonClick(null);
        CreateAccountActivity signUp = next(CreateAccountActivity.class);
        assertEquals("NOSUCH", text(signUp, R.id.create_account_promo_code_field));

        signUp(signUp, "new@example.com", "Secret123", "Nia", "4155550177");
        EnterPromoCodeActivity promo = next(EnterPromoCodeActivity.class);
        // The first credits request after sign-up carries the referrer's code.
        assertEquals("NOSUCH", server.requests().stream().filter(r -> r.path.endsWith("/credits")).findFirst().get()
                .body.get("code").getAsString());
        assertEquals(promo.getString(R.string.enter_promo_code_error_invalid_title), dialogTitle(this));
        // One digit per view in the given order: the redeem button is hidden and the body and both
        // links are shown.
        assertEquals("0111", shown(promo, R.id.enter_promo_code_redeem_button, R.id.enter_promo_code_body,
                R.id.enter_promo_code_redeem_link, R.id.enter_promo_code_skip_link));

        tap(promo, R.id.enter_promo_code_skip_link);
        deliverResult(signUp, promo);
        assertTrue(signUp.isFinishing());
        // Skipping after the refusal clears the stored referrer code to an empty string.
        assertEquals("", InstallationController.getPromoCode());
    }

    @Test
    public void driversCodeOffersToPayThatDriverThroughTheApp() throws Exception {
        storedRider();
        StubServer.Promo code = server.addPromoCode("CAB11", 500);
        // A code owned by driver 11 makes the credits screen offer to pay that driver instead of
        // plain OK.
        code.ownerType = "Driver";
        code.driverId = 11;
        SettingsActivity settings = openSettings();
        tap(settings, R.id.settings_promo_code);
        EnterPromoCodeActivity promo = next(EnterPromoCodeActivity.class);
        type(promo, R.id.enter_promo_code_input, "CAB11");
        tap(promo, R.id.enter_promo_code_redeem_button);
        NewCreditsActivity credits = next(NewCreditsActivity.class);
        assertEquals(credits.getString(R.string.new_credits_pay_with_flywheel), text(credits, R.id.new_credits_ok));
        assertEquals(credits.getString(R.string.no_thanks), text(credits, R.id.new_credits_alternative));
        // Accepting requests a ride straight away, with the driver's id as the requested driver.
        tap(credits, R.id.new_credits_ok);
        next(HailInProgressActivity.class);
        assertEquals("11", server.lastRequest("POST", "rides").body.get("requested_driver_xid").getAsString());
        assertTrue(credits.isFinishing());
    }
}
