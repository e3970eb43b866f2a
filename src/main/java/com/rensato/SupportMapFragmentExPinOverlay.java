/*
 * Builds a full-screen layer over a map that shows two pin images, for pickup and dropoff, stacked
 * at the same center point, plus two inflated address bubbles near the top. setupViews must run
 * first: it creates both pins, inflates both bubbles and caches their inner views, which every
 * other method uses. The bubbles go on screen only through addPlaBubble and addDlaBubble.
 * mPlaOnTop picks which pin is visible and which bubble background is focused or dimmed through
 * its TransitionDrawable. mDlaAvailable gates whether the dropoff bubble is shown, moved into the
 * overlay container and put back afterwards.
 */
package com.rensato;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.TransitionDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensato.passenger.R;

public class SupportMapFragmentExPinOverlay extends RelativeLayout {
    /**
     * Duration in milliseconds passed to every focus and blur transition in setPlaOnTop.
     */
    private static final int TRANSITION_TIME = 0;

    // pin over TouchOverlay at the center of the map, pla content
    private ImageView pickupPinView;           // pin marking the pickup location
    /**
     * Inflated without a parent, so it has no layout params until addPlaBubble gives it some.
     */
    private RelativeLayout pla_bubble;         // pickup location address

    // pin over TouchOverlay at the center of the map, dla content
    private ImageView dropoffPinView;          // pin marking the dropoff location
    private RelativeLayout dla_bubble;         // dropoff location address

    // whether the dla bubble is shown along with the pla bubble, pla is always available
    private boolean mDlaAvailable = false;
    /**
     * True keeps the pickup pin visible with the pickup bubble on its first background layer, and
     * the dropoff pin hidden with its bubble on the second layer; false swaps both.
     */
    private boolean mPlaOnTop = true;           // on top pla is centered pin, off top dla on top

    // pla fields
    private TextView addressView;
    private ProgressBar nearestDriverEtaProgressBar;
    private TextView nearestDriverEtaText;

    // dla fields
    private TextView dlaAddressView;
    private TextView dlaFareView;
    private TextView dlaTimeView;

