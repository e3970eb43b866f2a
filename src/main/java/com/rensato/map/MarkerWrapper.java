/*
 * Stands in for a map marker that may not exist yet. Each setter records its value and applies it
 * to real when present; setReal later replays the recorded visibility, title, position and
 * removal, so changes made while the marker was queued reach the created marker.
 */
package com.rensato.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

public class MarkerWrapper {

    private boolean remove = false;
    private boolean visible = true;
    private String title = null;
    private LatLng position = null;

    public Marker real;

    public MarkerWrapper(Marker real)
    {
        this.real = real;
    }

    public boolean isRemove() {
        return remove;
    }

    /**
     * The title is applied even when null, but position only when one was set; removal comes last,
     * after the other values are applied.
     */
    public void setReal(Marker marker) {
        real = marker;
        // visible starts true, so a marker created from the queue is shown unless
        // setVisible(false) was called.
        real.setVisible( visible );
        real.setTitle( title );
        if (position!=null)
            real.setPosition( position );
        if (remove)
            real.remove();
    }

    /**
     * The flag also makes GoogleMapWrapper.onMapReady skip creating a marker that is still queued.
     */
    public void remove() {
        remove = true;
        if (real != null)
            real.remove();
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (real != null)
            real.setVisible( visible );
    }

    public void setTitle(String title) {
        this.title = title;
        if (real != null)
            real.setTitle( title );
    }

    public void setPosition(LatLng pos) {
        position = pos;
        if (real != null)
            real.setPosition( pos );
    }
}
