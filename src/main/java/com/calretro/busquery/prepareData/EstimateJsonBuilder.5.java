package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.ActivityLogger;
import com.calretro.busquery.util.GPSDistance;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds bus estimate, fare, schedule and station data from downloaded text and JSON. Most methods
 * swallow errors and return whatever they collected before the failure.
 */
public class EstimateJsonBuilder {
    public static final String byteOrderMark = "\ufeff";
    public static boolean debug;
    public String lastError = "";
    public HashMap estimateMap = new HashMap();
    public Object lock = new Object();
    static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");
    static HashMap cache2 = new HashMap();
    public boolean busy = false;

    /**
     * The three-character prefix is stripped from ids. For example, route "tch123" becomes 123,
     * and stop "tch456_0" becomes 456. These values go into the JSON unquoted, so they must be
     * numeric.
     */
    public HashMap fetchFares(String routeId, String startId, String endId, String lang) {
        HashMap result = new HashMap();
        try {
            String xno = routeId.substring(3);
            String purl = findCachedId("tch", "5") + StringDecoder.decode("ENywyd*vcimdspybyk*aglrxafpqhpqblg");
            String url = buildHttpUrl(purl);
            String st = startId.split("_")[0];
            String et = endId.split("_")[0];
            st = st.substring(3);
            et = et.substring(3);
            String post = "{\"operationName\":\"QUERY_FARES\",\"variables\":{\"routeId\":" + xno + ",\"fromStopId\":" + st + ",\"toStopId\":" + et + "},\"query\":\"query QUERY_FARES($routeId: Int!, $fromStopId: Int, $toStopId: Int) {  fares(xno: $routeId, fromStopId: $fromStopId, toStopId: $toStopId) { edges { node { id goBack fromStopId toStopId full eFull reduced eReduced priority ePriority boardingEFull  boardingEReduce  boardingEPriority   }  } }}\"}";
            int connectTimeout = getConnectTimeout("tch", "5");
            int readTimeout = getReadTimeout("tch", "5");
            // When this reports true, an empty map is returned without a request.
            if (refreshIfExpired("tchfare", null, null, null)) {
                return result;
            }
            String text = fetch(url, "", "POST", connectTimeout, readTimeout, 1, post, true, "application/json");
            // A failed download returns null, while a parse error or a missing first edge returns
            // an empty map.
            if (text == null) {
                if (debug) {
                    System.err.println("download fail: " + url);
                }
                return null;
            }
            JSONObject root = new JSONObject(text);
            JSONObject data = root.getJSONObject("data");
            JSONObject faresObj = data.getJSONObject("fares");
            JSONArray edges = faresObj.getJSONArray("edges");
            // Only the first fare edge is read.
            JSONObject node = edges.getJSONObject(0);
            JSONObject nodeObj = node.getJSONObject("node");
            int full = nodeObj.getInt("full");
            int eFull = nodeObj.getInt("eFull");
            int reduced = nodeObj.getInt("reduced");
            int eReduced = nodeObj.getInt("eReduced");
            int priority = nodeObj.getInt("priority");
            int ePriority = nodeObj.getInt("ePriority");
            ArrayList list = new ArrayList();
            // Each entry has the form "000<label>_<fare>_0_@". English labels are used when lang
            // contains "en" in any case.
            if (lang.toLowerCase().contains("en")) {
                list.add("000Cash Full_" + full + "_0_@");
                list.add("000Cash Reduced_" + reduced + "_0_@");
                list.add("000Cash Priority_" + priority + "_0_@");
                list.add("000Card Full_" + eFull + "_0_@");
                list.add("000Card Reduced_" + eReduced + "_0_@");
                list.add("000Card Priority_" + ePriority + "_0_@");
            } else {
                list.add("000\u6295\u73fe\u5168\u7968_" + full + "_0_@");
                list.add("000\u6295\u73fe\u534a\u7968_" + reduced + "_0_@");
                list.add("000\u6295\u73fe\u512a\u5f85\u7968_" + priority + "_0_@");
                list.add("000\u5237\u96fb\u5b50\u7968\u8b49\u5168\u7968_" + eFull + "_0_@");
                list.add("000\u5237\u96fb\u5b50\u7968\u8b49\u534a\u7968_" + eReduced + "_0_@");
                list.add("000\u5237\u96fb\u5b50\u7968\u8b49\u512a\u5f85\u7968_" + ePriority + "_0_@");
            }
            result.put(endId, list);
        } catch (Exception e) {
            // on a parse or download error the map collected so far is returned
        }
        return result;
    }

