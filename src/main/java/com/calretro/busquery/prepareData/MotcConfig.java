package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.util.MotcApiConfig;

import java.util.HashMap;

/**
 * Settings of the MOTC and city sources, and the route log.
 */
public class MotcConfig {
    static boolean useIntCookie = false;
    /**
     * Server address per city plus type, for example "kee1".
     */
    static HashMap serverInfo = new HashMap();
    static String routeCode = null;

    public static void setUseIntCookie(boolean bUseCookie) {
        useIntCookie = bUseCookie;
    }

    /**
     * "<city><type>#<server address>". A server set with ApiHost.setServer replaces the given
     * address, so the setting pointing at this machine wins.
     */
    public static void setSVInfo(String info) {
        String[] parts = info.split("#");
        if (ApiHost.getServer() != null)
            serverInfo.put(parts[0], ApiHost.serverUrl());
        else
            serverInfo.put(parts[0], parts[1]);
    }

    /**
     * "<connect ms>,<read ms>[,<retries>]" sets the MOTC request timeouts.
     */
    public static void setMOTCTimeOutParam(String param) {
        String[] parts = param.split(",");
        MotcApiConfig.timeouts = new int[] { Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) };
    }

    public static void setRouteCode(String code) {
        routeCode = code;
    }

    /**
     * Writes one line to the local log: kind (1 = arrival list, 2 = one stop), city, serial
     * number, stop name, stop location id and the position given.
     */
    public static void writeRouteLog(int kind, String cityId, String serialNo, String stopName,
            String stopLocationId, double lat, double lon) {
        ReadBusInfoDB.log("[RouteLog] " + kind + "," + cityId + "," + serialNo + "," + stopName
                + "," + stopLocationId + "," + lat + "," + lon);
    }
}
