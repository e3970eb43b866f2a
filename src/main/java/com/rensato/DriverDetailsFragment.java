/*
 * Fragment that shows a driver's name, fleet, cab number and a call button, taken from a
 * serialized Ride.Driver in its arguments. When the arguments hold no driver, it hides the details
 * container instead.
 */
package com.rensato;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rensato.impl.App;
import com.rensato.models.Ride;
import com.rensato.passenger.R;

public class DriverDetailsFragment extends Fragment {

	public static String DRIVER_EXTRA = "driver";
	public static String DRIVER_NAME_DESC = "DRIVER_NAME_DESC";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.driver_details, container, false);
		
		// Arguments must be set. The driver comes from DRIVER_EXTRA, and DRIVER_NAME_DESC
		// optionally replaces the displayed name, falling back to the driver's own name when
		// empty.
		Bundle args = getArguments();
		Ride.Driver driver = (Ride.Driver) args.getSerializable(DRIVER_EXTRA);
		if (driver != null) {
			String name = args.getString(DRIVER_NAME_DESC);

			if( TextUtils.isEmpty(name)) {
				name = driver.name;
			}

			ImageView phone = (ImageView) root.findViewById(R.id.driverinfo_call_driver);
			TextView nameTextView = (TextView) root.findViewById(R.id.driverinfo_line1);
			TextView fleetnameTextView = (TextView) root.findViewById(R.id.driverinfo_fleet_name);
			TextView cabnumberTextView = (TextView) root.findViewById(R.id.driverinfo_cab_number);

			// Assumes the driver has a vehicle; the cab number is shown with a leading '#'.
			cabnumberTextView.setText("#" + driver.vehicle.cab_number);
			fleetnameTextView.setText(driver.vehicle.fleet_name);
			nameTextView.setText(name);

			// Held in a final local so the click listener captures the phone number at creation
			// time.
			final String driverPhone = driver.phone;
			phone.setOnClickListener(new OnClickListenerNo2Tap() {
				@Override
				public void onClick(View v) {
					super.onClick(v);
					App.makePhoneCall(driverPhone, true);
				}
			});

			UI.applyCustomFont(root);
		}
		else {
			root.findViewById(R.id.driver_details_view).setVisibility(View.GONE);
		}
		return root;
	}
}
