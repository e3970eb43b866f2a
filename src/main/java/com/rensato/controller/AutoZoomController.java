/*
 * Moves a map camera so that a given radius, the nearby cabs, or a pickup-to-dropoff span fits on
 * screen. zoomToCabs picks a radius from the cab distances and hands it to zoomToRadius.
 * zoomToRadius turns the radius into a zoom level, lets a reflectively supplied method adjust the
 * target at that zoom, and animates there. Both return early while autoZoomEnabled is false, and
 * zoomToPickupDropoff fits bounds without that check.
 */
package com.rensato.controller;

import com.rensato.SupportMapFragmentEx;
import com.rensato.impl.App;
import com.rensato.impl.LogService;
import com.rensato.map.CameraUpdateFactoryWrapper;
import com.rensato.map.CameraUpdateWrapper;
import com.rensato.map.GoogleMapWrapper;
import com.rensato.map.ZoomLevel;
import com.rensato.models.SearchResult;
import com.rensato.passenger.R;
import com.google.maps.android.SphericalUtil;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.lang.reflect.Method;
import java.util.Vector;

/**
 * Handles auto zoom functionality
 */
public class AutoZoomController extends BaseController {
  
  private boolean autoZoomEnabled = true;
  private SupportMapFragmentEx mapView;
  private GoogleMapWrapper map;

  /**
   * The zoom fit uses the view width less one eighth of it (integer division), and one fifth of
   * the height; e.g. 1080×1920 px gives 945×384.
   */
  private final int WIDTH_PADDING_CONST = 8;
  private final int HEIGHT_CONST = 5;


  public AutoZoomController(SupportMapFragmentEx mapView, GoogleMapWrapper map) {
    this.mapView = mapView;
    this.map = map;
  }

  
  public void setAutoZoomEnabled(boolean enabled) {
    this.autoZoomEnabled = enabled;
  }
  

  public boolean getAutoZoomEnabled() {
    LogService.d(TAG,"getAutoZoomEnabled:"+autoZoomEnabled);
    return autoZoomEnabled;
  }

  /*
  use radius in meter to zoom
   */
  public void zoomToRadius(double radius, LatLng target, Method m, Object o) {
    LogService.d(TAG,"zoomToRadius:"+radius+" lat:"+target.latitude+" lng:"+target.longitude);
    if (!getAutoZoomEnabled()) return;
    
    // Corners at bearings 45° and −135°, each radius metres from the target, form a box centred on
    // the target.
    LatLng ne = SphericalUtil.computeOffset(target, radius, 45.0);
    LatLng sw = SphericalUtil.computeOffset(target, radius, -135.0);
    float zoom = (float) ZoomLevel.getBoundsZoomLevel(ne, sw, mapView.getView().getWidth()-mapView.getView().getWidth()/WIDTH_PADDING_CONST, mapView.getView().getHeight()/HEIGHT_CONST);
    float savedZoom = map.getCameraPosition().zoom;
    LogService.d(TAG,"zoom:"+zoom);
    CameraUpdateWrapper cu = CameraUpdateFactoryWrapper.zoomTo(map, zoom);
    // The camera jumps to the new zoom before m is invoked, so m runs at that zoom; the saved zoom
    // is then restored so the 200 ms animation starts from the current view.
    map.moveCamera(cu, false);

    try {
      if (!m.isAccessible()) m.setAccessible(true);
      // m must accept and return a LatLng, and it is made accessible first if it isn't; if the
      // call or the cast fails, the error is logged and the original target is kept.
      target = (LatLng) m.invoke(o, target);
    } catch (Exception e) {
      LogService.e(TAG,"zoomToRadius",e);
    }

    CameraUpdateWrapper cu2 = CameraUpdateFactoryWrapper.zoomTo(map, savedZoom);
    map.moveCamera(cu2, false);

    CameraUpdateWrapper cu3 = CameraUpdateFactoryWrapper.newLatLngZoom(map, target, zoom);

    map.animateCamera(cu3, 200);
  
  }
  /*
  change map focus based on the location of the cabs
   */
  public void zoomToCabs(double userRadius, LatLng userLocation, Vector<SearchResult> cabList, Method m, Object o) {
    LogService.d(TAG,"zoomToCabs:"+userRadius+" lat:"+userLocation.latitude+" lng:"+userLocation.longitude);

    if (!getAutoZoomEnabled()) return;

    // Zooms to the second-closest cab, or to the only cab. An empty list falls back to
    // userRadius.
    double newUserRadius2 = cabList.isEmpty() ? userRadius : Double.MAX_VALUE;
    // Trace for distances 300, 100, 200 m: 300 becomes the closest; 100 becomes the closest and
    // pushes 300 to second; 200 beats only the second, giving 200. Equal distances both count, so
    // 100, 100 gives 100.
    double newUserRadius1 = Double.MAX_VALUE;
    if(cabList.size()==1){
      newUserRadius2 = SphericalUtil.computeDistanceBetween(userLocation, new LatLng(cabList.firstElement().latitude, cabList.firstElement().longitude));
    }else{
      // keep the second closest cab distance
      for(SearchResult c:cabList){
          double cabRadius = SphericalUtil.computeDistanceBetween(userLocation, new LatLng(c.latitude, c.longitude));
          if(cabRadius<newUserRadius1) {
            newUserRadius2 = newUserRadius1;
            newUserRadius1 = cabRadius;
          }else if(cabRadius<newUserRadius2){
            newUserRadius2 = cabRadius;
          }
      }

    }
    LogService.d(TAG,"zoomToCabs:"+newUserRadius2+" lat:"+userLocation.latitude+" lng:"+userLocation.longitude);
    zoomToRadius(newUserRadius2, userLocation, m, o);

  }

  /*
  change zoom based on user pickup and dropoff locations
   */

  public void zoomToPickupDropoff(LatLng start, LatLng end) {


    double distance = SphericalUtil.computeDistanceBetween(start, end);
    // Adds two thirds of the distance, e.g. 3000 m becomes 5000 m; the box is centred on start, so
    // end falls inside it.
    double newDistance = distance + distance / 1.5;

    LatLng northeast = SphericalUtil.computeOffset(start, newDistance, 45.0);
    LatLng southwest = SphericalUtil.computeOffset(start, newDistance, -135.0);

    LatLngBounds latLngBounds = new LatLngBounds.Builder()
        .include(northeast)
        .include(southwest)
        .build();


    CameraUpdateWrapper cameraUpdateWrapper = CameraUpdateFactoryWrapper.newLatLngBounds(
        map,
        latLngBounds
        , App.getContext().getResources().getDimensionPixelSize(R.dimen.maps_padding));
    map.moveCamera(cameraUpdateWrapper, false);

  }

}
