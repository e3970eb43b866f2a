/*
 * Turns a stream of sighted device addresses into ENTERING or LEAVING events. The first beacon of
 * a pair is held between calls to getStatus, and the matching BEACON_TWO sighting completes and
 * resets it.
 */
package com.rensato.utils;

public class Beacon {
    private static final String TAG = com.rensato.utils.Beacon.class.getSimpleName();

    public static final String PREFS_FILE_NAME = "flywheel_beacon";

    public static final String BEACON_ONE = "FC:00:12:D9:83:C5";
    public static final String BEACON_THREE = "FA:9A:C3:92:79:3D";
    public static final String BEACON_TWO = "C0:DA:00:8C:F5:96";

    public enum Status{NONE, ENTERING, LEAVING}

    /**
     * Pending first beacon of a pass. It is null until BEACON_ONE or BEACON_THREE is seen, and
     * returns to null once BEACON_TWO completes the pair.
     */
    private String firstBeacon = null;

    public Status getStatus(String deviceAddress){
        Status beaconStatus = Status.NONE;

        // While a first beacon is pending, further ONE or THREE sightings neither replace it nor
        // return a status. Example: ONE, THREE, TWO yields LEAVING.
        if (firstBeacon == null){
            if (deviceAddress.equals(BEACON_ONE) || deviceAddress.equals(BEACON_THREE))
                firstBeacon = deviceAddress;
        }
        else if (deviceAddress.equals(BEACON_TWO)){
            // BEACON_ONE followed by BEACON_TWO means LEAVING
            if (firstBeacon.equals(BEACON_ONE)){
                firstBeacon = null;
                beaconStatus = Status.LEAVING;
            }
            // BEACON_THREE followed by BEACON_TWO means ENTERING
            else if (firstBeacon.equals(BEACON_THREE)) {
                firstBeacon = null;
                beaconStatus = Status.ENTERING;
            }
        }

        return beaconStatus;
    }
}
