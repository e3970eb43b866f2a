package com.rensato.activity;

import android.content.Intent;
import android.os.Bundle;

import com.rensato.impl.Notifications;
import com.rensato.impl.SessionService;

/**
 * Entry point for a tapped notification. It has no layout of its own and always finishes during
 * onCreate.
 */
public class FlywheelActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // upon tapping the notification entry, start the main Activity

        PickupLocationActivity pickup = (PickupLocationActivity) BaseFragmentActivity
                .getInstanceOf(PickupLocationActivity.class); 
        
        // Splash starts only when no pickup screen instance exists. Otherwise the existing screen
        // receives the ride update below.
        if (null == pickup) { 
            startActivity(new Intent(this, SplashActivity.class));
        }

        // pass the current ride to the activity controller
        SessionService.getInstance().getActivityController()
                .rideUpdate(SessionService.getInstance().getRide());

        finish();
        // The notification is cleared after finish() is requested, in every path.
        Notifications.clearNotification();
    }

}
