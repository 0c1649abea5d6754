/*
 * Works on latitude and longitude in degrees over a sphere of EARTH_RADIUS. It gives the haversine
 * distance between two points and the mean point of a list.
 */
package com.calretro.busquery.util;

import java.util.List;

public class GPSDistance {

    private static final double EARTH_RADIUS = 6371000.0; // metres

    /**
     * Great-circle distance in metres.
     */
    public static double GetDistance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        // Haversine term. For points one degree of latitude apart, a = sin²(0.5°) and the result
        // is about 111,195 m.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * The geographic midpoint of the points; null for none.
     */
    public static LocationInfo GetCentralGeoCoordinate(List<LocationInfo> locations) {
        if (locations == null || locations.size() == 0) {
            return null;
        }
        double x = 0, y = 0, z = 0;
        for (LocationInfo location : locations) {
            double lat = Math.toRadians(location.latitude);
            double lon = Math.toRadians(location.longitude);
            // Each point becomes a unit vector, and the average vector converted back gives the
            // midpoint. For example, (0,0) and (0,90) average to x=y=0.5, z=0, which is latitude
            // 0, longitude 45.
            x += Math.cos(lat) * Math.cos(lon);
            y += Math.cos(lat) * Math.sin(lon);
            z += Math.sin(lat);
        }
        x /= locations.size();
        y /= locations.size();
        z /= locations.size();
        double lon = Math.atan2(y, x);
        double lat = Math.atan2(z, Math.sqrt(x * x + y * y));
        return new LocationInfo(Math.toDegrees(lat), Math.toDegrees(lon));
    }
}
