package com.calretro.busquery.dbinfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The stop table. Each line of "<db>/stop" is
 * "routeId,goBack,sequenceNo,stopId,stopLocationId,name[,englishName]", ordered by route, goBack and
 * sequenceNo. The ids carry the three-letter city prefix.
 */
public class ReadStopInfo {

    public static HashSet usedStopLocationId = new HashSet(); // stop location ids of the loaded stops
    public static HashMap stopInfoByStopLocationId = new HashMap(); // stop location id -> ArrayList of StopInfo
    private static HashMap stopInfoByRouteId = new HashMap(); // route id -> ArrayList of StopInfo, in file order

    public static void clear() {
        usedStopLocationId.clear();
        stopInfoByStopLocationId.clear();
        stopInfoByRouteId.clear();
    }

    /**
     * Adds the stops of one database to the tables. Stops of routes that start with one of the
     * region prefixes are skipped, as their routes are. A missing stop file fails the load.
     */
    public static boolean readStopInfo(String stopPath, String mergeVisitPath, String language, ArrayList aryRegionRoutePrefix, String patchStopPath) {
        try {
            String[] lines = ReadBusInfoDB.mergeDiffFile(stopPath, patchStopPath);
            if (lines == null) {
                return false;
            }
            HashMap visits = new HashMap(); // routeId + " " + stopId -> occurrences so far
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].equals("-")) {
                    continue;
                }
                String[] fields = lines[i].split(",");
                String routeId = fields[0];
                boolean skip = false;
                if (aryRegionRoutePrefix != null) {
                    for (Object prefix : aryRegionRoutePrefix) {
                        if (routeId.startsWith((String) prefix)) {
                            skip = true;
                            break;
                        }
                    }
                }
                if (skip) {
                    continue;
                }
                String stopId = fields[3];
                String stopLocationId = fields[4];
                Integer visit = (Integer) visits.get(routeId + " " + stopId);
                visit = visit == null ? 0 : visit + 1;
                visits.put(routeId + " " + stopId, visit);

                StopInfo stopInfo = new StopInfo(routeId, stopId, stopLocationId, fields[1], Integer.parseInt(fields[2]), visit, "", "");
                stopInfo.stopNameSrc = fields[5];
                stopInfo.stopName = fields[5];
                if (language != null && language.equals("En") && fields.length > 6) {
                    stopInfo.stopName = fields[6];
                }

                ArrayList routeStops = (ArrayList) stopInfoByRouteId.get(routeId);
                if (routeStops == null) {
                    routeStops = new ArrayList();
                    stopInfoByRouteId.put(routeId, routeStops);
                }
                routeStops.add(stopInfo);
                ArrayList locationStops = (ArrayList) stopInfoByStopLocationId.get(stopLocationId);
                if (locationStops == null) {
                    locationStops = new ArrayList();
                    stopInfoByStopLocationId.put(stopLocationId, locationStops);
                }
                locationStops.add(stopInfo);
                usedStopLocationId.add(stopLocationId);
            }
            readMergeVisit(mergeVisitPath);
            return true;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Optional. Each line is "key[,stopId]"; a key that is a city prefix marks a city whose
     * repeated stops are matched by prefix only.
     */
    private static void readMergeVisit(String mergeVisitPath) {
        String[] lines = ReadBusInfoDB.mergeDiffFile(mergeVisitPath, null);
        if (lines == null) {
            return;
        }
        for (int i = 0; i < lines.length; i++) {
            if (!lines[i].equals("-") && !lines[i].isEmpty()) {
                String[] fields = lines[i].split(",");
                ReadBusInfoDB.mergeVisitToStopIdMap.put(fields[0], fields.length > 1 ? fields[1] : fields[0]);
            }
        }
    }

    /**
     * Both directions of the route in file order; an empty list for an unknown route. The list is
     * the stored one, so estimates copied into its StopInfos are seen by every caller.
     */
    public static ArrayList<StopInfo> getStopInfoByRouteId(String routeId) {
        ArrayList<StopInfo> routeStops = (ArrayList<StopInfo>) stopInfoByRouteId.get(routeId);
        return routeStops != null ? routeStops : new ArrayList<StopInfo>();
    }

    public static ArrayList<StopInfo> getStopInfoByStopLocationId(String stopLocationId) {
        return (ArrayList<StopInfo>) stopInfoByStopLocationId.get(stopLocationId);
    }
}
