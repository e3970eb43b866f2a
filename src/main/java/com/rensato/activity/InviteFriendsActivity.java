/*
 * Shows an invite-friends screen that displays the caller's referral code and the reward amounts
 * for both sides, and lets the user share an invite by SMS, email, Facebook or Twitter. Callers
 * launch it through the static create methods, which pack the screen options into Intent extras
 * that setupUI reads back in onCreate. The screen is first filled from the app-wide cached
 * context; renewAppContext then asks the server for fresh data near the last known location, and a
 * successful reply re-runs setInviteAmount, which rewrites the amounts and rebuilds every share
 * message.
 */
package com.rensato.activity;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rensato.OnClickListenerNo2Tap;
import com.rensato.impl.App;
import com.rensato.impl.LocationService;
import com.rensato.models.ApplicationContext;
import com.rensato.net.Applications;
import com.rensato.passenger.R;
import com.rensato.utils.CurrencyUtils;
import com.rensato.view.ScreenHeader;
import com.facebook.CallbackManager;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

public class InviteFriendsActivity extends BaseActivity {
    /*
     * Fields
     */
    public static final String BACK_BUTTON_PARAM = "invite_friends_show_back_button";
    public static final String HEADER_PARAM = "invite_friends_header";
    public static final String BUTTON_TEXT_PARAM = "invite_friends_button_text";
    public static final String REFERRAL_CODE_PARAM = "invite_friends_referral";

    /**
     * Receives the results that onActivityResult forwards, so the Facebook share dialog can finish
     * its flow.
     */
    CallbackManager mCallbackManager;
    ShareDialog mShareDialog;

    /*
     * Public Methods
     */

    public static void create(Context context, String referalCode) {
        // Shortcut that shows the back icon, uses the default header and an OK label; because the
        // back icon is shown, setupUI hides the done button and that label is never displayed.
        create(context, true, App.getContext().getString(R.string.invite_friends_header), App.getContext().getString(R.string.ok), referalCode);
    }

    public static void create(Context context, boolean showBackButton, String header, String buttonText, String referalCode) {
        Intent i = new Intent(context, InviteFriendsActivity.class);
        i.putExtra(BACK_BUTTON_PARAM, showBackButton);
        i.putExtra(HEADER_PARAM, header);
        i.putExtra(BUTTON_TEXT_PARAM, buttonText);
        i.putExtra(REFERRAL_CODE_PARAM, referalCode);
        tryStartActivity(context, i, InviteFriendsActivity.class);
    }

    /*
     * Overriden Methods
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.invite_friends);

        // Paired with unbindService in onDestroy.
        bindService();

        // Facebook is initialized before the callback manager and share dialog are built, and
        // before setupUI checks ShareDialog.canShow.
        App.getInstance().initializeFacebook();
        mCallbackManager = CallbackManager.Factory.create();
        mShareDialog = new ShareDialog(this);

        // setupUI must run first so the views already hold cached amounts and share handlers
        // before any fresher server reply replaces them.
        setupUI();
        renewAppContext();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        if (isServiceConnected());
        super.onStart();
    }

    @Override
    public void onDestroy() {
        // Unbinds before the base class tears the activity down, matching bindService in onCreate.
        unbindService();
        super.onDestroy();
    }

    @Override
    public void serviceConnected() {
        if (isRunning) {
        }
    }

    /*
     * Private Methods
     */

    private void setupUI() {
        Intent i = getIntent();
        // Defaults to true when the extra is missing, which hides the done button and leaves the
        // header's back action as the way out.
        boolean showBackButton = i.getBooleanExtra(BACK_BUTTON_PARAM, true);
        String header = i.getStringExtra(HEADER_PARAM);
        String code = i.getStringExtra(REFERRAL_CODE_PARAM);

        ScreenHeader title = (ScreenHeader) findViewById(R.id.header);
        title.setText(header);
        title.showBackIcon(showBackButton);
        title.setBackAction(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });

        Button done = (Button) findViewById(R.id.invite_friends_done);
        // Exactly one exit control is offered: with the back icon shown the done button is hidden;
        // with it hidden, the done button appears with the caller's label.
        if (showBackButton) {
            done.setVisibility(View.GONE);
        } else {
            String buttonText = i.getStringExtra(BUTTON_TEXT_PARAM);
            done.setVisibility(View.VISIBLE);
            done.setText(buttonText);
        }

        TextView body = (TextView) findViewById(R.id.invite_friends_body);
        body.setText(getString(R.string.invite_friends_body));

        TextView referral_code = (TextView) findViewById(R.id.invite_friends_code);
        referral_code.setText(getString(R.string.invite_friends_code, code));

