/*
 * Computes the largest whole zoom at which a box between two corners fits a w-by-h pixel view,
 * using Web Mercator math with a 256-pixel world and clamping the result to 0 through 20.
 */
package com.rensato.map;

import com.google.android.gms.maps.model.LatLng;

public class ZoomLevel {
    private static final double LN2 = 0.693147180559945;
    /**
     * Returns the Mercator y of a latitude, ln((1+sin)/(1-sin))/2, clamped to ±π and then halved;
     * latitude 0 gives 0.
     */
    private static double latRad(double lat) {
        double sin = Math.sin(lat * Math.PI / 180);
        double radX2 = Math.log((1 + sin) / (1 - sin)) / 2;
        return Math.max(Math.min(radX2, Math.PI), -Math.PI) / 2;
    }

    /**
     * floor(log2(mapPx / worldPx / fraction)); for 512 pixels, a 256-pixel world and a fraction of
     * 0.5 this is log2(4) = 2.
     */
    private static double zoom(double mapPx, double worldPx, double fraction) {
        return Math.floor(Math.log(mapPx / worldPx / fraction) / LN2);
    }

    public static double getBoundsZoomLevel(LatLng northeast, LatLng southwest, double w, double h) {
        final int WORLD_DIM = 256;
        double ZOOM_MAX = 20;

        double latFraction = (latRad(northeast.latitude) - latRad(southwest.latitude)) / Math.PI;

        double lngDiff = northeast.longitude - southwest.longitude;
        // A box crossing the antimeridian, northeast at -170 and southwest at 170, gives -340,
        // corrected to 20 degrees, a fraction of about 0.056.
        double lngFraction = ((lngDiff < 0) ? (lngDiff + 360) : lngDiff) / 360;

        double latZoom = zoom(h, WORLD_DIM, latFraction);
        double lngZoom = zoom(w, WORLD_DIM, lngFraction);

        // The smaller zoom is kept so the box fits along both axes.
        double zoom = Math.min(latZoom, lngZoom);

        if(zoom < 0) {
            return 0;
        } else if(zoom > ZOOM_MAX) {
            return ZOOM_MAX;
        } else {
            return zoom;
        }
    }

}
