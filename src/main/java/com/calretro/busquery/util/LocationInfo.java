/*
 * A plain latitude/longitude pair in degrees, as GPSDistance reads and returns it.
 */
package com.calretro.busquery.util;

public class LocationInfo {

    public double latitude;
    public double longitude;

    public LocationInfo(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
