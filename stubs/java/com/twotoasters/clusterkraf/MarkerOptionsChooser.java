// Stand-in for the Clusterkraf map-clustering library's marker styling hook
// (com.twotoasters.clusterkraf.MarkerOptionsChooser).
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.MarkerOptions;

public abstract class MarkerOptionsChooser {
    /** Sets up the marker for a cluster; its position is already set to the cluster's centre. */
    public abstract void choose(MarkerOptions markerOptions, ClusterPoint clusterPoint);
}