    /**
     * Fills its parent, but holds no child views until setupViews is called.
     */
    public SupportMapFragmentExPinOverlay(Activity owner) {
        super(owner);
        setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    public void setupViews(Activity ownerMapActivity) {
        // -- pickup location
        pla_bubble = (RelativeLayout) ownerMapActivity.getLayoutInflater().inflate(R.layout.pla_bubble, null);

        // pickup pin
        pickupPinView = new ImageView(ownerMapActivity);
        // The same marker glyph is drawn for both pins, differing only in color resource, at the
        // size given by the location_marker dimension.
        Bitmap iconifyBitmap = UI.getIconifyBitmap("fa-map-marker", R.color.pla_point, R.dimen.location_marker);
        pickupPinView.setImageBitmap(iconifyBitmap);
        LayoutParams imageLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        imageLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
        pickupPinView.setLayoutParams(imageLayout);
        pickupPinView.setId(R.id.MAP_PICKUP_PIN);
        // The marker's point is at the bottom of the bitmap, so it is lifted by half its height; a
        // 48 px bitmap moves up 24 px, and a 47 px one moves up 23 because integer division
        // truncates.
        pickupPinView.setTranslationY(-1 * iconifyBitmap.getHeight() / 2);   // move up the pin so that its point is exactly in the center
        addView(pickupPinView);

        // -- dropoff location
        // dropoff pin
        dropoffPinView = new ImageView(ownerMapActivity);
        // Both pins are centered on the same point, so only one is ever meant to be visible.
        Bitmap iconifyBitmap2 = UI.getIconifyBitmap("fa-map-marker", R.color.dla_point, R.dimen.location_marker);
        dropoffPinView.setImageBitmap(iconifyBitmap2);
        LayoutParams imageLayout2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        imageLayout2.addRule(RelativeLayout.CENTER_IN_PARENT);
        dropoffPinView.setLayoutParams(imageLayout2);
        dropoffPinView.setId(R.id.MAP_DROPOFF_PIN);
        dropoffPinView.setTranslationY(-1 * iconifyBitmap2.getHeight() / 2);   // move up the pin so that its point is exactly in the center
        addView(dropoffPinView);

        // by default hide the dropoff pin
        dropoffPinView.setVisibility(View.INVISIBLE);

        // -- dropoff location
        dla_bubble = (RelativeLayout) ownerMapActivity.getLayoutInflater().inflate(R.layout.dla_bubble, null);

        // as default pla is on top
        mPlaOnTop = true;

        // --- get pla and dla fields
        addressView = (TextView) pla_bubble.findViewById(R.id.pickup_location_address);
        // Resource ids are used exactly as declared in the layouts, spelling included.
        dlaAddressView = (TextView) dla_bubble.findViewById(R.id.dropff_location_address);
        dlaFareView = (TextView) dla_bubble.findViewById(R.id.dropoff_fare);
        dlaTimeView = (TextView) dla_bubble.findViewById(R.id.dropoff_time);

        // The nearest-driver ETA spinner and text live inside the pickup bubble, so hiding that
        // bubble hides them too.
        nearestDriverEtaProgressBar = (ProgressBar) pla_bubble.findViewById(R.id.map_nearest_driver_eta_progressbar);
        nearestDriverEtaText = (TextView) pla_bubble.findViewById(R.id.map_nearest_driver_eta_text);
    }

    public void setPlaOnClickListener(OnClickListenerNo2Tap listener) {
        pla_bubble.setOnClickListener(listener);
    }

    public void setDlaOnClickListener(OnClickListenerNo2Tap listener) {
        dla_bubble.setOnClickListener(listener);
    }

    public void setPlaAddress(String address) {
        addressView.setText(address);
    }

    public String getPlaText() {
        return addressView.getText().toString();
    }

    /**
     * A null or empty address shows the drop_at_finding string instead of blank text.
     */
    public void setDlaAddress(String address) {
        if (TextUtils.isEmpty(address) == true) {
            dlaAddressView.setText(R.string.drop_at_finding);
        } else {
            dlaAddressView.setText(address);
        }
    }

    public void setPlaEnabled(boolean enabled) {
        pla_bubble.setEnabled(enabled);
    }

    public void setDlaEnabled(boolean enabled) {
        dla_bubble.setEnabled(enabled);
    }

    public boolean isDlaAvailable() {
        return mDlaAvailable;
    }

    /**
     * Only records the flag; it does not add or show the dropoff bubble. Keep it unchanged while
     * the overlay from showBubbleOverlay is open, because hideBubbleOverlay reads it again to
     * decide whether to take the dropoff bubble back out.
     */
    public void setDlaAvailable(boolean dlaAvailable) {
        mDlaAvailable = dlaAvailable;
    }

    public void setEtaText(String text) {
        nearestDriverEtaText.setText(text);
    }

    public String getEtaText() {
        return nearestDriverEtaText.getText().toString();
    }

    public void setEtaVisibility(int visibility) {
        nearestDriverEtaText.setVisibility(visibility);
    }

    public void setEtaProgressVisibility(int visibility) {
        nearestDriverEtaProgressBar.setVisibility(visibility);
    }

    /**
     * Fare and time are always shown or hidden together.
     */
    public void setDlaEstimatesVisibility(int visibility) {
        dlaFareView.setVisibility(visibility);
        dlaTimeView.setVisibility(visibility);
    }

    public void setDlaEstimatesText(String priceString, String etaString) {
        dlaFareView.setText(priceString);
        dlaTimeView.setText(etaString);
    }

    public void setPickupPinVisibility(int visibility) {
        pickupPinView.setVisibility(visibility);
    }

    public void setDropoffPinVisibility(int visibility) {
        dropoffPinView.setVisibility(visibility);
    }

    public void addPlaBubble() {
        // Dimensions are summed as floats and then truncated; 56.0 plus 8.0 gives a 64 px margin
        // below the header.
        int topMargin = (int) (getResources().getDimension(R.dimen.screen_header_height) + getResources().getDimension(R.dimen.default_margin_top));
        addPlaBubble(topMargin);
    }

    /**
     * addView throws if the bubble already has a parent, so it must first be removed, as
     * hideBubbleOverlay does.
     */
    public void addPlaBubble(int topMargin) {
        // layout the address bubble near the top
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.leftMargin = (int) getResources().getDimension(R.dimen.pla_margin);
        params.rightMargin = (int) getResources().getDimension(R.dimen.pla_margin);
        params.topMargin = topMargin;
        pla_bubble.setLayoutParams(params);
        addView(pla_bubble);
    }

    public void addDlaBubble() {
        // layout the address bubble under pla
        LayoutParams params2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Aligns the top with the view that has the pla_bubble_layout id, then pushes the bubble
        // down by the top margin computed below.
        params2.addRule(RelativeLayout.ALIGN_TOP, R.id.pla_bubble_layout);
        params2.leftMargin = (int) getResources().getDimension(R.dimen.dla_margin);
        params2.rightMargin = (int) getResources().getDimension(R.dimen.dla_margin);
        // Uses the pickup bubble's measured height, so the pickup bubble must already be laid out;
        // if it has not been, its height reads as 0 and only the dla_top_margin gap applies. A 120
        // px bubble plus a 10 px gap gives 130.
        params2.topMargin = pla_bubble.getHeight() + (int) getResources().getDimension(R.dimen.dla_top_margin);
        dla_bubble.setLayoutParams(params2);
        UI.applyCustomFont(dla_bubble);
        addView(dla_bubble);

        // dla is always initially dimmed out
        TransitionDrawable dropOffDrawable = ((TransitionDrawable) dla_bubble.findViewById(R.id.dla_bubble_layout).getBackground());
        // Runs the background toward its second, dimmed layer over 1 ms; setPlaOnTop(false)
        // reverses it later.
        dropOffDrawable.startTransition(1);
    }

    public void removeDlaBubble() {
        removeView(dla_bubble);
    }

    /**
     * Uses GONE so the bubbles take no space; the pins are left as they are.
     */
    public void hideBubbles() {
        pla_bubble.setVisibility(View.GONE);
        dla_bubble.setVisibility(View.GONE);
    }

    public void showBubbles() {
        // always show pla
        pla_bubble.setVisibility(View.VISIBLE);

        // show dla if available
        if (mDlaAvailable == true) {
            dla_bubble.setVisibility(View.VISIBLE);
        }
    }

    public boolean isPlaOnTop() {
        return mPlaOnTop;
    }

    /**
     * Acts only on a real change, because reverseTransition flips the direction on each call and
     * would undo the focus if it ran again for the same value. Example: pickup on top, then false,
     * shows the dropoff pin, dims the pickup bubble and focuses the dropoff bubble.
     */
    public void setPlaOnTop(boolean placeOnTop) {
        boolean isTopChanged = mPlaOnTop != placeOnTop;
        mPlaOnTop = placeOnTop;

        // -- toggle which have focus
        if (isTopChanged == true) {
            if (mPlaOnTop == true) {
                // pla is on top
                setPickupPinVisibility(View.VISIBLE);
                setDropoffPinVisibility(View.INVISIBLE);

                // focus on pickup location
                TransitionDrawable pickupDrawable = ((TransitionDrawable) pla_bubble.findViewById(R.id.pla_bubble_layout).getBackground());
                pickupDrawable.reverseTransition(TRANSITION_TIME);

                // blur the dropoff tooltip
                TransitionDrawable dropOffDrawable = ((TransitionDrawable) dla_bubble.findViewById(R.id.dla_bubble_layout).getBackground());
                dropOffDrawable.startTransition(TRANSITION_TIME);

            } else {
                // dla is on top

                setPickupPinVisibility(View.INVISIBLE);
                setDropoffPinVisibility(View.VISIBLE);

                // blur the pickup tooltip
                TransitionDrawable pickupDrawable = ((TransitionDrawable) pla_bubble.findViewById(R.id.pla_bubble_layout).getBackground());
                pickupDrawable.startTransition(TRANSITION_TIME);

                // focus on dropoff location
                TransitionDrawable dropOffDrawable = ((TransitionDrawable) dla_bubble.findViewById(R.id.dla_bubble_layout).getBackground());
                dropOffDrawable.reverseTransition(TRANSITION_TIME);
            }
        }
    }

    /**
     * Sends both backgrounds to the dimmed layer without touching mPlaOnTop or the pins.
     */
    public void dimBubbles() {
        // dim both pla and dla
        TransitionDrawable dropOffDrawable;

        dropOffDrawable = ((TransitionDrawable) pla_bubble.findViewById(R.id.pla_bubble_layout).getBackground());
        dropOffDrawable.startTransition(0);

        dropOffDrawable = ((TransitionDrawable) dla_bubble.findViewById(R.id.dla_bubble_layout).getBackground());
        dropOffDrawable.startTransition(0);
    }

    /**
     * Moves the bubbles off the map into the container's LinearLayout. Making them unclickable
     * stops their own listeners from firing while they are there. Each call replaces the
     * container's and button's click listeners.
     */
    public void showBubbleOverlay(final View containerView) {
        containerView.setVisibility(View.VISIBLE);

        // remove pla and dla from map and put them in a container
        removeView(pla_bubble);
        pla_bubble.setClickable(false);

        if (mDlaAvailable == true) {
            removeDlaBubble();
            dla_bubble.setClickable(false);
        }

        LinearLayout pickupLocationAddressContainer = (LinearLayout) containerView.findViewById(R.id.pickup_location_bubble_overlay_content);
        if (mDlaAvailable == true) {
            // Both are inserted at index 0, dropoff first, so the pickup bubble ends up above the
            // dropoff bubble and ahead of any existing children.
            pickupLocationAddressContainer.addView(dla_bubble, 0);
        }

        pickupLocationAddressContainer.addView(pla_bubble, 0);

        // setup listener so as to close the container
        View okButton = containerView.findViewById(R.id.pickup_location_bubble_overlay_button);
        okButton.setOnClickListener(new OnClickListenerNo2Tap() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                hideBubbleOverlay(containerView);
            }
        });
        
