/*
 * Builds BitmapDescriptorWrapper objects from a drawable resource id or a Bitmap by delegating to
 * the Maps SDK BitmapDescriptorFactory. Any exception from the factory is swallowed, so both
 * methods always return a wrapper, and its real field stays null when the descriptor could not be
 * created.
 */
package com.rensato.map;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;

public class BitmapDescriptorFactoryWrapper {
    static public BitmapDescriptorWrapper fromResource(int resID )
    {
        BitmapDescriptorWrapper bitmapDescriptorWrapper = new BitmapDescriptorWrapper();

        try {
            bitmapDescriptorWrapper.real = BitmapDescriptorFactory.fromResource( resID );
        } catch (Exception e) {
        }

        return bitmapDescriptorWrapper;
    }

    static public BitmapDescriptorWrapper fromBitmap( Bitmap bitmap)
    {
        BitmapDescriptorWrapper bitmapDescriptorWrapper = new BitmapDescriptorWrapper();

        try {
            bitmapDescriptorWrapper.real = BitmapDescriptorFactory.fromBitmap( bitmap );
        } catch (Exception e) {
        }

        return bitmapDescriptorWrapper;
    }




}
