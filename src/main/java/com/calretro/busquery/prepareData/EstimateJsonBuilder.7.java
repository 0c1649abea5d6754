package com.calretro.busquery.prepareData;
import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.ActivityLogger;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds per-stop arrival estimates for one or more routes, either from an HTML page or from a
 * JSON feed, and stores them through EstimateTimeInfo.
 */
public class EstimateJsonBuilder {
    public static final String UTF8_BOM = "\ufeff";
    public static boolean debug;
    /**
     * Group 1 is the stop name inside the link and group 2 is the estimate cell; this pattern
     * matches direction "0" rows and backPattern matches direction "1" rows.
     */
    static Pattern routeRowPattern = Pattern.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
    static Pattern backPattern = Pattern.compile("<tr class=\"tteback\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
    static Pattern minutesPattern = Pattern.compile("(\\d+)分");
    static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");
    static HashMap cache2 = new HashMap();
    public boolean busy = false;
    public String lastError = "";
    public HashMap estimateMap = new HashMap();
    public Object lock = new Object();

    /**
     * routeId may join several ids with "@"; the first three characters of each id are the city
     * prefix. Returns true only when some estimate was stored and not every stored estimate was
     * -3. An exception in one id still lets later ids run.
     */
    public boolean fetchRouteEstimates(String routeId, String throttleKey, HashMap estimateMap, Object lock, String cityCode, ArrayList busLocations, HashMap estimateCache) {
        if (busLocations == null) {
            this.estimateMap = estimateMap;
            this.lock = lock;
        }
        // When the cache holds more than one entry and updateEstimatePlates reports success, no
        // request is made.
        if (estimateCache != null && estimateCache.size() > 1 && updateEstimatePlates(routeId.substring(0, 3), estimateCache, estimateMap, lock, false)) {
            return true;
        }
        String[] routeIds = routeId.split("@");
        HashMap directionPatterns = new HashMap();
        directionPatterns.put("0", routeRowPattern);
        directionPatterns.put("1", backPattern);
        boolean allLastBus = true;
        boolean receivedData = false;
        boolean success = true;
        for (String currentRouteId : routeIds) {
            try {
                RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(currentRouteId);
                if (routeInfo == null) {
                    continue;
                }
                // This loop always runs exactly once, so break and continue both move on to the
                // next route id.
                for (int attempt = 1; attempt > 0; attempt--) {
                    String nameSrc = routeInfo.nameSrc;
                    if (nameSrc.endsWith("跳蛙")) {
                        nameSrc = nameSrc.substring(0, nameSrc.length() - 2);
                    }
                    String encodedName = URLEncoder.encode(nameSrc);
                    String parsedRouteName = ApiParams.routeIdPrefix() + encodedName.replace(" ", "%20");
                    String requestUrl = buildHttpUrl(findCachedId("tpe", cityCode) + "zz*MQSzz*businfo2.jsp?routeId=" + parsedRouteName + "&routename=" + parsedRouteName);
                    String cacheUrl = requestUrl;
                    // For cities 14 and 15 the cache key leaves out the nocache timestamp, so
                    // repeated calls share one cached response while each real request carries a
                    // fresh URL.
                    if (cityCode.equals("14") || cityCode.equals("15")) {
                        String routeNo = currentRouteId.substring(3);
                        long time = new Date().getTime();
                        cacheUrl = buildHttpUrl(findCachedId("tpe", cityCode) + "zz*MQSzz*RouteDyna?routeid=" + routeNo);
                        requestUrl = cacheUrl + "&nocache=" + time;
                    }
                    ActivityLogger.recordRequest(currentRouteId.substring(0, 3) + cityCode);
                    int requestTimeout = readIntField1("tpe", cityCode);
                    String httpMethod = lookupEncodedField("tpe", cityCode, 5);
                    if (httpMethod == null) {
                        httpMethod = "GET";
                    }
                    int connectTimeout = readIntField3("tpe", cityCode);
                    ArrayList routeStops = ReadStopInfo.getStopInfoByRouteId(currentRouteId);
                    // Ends up as the smallest sequence number among direction "1" stops, or stays
                    // 99999 when the route has none.
                    int minStopOrder = 99999;
                    // Lists directions in the order they first appear among the route's stops, so
                    // only directions that have stops are parsed or requested.
                    ArrayList<String> goBackDirections = new ArrayList<>();
                    Iterator stopIterator = routeStops.iterator();
                    while (stopIterator.hasNext()) {
                        StopInfo routeStop = (StopInfo) stopIterator.next();
                        if (routeStop.sequenceNo < minStopOrder && routeStop.goBack.equals("1")) {
                            minStopOrder = routeStop.sequenceNo;
                        }
                        if (routeStop.goBack.equals("0") && !goBackDirections.contains("0")) {
                            goBackDirections.add("0");
                        }
                        if (routeStop.goBack.equals("1") && !goBackDirections.contains("1")) {
                            goBackDirections.add("1");
                        }
                    }
                    // Only non-null responses are cached. A null response ends the whole call with
                    // false, even when earlier route ids succeeded.
                    String response = ResponseCache.get(cacheUrl);
                    if (response == null) {
                        response = fetchWithRetry(requestUrl, throttleKey, httpMethod, requestTimeout, connectTimeout);
                        if (response != null) {
                            ResponseCache.put(cacheUrl, response);
                        }
                    }
                    if (response == null) {
                        return false;
                    }
                    if (debug) {
                        System.out.println(response);
                    }
                    // Cities 14 and 15 use a different endpoint whose response is parsed separately
                    if (cityCode.equals("14") || cityCode.equals("15")) {
                        if (parseEstimateResponse(routeStops, currentRouteId, response, busLocations)) {
                            allLastBus = false;
                            receivedData = true;
                            break;
                        }
                        continue;
                    }
                    boolean cleared = false;
                    boolean inserted = false;
                    for (String currentDirection : goBackDirections) {
                        Matcher matcher = ((Pattern) directionPatterns.get(currentDirection)).matcher(response);
                        // Ids already matched in this direction are passed to the lookup, so a
                        // stop name listed twice can resolve to two different stops.
                        HashSet assignedStopIds = new HashSet();
                        boolean seenImmediate = false;
                        while (matcher.find()) {
                            String stopName = matcher.group(1);
                            String estimateText = matcher.group(2);
                            int secCount1;
                            // Negative values are status codes and non-negative values are
                            // seconds; -3 is the value the last-bus check looks for.
                            if (estimateText.contains("未發車")) {
                                secCount1 = -1;
                            } else if (estimateText.contains("不停")) {
                                secCount1 = -2;
                            } else if (estimateText.contains("末班")) {
                                secCount1 = -3;
                            } else if (estimateText.contains("未營運")) {
                                secCount1 = -4;
                            } else if (estimateText.contains("將到站")) {
                                // The first row in a run of adjacent imminent rows gets 29 and
                                // later rows get 60. For example, three such rows in a row give
                                // 29, 60, 60. Any other row ends the run.
                                secCount1 = seenImmediate ? 60 : 29;
                                seenImmediate = true;
                            } else if (estimateText.contains("進站中")) {
                                secCount1 = 15;
                            } else {
                                Matcher minuteMatcher = minutesPattern.matcher(estimateText);
                                // "12分" gives 720 seconds; text with no minute count falls back to
                                // -1.
                                secCount1 = minuteMatcher.find() ? Integer.parseInt(minuteMatcher.group(1)) * 60 : -1;
                            }
                            if (!estimateText.contains("將到站")) {
                                seenImmediate = false;
                            }
                            String stopId = findUnusedStopId(routeStops, currentDirection, stopName, assignedStopIds);
                            if (stopId == null) {
                                continue;
                            }
                            assignedStopIds.add(stopId);
                            String plateText = "";
                            // Only city 13 reads plates. Each <font> body becomes one plate with
                            // inner tags removed, and plates are joined by newlines. The first
                            // plate is prefixed with "@@" when the text contains "bus1". A parse
                            // error keeps whatever was built so far.
                            if (cityCode.equals("13")) {
                                try {
                                    if (estimateText.contains("<img") && estimateText.contains("bus")) {
                                        Matcher plateMatcher = fontPattern.matcher(estimateText);
                                        while (plateMatcher.find()) {
                                            String plate = plateMatcher.group(1).replaceAll("<.*?>.*?<\\/.*?>", "");
                                            if (estimateText.contains("bus1") && plateText.isEmpty()) {
                                                plate = "@@" + plate;
                                            }
                                            if (!plateText.isEmpty()) {
                                                plateText = plateText + "\n";
                                            }
                                            plateText = plateText + plate;
                                        }
                                    }
                                } catch (Exception e) {
                                }
                            }
                            // Old estimates are cleared just before the first insert, so a
                            // response with no matching rows leaves the previous estimates in
                            // place.
                            if (!cleared) {
                                EstimateTimeInfo.clear(currentRouteId);
                                cleared = true;
                            }
                            EstimateTimeInfo.insertLondonEstimateTime(currentRouteId, stopId, plateText, "", "", secCount1, null);
                            // allLastBus stays true only if nothing was inserted or every inserted
                            // entry was -3.
                            if (secCount1 != -3) {
                                allLastBus = false;
                            }
                            inserted = true;
                            receivedData = true;
                        }
                    }
                    if (inserted) {
                        break;
                    }
                }
            } catch (Exception e) {
                success = false;
            }
            if (busLocations == null) {
                markStatus(currentRouteId);
            }
        }
        if (allLastBus) {
            System.err.println("ALl Last Bus ");
        }
        if (receivedData && !allLastBus) {
            return success;
        }
        return false;
    }

    /**
     * Reads the JSON feed for each direction. With busLocations null it stores estimates;
     * otherwise it only appends bus positions and returns after the first route id.
     */
    public boolean fetchEstimatesAndLocations(String routeId, String throttleKey, HashMap estimateMap, Object lock, ArrayList busLocations, HashMap estimateCache) {
        if (busLocations == null) {
            this.estimateMap = estimateMap;
            this.lock = lock;
        }
        if (estimateCache != null && estimateCache.size() > 1 && updateEstimatePlates(routeId.substring(0, 3), estimateCache, estimateMap, lock, false)) {
            return true;
        }
        String[] routeIds = routeId.split("@");
        boolean success = true;
        for (String currentRouteId : routeIds) {
            try {
                String cityPrefix = currentRouteId.substring(0, 3);
                String url;
                int requestTimeout;
                int connectTimeout;
                // The city endpoint comes from the route id prefix; any other prefix makes the
                // call return false at once.
                if (currentRouteId.startsWith("ntp")) {
                    url = buildHttpUrl(findCachedId("ntp", "1") + "yy*ntpcebusyy*Jsyy*RouteInfo?rid=" + ApiParams.routeIdPrefix() + currentRouteId.substring(3));
                    requestTimeout = readIntField1("ntp", "1");
                    connectTimeout = readIntField2("ntp", "1");
                } else if (currentRouteId.startsWith("kee")) {
                    url = buildHttpUrl(findCachedId("kee", "1") + "zz*klebusyy*dmapzz*Jsyy*RouteInfo?rid=" + ApiParams.routeIdPrefix() + currentRouteId.substring(3));
                    requestTimeout = readIntField1("kee", "1");
                    connectTimeout = readIntField2("kee", "1");
                } else if (currentRouteId.startsWith("tpe")) {
                    url = buildHttpUrl(findCachedId("tpe", "1") + "yy*newmapzz*Jsyy*RouteInfo?rid=" + ApiParams.routeIdPrefix() + currentRouteId.substring(3));
                    requestTimeout = readIntField1("tpe", "1");
                    connectTimeout = readIntField2("tpe", "1");
                } else {
                    url = "";
                    requestTimeout = 0;
                    connectTimeout = 0;
                }
                if (url.isEmpty()) {
                    return false;
                }
                ArrayList stops = ReadStopInfo.getStopInfoByRouteId(currentRouteId);
                int minStopOrder = 99999;
                // These count the stops per direction and are compared with the number of Etas
                // entries below.
                int secCount0 = 0;
                int secCount1 = 0;
                ArrayList<String> goBackDirections = new ArrayList<>();
                Iterator stopIterator = stops.iterator();
                while (stopIterator.hasNext()) {
                    StopInfo stop = (StopInfo) stopIterator.next();
                    if (stop.sequenceNo < minStopOrder && stop.goBack.equals("1")) {
                        minStopOrder = stop.sequenceNo;
                    }
                    if (stop.goBack.equals("0") && !goBackDirections.contains("0")) {
                        goBackDirections.add("0");
                    }
                    if (stop.goBack.equals("1") && !goBackDirections.contains("1")) {
                        goBackDirections.add("1");
                    }
                    if (stop.goBack.equals("0")) {
                        secCount0++;
                    }
                    if (stop.goBack.equals("1")) {
                        secCount1++;
                    }
                }
                ArrayList<String> data = new ArrayList<>();
                // Every direction is downloaded before anything is parsed, so a failed download
                // returns false before stored estimates are cleared. The cache key leaves out the
                // "&_=" timestamp, and the throttle key gets the direction appended.
                for (String goBack : goBackDirections) {
                    String sectionUrl = url + "&sec=" + goBack;
                    Date currentDate = new Date();
                    long time = currentDate.getTime();
                    String response = ResponseCache.get(sectionUrl);
                    if (response == null) {
                        ActivityLogger.recordRequest(cityPrefix + "1");
                        String dataUrl = sectionUrl + "&_=" + time;
                        response = downloadWithTimeouts(dataUrl, throttleKey + goBack, "GET", requestTimeout, connectTimeout);
                        if (response != null) {
                            ResponseCache.put(sectionUrl, response);
                        }
                    }
                    if (response == null) {
                        return false;
                    }
                    data.add(response);
                }
                boolean cacheCleared = false;
                int dataIndex = 0;
                for (String goBack : goBackDirections) {
                    // data holds one response per direction in goBackDirections order, so
                    // dataIndex walks both lists together.
                    int index = dataIndex + 1;
                    JSONObject json = new JSONObject(data.get(dataIndex));
                    if (debug) {
                        System.out.println(json);
                    }
                    JSONArray jsonArray = new JSONArray();
                    HashMap<Integer, String> busMap = new HashMap<>();
                    // A missing "Buses" array leaves the plate map empty, but a missing "Etas"
                    // array throws and fails this route id.
                    try {
                        jsonArray = json.getJSONArray("Buses");
                    } catch (Exception e) {
                    }
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String busNumber = jsonArray.getJSONObject(i).getString("bn");
                        int busId = jsonArray.getJSONObject(i).getInt("idx");
                        String helpStatus;
                        try {
                            helpStatus = jsonArray.getJSONObject(i).getString("fl");
                        } catch (Exception e) {
                            helpStatus = "";
                        }
                        // An "fl" value of "l" marks the plate with "@@", the same marker that
                        // city 13 plates use; a missing "fl" counts as "".
                        if (helpStatus.equals("l")) {
                            busNumber = "@@" + busNumber;
                        }
                        busMap.put(busId, busNumber);
                    }
                    JSONArray etaArray = json.getJSONArray("Etas");
                    HashMap stopNameMap = null;
                    // When the feed's entry count differs from the stop count for that direction,
                    // stops are resolved by name map instead of by sequence.
                    if (goBack.equals("0") && etaArray.length() != secCount0) {
                        stopNameMap = buildStopNameMap(currentRouteId, goBack);
                    }
                    if (goBack.equals("1") && etaArray.length() != secCount1) {
                        stopNameMap = buildStopNameMap(currentRouteId, goBack);
                    }
                    int soonCount = 0;
                    for (int i = 0; i < etaArray.length(); i++) {
                        JSONObject etaObj = etaArray.getJSONObject(i);
                        int sequence = etaObj.getInt("idx");
                        int eta = etaObj.getInt("eta");
                        boolean isImminent = eta == 1;
                        // Map eta codes to the same status values used for the HTML estimates
                        int minutes;
                        // Codes 255 to 251 map to -1, -3, -2, -4 and -5, and 242 to 250 map to
                        // -99. 1 means imminent, and any other value is minutes, so 7 gives 420.
                        if (eta == 255) {
                            minutes = -1;
                        } else if (eta == 254) {
                            minutes = -3;
                        } else if (eta == 253) {
                            minutes = -2;
                        } else if (eta == 252) {
                            minutes = -4;
                        } else if (eta == 251) {
                            minutes = -5;
                        } else if (eta >= 242) {
                            minutes = -99;
                        } else if (isImminent) {
                            minutes = soonCount > 0 ? 60 : 29;
                            soonCount = 1;
                        } else {
                            minutes = eta * 60;
                        }
                        if (!isImminent) {
                            soonCount = 0;
                        }
                        // Plates are keyed by the raw idx, so this lookup must happen before the
                        // offset is applied.
                        String plate = busMap.get(sequence);
                        // Direction "1" indexes are shifted to that direction's first sequence
                        // number and direction "0" indexes are made 1-based. If return stops start
                        // at 20, idx 0 becomes 20; on the outbound side idx 0 becomes 1.
                        if (goBack.equals("1")) {
                            sequence += minStopOrder;
                        } else {
                            sequence++;
                        }
                        String stopId;
                        if (stopNameMap != null) {
                            stopId = (String) stopNameMap.get("" + sequence);
                        } else {
                            stopId = findStopIdBySequence(stops, goBack, sequence);
                        }
                        if (stopId == null) {
                            continue;
                        }
                        // In estimate mode every matched entry is stored. In location mode each
                        // non-empty plate, with "@@" removed, is placed at its stop's coordinates.
                        if (busLocations == null) {
                            if (!cacheCleared) {
                                EstimateTimeInfo.clear(currentRouteId);
                                cacheCleared = true;
                            }
                            EstimateTimeInfo.insertLondonEstimateTime(currentRouteId, stopId, plate, "", "", minutes, null);
                        } else if (plate != null) {
                            try {
                                if (!plate.isEmpty()) {
                                    String plateNumber = plate.replace("@@", "");
                                    StopInfo stopInfo = findStopByPrefix(stops, goBack, stopId);
                                    if (stopInfo != null) {
                                        busLocations.add(new BusLocationInfo(plateNumber, stopInfo.lat().doubleValue(), stopInfo.log().doubleValue(), Integer.parseInt(goBack), "0", "0"));
                                    }
                                }
                            } catch (Exception e) {
                            }
                        }
                    }
                    dataIndex = index;
                }
                // Location mode returns after the first route id and never reaches markStatus.
                if (busLocations != null) {
                    return true;
                }
            } catch (Exception e2) {
                success = false;
            }
            // Reached after both success and failure of this route id.
            markStatus(currentRouteId);
        }
        // True unless some route id threw, even if no estimate was stored.
        return success;
    }
}
