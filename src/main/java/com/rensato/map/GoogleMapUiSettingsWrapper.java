/*
 * Forwards UI setting toggles to the GoogleMap's UiSettings, doing nothing when built with a null
 * map. GoogleMapWrapper creates one with null before its map is ready and replaces it in
 * onMapReady, so calls made on that earlier instance never reach the map.
 */
package com.rensato.map;

import com.google.android.gms.maps.GoogleMap;

public class GoogleMapUiSettingsWrapper {


    private GoogleMap map;


    /**
     * The map may be null; every method checks it before touching UiSettings.
     */
    public GoogleMapUiSettingsWrapper(GoogleMap _map)
    {
        map = _map;
    }




    public void setZoomControlsEnabled(boolean enable) {
        if (map == null)
            return;
        map.getUiSettings().setZoomControlsEnabled(enable);
    }

    public void setZoomGesturesEnabled(boolean enable) {
        if (map == null)
            return;
        map.getUiSettings().setZoomGesturesEnabled(enable);
    }

    public void setRotateGesturesEnabled(boolean enable) {
        if (map == null)
            return;
        map.getUiSettings().setRotateGesturesEnabled(enable);
    }

    public void setMyLocationButtonEnabled(boolean enable) {
        if (map == null)
            return;
        map.getUiSettings().setMyLocationButtonEnabled( enable );
    }

    public void setCompassEnabled(boolean enable) {
        if (map == null)
            return;
        map.getUiSettings().setCompassEnabled( enable );
    }

    public void setAllGesturesEnabled(boolean enable) {
        if (map == null)
            return;
        map.getUiSettings().setAllGesturesEnabled( enable );
    }

    /**
     * With no map this reports true, so callers see scroll gestures as enabled.
     */
    public boolean isScrollGesturesEnabled() {
        if (map == null)
            return true;
        return map.getUiSettings().isScrollGesturesEnabled();
    }
}
