// Stand-in for the Clusterkraf map-clustering library (com.twotoasters.clusterkraf.Clusterkraf):
// joins input points that lie close together on screen into one marker each, and re-clusters
// when the zoom changes.
package com.twotoasters.clusterkraf;

import android.graphics.Point;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

public class Clusterkraf {
    private final GoogleMap map;
    private final Options options;
    private final ArrayList<InputPoint> points = new ArrayList<>();
    private final HashMap<Marker, ClusterPoint> markers = new HashMap<>();
    private float clusteredZoom;

    public Clusterkraf(GoogleMap map, Options options, ArrayList<InputPoint> points) {
        this.map = map;
        this.options = options;
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                ClusterPoint clusterPoint = markers.get(marker);
                OnMarkerClickDownstreamListener downstream = Clusterkraf.this.options.onMarkerClickDownstreamListener;
                // The options' cluster-click behaviour is not read here: after the downstream
                // listener, a click on one of these markers is simply consumed, where the library
                // can instead zoom to the cluster or show an info window.
                if (downstream != null && downstream.onMarkerClick(marker, clusterPoint)) {
                    return true;
                }
                // ClusterClickBehavior.NO_OP: a click on one of ours is consumed without action
                return clusterPoint != null;
            }
        });
        // The screen distance between points changes with the zoom only.
        map.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
            @Override
            public void onCameraIdle() {
                if (Clusterkraf.this.map.getCameraPosition().zoom != clusteredZoom) {
                    cluster();
                }
            }
        });
        if (points != null) {
            addAll(points);
        }
    }

    public void addAll(ArrayList<InputPoint> points) {
        this.points.addAll(points);
        cluster();
    }

    public void clear() {
        points.clear();
        removeMarkers();
    }

    private void removeMarkers() {
        for (Marker marker : markers.keySet()) {
            marker.remove();
        }
        markers.clear();
    }

    private void cluster() {
        // Markers are swapped at once on each clustering, with none of the library's animated
        // transitions between cluster states.
        removeMarkers();
        clusteredZoom = map.getCameraPosition().zoom;
        Projection projection = map.getProjection();
        long maxDistanceSquared = (long) options.pixelDistanceToJoinCluster * options.pixelDistanceToJoinCluster;
        // Each point joins the first cluster whose first point is close enough on screen.
        ArrayList<ClusterPoint> clusters = new ArrayList<>();
        ArrayList<Point> seeds = new ArrayList<>();
        for (InputPoint point : points) {
            Point screen = projection.toScreenLocation(point.mapPosition);
            int i = 0;
            while (i < seeds.size()) {
                long dx = screen.x - seeds.get(i).x;
                long dy = screen.y - seeds.get(i).y;
                if (dx * dx + dy * dy <= maxDistanceSquared) break;
                i++;
            }
            if (i == seeds.size()) {
                clusters.add(new ClusterPoint());
                seeds.add(screen);
            }
            clusters.get(i).add(point);
        }
        for (ClusterPoint clusterPoint : clusters) {
            MarkerOptions markerOptions = new MarkerOptions().position(clusterPoint.getCentre());
            if (options.markerOptionsChooser != null) {
                options.markerOptionsChooser.choose(markerOptions, clusterPoint);
            }
            markers.put(map.addMarker(markerOptions), clusterPoint);
        }
    }
}
