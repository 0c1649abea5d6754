package com.calretro.busquery.dbinfo;

import java.io.Serializable;

/**
 * One stop of one route in one direction, as read from the stop table. The UI also builds pseudo
 * rows with the route ids "STOPNAME", "ROUTENAME", "TRA" and "THSR". Serializable, because lists of
 * it travel in Intents.
 */
public class StopInfo implements Serializable {

    public String routeId;
    public String stopId;
    public String stopLocationId;
    public String goBack;
    public int sequenceNo;
    // 0 for the first occurrence of stopId on the route, then 1, 2...
    public int visit;
    // seconds until arrival, or a negative status code; -98 means platform holds a clock time
    public int estimateTime = -1;
    public String platform;
    public String plateNum;
    // the UI keeps a row's expand state here ("0" collapsed, "2" expanded)
    public String nameEng;
    public String transferPlatform;

    String stopName;
    String stopNameSrc;

    public StopInfo(String routeId, String stopId, String stopLocationId, String goBack, int sequenceNo, int visit, String platform, String plateNum) {
        this.routeId = routeId;
        this.stopId = stopId;
        this.stopLocationId = stopLocationId;
        this.goBack = goBack;
        this.sequenceNo = sequenceNo;
        this.visit = visit;
        this.platform = platform;
        this.plateNum = plateNum;
    }

    /**
     * The stop name in the loaded language; for rows not read from the stop table, the name of the
     * stop location, or "".
     */
    public String name() {
        if (stopName != null) {
            return stopName;
        }
        return ReadBusInfoDB.getStopLocationIdName(stopLocationId);
    }

    /**
     * The stop name as the data source spells it.
     */
    public String nameSrc() {
        if (stopNameSrc != null) {
            return stopNameSrc;
        }
        return name();
    }

    public Double lat() {
        StopLocation stopLocation = (StopLocation) ReadBusInfoDB.stopLocationIdMap.get(stopLocationId);
        return stopLocation != null ? stopLocation.lat : 0.0;
    }

    public Double log() {
        StopLocation stopLocation = (StopLocation) ReadBusInfoDB.stopLocationIdMap.get(stopLocationId);
        return stopLocation != null ? stopLocation.lon : 0.0;
    }

    /**
     * The side or heading of the stop (the suffix of the stop location's English name), "" if none.
     */
    public String bearing() {
        StopLocation stopLocation = (StopLocation) ReadBusInfoDB.stopLocationIdMap.get(stopLocationId);
        return stopLocation != null ? stopLocation.suffixName : "";
    }

    public String routeName() {
        return ReadBusInfoDB.getRouteName(routeId);
    }
}
