/*
 * Shows the fare schedule from the app-wide application context as four rows: base fare, per-mile,
 * per-minute and service fee. Each amount is formatted in the context's currency and placed into
 * its own string resource. When no schedule is available, the screen shows a toast, records an
 * analytics event and closes before building any rows.
 */
package com.rensato.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.rensato.impl.App;
import com.rensato.models.ApplicationContext;
import com.rensato.passenger.R;
import com.rensato.utils.CurrencyUtils;
import com.rensato.view.ScreenHeader;

public class FareDisclosureActivity extends BaseActivity {

    public static void create(Context context) {
        final Intent intent = new Intent(context, FareDisclosureActivity.class);
        tryStartActivity(context, intent, FareDisclosureActivity.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fare_disclosure);

        ScreenHeader header = (ScreenHeader) findViewById(R.id.header);
        header.setBackAction(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        });

        ApplicationContext.FareSchedule disclosure = App.applicationContext.getFareDisclosure();
        // The return is needed because finish() does not stop onCreate; without it the rows below
        // would read fields of a null schedule.
        if (null == disclosure) {
            App.showToast(R.string.fare_disclosure_not_available, android.widget.Toast.LENGTH_LONG);
            track("null_disclosure", new String[0]);
            finish();
            return;
        } else {
            // Logs the whole schedule, through its toString(), as a single analytics parameter.
            track("disclosure_details", new String[]{
                    "disclosure_details",
                    disclosure.toString()});
        }

        ((TextView)findViewById(R.id.base_fare)).setText(
                getString(R.string.fare_disclosure_base_rate,
                        CurrencyUtils.formatAmount(disclosure.base_fare,
                        App.applicationContext.getCurrency()))
        );
        ((TextView)findViewById(R.id.miles)).setText(
                getString(R.string.fare_disclosure_miles,
                        CurrencyUtils.formatAmount(disclosure.cost_per_mile,
                        App.applicationContext.getCurrency()))
        );
        ((TextView)findViewById(R.id.minute)).setText(
                getString(R.string.fare_disclosure_minute,
                        CurrencyUtils.formatAmount(disclosure.cost_per_minute,
                        App.applicationContext.getCurrency()))
        );
        ((TextView)findViewById(R.id.service_fee)).setText(
                getString(R.string.fare_disclosure_service_fee,
                        CurrencyUtils.formatAmountSimple(disclosure.service_fee,
                        App.applicationContext.getCurrency()))
        );
    }

    @Override
    public void onStart() {
        super.onStart();

        // The window title joins the app name and the fare disclosure settings label with a colon
        // and a space.
        setTitle(getString(R.string.app_name) + ": " + getString(R.string.settings_fare_disclosure));
    }

}
