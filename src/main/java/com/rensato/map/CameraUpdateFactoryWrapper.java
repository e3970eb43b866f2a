/*
 * Creates CameraUpdateWrapper values for absolute zoom, target, target plus zoom, bounds and
 * relative zoom changes. When the given GoogleMapWrapper has no GoogleMap yet, the SDK
 * CameraUpdateFactory is not called; the plain arguments are stored on the wrapper instead, and
 * GoogleMapWrapper reads latlng from them to keep a fallback camera position. Once the map exists,
 * only real is filled with the SDK CameraUpdate, apart from newLatLng, which also sets reallatlng.
 */
package com.rensato.map;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactoryWrapper {

    static public CameraUpdateWrapper zoomTo(GoogleMapWrapper googleMapWrapper, float zoom)
    {
        CameraUpdateWrapper cameraUpdateWrapper = new CameraUpdateWrapper();

        if (googleMapWrapper.real == null) {
            cameraUpdateWrapper.zoom = zoom;
            return cameraUpdateWrapper;
        }
        cameraUpdateWrapper.real = CameraUpdateFactory.zoomTo( zoom );
        return cameraUpdateWrapper;
    }

    static public CameraUpdateWrapper newLatLng(GoogleMapWrapper googleMapWrapper, LatLng latlng)
    {
        CameraUpdateWrapper cameraUpdateWrapper = new CameraUpdateWrapper();
        // reallatlng is set in both branches, unlike latlng, which is filled only while the map is
        // absent.
        cameraUpdateWrapper.reallatlng = latlng;

        if (googleMapWrapper.real == null) {
            cameraUpdateWrapper.latlng = latlng;
            return cameraUpdateWrapper;
        }

        cameraUpdateWrapper.real = CameraUpdateFactory.newLatLng( latlng );
        return cameraUpdateWrapper;
    }

    static public CameraUpdateWrapper newLatLngZoom(GoogleMapWrapper googleMapWrapper, LatLng latlng, float zoom)
    {
        CameraUpdateWrapper cameraUpdateWrapper = new CameraUpdateWrapper();


        if (googleMapWrapper.real == null) {
            cameraUpdateWrapper.latlng = latlng;
            cameraUpdateWrapper.zoom = zoom;
            return cameraUpdateWrapper;
        }

        cameraUpdateWrapper.real = CameraUpdateFactory.newLatLngZoom( latlng, zoom );
        return cameraUpdateWrapper;
    }

    static public CameraUpdateWrapper newLatLngBounds(GoogleMapWrapper googleMapWrapper, LatLngBounds bounds, int padding)
    {
        CameraUpdateWrapper cameraUpdateWrapper = new CameraUpdateWrapper();


        // Without a map only the bounds are recorded; padding is not stored anywhere on the
        // wrapper.
        if (googleMapWrapper.real == null) {
            cameraUpdateWrapper.bounds = bounds;
            return cameraUpdateWrapper;
        }

        cameraUpdateWrapper.real = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        return cameraUpdateWrapper;
    }


    /**
     * With no map there is no argument to record, so the returned wrapper keeps every field at its
     * default: real null and zoom -1.
     */
    static public CameraUpdateWrapper zoomIn(GoogleMapWrapper googleMapWrapper)
    {
        CameraUpdateWrapper cameraUpdateWrapper = new CameraUpdateWrapper();

        if (googleMapWrapper.real == null)
            return cameraUpdateWrapper;

        cameraUpdateWrapper.real = CameraUpdateFactory.zoomIn();
        return cameraUpdateWrapper;
    }

    static public CameraUpdateWrapper zoomBy(GoogleMapWrapper googleMapWrapper, float amount )
    {
        CameraUpdateWrapper cameraUpdateWrapper = new CameraUpdateWrapper();

        if (googleMapWrapper.real == null)
            return cameraUpdateWrapper;

        cameraUpdateWrapper.real = CameraUpdateFactory.zoomBy( amount );
        return cameraUpdateWrapper;
    }


}
