/*
 * Holds a Maps SDK BitmapDescriptor in real, which stays null unless a factory call succeeds.
 */
package com.rensato.map;

import com.google.android.gms.maps.model.BitmapDescriptor;

public class BitmapDescriptorWrapper {

    public BitmapDescriptor real;

    public BitmapDescriptorWrapper()
    {
    }

}
