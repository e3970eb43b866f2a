/*
 * Map fragment that keeps the view it created and returns it from getView. Failures to create the
 * map's view, including missing map classes, fall back to a blank view. Inflation tolerates
 * missing classes.
 */
package com.rensato;

import android.app.Activity;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.SupportMapFragment;

public class SupportMapFragmentSimple extends SupportMapFragment {
    public View originalView;

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        // ignore missing maps classes
        try {
            // A NoClassDefFoundError here is swallowed, so inflation continues without the map.
            super.onInflate(activity, attrs, savedInstanceState);
        } catch (NoClassDefFoundError e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // if the map view can't be created, fall back to a blank view
        try {
            originalView = super.onCreateView(layoutInflater, container, savedInstanceState);
        } catch (NoClassDefFoundError | Exception e) {
            // The blank view keeps the layout working when the map cannot be created.
            originalView = new View(getActivity());
        }
        originalView.setBackgroundColor(getResources().getColor(android.R.color.white));
        return originalView;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View getView() {
        // Returns the view created in onCreateView, the map view or the blank fallback.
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
