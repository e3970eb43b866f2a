// Stand-in for the Clusterkraf map-clustering library's cluster
// (com.twotoasters.clusterkraf.ClusterPoint): the input points shown by one marker.
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class ClusterPoint {
    private final ArrayList<InputPoint> points = new ArrayList<>();

    void add(InputPoint point) {
        points.add(point);
    }

    public int size() {
        return points.size();
    }

    public InputPoint getPointAtOffset(int index) {
        return points.get(index);
    }

    /** The mean of the member positions, where the cluster's marker goes. */
    LatLng getCentre() {
        double lat = 0, lng = 0;
        for (InputPoint point : points) {
            lat += point.mapPosition.latitude;
            lng += point.mapPosition.longitude;
        }
        return new LatLng(lat / points.size(), lng / points.size());
    }
}
