/*
 * Computes the great-circle distance between two points given in degrees, using the spherical law
 * of cosines. The result is in statute miles unless unit is 'K' (kilometres) or 'N' (nautical
 * miles). The class also holds mile, foot and metre conversion constants.
 */
package com.rensato.utils;

public class Geo {

    public static double distance(double lat1, double lon1, double lat2, double lon2, char unit) {
        double theta = lon1 - lon2;
        double dist = Math.sin(Math.toRadians(lat1)) * Math.sin(Math.toRadians(lat2)) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.cos(Math.toRadians(theta));
        dist = Math.acos(dist);
        dist = Math.toDegrees(dist);
        // Each degree of arc is 60 nautical miles, and multiplying by 1.1515 converts that to
        // statute miles.
        dist = dist * 60 * 1.1515; // statute miles
        if (unit == 'K') {
            dist = dist * 1.609344; // km
        } else if (unit == 'N') {
            dist = dist * 0.8684; // nm
        }
        // Rounding can push the cosine slightly above 1 for identical points, which makes acos
        // return NaN; NaN is reported as 0.
        dist =  (Double.isNaN(dist))? 0d : dist;
        return (dist);
    }

    public static double FEETS_PER_MILE  = 5280d;
    public static double METERS_PER_FEET = 0.3048d;
    public static double METERS_PER_MILE = FEETS_PER_MILE * METERS_PER_FEET;


}
