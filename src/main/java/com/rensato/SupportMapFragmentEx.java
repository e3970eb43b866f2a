/*
 * Builds the map fragment's view, nests it in a touch overlay and then a pin overlay, and hands
 * the outer pin overlay to the framework as the fragment's root. When the map view cannot be
 * created, a plain white View takes its place so both overlays still exist. getView returns the
 * inner view rather than the root, so callers reach the map itself, not the overlays.
 */
package com.rensato;

import android.app.Activity;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

/**
 * Extended SupportMapFragment.
 *
 * Wraps the original view in 2 "views" and returns them to the Framework instead:
 * SupportMapFragmentExPinOverlay -> ( SupportMapFragmentExTouchOverlay -> Original View )
 */

public class SupportMapFragmentEx extends SupportMapFragment {

    public View originalView;

    public SupportMapFragmentExPinOverlay pinOverlay;
    public SupportMapFragmentExTouchOverlay touchOverlay;

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        // A NoClassDefFoundError from the map's inflation is swallowed so the layout still
        // inflates.
        try {
            super.onInflate(activity, attrs, savedInstanceState);
        } catch (NoClassDefFoundError e) { }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        try {
            originalView = super.onCreateView(inflater, container, savedInstanceState);
        } catch (Exception e) {
            originalView = new View(getActivity());
        }
        catch (NoClassDefFoundError err) {
            originalView = new View(getActivity());
        }
        // The white background applies to the map view and to the plain fallback view alike.
        originalView.setBackgroundColor(getResources().getColor(android.R.color.white));

        touchOverlay = new SupportMapFragmentExTouchOverlay(getActivity());
        touchOverlay.addView(originalView);

        pinOverlay = new SupportMapFragmentExPinOverlay(getActivity());
        pinOverlay.addView(touchOverlay);

        return pinOverlay;
    }

    public SupportMapFragmentExTouchOverlay getTouchOverlay() { return touchOverlay; }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Returns the inner view, not the pin overlay the framework holds as the fragment's root.
     */
    @Override
    public View getView() {
        return originalView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
