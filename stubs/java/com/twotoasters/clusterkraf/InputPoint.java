// Stand-in for the Clusterkraf map-clustering library's input point
// (com.twotoasters.clusterkraf.InputPoint): a map position with a caller's tag.
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.LatLng;

public class InputPoint {
    final LatLng mapPosition;
    private final Object tag;

    public InputPoint(LatLng mapPosition, Object tag) {
        this.mapPosition = mapPosition;
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}
