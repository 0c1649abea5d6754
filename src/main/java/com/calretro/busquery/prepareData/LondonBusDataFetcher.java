// Stand-in: this city's realtime service is not part of this program; fetches nothing, reports no estimate.
package com.calretro.busquery.prepareData;

import java.util.ArrayList;

class LondonBusDataFetcher {

    public static String getArrivalUrl(String onlineRouteId) {
        return "";
    }

    public static String getBackupArrivalUrl(String onlineRouteId) {
        return "";
    }

    public boolean parseArrival(String cityName, String routeIdOnline, String body) {
        return true;
    }

    public boolean parseBackupArrival(String cityName, String routeIdOnline, String body) {
        return true;
    }

    public ArrayList parseStopArrival(String cityName, String body) {
        return new ArrayList();
    }
}
