/*
 * Turns a server timetable JSON array, merged with realtime vehicle data, into per-stop arrival
 * rows stored through EstimateTimeInfo, and also renders one stop's timetable as HTML and
 * estimates arrival times for one plate. Each array entry carries a route id "r", a direction "d",
 * stops "s" and trip references "p", plus optional "l", "hs", "t" and "tz" fields. In
 * loadSchedules one request covers several routes; updateEstimates then runs once per route, using
 * buildStopSchedules to get "stopId@sequenceNo" keys that map to "times##trips" text. markCounted
 * then flags each route in the stopCounts map under the lock object, both of which loadSchedules
 * replaces. Separately, fetchEstimates runs estimateStopTimes on a pool thread and extends one
 * plate's estimates to later stops with buildStopOffsets.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

 // 估算/时刻表逻辑
public class BusScheduleEstimator {
    public static final String byteOrderMark = "\ufeff";
    /**
     * When true, timings and per-stop plates are printed, and loadSchedules keeps the last request
     * URL and response in lastUrl and lastResponse.
     */
    public boolean debug = false;
    public String message = "";
    /**
     * Route id to Integer; markCounted sets existing entries to 1 while holding lock.
     * loadSchedules swaps in the caller's map, so the map can be shared with other holders of the
     * same lock.
     */
    public HashMap stopCounts;
    /**
     * Monitor for stopCounts. The constructor creates a private one so markCounted works before
     * loadSchedules supplies the shared one.
     */
    public Object lock;
    /**
     * Written only when debug is true, together with lastResponse, after a non-null fetch in
     * loadSchedules.
     */
    public String lastUrl;
    public String lastResponse;
    private static final String userAgent = "Mozilla/5.0";

    public BusScheduleEstimator() {
        this.stopCounts = new HashMap();
        this.lock = new Object();
        this.lastUrl = "";
        this.lastResponse = "";
    }

    /**
     * Converts "HH:MM" to minutes since midnight, e.g. "07:45" gives 7*60+45 = 465. Any other
     * number of colon parts, such as "07:45:00", gives 99999999, which puts it after every real
     * time when sorted; non-numeric parts throw NumberFormatException to the caller.
     */
    public static int parseMinutes(String time) {
        String[] parts = time.split(":");
        if (parts.length != 2) {
            return 99999999;
        }
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    /**
     * Whether to wrap past midnight is decided by string order, so both times must be zero-padded.
     * Example: "23:50" to "00:10" compares greater, so 10+1440-1430 = 20 minutes; equal times give
     * 0.
     */
    public static int minutesBetween(String from, String to) {
        int fromMinutes = parseMinutes(from);
        int toMinutes = parseMinutes(to);
        if (from.compareTo(to) > 0) {
            toMinutes += 1440;
        }
        return toMinutes - fromMinutes;
    }

    /**
     * Returns the "t" value of the last entry, which callers use as an hour offset from GMT. An
     * empty array gives 0; if an entry lacks "t", the value read before it is returned.
     */
    public static int lastTime(JSONArray schedules) {
        int offset = 0;
        try {
            for (int i = 0; i < schedules.length(); i = i + 1) {
                offset = schedules.getJSONObject(i).getInt("t");
            }
            return offset;
        } catch (Exception e) {
            return offset;
        }
    }

    /**
     * Linear search in list order for the first stop whose id starts with prefix. A null list, no
     * match or any exception while iterating gives null, so callers cannot tell these cases apart.
     */
    public static StopInfo findStopByPrefix(ArrayList stops, String prefix) {
        if (stops == null) {
            return null;
        }
        try {
            Iterator it = stops.iterator();
            while (it.hasNext()) {
                StopInfo stopInfo = (StopInfo) it.next();
                if (stopInfo.stopId.startsWith(prefix)) {
                    return stopInfo;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Drops the 3-character prefix from each stop id and compares the part before the first "_",
     * or else before the first "@", with the bare stopId; goBack must equal direction. Example:
     * "abc123_0" yields "123". A stop id shorter than 3 characters throws, and the whole search
     * returns null.
     */
    public static StopInfo findStopByRouteAndDirection(ArrayList stops, String stopId, String direction) {
        if (stops == null) {
            return null;
        }
        try {
            Iterator it = stops.iterator();
            while (it.hasNext()) {
                StopInfo stopInfo = (StopInfo) it.next();
                if (stopInfo.stopId.substring(3).split("_")[0].equals(stopId) && direction.equals(stopInfo.goBack)) {
                    return stopInfo;
                }
                if (stopInfo.stopId.substring(3).split("@")[0].equals(stopId) && direction.equals(stopInfo.goBack)) {
                    return stopInfo;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A stop qualifies if its direction has no scheduled stops at all or equals direction. Ids
     * starting with "cta" must continue with stopId plus "@", all others with stopId plus "_", so
     * "123" does not match "1234_0". stops must be non-null; exceptions go to the caller.
     */
    private StopInfo findMatchingStop(ArrayList stops, ArrayList scheduledDirections, String direction, String stopId) {
        Iterator it = stops.iterator();
        while (it.hasNext()) {
            StopInfo stopInfo = (StopInfo) it.next();
            if (!scheduledDirections.contains(stopInfo.goBack) || stopInfo.goBack.equals(direction)) {
                if (stopInfo.stopId.startsWith("cta")) {
                    if (stopInfo.stopId.substring(3).startsWith(new StringBuilder(String.valueOf(stopId)).append("@").toString())) {
                        return stopInfo;
                    }
                } else if (stopInfo.stopId.substring(3).startsWith(new StringBuilder(String.valueOf(stopId)).append("_").toString())) {
                    return stopInfo;
                }
            }
        }
        return null;
    }

    private static HashMap buildStopSchedules(String routeId, ArrayList routeStops, JSONArray schedules, HashMap lastBusDirections, HashMap hsByDirection, HashMap stopVehicles, HashMap tripToLabel) {
        String cityPrefix;
        int timeOffset;
        HashMap tripUpdates;
        HashMap result = new HashMap();
        try {
            // A route id shorter than 3 characters throws here and yields an empty result.
            cityPrefix = routeId.substring(0, 3);
            // The same hour offset is passed to the realtime feed and is used below to compute the
            // route's current local time.
            timeOffset = lastTime(schedules);
            // The returned map is read below as trip id to a map from "stopId_direction" keys to
            // time strings. stopVehicles and tripToLabel are passed in so the caller sees whatever
            // the feed puts in them.
            tripUpdates = RealtimeFeed.getVehicleUpdates(routeId, stopVehicles, timeOffset, getPlateStops(routeId, schedules), tripToLabel);
        } catch (Exception e) {
            return result;
        }
        // Without vehicle data, drop trip stops that the located vehicle has already passed
        try {
            if (stopVehicles == null || stopVehicles.size() == 0) {
                ArrayList vehicleLocations = null;
                if (!cityPrefix.equals("hel")) {
                    vehicleLocations = RealtimeFeed.getVehicleLocationsForRoute(routeId, tripToLabel);
                }
                if (vehicleLocations != null) {
                    ArrayList stopInfoByRouteId = ReadStopInfo.getStopInfoByRouteId(routeId);
                    Iterator it = vehicleLocations.iterator();
                    while (it.hasNext()) {
                        BusLocationInfo busLocationInfo = (BusLocationInfo) it.next();
                        if (busLocationInfo.stopId == null) {
                            continue;
                        }
                        StopInfo currentStop = findStopByPrefix(stopInfoByRouteId, busLocationInfo.stopId);
                        if (currentStop == null) {
                            continue;
                        }
                        // The vehicle's current stop position; any update for a stop with a lower
                        // sequence in the vehicle's direction counts as already passed.
                        int sequenceNo = currentStop.sequenceNo;
                        HashMap stopUpdates = (HashMap) tripUpdates.get(busLocationInfo.tripId);
                        if (stopUpdates == null) {
                            continue;
                        }
                        // Keys are collected first and removed after the loop, because removing
                        // from the keySet while iterating over it would throw
                        // ConcurrentModificationException.
                        ArrayList passedKeys = new ArrayList();
                        for (String key : (Set<String>) stopUpdates.keySet()) {
                            // Update keys lack the 3-character city prefix that StopInfo ids
                            // carry, so it is added before the lookup.
                            StopInfo matchedStop = findStopByPrefix(stopInfoByRouteId, new StringBuilder(String.valueOf(cityPrefix)).append(key).toString());
                            if (matchedStop != null && matchedStop.sequenceNo < sequenceNo
                                    && busLocationInfo.direction == Integer.parseInt(matchedStop.goBack)) {
                                passedKeys.add(key);
                            }
                        }
                        for (String key : (ArrayList<String>) passedKeys) {
                            stopUpdates.remove(key);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        try {
            // Entries for other routes in a multi-route response are skipped by their "r" field.
            for (int i5 = 0; i5 < schedules.length(); i5++) {
                JSONObject directionSchedule = schedules.getJSONObject(i5);
                if (!directionSchedule.getString("r").equals(routeId)) {
                    continue;
                }
                // Direction is kept as a string so it can be compared with StopInfo.goBack and
                // used as a key in both direction maps.
                String direction = new StringBuilder(String.valueOf(directionSchedule.getInt("d"))).toString();
                JSONArray stops = directionSchedule.getJSONArray("s");
                if (directionSchedule.getInt("l") == 1) {
                    lastBusDirections.put(direction, Integer.valueOf(1));
                }
                // hs defaults to 1 when absent; only 0 makes updateEstimates write empty rows for
                // unscheduled stops.
                int hs = 1;
                try {
                    hs = directionSchedule.getInt("hs");
                } catch (Exception e3) {
                }
                hsByDirection.put(direction, Integer.valueOf(hs));
                HashMap tripsByKey = new HashMap();
                try {
                    // Each "p" item is "index#tripId", e.g. "3#T42" maps "3" to "T42". An item
                    // without "#" throws and stops reading the rest of the list; items read before
                    // it are kept.
                    JSONArray tripRefs = directionSchedule.getJSONArray("p");
                    for (int i2 = 0; i2 < tripRefs.length(); i2++) {
                        String[] split = tripRefs.getString(i2).split("#");
                        tripsByKey.put(split[0], split[1]);
                    }
                } catch (Exception e4) {
                }
                ArrayList stopRecords = new ArrayList();
                HashMap stopRepeats = new HashMap();
                // For each stop, "t" and "p" are parallel arrays: the time at position k belongs
                // to the trip that index p[k] points to. An unknown index is stored as the literal
                // text "null", which updateEstimates checks for.
                for (int i3 = 0; i3 < stops.length(); i3++) {
                    JSONObject stop = stops.getJSONObject(i3);
                    int seq = stop.getInt("s");
                    String stopId = stop.getString("i");
                    JSONArray stopTimes = stop.getJSONArray("t");
                    ArrayList timeList = new ArrayList();
                    ArrayList tripIdList = new ArrayList();
                    JSONArray timeRefs = stop.getJSONArray("p");
                    for (int i7 = 0; i7 < stopTimes.length(); i7++) {
                        timeList.add(stopTimes.getString(i7));
                        String trip = (String) tripsByKey.get("" + timeRefs.getInt(i7));
                        if (trip == null) {
                            trip = "null";
                        }
                        tripIdList.add(trip);
                    }
                    stopRecords.add(new RouteStopRecord(seq, stopId, timeList, tripIdList));
                }
                try {
                    // Remove scheduled trips that already have realtime updates for this stop
                    for (int i4 = 0; i4 < stopRecords.size(); i4++) {
                        RouteStopRecord routeStopRecord = (RouteStopRecord) stopRecords.get(i4);
                        for (int i3 = 0; i3 < routeStopRecord.times.size(); i3++) {
                            String tripId = (String) routeStopRecord.tripIds.get(i3);
                            // A trip whose update map is empty is removed at every stop. Otherwise
                            // it is removed only where one of its keys starts with this stop id
                            // plus "_". Each i3-- keeps the loop on the element that shifted into
                            // the freed slot.
                            if (tripUpdates.containsKey(tripId)) {
                                HashMap tripStopUpdates = (HashMap) tripUpdates.get(tripId);
                                if (tripStopUpdates.size() == 0) {
                                    routeStopRecord.times.remove(i3);
                                    routeStopRecord.tripIds.remove(i3);
                                    i3--;
                                }
                                for (String key : (Set<String>) tripStopUpdates.keySet()) {
                                    if (key.startsWith(new StringBuilder(String.valueOf(routeStopRecord.stopId)).append("_").toString())) {
                                        routeStopRecord.times.remove(i3);
                                        routeStopRecord.tripIds.remove(i3);
                                        i3--;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Put realtime arrivals in front of the scheduled ones
                    for (int i4 = 0; i4 < stopRecords.size(); i4++) {
                        RouteStopRecord routeStopRecord = (RouteStopRecord) stopRecords.get(i4);
                        String recordStopId = routeStopRecord.stopId;
                        // For each trip, only the first key equal to "stopId_direction" is added
                        // at index 0, so each trip adds at most one entry per stop. The sort below
                        // sets the final order.
                        for (String tripId : (Set<String>) tripUpdates.keySet()) {
                            HashMap tripStopUpdates = (HashMap) tripUpdates.get(tripId);
                            for (String key : (Set<String>) tripStopUpdates.keySet()) {
                                if (key.equals(new StringBuilder(String.valueOf(recordStopId)).append("_").append(direction).toString())) {
                                    String updateTime = (String) tripStopUpdates.get(key);
                                    routeStopRecord.times.add(0, updateTime);
                                    routeStopRecord.tripIds.add(0, tripId);
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e5) {
                    e5.printStackTrace();
                }
                for (int i4 = 0; i4 < stopRecords.size(); i4++) {
                    RouteStopRecord routeStopRecord = (RouteStopRecord) stopRecords.get(i4);
                    StringBuilder timesText = new StringBuilder();
                    StringBuilder tripsText = new StringBuilder();
                    String stopId = routeStopRecord.stopId;
                    ArrayList timedTrips = new ArrayList();
                    for (int i3 = 0; i3 < routeStopRecord.times.size(); i3++) {
                        timedTrips.add(new StringBuilder(String.valueOf((String) routeStopRecord.times.get(i3))).append("##").append((String) routeStopRecord.tripIds.get(i3)).toString());
                    }
                    // Joining time and trip as "time##trip" keeps each pair together through the
                    // sort; realtime minute counts end up ahead of clock times.
                    Collections.sort(timedTrips, new TimeStringComparator());
                    DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    StringBuilder zoneName;
                    // Builds a custom zone id from the offset, e.g. 8 gives "GMT+08:00" and -5
                    // gives "GMT-05:00"; 0 takes the else branch and gives "GMT-00:00".
                    if (timeOffset > 0) {
                        zoneName = new StringBuilder("GMT+");
                        zoneName.append(String.format("%02d", Integer.valueOf(timeOffset)));
                        zoneName.append(":00");
                    } else {
                        zoneName = new StringBuilder("GMT-");
                        zoneName.append(String.format("%02d", Integer.valueOf(-timeOffset)));
                        zoneName.append(":00");
                    }
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone(zoneName.toString()));
                    String now = simpleDateFormat.format(new Date());
                    // Positions follow the "yyyy-MM-dd HH:mm:ss" pattern: characters 11-13 are the
                    // hour and 11-16 are "HH:mm".
                    String nowHour = now.substring(11, 13);
                    String nowTime = now.substring(11, 16);
                    // Only the first three sorted entries are examined. An entry skipped as passed
                    // is not replaced by a later one, so fewer than three may be kept.
                    for (int i3 = 0; i3 < timedTrips.size() && i3 < 3; i3++) {
                        try {
                            String[] parts = ((String) timedTrips.get(i3)).split("##");
                            String time = parts[0];
                            String tripId = parts[1];
                            if (time.contains(":")) {
                                // The passed check applies only when the hours differ by less than
                                // 2. Example: at "10:20", "09:55" has diff 1 and sorts before
                                // "10:20", so it is dropped. At "00:05", "23:55" has diff 23 and
                                // is kept.
                                int diff = Integer.parseInt(time.substring(0, 2)) - Integer.parseInt(nowHour);
                                if (diff < 0) {
                                    diff = -diff;
                                }
                                // Skip scheduled times that have just passed
                                if (diff < 2 && time.compareTo(nowTime) < 0) {
                                    continue;
                                }
                            }
                            if (!timesText.toString().isEmpty()) {
                                timesText.append(",");
                            }
                            timesText.append(time);
                            if (!tripsText.toString().isEmpty()) {
                                tripsText.append("@@");
                            }
                            tripsText.append(tripId);
                        } catch (Exception e6) {
                        }
                    }
                    // Counts how often a stop id recurs within this direction, so a route that
                    // visits the same stop twice maps each visit to its own StopInfo. Example:
                    // stop "123" in direction "0" gives "123_0" first and "123_0_2" the second
                    // time.
                    Integer count = (Integer) stopRepeats.get(stopId);
                    if (count == null) {
                        count = Integer.valueOf(1);
                    } else {
                        count = Integer.valueOf(count.intValue() + 1);
                    }
                    stopRepeats.put(stopId, count);
                    String stopKey = new StringBuilder(String.valueOf(stopId)).append("_").append(direction).toString();
                    if (count.intValue() > 1) {
                        stopKey = new StringBuilder(String.valueOf(stopKey)).append("_").append(count).toString();
                    }
                    // Lookup by city prefix plus key; the fallback below ignores the repeat count
                    // and returns the first visit.
                    StopInfo matchedStop = findStopByPrefix(routeStops, new StringBuilder(String.valueOf(cityPrefix)).append(stopKey).toString());
                    if (matchedStop == null) {
                        matchedStop = findStopByRouteAndDirection(routeStops, stopId, direction);
                    }
                    if (matchedStop != null) {
                        // Keyed the same way updateEstimates looks stops up. A later record
                        // matching the same StopInfo overwrites the earlier entry, and a record
                        // with no kept times stores "##".
                        String scheduleKey = new StringBuilder(String.valueOf(matchedStop.stopId)).append("@").append(matchedStop.sequenceNo).toString();
                        String entry = new StringBuilder(String.valueOf(timesText.toString())).append("##").append(tripsText.toString()).toString();
                        result.put(scheduleKey, entry);
                    }
                }
            }
            return result;
        } catch (Exception e7) {
            return result;
        }
    }

    /**
     * Maps each trip id from the route's "p" items ("index#tripId") to that entry's direction
     * string; the result is passed to the vehicle feed. An item without "#" ends reading that
     * entry's list.
     */
    private static HashMap getPlateStops(String routeId, JSONArray schedules) {
        String direction;
        HashMap tripDirections = new HashMap();
        try {
            for (int i = 0; i < schedules.length(); i = i + 1) {
                JSONObject entry = schedules.getJSONObject(i);
                if (entry.getString("r").equals(routeId)) {
                    direction = entry.get("d").toString();
                    try {
                        JSONArray tripRefs = entry.getJSONArray("p");
                        for (int i2 = 0; i2 < tripRefs.length(); i2 = i2 + 1) {
                            tripDirections.put(tripRefs.getString(i2).split("#")[1], direction);
                        }
                    } catch (Exception e) {
                    }
                }
            }
            return tripDirections;
        } catch (Exception e2) {
            return tripDirections;
        }
    }

    /**
     * Returns matched StopInfo id to the number of minutes after a reference scheduled time, plus
     * a "timezone" key in the same map. A null array gives an empty map, and an error partway
     * returns what was built so far.
     */
    private HashMap buildStopOffsets(ArrayList stops, JSONArray schedules) {
        HashMap offsets = new HashMap();
        if (schedules == null) {
            return offsets;
        }
        try {
            // Directions with at least one stop; findMatchingStop lets stops whose direction is
            // absent from this list match any entry.
            ArrayList scheduledDirections = new ArrayList();
            for (int i = 0; i < schedules.length(); i = i + 1) {
                JSONObject entry = schedules.getJSONObject(i);
                String direction = entry.get("d").toString();
                JSONArray entryStops = entry.getJSONArray("s");
                if (entryStops != null && entryStops.length() > 0) {
                    scheduledDirections.add(direction);
                }
            }
            String referenceTime = "";
            // Defaults to 8 when no entry has "tz"; each entry that has one overwrites it, so the
            // last such entry wins.
            int timezone = 8;
            for (int i = 0; i < schedules.length(); i = i + 1) {
                JSONObject routeEntry = schedules.getJSONObject(i);
                String direction = routeEntry.get("d").toString();
                JSONArray entryStops = routeEntry.getJSONArray("s");
                String routeId = routeEntry.getString("r");
                if (routeEntry.has("tz")) {
                    timezone = Integer.parseInt(routeEntry.get("tz").toString());
                }
                HashSet matchedStops = new HashSet();
                for (int i3 = 0; i3 < entryStops.length(); i3 = i3 + 1) {
                    JSONObject stop;
                    String seq;
                    String stopId;
                    try {
                        stop = entryStops.getJSONObject(i3);
                        seq = stop.get("s").toString();
                        stopId = stop.getString("i");
                    } catch (Exception e) {
                        continue;
                    }
                    try {
                        // Routes starting with "nyc" get "MTA_" in front of the bare stop id
                        // before matching.
                        if (routeId.startsWith("nyc")) {
                            stopId = new StringBuilder("MTA_").append(stopId).toString();
                        }
                        String time = stop.getString("t");
                        StopInfo matchedStop = findMatchingStop(stops, scheduledDirections, direction, stopId);
                        // Within one entry, only the first schedule stop that matches a given
                        // StopInfo sets its offset. The set is cleared per entry, so a later entry
                        // can overwrite it.
                        if (matchedStop != null && !matchedStops.contains(matchedStop.stopId)) {
                            matchedStops.add(matchedStop.stopId);
                            // referenceTime is reset at sequence "1" or at the first match, and
                            // otherwise carries over between entries. Example: reference "08:00"
                            // and stop time "08:25" give 1500 seconds, so 25 minutes.
                            if (seq.equals("1") || referenceTime.isEmpty()) {
                                referenceTime = time;
                            }
                            if (!referenceTime.isEmpty()) {
                                int minutes = minutesDiffFromTimes(referenceTime, time) / 60;
                                offsets.put(matchedStop.stopId, Integer.valueOf(minutes));
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                matchedStops.clear();
            }
            // Stored under a plain key beside the stop ids, so a stop id equal to "timezone" would
            // collide with it.
            offsets.put("timezone", Integer.valueOf(timezone));
            return offsets;
        } catch (Exception e) {
            return offsets;
        }
    }

    /**
     * Loads the listed stop database with a language code, then prints one plate's estimates with
     * debug output on.
     */
    public static void main(String[] args) { // TEST
        ArrayList dbNames = new ArrayList();
        dbNames.add("citydb/buswashington2");
        ReadBusInfoDB.initialize(dbNames, "Zh_tw");

        BusScheduleEstimator estimator = new BusScheduleEstimator();
        estimator.debug = true;
        HashMap result = estimator.fetchEstimates("wd210A", "3163");

        System.out.println("Result: " + result);
    }

    /**
     * Position of the first stop whose id starts with prefix; null for a null list, no match or an
     * exception.
     */
    public static Integer indexOfStop(ArrayList stops, String prefix) {
        if (stops == null) {
            return null;
        }
        try {
            for (int i = 0; i < stops.size(); i = i + 1) {
                if (((StopInfo) stops.get(i)).stopId.startsWith(prefix)) {
                    return Integer.valueOf(i);
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the forward difference in seconds; a negative difference wraps by one day. Example:
     * "23:50" to "00:10" gives 10-1430 = -1420, plus 1440 is 20 minutes, so 1200. Inputs are cut
     * to 5 characters, so "08:30:00" reads as "08:30".
     */
    private int minutesDiffFromTimes(String from, String to) {
        String fromTime = from;
        String toTime = to;
        try {
            int minutes;
            if (fromTime.length() > 5) {
                fromTime = fromTime.substring(0, 5);
            }
            if (toTime.length() > 5) {
                toTime = toTime.substring(0, 5);
            }
            int fromMinutes = parseClockMinutes(fromTime);
            int diff = parseClockMinutes(toTime) - fromMinutes;
            if (diff < 0) {
                minutes = diff + 1440;
            } else {
                minutes = diff;
            }
            return minutes * 60;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * True only if the 3-character prefix is one of CityPrefixes.codes and the disabled flag at
     * the same index is false. A short or null id gives false.
     */
    public static boolean isEnabledRoute(String routeId) {
        try {
            String prefix = routeId.substring(0, 3);
            for (int i = 0; i < CityPrefixes.codes.length; i++) {
                if (CityPrefixes.codes[i].equals(prefix) && !CityPrefixes.disabled[i]) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same prefix check as isEnabledRoute but ignores the disabled flags.
     */
    public static boolean isSupportedPrefix(String routeId) {
        try {
            String prefix = routeId.substring(0, 3);
            for (int i = 0; i < CityPrefixes.codes.length; i++) {
                if (CityPrefixes.codes[i].equals(prefix)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Unlike parseMinutes, a malformed time becomes 0, which minutesDiffFromTimes then treats as
     * midnight.
     */
    private int parseClockMinutes(String time) {
        try {
            String[] split = time.split(":");
            if (split.length == 2) {
                return (Integer.parseInt(split[0]) * 60) + Integer.parseInt(split[1]);
            }
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Requests one stop's timetable and renders it with buildScheduleHtml. A null response or
     * non-JSON text gives an empty string.
     */
    public String getScheduleHtml(String routeId, String direction, String stopId, int stopSeq, int timeout, int timesPerLine, String highlightTime) {
        String requestStopId = stopId;
        String urlEncode = URLEncoder.encode(routeId);
        // For routes starting with "ctaL", the bare stop id is looked up in londonLaptIdStopId and
        // the 3-character prefix is put back. Without a mapping the original id is used.
        if (routeId.startsWith("ctaL")) {
            String laptStopId = (String) ReadBusInfoDB.londonLaptIdStopId.get(stopId.substring(3));
            if (laptStopId != null) {
                requestStopId = new StringBuilder(String.valueOf(stopId.substring(0, 3))).append(laptStopId).toString();
            }
        }
        String encodedStop = URLEncoder.encode(requestStopId);
        Date date = new Date();
        // The ts parameter is the device's own hour and minute in its default time zone, not the
        // route's.
        String tsParam = "&ts=" + new StringBuilder(String.valueOf(String.format("%02d", new Object[]{Integer.valueOf(date.getHours())}))).append(":").append(String.format("%02d", new Object[]{Integer.valueOf(date.getMinutes())})).toString();
        String keyParam = ApiConfig.authParams();
        String response = HttpUtil.fetch(new StringBuilder(String.valueOf(ApiConfig.decodeUrl(new StringBuilder(String.valueOf(ApiHost.serverUrl())).append(ApiConfig.servicePrefix()).append("zz*getBusScheduleGFTS").append(ApiConfig.serviceSuffix()).toString()))).append("?routeid=").append(urlEncode).append("&stopid=").append(encodedStop).append("&direction=").append(direction).append("&stopseq=").append(stopSeq).append("&version=3.0").append(tsParam).append(keyParam).toString(), timeout);
        if (response == null) {
            return "";
        }
        JSONArray schedules = null;
        try {
            schedules = new JSONArray(response);
        } catch (Exception e) {
        }
        // The mapped id is passed on, so the stop rendered is the one the request used.
        return schedules == null ? "" : buildScheduleHtml(routeId, direction, requestStopId, schedules, timesPerLine, highlightTime);
    }

    /**
     * Renders one stop's scheduled times as HTML, with timesPerLine times per line; 0 or less means
     * no line breaks. The highlighted time is highlightTime when given, otherwise the first time
     * not before now. If several entries match, the last one wins. Times are compared as strings,
     * so they must be zero-padded "HH:MM".
     */
    public String buildScheduleHtml(String routeId, String direction, String stopId, JSONArray schedules, int timesPerLine, String highlightTime) {
        String html = "";
        try {
            Date date = new Date();
            // Device-local time, used only if the zone-based time below throws.
            String now = new StringBuilder(String.valueOf(String.format("%02d", new Object[]{Integer.valueOf(date.getHours())}))).append(":").append(String.format("%02d", new Object[]{Integer.valueOf(date.getMinutes())})).toString();
            try {
                int timeOffset = lastTime(schedules);
                StringBuilder zoneName;
                if (timeOffset > 0) {
                    zoneName = new StringBuilder("GMT+");
                    zoneName.append(String.format("%02d", new Object[]{Integer.valueOf(timeOffset)}));
                } else {
                    zoneName = new StringBuilder("GMT-");
                    zoneName.append(String.format("%02d", new Object[]{Integer.valueOf(-timeOffset)}));
                }
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(zoneName.append(":00").toString()));
                now = new StringBuilder(String.valueOf(String.format("%02d", new Object[]{Integer.valueOf(calendar.get(Calendar.HOUR_OF_DAY))}))).append(":").append(String.format("%02d", new Object[]{Integer.valueOf(calendar.get(Calendar.MINUTE))})).toString();
            } catch (Exception e) {
            }
            // Schedule stops carry ids without the 3-character prefix, so the prefix is removed
            // before comparing with "i".
            String bareStopId = stopId.substring(3);
            for (int i2 = 0; i2 < schedules.length(); i2++) {
                JSONObject entry = schedules.getJSONObject(i2);
                if (entry.getString("r").equals(routeId)) {
                    String entryDirection = new StringBuilder(String.valueOf(entry.getInt("d"))).toString();
                    // A null direction accepts every entry of the route.
                    if (direction == null || entryDirection.equals(direction)) {
                        JSONArray entryStops = entry.getJSONArray("s");
                        for (int i3 = 0; i3 < entryStops.length(); i3++) {
                            JSONObject stop = entryStops.getJSONObject(i3);
                            if (stop.getString("i").equals(bareStopId)) {
                                JSONArray times = stop.getJSONArray("t");
                                StringBuilder timesHtml = new StringBuilder();
                                timesHtml.append("<font color=#ff0000><u><b>Scheduled Timetables</b></u></font><br>");
                                int column = 0;
                                int highlightPending = 1;
                                for (int i6 = 0; i6 < times.length(); i6++) {
                                    if (column > 0) {
                                        timesHtml.append("&emsp;");
                                    }
                                    String time = times.getString(i6);
                                    StringBuilder styled;
                                    // With highlightTime given, only an exact string match is red
                                    // and every other time is blue, past ones included; the grey
                                    // style for past times applies only without it.
                                    if (highlightTime != null) {
                                        if (highlightTime.equals(time)) {
                                            styled = new StringBuilder("<font color=#ff0000><b>");
                                        } else {
                                            styled = new StringBuilder("<font color=#55aabb><b>");
                                        }
                                        styled.append(time);
                                        time = styled.append("</b></font>").toString();
                                    } else if (time.compareTo(now) >= 0) {
                                        // The first upcoming time is highlighted
                                        if (highlightPending != 0) {
                                            time = "<font color=#ff0000><b>" + time + "</b></font>";
                                            highlightPending = 0;
                                        } else {
                                            styled = new StringBuilder("<font color=#55aabb><b>");
                                            styled.append(time);
                                            time = styled.append("</b></font>").toString();
                                        }
                                    } else {
                                        styled = new StringBuilder("<font color=#888888>");
                                        styled.append(time);
                                        time = styled.append("</font>").toString();
                                    }
                                    timesHtml.append(time);
                                    column++;
                                    if (column == timesPerLine) {
                                        timesHtml.append("<br>");
                                        column = 0;
                                    }
                                }
                                html = timesHtml.toString();
                            }
                        }
                    }
                }
            }
            return html;
        } catch (Exception e2) {
            return html;
        }
    }

    /**
     * cityPrefix is the route id's 3-character prefix. The route's EstimateTimeInfo is cleared and
     * every stop is rewritten. Any exception returns false, which can happen after the clear.
     */
    public boolean updateEstimates(String cityPrefix, String routeId, JSONArray schedules) {
        try {
            // Stops in this list order drive both the rows written and the plate carry-over below.
            ArrayList stopInfoByRouteId = ReadStopInfo.getStopInfoByRouteId(routeId);
            HashMap lastBusDirections = new HashMap();
            HashMap hsByDirection = new HashMap();
            long currentTimeMillis = System.currentTimeMillis();
            HashMap stopVehicles = new HashMap();
            HashMap tripToLabel = new HashMap();
            HashMap stopSchedules = buildStopSchedules(routeId, stopInfoByRouteId, schedules, lastBusDirections, hsByDirection, stopVehicles, tripToLabel);
            long currentTimeMillis2 = System.currentTimeMillis();
            if (this.debug) {
                System.out.println("Total ParseBusScheduleInsied: " + (currentTimeMillis2 - currentTimeMillis));
            }
            currentTimeMillis = System.currentTimeMillis();
            HashMap fetchedVehicles = new HashMap();
            // Stop vehicles are fetched only when stopVehicles is still empty after
            // buildStopSchedules, and never for "hel".
            if (!cityPrefix.equals("hel") && stopVehicles.size() == 0) {
                fetchedVehicles = RealtimeFeed.getStopVehicles(routeId, tripToLabel);
            } else {
                fetchedVehicles = stopVehicles;
            }
            // For non-JSON feeds, the fetched vehicles replace stopVehicles. JSON feeds keep what
            // buildStopSchedules left in it.
            if (!RealtimeFeed.isJsonFeed(routeId)) {
                stopVehicles = fetchedVehicles;
            }
            currentTimeMillis2 = System.currentTimeMillis();
            if (this.debug) {
                System.out.println("downloadGTFSRouteVehicle: " + (currentTimeMillis2 - currentTimeMillis));
            }
            HashMap stopPlates = new HashMap();
            // Existing rows are removed before any are written, so an exception later in the loop
            // leaves the route partly filled.
            EstimateTimeInfo.clear(routeId);
            Iterator it = stopInfoByRouteId.iterator();
            String lastPlates = "";
            while (it.hasNext()) {
                StopInfo stopInfo = (StopInfo) it.next();
                String schedule = (String) stopSchedules.get(new StringBuilder(String.valueOf(stopInfo.stopId)).append("@").append(stopInfo.sequenceNo).toString());
                if (schedule == null) {
                    // With no schedule, an empty row with -1 seconds is written only when hs is 0
                    // or the direction is flagged by "l"; otherwise the stop gets no row.
                    Integer hs = (Integer) hsByDirection.get(stopInfo.goBack);
                    if (hs != null && hs.intValue() == 0) {
                        EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stopInfo.stopId, "", "", "", -1, null);
                    } else if (lastBusDirections.get(stopInfo.goBack) != null) {
                        EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stopInfo.stopId, "", "", "", -1, null);
                    }
                    continue;
                }
                // The -1 limit keeps the empty trip part, so "##" splits into two empty strings
                // and parts[1] always exists.
                String[] parts = schedule.split("##", -1);
                schedule = parts[0];
                String[] tripIds = parts[1].split("@@");
                HashSet vehicles = (HashSet) stopVehicles.get(stopInfo.stopId);
                String plateNums = "";
                // Except at sequence 1, up to three plates are joined with newlines in HashSet
                // iteration order.
                if (stopInfo.sequenceNo != 1 && vehicles != null) {
                    int shown = 0;
                    for (String vehicle : (HashSet<String>) vehicles) {
                        if (!plateNums.isEmpty()) {
                            plateNums = new StringBuilder(String.valueOf(plateNums)).append("\n").toString();
                        }
                        plateNums = new StringBuilder(String.valueOf(plateNums)).append(vehicle).toString();
                        shown++;
                        if (shown == 3) {
                            break;
                        }
                    }
                }
                // times and tripIds come from the same kept entries, so their lengths match. An
                // empty times part yields one row whose text fails to parse, giving empty text and
                // -1 seconds.
                String[] times = schedule.split(",");
                StringBuilder html = new StringBuilder();
                String firstText = "";
                int firstSeconds = -1;
                for (int i2 = 0; i2 < times.length; i2++) {
                    String tripId = tripIds[i2];
                    // At the first stop, only the first trip's plate (looked up in tripToLabel by
                    // trip id) is shown, and only if that plate is among the stop's vehicles.
                    if (stopInfo.sequenceNo == 1 && vehicles != null && i2 == 0) {
                        try {
                            String plate = (String) tripToLabel.get(tripId);
                            if (!tripId.equals("null") && plate != null && !plate.equals("null") && vehicles.contains(plate)) {
                                plateNums = new StringBuilder(String.valueOf(plateNums)).append(plate).toString();
                            }
                        } catch (Exception e) {
                        }
                    }
                    String text = times[i2];
                    int seconds;
                    // Clock times are flagged with -98 and keep their text. Minute counts become
                    // seconds, e.g. "5" gives 300 and then renders as "5 min".
                    if (text.contains(":")) {
                        seconds = -98;
                    } else {
                        try {
                            seconds = Integer.parseInt(text) * 60;
                            text = "";
                        } catch (Exception e2) {
                            text = "";
                            seconds = -1;
                        }
                    }
                    // Only the first row is enlarged, and its text and seconds become the stop's
                    // headline values.
                    String bigOpen = i2 == 0 ? "<big><big>" : "";
                    String bigClose = i2 == 0 ? "</big></big>" : "";
                    if (i2 == 0) {
                        firstText = text;
                        firstSeconds = seconds;
                    }
                    if (!html.toString().isEmpty()) {
                        html.append("<br>");
                    }
                    String line;
                    if (seconds < 0) {
                        line = "<font color=\"#99ff99\">\u25cf </font><b><font color=\"#0000aa\">" + bigOpen + text + bigClose + "</font></b>";
                    } else {
                        line = new StringBuilder("<font color=\"#99ff99\">\u25cf ").append("").append("</font><b><font color=\"#0000aa\">").append(bigOpen)
                                .append(Math.round(((double) seconds) / 60.0d)).append(bigClose).append(" min</font></b>").toString();
                    }
                    html.append(line);
                }
                EstimateTimeInfo.insertSingaporeEstimateTime(routeId, stopInfo.stopId, plateNums, firstText, firstText, firstSeconds, html.toString());
                // A stop without plates reuses the last non-empty plates from an earlier stop in
                // list order, even across directions.
                if (!plateNums.isEmpty()) {
                    stopPlates.put(stopInfo.stopId, plateNums);
                    if (this.debug) {
                        System.out.println(new StringBuilder(String.valueOf(stopInfo.stopId)).append(" ").append(plateNums).toString());
                    }
                } else if (!lastPlates.isEmpty()) {
                    stopPlates.put(stopInfo.stopId, lastPlates);
                    if (this.debug) {
                        System.out.println(new StringBuilder(String.valueOf(stopInfo.stopId)).append(" ").append(lastPlates).toString());
                    }
                }
                if (!plateNums.isEmpty()) {
                    lastPlates = plateNums;
                }
            }
            // The collected stop-to-plate map replaces the route's previous one in a single step
            // after all rows are written.
            EstimateTimeInfo.clearEstimatePlateNum(routeId);
            EstimateTimeInfo.setEstimatePlateNum(routeId, stopPlates);
            return true;
        } catch (Exception e3) {
            e3.printStackTrace();
            return false;
        }
    }

    /**
     * joinedRouteIds holds route ids joined by "@", and all of them take the first route's
     * 3-character prefix. One request covers every route, with timeout starting at 4000 and growing
     * by 3000 per route (two routes give 10000). Each route is updated even if another fails. The
     * result is false if any update, the fetch or the parse failed. stopCounts and lock are
     * replaced by the arguments.
     */
    public boolean loadSchedules(String joinedRouteIds, HashMap counts, Object lockObj, int nTry) {
        this.stopCounts = counts;
        this.lock = lockObj;
        // Shares the debug flag with the feed helper for this run.
        RealtimeFeed.debug = this.debug;
        String cityPrefix = joinedRouteIds.substring(0, 3);
        String[] routes = joinedRouteIds.split("@");
        StringBuilder ids = new StringBuilder();
        StringBuilder terminalPairs = new StringBuilder();
        int timeout = 4000;
        for (String routeId : routes) {
            if (!ids.toString().isEmpty()) {
                ids.append(",");
            }
            ids.append(routeId);
            if (RealtimeFeed.isJsonFeed(routeId)) {
                String terminalPair = getTerminalPair(routeId);
                if (!terminalPairs.toString().isEmpty()) {
                    terminalPairs.append(",");
                }
                terminalPairs.append(terminalPair);
            }
            // Example: one route gives 7000 ms, three give 13000 ms.
            timeout += 3000;
        }
        String routeIds = URLEncoder.encode(ids.toString());
        Date date = new Date();
        boolean ok = true;
        String ts = "&ts=" + new StringBuilder(String.valueOf(String.format("%02d", new Object[]{Integer.valueOf(date.getHours())}))).append(":").append(String.format("%02d", new Object[]{Integer.valueOf(date.getMinutes())})).toString();
        String keyParam = ApiConfig.authParams();
        String url = new StringBuilder(String.valueOf(ApiConfig.decodeUrl(new StringBuilder(String.valueOf(ApiHost.serverUrl())).append(ApiConfig.servicePrefix()).append("zz*getBusScheduleGFTS").append(ApiConfig.serviceSuffix()).toString()))).append("?routeid=").append(routeIds).append("&version=3.0").append("").append(ts).append(keyParam).toString();
        // nTry is handed to the fetch helper as the attempt count, together with the computed
        // timeout.
        String response = HttpUtil.fetchWithRetry(url, nTry, timeout);
        if (response == null) {
            return false;
        }
        if (this.debug) {
            this.lastUrl = url;
            this.lastResponse = response;
        }
        JSONArray schedules = null;
        try {
            schedules = new JSONArray(response);
        } catch (Exception e) {
        }
        if (schedules == null) {
            return false;
        }
        // Every route reads the same shared array and filters it by its own "r" value.
        for (String routeId : routes) {
            if (!updateEstimates(cityPrefix, routeId, schedules)) {
                ok = false;
            }
        }
        // Marking is skipped when either the map or the lock is null.
        if (this.stopCounts == null || this.lock == null) {
            return ok;
        }
        for (String routeId : routes) {
            markCounted(routeId);
        }
        return ok;
    }

    /**
     * Picks, for direction "0" and direction "1", the stop with the lowest sequenceNo. Its id has
     * the 3-character prefix and everything from the first "_" removed. A direction with no stops
     * prints as "null", e.g. "123_null"; an exception gives null.
     */
    public String getTerminalPair(String routeId) {
        try {
            Iterator it = ReadStopInfo.getStopInfoByRouteId(routeId).iterator();
            int minSeq0 = 99999;
            String firstStop0 = null;
            String firstStop1 = null;
            int minSeq1 = 99999;
            while (it.hasNext()) {
                StopInfo stopInfo = (StopInfo) it.next();
                if (stopInfo.goBack.equals("0") && stopInfo.sequenceNo < minSeq0) {
                    minSeq0 = stopInfo.sequenceNo;
                    firstStop0 = stopInfo.stopId.substring(3).split("_")[0];
                } else if (stopInfo.goBack.equals("1") && stopInfo.sequenceNo < minSeq1) {
                    minSeq1 = stopInfo.sequenceNo;
                    firstStop1 = stopInfo.stopId.substring(3).split("_")[0];
                }
            }
            return new StringBuilder(String.valueOf(firstStop0)).append("_").append(firstStop1).toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Refreshes the route's estimates, then takes this plate's stop-to-seconds map. The last stop
     * in list order that has an estimate becomes the anchor for extrapolation. Returns an empty or
     * partly filled map on failure.
     */
    public HashMap estimateStopTimes(String routeId, String plateNum) {
        HashMap result = new HashMap();
        try {
            new DownloadEstimateTime().downloadArrivalTimeKernel(routeId, "", true);
            if (this.debug) {
                EstimateTimeInfo.printEstimateTime();
            }
            HashMap plateNumEstimateTime = EstimateTimeInfo.getPlateNumEstimateTime(routeId, plateNum);
            ArrayList stopInfoByRouteId = ReadStopInfo.getStopInfoByRouteId(routeId);
            // Offsets come from a fresh timetable download for this route only.
            HashMap offsets = buildStopOffsets(stopInfoByRouteId, HttpFetcher.downloadSchedules(new String[]{routeId}));
            if (this.debug) {
                System.out.println(offsets);
            }
            Integer lastOffset = null;
            String lastDirection = "";
            int lastEstimate = 0;
            int lastIndex = -1;
            for (int i3 = 0; i3 < stopInfoByRouteId.size(); i3 = i3 + 1) {
                StopInfo stopInfo = (StopInfo) stopInfoByRouteId.get(i3);
                if (plateNumEstimateTime.containsKey(stopInfo.stopId)) {
                    int estimate = ((Integer) plateNumEstimateTime.get(stopInfo.stopId)).intValue();
                    result.put(stopInfo.stopId, Integer.valueOf(estimate));
                    if (this.debug) {
                        System.out.println(new StringBuilder(String.valueOf(stopInfo.sequenceNo)).append(" ").append(stopInfo.stopId).append(" ").append(stopInfo.name()).append(" ").append(estimate / 60).toString());
                    }
                    lastOffset = (Integer) offsets.get(stopInfo.stopId);
                    lastEstimate = estimate;
                    lastDirection = stopInfo.goBack;
                    lastIndex = i3;
                }
            }
            if (this.debug) {
                System.out.println("LastTravelTime: " + lastOffset + " , lastArrivalTime: " + lastEstimate);
            }
            // Without an anchor stop, or without a scheduled offset for it, only the direct
            // estimates are returned.
            if (lastIndex == -1) {
                return result;
            }
            if (lastOffset == null) {
                return result;
            }
            // Extrapolate later stops from the last estimated stop using scheduled travel times
            for (int i4 = lastIndex + 1; i4 < stopInfoByRouteId.size(); i4 = i4 + 1) {
                StopInfo stopInfo2 = (StopInfo) stopInfoByRouteId.get(i4);
                if (stopInfo2.goBack.equals(lastDirection)) {
                    Integer offset = (Integer) offsets.get(stopInfo2.stopId);
                    if (offset != null) {
                        // Travel minutes between the stops plus the anchor's estimate in whole
                        // minutes. Example: anchor offset 10 with 390 s (390/60 = 6), later offset
                        // 18, gives 8+6 = 14 minutes, stored as 840 seconds.
                        int minutes = (offset.intValue() - lastOffset.intValue()) + (lastEstimate / 60);
                        result.put(stopInfo2.stopId, Integer.valueOf(minutes * 60));
                        if (this.debug) {
                            System.out.println("USETRAVELTIME:" + stopInfo2.sequenceNo + " " + stopInfo2.stopId + " " + stopInfo2.name() + " " + minutes);
                        }
                    }
                }
            }
            return result;
        } catch (Exception e) {
            return result;
        }
    }

    /**
     * Runs estimateStopTimes on a one-thread pool and waits with no timeout. It returns null only
     * when the wait itself fails, e.g. on interruption. The pool is shut down after each call.
     */
    public HashMap fetchEstimates(String routeId, String plateNum) {
        ExecutorService pool = Executors.newFixedThreadPool(1);
        Future future = pool.submit(new EstimateTask(this, routeId, plateNum));
        HashMap result = null;
        try {
            result = (HashMap) future.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        pool.shutdown();
        return result;
    }

    /**
     * Only routes already in the map are set to 1; absent routes are not added.
     */
    public void markCounted(String routeId) {
        synchronized (this.lock) {
            if (((Integer) this.stopCounts.get(routeId)) != null) {
                this.stopCounts.put(routeId, Integer.valueOf(1));
            }
        }
    }

    /**
     * times and tripIds are index-aligned: position k in each describes the same departure, so
     * every insertion and removal touches both lists.
     */
    static class RouteStopRecord {
        int seq;
        String stopId;
        ArrayList times;
        ArrayList tripIds;

        RouteStopRecord(int seq, String stopId, ArrayList times, ArrayList tripIds) {
            this.seq = seq;
            this.stopId = stopId;
            this.times = times;
            this.tripIds = tripIds;
        }
    }

    /**
     * Sorts "time##tripId" strings. Realtime minute counts (no ":") come first in numeric order,
     * then the scheduled "HH:MM" times in time order.
     */
    static class TimeStringComparator implements Comparator {
        public int compare(Object o1, Object o2) {
            String time1 = ((String) o1).split("##")[0];
            String time2 = ((String) o2).split("##")[0];
            boolean clock1 = time1.contains(":");
            boolean clock2 = time2.contains(":");
            if (clock1 != clock2) {
                return clock1 ? 1 : -1;
            }
            // Minute counts compare as numbers, so "5##a" sorts before "12##b", and both come
            // before "08:30##c". A non-integer count throws out of the sort.
            int minutes1 = clock1 ? parseMinutes(time1) : Integer.parseInt(time1);
            int minutes2 = clock2 ? parseMinutes(time2) : Integer.parseInt(time2);
            return Integer.compare(minutes1, minutes2);
        }
    }

    /**
     * Callable wrapper that lets fetchEstimates run estimateStopTimes on a pool thread for the
     * owner instance.
     */
    static class EstimateTask implements Callable<HashMap> {
        BusScheduleEstimator owner;
        String routeId;
        String plateNum;

        EstimateTask(BusScheduleEstimator owner, String routeId, String plateNum) {
            this.owner = owner;
            this.routeId = routeId;
            this.plateNum = plateNum;
        }

        public HashMap call() {
            return owner.estimateStopTimes(routeId, plateNum);
        }
    }
}