        // The cached invite data may be null; setInviteAmount then falls back to default amounts.
        setInviteAmount(App.applicationContext.invite_friends);
    }

    /**
     * Runs from setupUI and again from the network callback, so the amount labels and share texts
     * are rewritten whenever newer invite data arrives.
     */
    private synchronized void setInviteAmount(ApplicationContext.InviteFriends inviteFriends) {

        // With no invite data both amounts fall back to 1000 before being formatted in the cached
        // currency.
        int inviterAmount = inviteFriends != null ? inviteFriends.inviter_amount : 1000;
        int inviteeAmount = inviteFriends != null ? inviteFriends.invitee_amount : 1000;

        Intent i = getIntent();
        final String code = i.getStringExtra(REFERRAL_CODE_PARAM);
        final String friendAmount = CurrencyUtils.formatAmountSimple(inviteeAmount, App.applicationContext.getCurrency());
        final String yourAmount = CurrencyUtils.formatAmountSimple(inviterAmount, App.applicationContext.getCurrency());

        TextView give = (TextView) findViewById(R.id.invite_friends_give);
        TextView get = (TextView) findViewById(R.id.invite_friends_get);
        give.setText(getString(R.string.invite_friends_give, friendAmount));
        get.setText(getString(R.string.invite_friends_get, yourAmount));

        // Re-registering the click listeners replaces the old ones, so each share message carries
        // the latest friend amount.
        setupShareButtons(code, friendAmount);

    }

    private void setupShareButtons(final String code, final String friendAmount) {

        // Every message text is built once here and captured by the listeners below, so a change
        // in amount needs another call to this method.
        final String messageSubject = getString(R.string.invite_friends_message_subject, friendAmount);
        final String messageBody = getString(R.string.invite_friends_message_body, friendAmount, code);
        final String twitterMessage = getString(R.string.invite_friends_twitter_message, friendAmount, code);

        final String fbTitle = getString(R.string.invite_friends_fb_title, friendAmount);

        Button messaging = (Button) findViewById(R.id.button_messaging);
        messaging.setOnClickListener(new OnClickListenerNo2Tap("invite_friend_sms_button", TAG) {
            @Override
            public void onClick(View v) {
                super.onClick(v);

                // The smsto URI has no recipient, so the messaging app lets the user pick
                // contacts; the text travels in the sms_body extra.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
                intent.putExtra("sms_body", messageBody);
                intent.putExtra("compose_mode", true);
                startActivity(intent);
            }
        });

        Button emailButton = (Button) findViewById(R.id.button_email);
        emailButton.setOnClickListener(new OnClickListenerNo2Tap("invite_friend_email_button", TAG) {
            @Override
            public void onClick(View v) {
                super.onClick(v);

// Send it off to the Activity Chooser
                final Intent emailIntent = new Intent(Intent.ACTION_SEND);
                // Wrapped in a chooser with an empty title, so the user picks which app sends the
                // subject and body.
                emailIntent.setType("plain/text");
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, messageSubject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, messageBody);
                startActivity(Intent.createChooser(emailIntent, ""));
            }
        });

        Button facebookButton = (Button) findViewById(R.id.button_facebook);
        // When the installed Facebook support cannot show link content, the button is hidden
        // rather than left without a handler.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            facebookButton.setOnClickListener(new OnClickListenerNo2Tap("invite_friend_facebook_button", TAG) {
                @Override
                public void onClick(View v) {
                    super.onClick(v);

                    ShareLinkContent content = getFlywheelFBShare(fbTitle, messageBody);
                    mShareDialog.show(content);

                }
            });
        } else {
            facebookButton.setVisibility(View.GONE);
        }

        // Null when the Twitter app is not installed, in which case the button is hidden.
        final Intent twitterIntent = getTwitterIntent(App.getContext(), twitterMessage);
        Button twitterButton = (Button) findViewById(R.id.button_twitter);
        if (twitterIntent != null) {
            twitterButton.setOnClickListener(new OnClickListenerNo2Tap("invite_friend_twitter_button", TAG) {
                @Override
                public void onClick(View v) {
                    super.onClick(v);

                    startActivity(twitterIntent);
                }
            });
        } else {
            twitterButton.setVisibility(View.GONE);
        }

        Button done = (Button) findViewById(R.id.invite_friends_done);
        done.setOnClickListener(new OnClickListenerNo2Tap("invite_friend_done_button", TAG) {
            @Override
            public void onClick(View v) {
                super.onClick(v);

                finish();
            }
        });
    }

    private ShareLinkContent getFlywheelFBShare(String title, String body) {
        String url = "https://www.rideshare.example";
        String image = "https://pbs.twimg.com/profile_images/378800000050297396/7028d06b3d9ba9542a6ef2242f985c2e_bigger.png";

        return new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(url))
                .setContentTitle(title)
                .setContentDescription(body)
                .setImageUrl(Uri.parse(image))
                .build();
    }

    private Intent getTwitterIntent(Context context, String message) {
        Intent twIntent;

        try {
            // getPackageInfo throws when the package is absent; any exception leads to a null
            // result instead of an Intent.
            context.getPackageManager().getPackageInfo("com.twitter.android", 0); // Checks if Twitter exists

            // This intent will help you to launch if the person has the Twitter app installed on their phone
            twIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://www.twitter.com/intent/tweet?text=" + Uri.encode(message)));
        } catch (Exception e) {
            twIntent = null;
        }

        return twIntent;
    }

    private void renewAppContext() {
        Location loc = LocationService.getInstance().getLastLocation();
        // A missing location becomes 0,0, which the check below treats as unknown.
        double lat = (loc == null ? 0 : loc.getLatitude());
        double lng = (loc == null ? 0 : loc.getLongitude());

        // A request is made unless both coordinates are exactly zero; for example lat 0 and lng
        // 10.5 still triggers a refresh.
        if ((lat != 0.0d) || (lng != 0.0d))
            Applications.getInstance().getContext(lat, lng, new Applications.Listener() {
                @Override
                public void onApplicationsRequestDone(ApplicationContext response) {
                    // A null reply or one without invite data leaves the amounts already on screen
                    // unchanged.
                    if ((response != null) && (response.invite_friends != null)) {
                        setInviteAmount(response.invite_friends);
                    }
                }

                @Override
                public void onApplicationsRequestError(int errorCode, String errorMessage) {
                }
            });

    }
}
