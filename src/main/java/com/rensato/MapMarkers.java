/*
 * Holds the map's marker wrappers. Single pickup, dropoff, GPS and ride cab markers live in public
 * fields, and a list of cab markers is removed from the map all at once.
 */
package com.rensato;

import com.rensato.map.MarkerWrapper;

import java.util.Vector;

public class MapMarkers {

  private boolean cabMarkersVisible = false;

  public MarkerWrapper dropoffLocationMarker;
  public MarkerWrapper pickupLocationMarker;
  public MarkerWrapper gpsLocationMarker;
  public MarkerWrapper rideCabMarker;

  private Vector<MarkerWrapper> cabMarkers = new Vector<MarkerWrapper>();

  public void addCabMarker(MarkerWrapper cabMarker) {

    cabMarkers.add(cabMarker);
  }

  /**
   * Each marker is removed from the map before the list is cleared, and then a garbage collection
   * is requested.
   */
  public void cleanCabMarkers() {

    for (MarkerWrapper marker : cabMarkers) {

      marker.remove();
    }
    cabMarkers.clear();

    System.gc();
  }

  /**
   * Hiding removes and clears all cab markers rather than just hiding them; showing only sets the
   * flag and adds nothing back.
   */
  public void setCabMarkersVisibile(boolean visible) {

    cabMarkersVisible = visible;

    if (!visible) {
      cleanCabMarkers();
    }
  }

  public boolean isCabMarkersVisible() {

    return cabMarkersVisible;
  }
}
