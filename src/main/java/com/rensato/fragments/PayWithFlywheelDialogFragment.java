/*
 * Shows a frameless dialog that offers to pay for the ride and reports the user's choice to the
 * host activity. newInstance stores a Ride.Driver in the arguments only when the driver list is
 * enabled and a nearest-driver result exists. onCreateView then either shows that driver's name
 * and fleet, or, with no driver, hides those lines and switches to the text for several rides and
 * choosing a driver. Both buttons log an analytics event labelled with the driver name or "list"
 * and then dismiss the dialog, and only the pay button calls the listener, passing the driver,
 * which may be null. The host activity must implement the listener interface.
 */
package com.rensato.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.rensato.UI;
import com.rensato.impl.AnalyticsService;
import com.rensato.models.NearestDriverResult;
import com.rensato.models.Ride;
import com.rensato.passenger.R;

/**
 * Use the {@link PayWithFlywheelDialogFragment#newInstance} factory method to
 * create an instance of this fragment.
 * Activities that create an instance of this fragment must implement the
 * {@link PayWithFlywheelDialogFragment.onPayWithFlywheelFragmentInteractionListener} interface
 * to handle interaction events.
 */
public class PayWithFlywheelDialogFragment extends DialogFragment implements View.OnClickListener {
    private final String TAG = "PayWithFlywheelDialogFragment";

    private onPayWithFlywheelFragmentInteractionListener mListener;
    private Button payButton;
    private Button noButton;
    private TextView bodyTop;
    private TextView driverText;
    private TextView fleetText;
    /**
     * Null means list mode: no driver arguments were passed.
     */
    private Ride.Driver driver;

    public PayWithFlywheelDialogFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment PayWithFlywheelDialogFragment.
     */
    public static PayWithFlywheelDialogFragment newInstance(NearestDriverResult driverResult, boolean enableDriverList) {
        PayWithFlywheelDialogFragment fragment = new PayWithFlywheelDialogFragment();

        // The driver is stored only when both conditions hold; otherwise the fragment has no
        // arguments and opens in list mode.
        if (enableDriverList && driverResult != null) {
            Bundle args = new Bundle();
            args.putSerializable("driver", driverResult.toRideDriver());
            fragment.setArguments(args);
        }

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the dialog frame and uses a translucent theme so that only the custom layout is
        // visible.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.pay_with_flywheel_popup, container, false);
        UI.applyCustomFont(view);

        bodyTop = (TextView) view.findViewById(R.id.bodyTop);
        driverText = (TextView) view.findViewById(R.id.bodyDriver);
        fleetText = (TextView) view.findViewById(R.id.bodyFleet);

        payButton = (Button) view.findViewById(R.id.pay_button);
        noButton = (Button) view.findViewById(R.id.no_thanks);
        payButton.setOnClickListener(this);
        noButton.setOnClickListener(this);

        // The no-title feature is requested here, before the dialog's content is set, since
        // Android rejects window feature requests after that point.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Bundle bundle = getArguments();

        if (bundle != null) {
            driver = (Ride.Driver) bundle.getSerializable("driver");
        }

        if (driver != null) {
            driverText.setText(getString(R.string.driver) + " " + driver.name);
            // Requires the driver to carry a vehicle, since its fleet name is read without a null
            // check.
            fleetText.setText(getString(R.string.fleet) + " " + driver.vehicle.fleet_name);
        } else {
            driverText.setVisibility(View.GONE);
            fleetText.setVisibility(View.GONE);
            bodyTop.setText(R.string.are_in_ride_multi);
            // In list mode the pay button leads to choosing a driver instead of paying one.
            payButton.setText(R.string.select_driver);
        }

        return view;
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.pay_button) {
            AnalyticsService.trackEvent("pay_with_flywheel_dialog", TAG, "pay", driver != null ? driver.name : "list");
            // Passes the stored driver, which is null in list mode.
            mListener.onPayWithFlywheel(driver);
        } else {
            AnalyticsService.trackEvent("pay_with_flywheel_dialog", TAG, "nothanks", driver != null ? driver.name : "list");
        }

        // Both buttons close the dialog after logging.
        dismiss();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Binding fails at attach time if the host activity does not implement the listener.
            mListener = (onPayWithFlywheelFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + "must implement OnPayWithFlywheelFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //Animate dialog
        Window window = getDialog().getWindow();
        // Styled here, once the dialog exists, to give it a rounded background and the dialog
        // animation style.
        window.setBackgroundDrawableResource(R.drawable.dialog_rounded_corner);
        window.getAttributes().windowAnimations = R.style.DialogAnimation;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface onPayWithFlywheelFragmentInteractionListener {
        void onPayWithFlywheel(Ride.Driver driver);
    }

}
