package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

/**
 * One vehicle position. routeId, stopId, stopInfo and bHasDirection are filled in by the fetchers
 * that know them; bHasDirection is null unless the feed said whether the direction is known.
 */
public class BusLocationInfo {
    public String plateNum;
    public double lat;
    public double lon;
    public int direction;
    public String speed;
    public String azimuth;
    public String tripId;
    public String routeId;
    public String stopId;
    public StopInfo stopInfo;
    public Boolean bHasDirection;

    public BusLocationInfo(String plateNum, double lat, double lon, int direction, String speed,
            String azimuth) {
        this(plateNum, lat, lon, direction, speed, azimuth, null);
    }

    public BusLocationInfo(String plateNum, double lat, double lon, int direction, String speed,
            String azimuth, String tripId) {
        this.plateNum = plateNum;
        this.lat = lat;
        this.lon = lon;
        this.direction = direction;
        this.speed = speed;
        this.azimuth = azimuth;
        this.tripId = tripId;
    }
}
