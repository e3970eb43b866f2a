/*
 * Places a phone call to a number given in the launching intent, but first makes sure the
 * CALL_PHONE permission is held, and shows an explanation screen only while it is missing. The
 * static create method stores the number under the TEL extra, and onCreate reads it into mTel.
 * onCreate and onResume place the call and close the screen as soon as the permission is found
 * granted. The grant button asks the system for the permission, and onRequestPermissionsResult
 * then either calls or switches between the grant and settings button groups and their text.
 */
package com.rensato.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.rensato.impl.AnalyticsService;
import com.rensato.impl.App;
import com.rensato.passenger.R;
import com.rensato.view.ScreenHeader;

public class PhoneCallPermissionActivity extends BaseActivity {
	public static void create(Context context, String tel) {
		Intent intent = new Intent(context, PhoneCallPermissionActivity.class);
		intent.putExtra(TEL, tel);
        tryStartActivity(context, intent, PhoneCallPermissionActivity.class);
	}

	private static final String TEL = "TEL";

	private String mTel;
	private TextView mText;
	private View mButtonsSettings;
	private View mButtonsGrant;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phone_call_permission);

		((ScreenHeader) findViewById(R.id.header)).setBackAction(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});

		// mTel stays null when there is no intent.
		if (getIntent() != null) {
			mTel = getIntent().getStringExtra(TEL);
		}

		mText = (TextView) findViewById(R.id.text);
		mButtonsSettings = findViewById(R.id.buttons_settings);
		// The screen starts with the grant group shown. onRequestPermissionsResult swaps the two
		// groups once the user has answered the system dialog.
		mButtonsSettings.setVisibility(View.GONE);
		mButtonsGrant = findViewById(R.id.buttons_grant);
		mButtonsGrant.setVisibility(View.VISIBLE);

		// When the permission is already held, the call goes out at once and the screen closes
		// before the user can interact with it.
		if (checkPermissions(false)) {
			makePhoneCall(mTel);
			finish();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		setTitle(getString(R.string.app_name) + ": " + getString(R.string.call_driver_permission_title));
	}

	@Override
	public void onResume() {
		// Checks again when the user returns from the system settings screen, where the permission
		// may have been granted by hand. A grant in the system dialog has already called and finished.
		super.onResume();
		if (!isFinishing() && checkPermissions(false)) {
			makePhoneCall(mTel);
			finish();
		}
	}

	public void onCancelButtonClick(View v) {
		AnalyticsService.trackEvent("phone_call_permissions_cancel_button", TAG);
		finish();
	}

	public void onSettingsButtonClick(View v) {
		AnalyticsService.trackEvent("phone_call_permissions_settings_button", TAG);
		App.openApplicationDetailsSettings(this);
	}

	public void onGrantButtonClick(View v) {
		AnalyticsService.trackEvent("phone_call_permissions_grant_button", TAG);
		// Checks again before asking, since the permission may have been granted in settings in
		// the meantime. Otherwise the system dialog's answer arrives later in
		// onRequestPermissionsResult.
		if (checkPermissions(false)) {
			makePhoneCall(mTel);
			finish();
		} else {
			checkPermissions(true);
		}
	}

	/**
	 * Returns true only if every listed permission is granted. When asked to, it also starts the
	 * system request, which is asynchronous, so the returned value still reflects the state before
	 * the user answers.
	 */
	private boolean checkPermissions(boolean enableRequestMissing) {
		String[] permissions = new String[] { Manifest.permission.CALL_PHONE };
		boolean havePermissions = true;
		for (String permission : permissions) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				havePermissions = false;
			}
		}
		if (enableRequestMissing && !havePermissions) {
			// The request code is a resource id, which onRequestPermissionsResult compares against
			// to recognise this request.
			ActivityCompat.requestPermissions(this, permissions, R.id.PERMISSIONS_REQUEST);
		}
		return havePermissions;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == R.id.PERMISSIONS_REQUEST) {
			// permissions and grantResults are parallel arrays. If both are empty, the loop does
			// nothing and the screen stays as it was.
			for (int i = 0, len = permissions.length; i < len; i++) {
				String permission = permissions[i];
				int grantResult = grantResults[i];

				switch (permission) {
					case Manifest.permission.CALL_PHONE:
						if (grantResult == PackageManager.PERMISSION_DENIED) {
							// A denial with no rationale to show means the system will not show
							// the dialog again, so the user is sent to app settings instead.
							// Otherwise the grant button stays, with the rationale text.
							if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
								mButtonsGrant.setVisibility(View.GONE);
								mButtonsSettings.setVisibility(View.VISIBLE);
								mText.setText(getString(R.string.call_driver_permission_body) + "\n"
										+ getString(R.string.permission_required_body));
							} else {
								mButtonsSettings.setVisibility(View.GONE);
								mButtonsGrant.setVisibility(View.VISIBLE);
								mText.setText(R.string.permissions_required_rationale_body_phone);
							}
						} else {
							makePhoneCall(mTel);
							finish();
						}
						break;
				}
			}
		}
	}

	private void makePhoneCall(String tel) {
		String uri = "tel:" + tel;
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));
		// NEW_TASK is needed because the call is started from the application context rather than
		// from this activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		App.getContext().startActivity(intent);
	}
}