    /**
     * Routes are separated by "@". A route that fails inside the loop is skipped, but a null
     * return for one route ends the whole call and drops the results of earlier routes. With
     * loaderOnly set, the result maps stop ids to sets of names, and the estimate tables are not
     * filled.
     */
    public HashMap loadRouteEstimates(String routeIdList, String hashPrefix, HashMap plateMap, Object lockObj, boolean loaderOnly) {
        // The caller's map and lock replace this object's own for later use.
        this.estimateMap = plateMap;
        this.lock = lockObj;
        String[] routes = routeIdList.split("@");
        HashMap result = new HashMap();
        for (String routeId : routes) {
            try {
                HashMap map = new HashMap();
                String routeName = ReadBusInfoDB.getRouteInfo(routeId).getNameSrc();
                int connectTimeout = getConnectTimeout("tpe", "11");
                String hashStr;
                // Only "tpe" and "ntp" routes get a request URL. For any other route the hash is
                // empty, and the method returns null below.
                if (routeId.startsWith("tpe") || routeId.startsWith("ntp")) {
                    // The two-character suffix checked here is dropped before the name goes into
                    // the query.
                    if (routeName.endsWith("\u8df3\u86d9")) {
                        routeName = routeName.substring(0, routeName.length() - 2);
                    }
                    String query = URLEncoder.encode(routeName);
                    query = query.replace(" ", "%20");
                    String turl = findCachedId("tpe", "11") + "zz*Aspxzz*dybuszz*dybusRoute.aspx?route=" + ApiParams.routePrefix() + query + "&lang=cht";
                    hashStr = buildHttpUrl(turl);
                } else {
                    hashStr = "";
                }
                ActivityLogger.record(routeId.substring(0, 3) + "11");
                String hash = hashStr;
                if (hash.isEmpty()) {
                    return null;
                }
                ArrayList<StopInfo> all = ReadStopInfo.getStopInfoByRouteId(routeId);
                ArrayList<String> goBackList = new ArrayList<>();
                int minOrderNo = 99999;
                for (StopInfo s : all) {
                    if (s.sequenceNo < minOrderNo && s.goBack.equals("1")) {
                        minOrderNo = s.sequenceNo;
                    }
                    // Each direction that appears in the stop list is added once, in the order it
                    // is first seen. Each entry costs one download below.
                    if (s.goBack.equals("0") && !goBackList.contains("0")) {
                        goBackList.add("0");
                    }
                    if (!s.goBack.equals("1") || goBackList.contains("1")) continue;
                    goBackList.add("1");
                }
                ArrayList<String> responses = new ArrayList<>();
                boolean success = true;
                for (String gb : goBackList) {
                    // The cache key leaves out the "ts" parameter, so the same route and direction
                    // share one cached response.
                    String cacheKey = hash + "&goback=" + gb;
                    String cache = ResponseCache.get(cacheKey);
                    if (cache == null) {
                        // A random value from 0 to 99999998 is added only to the request URL, so
                        // each download asks for a fresh copy.
                        int id = (int) (Math.random() * 9.9999999E7);
                        cache = downloadText(cacheKey + "&ts=" + id, hashPrefix + gb, "GET", connectTimeout);
                        if (cache != null) {
                            ResponseCache.put(cacheKey, cache);
                        }
                    }
                    if (cache != null) {
                        responses.add(cache);
                        continue;
                    }
                    success = false;
                    break;
                }
                if (!success) {
                    return null;
                }
                int index = 0;
                int clearOldData = 0;
                for (String gb : goBackList) {
                    int id = index++;
                    String text = responses.get(id);
                    // stop names come before "@_|", bus entries after it
                    String[] lines = text.split("@_\\|");
                    if (debug) {
                        System.out.println(responses.get(id));
                    }
                    HashMap seq2Name = new HashMap();
                    try {
                        // Each stop entry is "name,sep,seq,direction". Entries with fewer than
                        // four fields, or for the other direction, are ignored. A "l" separator
                        // marks the name with a "@@" prefix.
                        String[] elements = lines[0].split("\\|");
                        for (String str : elements) {
                            String[] details = str.split(",");
                            if (details.length < 4) continue;
                            String name = details[0];
                            String sep = details[1];
                            int no = Integer.parseInt(details[2]);
                            String sgb = details[3];
                            if (sgb.equals(gb)) {
                                if (sep.equals("l")) {
                                    name = "@@" + name;
                                }
                                seq2Name.put(no, name);
                            }
                        }
                    } catch (Exception ex) {
                        // keep the names read so far
                    }
                    String[] elements = lines[1].split("\\|");
                    HashSet hashSet = new HashSet();
                    int busSeq = 0;
                    for (String string : elements) {
                        String plate;
                        int min;
                        try {
                            String[] parts = string.split("_,");
                            // Short entries still advance busSeq, so positions keep matching the
                            // sequence numbers in seq2Name. Entries that fail to parse do not
                            // advance it.
                            if (parts.length < 3) {
                                ++busSeq;
                                continue;
                            }
                            plate = parts[0].split("_")[0];
                            min = Integer.parseInt(parts[2].split("_")[0]);
                        } catch (Exception ex) {
                            continue;
                        }
                        int id2 = busSeq++;
                        try {
                            String name = (String) seq2Name.get(id2);
                            if (name == null) {
                                name = "";
                            }
                            // hashSet is fresh for each direction, so a stop id is given to at
                            // most one bus within a direction.
                            String stopId = this.findUnusedStopId(all, gb, plate, hashSet);
                            if (stopId == null) continue;
                            hashSet.add(stopId);
                            if (loaderOnly) {
                                if (!name.isEmpty()) {
                                    String plateName = name.replace("@@", "");
                                    HashSet plates = (HashSet) result.get(stopId);
                                    if (plates == null) {
                                        plates = new HashSet();
                                        result.put(stopId, plates);
                                    }
                                    plates.add(plateName);
                                }
                                continue;
                            }
                            // Old estimates are cleared only once the first usable entry arrives.
                            // A response with no usable entries leaves the previous data in place.
                            if (clearOldData == 0) {
                                EstimateTimeInfo.clear(routeId);
                                clearOldData = 1;
                            }
                            if (name != null && !name.isEmpty()) {
                                map.put(stopId, name);
                            }
                            try {
                                EstimateTimeInfo.insertLondonEstimateTime(routeId, stopId, name, "", "", min, null);
                            } catch (Exception ex) {
                                // skip this estimate
                            }
                        } catch (Exception ex) {
                            // skip this bus entry
                        }
                    }
                }
                // This also runs in loaderOnly mode, where map stays empty.
                EstimateTimeInfo.clearEstimatePlateNum(routeId);
                EstimateTimeInfo.setEstimatePlateNum(routeId, map);
            } catch (Exception ex) {
                // a failing route is skipped
            }
            // markStatus runs even when the route threw, but not when the method returned null.
            if (!loaderOnly) {
                this.markStatus(routeId);
            }
        }
        return result;
    }

