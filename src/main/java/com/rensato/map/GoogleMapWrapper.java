/*
 * Wraps a GoogleMap that arrives asynchronously from a SupportMapFragment so callers can use it
 * before it exists. Until onMapReady stores the map in real, most methods do nothing, addMarker
 * queues options in pendingMarkers, and camera calls whose update carries latlng move a fallback
 * camPos that getCameraPosition returns. onMapReady then installs the map, builds a live UI
 * settings wrapper, runs the caller's callback and flushes the marker queue. Camera methods other
 * than animateCameraUnsafe catch SDK exceptions, and the animate variants fall back to an instant
 * move when animating throws.
 */
package com.rensato.map;

import android.app.Activity;
import android.location.Location;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.HashMap;
import java.util.Iterator;

public class GoogleMapWrapper implements com.google.android.gms.maps.OnMapReadyCallback {

    /**
     * Argument-free callback run from onMapReady after real has been set.
     */
    public interface OnMapReadyCallback
    {
        public void onMapReady();
    }

    private OnMapReadyCallback callback;

    public GoogleMap real;
    private GoogleMapUiSettingsWrapper uiSettingsWrapper;

    /**
     * Keys are the wrappers handed back by addMarker; MarkerWrapper does not override equals or
     * hashCode, so each queued marker is a separate entry.
     */
    private HashMap<MarkerWrapper,MarkerOptionsWrapper> pendingMarkers = new HashMap<MarkerWrapper,MarkerOptionsWrapper>();

    /**
     * Errors from MapsInitializer are ignored; getMapAsync registers this object, whose onMapReady
     * runs later and replaces the null-backed UI settings wrapper.
     */
    public GoogleMapWrapper(Activity activity, SupportMapFragment map, OnMapReadyCallback callback)
    {
        this.callback = callback;
        uiSettingsWrapper = new GoogleMapUiSettingsWrapper(null);
        try {
            MapsInitializer.initialize(activity);
        } catch (Exception e) {}
        map.getMapAsync( this );
    }


    /**
     * The callback runs before the queued markers are added, so markers it adds go straight to the
     * map ahead of the queued ones.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.real = googleMap;
        uiSettingsWrapper = new GoogleMapUiSettingsWrapper(this.real);

        if (callback != null)
            callback.onMapReady();

        // Add the markers that were queued before the map was available
        Iterator it = pendingMarkers.keySet().iterator();
        while (it.hasNext()) {
            MarkerWrapper wrapper = (MarkerWrapper) it.next();

            // A marker removed while queued is never created on the map.
            if (wrapper.isRemove())
            {
                continue;
            }
            MarkerOptionsWrapper options = pendingMarkers.get(wrapper);
            Marker marker = real.addMarker(options.real);
            wrapper.setReal(marker);
        }
        // Cleared after the loop so the queue is not reused; later addMarker calls go straight to
        // the map.
        pendingMarkers.clear();
    }

    public GoogleMap getReal() {
        return real;
    }

    public void setMyLocationEnabled(boolean enable) {
        if (real == null)
            return;
        real.setMyLocationEnabled( enable );
    }

    public void setIndoorEnabled(boolean enable)
    {
        if (real == null)
            return;
        real.setIndoorEnabled( enable );
    }

    public GoogleMapUiSettingsWrapper getUiSettings()
    {
        return uiSettingsWrapper;
    }

    /**
     * Before the map exists the returned wrapper has a null real; values set on it are applied by
     * setReal when onMapReady flushes the queue.
     */
    public MarkerWrapper addMarker(MarkerOptionsWrapper options) {
        if (real == null)
        {
            MarkerWrapper wrapper = new MarkerWrapper(null);
            pendingMarkers.put( wrapper, options );
            return wrapper;
        }

        Marker marker = real.addMarker( options.real );
        MarkerWrapper wrapper = new MarkerWrapper( marker );
        return wrapper;
    }

    public void setOnMyLocationChangeListener(GoogleMap.OnMyLocationChangeListener listener) {
        if (real == null)
            return;
        real.setOnMyLocationChangeListener( listener );
    }

