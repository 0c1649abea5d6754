package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.ActivityLogger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class EstimateJsonBuilder {
    public static final String BOM = "\ufeff";
    public static boolean debug;
    static Pattern rowPattern = Pattern.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
    static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");
    static Object cacheLock = new Object();
    static HashMap sharedMap = new HashMap<>();
    static HashMap directionCache = new HashMap<>();
    static HashMap responseCache = new HashMap<>();
    static int cacheTime2 = 30000;
    static String cacheablePrefixes = "int@tai@hua@yil@nan@chc@cyc@cyi@yun@mia@hsn@hsc@pin";
    public static boolean enableCrossLookup = true;
    public static boolean enableMappingCache = true;
    public boolean busy = false;
    public String lastError = "";
    public HashMap estimateMap = new HashMap<>();
    public Object lock = new Object();

    /**
     * routeId may hold several '@'-separated route ids. A non-null locationList switches to
     * bus-location mode: vehicle positions are appended to it, and no estimates are stored.
     */
    public boolean loadEstimates(final String routeId, final String tmplate, final HashMap map, final Object lock, final boolean addLocation, final ArrayList locationList, final HashSet onlyDirection) {
        // Only estimate mode adopts the caller's map and lock.
        if (locationList == null) {
            this.estimateMap = map;
            this.lock = lock;
        }
        final String[] array = routeId.split("@");
        final HashMap<String, HashMap> allSchedule = new HashMap<>();
        final HashMap<String, String> allResolvedPlateNumber = new HashMap<>();
        // Schedule data is fetched only in estimate mode, and only when both lookup flags are on.
        if (EstimateJsonBuilder.enableCrossLookup && EstimateJsonBuilder.enableMappingCache && locationList == null) {
            this.downloadRouteSchedule(routeId, allResolvedPlateNumber, allSchedule);
        }
        boolean b = true;
        for (int length = array.length, i = 0; i < length; ++i) {
            String s = array[i];
            try {
                final HashMap<String, String> busPlateNumber = new HashMap<>();
                String s2 = s.substring(0, 3);
                String substring = s.substring(3);
                int n2 = RouteDataPreparer.subRouteLength(s2);
                String s3;
                // Prefixes with a sub-route length carry a 4-character route followed by a branch.
                // When the length is 6, only one branch character is kept. Route ids too short for
                // these substrings throw and mark the route as failed.
                if (n2 != -1) {
                    String head = substring.substring(0, 4);
                    s3 = substring.substring(4);
                    if (n2 == 6) {
                        s3 = substring.substring(4, 5);
                    }
                    substring = head;
                }
                else {
                    s3 = "0";
                }
                String s8 = buildUrl(String.valueOf(getHostPrefix("int", "1")) + "yy*app_apizz*" + StringDecoder.decode("ENSwPg_gPvrdeqdfidcstkiaownjTwivmyej_jVt3h.uahschoxx?wrlozuwtbepNcop=u") + ApiParams.getToken() + substring + "&branch=" + s3 + "&Lang=&Source=w");
                if (locationList != null) {
                    s8 = buildUrl(String.valueOf(getHostPrefix("int", "1")) + "yy*app_apizz*" + StringDecoder.decode("ENCxaorgPkofsridseipomna.ravsbhhxs?drwokuwtieoNqod=i") + ApiParams.getToken() + substring + "&routeBranch=" + s3 + "&Lang=&Source=w");
                }
                int connectTimeout = getConnectTimeout("int", "1");
                int readTimeout = getReadTimeout("int", "1");
                String method = getRequestMethod("int", "1", 5);
                if (method == null) {
                    method = "GET";
                }
                int timeout = getDownloadTimeout("int", "1");
                final ArrayList stopInfoByRouteId = ReadStopInfo.getStopInfoByRouteId(s);
                final ArrayList<String> list = new ArrayList<>();
                // An empty or missing direction filter means both directions
                boolean b3 = !(onlyDirection != null && onlyDirection.size() != 0 && !onlyDirection.contains("0"));
                boolean b4 = !(onlyDirection != null && onlyDirection.size() != 0 && !onlyDirection.contains("1"));
                // Lowest sequenceNo among return-direction stops. It stays 99999 when the route
                // has none.
                int n3 = 99999;
                for (final Object item : stopInfoByRouteId) {
                    final StopInfo stopInfo = (StopInfo) item;
                    if (stopInfo.sequenceNo < n3 && stopInfo.goBack.equals("1")) {
                        n3 = stopInfo.sequenceNo;
                    }
                    // Each direction is listed at most once, in first-seen order. The responses
                    // are collected in this same order and read back by index below.
                    if (stopInfo.goBack.equals("0") && !list.contains("0") && b3) {
                        list.add("0");
                    }
                    if (stopInfo.goBack.equals("1") && !list.contains("1") && b4) {
                        list.add("1");
                    }
                    if (stopInfo.goBack.equals("0")) {}
                    if (stopInfo.goBack.equals("1")) {}
                }
                ActivityLogger.log("int1" + s2);
                ActivityLogger.log("int1");
                final ArrayList<String> list2 = new ArrayList<>();
                for (final String s10 : list) {
                    // The server numbers directions from 1, so "0" is sent as goBack=1 and "1" as
                    // goBack=2.
                    final String s11 = String.valueOf(s8) + "&goBack=" + (Integer.parseInt(s10) + 1);
                    // The cache key is the route id plus the direction, for example "abc1234_0".
                    final String string = String.valueOf(s) + "_" + s10;
                    boolean b2 = false;
                    String s12 = null;
                    Date date3;
                    synchronized (EstimateJsonBuilder.cacheLock) {
                        date3 = (Date) EstimateJsonBuilder.directionCache.get(string);
                    }
                    // Reuse a recent response for the regions that allow caching
                    if (EstimateJsonBuilder.cacheablePrefixes.contains(s2) && date3 != null && new Date().getTime() - date3.getTime() < EstimateJsonBuilder.cacheTime2) {
                        synchronized (EstimateJsonBuilder.cacheLock) {
                            s12 = (String) EstimateJsonBuilder.responseCache.get(string);
                        }
                        // A timestamp without a stored response falls through to a fresh download.
                        b2 = s12 != null;
                        if (EstimateJsonBuilder.debug) {
                            System.out.println("UseCache: " + date3);
                        }
                    }
                    if (!b2) {
                        new Date();
                        s12 = this.download(s11, String.valueOf(tmplate) + s10, method, connectTimeout, readTimeout, timeout);
                        if (s12 == null) {
                            if (debug) {
                                System.err.println("download fail: " + s11);
                            }
                            // One failed download ends the whole call. Remaining routes are
                            // skipped and markStatus is not reached.
                            return false;
                        }
                        // Only fresh downloads are cached, and they stay valid for cacheTime2,
                        // 30000 ms or 30 seconds.
                        if (EstimateJsonBuilder.cacheablePrefixes.contains(s2)) {
                            synchronized (EstimateJsonBuilder.cacheLock) {
                                EstimateJsonBuilder.responseCache.put(string, s12);
                                EstimateJsonBuilder.directionCache.put(string, new Date());
                            }
                        }
                    }
                    list2.add(s12);
                }
                boolean cleared = false;
                int n5 = 0;
                for (final String s13 : list) {
                    final String s14 = list2.get(n5++);
                    final JSONArray jsonArray = new JSONArray(s14);
                    if (EstimateJsonBuilder.debug) {
                        System.out.println(jsonArray);
                    }
                    // In location mode, entries with missing or unparsable fields are skipped.
                    // Estimate processing is skipped for every direction.
                    if (locationList != null) {
                        for (int j = 0; j < jsonArray.length(); ++j) {
                            try {
                                final JSONObject jsonObject = jsonArray.getJSONObject(j);
                                final String string2 = jsonObject.getString("car_no");
                                final String string3 = jsonObject.getString("direction");
                                final String string4 = jsonObject.getString("lat");
                                final String string5 = jsonObject.getString("lon");
                                locationList.add(new BusLocationInfo(string2, Double.parseDouble(string4), Double.parseDouble(string5), Integer.parseInt(s13), "0", string3));
                            }
                            catch (Exception ex) {}
                        }
                        continue;
                    }
                    String string6 = null;
                    try {
                        string6 = jsonArray.getJSONObject(0).getString("alertInfo");
                    }
                    catch (Exception ex3) {}
                    if (string6 != null && !string6.isEmpty()) {}
                    JSONArray jsonArray2 = null;
                    try {
                        jsonArray2 = jsonArray.getJSONObject(0).getJSONArray("stopInfo");
                    }
                    catch (Exception ex4) {}
                    // A response without stopInfo fails the whole call.
                    if (jsonArray2 == null) {
                        return false;
                    }
                    final ArrayList<StopEstimate> list3 = new ArrayList<>();
                    final HashMap<String, Integer> hashMap = new HashMap<>();
                    final HashSet<String> set = new HashSet<>();
                    final String s16 = allResolvedPlateNumber.get(s13);
                    final HashMap hashMap2 = allSchedule.get(s13);
                    boolean b6 = EstimateJsonBuilder.enableCrossLookup && EstimateJsonBuilder.enableMappingCache && s16 != null && hashMap2 != null;
                    // Offset that spreads consecutive "arriving soon" stops apart
                    int n8 = 0;
                    for (int l = 0; l < jsonArray2.length(); ++l) {
                        final JSONObject jsonObject2 = jsonArray2.getJSONObject(l);
                        int int1 = jsonObject2.getInt("seq");
                        String s17 = jsonObject2.getString("predictionTime");
                        String string8 = jsonObject2.getString("carNo");
                        String string9 = "";
                        try {
                            string9 = jsonObject2.getString("carLow");
                        }
                        catch (Exception ex5) {}
                        if (string9.equals("Y")) {
                            // Low-floor buses are marked by the "@@" prefix on the plate.
                            string8 = "@@" + string8;
                        }
                        int n7;
                        boolean b7 = false;
                        // Status codes: -3 last bus passed, -1 not yet departed or unparsable, 15
                        // at the stop, -98 a clock time kept as text, otherwise seconds remaining.
                        if (s17.contains("末班")) {
                            s17 = "";
                            n7 = -3;
                        }
                        else if (s17.equals("未發車")) {
                            s17 = "";
                            n7 = -1;
                        }
                        else if (s17.equals("即將進站")) {
                            // Consecutive "arriving soon" stops get 35, 40, 45 and so on. Any
                            // other status resets the offset to 0 at the check below.
                            n7 = n8 + 35;
                            n8 += 5;
                            s17 = "";
                            b7 = true;
                        }
                        else if (s17.equals("進站中")) {
                            s17 = "";
                            n7 = 15;
                        }
                        else if (s17.contains(":")) {
                            // The "發車" (departs) suffix is removed, leaving just the clock time.
                            s17 = s17.replace("發車", "");
                            n7 = -98;
                        }
                        else {
                            // The hours and minutes text becomes seconds. For example, "1時5分"
                            // gives 3600 + 300 = 3900 and "12分" gives 720. An empty string matches
                            // too and gives 0.
                            final Matcher matcher = Pattern.compile("^((\\d+)時)?((\\d+)分)?$").matcher(s17);
                            if (matcher.find()) {
                                try {
                                    final String group = matcher.group(2);
                                    final String group2 = matcher.group(4);
                                    n7 = (group != null ? Integer.parseInt(group) : 0) * 3600 + (group2 != null ? Integer.parseInt(group2) : 0) * 60;
                                    s17 = "";
                                }
                                catch (Exception ex6) {
                                    s17 = "";
                                    n7 = -1;
                                }
                            }
                            else {
                                n7 = -98;
                            }
                        }
                        if (!b7) {
                            n8 = 0;
                        }
                        if (s13.equals("1")) {
                            // Return-direction sequence numbers restart at 1. They are shifted by
                            // the lowest return stop's sequenceNo, so if return stops start at 21,
                            // seq 1 becomes 21.
                            int1 += n3 - 1;
                        }
                        String b8 = this.findStopId(stopInfoByRouteId, String.valueOf(s13), int1);
                        // Stops missing from the local stop table are dropped from the estimates.
                        if (b8 != null) {
                            // A stop id that repeats within one direction is renamed. The first
                            // stays bare, the second becomes id_1, the third id_2.
                            Integer n9 = hashMap.get(b8);
                            if (n9 != null) {
                                hashMap.put(b8, n9 + 1);
                                b8 = String.valueOf(b8) + "_" + (n9 + 1);
                            }
                            else {
                                hashMap.put(b8, 0);
                            }
                            // Old estimates for this route are cleared once, and only when at
                            // least one stop matched. If nothing matched, the previous estimates
                            // stay.
                            if (!cleared) {
                                EstimateTimeInfo.clear(s);
                                cleared = true;
                            }
                            // The first row's clock time must equal the resolved value for this
                            // direction, or schedule substitution is turned off for the rest of
                            // it. Later clock-time rows then take the schedule entry for the same,
                            // possibly suffixed, stop id.
                            if (b6 && n7 == -98 && !s17.isEmpty()) {
                                if (l == 0 && (s16 == null || !s16.equals(s17))) {
                                    b6 = false;
                                }
                                if (b6 && hashMap2 != null && l > 0) {
                                    final String s18 = (String) hashMap2.get(b8);
                                    if (s18 != null) {
                                        s17 = s18;
                                    }
                                }
                            }
                            list3.add(new StopEstimate(b8, n7, s17, string8, "", int1));
                            if (string8 != null && !string8.isEmpty()) {
                                busPlateNumber.put(b8, string8);
                            }
                        }
                    }
                    this.applyEstimates(s, list3, true, true, false);
                }
                // Location mode returns after the first route in routeId.
                if (locationList != null) {
                    return true;
                }
                // Plates from both directions, keyed by stop id, replace the stored set only after
                // every direction has been applied.
                EstimateTimeInfo.clearEstimatePlateNum(s);
                EstimateTimeInfo.setEstimatePlateNum(s, busPlateNumber);
            }
            catch (Exception ex9) {
                // A failing route makes the result false, but the loop goes on with the next
                // route.
                b = false;
            }
            // Runs for every route that did not return early, including ones that threw.
            this.markStatus(s);
        }
        return b;
    }
}
