/*
 * Builds a Maps SDK MarkerOptions through chained calls that each update real and return the same
 * wrapper; GoogleMapWrapper.addMarker passes real to the map or queues it.
 */
package com.rensato.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MarkerOptionsWrapper {

    public MarkerOptions real;

    public MarkerOptionsWrapper()
    {
        real = new MarkerOptions();
    }

    public MarkerOptionsWrapper icon(BitmapDescriptorWrapper wrapper) {
        real.icon( wrapper.real );
        return this;
    }

    public MarkerOptionsWrapper position(LatLng pos) {
        real.position( pos );
        return this;
    }

    public MarkerOptionsWrapper anchor(float v, float v1) {
        real.anchor(v, v1);
        return this;
    }
}
