package com.calretro.busquery.prepareData;
import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds arrival estimates for '@'-joined route ids from per-direction JSON downloads, keeps
 * recent responses in a short cache, and stores the results through EstimateTimeInfo. It can also
 * collect bus positions instead of estimates.
 */
public class EstimateJsonBuilder {

    public static boolean debug = false;

    static Pattern routeRowPattern = Pattern.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
    static Pattern minutesPattern = Pattern.compile("(\\d+)\u5206");
    static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");

    /**
     * cacheLock guards both cacheTimes and cache2. Entries are keyed "routeId_dir" and served for
     * cacheTime2 ms (30000, so 30 seconds) after they were stored.
     */
    static Object cacheLock = new Object();
    static HashMap cacheTimes = new HashMap();
    static HashMap cache2 = new HashMap();
    static int cacheTime2 = 30000;

    /**
     * Whether an api key is cacheable is tested with String.contains on this '@'-joined list.
     */
    static String cacheablePrefixes = "int@tai@hua@yil@nan@chc@cyc@cyi@yun@mia@hsn@hsc@pin";
    /**
     * Shared by all instances. Only used while stale is set, and reused for 600000 ms (10 minutes)
     * after it was fetched.
     */
    public static ArrayList cookieList = null;
    public static Long cookieTime = null;
    public static boolean stale = false;

    public static boolean enableCrossLookup = true;
    public static boolean enableMappingCache = true;
    public static final String byteOrderMark = "\uFEFF";

    public boolean busy = false;
    public String lastError = "";

    public HashMap estimateMap = new HashMap();
    public Object lock = new Object();

