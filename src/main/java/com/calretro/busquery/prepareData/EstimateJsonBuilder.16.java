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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Turns downloaded estimate JSON for a batch of routes into per-stop estimate records. It marks
 * each handled route in a status map, guarded by the object held in lock; both fields may be
 * replaced by the caller's map and lock.
 */
public class EstimateJsonBuilder {
	public static boolean debug = false;
	public boolean busy = false;
	public Object lock = new Object();
	public HashMap estimateMap = new HashMap();
	static Pattern routeRowPattern = Pattern
			.compile("<tr class=\"ttego\\d+\"><td><a.*?>(.*?)<\\/a><\\/td><td.*?>(.*?)<\\/td><\\/tr>");

	public String lastError = "";
	static Pattern fontPattern = Pattern.compile("<font.*?>(.*?)<\\/font>");
	public static final String byteOrderMark = "\uFEFF";
static HashMap cache2 = new HashMap();

    /**
     * batchText holds entries joined by "@", each a three-letter brand prefix followed by a route
     * id. Returns false when the download yields nothing, otherwise false if any entry threw. With
     * protocalLocationList set, it collects bus positions instead of estimates.
     */
    public boolean fetchEstimates(String batchText, String alternateUrl, HashMap statusHash, Object statusLock, boolean singleAttempt, boolean progressCheck, ArrayList protocalLocationList, HashMap callback) {
            // Only a normal estimate run adopts the caller's status map and lock, so markStatus
            // below writes into the caller's map.
            if(progressCheck == false && protocalLocationList == null) {
                estimateMap = statusHash;
                lock = statusLock;
            }
            String[] routeEntries = batchText.split("@");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < routeEntries.length; i++) {
                if (!sb.toString().isEmpty()) {
                    sb.append(",");
                }
                // Strips the prefix and comma-joins the ids, e.g. "tao123@tao456" gives "123,456".
                // An entry shorter than three characters throws here.
                sb.append(routeEntries[i].substring(3));
            }
            String strsother = sb.toString();
            // Only the first entry's prefix picks the endpoint and timing for the whole batch.
            String prefix = batchText.substring(0, 3);

            boolean success;
            String json;
            String url;
            com.calretro.busquery.util.ActivityLogger.log("Tao2Batch"+prefix);
            int connectTimeout;
            int maxRetries;
            int priority;
            if (prefix.equals("tao")) {
                url = buildHttpUrl(findCachedId(prefix, "1") + "yy*OPD-iozz*bus4zz*GetEstimateTime.json?routeIds" + RouteParamSuffix.get() + "=" + strsother);
                connectTimeout = getConnectTimeout(prefix, "1");
                priority = getPriority(prefix, "1");
                lookupEncodedField(prefix, "1", 5);
                // A single attempt keeps the base timeout and one try, skipping the override and
                // the configured retry count.
                if (!singleAttempt) {
                    int overrideTimeout = getOverrideTimeout(prefix, "1");
                    // An override of zero means the base timeout stays.
                    connectTimeout = overrideTimeout != 0 ? overrideTimeout : connectTimeout;
                    maxRetries = getMaxRetries(prefix, "1");
                } else
                    maxRetries = 1;
            } else if (prefix.equals("ksn")) {
                url = buildHttpUrl(findCachedId(prefix, "1") + "yy*xmlbuszz*GetEstimateTime.json?routeIds" + RouteParamSuffix.get() + "=" + strsother);
                new Date();
                connectTimeout = getConnectTimeout(prefix, "1");
                priority = getPriority(prefix, "1");
                lookupEncodedField(prefix, "1", 5);
                if (!singleAttempt) {
                    int overrideTimeout = getOverrideTimeout(prefix, "1");
                    connectTimeout = overrideTimeout != 0 ? overrideTimeout : connectTimeout;
                    maxRetries = getMaxRetries(prefix, "1");
                } else
                    maxRetries = 1;
            } else {
                url = null;
                priority = 0;
                connectTimeout = 0;
                maxRetries = 1;
            }

