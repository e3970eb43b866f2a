/*
 * Shows the screen for when no driver could be found and offers two ways out. The OK button clears
 * the session's ride, sends a null ride update through the session's activity controller and
 * closes the screen. The contact button opens the feedback screen for a result, and a successful
 * send closes this screen as well.
 */
package com.rensato.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.rensato.OnClickListenerNo2Tap;
import com.rensato.impl.SessionService;
import com.rensato.passenger.R;

/**
 * When driver couldn't be found - this activity should be displayed
 *
 */
public class CouldNotFindDriverActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.could_not_find_driver);

		findViewById(R.id.could_not_find_ok_button).setOnClickListener(new OnClickListenerNo2Tap("could_not_find_driver_ok_button", TAG) {
			@Override
			public void onClick(View v) {
				super.onClick(v);
				// on ride cancellation - clear the session state
				SessionService.getInstance().clearRide();
				// Runs after clearRide so that listeners get a null ride once the session no
				// longer holds one.
				SessionService.getInstance().getActivityController().rideUpdate(null);
				finish();
			}
		});
		findViewById(R.id.contact_us) .setOnClickListener(new OnClickListenerNo2Tap("could_not_find_driver_contact_us_button", TAG) {
			@Override
			public void onClick(View v) {
                super.onClick(v);
                Intent intent = new Intent(CouldNotFindDriverActivity.this, FeedbackActivity.class);
                startActivityForResult(intent, R.id.FEEDBACK_SEND_REQUEST_CODE);
			}
		});
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both checks are needed: a canceled feedback screen or any other request code leaves this
		// screen open.
		if (resultCode == RESULT_OK && requestCode == R.id.FEEDBACK_SEND_REQUEST_CODE) {
			// the feedback was sent with success - just finish the dialog
			finish();
		}
	}
}
