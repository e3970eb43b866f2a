/*
 * Holds the guaranteed-tip settings and the user's slider choice, and works out the tip amount and
 * which UI to show from payer.
 */
package com.rensato.models;

import com.rensato.impl.App;
import com.rensato.passenger.R;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class GuaranteedTip implements Serializable {
    /**
     * Default slider bounds, copied into progressMin and progressMax on construction.
     */
    public static int PROGRESS_MIN_DEFAULT = 300;
	public static int PROGRESS_MAX_DEFAULT = 0;
    public static String PASSENGER_ADJUSTS = "pass_adj";
    public static String FLYWHEEL = "flywheel";
    public static String PASSENGER = "passenger";

    public int progress;
    public int progressMin = PROGRESS_MIN_DEFAULT;
    public int progressMax = PROGRESS_MAX_DEFAULT;
    public int editorDollarAmount = -1; // user selected position; -1 not set
    public String title;
    public String message;
    public int amount;
    public String payer;
    @SerializedName("last_accepted_guaranteed_tip")
    public int lastAcceptedGuaranteedTip;

    public GuaranteedTip() {
        // Amount -1 with payer PASSENGER, so showGuaranteedTipAlert returns false for this
        // default.
        this("", "", -1, GuaranteedTip.PASSENGER, 0);
    }

    public GuaranteedTip(int amount) {
        // Uses localized title and body strings; this is the constructor used when the tip comes
        // from recommended_tip.
        this(App.getContext().getString(R.string.guarantee_title), App.getContext().getString(R.string.guarantee_body), amount, GuaranteedTip.PASSENGER, 0);
    }

	public GuaranteedTip(String title, String message, int amount, String payer, int lastAcceptedGuaranteedTip) {
		this.title = title;
		this.message = message;
		this.amount = amount;
        this.payer = payer;
        this.lastAcceptedGuaranteedTip = lastAcceptedGuaranteedTip;
	}

    public static String getMappedDollarAmount(int value) {
        // Plain decimal text, so 5 becomes "5".
        String dollarAmount = Integer.toString(value);
        return dollarAmount;
    }

    /**
     * In slider mode it uses editorDollarAmount when it is set (0 or more), else a positive
     * progress, else 0; otherwise it uses amount, which can be -1 for the default tip. Example:
     * editorDollarAmount -1 with progress 200 gives 200.
     */
    public int getDollarAmount() {
        int gtAmount = 0;
        if (showGuaranteedSlider()) {
            if (this.editorDollarAmount > -1) gtAmount = this.editorDollarAmount;
            else {
                if (this.progress > 0) gtAmount = this.progress;
            }
        } else {
            gtAmount = amount;
        }
        return gtAmount;
    }
    public boolean showGuaranteedSlider() {
        return PASSENGER_ADJUSTS.equalsIgnoreCase(payer);
    }

    public boolean showGuaranteedTipAlert() {
        // Needs a positive amount and payer "passenger", compared ignoring case.
        if (amount > 0 && PASSENGER.equalsIgnoreCase(payer)) return true;
        return false;
    }

    public boolean showLastAcceptedGT() {
        if (this.lastAcceptedGuaranteedTip > 0) return true;
        return false;
    }
}
