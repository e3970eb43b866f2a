// Stand-in for the Clusterkraf map-clustering library's settings
// (com.twotoasters.clusterkraf.Options).
package com.twotoasters.clusterkraf;

import android.view.animation.Interpolator;

public class Options {

    /** What a click on a multi-point cluster does when the downstream listener leaves it. */
    public enum ClusterClickBehavior {
        NO_OP
    }

    int pixelDistanceToJoinCluster;
    MarkerOptionsChooser markerOptionsChooser;
    OnMarkerClickDownstreamListener onMarkerClickDownstreamListener;

    public void setPixelDistanceToJoinCluster(int pixelDistanceToJoinCluster) {
        this.pixelDistanceToJoinCluster = pixelDistanceToJoinCluster;
    }

    public void setMarkerOptionsChooser(MarkerOptionsChooser markerOptionsChooser) {
        this.markerOptionsChooser = markerOptionsChooser;
    }

    public void setOnMarkerClickDownstreamListener(OnMarkerClickDownstreamListener listener) {
        this.onMarkerClickDownstreamListener = listener;
    }

    /** NO_OP is the only behaviour: the clusterer consumes the click and does nothing. */
    public void setClusterClickBehavior(ClusterClickBehavior clusterClickBehavior) {
    }

    /** Markers are swapped without animation here, so the interpolator is not used. */
    public void setTransitionInterpolator(Interpolator interpolator) {
    }
}