    /**
     * Maps each position in concacheStops to the first stop in direction dir with the same name
     * whose sequence number is not yet taken. A name that repeats along the route therefore maps
     * to successive stops. Unmatched positions get no key.
     */
    public HashMap collectStopIndexes(ArrayList allStops, String dir, ArrayList concacheStops) {
        HashMap order2StopId = new HashMap();
        try {
            HashSet uniqIds = new HashSet();
            int i = 0;
            while (i < concacheStops.size()) {
                for (StopInfo stop : (ArrayList<StopInfo>) allStops) {
                    if (!stop.goBack.equals(dir) || uniqIds.contains(stop.sequenceNo) || !stop.nameSrc().equals(concacheStops.get(i))) continue;
                    order2StopId.put(i, stop.stopId);
                    uniqIds.add(stop.sequenceNo);
                    break;
                }
                ++i;
            }
        }
        catch (Exception e) {
            // return the indexes matched so far
        }
        return order2StopId;
    }

    /**
     * Each entry must split on "_," into exactly five fields, with longitude in field 2 and
     * latitude in field 3. The result is keyed by the nearest stop id in the direction, so when
     * two entries share a nearest stop, the later name wins.
     */
    public HashMap mapStopsByDistance(ArrayList allStops, String[] concacheStops, String dir) {
        HashMap order2StopId = new HashMap();
        try {
            int i = 0;
            while (i < concacheStops.length) {
                String[] details = concacheStops[i].split("_,");
                if (details == null || details.length != 5) {
                    ++i;
                    continue;
                }
                String name = details[0];
                double lat = Double.parseDouble(details[3]);
                double log = Double.parseDouble(details[2]);
                double minDist = 999999999999.0;
                String minStopId = null;
                for (StopInfo stop : (ArrayList<StopInfo>) allStops) {
                    if (!stop.goBack.equals(dir)) continue;
                    Double dist = GPSDistance.GetDistance(lat, log, stop.lat(), stop.log());
                    if (dist < minDist) {
                        minDist = dist;
                        minStopId = stop.stopId;
                    }
                }
                if (minStopId != null) {
                    order2StopId.put(minStopId, name);
                }
                ++i;
            }
        }
        catch (Exception e) {
            // return the stops matched so far
        }
        return order2StopId;
    }

