/*
 * Carries either a Maps SDK CameraUpdate in real or, before the map exists, the raw arguments it
 * was built from.
 */
package com.rensato.map;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateWrapper {

    public CameraUpdate real;

    public LatLng latlng;
    /**
     * Stays -1 unless a zoom was recorded while no map existed.
     */
    public float zoom = -1;
    public LatLng reallatlng;
    public LatLngBounds bounds;


}
