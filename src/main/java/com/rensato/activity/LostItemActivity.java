/*
 * Shows a lost-item help screen for a finished ride, with the ride and driver details and buttons
 * to phone the driver or the cab company. create packs the driver, ride end time, place text and
 * company phone into intent extras. onCreate reads them back, and initUI builds the two-row list,
 * wires the buttons and decides whether calling the driver is still offered. The driver option
 * lasts four hours after the ride ended. If that window is already over or there is no driver
 * phone, it is hidden at once; otherwise a Handler hides it when the window closes, and onDestroy
 * cancels that pending hide.
 */
package com.rensato.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.rensato.ListViewItem;
import com.rensato.ListViewItemAdapter;
import com.rensato.OnClickListenerNo2Tap;
import com.rensato.impl.App;
import com.rensato.models.Ride;
import com.rensato.passenger.R;
import com.rensato.view.ScreenHeader;

import java.util.ArrayList;
import java.util.List;

public class LostItemActivity extends BaseActivity {

    public final static String DRIVER_INFO_PARAM      = "driverInfoParam";
    public final static String END_OF_RIDE_TIME_PARAM = "endOfRideTimeParam";
    public final static String PLACE_INFO_PARAM       = "placeInfoParam";
    public final static String CAB_COMPANY_TEL_PARAM  = "cabCompanyTelParam";
    
    /**
     * Four hours in milliseconds: 4 × 60 × 60 × 1000 = 14,400,000.
     */
    private final static long CALL_DRIVER_DELAY = 4 * 60 * 60 * 1000;
    
    /**
     * Set only when a delayed hide is scheduled; otherwise it stays null, which onDestroy checks.
     */
    private Handler mHandler;
    
    public static void create(Context context,
                              Ride.Driver driver,
                              long endOfRideTime,
                              String placeInfo,
                              String cabCompanyTel) {
        Intent intent = new Intent(context, LostItemActivity.class);
        intent.putExtra(DRIVER_INFO_PARAM, driver);
        intent.putExtra(END_OF_RIDE_TIME_PARAM, endOfRideTime);
        intent.putExtra(PLACE_INFO_PARAM, placeInfo);
        intent.putExtra(CAB_COMPANY_TEL_PARAM, cabCompanyTel);
        tryStartActivity(context, intent, LostItemActivity.class);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.lost_items_activity);
        
        Bundle extras = getIntent().getExtras();
        // With no extras there is nothing to show, so the screen closes instead of reading absent
        // values.
        if (extras == null) {
            finish();
            return;
        }
        
        initUI((Ride.Driver)extras.getSerializable(DRIVER_INFO_PARAM),
                extras.getLong(END_OF_RIDE_TIME_PARAM),
                extras.getString(PLACE_INFO_PARAM),
                extras.getString(CAB_COMPANY_TEL_PARAM));
    }
    
    private void initUI(final Ride.Driver driver,
                        long endOfRideTime,
                        String placeInfo,
                        final String cabCompTel) {
        // getLong yields 0 when the extra is missing, so a zero end time counts as absent; the
        // screen needs both the driver and the time.
        if (driver == null || endOfRideTime == 0) {
            finish();
            return;
        }
        
        initListView(driver, endOfRideTime, placeInfo);
        
        findViewById(R.id.lost_items_call_driver_button).setOnClickListener(
                new OnClickListenerNo2Tap("call_driver_button", TAG) {

            @Override
            public void onClick(View v) {
                super.onClick(v);
                App.makePhoneCall(driver.phone);
            }
        });
        
        findViewById(R.id.lost_items_call_company_button).setOnClickListener(
                new OnClickListenerNo2Tap("call_company_button", TAG) {

            @Override
            public void onClick(View v) {
                super.onClick(v);
                App.makePhoneCall(cabCompTel);
            }
        });
        
        ((ScreenHeader)findViewById(R.id.header)).setBackAction(new Runnable() {
			@Override
			public void run() {
				LostItemActivity.this.finish();
			}
		});

        // Example: the ride ended at T and now is T + 1 h, so the delay is 4 h − 1 h = 3 h =
        // 10,800,000 ms before the driver button disappears.
        long endPlusDelay = endOfRideTime + CALL_DRIVER_DELAY;
        long currentTime = System.currentTimeMillis();
        long hideCallDriverDelay = endPlusDelay - currentTime;
        // A delay of zero or less means the four-hour window has already passed.
        if ((hideCallDriverDelay <= 0) || TextUtils.isEmpty(driver.phone)) {
            hideCallDriver();
        }
        else {
            updateCallInformation(hideCallDriverDelay);
        }
    }

    private void initListView(Ride.Driver driver,
                             long endOfRideTime,
                             String placeInfo) {
        List<com.rensato.ListViewItemBase> items = new ArrayList<com.rensato.ListViewItemBase>();

        items.add(new ListViewItem(
                                Ride.getFormattedDateAndTime(endOfRideTime),
                                "From: " + placeInfo, 
                                -1, 
                                R.drawable.ic_calendar));

        String cabNumLabel = " #";
        // Second row: the driver name over the fleet name, " #" and the cab number; fleet "City"
        // with cab 42 reads "City #42".
        items.add(new ListViewItem(
                driver.name, 
                driver.vehicle.fleet_name + cabNumLabel + driver.vehicle.cab_number, 
                -1, 
                R.drawable.ic_hollow_cab));
        
        ListViewItemAdapter adapter = new ListViewItemAdapter(getApplicationContext(), items);
        ListView listView = (ListView)findViewById(R.id.lost_items_list);
        listView.setAdapter(adapter);
    }
    
    /**
     * Switches to company-only mode: it hides the driver button, swaps the description and
     * restyles the company button. It runs either at once from initUI or later from the Handler.
     */
    private void hideCallDriver() {
        findViewById(R.id.lost_items_call_driver_button).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.lost_item_desc)).setText(R.string.lost_item_screen_description_company);
        ((Button)findViewById(R.id.lost_items_call_company_button)).setBackgroundResource(R.drawable.red_button_img);
    }
    
    private void updateCallInformation(long delay) {
        // The Handler is created on the UI thread during onCreate, so the posted hide runs on the
        // main looper, where it may touch views.
        mHandler = new Handler();
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hideCallDriver();
            }
        }, delay);
    }
    
    @Override
    public void onDestroy() {
        if (mHandler != null) {
            // Passing null removes every pending callback and message, so the hide cannot run
            // after the activity is destroyed.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        super.onDestroy();
    }
}
