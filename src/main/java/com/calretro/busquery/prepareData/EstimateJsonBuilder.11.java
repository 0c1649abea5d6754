package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class EstimateJsonBuilder {
    public static final String byteOrderMark = "\ufeff";
    static HashMap cache2 = new HashMap();
    public static boolean debug = false;
    public HashMap estimateMap = new HashMap();
    public Object lock = new Object();
    static Pattern routeRowPattern = Pattern.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");
    static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");

    public static boolean suspendedFlag = true;
    public boolean busy = false;
    public String lastError = "";

    /**
     * routeId may join several route keys with "@". In each key the first three characters are the
     * source prefix and the rest is the route number. With busLocationInfoList set, bus positions
     * are collected instead of estimates. With updateAllFlag set, estimates are not saved, but
     * caches and plate numbers are still replaced.
     */
    public boolean fetchTchStops(String routeId, String routeName, HashMap estimateMap, Object lockObject, boolean isTop, boolean updateAllFlag, ArrayList busLocationInfoList, HashMap stopPlateMap) {
        JSONArray edges;
        ArrayList busStopInfoList;
        HashMap caches;
        ArrayList estimateEntryList;
        // The caller's map and lock are adopted only for a plain estimate update. markStatus below
        // runs only when both are non-null.
        if (!updateAllFlag && busLocationInfoList == null) {
            this.estimateMap = estimateMap;
            this.lock = lockObject;
        }

        if (debug) {
            System.out.println("TCH5 Process RouteID:" + routeId);
        }
        // Only a plate map with two or more entries is tried. If updateEstimatePlates reports
        // success, no request is sent; otherwise the route is fetched below.
        if (stopPlateMap != null && stopPlateMap.size() > 1 && updateEstimatePlates("tch", stopPlateMap, estimateMap, lockObject, isTop)) {
            return true;
        }
        ReadBusInfoDB.log("TCH5 Process Using Single Route:" + routeId);

        String[] routeList = routeId.split("@");
        boolean ok = true;
        for (String routeKey : routeList) {
            try {
                // A key shorter than three characters throws here. The outer catch sets ok to
                // false and the loop moves on to the next key.
                String routePrefix = routeKey.substring(0, 3);
                String routeNo = routeKey.substring(3);

                busStopInfoList = ReadStopInfo.getStopInfoByRouteId(routeKey);

                String url = findCachedId("tch", "5");
                url = buildHttpUrl(url + ApiUrlBuilder.decode("ENypyc*wclmbsvybyq*lgkrxakpuhnqtll"));

                // routeNo is spliced in unquoted because the query declares routeId as Int!. It
                // must be digits for the body to be valid JSON.
                String data = "{\"operationName\":\"Route\",\"variables\":{\"routeId\":" + routeNo + ",\"lang\":\"zh\"},\"query\":\"query Route($routeId: Int!, $lang: String!) {   route(xno: $routeId, lang: $lang) {     id     name   estimateStops {       ...estimateStopsInfo  }   busInfos {       ...busInfosInfo   }   }   }   fragment estimateStopsInfo on EstimateStopConnection {   edges {     node {       id       carId eta sid   carId comeCarId    stopName       comeTime       goBack       lat       lon       isOperationDay       isSuspended       isConstruction       isEvent       etas {   carId      eta    }   }   }  }  fragment busInfosInfo on RouteBusConnection {   edges {     goBack     node {       id       providerId       lat       lon       azimuth       carType       driverId       dataTime       busStatus    }    }  } \"}";
                if (debug) {
                    System.out.println(data);
                }

                int timeout = getConnectTimeout("tch", "5");
                int readTimeout = getReadTimeout("tch", "5");
                int readTimes;
                // A top request keeps the configured connect timeout and 3 read attempts.
                // Otherwise a non-zero override replaces the connect timeout, and the read
                // attempts come from configuration.
                if (!isTop) {
                    int t = getTimeoutOverride("tch", "5");
                    if (t != 0) {
                        timeout = t;
                    }
                    readTimes = getReadTimes("tch", "5");
                } else {
                    readTimes = 3;
                }
                com.calretro.busquery.util.ActivityLogger.log("tch5");
                String page = fetch(url, "", "POST", timeout, readTimeout, readTimes, data, true, "application/json");

                boolean downloaded;
                if (page == null) {
                    downloaded = false;
                    if (debug) {
                        System.err.println("download fail: " + url);
                    }
                } else {
                    downloaded = true;
                }

                // A failed download returns at once. Later keys in the "@" list are skipped, and
                // markStatus is not called for this key.
                if (!downloaded) return false;
                // A page that is not valid JSON throws here. That key then goes to the outer catch
                // with ok set to false.
                JSONObject obj = new JSONObject(page);
                if (debug) {
                    System.out.println(obj);
                }

                edges = null;
                String param = "estimateStops";
                // One response carries both stop estimates and buses. Location mode reads the bus
                // edges instead.
                if (busLocationInfoList != null) {
                    param = "busInfos";
                }
                // A missing level anywhere on the path leaves edges null, which is treated as
                // failure below.
                try {
                    edges = obj.getJSONObject("data").getJSONObject("route").getJSONObject(param).getJSONArray("edges");
                } catch (Exception ex) {
                }

                if (edges == null) return false;

                // Old estimates for the key are cleared only after a parsed response, so a failed
                // request leaves them in place.
                if (!updateAllFlag && busLocationInfoList == null) {
                    EstimateTimeInfo.clear(routeKey);
                }

                estimateEntryList = new ArrayList();
                // plate numbers keyed by stop
                HashMap estiStops = new HashMap();
                // estimate text keyed by stop
                caches = new HashMap();

                HashSet taocarIdSet = new HashSet();

                // rn keeps the response order of the nodes, starting at 1.
                int rn = 1;
                for (int i = 0; i < edges.length(); i++) {
                    JSONObject node = edges.getJSONObject(i).getJSONObject("node");
                    if (busLocationInfoList == null) {
                        String stopName = "";
                        try {
                            stopName = node.getString("stopName");
                        } catch (Exception ex) {
                        }
                        int goback = 0;
                        try {
                            // goBack is 1-based, so subtracting 1 gives direction 0 or 1. A
                            // missing goBack leaves 0, the same as goBack 1.
                            goback = node.getInt("goBack") - 1;
                        } catch (Exception ex) {
                        }
                        String sid = "";
                        try {
                            sid = node.get("sid").toString();
                        } catch (Exception ex) {
                        }
                        int newTime = -1;
                        // comeTime, comeCarId and carId sit outside any inner try. If one is
                        // absent, the outer catch abandons the whole route key and sets ok to
                        // false.
                        String sortTime = node.getString("comeTime");
                        String ct = node.get("comeCarId").toString();
                        String content2 = node.get("carId").toString();
                        String est = null;
                        try {
                            est = node.get("eta").toString();
                        } catch (Exception ex) {
                        }
                        String content = "";
                        try {
                            // A failure here leaves an empty detail string. Any plate recorded
                            // under routePrefix + sid is moved below.
                            content = buildRouteString(routePrefix + sid, estiStops, node, ct, sortTime, content2, est, "etas", "carId", "eta", false);
                        } catch (Exception ex) {
                        }

                        // eta is in minutes; -98 means only a come time is known
                        if (est != null && !est.equals("null") && !est.isEmpty()) {
                            try {
                                newTime = Integer.parseInt(est);
                            } catch (Exception ex) {
                            }
                            // Only positive minutes are converted to seconds, so "5" becomes 300.
                            // Zero and negative codes pass through unchanged.
                            if (newTime > 0) {
                                newTime *= 60;
                            }
                        } else {
                            // With no usable eta, a non-empty comeTime gives -98 and anything else
                            // gives -1. A parse failure above also leaves -1.
                            newTime = sortTime != null && !sortTime.isEmpty() ? -98 : -1;
                        }
                        if (content2 == null) {
                            content2 = "";
                        }

                        // For example, prefix "abc", sid "12" and direction 0 give "abc12_0". If
                        // that id is not in the route's stop list and a name is known, lookup by
                        // direction and name is tried, then by prefix, and finally the composed id
                        // is kept.
                        String busStopId = routePrefix + sid + "_" + goback;
                        if (!containsStop(busStopInfoList, busStopId) && !stopName.isEmpty()) {
                            busStopId = findStopIdByDirectionAndName(busStopInfoList, goback + "", stopName);
                            if (busStopId == null) {
                                busStopId = findStopIdByPrefix(busStopInfoList, goback + "", routePrefix + sid);
                                if (busStopId == null) {
                                    busStopId = routePrefix + sid + "_" + goback;
                                }
                            }
                        } else {
                            busStopId = routePrefix + sid + "_" + goback;
                        }
                        caches.put(busStopId, content);
                        // The plate entry is re-keyed to the resolved stop id, so estiStops and
                        // caches share the same keys.
                        String plateA2 = (String) estiStops.get(routePrefix + sid);
                        if (plateA2 != null) {
                            estiStops.put(busStopId, plateA2);
                            estiStops.remove(routePrefix + sid);
                        }

                        EstimateEntry entry = new EstimateEntry(busStopId, newTime, sortTime, content2, "", rn);
                        entry.detail = content;
                        estimateEntryList.add(entry);
                        rn++;
                    } else {
                        try {
                            String plate = node.getString("id");
                            double lat = node.getDouble("lat");
                            double lon = node.getDouble("lon");
                            // Direction comes from the edge, not the node, and is made 0-based. A
                            // bus missing any field is skipped alone.
                            int direction = Integer.parseInt(edges.getJSONObject(i).get("goBack").toString()) - 1;
                            String gps = "0";
                            String azi = node.get("azimuth").toString();

                            BusLocationInfo busLocation = new BusLocationInfo(plate, lat, lon, direction, gps, azi);
                            busLocationInfoList.add(busLocation);
                        } catch (Exception ex) {
                        }
                    }
                }
                // In location mode the method returns after the first route key.
                if (busLocationInfoList != null) {
                    return true;
                }
                // Bulk updates skip saving estimates, but still refresh the cache and plate
                // numbers.
                if (!updateAllFlag) {
                    saveEstimates(routeKey, estimateEntryList, false, false, true);
                }
                putCache(routeKey, caches);
                // Clearing first drops plates for stops no longer reported.
                EstimateTimeInfo.clearEstimatePlateNum(routeKey);
                EstimateTimeInfo.setEstimatePlateNum(routeKey, estiStops);

            } catch (Exception ex) {
                ex.printStackTrace();
                ok = false;
            }
            // This also runs after an exception for this key, but never after the early returns
            // above.
            if (!updateAllFlag && this.lock != null && this.estimateMap != null) {
                markStatus(routeKey);
            }
        }

        return ok;
    }
    /**
     * Same flow as fetchTchStops. Keys with prefix "ksn" use the ksn query and timeouts, and all
     * other keys use the tao ones. A non-null stopIdMap switches to collecting sid to id pairs
     * only.
     */
    public boolean fetchEstimateTimes(String routeId, String routeName, HashMap estimateMap, Object lockObject, boolean isTop, boolean updateAllFlag, ArrayList busLocationInfoList, HashMap stopIdMap, HashMap stopPlateMap) {
        JSONArray edges;
        ArrayList busStopInfoList;
        HashMap caches;
        ArrayList estimateEntryList;
        // The map and lock are adopted only when not in bulk, location or stop-id mode.
        if (!updateAllFlag && busLocationInfoList == null && stopIdMap == null) {
            this.estimateMap = estimateMap;
            this.lock = lockObject;
        }

        if (debug) {
            System.out.println("TAO6 Process RouteID:" + routeId);
        }
        // The prefix is taken from the whole routeId before it is split, outside the try. A
        // routeId shorter than three characters throws to the caller here. When the plate map has
        // more than one entry and updateEstimatePlates succeeds, no request is sent.
        if (stopPlateMap != null && stopPlateMap.size() > 1 && updateEstimatePlates(routeId.substring(0, 3), stopPlateMap, estimateMap, lockObject, isTop)) {
            return true;
        }


        String[] routeList = routeId.split("@");
        boolean ok = true;
        for (String routeKey : routeList) {
            try {

                // This is evaluated per key and only affects the -98 come-time case below.
                boolean needHandleTAO = DateDiff.needHandle(routeKey);

                String routePrefix = routeKey.substring(0, 3);
                String routeNo = routeKey.substring(3);


                busStopInfoList = ReadStopInfo.getStopInfoByRouteId(routeKey);

                String url = findCachedId("tao", "6");
                url = buildHttpUrl(url + ApiUrlBuilder.decode("ENykyp*vesbwugspyjyk*ygtrqanpghgqllq"));

                String data = "{\"operationName\":\"QUERY_ESTIMATE_TIMES\",\"variables\":{\"lang\":\"zh\",\"routeId\":" + routeNo + "},\"query\":\"query QUERY_ESTIMATE_TIMES($routeId: Int!, $lang: String!) {\\n  route(xno: $routeId, lang: $lang) {\\n    id\\n    departure\\n    destination\\n    buses {\\n      ...busesInEstimateTimeFragment\\n      __typename\\n    }\\n    estimateTimes {\\n      ...estimateTimesFragment\\n      __typename\\n    }\\n    __typename\\n  }\\n}\\n\\nfragment busesInEstimateTimeFragment on RouteBusConnection {\\n  edges {\\n    goBack node {\\n      id\\n  lat\\n lon\\n azimuth\\n    type\\n      __typename\\n    }\\n    __typename\\n  }\\n  __typename\\n}\\n\\nfragment estimateTimesFragment on EstimateTimeConnection {\\n  edges {\\n    node {\\n      id\\n  sid\\n    goBack\\n      comeTime\\n  isSuspended\\n      isConstruction\\n      isEvent\\n      isOperationDay\\n      etas {\\n        busId\\n        etaTime\\n  isLast\\n        __typename\\n      }\\n      __typename\\n    }\\n    __typename\\n  }\\n  __typename\\n}\\n\"}";


                // For "ksn" keys both the URL and the request body are replaced. Every other
                // prefix keeps the tao query.
                if (routePrefix.equals("ksn")) {
                    url = findCachedId("ksn", "5");
                    url = buildHttpUrl(url + ApiUrlBuilder.decode("ENyryi*riwbauxsqyeya*nglrhapprhkqglo"));

                    data = "{\"operationName\":\"QUERY_ESTIMATE_TIMES\",\"variables\":{\"lang\":\"zh\",\"routeId\":" + routeNo + "},\"query\":\"query QUERY_ESTIMATE_TIMES($routeId: Int!, $lang: String!) {\\n  route(xno: $routeId, lang: $lang) {\\n    departure\\n    destination\\n    estimateTimes {\\n      ...estimateTimesFragment\\n      __typename\\n    }\\n  buses {\\n      ...busesFragment\\n      __typename\\n    }\\n    __typename\\n  }\\n}\\n\\nfragment estimateTimesFragment on EstimateTimeConnection {\\n  edges {\\n    node {\\n      id\\n  sid\\n    goBack\\n      comeTime\\n      isSuspended\\n      clogType\\n      isOperationDay\\n      etas {\\n        busId\\n        etaTime\\n        isLast\\n        __typename\\n      }\\n      __typename\\n    }\\n    __typename\\n  }\\n  __typename\\n}\\n\\nfragment busesFragment on RouteBusConnection {\\n  edges {\\n    goBack\\n    node {\\n      id\\n      type\\n      lat\\n      lon\\n      type\\n      azimuth\\n      status\\n      capacity\\n      isCrowded\\n      __typename\\n    }\\n    __typename\\n  }\\n  __typename\\n}\\n\"}";
                }



                if (debug) {
                    System.out.println(data);
                }
                // The body is logged on every call, not only in debug mode.
                ReadBusInfoDB.log(data);

                int timeout;
                int readTimeout;
                int readTimes;
                if (routePrefix.equals("ksn")) {
                    com.calretro.busquery.util.ActivityLogger.log("ksn5");
                    timeout = getConnectTimeout("ksn", "5");
                    readTimeout = getReadTimeout("ksn", "5");
                    // A top request uses 4 read attempts. Other requests take the configured count
                    // and, if non-zero, the timeout override.
                    readTimes = 4;
                    if (!isTop) {
                        int t = getTimeoutOverride("ksn", "5");
                        if (t != 0) {
                            timeout = t;
                        }
                        readTimes = getReadTimes("ksn", "5");
                    }
                } else {
                    com.calretro.busquery.util.ActivityLogger.log("tao6");
                    timeout = getConnectTimeout("tao", "6");
                    readTimeout = getReadTimeout("tao", "6");
                    readTimes = 4;
                    if (!isTop) {
                        int t = getTimeoutOverride("tao", "6");
                        if (t != 0) {
                            timeout = t;
                        }
                        readTimes = getReadTimes("tao", "6");
                    }
                }
                com.calretro.busquery.util.ActivityLogger.log("tao6" + routePrefix);
                String page = fetch(url, "", "POST", timeout, readTimeout, readTimes, data, true, "application/json");
                boolean downloaded;
                if (page == null) {
                    downloaded = false;
                    if (debug) {
                        System.err.println("download fail: " + url);
                    }
                } else {
                    downloaded = true;
                }

                // A failed download returns at once. Later keys are skipped and markStatus is not
                // reached.
                if (!downloaded) return false;
                JSONObject obj = new JSONObject(page);
                if (debug) {
                    System.out.println(obj);
                }

                edges = null;
                String param = "estimateTimes";
                if (busLocationInfoList != null) {
                    param = "buses";
                }
                try {
                    edges = obj.getJSONObject("data").getJSONObject("route").getJSONObject(param).getJSONArray("edges");

                } catch (Exception ex) {
                }

                if (edges == null) return false;


                // Each sid is mapped to the node id. A node missing either field is skipped, and a
                // repeated sid keeps the last id.
                if (stopIdMap != null) {
                    for (int i = 0; i < edges.length(); i++) {
                        try {
                            JSONObject node = edges.getJSONObject(i).getJSONObject("node");
                            int goback = 0;
                            try {
                                goback = node.getInt("goBack");
                            } catch (Exception ex) {
                            }
                            String sid = "";
                            sid = node.get("sid").toString();
                            String id = node.get("id").toString();
                            stopIdMap.put(sid, id);
                        } catch (Exception ex) {
                        }
                    }
                    // In stop-id mode only the first route key is read, and no estimates, caches
                    // or plate numbers are touched.
                    return true;
                }

                if (!updateAllFlag && busLocationInfoList == null) {
                    EstimateTimeInfo.clear(routeKey);
                }
                estimateEntryList = new ArrayList();
                // estimate text keyed by stop
                caches = new HashMap();
                // plate numbers keyed by stop
                HashMap estiStops = new HashMap();

                HashSet taocarIdSet = new HashSet();
                int rn = 1;
                for (int i = 0; i < edges.length(); i++) {
                    JSONObject node = edges.getJSONObject(i).getJSONObject("node");
                    if (busLocationInfoList == null) {
                        int goback = 0;
                        try {
                            goback = node.getInt("goBack") - 1;
                        } catch (Exception ex) {
                        }
                        String sid = "";
                        try {
                            sid = node.get("sid").toString();
                        } catch (Exception ex) {
                        }
                        // comeTime is required: if it is absent, the outer catch abandons this
                        // route key.
                        String sortTime = node.getString("comeTime");
                        // -3: suspended, -4: not an operation day
                        int estimateTime;
                        try {
                            // A suspension maps to -3 only while suspendedFlag is set. Clearing
                            // sortTime keeps the -3 from being turned into -98 below.
                            if (node.getBoolean("isSuspended") && suspendedFlag) {
                                estimateTime = -3;
                                sortTime = "";
                            } else {
                                estimateTime = -1;
                            }
                            if (estimateTime == -1) {
                                try {
                                    boolean isOperationDay = node.getBoolean("isOperationDay");
                                    if (!isOperationDay) {
                                        estimateTime = -4;
                                    }
                                } catch (Exception ex) {
                                }
                            }
                        } catch (Exception ex) {
                            estimateTime = -1;
                        }
                        JSONArray etas;
                        String est = null;
                        String plate = "";
                        try {
                            // Only the first eta entry supplies the plate and the time.
                            etas = node.getJSONArray("etas");
                            if (etas.length() > 0) {
                                JSONObject etaObj = etas.getJSONObject(0);
                                plate = etaObj.getString("busId");
                                try {
                                    est = etaObj.get("etaTime").toString();
                                } catch (Exception ex) {
                                }
                            }
                        } catch (Exception ex) {
                        }
                        String plateNum = plate;
                        String content = "";
                        try {
                            content = buildRouteString(routePrefix + sid, estiStops, node, "", sortTime, plateNum, est, "etas", "busId", "etaTime", false);
                        } catch (Exception ex) {
                        }

                        // etaTime is in minutes; -98 means only a come time is known
                        int newTime = estimateTime;
                        // A parseable etaTime overrides the -3 and -4 status codes. A parse
                        // failure keeps estimateTime.
                        if (est != null && !est.equals("null") && !est.isEmpty()) {
                            try {
                                newTime = Integer.parseInt(est);
                            } catch (Exception ex) {
                            }
                            // Only positive minutes become seconds, so "7" becomes 420. Zero and
                            // negative codes are kept.
                            if (newTime > 0) {
                                newTime *= 60;
                            }
                        } else if (sortTime != null && !sortTime.isEmpty()) {
                            newTime = -98;
                        }
                        // For keys where DateDiff.needHandle is true, a come-time-only entry is
                        // reported as -1 instead of -98.
                        if (newTime == -98 && needHandleTAO) {
                            newTime = -1;
                        }


                        if (plateNum == null) {
                            plateNum = "";
                        }

                        String busStopId = routePrefix + sid + "_" + goback;
                        // ksn ids are resolved through the stop list by direction, then by prefix.
                        // If both fail, the composed id is used.
                        if (routePrefix.equals("ksn")) {
                            busStopId = findStopIdByDirectionAndName(busStopInfoList, goback + "", "");
                            if (busStopId == null) {
                                busStopId = findStopIdByPrefix(busStopInfoList, goback + "", routePrefix + sid);
                                if (busStopId == null) {
                                    busStopId = routePrefix + sid + "_" + goback;
                                }
                            }
                        } else {
                            containsStop(busStopInfoList, busStopId);
                        }
                        caches.put(busStopId, content);
                        String plateA2 = (String) estiStops.get(routePrefix + sid);
                        if (plateA2 != null) {
                            estiStops.put(busStopId, plateA2);
                            estiStops.remove(routePrefix + sid);
                        }
                        EstimateEntry entry = new EstimateEntry(busStopId, newTime, sortTime, plateNum, "", rn);
                        entry.detail = content;
                        estimateEntryList.add(entry);
                        rn++;

                    } else {
                        try {
                            String plate = node.getString("id");
                            double lat = node.getDouble("lat");
                            double lon = node.getDouble("lon");
                            int direction = Integer.parseInt(edges.getJSONObject(i).get("goBack").toString()) - 1;
                            String gps = "0";
                            String azi = node.get("azimuth").toString();

                            BusLocationInfo busLocation = new BusLocationInfo(plate, lat, lon, direction, gps, azi);
                            busLocationInfoList.add(busLocation);
                        } catch (Exception ex) {
                        }
                    }
                }
                // In location mode the method returns after the first route key.
                if (busLocationInfoList != null) {
                    return true;
                }
                if (!updateAllFlag) {
                    saveEstimates(routeKey, estimateEntryList, false, false, true);
                }
                putCache(routeKey, caches);
                EstimateTimeInfo.clearEstimatePlateNum(routeKey);
                EstimateTimeInfo.setEstimatePlateNum(routeKey, estiStops);
            } catch (Exception ex) {
                ex.printStackTrace();
                ok = false;
            }
            if (!updateAllFlag && this.lock != null && this.estimateMap != null) {
                markStatus(routeKey);
            }
        }
        return ok;
    }

}
