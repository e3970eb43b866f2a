/*
 * Shows a consent popup that cannot be cancelled and whose OK button is enabled only while the
 * consent checkbox is ticked. Pressing OK shows the please-wait dialog from BaseDialogFragment and
 * posts the consent through Passengers. On success it records an analytics event and closes the
 * popup; on failure it shows a toast and leaves the popup open so the user can try again. The
 * passenger id travels in the fragment arguments from newInstance to onCreateView.
 */
package com.rensato.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Toast;

import com.rensato.UI;
import com.rensato.impl.AnalyticsService;
import com.rensato.impl.App;
import com.rensato.models.Passenger;
import com.rensato.net.Passengers;
import com.rensato.passenger.R;

public class A2pConsentDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    private final String TAG = "A2pConsentDialogFragment";
    private CheckBox mA2PConsentCheckBox;
    private Button okButton;
    private String passengerId;
    public static A2pConsentDialogFragment newInstance(String id) {

        A2pConsentDialogFragment f = new A2pConsentDialogFragment();

        // Supply passengerId input as an argument.
        Bundle args = new Bundle();
        // The "passengerId" key must match the one read back in onCreateView.
        args.putString("passengerId", id);

        f.setArguments(args);

        return f;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Translucent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,

                             Bundle savedInstanceState) {
        // Back-press and outside-touch dismissal are both disabled, so the popup closes only
        // through dismiss after a successful consent post.
        setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        View view = inflater.inflate(R.layout.a2p_consent_popup, container, false);
        UI.applyCustomFont(view);
        // watch for button clicks
        okButton = view.findViewById(R.id.ok_button);
        okButton.setOnClickListener(this);

        mA2PConsentCheckBox = view.findViewById(R.id.checkBoxA2P);

        mA2PConsentCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> okButton.setEnabled(isChecked));

        // The listener fires only on later changes, so this sets the starting state, leaving OK
        // disabled while the box starts unticked.
        okButton.setEnabled(mA2PConsentCheckBox.isChecked());

        // request a window without the title
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Bundle args = getArguments();
        if (args != null) {
            passengerId = args.getString("passengerId");
        }


        return view;

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_button:
                // The box is checked again here even though OK is disabled while it is unticked,
                // so a click never posts consent without it.
                if (mA2PConsentCheckBox.isChecked()) {
                    showPleaseWait();
                    Passengers.getInstance().postA2pConsent(new Passengers.Listener() {
                        @Override
                        public void onPassengersRequestDone(int requestType, Passenger p) {
                            AnalyticsService.trackEvent("a2p_consent_dialog", TAG, new String[]{"accepted", "true"});
                            hidePleaseWait();
                            dismiss();
                        }

                        @Override
                        public void onPassengersRequestError(int requestType, int req, String error) {
                            hidePleaseWait();
                            // The popup stays open after an error, so the user can press OK again.
                            App.showToast(R.string.action_failed, Toast.LENGTH_LONG);
                        }
                    });
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // Replaces the translucent theme background with the rounded-corner drawable and sets the
        // dialog window's animation style.
        getDialog().getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_corner);

        getDialog().getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;

    }
}
