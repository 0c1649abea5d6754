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
    public boolean debug = false;
    public String message = "";
    /**
     * Replaced by the map passed to loadSchedules. markCounted updates it under the lock.
     */
    public HashMap stopCounts;
    public Object lock;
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
     * Turns "H:MM" into minutes since midnight, e.g. "07:30" gives 450. Input without exactly one
     * ":" gives 99999999. Non-numeric parts throw NumberFormatException.
     */
    public static int parseMinutes(String str) {
        String[] parts = str.split(":");
        if (parts.length != 2) {
            return 99999999;
        }
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    /**
     * Adds a day when the first time sorts after the second: "23:50" to "00:10" is 1450 - 1430 =
     * 20. String order matches clock order only for zero-padded "HH:MM".
     */
    public static int minutesBetween(String str, String str2) {
        int parseMinutes = parseMinutes(str);
        int parseMinutes2 = parseMinutes(str2);
        if (str.compareTo(str2) > 0) {
            parseMinutes2 += 1440;
        }
        return parseMinutes2 - parseMinutes;
    }

    /**
     * Returns "t" of the last element. If an element lacks it, returns the value read so far (0 if
     * none).
     */
    public static int lastTime(JSONArray jSONArray) {
        int i = 0;
        try {
            for (int i2 = 0; i2 < jSONArray.length(); i2 = i2 + 1) {
                i = jSONArray.getJSONObject(i2).getInt("t");
            }
            return i;
        } catch (Exception e) {
            return i;
        }
    }

    /**
     * Returns the first stop whose id starts with the prefix, so list order decides between ids
     * that share a prefix. A null list or any exception gives null.
     */
    public static StopInfo findStopByPrefix(ArrayList arrayList, String str) {
        if (arrayList == null) {
            return null;
        }
        try {
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                StopInfo stopInfo = (StopInfo) it.next();
                if (stopInfo.stopId.startsWith(str)) {
                    return stopInfo;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Compares the id after its 3-character prefix, cut at "_" or at "@", with the stop id. goBack
     * must also equal the direction.
     */
    public static StopInfo findStopByRouteAndDirection(ArrayList arrayList, String str, String str2) {
        if (arrayList == null) {
            return null;
        }
        try {
            Iterator it = arrayList.iterator();
            while (it.hasNext()) {
                StopInfo stopInfo = (StopInfo) it.next();
                if (stopInfo.stopId.substring(3).split("_")[0].equals(str) && str2.equals(stopInfo.goBack)) {
                    return stopInfo;
                }
                if (stopInfo.stopId.substring(3).split("@")[0].equals(str) && str2.equals(stopInfo.goBack)) {
                    return stopInfo;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Skips stops whose direction is some other direction that has stops in the schedule. Stops in
     * the requested direction or in an unlisted one are tested. "cta" ids have "@" after the stop
     * id; all others have "_".
     */
    private StopInfo findMatchingStop(ArrayList arrayList, ArrayList arrayList2, String str, String str2) {
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            StopInfo stopInfo = (StopInfo) it.next();
            if (!arrayList2.contains(stopInfo.goBack) || stopInfo.goBack.equals(str)) {
                if (stopInfo.stopId.startsWith("cta")) {
                    if (stopInfo.stopId.substring(3).startsWith(new StringBuilder(String.valueOf(str2)).append("@").toString())) {
                        return stopInfo;
                    }
                } else if (stopInfo.stopId.substring(3).startsWith(new StringBuilder(String.valueOf(str2)).append("_").toString())) {
                    return stopInfo;
                }
            }
        }
        return null;
    }

    private static HashMap buildStopSchedules(String str, ArrayList arrayList, JSONArray jSONArray, HashMap hashMap, HashMap hashMap2, HashMap hashMap3, HashMap hashMap4) {
        String substring;
        int lastTime;
        HashMap tripUpdates;
        HashMap result = new HashMap();
        try {
            substring = str.substring(0, 3);
            // The last array element's "t" is read as an hour offset from GMT and picks the zone
            // used for "now" further down.
            lastTime = lastTime(jSONArray);
            tripUpdates = RealtimeFeed.getVehicleUpdates(str, hashMap3, lastTime, getPlateStops(str, jSONArray), hashMap4);
        } catch (Exception e) {
            return result;
        }
        // Without vehicle data, drop trip stops that the located vehicle has already passed
        try {
            if (hashMap3 == null || hashMap3.size() == 0) {
                ArrayList arrayList2 = null;
                if (!substring.equals("hel")) {
                    arrayList2 = RealtimeFeed.getVehicleLocationsForRoute(str, hashMap4);
                }
                if (arrayList2 != null) {
                    ArrayList stopInfoByRouteId = ReadStopInfo.getStopInfoByRouteId(str);
                    Iterator it = arrayList2.iterator();
                    while (it.hasNext()) {
                        BusLocationInfo busLocationInfo = (BusLocationInfo) it.next();
                        if (busLocationInfo.stopId == null) {
                            continue;
                        }
                        StopInfo currentStop = findStopByPrefix(stopInfoByRouteId, busLocationInfo.stopId);
                        if (currentStop == null) {
                            continue;
                        }
                        int sequenceNo = currentStop.sequenceNo;
                        HashMap hashMap11 = (HashMap) tripUpdates.get(busLocationInfo.tripId);
                        if (hashMap11 == null) {
                            continue;
                        }
                        ArrayList arrayList3 = new ArrayList();
                        // Update keys are matched against route stops after the 3-character city
                        // prefix is put in front of them.
                        for (String key : (Set<String>) hashMap11.keySet()) {
                            StopInfo findStopByPrefix = findStopByPrefix(stopInfoByRouteId, new StringBuilder(String.valueOf(substring)).append(key).toString());
                            if (findStopByPrefix != null && findStopByPrefix.sequenceNo < sequenceNo
                                    && busLocationInfo.direction == Integer.parseInt(findStopByPrefix.goBack)) {
                                arrayList3.add(key);
                            }
                        }
                        // Keys are gathered first and removed afterwards so the key set is not
                        // modified while it is being iterated.
                        for (String key : (ArrayList<String>) arrayList3) {
                            hashMap11.remove(key);
                        }
                    }
                }
            }
        } catch (Exception e) {
        }
        try {
            for (int i5 = 0; i5 < jSONArray.length(); i5++) {
                JSONObject jSONObject = jSONArray.getJSONObject(i5);
                if (!jSONObject.getString("r").equals(str)) {
                    continue;
                }
                String valueOf = new StringBuilder(String.valueOf(jSONObject.getInt("d"))).toString();
                JSONArray stops = jSONObject.getJSONArray("s");
                if (jSONObject.getInt("l") == 1) {
                    hashMap.put(valueOf, Integer.valueOf(1));
                }
                int i = 1;
                try {
                    i = jSONObject.getInt("hs");
                } catch (Exception e3) {
                }
                hashMap2.put(valueOf, Integer.valueOf(i));
                HashMap hashMap8 = new HashMap();
                try {
                    JSONArray jSONArray2 = jSONObject.getJSONArray("p");
                    for (int i2 = 0; i2 < jSONArray2.length(); i2++) {
                        String[] split = jSONArray2.getString(i2).split("#");
                        hashMap8.put(split[0], split[1]);
                    }
                } catch (Exception e4) {
                }
                ArrayList arrayList5 = new ArrayList();
                HashMap hashMap6 = new HashMap();
                for (int i3 = 0; i3 < stops.length(); i3++) {
                    JSONObject stop = stops.getJSONObject(i3);
                    int i6 = stop.getInt("s");
                    String str2 = stop.getString("i");
                    JSONArray jSONArray3 = stop.getJSONArray("t");
                    ArrayList arrayList6 = new ArrayList();
                    ArrayList arrayList7 = new ArrayList();
                    JSONArray jSONArray4 = stop.getJSONArray("p");
                    for (int i7 = 0; i7 < jSONArray3.length(); i7++) {
                        arrayList6.add(jSONArray3.getString(i7));
                        // Each time's "p" index is looked up in the direction's "p" list of
                        // "key#trip" entries. A missing trip becomes the literal string "null",
                        // which later code compares against.
                        String str3 = (String) hashMap8.get("" + jSONArray4.getInt(i7));
                        if (str3 == null) {
                            str3 = "null";
                        }
                        arrayList7.add(str3);
                    }
                    arrayList5.add(new RouteStopRecord(i6, str2, arrayList6, arrayList7));
                }
                try {
                    // Remove scheduled trips that already have realtime updates for this stop
                    for (int i4 = 0; i4 < arrayList5.size(); i4++) {
                        RouteStopRecord routeStopRecord = (RouteStopRecord) arrayList5.get(i4);
                        // Removing at i3 and then stepping i3 back keeps the next entry from being
                        // skipped. A trip with an empty update map is dropped at every stop.
                        // Otherwise a trip is dropped only at stops that have an update keyed
                        // "stopId_...".
                        for (int i3 = 0; i3 < routeStopRecord.times.size(); i3++) {
                            String tripId = (String) routeStopRecord.tripIds.get(i3);
                            if (tripUpdates.containsKey(tripId)) {
                                HashMap hashMap12 = (HashMap) tripUpdates.get(tripId);
                                if (hashMap12.size() == 0) {
                                    routeStopRecord.times.remove(i3);
                                    routeStopRecord.tripIds.remove(i3);
                                    i3--;
                                }
                                for (String key : (Set<String>) hashMap12.keySet()) {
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
                    for (int i4 = 0; i4 < arrayList5.size(); i4++) {
                        RouteStopRecord routeStopRecord = (RouteStopRecord) arrayList5.get(i4);
                        String recordStopId = routeStopRecord.stopId;
                        for (String tripId : (Set<String>) tripUpdates.keySet()) {
                            HashMap hashMap12 = (HashMap) tripUpdates.get(tripId);
                            for (String key : (Set<String>) hashMap12.keySet()) {
                                // Only updates keyed exactly "stopId_direction" are added. The
                                // sort below decides the final order.
                                if (key.equals(new StringBuilder(String.valueOf(recordStopId)).append("_").append(valueOf).toString())) {
                                    String str6 = (String) hashMap12.get(key);
                                    routeStopRecord.times.add(0, str6);
                                    routeStopRecord.tripIds.add(0, tripId);
                                    break;
                                }
                            }
                        }
                    }
                } catch (Exception e5) {
                    e5.printStackTrace();
                }
                for (int i4 = 0; i4 < arrayList5.size(); i4++) {
                    RouteStopRecord routeStopRecord = (RouteStopRecord) arrayList5.get(i4);
                    StringBuilder stringBuilder4 = new StringBuilder();
                    StringBuilder stringBuilder5 = new StringBuilder();
                    String str2 = routeStopRecord.stopId;
                    ArrayList arrayList8 = new ArrayList();
                    for (int i3 = 0; i3 < routeStopRecord.times.size(); i3++) {
                        arrayList8.add(new StringBuilder(String.valueOf((String) routeStopRecord.times.get(i3))).append("##").append((String) routeStopRecord.tripIds.get(i3)).toString());
                    }
                    Collections.sort(arrayList8, new TimeStringComparator());
                    DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    StringBuilder stringBuilder;
                    // An offset of 8 gives "GMT+08:00" and -5 gives "GMT-05:00". An offset of 0
                    // takes the second branch and gives "GMT-00:00".
                    if (lastTime > 0) {
                        stringBuilder = new StringBuilder("GMT+");
                        stringBuilder.append(String.format("%02d", Integer.valueOf(lastTime)));
                        stringBuilder.append(":00");
                    } else {
                        stringBuilder = new StringBuilder("GMT-");
                        stringBuilder.append(String.format("%02d", Integer.valueOf(-lastTime)));
                        stringBuilder.append(":00");
                    }
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone(stringBuilder.toString()));
                    String format = simpleDateFormat.format(new Date());
                    String substring2 = format.substring(11, 13);
                    String substring3 = format.substring(11, 16);
                    // Only the first three sorted entries are looked at. An entry skipped as just
                    // passed is not replaced by a fourth, so fewer than three can be emitted.
                    for (int i3 = 0; i3 < arrayList8.size() && i3 < 3; i3++) {
                        try {
                            String[] split2 = ((String) arrayList8.get(i3)).split("##");
                            String time = split2[0];
                            String tripId = split2[1];
                            if (time.contains(":")) {
                                // Hours are compared by absolute difference. With now at 10:15,
                                // "09:50" differs by 1 hour and sorts before "10:15", so it is
                                // dropped; "07:00" differs by 3 and is kept. Entries without ":"
                                // (minute counts) always pass.
                                int diff = Integer.parseInt(time.substring(0, 2)) - Integer.parseInt(substring2);
                                if (diff < 0) {
                                    diff = -diff;
                                }
                                // Skip scheduled times that have just passed
                                if (diff < 2 && time.compareTo(substring3) < 0) {
                                    continue;
                                }
                            }
                            if (!stringBuilder4.toString().isEmpty()) {
                                stringBuilder4.append(",");
                            }
                            stringBuilder4.append(time);
                            if (!stringBuilder5.toString().isEmpty()) {
                                stringBuilder5.append("@@");
                            }
                            stringBuilder5.append(tripId);
                        } catch (Exception e6) {
                        }
                    }
                    // Counts repeats of a stop id within this direction, so a route serving a stop
                    // twice gets the keys "id_dir" and then "id_dir_2".
                    Integer count = (Integer) hashMap6.get(str2);
                    if (count == null) {
                        count = Integer.valueOf(1);
                    } else {
                        count = Integer.valueOf(count.intValue() + 1);
                    }
                    hashMap6.put(str2, count);
                    String stopKey = new StringBuilder(String.valueOf(str2)).append("_").append(valueOf).toString();
                    if (count.intValue() > 1) {
                        stopKey = new StringBuilder(String.valueOf(stopKey)).append("_").append(count).toString();
                    }
                    StopInfo findStopByPrefix = findStopByPrefix(arrayList, new StringBuilder(String.valueOf(substring)).append(stopKey).toString());
                    if (findStopByPrefix == null) {
                        // The fallback ignores the repeat count, so it returns the first stop with
                        // that id and direction.
                        findStopByPrefix = findStopByRouteAndDirection(arrayList, str2, valueOf);
                    }
                    if (findStopByPrefix != null) {
                        String str5 = new StringBuilder(String.valueOf(findStopByPrefix.stopId)).append("@").append(findStopByPrefix.sequenceNo).toString();
                        String entry = new StringBuilder(String.valueOf(stringBuilder4.toString())).append("##").append(stringBuilder5.toString()).toString();
                        result.put(str5, entry);
                    }
                }
            }
            return result;
        } catch (Exception e7) {
            return result;
        }
    }

    /**
     * Maps the second part of each "p" entry ("x#y") to that entry's direction for the given
     * route. A malformed entry ends the reading of that route entry's list.
     */
    private static HashMap getPlateStops(String str, JSONArray jSONArray) {
        String str2;
        HashMap hashMap = new HashMap();
        try {
            for (int i = 0; i < jSONArray.length(); i = i + 1) {
                JSONObject jSONObject = jSONArray.getJSONObject(i);
                if (jSONObject.getString("r").equals(str)) {
                    str2 = jSONObject.get("d").toString();
                    try {
                        JSONArray jSONArray2 = jSONObject.getJSONArray("p");
                        for (int i2 = 0; i2 < jSONArray2.length(); i2 = i2 + 1) {
                            hashMap.put(jSONArray2.getString(i2).split("#")[1], str2);
                        }
                    } catch (Exception e) {
                    }
                }
            }
            return hashMap;
        } catch (Exception e2) {
            return hashMap;
        }
    }

    /**
     * Builds the scheduled minutes from a reference time to each matched stop, keyed by stopId,
     * plus a "timezone" entry holding the last "tz" seen (8 if none). For example, reference
     * "06:00" and a stop at "06:25" give 25.
     */
    private HashMap buildStopOffsets(ArrayList arrayList, JSONArray jSONArray) {
        HashMap hashMap = new HashMap();
        if (jSONArray == null) {
            return hashMap;
        }
        try {
            // Directions with at least one stop. findMatchingStop uses this list to skip stops
            // that belong to another of these directions.
            ArrayList arrayList3 = new ArrayList();
            for (int i = 0; i < jSONArray.length(); i = i + 1) {
                JSONObject jSONObject = jSONArray.getJSONObject(i);
                String obj = jSONObject.get("d").toString();
                JSONArray jSONArray2 = jSONObject.getJSONArray("s");
                if (jSONArray2 != null && jSONArray2.length() > 0) {
                    arrayList3.add(obj);
                }
            }
            // The reference time is reset at every stop whose sequence is "1" and is otherwise
            // carried over, including into the next direction.
            String str = "";
            int i2 = 8;
            for (int i = 0; i < jSONArray.length(); i = i + 1) {
                JSONObject jSONObject2 = jSONArray.getJSONObject(i);
                String obj2 = jSONObject2.get("d").toString();
                JSONArray jSONArray3 = jSONObject2.getJSONArray("s");
                String string = jSONObject2.getString("r");
                if (jSONObject2.has("tz")) {
                    i2 = Integer.parseInt(jSONObject2.get("tz").toString());
                }
                HashSet hashSet = new HashSet();
                for (int i3 = 0; i3 < jSONArray3.length(); i3 = i3 + 1) {
                    JSONObject jSONObject3;
                    String obj3;
                    String string2;
                    try {
                        jSONObject3 = jSONArray3.getJSONObject(i3);
                        obj3 = jSONObject3.get("s").toString();
                        string2 = jSONObject3.getString("i");
                    } catch (Exception e) {
                        continue;
                    }
                    try {
                        if (string.startsWith("nyc")) {
                            string2 = new StringBuilder("MTA_").append(string2).toString();
                        }
                        String str2 = jSONObject3.getString("t");
                        StopInfo findMatchingStop = findMatchingStop(arrayList, arrayList3, obj2, string2);
                        // The set keeps one offset per stop per direction, and the first match
                        // wins.
                        if (findMatchingStop != null && !hashSet.contains(findMatchingStop.stopId)) {
                            hashSet.add(findMatchingStop.stopId);
                            if (obj3.equals("1") || str.isEmpty()) {
                                str = str2;
                            }
                            if (!str.isEmpty()) {
                                // minutesDiffFromTimes returns seconds, so dividing by 60 gives
                                // minutes.
                                int i4 = minutesDiffFromTimes(str, str2) / 60;
                                hashMap.put(findMatchingStop.stopId, Integer.valueOf(i4));
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                hashSet.clear();
            }
            hashMap.put("timezone", Integer.valueOf(i2));
            return hashMap;
        } catch (Exception e) {
            return hashMap;
        }
    }

    public static void main(String[] strArr) { // TEST
        ArrayList arrayList = new ArrayList();
        arrayList.add("citydb/buswashington2");
        ReadBusInfoDB.initialize(arrayList, "Zh_tw");

        BusScheduleEstimator estimator = new BusScheduleEstimator();
        estimator.debug = true;
        HashMap result = estimator.fetchEstimates("wd210A", "3163");

        System.out.println("Result: " + result);
    }

    public static Integer indexOfStop(ArrayList arrayList, String str) {
        if (arrayList == null) {
            return null;
        }
        try {
            for (int i = 0; i < arrayList.size(); i = i + 1) {
                if (((StopInfo) arrayList.get(i)).stopId.startsWith(str)) {
                    return Integer.valueOf(i);
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the clock difference in seconds and wraps past midnight: "23:50" to "00:10" is 20
     * minutes, so 1200. Inputs are cut to five characters, so "06:25:00" counts as "06:25". An
     * unparsable side counts as 0 minutes.
     */
    private int minutesDiffFromTimes(String str, String str2) {
        String substring = str;
        String substring2 = str2;
        try {
            int i;
            if (substring.length() > 5) {
                substring = substring.substring(0, 5);
            }
            if (substring2.length() > 5) {
                substring2 = substring2.substring(0, 5);
            }
            int parseClockMinutes = parseClockMinutes(substring);
            int parseClockMinutes2 = parseClockMinutes(substring2) - parseClockMinutes;
            if (parseClockMinutes2 < 0) {
                i = parseClockMinutes2 + 1440;
            } else {
                i = parseClockMinutes2;
            }
            return i * 60;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * A route is enabled only if its 3-character prefix is listed and not disabled. Strings
     * shorter than three characters give false.
     */
    public static boolean isEnabledRoute(String str) {
        try {
            String str2 = str.substring(0, 3);
            for (int i = 0; i < CityPrefixes.codes.length; i++) {
                if (CityPrefixes.codes[i].equals(str2) && !CityPrefixes.disabled[i]) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isSupportedPrefix(String str) {
        try {
            String str2 = str.substring(0, 3);
            for (int i = 0; i < CityPrefixes.codes.length; i++) {
                if (CityPrefixes.codes[i].equals(str2)) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Turns "H:MM" into minutes of the day. Any other shape or a non-numeric part gives 0 instead
     * of throwing.
     */
    private int parseClockMinutes(String str) {
        try {
            String[] split = str.split(":");
            if (split.length == 2) {
                return (Integer.parseInt(split[0]) * 60) + Integer.parseInt(split[1]);
            }
            return 0;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * For "ctaL" routes, the stop id is mapped through londonLaptIdStopId and the prefix is kept.
     * The "ts" parameter uses the device's local time. Returns "" when the fetch fails or the body
     * is not a JSON array.
     */
    public String getScheduleHtml(String str, String str2, String str3, int i, int i2, int i3, String str4) {
        String str5 = str3;
        String urlEncode = URLEncoder.encode(str);
        if (str.startsWith("ctaL")) {
            String laptStopId = (String) ReadBusInfoDB.londonLaptIdStopId.get(str3.substring(3));
            if (laptStopId != null) {
                str5 = new StringBuilder(String.valueOf(str3.substring(0, 3))).append(laptStopId).toString();
            }
        }
        String encodedStop = URLEncoder.encode(str5);
        Date date = new Date();
        String str6 = "&ts=" + new StringBuilder(String.valueOf(String.format("%02d", new Object[]{Integer.valueOf(date.getHours())}))).append(":").append(String.format("%02d", new Object[]{Integer.valueOf(date.getMinutes())})).toString();
        String keyParam = ApiConfig.authParams();
        String fetch = HttpUtil.fetch(new StringBuilder(String.valueOf(ApiConfig.decodeUrl(new StringBuilder(String.valueOf(ApiHost.serverUrl())).append(ApiConfig.servicePrefix()).append("zz*getBusScheduleGFTS").append(ApiConfig.serviceSuffix()).toString()))).append("?routeid=").append(urlEncode).append("&stopid=").append(encodedStop).append("&direction=").append(str2).append("&stopseq=").append(i).append("&version=3.0").append(str6).append(keyParam).toString(), i2);
        if (fetch == null) {
            return "";
        }
        JSONArray jSONArray = null;
        try {
            jSONArray = new JSONArray(fetch);
        } catch (Exception e) {
        }
        return jSONArray == null ? "" : buildScheduleHtml(str, str2, str5, jSONArray, i3, str4);
    }

    /**
     * Renders one stop's scheduled times as HTML, with i times per line; 0 or less means no line
     * breaks. The highlighted time is str4 when given, otherwise the first time not before now. If
     * several entries match, the last one wins. Times are compared as strings, so they must be
     * zero-padded "HH:MM".
     */
    public String buildScheduleHtml(String str, String str2, String str3, JSONArray jSONArray, int i, String str4) {
        String str6 = "";
        try {
            Date date = new Date();
            String stringBuilder = new StringBuilder(String.valueOf(String.format("%02d", new Object[]{Integer.valueOf(date.getHours())}))).append(":").append(String.format("%02d", new Object[]{Integer.valueOf(date.getMinutes())})).toString();
            try {
                int lastTime = lastTime(jSONArray);
                StringBuilder stringBuilder2;
                if (lastTime > 0) {
                    stringBuilder2 = new StringBuilder("GMT+");
                    stringBuilder2.append(String.format("%02d", new Object[]{Integer.valueOf(lastTime)}));
                } else {
                    stringBuilder2 = new StringBuilder("GMT-");
                    stringBuilder2.append(String.format("%02d", new Object[]{Integer.valueOf(-lastTime)}));
                }
                // "Now" is taken in the feed's zone. If that fails, the local time set above is
                // kept.
                Calendar instance = Calendar.getInstance(TimeZone.getTimeZone(stringBuilder2.append(":00").toString()));
                stringBuilder = new StringBuilder(String.valueOf(String.format("%02d", new Object[]{Integer.valueOf(instance.get(11))}))).append(":").append(String.format("%02d", new Object[]{Integer.valueOf(instance.get(12))})).toString();
            } catch (Exception e) {
            }
            String substring = str3.substring(3);
            for (int i2 = 0; i2 < jSONArray.length(); i2++) {
                JSONObject jSONObject = jSONArray.getJSONObject(i2);
                if (jSONObject.getString("r").equals(str)) {
                    String stringBuilder3 = new StringBuilder(String.valueOf(jSONObject.getInt("d"))).toString();
                    if (str2 == null || stringBuilder3.equals(str2)) {
                        JSONArray jSONArray3 = jSONObject.getJSONArray("s");
                        for (int i3 = 0; i3 < jSONArray3.length(); i3++) {
                            JSONObject jSONObject2 = jSONArray3.getJSONObject(i3);
                            if (jSONObject2.getString("i").equals(substring)) {
                                JSONArray jSONArray4 = jSONObject2.getJSONArray("t");
                                StringBuilder stringBuilder4 = new StringBuilder();
                                stringBuilder4.append("<font color=#ff0000><u><b>Scheduled Timetables</b></u></font><br>");
                                int i4 = 0;
                                int i5 = 1;
                                for (int i6 = 0; i6 < jSONArray4.length(); i6++) {
                                    if (i4 > 0) {
                                        stringBuilder4.append("&emsp;");
                                    }
                                    String str5 = jSONArray4.getString(i6);
                                    StringBuilder stringBuilder2;
                                    if (str4 != null) {
                                        if (str4.equals(str5)) {
                                            stringBuilder2 = new StringBuilder("<font color=#ff0000><b>");
                                        } else {
                                            stringBuilder2 = new StringBuilder("<font color=#55aabb><b>");
                                        }
                                        stringBuilder2.append(str5);
                                        str5 = stringBuilder2.append("</b></font>").toString();
                                    } else if (str5.compareTo(stringBuilder) >= 0) {
                                        // The first upcoming time is highlighted
                                        if (i5 != 0) {
                                            str5 = "<font color=#ff0000><b>" + str5 + "</b></font>";
                                            i5 = 0;
                                        } else {
                                            stringBuilder2 = new StringBuilder("<font color=#55aabb><b>");
                                            stringBuilder2.append(str5);
                                            str5 = stringBuilder2.append("</b></font>").toString();
                                        }
                                    } else {
                                        stringBuilder2 = new StringBuilder("<font color=#888888>");
                                        stringBuilder2.append(str5);
                                        str5 = stringBuilder2.append("</font>").toString();
                                    }
                                    stringBuilder4.append(str5);
                                    i4++;
                                    if (i4 == i) {
                                        stringBuilder4.append("<br>");
                                        i4 = 0;
                                    }
                                }
                                str6 = stringBuilder4.toString();
                            }
                        }
                    }
                }
            }
            return str6;
        } catch (Exception e2) {
            return str6;
        }
    }

    /**
     * str is the city prefix and str2 the route id. The route's EstimateTimeInfo is cleared and
     * every stop is rewritten. Any exception returns false, which can happen after the clear.
     */
    public boolean updateEstimates(String str, String str2, JSONArray jSONArray) {
        try {
            ArrayList stopInfoByRouteId = ReadStopInfo.getStopInfoByRouteId(str2);
            HashMap hashMap = new HashMap();
            HashMap hashMap2 = new HashMap();
            long currentTimeMillis = System.currentTimeMillis();
            HashMap hashMap3 = new HashMap();
            HashMap hashMap4 = new HashMap();
            HashMap buildStopSchedules = buildStopSchedules(str2, stopInfoByRouteId, jSONArray, hashMap, hashMap2, hashMap3, hashMap4);
            long currentTimeMillis2 = System.currentTimeMillis();
            if (this.debug) {
                System.out.println("Total ParseBusScheduleInsied: " + (currentTimeMillis2 - currentTimeMillis));
            }
            currentTimeMillis = System.currentTimeMillis();
            HashMap hashMap5 = new HashMap();
            // Stop vehicles are fetched only when hashMap3 is still empty after
            // buildStopSchedules, and never for "hel".
            if (!str.equals("hel") && hashMap3.size() == 0) {
                hashMap5 = RealtimeFeed.getStopVehicles(str2, hashMap4);
            } else {
                hashMap5 = hashMap3;
            }
            // For non-JSON feeds, the fetched vehicles replace hashMap3. JSON feeds keep what
            // buildStopSchedules left in it.
            if (!RealtimeFeed.isJsonFeed(str2)) {
                hashMap3 = hashMap5;
            }
            currentTimeMillis2 = System.currentTimeMillis();
            if (this.debug) {
                System.out.println("downloadGTFSRouteVehicle: " + (currentTimeMillis2 - currentTimeMillis));
            }
            HashMap hashMap6 = new HashMap();
            EstimateTimeInfo.clear(str2);
            Iterator it = stopInfoByRouteId.iterator();
            String str6 = "";
            while (it.hasNext()) {
                StopInfo stopInfo = (StopInfo) it.next();
                String str7 = (String) buildStopSchedules.get(new StringBuilder(String.valueOf(stopInfo.stopId)).append("@").append(stopInfo.sequenceNo).toString());
                if (str7 == null) {
                    // A stop without a schedule entry gets an empty row only when its direction
                    // has "hs" 0 or an "l" flag. Otherwise it gets no row.
                    Integer num = (Integer) hashMap2.get(stopInfo.goBack);
                    if (num != null && num.intValue() == 0) {
                        EstimateTimeInfo.insertSingaporeEstimateTime(str2, stopInfo.stopId, "", "", "", -1, null);
                    } else if (hashMap.get(stopInfo.goBack) != null) {
                        EstimateTimeInfo.insertSingaporeEstimateTime(str2, stopInfo.stopId, "", "", "", -1, null);
                    }
                    continue;
                }
                String[] split = str7.split("##", -1);
                str7 = split[0];
                String[] split2 = split[1].split("@@");
                HashSet hashSet = (HashSet) hashMap3.get(stopInfo.stopId);
                String plateNums = "";
                // Stops other than the first list up to three vehicles from the stop's set,
                // separated by newlines. The set's iteration order decides which three.
                if (stopInfo.sequenceNo != 1 && hashSet != null) {
                    int i = 0;
                    for (String str8 : (HashSet<String>) hashSet) {
                        if (!plateNums.isEmpty()) {
                            plateNums = new StringBuilder(String.valueOf(plateNums)).append("\n").toString();
                        }
                        plateNums = new StringBuilder(String.valueOf(plateNums)).append(str8).toString();
                        i++;
                        if (i == 3) {
                            break;
                        }
                    }
                }
                String[] split3 = str7.split(",");
                StringBuilder stringBuilder = new StringBuilder();
                String str5 = "";
                int i = -1;
                for (int i2 = 0; i2 < split3.length; i2++) {
                    String obj2 = split2[i2];
                    // At the first stop, only the first trip's plate (looked up in hashMap4 by
                    // trip id) is shown, and only if that plate is among the stop's vehicles.
                    if (stopInfo.sequenceNo == 1 && hashSet != null && i2 == 0) {
                        try {
                            String str9 = (String) hashMap4.get(obj2);
                            if (!obj2.equals("null") && str9 != null && !str9.equals("null") && hashSet.contains(str9)) {
                                plateNums = new StringBuilder(String.valueOf(plateNums)).append(str9).toString();
                            }
                        } catch (Exception e) {
                        }
                    }
                    String str10 = split3[i2];
                    int i3;
                    // A clock time keeps its text with the value -98. A minute count n becomes
                    // n*60 seconds with empty text, e.g. "7" gives 420 and is shown as "7 min".
                    // Anything else gives -1 with empty text. The first entry supplies the stored
                    // text and value.
                    if (str10.contains(":")) {
                        i3 = -98;
                    } else {
                        try {
                            i3 = Integer.parseInt(str10) * 60;
                            str10 = "";
                        } catch (Exception e2) {
                            str10 = "";
                            i3 = -1;
                        }
                    }
                    String bigOpen = i2 == 0 ? "<big><big>" : "";
                    String bigClose = i2 == 0 ? "</big></big>" : "";
                    if (i2 == 0) {
                        str5 = str10;
                        i = i3;
                    }
                    if (!stringBuilder.toString().isEmpty()) {
                        stringBuilder.append("<br>");
                    }
                    String line;
                    if (i3 < 0) {
                        line = "<font color=\"#99ff99\">\u25cf </font><b><font color=\"#0000aa\">" + bigOpen + str10 + bigClose + "</font></b>";
                    } else {
                        line = new StringBuilder("<font color=\"#99ff99\">\u25cf ").append("").append("</font><b><font color=\"#0000aa\">").append(bigOpen)
                                .append(Math.round(((double) i3) / 60.0d)).append(bigClose).append(" min</font></b>").toString();
                    }
                    stringBuilder.append(line);
                }
                EstimateTimeInfo.insertSingaporeEstimateTime(str2, stopInfo.stopId, plateNums, str5, str5, i, stringBuilder.toString());
                if (!plateNums.isEmpty()) {
                    hashMap6.put(stopInfo.stopId, plateNums);
                    if (this.debug) {
                        System.out.println(new StringBuilder(String.valueOf(stopInfo.stopId)).append(" ").append(plateNums).toString());
                    }
                } else if (!str6.isEmpty()) {
                    hashMap6.put(stopInfo.stopId, str6);
                    if (this.debug) {
                        System.out.println(new StringBuilder(String.valueOf(stopInfo.stopId)).append(" ").append(str6).toString());
                    }
                }
                if (!plateNums.isEmpty()) {
                    str6 = plateNums;
                }
            }
            EstimateTimeInfo.clearEstimatePlateNum(str2);
            EstimateTimeInfo.setEstimatePlateNum(str2, hashMap6);
            return true;
        } catch (Exception e3) {
            e3.printStackTrace();
            return false;
        }
    }

    /**
     * str holds route ids joined by "@", and all of them take the first route's 3-character
     * prefix. One request covers every route, with i2 starting at 4000 and growing by 3000 per
     * route (two routes give 10000). Each route is updated even if another fails. The result is
     * false if any update, the fetch or the parse failed. stopCounts and lock are replaced by the
     * arguments.
     */
    public boolean loadSchedules(String str, HashMap hashMap, Object obj, int i) {
        this.stopCounts = hashMap;
        this.lock = obj;
        RealtimeFeed.debug = this.debug;
        String substring = str.substring(0, 3);
        String[] split = str.split("@");
        StringBuilder stringBuilder = new StringBuilder();
        StringBuilder stringBuilder2 = new StringBuilder();
        int i2 = 4000;
        for (String routeId : split) {
            if (!stringBuilder.toString().isEmpty()) {
                stringBuilder.append(",");
            }
            stringBuilder.append(routeId);
            if (RealtimeFeed.isJsonFeed(routeId)) {
                String terminalPair = getTerminalPair(routeId);
                if (!stringBuilder2.toString().isEmpty()) {
                    stringBuilder2.append(",");
                }
                stringBuilder2.append(terminalPair);
            }
            i2 += 3000;
        }
        String routeIds = URLEncoder.encode(stringBuilder.toString());
        Date date = new Date();
        boolean z = true;
        String ts = "&ts=" + new StringBuilder(String.valueOf(String.format("%02d", new Object[]{Integer.valueOf(date.getHours())}))).append(":").append(String.format("%02d", new Object[]{Integer.valueOf(date.getMinutes())})).toString();
        String keyParam = ApiConfig.authParams();
        String url = new StringBuilder(String.valueOf(ApiConfig.decodeUrl(new StringBuilder(String.valueOf(ApiHost.serverUrl())).append(ApiConfig.servicePrefix()).append("zz*getBusScheduleGFTS").append(ApiConfig.serviceSuffix()).toString()))).append("?routeid=").append(routeIds).append("&version=3.0").append("").append(ts).append(keyParam).toString();
        String response = HttpUtil.fetchWithRetry(url, i, i2);
        if (response == null) {
            return false;
        }
        if (this.debug) {
            this.lastUrl = url;
            this.lastResponse = response;
        }
        JSONArray jSONArray = null;
        try {
            jSONArray = new JSONArray(response);
        } catch (Exception e) {
        }
        if (jSONArray == null) {
            return false;
        }
        for (String str2 : split) {
            if (!updateEstimates(substring, str2, jSONArray)) {
                z = false;
            }
        }
        // Counting happens only when both a map and a lock were supplied.
        if (this.stopCounts == null || this.lock == null) {
            return z;
        }
        for (String str3 : split) {
            markCounted(str3);
        }
        return z;
    }

    /**
     * Builds "dir0StopId_dir1StopId" from the lowest-sequence stop of directions "0" and "1", with
     * the prefix and "_" suffix removed. A missing direction shows as "null", e.g. "null_123". An
     * exception returns null.
     */
    public String getTerminalPair(String str) {
        try {
            Iterator it = ReadStopInfo.getStopInfoByRouteId(str).iterator();
            int i = 99999;
            String str2 = null;
            String str3 = null;
            int i2 = 99999;
            while (it.hasNext()) {
                StopInfo stopInfo = (StopInfo) it.next();
                if (stopInfo.goBack.equals("0") && stopInfo.sequenceNo < i) {
                    i = stopInfo.sequenceNo;
                    str2 = stopInfo.stopId.substring(3).split("_")[0];
                } else if (stopInfo.goBack.equals("1") && stopInfo.sequenceNo < i2) {
                    i2 = stopInfo.sequenceNo;
                    str3 = stopInfo.stopId.substring(3).split("_")[0];
                }
            }
            return new StringBuilder(String.valueOf(str2)).append("_").append(str3).toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns seconds until arrival for each stopId. Stops with live estimates are used as they
     * are. Stops after the last estimated one, in list order and the same direction, are
     * extrapolated.
     */
    public HashMap estimateStopTimes(String str, String str2) {
        HashMap hashMap2 = new HashMap();
        try {
            new DownloadEstimateTime().downloadArrivalTimeKernel(str, "", true);
            if (this.debug) {
                EstimateTimeInfo.printEstimateTime();
            }
            HashMap plateNumEstimateTime = EstimateTimeInfo.getPlateNumEstimateTime(str, str2);
            ArrayList stopInfoByRouteId = ReadStopInfo.getStopInfoByRouteId(str);
            HashMap hashMap = buildStopOffsets(stopInfoByRouteId, HttpFetcher.downloadSchedules(new String[]{str}));
            if (this.debug) {
                System.out.println(hashMap);
            }
            Integer num = null;
            String str3 = "";
            int i = 0;
            int i2 = -1;
            for (int i3 = 0; i3 < stopInfoByRouteId.size(); i3 = i3 + 1) {
                StopInfo stopInfo = (StopInfo) stopInfoByRouteId.get(i3);
                if (plateNumEstimateTime.containsKey(stopInfo.stopId)) {
                    int intValue = ((Integer) plateNumEstimateTime.get(stopInfo.stopId)).intValue();
                    hashMap2.put(stopInfo.stopId, Integer.valueOf(intValue));
                    if (this.debug) {
                        System.out.println(new StringBuilder(String.valueOf(stopInfo.sequenceNo)).append(" ").append(stopInfo.stopId).append(" ").append(stopInfo.name()).append(" ").append(intValue / 60).toString());
                    }
                    num = (Integer) hashMap.get(stopInfo.stopId);
                    i = intValue;
                    str3 = stopInfo.goBack;
                    i2 = i3;
                }
            }
            if (this.debug) {
                System.out.println("LastTravelTime: " + num + " , lastArrivalTime: " + i);
            }
            if (i2 == -1) {
                return hashMap2;
            }
            // Without an offset for the last estimated stop nothing can be extrapolated, so only
            // the live estimates are returned.
            if (num == null) {
                return hashMap2;
            }
            // Extrapolate later stops from the last estimated stop using scheduled travel times
            for (int i4 = i2 + 1; i4 < stopInfoByRouteId.size(); i4 = i4 + 1) {
                StopInfo stopInfo2 = (StopInfo) stopInfoByRouteId.get(i4);
                if (stopInfo2.goBack.equals(str3)) {
                    Integer num3 = (Integer) hashMap.get(stopInfo2.stopId);
                    if (num3 != null) {
                        // Minutes equal this stop's scheduled offset minus the last estimated
                        // stop's offset, plus that stop's estimate in minutes. Offsets 10 and 18
                        // with 300 s give 8 + 5 = 13, stored as 780. Stops without an offset are
                        // left out.
                        int intValue2 = (num3.intValue() - num.intValue()) + (i / 60);
                        hashMap2.put(stopInfo2.stopId, Integer.valueOf(intValue2 * 60));
                        if (this.debug) {
                            System.out.println("USETRAVELTIME:" + stopInfo2.sequenceNo + " " + stopInfo2.stopId + " " + stopInfo2.name() + " " + intValue2);
                        }
                    }
                }
            }
            return hashMap2;
        } catch (Exception e) {
            return hashMap2;
        }
    }

    /**
     * Runs EstimateTask on a new single-thread pool and blocks until it finishes, with no time
     * limit. Returns null if the task throws. The pool is shut down on every call.
     */
    public HashMap fetchEstimates(String str, String str2) {
        ExecutorService newFixedThreadPool = Executors.newFixedThreadPool(1);
        Future submit = newFixedThreadPool.submit(new EstimateTask(this, str, str2));
        HashMap hashMap = null;
        try {
            hashMap = (HashMap) submit.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
        newFixedThreadPool.shutdown();
        return hashMap;
    }

    /**
     * Only resets an existing count to 1; route ids not already in the map are not added. Runs
     * under the lock passed to loadSchedules.
     */
    public void markCounted(String str) {
        synchronized (this.lock) {
            if (((Integer) this.stopCounts.get(str)) != null) {
                this.stopCounts.put(str, Integer.valueOf(1));
            }
        }
    }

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
            int minutes1 = clock1 ? parseMinutes(time1) : Integer.parseInt(time1);
            int minutes2 = clock2 ? parseMinutes(time2) : Integer.parseInt(time2);
            return Integer.compare(minutes1, minutes2);
        }
    }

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