    /**
     * One request is made for each distinct stationId in plate_body, in hash-set order. A failed
     * download skips that station. Any parse error returns null for the whole call.
     */
    public JSONArray fetchStationRoutes(String url, String[] stopIds, String plate_body, int interval, int connectTimeout, int readTimeout) {
        try {
            HashSet<String> stopIds2 = new HashSet<String>();
            JSONArray plate_array = new JSONArray(plate_body);
            int i = 0;
            while (i < plate_array.length()) {
                JSONObject juser = plate_array.getJSONObject(i);
                String stopId = juser.get("stationId").toString();
                stopIds2.add(stopId);
                ++i;
            }
            JSONArray jsonArrayAll = new JSONArray();
            for (String stopId2 : stopIds2) {
                String post = "{\"query\":\"\\n\\t\\t{\\n\\t\\t\\tstation(id: " + stopId2 + ", lang: \\\"zh\\\") {\\n\\t\\t\\t\\tid\\n\\t\\t\\t\\tlat\\n\\t\\t\\t\\tlon\\n\\t\\t\\t\\tname\\n\\t\\t\\t\\troutes {\\n\\t\\t\\t\\t\\tedges {\\n\\t\\t\\t\\t\\t\\tnode {\\n\\t\\t\\t\\t\\t\\t\\tid\\n\\t\\t\\t\\t\\t\\t\\tname\\n\\t\\t\\t\\t\\t\\t\\tdescription\\n\\t\\t\\t\\t\\t\\t\\tdeparture\\n\\t\\t\\t\\t\\t\\t\\tdestination\\n\\t\\t\\t\\t\\t\\t\\testimateTimes {\\n\\t\\t\\t\\t\\t\\t\\t\\tedges {\\n\\t\\t\\t\\t\\t\\t\\t\\t\\tnode {\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t\\tid\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t\\tsid\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t\\tgoBack\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t\\torderNo\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t\\txno\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t\\tcomeTime\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t\\tcomeBusId\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t\\tisSuspended\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t\\tisOperationDay\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t\\tclogType\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t\\tetas {\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t\\t\\tetaTime\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t\\t\\tbusId\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t\\t\\tcountdownTime\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t\\t\\tisLast\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t\\t}\\n\\t\\t\\t\\t\\t\\t\\t\\t\\t}\\n\\t\\t\\t\\t\\t\\t\\t\\t}\\n\\t\\t\\t\\t\\t\\t\\t}\\n\\t\\t\\t\\t\\t\\t}\\n\\t\\t\\t\\t\\t}\\n\\t\\t\\t\\t}\\n\\t\\t\\t}\\n\\t\\t}\\n\\n\\t\\t\"}";
                if (debug) {
                    System.out.println(post);
                }
                ReadBusInfoDB.log(post);
                ActivityLogger.record("samebatchtch7");
                String text = this.fetch(url, "", "POST", interval, connectTimeout, readTimeout, post, true, "application/json");
                if (text == null) {
                    if (debug) {
                        System.err.println("download fail: " + url);
                    }
                    continue;
                }
                JSONObject root = new JSONObject(text);
                if (debug) {
                    System.out.println(root);
                }
                JSONObject data = root.getJSONObject("data");
                JSONObject station = data.getJSONObject("station");
                JSONObject routes = station.getJSONObject("routes");
                JSONArray edges = routes.getJSONArray("edges");
                for (int i2 = 0; i2 < edges.length(); ++i2) {
                    JSONObject jsonObjectRoute = edges.getJSONObject(i2);
                    JSONObject node = jsonObjectRoute.getJSONObject("node");
                    JSONObject estimateTimes = node.getJSONObject("estimateTimes");
                    JSONArray estimateTimesEdges = estimateTimes.getJSONArray("edges");
                    for (int i3 = 0; i3 < estimateTimesEdges.length(); ++i3) {
                        JSONObject jsonObjectEstimateTimesEdge = estimateTimesEdges.getJSONObject(i3);
                        jsonArrayAll.put(jsonObjectEstimateTimesEdge);
                    }
                }
            }
            return jsonArrayAll;
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * prefix is taken from the first three characters of routeIds. schedule1 maps a direction to
     * the time of a stop flagged s=1, and the last such stop wins. schedule2 maps a direction to
     * keys like "tpe" + "123" + "_0" = "tpe123_0".
     */
    public void downloadRouteSchedule(String routeIds, HashMap schedule1, HashMap schedule2) {
        try {
            if (EstimateJsonBuilder.debug) {
                System.out.println("Download route schedule...ser");
            }
            ReadBusInfoDB.log("Download route schedule...ser");
            String[] segs = routeIds.split(",");
            String prefix = routeIds.substring(0, 3);
            JSONArray array = ScheduleClient.fetchSchedules(segs, null, null, null, null, null);
            int i = 0;
            while (i < array.length()) {
                JSONObject object = array.getJSONObject(i);
                String dir = object.get("d").toString();
                JSONArray stops = object.getJSONArray("s");
                int j = 0;
                while (j < stops.length()) {
                    JSONObject stop = stops.getJSONObject(j);
                    String time = stop.getString("t");
                    String stopid = stop.getString("i");
                    if (stop.getInt("s") == 1) {
                        schedule1.put(dir, time);
                    }
                    HashMap map = (HashMap) schedule2.get(dir);
                    if (map == null) {
                        HashMap newMap = new HashMap();
                        newMap.put(prefix + stopid + "_" + dir, time);
                        schedule2.put(dir, newMap);
                    } else {
                        map.put(prefix + stopid + "_" + dir, time);
                    }
                    ++j;
                }
                ++i;
            }
        }
        catch (Exception e) {
            // keep what was filled in so far
        }
    }

    /**
     * Each parsed key replaces any earlier value for that header. Once the connection is open,
     * setting a header throws, and that is caught here, so no headers are set from that point.
     */
    public void applyRequestHeaders(HttpURLConnection conn, String str_header) {
        try {
            HashMap map = this.parseKeyValues(str_header);
            for (String key : (Set<String>) map.keySet()) {
                conn.setRequestProperty(key, (String) map.get(key));
            }
        }
        catch (Exception e) {
            // headers that could not be parsed are not set
        }
    }

}
