package com.calretro.busquery.util;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Queries over the loaded database (ReadBusInfoDB, ReadStopInfo) and the downloaded estimates.
 */
public class Util {

    // metres around a position in which stops count as near
    public static double NearestThreshold = 500;

    /**
     * Copies the newest downloaded estimates into the StopInfos (estimateTime, platform, plateNum).
     */
    public static void refreshArrivalTime(ArrayList<StopInfo> stopInfoList) {
        if (stopInfoList == null) {
            return;
        }
        for (StopInfo stopInfo : stopInfoList) {
            EstimateTimeInfo.updateStopInfo(stopInfo);
        }
    }

    /**
     * The loaded stop locations within radius metres, nearest first.
     */
    private static ArrayList<StopLocation> getStopLocationsWithin(final double lat, final double lon, double radius) {
        ArrayList<StopLocation> stopLocations = new ArrayList<StopLocation>();
        for (Object o : ReadBusInfoDB.stopLocationList) {
            StopLocation stopLocation = (StopLocation) o;
            if (GPSDistance.GetDistance(lat, lon, stopLocation.lat, stopLocation.lon) <= radius) {
                stopLocations.add(stopLocation);
            }
        }
        Collections.sort(stopLocations, new Comparator<StopLocation>() {
            public int compare(StopLocation lhs, StopLocation rhs) {
                return Double.compare(GPSDistance.GetDistance(lat, lon, lhs.lat, lhs.lon), GPSDistance.GetDistance(lat, lon, rhs.lat, rhs.lon));
            }
        });
        return stopLocations;
    }

    /**
     * One StopInfo per stop location within radius metres, nearest first. Never null.
     */
    public static ArrayList<StopInfo> getNearestStopInfo(double lat, double lon, double radius) {
        ArrayList<StopInfo> stopInfoList = new ArrayList<StopInfo>();
        for (StopLocation stopLocation : getStopLocationsWithin(lat, lon, radius)) {
            ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByStopLocationId(stopLocation.locationId);
            if (stops != null && stops.size() > 0) {
                stopInfoList.add(stops.get(0));
            }
        }
        return stopInfoList;
    }

    /**
     * Every StopInfo (all routes) of the stop locations within radius metres, nearest first. The one
     * caller passes false for the last argument, which returns them all.
     */
    public static ArrayList<StopInfo> getTransferStopInfo(double lat, double lon, double radius, boolean bNearestOnly) {
        ArrayList<StopInfo> stopInfoList = new ArrayList<StopInfo>();
        for (StopLocation stopLocation : getStopLocationsWithin(lat, lon, radius)) {
            ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByStopLocationId(stopLocation.locationId);
            if (stops != null) {
                stopInfoList.addAll(stops);
            }
        }
        return stopInfoList;
    }

    /**
     * The StopInfos within NearestThreshold, grouped by stop name.
     */
    public static HashMap<String, ArrayList<StopInfo>> getNearestStop(double lat, double lon) {
        HashMap<String, ArrayList<StopInfo>> stopMap = new HashMap<String, ArrayList<StopInfo>>();
        for (StopInfo stopInfo : getTransferStopInfo(lat, lon, NearestThreshold, false)) {
            ArrayList<StopInfo> stops = stopMap.get(stopInfo.name());
            if (stops == null) {
                stops = new ArrayList<StopInfo>();
                stopMap.put(stopInfo.name(), stops);
            }
            stops.add(stopInfo);
        }
        return stopMap;
    }

    /**
     * The stop location ids within radius metres, nearest first.
     */
    public static ArrayList getNearestStopLocation(double lat, double lon, double radius) {
        ArrayList<String> locationIds = new ArrayList<String>();
        for (StopLocation stopLocation : getStopLocationsWithin(lat, lon, radius)) {
            locationIds.add(stopLocation.locationId);
        }
        return locationIds;
    }

    /**
     * "lat,lon" of the city's stop location nearest to the position; null if the city has none.
     */
    public static String getNearestStopLocation(String cityId, double lat, double lon) {
        StopLocation nearest = null;
        double nearestDistance = 0;
        for (Object o : ReadBusInfoDB.stopLocationList) {
            StopLocation stopLocation = (StopLocation) o;
            if (stopLocation.locationId.startsWith(cityId)) {
                double distance = GPSDistance.GetDistance(lat, lon, stopLocation.lat, stopLocation.lon);
                if (nearest == null || distance < nearestDistance) {
                    nearest = stopLocation;
                    nearestDistance = distance;
                }
            }
        }
        return nearest == null ? null : nearest.lat + "," + nearest.lon;
    }

    /**
     * "lat,lon" of the centre of the city's stop locations; null if the city has none.
     */
    public static String getCityCenter(String cityId) {
        ArrayList<LocationInfo> locations = new ArrayList<LocationInfo>();
        for (Object o : ReadBusInfoDB.stopLocationList) {
            StopLocation stopLocation = (StopLocation) o;
            if (stopLocation.locationId.startsWith(cityId)) {
                locations.add(new LocationInfo(stopLocation.lat, stopLocation.lon));
            }
        }
        LocationInfo center = GPSDistance.GetCentralGeoCoordinate(locations);
        return center == null ? null : center.latitude + "," + center.longitude;
    }

    /**
     * The stop locations whose name contains the query, ignoring case.
     */
    public static ArrayList<StopLocation> matchStopName(String query) {
        ArrayList<StopLocation> stopLocations = new ArrayList<StopLocation>();
        String lowerQuery = query.trim().toLowerCase();
        for (Object o : ReadBusInfoDB.stopLocationList) {
            StopLocation stopLocation = (StopLocation) o;
            if (stopLocation.name.toLowerCase().contains(lowerQuery)) {
                stopLocations.add(stopLocation);
            }
        }
        return stopLocations;
    }

    /**
     * The StopInfos of the stop locations named exactly name.
     */
    public static ArrayList getStopInfoByStopName(String name) {
        ArrayList<StopInfo> stopInfoList = new ArrayList<StopInfo>();
        ArrayList locationIds = (ArrayList) ReadBusInfoDB.stopLocationNameMap.get(name);
        if (locationIds != null) {
            for (Object locationId : locationIds) {
                ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByStopLocationId((String) locationId);
                if (stops != null) {
                    stopInfoList.addAll(stops);
                }
            }
        }
        return stopInfoList;
    }

    /**
     * The current "HH:mm" at UTC+timeZone hours.
     */
    public static String getCurTimeWithTimeZone(int timeZone) {
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        format.setTimeZone(TimeZone.getTimeZone(timeZone < 0 ? "GMT" + timeZone : "GMT+" + timeZone));
        return format.format(new Date());
    }

    /**
     * Capitalises each word and lower-cases the rest: "UNION STATION" gives "Union Station".
     */
    public static String toCap(String str) {
        StringBuilder sb = new StringBuilder();
        boolean wordStart = true;
        for (char c : str.toLowerCase().toCharArray()) {
            sb.append(wordStart ? Character.toUpperCase(c) : c);
            wordStart = Character.isWhitespace(c);
        }
        return sb.toString();
    }
}
