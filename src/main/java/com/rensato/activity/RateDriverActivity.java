/*
 * Shows a screen for rating a driver who is passed in the launching intent. The save button logs
 * the chosen star rating as an analytics event and closes the screen. bindService in onCreate is
 * paired with unbindService in onDestroy, so the binding lasts exactly as long as the activity.
 */
package com.rensato.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.rensato.OnClickListenerNo2Tap;
import com.rensato.models.Ride;
import com.rensato.passenger.R;
import com.rensato.view.ClearableEditText;
import com.rensato.view.ScreenHeader;

public class RateDriverActivity extends BaseActivity {
	public static void create(Activity parent, Ride.Driver driver) {
		Intent intent = new Intent(parent, RateDriverActivity.class);
		// onCreate reads this back with getSerializableExtra under the same "driver" key.
		intent.putExtra("driver", driver);
        tryStartActivity(parent, intent, RateDriverActivity.class);
	}

	private Ride.Driver driver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rate_driver);
		bindService();
		driver = (Ride.Driver) getIntent().getSerializableExtra("driver");

		((ScreenHeader) findViewById(R.id.header)).setBackAction(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, TAG);

		TextView driverName = (TextView) findViewById(R.id.driver_name);
		TextView driverCabInfo = (TextView) findViewById(R.id.driver_cab_info);
		// These are final so that the anonymous click listener below can read them.
		final RatingBar driverRating = (RatingBar) findViewById(R.id.driver_rating);
		final ClearableEditText comment = (ClearableEditText) findViewById(R.id.comment);

		findViewById(R.id.save).setOnClickListener(new OnClickListenerNo2Tap("save_button", TAG) {
			@Override
			public void onClick(View v) {
				super.onClick(v);
				// The rating is read when the button is clicked, so it reflects the user's latest
				// choice, for example 4.0 for four stars.
				float rating = driverRating.getRating();
				comment.getText().toString();
				RateDriverActivity.this.track("rate_driver_rating", "rating", rating);
				RateDriverActivity.this.finish();
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onDestroy() {
		unbindService();
		super.onDestroy();
	}

	/**
	 * Nothing on this screen waits for the service connection, so this callback does no work.
	 */
	@Override
	public void serviceConnected() {
	}
}