            // A batch of one route never runs with a priority above 3000.
            if(routeEntries.length==1 &&priority>3000)
                priority = 3000;
            com.calretro.busquery.util.ActivityLogger.log(prefix+"1");
            json = downloadWithRetries(url, alternateUrl, "GET", connectTimeout, priority, maxRetries);
            if (json == null) {
                if (debug) {
                    System.err.println("download fail: " + url);
                }
                success = false;
            } else {
                success = true;
            }
            if (success == false) {
                return false;
            }

            // The response is keyed by route id without prefix; each value is an array of stop
            // estimates for that route.
            JSONObject jsonString = new JSONObject(json);
            if (debug) {
                System.out.println(jsonString);
            }
            success = true;
            // An entry that throws is still marked in the status map after the catch. An entry
            // missing from the response is skipped by continue and is not marked.
            for (String entry : routeEntries) {
                try {
                    String brand = entry.substring(0, 3);
                    String route = entry.substring(3);
                    JSONArray estimatesArray = null;
                    try {
                        estimatesArray = jsonString.getJSONArray(route);
                    } catch (Exception e) {
                    }
                    if (estimatesArray == null) {
                        continue;
                    }
                    ArrayList stops = ReadStopInfo.getStopInfoByRouteId(entry);
                    ArrayList goBackList = new ArrayList();
                    Iterator it = stops.iterator();
                    // lowest sequence number among the return-direction stops
                    int order = 99999;
                    // Records which directions the route has and the first return-direction
                    // sequence number. That number offsets return-direction seqNo below.
                    while (it.hasNext()) {
                        StopInfo info = (StopInfo) it.next();
                        if (info.sequenceNo < order && info.goBack.equals("1"))
                            order = info.sequenceNo;
                        if (info.goBack.equals("0") && !goBackList.contains("0")) {
                            goBackList.add("0");
                        }
                        if (info.goBack.equals("1") && !goBackList.contains("1")) {
                            goBackList.add("1");
                        }
                        info.goBack.equals("0");
                        info.goBack.equals("1");
                    }

                    // Old estimates for the route are cleared only on a normal run, before the new
                    // ones are saved.
                    if (!progressCheck == true && protocalLocationList == null) {
                        EstimateTimeInfo.clear(entry);
                    }
                    ArrayList estimateArray = new ArrayList();
                    HashMap measureTimeMap = new HashMap();
                    HashMap estMap = new HashMap();
                    HashSet carIds = new HashSet();
                    for (int i = 0; i < estimatesArray.length(); i++) {
                        String stopName="";
                        JSONObject estimateInfo = estimatesArray.getJSONObject(i);
                        try {
                            stopName = estimateInfo.getString("StopName");
                        } catch (Exception e) {
                        }

                        int goBackInt=0;
                        try {
                            // Turns a one-based GoBack into the "0"/"1" direction codes used by
                            // StopInfo.goBack; a missing field leaves 0.
                            goBackInt = estimateInfo.getInt("GoBack") - 1;
                        } catch (Exception ex) {
                        }

                        String stopId = "";
                        String carId = null;
                        String comeTime = null;
                        String estimateText = "";
                        int minutes = -1;
                        String seqString=null;
                        String vString=null;
                        String tchString=null;
                        int seqNo=0;
                        // "kin" names the stop id StopId, other brands SID; a failed read leaves
                        // stopId empty.
                        if(brand .equals("kin"))
                            try {
                                stopId = estimateInfo.get("StopId").toString();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        else
                            try {
                                stopId = estimateInfo.get("SID").toString();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        if(protocalLocationList!=null) {
                            // "tch" and "kin" use capitalised field names, other brands
                            // lower-case. A missing field throws, and the outer catch then
                            // abandons the whole entry.
                            if(brand.equals("tch")|| brand .equals("kin")) {
                                carId =estimateInfo.getString("CarId");
                                seqNo = estimateInfo.getInt("SeqNo");
                            }
                            else {
                                carId = estimateInfo.getString("carId");
                                seqNo = estimateInfo.getInt("seqNo");
                            }
                        }
                        else {
                            String comeCarId=null;
                            String Value=null;
                            if (brand .equals("tch") || brand .equals("kin")) {
                                comeTime = estimateInfo.getString("ComeTime");
                                comeCarId = estimateInfo.getString("ComeCarId");
                                carId = estimateInfo.getString("CarId");
                                try{Value = estimateInfo.get("Value").toString();}catch (Exception ex){}
                                seqNo = estimateInfo.getInt("SeqNo");
                                vString = "ESTs";
                                seqString="CarId";
                                tchString="est";
                                // A numeric Value is turned into seconds (5 gives 300). Zero and
                                // negative values stay as parsed, and an unparsable one stays -1.
                                // An empty, "null" or absent Value with a non-empty comeTime gives
                                // -98.
                                if (Value != null) {
                                    if (!Value.equals("null") && !Value.isEmpty()) {
                                        try {
                                            minutes = Integer.parseInt(Value);
                                        } catch (Exception ex) {
                                        }
                                        if (minutes > 0)
                                            minutes = minutes * 60;
                                    } else if (comeTime != null && !comeTime.isEmpty())
                                    {
                                        minutes = -98;
                                    }
                                } else {
                                    if (comeTime != null && !comeTime.isEmpty())
                                    {
                                        minutes = -98;

                                    }
                                }
                            } else {
                                comeTime = estimateInfo.getString("comeTime");
                                comeCarId = estimateInfo.getString("comeCarid");
                                carId = estimateInfo.getString("carId");
                                try{Value = estimateInfo.get("Value").toString();}catch (Exception ex){}
                                seqNo = estimateInfo.getInt("seqNo");
                                vString = "ests";
                                seqString="carid";
                                tchString="est";
                                // Same conversion as the capitalised branch above.
                                if (Value != null) {
                                    if (!Value.equals("null") && !Value.isEmpty()) {
                                        try {
                                            minutes = Integer.parseInt(Value);
                                        } catch (Exception ex) {
                                        }
                                        if (minutes > 0)
                                            minutes = minutes * 60;
                                    } else if (comeTime != null && !comeTime.isEmpty())
                                    {
                                        minutes = -98;
                                    }
                                } else {
                                    if (comeTime != null && !comeTime.isEmpty())
                                    {
                                        minutes = -98;

                                    }
                                }
                            }
                            try {
                                // A failure here leaves estimateText empty; the stop is still
                                // recorded.
                                estimateText = buildRouteString(brand + stopId, measureTimeMap, estimateInfo, comeCarId, comeTime, carId, Value, vString, seqString, tchString, false);
                            } catch (Exception ex) {
                            }
                        }
                        if (carId == null) {
                            carId = "";
                        }
                        String stopKey = "";
                        // Key per brand: "kin" is looked up by sequence, "tao"/"tch" use
                        // brand+stopId+"_"+direction (e.g. "tao123_1"), others append "_"+seqNo.
                        if (brand .equals("kin")) {
                            // Return-direction sequences continue from the first return stop. If
                            // return stops start at 21, seqNo 1 becomes 21.
                            int sequence = goBackInt == 1 ? (order-1)+seqNo : seqNo;
                            stopKey = findStopIdBySequence(stops, goBackInt+"", sequence);
                        } else if (brand .equals("tao")|| brand .equals("tch")) {
                            stopKey = brand + stopId + "_" + goBackInt;
                        } else {
                            stopKey = brand + stopId + "_" + goBackInt + "_" + seqNo;
                        }
                        boolean containsBackHash = containsStop(stops, stopKey);
                        // A key not found among the route's stops falls back to a name match, then
                        // a direction-and-id match, and finally keeps the computed key.
                        if (!containsBackHash && !stopName.isEmpty()) {
                            String hashKey = findStopIdByPrefix(stops, goBackInt+"", stopName);
                            if (hashKey == null) {
                                hashKey = findStopIdByDirectionAndName(stops, goBackInt+"", brand+stopId);
                                if (hashKey == null)
                                    hashKey = stopKey;
                            }
                            stopKey = hashKey;
                        }
                        if (protocalLocationList == null) {

                            estMap.put(stopKey, estimateText);
                            // Moves what measureTimeMap holds under brand+stopId to the final stop
                            // key, so the plate-number data matches estMap.
                            String brandDistanceFlag = (String) measureTimeMap.get(brand + stopId);
                            if (brandDistanceFlag != null) {
                                measureTimeMap.put(stopKey, brandDistanceFlag);
                                measureTimeMap.remove(brand + stopId);
                            }

                            // Same return-direction offset as the "kin" key above.
                            if(goBackInt==1)
                                seqNo = (order-1)+seqNo;
                            StopEstimate point = new StopEstimate(stopKey, minutes, comeTime, carId, "", seqNo);
                            point.estimateDetail = estimateText;
                            estimateArray.add(point);
                        } else {
                            if (carId != null) {
                                try {
                                    if (!carId.isEmpty()) {
                                        // Each car is reported once per route, at the first stop
                                        // where it appears.
                                        if (!carIds.contains(carId)) {
                                            carIds.add(carId);
                                            StopInfo stop = findStopByPrefix(stops, goBackInt+"", stopKey);
                                            if (stop != null) {
                                                protocalLocationList.add(new BusLocationInfo(carId, stop.lat().doubleValue(), stop.log().doubleValue(), goBackInt, "0", "0"));
                                            }
                                        }
                                    }
                                } catch (Exception ex) {
                                }
                            }
                        }
                    }

                    // Location mode returns after the first route found in the response; later
                    // entries are not read and none is marked.
                    if(protocalLocationList != null) {
                        return true;
                    }

                    // A progress check skips saving estimates but still refreshes the cache and
                    // plate numbers.
                    if (progressCheck == false) {
                        saveEstimates(entry, estimateArray, false, false, true);
                    }
                        putCache(entry, estMap);

                    EstimateTimeInfo.clearEstimatePlateNum(entry);
                    EstimateTimeInfo.setEstimatePlateNum(entry, measureTimeMap);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    success = false;
                }
                if (progressCheck == false) {
                    markStatus(entry);
                }
            }
            return success;
    }

    /**
     * Entries are "routeKey&stopKey" joined by "@". Each station is fetched once and fills
     * timeMap, and the route's estimates are rebuilt. Always returns true, even when an exception
     * stops processing.
     */
    public boolean fetchStationBatch(String stationBatchString, HashMap statusHash, Object statusLock){
        HashSet validStops;
        estimateMap = statusHash;
        lock = statusLock;
        try{
            validStops = collectStationIds(stationBatchString);
            if(debug)
                System.out.println("Processing Tpe/Ntp StationBatch: " + validStops);
            ReadBusInfoDB.log("Processing Tpe/Ntp StationBatch: "+validStops);
            HashMap timeMap = new HashMap();
            boolean isStatusModified = refreshIfExpired("tpentpStationBatch", stationBatchString, statusHash, statusLock);
            // When this reports true, nothing is downloaded or marked.
            if(isStatusModified) return true;
            for(Object stationIdObj : validStops){
                String stationId = (String) stationIdObj;
                Date now = new Date();
                String baseApiUrl = findCachedId("tpe", "14") + "zz*MQSzz*StopLocationDyna?stoplocationid=" + stationId;
                baseApiUrl = buildHttpUrl(baseApiUrl);
                // the cache is keyed without the cache-busting timestamp
                String apiUrl = baseApiUrl + "&nocache=" + now.getTime();
                int timeout = getConnectTimeout("tpe", "14");
                String method = lookupEncodedField("tpe", "14", 5);
                if (method == null) {
                    method = "GET";
                }
                // A cached payload avoids the download, so a hit serves data from an earlier
                // fetch.
                String payload = ResponseCache.get(baseApiUrl);
                if (payload == null) {
                    payload = fetchWithRetry(apiUrl, "", method, timeout, 2);
                    if (payload != null) {
                        ResponseCache.put(baseApiUrl, payload);
                    }
                }
                if (payload == null) {
                    continue;
                }

                JSONArray stopArray = null;
                try {
                    JSONObject root = new JSONObject(payload);
                    stopArray = root.getJSONArray("Stop");
                } catch (Exception ex) {

                }

                if(stopArray == null ) {
                    continue;
                }

                for(int i=0;i<stopArray.length();i++){
                    try {
                        JSONObject stopObj = stopArray.getJSONObject(i);
                        String name1Str = stopObj.getString("n1");
                        // Fields 1, 2 and 7 of the comma-separated "n1" value are route id,
                        // direction and time. A shorter value throws and only that stop is
                        // skipped.
                        String[] name1= name1Str.split(",");
                        String routeId=name1[1];
                        String direction = name1[2];
                        String estimateTimeStr = name1[7];
                        // A later stop with the same direction and route overwrites an earlier
                        // one, across all stations.
                        timeMap.put(direction+"_"+routeId,estimateTimeStr);
                    } catch (Exception ex) {

                    }
                }
            }
            ArrayList processedStations = new ArrayList();
            String[] estimate42Entries = stationBatchString.split("@");
            for(String entry : estimate42Entries){
                String[] estimate42Data = entry.split("&");
                String brandName42 = estimate42Data[0];
                String fullData42 = estimate42Data[1];
                // The lookup key is the route id after its prefix, "_", then the first "_"-part of
                // the stop key after its prefix.
                String[] fullData42split = fullData42.substring(3).split("_");
                String stopName42 = fullData42split[0];
                String routeId42 = brandName42.substring(3);
                String timeStr = (String)timeMap.get(routeId42+"_"+stopName42);
                if(timeStr!=null){
                    int minutes=-1;
                    if(!timeStr.isEmpty()) {
                        try {
                            minutes = Integer.parseInt(timeStr);
                        }catch(Exception ex){}
                        // Rounds seconds down to a whole minute, e.g. 125 gives 120. An empty
                        // string stays -1, and an unparsable one stays -1.
                        if(minutes>=0)
                            minutes = (int) (Math.floor(minutes/60)*60);
                    }

                    // Each route's previous estimates are cleared once per batch, before its first
                    // insert.
                    if(processedStations.contains(brandName42)==false) {
                        EstimateTimeInfo.clear(brandName42);
                        processedStations.add(brandName42);
                    }
                    EstimateTimeInfo.insertLondonEstimateTime(brandName42, fullData42, "", "", "", minutes, null);
                    // Marking needs both the map and the lock. Without them, markStatus would fail
                    // with a null lock.
                    if(lock!=null && estimateMap!=null)
                        markStatus(brandName42);
                }
            }
            return true;
        }
        catch (Exception ex) {
        }
        return true;
    }

    /**
     * "a::1;b::2" gives {a=1, b=2}. Pairs without exactly one "::" are dropped, and a repeated key
     * keeps the last value.
     */
    public HashMap parseKeyValues(String data) {
        HashMap result = new HashMap();
        if (data == null || data.isEmpty()) {
            return result;
        }
        try {
            String[] pairs = data.split(";");
            for (int i = 0; i < pairs.length; i++) {
                String[] kv = pairs[i].split("::");
                if (kv.length == 2) {
                    result.put(kv[0], kv[1]);
                }
            }
        } catch (Exception e) {
        }
        return result;
    }


    /**
     * Returns null when the download fails. It returns an empty map when refreshIfExpired reports
     * true or anything throws. Otherwise it maps toStopId to two fare strings.
     */
    public HashMap fetchFareMap(String routeId, String fromStopId, String toStopId, String lang) {
        HashMap result = new HashMap();
        try{
            String combinedId = routeId.substring(3);
            String encryptedUrl = findCachedId("ksn", "1");
            String httpOrHttpsUrl = buildHttpUrl(encryptedUrl + "yy*busyy*NewAPIyy*Fare.ashx");

            // Stop ids use the first "_"-part with its three-letter prefix removed.
            String fromStop = fromStopId.split("_")[0].substring(3);
            String toStop = toStopId.split("_")[0].substring(3);
            String combinedUrl = httpOrHttpsUrl+"?route="+combinedId+"&fromstopid="+fromStop+"&tostopid="+toStop+"&type=bus";
            int timeoutMs = getConnectTimeout("ksn", "1");
            int priority = getPriority("ksn", "1");
            if (refreshIfExpired("ksnfare", (String) null, (HashMap) null, (Object) null) ){
                return result;
            }
            String json = downloadWithRetries(combinedUrl, "f.base", "GET", timeoutMs, priority,1);
            if (json == null) {
                if (debug) {
                    System.err.println("download fail: " + httpOrHttpsUrl);
                }
                return null;
            }
            JSONArray array = new JSONArray(json);
            // Only the first element of the response array is read.
            JSONObject data = array.getJSONObject(0);
            int fare = data.getInt("fare");
            int discountFare = data.getInt("discountfare");
            ArrayList infoArray = new ArrayList();
            // Any lang containing "en", in any case, gets English labels.
            if (lang.toLowerCase().contains("en")) {
                infoArray.add("000Full_" + fare + "_0_@");
                infoArray.add("000Reduced_" + discountFare + "_0_@");
            } else {
                infoArray.add("000全票_" + fare + "_0_@");
                infoArray.add("000優待票_" + discountFare + "_0_@");
            }
            result.put(toStopId, infoArray);


        }catch(Exception ex){

        }
        return result;
    }

    /**
     * The arguments are only checked for null; marking uses the instance's current map and lock.
     */
    public void markDownloadStatus(String batchText, HashMap statusHash, Object statusLock) {
        if (batchText == null || statusHash == null || statusLock == null) {
            return;
        }
        try {
            ReadBusInfoDB.log("SetDownloadStatus: " + batchText);
            if (debug) {
                System.out.println("SetDownloadStatus: " + batchText);
            }
            String[] entries = batchText.split("@");
            for (String entry : entries) {
                String[] parts = entry.split("&");
                // Marks the route key, the part before "&"; an entry that throws ends the loop.
                markStatus(parts[0]);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns every data-stop value in document order, duplicates included.
     */
    public ArrayList parseStopIds(String html) {
        ArrayList result = new ArrayList();
        try {
            Pattern pattern = Pattern.compile("data-stop=\"(.*?)\"");
            Matcher matcher = pattern.matcher(html);
            while (matcher.find()) {
                result.add(matcher.group(1));
            }
        } catch (Exception ex) {
            return result;
        }
        return result;
    }

    /**
     * Only routes already present in the map are set to 1; absent keys are never added. The lock
     * must be non-null.
     */
    public void markStatus(String brandString) {
        synchronized (lock) {
            if (estimateMap.get(brandString) != null) {
                estimateMap.put(brandString, 1);
            }
        }
    }

    public HashSet parseSectionNames(String html) {
        HashSet result = new HashSet();
        try {
            // Line breaks are removed so the patterns, which lack DOTALL, can match items spread
            // over lines.
            html = html.replace("\r\n", "");
            html = html.replace("\n", "");

            String sectionTitle = " 跳蛙";
            int sectionIndex = html.indexOf(sectionTitle);
            if (sectionIndex >= 0) {
                // Only text from the heading to the next closing section tag is searched.
                int sectionEnd = html.indexOf("</section>", sectionIndex);
                if (sectionEnd >= 0) {
                    String sectionContent = html.substring(sectionIndex, sectionEnd);
                    Pattern pattern = Pattern.compile("<li><a.*?>(.*?)<\\/a><\\/li>");
                    Matcher matcher = pattern.matcher(sectionContent);
                    while (matcher.find()) {
                        String value = matcher.group(1);
                        // The greedy pattern removes everything from "<img" to the last ">" in the
                        // item.
                        value = value.replaceAll("<img.*>", "");
                        value = value.trim();
                        result.add(value);
                    }
                }
            }
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Collects the source names of the stops named in "routeKey&stopId" entries. Routes without
     * stop data are skipped, and a malformed entry ends the loop with the names found so far.
     */
    public HashSet collectStopNames(String batchText) {
        HashSet result = new HashSet();
        try {
            String[] entries = batchText.split("@");
            for (String entry : entries) {
                String[] parts = entry.split("&");
                String routeKey = parts[0];
                String stopId = parts[1];
                ArrayList stops = ReadStopInfo.getStopInfoByRouteId(routeKey);
                if (stops == null) {
                    continue;
                }
                StopInfo stop = findStopById(stops, stopId);
                if (stop != null) {
                    result.add(stop.nameSrc());
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Maps the first "_"-part of each stop key to its station id, skipping unmapped stops. A
     * malformed entry ends the loop with the ids found so far.
     */
    public HashSet collectStationIds(String batchText) {
        HashSet result = new HashSet();
        try {
            String[] entries = batchText.split("@");
            for (String entry : entries) {
                String[] parts = entry.split("&");
                String fullDirectionStopId = parts[1];
                String stopId = fullDirectionStopId.split("_")[0];

                String stationId = (String) ReadBusInfoDB.stopIdStationIdMap.get(stopId);
                if (stationId != null && !result.contains(stationId)) {
                    result.add(stationId);
                }
            }
        } catch (Exception e) {
        }
        return result;
    }
	
}