        // clicking on the overlay closes it
        containerView.setOnClickListener(new OnClickListenerNo2Tap() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                hideBubbleOverlay(containerView);
            }
        });
    }

    /**
     * Reverses showBubbleOverlay: it detaches each bubble from the container before adding it back
     * to this layout, and it restores the pickup bubble with the default top margin.
     */
    private void hideBubbleOverlay(View containerView) {
        // hide the overlay
        containerView.setVisibility(View.GONE);

        LinearLayout pickupLocationAddressContainer = (LinearLayout) containerView.findViewById(R.id.pickup_location_bubble_overlay_content);
        pickupLocationAddressContainer.removeView(pla_bubble);
        pla_bubble.setClickable(true);

        // restore pla
        addPlaBubble();

        // addDlaBubble dims the dropoff bubble again, so when dropoff is on top, its background is
        // then reset to its first layer.
        if (mDlaAvailable == true) {
            pickupLocationAddressContainer.removeView(dla_bubble);
            dla_bubble.setClickable(true);

            // restore dla
            addDlaBubble();

            // keep the dropoff bubble in focus when the dropoff pin is on top
            if (mPlaOnTop == false) {
                ((TransitionDrawable) dla_bubble.findViewById(R.id.dla_bubble_layout).getBackground()).resetTransition();
            }
        }
    }

    /**
     * Only VISIBLE counts; GONE and INVISIBLE both give false, and whether the bubble is attached
     * is not checked.
     */
    public boolean isPlaVisible() {
        return pla_bubble.getVisibility() == View.VISIBLE;
    }
}
