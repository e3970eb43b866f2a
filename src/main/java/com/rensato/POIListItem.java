/*
 * Holds the text, icon, colors and saved flag for one row of a place search list, and writes them
 * into an inflated row view in onPrepareView. Every constructor resolves its default text colors
 * from App.getContext() resources at creation time, so the app context must be available before
 * any item is built. The bold and color setters only change fields, so they take effect the next
 * time onPrepareView runs on a view. The list adapter reads type, place and isSaved to choose
 * section headers and whether to show the save star.
 */
package com.rensato;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensato.impl.App;
import com.rensato.impl.SavedPlaces;
import com.rensato.models.Place;
import com.rensato.passenger.R;

public class POIListItem {
    public int type;
    public int iconID;
    public String line1;
    public String line2;
    public String lineCenter;

    public boolean isLine1Bold = false;
    private int line1Color;
    private int line2Color;
    private int lineCenterColor;
    public boolean isSaved = false;
    public Place place;

    /**
     * Plain int row kinds that only need to be distinct; the adapter uses SAVED, VENUE,
     * APP_CONTEXT and ADDRESS to find where section headers start, and NO_SAVED_LOCATIONS to
     * disable a row.
     */
    public static final int TYPE_SEARCHING_ADDRESS = 1;
    public static final int TYPE_SEARCHING_POI = 2;
    public static final int TYPE_NOT_FOUND = 3;
    public static final int TYPE_NO_RESULTS_MATCH_FILTER = 4;
    public static final int TYPE_CURRENT_LOCATION = 5;
    public static final int TYPE_SAVED = 6;
    public static final int TYPE_VENUE = 7;
    public static final int TYPE_ADDRESS = 8;    // Address
    public static final int TYPE_APP_CONTEXT = 9;
    public static final int TYPE_NO_SAVED_LOCATIONS = 10;

    /**
     * Two-line row with no place, so the adapter hides its save star; a TYPE_SAVED row still
     * starts with isSaved set.
     */
    public POIListItem(int type, String line1, String line2, int iconID) {
        super();

        this.type = type;
        this.line1 = line1;
        this.line2 = line2;
        this.iconID = iconID;

        line1Color = App.getContext().getResources().getColor(R.color.default_text_color);
        line2Color = App.getContext().getResources().getColor(R.color.hint);

        if (type == TYPE_SAVED) {
            isSaved = true;
        }
    }

    /**
     * A row tied to a place is also marked saved when SavedPlaces already holds it, so a search
     * result for a place saved earlier shows a filled star.
     */
    public POIListItem(int type, String line1, String line2, int iconID, Place place) {
        super();

        this.type = type;
        this.line1 = line1;
        this.line2 = line2;
        this.iconID = iconID;
        this.place = place;

        line1Color = App.getContext().getResources().getColor(R.color.default_text_color);
        line2Color = App.getContext().getResources().getColor(R.color.hint);

        if (type == TYPE_SAVED || SavedPlaces.isPlaceSaved(place)) {
            isSaved = true;
        }
    }

    /**
     * Single centered line with line1 and line2 left null, so onPrepareView hides both and shows
     * only the center text in the hint color.
     */
    public POIListItem(int type, int iconID, String lineCenter) {
        super();

        this.type = type;
        this.iconID = iconID;
        this.line1 = null;
        this.line2 = null;

        line1Color = App.getContext().getResources().getColor(R.color.default_text_color);
        line2Color = App.getContext().getResources().getColor(R.color.hint);
        lineCenterColor = App.getContext().getResources().getColor(R.color.hint);

        this.lineCenter = lineCenter;
    }

    /**
     * Each text view is hidden with GONE when its string is null or empty, so the row collapses
     * around it; both branches set visibility because the adapter reuses row views that may hold
     * another item's state.
     */
    public void onPrepareView(View v) {
        TextView tvLine1 = (TextView) v.findViewById(R.id.item_line1);
        if (TextUtils.isEmpty(line1)) {
            tvLine1.setVisibility(View.GONE);
        } else {
            tvLine1.setVisibility(View.VISIBLE);
            tvLine1.setText(line1);
        }

        TextView tvLine2 = (TextView) v.findViewById(R.id.item_line2);
        if (TextUtils.isEmpty(line2)) {
            tvLine2.setVisibility(View.GONE);
        } else {
            tvLine2.setVisibility(View.VISIBLE);
            tvLine2.setText(line2);
        }

        TextView tvCenterLine = (TextView) v.findViewById(R.id.item_center_line);
        if (TextUtils.isEmpty(lineCenter)) {
            tvCenterLine.setVisibility(View.GONE);
        } else {
            tvCenterLine.setVisibility(View.VISIBLE);
            tvCenterLine.setText(lineCenter);
        }
        // Prefers the shared typeface when it is loaded, otherwise derives the style from the
        // view's current typeface.
        if (isLine1Bold) {
            if (UI.fontBold != null)
                tvLine1.setTypeface(UI.fontBold);
            else
                tvLine1.setTypeface(tvLine1.getTypeface(), Typeface.BOLD);
        } else {
            if (UI.fontRegular != null)
                tvLine1.setTypeface(UI.fontLight);
            else
                tvLine1.setTypeface(Typeface.create(tvLine1.getTypeface(), Typeface.NORMAL));
        }

        tvLine1.setTextColor(line1Color);
        tvLine2.setTextColor(line2Color);
        tvCenterLine.setTextColor(lineCenterColor);

        ImageView ivIcon = (ImageView) v.findViewById(R.id.item_icon);
        // -1 means the row has no icon.
        if (iconID == -1) {
            // Hide the Image view leaving an empty space to align items
            ivIcon.setVisibility(View.INVISIBLE);
        } else {
            ivIcon.setVisibility(View.VISIBLE);
            ivIcon.setImageResource(iconID);
        }
    }

    public void setLine1Bold(boolean isBold) {
        this.isLine1Bold = isBold;
    }

    /**
     * Takes a color resource ID, not a color value, and resolves it at once; the row view changes
     * only on the next onPrepareView.
     */
    public void setLine1TextColorByID(int colorResID) {
        line1Color = App.getContext().getResources().getColor(colorResID);
    }

    public void setLine2TextColorByID(int colorResID) {
        line2Color = App.getContext().getResources().getColor(colorResID);
    }
}
