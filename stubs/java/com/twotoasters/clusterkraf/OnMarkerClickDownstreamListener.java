// Stand-in for the Clusterkraf map-clustering library's marker click callback
// (com.twotoasters.clusterkraf.OnMarkerClickDownstreamListener).
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.Marker;

public interface OnMarkerClickDownstreamListener {
    /**
     * Called for every marker click on the map; clusterPoint is null for markers the clusterer did
     * not add. Returning true consumes the click.
     */
    boolean onMarkerClick(Marker marker, ClusterPoint clusterPoint);
}
