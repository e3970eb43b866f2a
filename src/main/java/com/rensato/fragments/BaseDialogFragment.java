/*
 * Gives dialog fragments one blocking please-wait dialog, with optional text, a custom spinner
 * drawable and an auto-hide delay. Each showPleaseWait overload passes its values on until they
 * reach the three-argument version. That version first hides any current dialog, so
 * pleaseWaitDialog holds at most one.
 */
package com.rensato.fragments;

import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.rensato.UI;
import com.rensato.passenger.R;

public class BaseDialogFragment extends DialogFragment {

    /**
     * Null when no dialog is shown or when showing failed; isPleaseWaitShown relies on this.
     */
    public AlertDialog pleaseWaitDialog = null;

    public void showPleaseWait() {
        showPleaseWait(R.string.please_wait);
    }

    public void showPleaseWait(int resId) {
        showPleaseWait(getString(resId));
    }

    public void showPleaseWait(int resId, int progressIconId, long milliseconds) {
        showPleaseWait(getString(resId), progressIconId, milliseconds);
    }

    public void showPleaseWait(String text) {
        showPleaseWait(text, -1, -1);
    }

    public void showPleaseWait(final String text, final int progressIconId, final long autoHideDelay) {
        hidePleaseWait();
        // A fragment not attached to an activity cannot build the dialog, so the call does nothing
        // beyond hiding the previous one.
        if (!isAdded()) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(getLayoutInflater().inflate(R.layout.flywheel_progress_dialog, null));
        pleaseWaitDialog = builder.create();
        pleaseWaitDialog.setCancelable(false);
        try {
            pleaseWaitDialog.show();
        } catch (Exception e) {
            // the dialog could not be shown
            pleaseWaitDialog = null;
            return;
        }

        TextView contentView = pleaseWaitDialog.findViewById(R.id.content);
        contentView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        contentView.setText(text);
        UI.applyCustomFont(contentView);
        ProgressBar progressIconView = pleaseWaitDialog.findViewById(R.id.icon);
        // -1 keeps the layout's default spinner, 0 removes the spinner drawable, and any other
        // value is loaded as a drawable resource.
        if (progressIconId != -1) {
            if (progressIconId == 0) {
                progressIconView.setIndeterminateDrawable(null);
            }
            else {
                progressIconView.setIndeterminateDrawable(getResources().getDrawable(progressIconId));
            }
        }
        // -1 means no auto-hide. The delayed hide dismisses whatever dialog is current when it
        // fires, which may be a newer one shown later.
        if (autoHideDelay != -1) {
            getActivity().getWindow().getDecorView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    hidePleaseWait();
                }
            }, autoHideDelay);
        }
    }

    public void hidePleaseWait() {
        if (pleaseWaitDialog != null) {
            try {
                pleaseWaitDialog.dismiss();
            } catch (Exception e) {
                // the dialog may already be gone
            }
            pleaseWaitDialog = null;
        }
    }

    public boolean isPleaseWaitShown() {
        return pleaseWaitDialog != null;
    }
}
