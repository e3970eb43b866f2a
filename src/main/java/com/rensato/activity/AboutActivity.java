/*
 * Runs the about screen: a version line and buttons that open the privacy, terms and cancellation
 * pages in the embedded browser, plus developer tools that appear only when
 * BuildConfig.isDebuggable is true. Those tools pick the backend server URL, switch the Bluetooth
 * and crashlytics flags stored in Account, open GPS settings, and mail the device log to the
 * address in the email field. The service is bound in onCreate and unbound in onDestroy.
 * serviceConnected fills the email field from the passenger once binding completes, so the field
 * can still be empty if logs are sent before then.
 */
package com.rensato.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.rensato.OnClickListenerNo2Tap;
import com.rensato.hootex.HootexRequest;
import com.rensato.impl.Account;
import com.rensato.impl.AnalyticsService;
import com.rensato.impl.App;
import com.rensato.impl.BuildConfig;
import com.rensato.models.Passenger;
import com.rensato.passenger.R;
import com.rensato.view.ScreenHeader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Date;

/**
 * The env* fields are kept as fields so that each environment click handler can repaint all three
 * rows, not just the one tapped.
 */
public class AboutActivity extends BaseActivity {

    TextView envProduction;
    TextView envAcceptance;
    TextView envStaging;
    CompoundButton crashlyticsSwitch;