    public void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener listen) {
        if (real == null)
            return;
        real.setOnCameraChangeListener( listen );
    }

    /**
     * Fallback position at latitude 0, longitude 0 with zoom, tilt and bearing 0; only the target
     * is updated while no map exists.
     */
    private CameraPosition camPos = new CameraPosition(new LatLng(0, 0), 0, 0, 0);

    public void moveCamera(CameraUpdateWrapper cameraUpdate) {
        moveCamera(cameraUpdate, true);
    }

    /**
     * Without a map only updates carrying latlng (newLatLng, newLatLngZoom) change camPos, and
     * their zoom is ignored. With adjustPinHeight a second move scrolls the camera 150 pixels
     * vertically; if the first move throws, the scroll is skipped too.
     */
    public void moveCamera(CameraUpdateWrapper cameraUpdate, boolean adjustPinHeight) {
        if (real == null)
        {
            if (cameraUpdate.latlng != null)
                camPos = new CameraPosition(new LatLng(cameraUpdate.latlng.latitude, cameraUpdate.latlng.longitude), 0, 0, 0);
            return;
        }

        try {
            real.moveCamera( cameraUpdate.real );
            if(adjustPinHeight) {
                real.moveCamera(CameraUpdateFactory.scrollBy(0, 150));
            }

        } catch (Exception e) {
        }
    }

    /**
     * No try block here, so exceptions from the SDK reach the caller.
     */
    public void animateCameraUnsafe(CameraUpdateWrapper cameraUpdate) {
        if (real == null)
        {
            if (cameraUpdate.latlng != null)
                camPos = new CameraPosition(new LatLng(cameraUpdate.latlng.latitude, cameraUpdate.latlng.longitude), 0, 0, 0);
            return;
        }

        real.animateCamera( cameraUpdate.real );
    }

    /**
     * A duration of 0 or less uses the SDK's default animation; if animating throws, the update is
     * applied instantly.
     */
    public void animateCamera(CameraUpdateWrapper cameraUpdate, int duration) {
        if (real == null)
        {
            if (cameraUpdate.latlng != null)
                camPos = new CameraPosition(new LatLng(cameraUpdate.latlng.latitude, cameraUpdate.latlng.longitude), 0, 0, 0);
            return;
        }

        try {
            if (duration > 0)
                real.animateCamera(cameraUpdate.real, duration, null);
            else
                real.animateCamera( cameraUpdate.real );

        } catch (Exception e) {
            try {
                real.moveCamera(cameraUpdate.real);
            } catch (Exception ee) {
            }
        }
    }

    /**
     * onFinish is called directly both when no map exists and when animating throws, so a waiting
     * caller is told the move ended even though no animation ran.
     */
    public void animateCamera(CameraUpdateWrapper cameraUpdate, GoogleMap.CancelableCallback cancelableCallback) {
        if (real == null)
        {
            if (cameraUpdate.latlng != null)
                camPos = new CameraPosition(new LatLng(cameraUpdate.latlng.latitude, cameraUpdate.latlng.longitude), 0, 0, 0);

            if (cancelableCallback != null)
                cancelableCallback.onFinish();

            return;
        }

        try {
            real.animateCamera( cameraUpdate.real, cancelableCallback );
        } catch (Exception e) {
            try {
                real.moveCamera(cameraUpdate.real);
            } catch (Exception ee) {

            }
            if (cancelableCallback != null)
                cancelableCallback.onFinish();
        }
    }

    /**
     * Returns null when the map is missing or the SDK call throws.
     */
    public Location getMyLocation()
    {
        if (real == null)
            return null;
        try {
            return real.getMyLocation();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Before the map is ready this is camPos, reflecting only targets passed to the camera
     * methods.
     */
    public CameraPosition getCameraPosition()
    {
        if (real == null)
            return camPos;
        return real.getCameraPosition();
    }

    /**
     * Null until the map is ready, so callers must check before projecting points.
     */
    public Projection getProjection()
    {
        if (real == null)
            return null;
        return real.getProjection();
    }

    public void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
        if (real == null)
            return;
        real.setOnMarkerClickListener( listener );
    }
}