    /**
     * Each id in routeIds starts with a 3-character api key. With locationInfo set, bus positions
     * are added to it and the call returns true after the first route's directions. Otherwise
     * estimates are stored, and the result is false if any route had an empty direction or threw.
     * A failed download returns false at once.
     */
    public boolean collectArrivals(String routeIds, String referer, HashMap estimateMap, Object lock, boolean finalRound,
                                   ArrayList locationInfo, HashSet directionFilter, HashMap mapping) {

        // Only estimate mode takes over the caller's map and lock.
        if (locationInfo == null) {
            this.estimateMap = estimateMap;
            this.lock = lock;
        }
        // A plate update from a mapping with more than one entry replaces the whole download.
        if (mapping != null && mapping.size() > 1
                && updateEstimatePlates(routeIds.substring(0, 3), mapping, estimateMap, lock, finalRound)) {
            return true;
        }

        String[] routeParts = routeIds.split("@");
        boolean allUpdated = true;
        HashMap routeNameMap = new HashMap();
        HashMap mappedIdMap = new HashMap();
        // Fills both maps keyed by direction. This only happens in estimate mode with both flags
        // on.
        if (enableCrossLookup && enableMappingCache && locationInfo == null) {
            downloadRouteSchedule(routeIds, mappedIdMap, routeNameMap);
        }

        for (String routeId : routeParts) {
            try {
                boolean isRoundTrip = RouteClassifier.isEnabledRoute(routeId);
                HashMap plateMapping = new HashMap();
                // When the key has a sub-route length, the first 4 characters of the rest form the
                // id and what follows is the stop sequence. With length 6 only the 5th character
                // is used, e.g. "abc12345" gives "1234" and "5".
                String apiKey = routeId.substring(0, 3);
                String rawArgs = routeId.substring(3);
                String stopSeqNo = "0";
                int subRouteIdLen = RouteCodeMapper.subRouteLength(apiKey);
                if (subRouteIdLen != -1) {
                    stopSeqNo = rawArgs.substring(4);
                    if (subRouteIdLen == 6) {
                        stopSeqNo = rawArgs.substring(4, 5);
                    }
                    rawArgs = rawArgs.substring(0, 4);
                }
                // Ids of this key are looked up whole. An unmapped id is skipped before markStatus
                // runs.
                if (apiKey.equals("kee")) {
                    stopSeqNo = "";
                    rawArgs = (String) ReadBusInfoDB.londonLaptIdStopId.get(routeId);
                    if (rawArgs == null) {
                        continue;
                    }
                }
                com.calretro.busquery.util.RequestStats.record("int3" + apiKey);
                com.calretro.busquery.util.RequestStats.record("int3");
                String apiUrl = findCachedId("int", "3");
                String baseUrl = buildHttpUrl(String.valueOf(apiUrl) + ApiUrlBuilder.decode("ENyfye*betBbUpSrPbanggezydyg*iQquuenrpyiycyu*bwrsfyuyr*bgjegtcRxDaadtoas.ualsohkxh?otnybpved=z4f&fkdeuyi=y") + rawArgs + stopSeqNo);

                int connectTimeout = getConnectTimeout("int", "3");
                int readTimeout = getReadTimeout("int", "3");
                // Field 5 of the key's settings gives the request method. GET is the default.
                String requestMethod = lookupEncodedField("int", "3", 5);
                if (requestMethod == null) {
                    requestMethod = "GET";
                }
                int retryCount = getRetryCount("int", "3");
                ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeId);
                ArrayList<String> directions = new ArrayList<>();
                boolean processedDir0 = false;
                boolean processedDir1 = false;
                // A null or empty filter allows both directions.
                if (directionFilter == null || directionFilter.size() == 0 || directionFilter.contains("0")) {
                    processedDir0 = true;
                }
                if (directionFilter == null || directionFilter.size() == 0 || directionFilter.contains("1")) {
                    processedDir1 = true;
                }
                // Lowest sequence number among return-direction stops, used to shift return
                // indices behind the outbound ones. 99999 means no return stop was seen.
                // Directions are listed in order of first appearance in stops, and contents
                // follows that order.
                int goBackBoundary = 99999;
                Iterator stopIter = stops.iterator();
                while (stopIter.hasNext()) {
                    StopInfo stop = (StopInfo) stopIter.next();
                    if (stop.sequenceNo < goBackBoundary && stop.goBack.equals("1")) {
                        goBackBoundary = stop.sequenceNo;
                    }
                    if (stop.goBack.equals("0") && !directions.contains("0") && processedDir0) {
                        directions.add("0");
                    }
                    if (stop.goBack.equals("1") && !directions.contains("1") && processedDir1) {
                        directions.add("1");
                    }
                }

                ArrayList contents = new ArrayList();
                for (String dir : directions) {
                    // Direction "0" requests 1 and "1" requests 2.
                    String url = String.valueOf(baseUrl) + (Integer.parseInt(dir) + 1);
                    String cache = String.valueOf(routeId) + "_" + dir;
                    String jsonResult = null;
                    Date cacheDate = null;
                    boolean useCache = false;
                    synchronized (cacheLock) {
                        cacheDate = (java.util.Date) cacheTimes.get(cache);
                    }
                    // The time and the value are read under separate lock acquisitions, so the
                    // value may be newer than the time checked.
                    if (cacheablePrefixes.contains(apiKey) && cacheDate != null
                            && (new Date().getTime() - cacheDate.getTime()) < cacheTime2) {
                        synchronized (cacheLock) {
                            jsonResult = (String) cache2.get(cache);
                            if (jsonResult != null) {
                                useCache = true;
                            }
                        }
                        if (debug) {
                            System.out.println("UseCache: " + cacheDate);
                        }
                    }
                    if (!useCache) {
                        new Date();
                        Date now = new Date();
                        String refererUrl = String.valueOf(referer) + dir;
                        ArrayList cookieJar = null;
                        // In this mode cookies come from a separate request, and the referer is
                        // replaced with "Referer::" plus that request's URL.
                        if (stale) {
                            ReadBusInfoDB.log("UseIntCookie");
                            long cur = now.getTime();
                            cookieJar = new ArrayList();
                            String cookieUrl = buildHttpUrl(String.valueOf(findCachedId("int", "3")) + ApiUrlBuilder.decode("EN/wekBzUdSuPjajgoea/lQiuwewriym/jRzopuutxehQbuseircyn.nazstpoxr"));
                            if (cookieList != null && cookieTime != null && cur - cookieTime < 600000L) {
                                cookieJar = cookieList;
                            } else {
                                ReadBusInfoDB.log("get intCookie");
                                List<String> responseCookies = new ArrayList<>();
                                // Cookies are fetched with a single attempt.
                                String resp = downloadWithRetry(cookieUrl, "", "GET", null, false, connectTimeout, readTimeout, 1, responseCookies);
                                if (resp != null) {
                                    for (String c : responseCookies) {
                                        cookieJar.add(c);
                                    }
                                    cookieTime = new Date().getTime();
                                    cookieList = cookieJar;
                                    if (debug) {
                                        System.out.println(responseCookies);
                                    }
                                    ReadBusInfoDB.log(responseCookies.toString());
                                }
                            }
                            refererUrl = "Referer::" + cookieUrl;
                        }
                        jsonResult = downloadWithRetry(url, refererUrl, requestMethod, cookieJar, false, connectTimeout, readTimeout, retryCount, null);
                        if (jsonResult == null) {
                            if (debug) {
                                System.err.println("download fail: " + url);
                            }
                            // Estimates already stored for earlier routes stay, and the current
                            // route is not passed to markStatus.
                            return false;
                        }
                        // Only successful downloads enter the cache.
                        if (cacheablePrefixes.contains(apiKey)) {
                            synchronized (cacheLock) {
                                cache2.put(cache, jsonResult);
                                cacheTimes.put(cache, new Date());
                            }
                        }
                    }
                    contents.add(jsonResult);
                }
                // routeIndex moves in step with dirIter so contents.get matches the current
                // direction.
                int routeIndex = 0;
                boolean estimateCleared = false;
                Iterator dirIter = directions.iterator();
                while (true) {
                    String currentDir;
                    int dirSeqOffset;
                    JSONObject jsonObj;
                    JSONArray estimAry;
                    if (dirIter.hasNext()) {
                        currentDir = (String) dirIter.next();
                        dirSeqOffset = routeIndex + 1;
                        String connection = (String) contents.get(routeIndex);
                        jsonObj = new JSONObject(connection);
                        estimAry = jsonObj.getJSONArray("data");
                        if (debug) {
                            System.out.println(estimAry);
                        }
                        // The "dir" heading becomes (dir - 1) * 45, e.g. "3" gives "90".
                        // Non-numeric values are kept as they are. A car with missing fields or
                        // bad coordinates is skipped on its own.
                        if (locationInfo != null) {
                            JSONArray cars = jsonObj.getJSONArray("cars");
                            for (int i = 0; i < cars.length(); i++) {
                                try {
                                    JSONObject car = cars.getJSONObject(i);
                                    String plate = car.getString("car");
                                    String directionNumberStr = car.getString("dir");
                                    try {
                                        directionNumberStr = String.valueOf((Integer.parseInt(directionNumberStr) - 1) * 45);
                                    } catch (Exception ex) {
                                    }
                                    String lat = car.getString("lat");
                                    String lng = car.getString("lon");
                                    double latValue = Double.parseDouble(lat);
                                    double lngValue = Double.parseDouble(lng);
                                    locationInfo.add(new BusLocationInfo(plate, latValue, lngValue, Integer.parseInt(currentDir), "0", directionNumberStr));
                                } catch (Exception ex) {
                                }
                            }
                            routeIndex = dirSeqOffset;
                            continue;
                        }

                        StringBuilder routeEvents = new StringBuilder();
                        ArrayList est = new ArrayList();
                        HashMap occurreMap = new HashMap();
                        HashSet realPlate = new HashSet();
                        ArrayList estimateRound1 = new ArrayList();
                        String mappedFirst = (String) mappedIdMap.get(currentDir);
                        HashMap mappedNames = (HashMap) routeNameMap.get(currentDir);
                        boolean useMapping = enableCrossLookup && enableMappingCache && mappedFirst != null && mappedNames != null;

                        // Consecutive rows for the same stop are merged into the first one's "nextbus" list.
                        int prevSeqNo = -1;
                        JSONObject prevStop = null;
                        String prevSid = null;
                        int m = 0;
                        while (true) {
                            if (m >= estimAry.length()) {
                                break;
                            }
                            JSONObject carObj = estimAry.getJSONObject(m);
                            int seqNo = carObj.getInt("idx");
                            String sid = carObj.getString("sid");
                            // Merging needs both the same idx and the same sid as the row before.
                            // prevSeqNo is updated for merged rows too, so a run of any length
                            // joins the first row.
                            if (prevSeqNo != -1 && seqNo == prevSeqNo && sid.equals(prevSid)) {
                                JSONObject newObj = new JSONObject();
                                newObj.put("car", carObj.getString("car"));
                                newObj.put("ptime", carObj.getString("ptime"));
                                JSONArray nextArray = null;
                                try {
                                    nextArray = prevStop.getJSONArray("nextbus");
                                } catch (Exception e) {
                                }
                                if (nextArray == null) {
                                    JSONArray arr = new JSONArray();
                                    arr.put(newObj);
                                    prevStop.put("nextbus", arr);
                                } else {
                                    nextArray.put(newObj);
                                }
                            } else {
                                estimateRound1.add(carObj);
                                prevStop = carObj;
                                prevSid = sid;
                            }
                            prevSeqNo = seqNo;
                            m++;
                        }

                        // Offset added to successive "arriving soon" stops so they keep their order.
                        int comingSoonOffset = 0;
                        int cnt = 0;
                        while (cnt < estimateRound1.size()) {
                            JSONObject estimateData = (JSONObject) estimateRound1.get(cnt);
                            int seqNo = estimateData.getInt("idx");
                            String estimateTimeStr = "";
                            String eta = estimateData.getString("ptime");
                            String car = estimateData.getString("car");
                            try {
                                estimateData.getString("alert");
                            } catch (Exception e) {
                            }
                            String fSid;
                            try {
                                fSid = String.valueOf(apiKey) + estimateData.getString("sid") + "_" + currentDir;
                            } catch (Exception e) {
                                fSid = null;
                            }
                            // inc codes: -3 and -1 are special states, 15 and 35-plus-offset rank
                            // near arrivals, and -98 means the text in estimateTimeStr is shown.
                            // Otherwise inc is seconds. Three consecutive arriving-soon rows get
                            // 35, 40 and 45, and any other status resets the offset.
                            int inc;
                            boolean comingSoon = false;
                            if (eta.contains("\u672B\u73ED")) {
                                inc = -3;
                            } else if (eta.contains("\u672A\u767C\u8ECA")) {
                                inc = -1;
                            } else if (eta.equals("\u5373\u5C07\u9032\u7AD9")) {
                                inc = comingSoonOffset + 35;
                                comingSoonOffset += 5;
                                comingSoon = true;
                            } else if (eta.equals("\u9032\u7AD9\u4E2D")) {
                                inc = 15;
                            } else if (eta.contains(":")) {
                                estimateTimeStr = eta.replace("\u767C\u8ECA", "");
                                inc = -98;
                            } else {
                                // The first number is weighted 3600 and the second 60, so 1 and 5
                                // give 3900 seconds. Both parts are optional, so an empty eta
                                // matches and gives 0.
                                Pattern pattern = Pattern.compile("^((\\d+)\u6642)?((\\d+)\u5206)?$");
                                Matcher matcher = pattern.matcher(eta);
                                if (matcher.find()) {
                                    try {
                                        String hourStr = matcher.group(2);
                                        String minStr = matcher.group(4);
                                        inc = (hourStr != null ? Integer.parseInt(hourStr) : 0) * 3600
                                                + (minStr != null ? Integer.parseInt(minStr) : 0) * 60;
                                    } catch (Exception ex) {
                                        inc = -1;
                                    }
                                } else {
                                    estimateTimeStr = eta;
                                    inc = -98;
                                }
                            }
                            if (!comingSoon) {
                                comingSoonOffset = 0;
                            }
                            // E.g. with the boundary at 20, return idx 3 becomes 22.
                            if (currentDir.equals("1")) {
                                seqNo += goBackBoundary - 1;
                            }
                            try {
                                // A missing or unknown stop id is resolved by name. A failure here
                                // keeps the previous fSid.
                                if (!containsStop(stops, fSid)) {
                                    String na = estimateData.getString("na");
                                    String ena = estimateData.getString("ena");
                                    fSid = findStopId(stops, String.valueOf(currentDir), na, ena);
                                }
                            } catch (Exception e) {
                            }
                            // Round-trip routes show no text time. estimateTimeStr still keeps it.
                            if (inc == -98 && isRoundTrip) {
                                inc = -1;
                            }

                            StringBuilder allBusEvents = new StringBuilder();
                            if (fSid != null) {
                                // Repeats of a stop id in one direction get suffixes, e.g.
                                // "..._0", then "..._0_1", then "..._0_2".
                                Integer occ2 = (Integer) occurreMap.get(fSid);
                                if (occ2 != null) {
                                    occurreMap.put(fSid, occ2 + 1);
                                    fSid = String.valueOf(fSid) + "_" + (occ2 + 1);
                                } else {
                                    occurreMap.put(fSid, 0);
                                }
                                StringBuilder sb = new StringBuilder();
                                // realPlate is per direction. A plate already shown is not
                                // repeated in a later row's plate list.
                                if (car != null && !car.isEmpty() && !realPlate.contains(car)) {
                                    sb.append(car);
                                }
                                try {
                                    JSONArray nextBus = estimateData.getJSONArray("nextbus");
                                    for (int i = 0; i < nextBus.length(); i++) {
                                        String carNo = nextBus.getJSONObject(i).getString("car");
                                        if (!realPlate.contains(carNo)) {
                                            sb.append("\n" + carNo);
                                            realPlate.add(carNo);
                                        }
                                        String nextEta = nextBus.getJSONObject(i).getString("ptime");
                                        if (!allBusEvents.toString().isEmpty()) {
                                            allBusEvents.append("@@");
                                        }
                                        try {
                                            nextEta = nextEta.replace("\u5206", "").replace("\u767C\u8ECA", "");
                                        } catch (Exception e) {
                                        }
                                        // Entries are "plate@eta" joined by "@@", with the unit
                                        // and departure text removed from eta.
                                        allBusEvents.append(carNo + "@" + nextEta);
                                    }
                                } catch (Exception ex) {
                                }
                                // The first row's text must equal mappedFirst, or mapping is off
                                // for the rest of this direction. Later rows take the mapped name
                                // by their suffixed stop id.
                                if (useMapping && inc == -98) {
                                    if (!estimateTimeStr.isEmpty()) {
                                        if (cnt == 0 && (mappedFirst == null || !mappedFirst.equals(estimateTimeStr))) {
                                            useMapping = false;
                                        }
                                        if (useMapping && mappedNames != null && cnt > 0) {
                                            String mapped = (String) mappedNames.get(fSid);
                                            if (mapped != null) {
                                                estimateTimeStr = mapped;
                                            }
                                        }
                                    }
                                }
                                EstimateEntry ee = new EstimateEntry(fSid, inc, estimateTimeStr, sb.toString(), "", seqNo);
                                est.add(ee);
                                ee.nextBuses = allBusEvents.toString();
                                // plateMapping collects both directions and is written once, after
                                // the last one.
                                if (car != null && !car.isEmpty()) {
                                    plateMapping.put(fSid, car);
                                    realPlate.add(car);
                                }
                            }
                            cnt++;
                        }
                        // Old estimates are cleared only once per route, just before the first
                        // non-empty store.
                        if (!estimateCleared && est.size() > 0) {
                            EstimateTimeInfo.clear(routeId);
                            estimateCleared = true;
                        }
                        // An empty direction is still stored but makes the result false.
                        if (est.size() == 0) {
                            allUpdated = false;
                        }
                        storeEstimates(routeId, est, true, true, false);
                        if (!routeEvents.toString().isEmpty()) {
                            EstimateTimeInfo.setRouteEvent(routeId, routeEvents.toString());
                        }
                        routeIndex = dirSeqOffset;
                        continue;
                    }

                    // Reached only after all directions are done.
                    if (locationInfo != null) {
                        return true;
                    }
                    EstimateTimeInfo.clearEstimatePlateNum(routeId);
                    EstimateTimeInfo.setEstimatePlateNum(routeId, plateMapping);
                    EstimateTimeInfo.AdjustEstmateTimeStructure(routeId);
                    break;
                }
            } catch (Exception e) {
                allUpdated = false;
            }
            markStatus(routeId);
        }
        return allUpdated;
    }
}