    /**
     * This utility method creates a new instance of this activity.
     * @param context The context in which to start.
     */
    public static void create(Context context) {
        // Only the class is set on the intent; the screen reads nothing from extras and builds
        // itself from BuildConfig and Account.
        final Intent intent = new Intent(context, AboutActivity.class);
        tryStartActivity(context, intent, AboutActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        // Binding here pairs with unbindService in onDestroy; the passenger data used by
        // serviceConnected only arrives after this binding completes.
        bindService();

        final ScreenHeader mHeader = (ScreenHeader) findViewById(R.id.header);
        mHeader.setBackAction(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });

        final View aboutPrivacy = findViewById(R.id.about_privacy_button);
        aboutPrivacy.setOnClickListener(new OnClickListenerNo2Tap("privacy_button", TAG) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                App.openEmbeddedBrowser(AboutActivity.this, getString(R.string.about_privacy_url), getString(R.string.about_privacy_text));
            }
        });

        final View aboutTerms = findViewById(R.id.about_terms_button);
        aboutTerms.setOnClickListener(new OnClickListenerNo2Tap("terms_button", TAG) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                App.openEmbeddedBrowser(AboutActivity.this, getString(R.string.about_terms_url), getString(R.string.about_terms_text));
            }
        });

        final View aboutCancellationPolicy = findViewById(R.id.about_cancellation_policy_button);
        aboutCancellationPolicy.setOnClickListener(new OnClickListenerNo2Tap("cancellation_policy_button", TAG) {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                App.openEmbeddedBrowser(AboutActivity.this, getString(R.string.about_cancellation_policy_url), getString(R.string.about_cancellation_policy_text));
            }
        });

        TextView version = (TextView) findViewById(R.id.about_version);
        // The version label is the localized prefix, a space, then BuildConfig.VERSION.
        version.setText(getString(R.string.about_version) + " " + BuildConfig.VERSION);

        View settings_gps = findViewById(R.id.settings_gps);
        // In release builds the row is hidden with GONE, which also frees its layout space, and no
        // click listener is ever attached to it.
        settings_gps.setVisibility(BuildConfig.isDebuggable ? View.VISIBLE : View.GONE);
        if(BuildConfig.isDebuggable){
            settings_gps.setOnClickListener(new OnClickListenerNo2Tap("gps_settings_button",TAG) {
                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    GpsSettingsActivity.create(AboutActivity.this);
                }
            });
        }

        // Debug-only: the whole environment block is hidden otherwise, and the row views are
        // looked up only in debug builds, so envProduction, envAcceptance and envStaging stay null
        // in release builds.
        findViewById(R.id.settings_env).setVisibility(BuildConfig.isDebuggable ? View.VISIBLE : View.GONE);
        if(BuildConfig.isDebuggable){

            envProduction = (TextView) findViewById(R.id.env_production);
            envAcceptance = (TextView) findViewById(R.id.env_acceptance);
            envStaging = (TextView) findViewById(R.id.env_staging);
            // The highlighted row comes from an exact string match against the stored server URL;
            // if the stored URL matches none of the three, all rows start unselected.
            String url = Account.getInstance().getServerURL();

            setSelected(envProduction, "https://mobile.rideapp.example".equals(url));
            setSelected(envAcceptance, "https://mobile-acceptance.rideapp.example".equals(url));
            setSelected(envStaging, "https://mobile-staging.rideapp.example".equals(url));

            envProduction.setOnClickListener(new OnClickListenerNo2Tap("environment_production_button", TAG) {
                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    // All three rows are repainted on each click, so exactly one stays highlighted
                    // after any tap, whatever the starting state.
                    setSelected(envProduction, true);
                    setSelected(envAcceptance, false);
                    setSelected(envStaging, false);
                    onEnvChange("https://mobile.rideapp.example");
                }
            });
            envAcceptance.setOnClickListener(new OnClickListenerNo2Tap("environment_acceptance_button", TAG) {
                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    setSelected(envProduction, false);
                    setSelected(envAcceptance, true);
                    setSelected(envStaging, false);
                    onEnvChange("https://mobile-acceptance.rideapp.example");
                }
            });
            envStaging.setOnClickListener(new OnClickListenerNo2Tap("environment_staging_button", TAG) {
                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    setSelected(envProduction, false);
                    setSelected(envAcceptance, false);
                    setSelected(envStaging, true);
                    onEnvChange("https://mobile-staging.rideapp.example");
                }
            });
        }

        final EditText emailText = (EditText) findViewById(R.id.account_email_field);
        // The email field and the send button below are shown only in debug builds; in release
        // builds they stay in the layout but are GONE and have no listeners.
        emailText.setVisibility(BuildConfig.isDebuggable ? View.VISIBLE : View.GONE);

        final Button sendLogs = (Button) findViewById(R.id.send_logs);
        sendLogs.setVisibility(BuildConfig.isDebuggable ? View.VISIBLE : View.GONE);

        CompoundButton bluetoothSwitch = (CompoundButton) findViewById(R.id.bluetooth);
        bluetoothSwitch.setVisibility(BuildConfig.isDebuggable ? View.VISIBLE : View.GONE);

        CompoundButton crashlyticsSwitch = (CompoundButton) findViewById(R.id.crashlytics);
        crashlyticsSwitch.setVisibility(BuildConfig.isDebuggable ? View.VISIBLE : View.GONE);

        if(BuildConfig.isDebuggable){
            // The switch is set from Account before its listener is attached, so this initial
            // setChecked does not write the value back or fire a tracking event.
            bluetoothSwitch.setChecked( Account.getInstance().isBluetoothEnabled() );
            bluetoothSwitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // The new state is stored at once; turning the switch on reports a normal
                    // event and turning it off reports an error event under the same name.
                    Account.getInstance().enableBluetooth( isChecked );
                    if( isChecked ){
                        track("about_screen_bluetooth_switch");
                    }
                    else {
                        trackError("about_screen_bluetooth_switch");
                    }
                }
            });

            // As with the Bluetooth switch, the stored value is shown first and the listener added
            // afterwards to avoid a spurious change callback.
            crashlyticsSwitch.setChecked( Account.getInstance().isCrashlyticsEnabled() );
            crashlyticsSwitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    Account.getInstance().enableCrashlytics(isChecked);
                    if( isChecked ){
                        track("about_screen_crashlytics_switch");

                    }
                    else {
                        trackError("about_screen_crashlytics_switch");
                        // Turning the switch off stores the flag and tells the user it takes
                        // effect only after leaving the app.
                        App.showToast( "Exit app to disable crashlytics" );
                    }
                }
            });

            sendLogs.setOnClickListener(new OnClickListenerNo2Tap("send_logs_button", TAG) {
                @Override
                public void onClick(View v) {
                    super.onClick(v);
                    try {
                        // The -d option makes logcat dump the current buffer and exit, so the read
                        // loop below ends; -s with the tag name keeps only lines from that tag,
                        // and -v time prefixes each line with a timestamp.
                        Process process = Runtime.getRuntime().exec("logcat -v time -d -s Flywheel");
                        BufferedReader bufferedReader = new BufferedReader(
                                new InputStreamReader(process.getInputStream()));

                        StringBuilder log=new StringBuilder();
                        String line;
                        try {
                            // Lines are rejoined with the platform line separator, since readLine
                            // strips the original line endings.
                            while ((line = bufferedReader.readLine()) != null) {
                                log.append(line);
                                log.append(System.getProperty("line.separator"));
                            }
                        } finally {
                            // Runs even when reading throws, so the reader is closed and the
                            // logcat process destroyed before the IOException reaches the outer
                            // catch.
                            bufferedReader.close();
                            process.destroy();
                        }

                        // The trimmed field text becomes the mailto recipient; it is filled from
                        // the passenger in serviceConnected but can be edited by hand before
                        // sending.
                        String path = emailText.getText().toString().trim();
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto",path, null));
                        // The subject is "logs - " plus the current time in dd-MM-yyyy hh:mm:ss
                        // form; hh is the 12-hour clock.
                        intent.putExtra(Intent.EXTRA_SUBJECT, "logs - " + DateFormat.format("dd-MM-yyyy hh:mm:ss", new Date()).toString());
                        intent.putExtra(Intent.EXTRA_TEXT, log.toString());
                        // A chooser is shown so the user picks which mail app receives the log
                        // text as the body.
                        startActivity(Intent.createChooser(intent, "Send mail..."));
                    } catch (IOException e) {
                        // Reached when logcat cannot be started or its output cannot be read;
                        // nothing is sent in that case.
                        App.showToast("Could not read the log");
                    }
                }
            });
        }
    }

    @Override
    public void serviceConnected() {
        // Only debug builds fill the email field, matching its visibility in onCreate; a null
        // passenger leaves the field unchanged.
        Passenger passenger = flywheelService.getPassenger();
        if (BuildConfig.isDebuggable && passenger != null) {
            EditText emailText = (EditText) findViewById(R.id.account_email_field);
            emailText.setText(passenger.email);
        }
    }

    @Override
    public void onDestroy(){
        // Unbinding before super.onDestroy releases the binding made in onCreate while the
        // activity is still intact.
        unbindService();
        super.onDestroy();
    }

    @Override
    public void onStart(){
        super.onStart();
        setTitle(getString(R.string.app_name) + ": " + getString(R.string.about_title));
    }

    /**
     * Paints one environment row: selected rows get the selected text color and checked
     * background, others the normal pair.
     */
    private void setSelected(TextView view, boolean selected) {
        view.setTextColor(getResources().getColor(selected ?
                R.color.tip_text_selected : R.color.tip_text));
        view.setBackgroundColor(getResources().getColor(selected ?
                R.color.radio_button_checked : R.color.radio_button_normal));
    }

    /**
     * Called only from onEnvChange; fullLogout runs only when the service reports a logged-in
     * session, while HootexRequest.destroy is called either way.
     */
    private void logout() {
        HootexRequest.destroy();
        if(isServiceLoggedIn()){
            flywheelService.fullLogout();
        }
    }

    /**
     * The new URL is saved first, then the session is ended and analytics told of the environment
     * change; the toast asks for a restart because some settings are only picked up at startup.
     */
    private void onEnvChange(String serverURL) {
        Account.getInstance().setServerURL(serverURL);
        logout();
        AnalyticsService.updateEnvironment();

        App.showToast("Restart the application in order to update the Facebook application ID.");
    }
}
