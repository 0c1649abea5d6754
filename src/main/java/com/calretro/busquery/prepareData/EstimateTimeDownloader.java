/*
 * Downloads live arrival estimates for bus routes (and metro lines) as JSON from a transport API
 * and turns them into per-stop records in EstimateTimeInfo. A download call builds an OData-style
 * RouteID or LineID filter and fetches it through downloadWithRetry, which uses ResponseCache and
 * switches auth headers on a 401 or 429. It then hands the parsed rows to updateRouteEstimates
 * once per '@'-separated sub-route. That method drops stale feeds with checkUpdateTime, merges
 * rows per stop in addEstimate, fills stops that have no estimate from timetables in fillSchedule,
 * and writes the results through writeEstimates. Instance fields such as scheduleLoaded,
 * cachedSchedule, routeFilterQuery and lastUpdateTime carry state between these steps within one
 * download call, while the static fields are shared by all instances.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.MotcApiConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EstimateTimeDownloader {
    public static final String byteOrderMark = "\ufeff";
    public static boolean debugMode = false;
    /**
     * When true, downloadMetroEstimates reads its rows from HttpFetcher.readLocalData instead of
     * making a network request.
     */
    public static boolean useLocalSchedule = false;
    /**
     * Prefix list filled by setAllowedPrefixes and read by isAllowedPrefix; null means no prefix
     * matches, so resolveDuplicateStops does nothing for any route.
     */
    public static String[] routeIds = null;
    private static final String USER_AGENT = "Mozilla/5.0";
    /**
     * Timetable JSON fetched at most once per download call (guarded by scheduleLoaded) and handed
     * to fillSchedule for every sub-route of that call; starts as an empty array so fillSchedule
     * always gets a non-null value.
     */
    private JSONArray cachedSchedule;

    /**
     * Indexed 0..6 with Sunday at 0, which matches Calendar.DAY_OF_WEEK minus one; the names
     * double as keys into the ServiceDay/ServiceDays JSON objects and into the schedule $filter
     * text.
     */
    public static String[] weekdayNames = new String[]{
        "Sunday", 
        "Monday", 
        "Tuesday", 
        "Wednesday", 
        "Thursday", 
        "Friday", 
        "Saturday"};

    /**
     * The " or "-joined RouteID/LineID filter from the latest download call; updateRouteEstimates
     * reuses it when it fetches the inter-city schedule through fetchSchedule.
     */
    public StringBuilder routeFilterQuery;
    /**
     * The '@'-split route ids of the latest download call, passed to HttpFetcher.downloadSchedules
     * when the schedule source type is not 0.
     */
    public String[] routeIdsInstance;
    public boolean verbose = false;
    public String pendingText = "";
    /**
     * Per-route counters, replaced by the caller's map on every non-silent download;
     * markDownloaded only updates keys that already exist, and only while holding lock.
     */
    public HashMap downloadCounts = new HashMap();

    /**
     * Monitor that guards downloadCounts; it is swapped for the caller's object together with the
     * map, so all downloaders sharing one map also share one lock.
     */
    public Object lock = new Object();
    /**
     * lastRequestUrl and lastResponse are only written when verbose is on, so they keep the last
     * values of a verbose run.
     */
    public String lastRequestUrl = "";
    public String lastResponse = "";
    /**
     * Reset to false at the start of each download call and set to true after the first schedule
     * fetch, so the rest of the sub-routes in that call reuse cachedSchedule.
     */
    public boolean scheduleLoaded = false;
    
    
    /**
     * Filled from the top-level UpdateTime of a v3 response and cleared before each parse; while
     * non-null, checkUpdateTime uses it as is instead of scanning the rows' own UpdateTime values.
     */
    public String  lastUpdateTime   = null;
    public String  lastSrcUpdateTime   = null;  //來源版本時間(for 台南)

    public EstimateTimeDownloader()
    {
        cachedSchedule = new JSONArray();
    }

    /**
     * Stores metro live-board rows for one line: it matches rows whose LineID equals the route id
     * without its three-character city prefix, maps each row to a StopInfo of the line, and
     * inserts the estimate in seconds. The return value is -1 if anything throws and 1 otherwise,
     * so downloadMetroEstimates never sees 0 from it.
     */
    private int storeRouteEstimates(String cityName, String routeId, JSONArray estimateTimes, JSONArray busInfos, String routeFilterQ, HashMap downloadRouteIdCounts){

        try{
            ArrayList stopList = ReadStopInfo.getStopInfoByRouteId(routeId);
            String goBackStopId = "";
            String backStopId = "";
            // Both scans keep the lowest sequence number: minSeq/goBackStopId for direction "0"
            // and maxSeq/backStopId for direction "1"; starting at 99999 lets the first stop of
            // each direction win.
            int minSeq = 99999;
            int maxSeq = 99999;
            for (Iterator it = stopList.iterator(); it.hasNext();) {
                StopInfo stopInfo = (StopInfo)it.next();
                if(stopInfo.sequenceNo < minSeq && stopInfo.goBack.equals("0")){
                    minSeq = stopInfo.sequenceNo;
                    goBackStopId = stopInfo.stopId;
                }
                if(stopInfo.sequenceNo < maxSeq && stopInfo.goBack.equals("1")){
                    maxSeq = stopInfo.sequenceNo;
                    backStopId = stopInfo.stopId;
                }
            }
            // Route ids carry a three-character city prefix, so characters from index 3 onward are
            // compared with the feed's LineID.
            String lineId = routeId.substring(3);
            
            boolean clearRoute = true;
            for(int i = 0; i < estimateTimes.length(); i++){
                JSONObject estimate = estimateTimes.getJSONObject(i);
                if(!estimate.getString("LineID").equals(lineId)) continue;


                String stopId = estimate.getString("StationID");

                String goback = "0";
                // The direction comes from the destination: if DestinationStaionID starts with the
                // base id of the direction-0 first stop (city prefix and any "_" suffix removed),
                // the train runs toward that stop and the row is treated as direction "1". For
                // example, a first stop "tpeR10_0" gives base "R10", so a destination "R10" yields
                // goback "1".
                if(estimate.getString("DestinationStaionID").startsWith(goBackStopId.substring(3).split("_")[0])) goback = "1";
                StopInfo stopInfo = EstimateTimeInfo.findStopInfoByStopId(stopList, cityName+stopId+"_"+goback);
                // Rows whose built key ("city"+StationID+"_"+goback) has no StopInfo on this line
                // are skipped without clearing or writing anything.
                if(stopInfo == null) continue;
                String eTimeStr = null;
                try{
                    // A missing EstimateTime throws inside this inner try and leaves eTimeStr
                    // null, which becomes -1 below.
                    eTimeStr = estimate.get("EstimateTime").toString();
                }catch(Exception ex){

                }

                int eTime = -1;
                // The feed gives minutes; multiplying by 60 stores seconds, e.g. "3" becomes 180.
                // A non-numeric value throws out to the outer catch and the whole call returns -1.
                if(eTimeStr != null && !eTimeStr.isEmpty()) eTime = Integer.parseInt(eTimeStr)*60;

                // Old estimates for the line are cleared only once, on the first matching row, so
                // a response with no rows for this line leaves the previous values in place.
                if(clearRoute){
                    clearRoute = false;
                    EstimateTimeInfo.clear(cityName+lineId);
                }
                EstimateTimeInfo.insertSingaporeEstimateTime(stopInfo.routeId,stopInfo.stopId, "", "","",eTime, ""); 
            }            
        }catch (Exception e) {
            e.printStackTrace();
            return -1;
        }  
        return 1;
    }
    
    /**
     * Returns d1 minus d2 in whole minutes, truncated toward zero: 90 seconds later gives 1 and 90
     * seconds earlier gives -1, so callers treat 0 or more as "not yet passed".
     */
    public static int minutesBetween(Date d1, Date d2) {
        long diff = d1.getTime() - d2.getTime();
        return (int)(diff / (60 * 1000));
    } 
    
    private String uniquePlateNumbers(HashSet plateSet, String platenumbs){
        try{
        if(platenumbs == null || platenumbs.isEmpty()) return null;
        String[] items = platenumbs.split("@@");
        String plateNums = "";
        for(int i = 0; i < items.length; i++){
            String[] groups = items[i].split("@");
            // Fragments that do not split into exactly plate and minutes are ignored.
            if(groups.length != 2) continue; 
            if(plateSet.contains(groups[0])) continue;
            plateSet.add(groups[0]); 

            if(!plateNums.isEmpty()) plateNums += "\n";
            plateNums += groups[0];
        }
        if(plateNums.isEmpty()) return null;
        return plateNums;
        }catch(Exception ex){
            
        }
        return null;
    }
    
    /**
     * Writes the merged per-stop estimates of one route: it sorts them with EstimateComparator,
     * builds each stop's plate text (its own plate plus other plates seen at that stop, each plate
     * used once across the route), and inserts one record per stop. A -1 estimate is turned into
     * -3 while dupStopEstimateMap holds an entry for that direction and no positive estimate has
     * appeared in that direction earlier in the sorted order.
     */
    private void writeEstimates(String cityName, HashMap tmpStopEstimateMap, HashMap dupStopEstimateMap, boolean bCurrRecord){
        ArrayList tmpEst = new ArrayList();
        for(Iterator it = tmpStopEstimateMap.keySet().iterator(); it.hasNext();){
            String key = (String)it.next();
            StopEstimate stopEstimate = (StopEstimate)tmpStopEstimateMap.get(key);
            tmpEst.add(stopEstimate);
            
        }
        // Sorting first matters because the plate de-duplication and the -3 marking below both
        // depend on the order in which stops are visited.
        Collections.sort(tmpEst, new EstimateComparator(this));
        HashSet stopFilter = new HashSet();  
        HashSet plateFilter = new HashSet();  
        String lastDest = "";
        // The keys "0" and "1" are written by the timetable builders when a direction's nearest
        // trip has already left its first stop.
        boolean goBack0Exists = dupStopEstimateMap.get("0") == null ? false : true;
        boolean goBack1Exists = dupStopEstimateMap.get("1") == null ? false : true;
        
        for(int i = 0; i < tmpEst.size(); i++){
            StopEstimate stopEstimate = (StopEstimate)tmpEst.get(i);
            String sameStopPlateNum = null;
            sameStopPlateNum = stopEstimate.plateNum;
            // Consecutive entries carrying the same plate show the same bus, so the plate is only
            // shown at the first of them; plates already shown anywhere earlier in the route are
            // dropped by plateFilter.
            if(lastDest.equals(stopEstimate.plateNum)) sameStopPlateNum = null;
            if(sameStopPlateNum != null && plateFilter.contains(sameStopPlateNum)) sameStopPlateNum = null;
            // The plate joins the filter before samePlateNums is read, so uniquePlateNumbers will
            // not list it a second time for this stop.
            plateFilter.add(stopEstimate.plateNum);
            
            String sameStopPlateNum2 = uniquePlateNumbers(plateFilter, stopEstimate.samePlateNums);
            
            // Extra plates are appended after a newline; when the stop has extra plates,
            // samePlateNums is also copied into extraPlateNums, which is appended after "<>"
            // further down.
            if(sameStopPlateNum2 != null){ 
                if(sameStopPlateNum != null)
                    sameStopPlateNum = sameStopPlateNum + "\n";
                else sameStopPlateNum = "";
                sameStopPlateNum = sameStopPlateNum + sameStopPlateNum2;
                if(stopEstimate.samePlateNums != null)
                    stopEstimate.extraPlateNums = stopEstimate.samePlateNums;
            }
            lastDest = stopEstimate.plateNum;
            // An empty string or "-1" is not a real plate, so the stop is written with a null
            // plate.
            if(sameStopPlateNum != null && (sameStopPlateNum.isEmpty() || sameStopPlateNum.equals("-1"))){
                sameStopPlateNum = null;
            }
            try{
                // bCurrRecord is true on the normal write path; with AdjustPlateNum set to "1" the
                // plate text is rebuilt by EstimateTimeInfo.modifyStopPlateNum using the estimate
                // in minutes, e.g. 420 seconds gives 7.
                if(bCurrRecord && DownloadEstimateTime.AdjustPlateNum != null && DownloadEstimateTime.AdjustPlateNum.equals("1")){
                    sameStopPlateNum = EstimateTimeInfo.modifyStopPlateNum(plateFilter, sameStopPlateNum, stopEstimate.extraPlateNums, stopEstimate.estimateTime/60);
                }
                // The "<>" separator keeps the extra (queued) plate text apart from the plate list
                // in the stored value.
                if(stopEstimate.extraPlateNums != null && !stopEstimate.extraPlateNums.isEmpty()){ //加入進站車
                    if(sameStopPlateNum == null) sameStopPlateNum = "";
                    sameStopPlateNum += "<>" + stopEstimate.extraPlateNums;
                }
            }catch(Exception ex){
                
            }
            // The -3 marking must run before the flags below are cleared, so only stops that come
            // before the first positive estimate of a direction are marked as past the last bus.
            if(stopEstimate.estimateTime == -1){
                //儲存最後一班是否已過末班 
                if(stopEstimate.goBack == 0 && goBack0Exists){                        
                    stopEstimate.estimateTime = -3;
                }
                if(stopEstimate.goBack == 1 && goBack1Exists){                        
                    stopEstimate.estimateTime = -3;
                }
            }
            // Once a bus with a positive estimate appears in a direction, later -1 stops in that
            // direction stay -1.
            if(stopEstimate.estimateTime > 0 && stopEstimate.goBack == 0) goBack0Exists = false;
            if(stopEstimate.estimateTime > 0 && stopEstimate.goBack == 1) goBack1Exists = false;
            
            // The route key (city plus route alias) is passed as the first argument, and
            // updateTime fills both time arguments.
            EstimateTimeInfo.insertSingaporeEstimateTime(cityName, stopEstimate.stopId, sameStopPlateNum, stopEstimate.updateTime, stopEstimate.updateTime, stopEstimate.estimateTime, stopEstimate.stopStatus);
            stopFilter.add(stopEstimate.stopSeq);
        }
    }
    
    
    
    
    /**
     * Test harness: it loads one bus database, turns the response cache off, and downloads the
     * same two '@'-joined routes 100 times with a fresh downloader each round, so no instance
     * state is carried over; it then prints the stored estimates and the request count.
     */
    public static void main( String[] args ) {
        File tmpDir = new File("tmp");
        if(!tmpDir.exists()) tmpDir.mkdirs();
        DownloadEstimateTime.downloadSourceTypeSchedule = 1;

        ArrayList dbFileList = new ArrayList();
        
        dbFileList.add("citydb/busdb");
        ReadBusInfoDB.initialize(dbFileList, "Zh_tw");
        
        ResponseCache.useCache = false; 
        ResponseCache.testMode = true; 
        MotcConfig.setMOTCTimeOutParam("3000,5000,3");
        DownloadEstimateTime.setMaxDownloadTimeMap("motc0:1:-1");
        DownloadEstimateTime.bCheckMaxDownloadTime = true;
        int tryTime = 100;
        for(int i = 0; i < tryTime; i++){
            System.out.println(i + " ");
            EstimateTimeDownloader downloader = new EstimateTimeDownloader();
            downloader.verbose = true;
            downloader.downloadRouteEstimates("tpe11156@tpe11152", "tmp/estimateTimelon.json", new HashMap(), new Object(), 4);
        }
        EstimateTimeInfo.printEstimateTime();
        System.out.println("MOTCAPIRequestCount: " + MotcApiConfig.getTotalRequestCount());  
    }

    /**
     * Performs a GET over HTTPS with a gzip body and returns the decoded UTF-8 text, or null after
     * nTry failed attempts. A 401 or 429 changes the auth mode and retries through "continue",
     * which does not use up an attempt; for the bApiKey host the order is key headers, then OAuth,
     * then no key.
     */
    private String downloadHttpsWithRetry(String url, String destinationFile, int nTry){
        String theData = null;
        // The two host checks compare the lower-cased URL with decoded markers; which host matches
        // decides how a 401/429 is handled below.
        boolean bApiKey = url.toLowerCase().contains(StringDecoder.decode("p@t2x#.!t1r$a4n1s8p$o1r4t@"));
        boolean bMotcs = url.toLowerCase().contains(StringDecoder.decode("t2d@xc.!terfavnys7p2o2r4t6"));        
        // For the bMotcs host, auth headers are sent only when MotcApiConfig reports auth enabled;
        // for every other URL they start on.
        boolean useApiKey = bMotcs ? MotcApiConfig.isAuthEnabled() : true;
        boolean useOAuth = false;
        
        int trySlot = 0;
        while(nTry > 0){
            // A random id pairs each attempt's request log line with its result or failure line.
            trySlot = (int)(Math.random()*10000);
            HttpsURLConnection urlConnection = null;
            try{
                if (verbose) System.out.println("[BUS] Downloading ...." + url);
                URL address = new URL(url);
                ReadBusInfoDB.log("[MOTCsDOWNLOAD ID#" + trySlot + "] " + url);
                urlConnection = (HttpsURLConnection) address.openConnection();
                int [] requestTimeout = MotcApiConfig.requestTimeouts();
                urlConnection.setRequestMethod("GET");
                urlConnection.setConnectTimeout(requestTimeout[0]);
                urlConnection.setReadTimeout(requestTimeout[1]);
                urlConnection.setRequestProperty("User-Agent", USER_AGENT);
                if(useApiKey){
                    MotcApiConfig.addAuthHeaders(url, urlConnection, useOAuth);
                }
                urlConnection.setRequestProperty("Accept-Encoding", "gzip");
                
                int responseCode = urlConnection.getResponseCode();
                if (responseCode == HttpsURLConnection.HTTP_OK) {
                    InputStream inputStream = urlConnection.getInputStream();
                    // The body is always read through GZIPInputStream; a body that is not gzip
                    // raises an IOException, which the empty catch below swallows, so that attempt
                    // counts as failed.
                    GZIPInputStream gzipInputStream = new GZIPInputStream(inputStream);
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                    byte[] data = new byte[8192];
                    int nRead;
                    while ((nRead = gzipInputStream.read(data)) > 0) {
                      buffer.write(data, 0, nRead);
                    }

                    theData = new String(buffer.toByteArray(), "UTF-8");  

                    buffer.close();
                    gzipInputStream.close();
                    inputStream.close();

                    if (verbose) System.out.println(theData);  
                    if(ReadBusInfoDB.enableLog)
                    try{
                        // Only the first 300 characters of the response are logged.
                        int logLength = theData.length() > 300 ? 300 : theData.length();
                        ReadBusInfoDB.log("[MOTCsRESULT ID#" + trySlot + "] " + theData.substring(0, logLength));
                    }catch(Exception ex){

                    }
                } else {
                    if (verbose) System.out.println("No file to download. Server replied HTTP code: ");
                    //授權被拒時切換授權方式重試, 不計入重試次數
                    if(bApiKey && (responseCode == 429 || responseCode == 401) && useApiKey){
                        if(!useOAuth) useOAuth = true;
                        else useApiKey = false;
                        continue;
                    }else if(bMotcs && (responseCode == 429 || responseCode == 401) && !useApiKey){
                        useApiKey = true;
                        MotcApiConfig.resetAuth();
                        continue;
                    }else if(bMotcs && (responseCode == 429 || responseCode == 401) && useApiKey){
                        nTry = 0;
                    }
                }
                urlConnection.disconnect();
            }catch(MalformedURLException e){
                e.printStackTrace();
            }catch(IOException io){
            }catch(Exception ezz){
                ezz.printStackTrace();
            }finally{
                if(urlConnection != null) urlConnection.disconnect();
            }
            // Success ends the loop at once; any failure path logs "Failed" and uses one attempt.
            if(theData != null) break;
            
            ReadBusInfoDB.log("[MOTCsDOWNLOAD ID#" + trySlot + "] Failed" );
                
            nTry = nTry - 1;
            if (verbose) System.err.println("Retry downloading http, nTry="+nTry);
        }
        
        return theData;
    }

    /**
     * Loads route metadata with an empty database list and prints each route's name and id.
     */
    public static void printAllRoutes(){
        File tmpDir = new File("tmp");
        if(!tmpDir.exists()) tmpDir.mkdirs();

        ArrayList dbFileList = new ArrayList();        
        ReadBusInfoDB.initialize(dbFileList, "Zh_tw");
        for(Iterator it = ReadBusInfoDB.allRouteIdList.iterator(); it.hasNext();){
            String routeId = (String)it.next();
            RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
            System.out.println(routeInfo.name + " " + routeId );
            EstimateTimeDownloader downloader = new EstimateTimeDownloader();
            downloader.verbose = true;
        }
    }

    /**
     * Splits a comma-separated list such as "tpe,ntp" into prefixes; an empty string clears the
     * list to null, and a null argument throws inside the try, leaving the list unchanged.
     */
    public static void setAllowedPrefixes(String prefixes) {
        try{
            if(prefixes.isEmpty()) routeIds = null;
            else{
                routeIds = prefixes.split(",");
            }
        }catch(Exception ex){
            
        }
    }

    /**
     * Returns the id of the StopInfo that follows the first match in list order; when the id is
     * last or not found, the same id comes back, so callers depend on stopList being in travel
     * order.
     */
    public static String nextStopId(ArrayList stopList, String stopId){ 
        for(int i = 0; i < stopList.size(); i++){
            StopInfo stopInfo = (StopInfo)stopList.get(i);

            if(stopInfo.stopId.equals(stopId) && i < stopList.size() - 1){
                stopInfo = (StopInfo)stopList.get(i+1);
                return stopInfo.stopId;
            }
        }
        return stopId;
    }


    /**
     * Loads one specific city database with logging on and, for every route, downloads its
     * estimates, prints them and clears them before the next route.
     */
    public static void downloadTaichung(){
        ReadBusInfoDB.enableLog = true;
        File tmpDir = new File("tmp");
        if(!tmpDir.exists()) tmpDir.mkdirs();

        ArrayList dbFileList = new ArrayList();      
        dbFileList.add("citydb2/bustaichungdb");
        ReadBusInfoDB.initialize(dbFileList, "Zh_tw");
        for(Iterator it = ReadBusInfoDB.allRouteIdList.iterator(); it.hasNext();){
            String routeId = (String)it.next();
            RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
            System.out.println(routeInfo.name + " " + routeId );
            EstimateTimeDownloader downloader = new EstimateTimeDownloader();
            downloader.verbose = true;
            downloader.downloadRouteEstimates(routeId,"tmp"+"/estimateTimelon.json", new HashMap(), new Object(), 4);
            EstimateTimeInfo.printEstimateTime();
            EstimateTimeInfo.clear(routeId);
        }
    }

    /**
     * True when the route id starts with any configured prefix; with no list configured the answer
     * is always false.
     */
    public static boolean isAllowedPrefix(String routeId) { 
        try{
            if(routeIds == null) return false;
            for(int i = 0; i < routeIds.length; i++){
                if(routeId.startsWith(routeIds[i])) return true;
            }
        }catch(Exception ex){
            
        }
        return false;
    }

    /**
     * Takes characters 11 to 15 of a "yyyy-MM-ddTHH:mm:ss" style stamp, i.e. "HH:mm"; an empty
     * string comes back as is, and a non-empty string shorter than 16 characters throws.
     */
    private String extractHourMinute(String dateString){
        if(!dateString.isEmpty()){
            dateString = dateString.substring(11, 16); //get Hour:Minute
        }
        return dateString;
    }

    /**
     * Turns one response into stored estimates for one sub-route and returns 1 on success, 0 when
     * checkUpdateTime rejects the feed as stale, or -1 when anything throws; the caller retries
     * only on -1. With bCurrRecord true (a silent update) rows are not merged or written, but the
     * queue-data cache is still refreshed. stopPlateNums, when given, maps stop ids to bus plates
     * and is used to override or sanity-check the plates in the rows.
     */
    public int updateRouteEstimates(String cityName, String routeId, JSONArray estimateTimes, JSONArray busInfos, String routeFilterQ, HashMap downloadRouteIdCounts, boolean bCurrRecord, int retryRound, HashMap stopPlateNums){

        try{
            ArrayList stopList = ReadStopInfo.getStopInfoByRouteId(routeId);
            String goBackStopId = "";
            String backStopId = "";
            // As in storeRouteEstimates, maxSeq ends as the lowest sequence number in direction
            // "1"; findNearestStop and directionSeq subtract it so the first stop of that
            // direction counts as 1.
            int minSeq = 99999;
            int maxSeq = 99999;
            for (Iterator it = stopList.iterator(); it.hasNext();) {
                StopInfo stopInfo = (StopInfo)it.next();
                if(stopInfo.sequenceNo < minSeq && stopInfo.goBack.equals("0")){
                    minSeq = stopInfo.sequenceNo;
                    goBackStopId = stopInfo.stopId;
                }
                if(stopInfo.sequenceNo < maxSeq && stopInfo.goBack.equals("1")){
                    maxSeq = stopInfo.sequenceNo;
                    backStopId = stopInfo.stopId;
                }
            }
            
            HashMap sliceStopEstimateMap = new HashMap();
            // Inverts stopPlateNums into plate -> StopInfo for stops that exist on this route, so
            // each row can check where its bus was last reported.
            if(stopPlateNums != null){ //檢查這些車是不是在這個 route
                HashMap normalPStopPlateMap = new HashMap();
                for(Iterator it = stopPlateNums.keySet().iterator(); it.hasNext();){
                    String stopId = (String)it.next();
                    StopInfo cStopInfo = findStopById(stopList, stopId);
                    if(cStopInfo == null) continue;
                    HashSet plateNums = (HashSet)stopPlateNums.get(stopId);
                    for(Iterator itt = plateNums.iterator(); itt.hasNext();){
                        String plate = (String)itt.next();
                        normalPStopPlateMap.put(plate, cStopInfo);
                    }
                }
                sliceStopEstimateMap = normalPStopPlateMap;
            }
            
            HashMap adjustStopPlates = null;
            // Plates prefixed "@" are kept (without the "@") only if the same plate also appears
            // in a row for this route; unprefixed plates are always kept, and stops left with no
            // plates are dropped from the map.
            if(stopPlateNums != null && stopPlateNums.size() > 0){
                HashSet normalPlates = new HashSet();
                for(int i = 0; i < estimateTimes.length(); i++){
                    JSONObject estimate = estimateTimes.getJSONObject(i);
                    int subRoutePrefixLen = RouteDataPreparer.subRouteLength(cityName);
                    if(subRoutePrefixLen != -1){
                        String customRouteId = estimate.getString("SubRouteID");
                        if(customRouteId.length() > subRoutePrefixLen) customRouteId = customRouteId.substring(0, subRoutePrefixLen);
                        if(!customRouteId.equals(routeId)) continue;
                    }
                    else if(!estimate.getString("RouteID").equals(routeId)) continue;
                    String plate = "";
                    try{
                        plate = estimate.getString("platenumb");
                    }catch(Exception ex){

                    }
                    if(plate.isEmpty() || plate.equals("-1")) continue;
                    
                    normalPlates.add(plate);
                }
                HashMap validStopPlates = new HashMap();
                for(Iterator it = stopPlateNums.keySet().iterator(); it.hasNext();){
                    String stopId = (String)it.next();
                    HashSet plateNums = (HashSet)stopPlateNums.get(stopId);
                    HashSet validPlates = new HashSet();
                    for(Iterator iit = plateNums.iterator(); iit.hasNext();){
                        String plate = (String)iit.next();
                        if(plate.startsWith("@")){
                            String validPlate = plate.substring(1);
                            if(normalPlates.contains(validPlate)) validPlates.add(plate.substring(1));
                        }
                        else{
                            validPlates.add(plate);
                        }
                    }
                    if(validPlates.size() > 0) validStopPlates.put(stopId, validPlates);
                }
                adjustStopPlates = validStopPlates;
            }else adjustStopPlates = stopPlateNums;
                    
                    
            
            HashMap tmpPlateMap = new HashMap();
            HashMap validStopPlateFilterMap = new HashMap();
            HashMap stopPlateNumMap = new HashMap();
            HashMap tmpStopEstimateMap = new HashMap();
            // Stale or clock-skewed data stops the whole update with 0 before anything is cleared,
            // so the previous estimates stay in place.
            if(checkUpdateTime(cityName, routeId.substring(3), estimateTimes) == null) return 0;
            String subRouteAlias = routeId.substring(3);
            HashMap stopSessionMap = new HashMap();
            HashSet stopSet = new HashSet();
            boolean needStoreDepartureWarn = false;
            boolean hasQueueEstimates = false;
            for(int i = 0; i < estimateTimes.length(); i++){
                JSONObject estimate = estimateTimes.getJSONObject(i);
                int subRoutePrefixLen = RouteDataPreparer.subRouteLength(cityName);
                // Cities with a sub-route length match the first N characters of SubRouteID; the
                // rest match RouteID exactly.
                if(subRoutePrefixLen != -1){
                    String customRouteId = estimate.getString("SubRouteID");
                    if(customRouteId.length() > subRoutePrefixLen) customRouteId = customRouteId.substring(0, subRoutePrefixLen);
                    if(!customRouteId.equals(subRouteAlias)) continue;
                }
                else if(!estimate.getString("RouteID").equals(subRouteAlias)) continue;
                String stopId = estimate.getString("StopID");
                String goBackStr = estimate.get("Direction").toString();
                int stopSeq = -1;
                try{
                    stopSeq = estimate.getInt("StopSequence");
                }catch(Exception ex){

                }
                // The feed's StopSequence picks the nearest same-direction stop when a stop id
                // occurs several times on the route; if nothing matches, the first stop whose id
                // starts with the prefix is used, whatever its direction.
                StopInfo stopInfo = findNearestStop(stopList, cityName+stopId, goBackStr, maxSeq, stopSeq);
                if(stopInfo == null){ 
                    stopInfo = findStopByPrefix(stopList, cityName+stopId+"_");
                    if(stopInfo == null) continue;
                }
                // From here on stopId is the matched stop's id without the city prefix, including
                // its "_" suffixes, so keys built below line up with StopInfo ids.
                stopId = stopInfo.stopId.substring(3);

                String eTimeStr = null;
                try{
                    eTimeStr = estimate.get("EstimateTime").toString();
                }catch(Exception ex){

                }
                
                String stopStatusStr = "";
                String estimateStr;
                // A present EstimateTime (seconds) is used as is; otherwise the code is -3 when
                // IsLastBus is true and -1 when not, and for city "tan" a StopStatus of "4"
                // becomes -4.
                if(eTimeStr != null && !eTimeStr.isEmpty()){
                    estimateStr = eTimeStr;
                }else{
                    try{
                        stopStatusStr = estimate.get("StopStatus").toString();
                    }catch(Exception ex){
                        stopStatusStr = "";
                    }
                    boolean isLastBus = false;
                    try{
                        isLastBus = estimate.getBoolean("IsLastBus");
                    }catch(Exception ex){

                    }
                    if(isLastBus) estimateStr = "-3";
                    else estimateStr = "-1";
                    if(stopStatusStr.equals("4") && cityName.equals("tan")) estimateStr = "-4";
                }
                
                String updateTimeStr = "";
                try{
                    updateTimeStr = estimate.getString("UpdateTime");
                }catch(Exception ex){
                    updateTimeStr = "";
                }
                String nextBusTimeStr = "";
                try{
                    nextBusTimeStr = estimate.getString("NextBusTime");
                }catch(Exception ex){
                    nextBusTimeStr = "";
                }
                //判斷發車時間是不是已過時間，此時就將其轉成 -3 末班過表的 狀態
                if(nextBusTimeStr != null && !nextBusTimeStr.isEmpty()){     
                    
                    String currTime = currentTaipeiTime();     
                    String nextBusHourMinute = extractHourMinute(nextBusTimeStr);
                    // Both values are zero-padded "HH:mm", so string order equals time order: with
                    // the current time "14:05" and a next bus at "13:50" a not-yet-departed stop
                    // (status "3") becomes -3 and its next-bus time is dropped.
                    if(stopStatusStr.equals("3") && currTime.compareTo(nextBusHourMinute) > 0){
                        nextBusTimeStr = "";
                        estimateStr = "-3";
                    }
                }
                

                String platenumStr = "";
                try{
                    platenumStr = estimate.getString("PlateNumb");
                }catch(Exception ex){
                    platenumStr = "";
                }
                // For "tao" under source types 4 and 5, row plates are not used.
                if(cityName.equals("tao") && (DownloadEstimateTime.downloadSourceTypeTao == 4 || DownloadEstimateTime.downloadSourceTypeTao == 5)) platenumStr = "";
                boolean isAhead = false;
                if(sliceStopEstimateMap != null && sliceStopEstimateMap.size() > 0 && !platenumStr.isEmpty()){ //檢查需不需要採用 這台車 比這站還後面
                    if(!platenumStr.equals("-1")){

                        // isAhead is set when the same bus was last reported at a later stop of
                        // this route; addEstimate then will not let this row replace an existing
                        // estimate for the stop.
                        StopInfo targetStopInfo = (StopInfo)sliceStopEstimateMap.get(platenumStr); //這個車子準備要出現在哪個站了
                        if(targetStopInfo != null && stopInfo.sequenceNo < targetStopInfo.sequenceNo ){ //目標站在後面
                            isAhead = true;
                        }
                    }
                }

                // When adjusted plate data exists it replaces the row's plate completely: the
                // stop's plates joined by newlines, or an empty string if the stop has none.
                if(adjustStopPlates != null && adjustStopPlates.size() > 0){

                    if(adjustStopPlates.containsKey(stopInfo.stopId)){
                        Iterator it = ((HashSet)adjustStopPlates.get(stopInfo.stopId)).iterator();
                        platenumStr = "";
                        while(it.hasNext()){
                            String plate = (String)it.next();
                            if(!platenumStr.isEmpty()) platenumStr += "\n";
                            platenumStr += plate;
                        }
                        
                    }
                    else platenumStr = "";
                }
                // Only the "HH:mm" part of both times is kept; any next-bus time means a departure
                // time is already known, which blocks the timetable fallback below.
                String updateTime = extractHourMinute(updateTimeStr);
                String nextBusTime = extractHourMinute(nextBusTimeStr);
                if(nextBusTime != null && !nextBusTime.isEmpty()) needStoreDepartureWarn = true;
                
                
                int thisStopSeq = stopInfo.sequenceNo;
                String power = "";
                try{
                    // Queue data lives under "Estimates", either directly or inside an object's
                    // "Estimate" field; EstimateJsonBuilder.buildRouteString turns it into a
                    // string cached per city+stop in tmpPlateMap and also passed to addEstimate.
                    if(estimate.has("Estimates")){ //有排隊資料
                        Object _est = estimate.get("Estimates");
                        boolean array = (_est instanceof JSONObject);
                        JSONObject jsonEstimate = estimate;
                        String estimateName = "Estimates"; 
                        if(array){ //內部是Object, 預估資料在 Estimate 之下
                            JSONObject jsonObject = (JSONObject)_est;
                            if(jsonObject.has("Estimate")){                            
                                jsonEstimate = jsonObject;
                                estimateName = "Estimate"; 
                            }
                        } 
                        String key = stopInfo.stopId;
                        // A stop visited more than once on the route gets "_visit" added to its
                        // key so each visit keeps its own plates.
                        if(stopInfo.visit != 0) key += "_" + stopInfo.visit;

                        power = EstimateJsonBuilder.buildRouteString(key, stopPlateNumMap, jsonEstimate, "", nextBusTime, platenumStr, estimateStr, estimateName, "PlateNumb", "EstimateTime", true); 
                        
                        if(power != null && !power.isEmpty()){
                            tmpPlateMap.put(cityName+stopId, power);
                        }
                        else power = "";
                    }
                    else if(platenumStr != null && !platenumStr.isEmpty() && !platenumStr.equals("-1")){
                        String key = stopInfo.stopId;
                        if(stopInfo.visit != 0) key += "_" + stopInfo.visit;
                        stopPlateNumMap.put(key, platenumStr);
                    }
                }catch(Exception ex){

                }
                //檢查有沒有 這個route這個方向這個站的第二筆到站資訊
                String stopKey = thisStopSeq+"_"+stopId;

                // The first time a (sequence, stop) pair is seen, a stop id already seen at
                // another sequence gets a session suffix: a stop "1234_0" at sequence 5 keeps its
                // id, at sequence 30 it becomes "1234_0_1", and at a third sequence "1234_0_2".
                // Later rows of the same pair reuse the stored alias, so loop routes keep separate
                // entries per visit.
                if(!stopSet.contains(stopKey)){
                    stopSet.add(stopKey);                           
                    Integer renewNum = (Integer)stopSessionMap.get(stopId);
                    if(renewNum != null){
                        int renew = renewNum;
                        renew += 1;
                        stopSessionMap.put(stopId, renew);                     
                        stopId += "_" + (renewNum+1);
                        validStopPlateFilterMap.put(stopKey, stopId);
                    }else stopSessionMap.put(stopId, 0);                            
                }
                if(stopSet.contains(stopKey) && validStopPlateFilterMap.get(stopKey) != null){
                    stopId = (String)validStopPlateFilterMap.get(stopKey);
                }

                if(!bCurrRecord){
                    // estimateStr is always numeric here, but a non-numeric Direction throws and
                    // the whole update returns -1.
                    addEstimate(tmpStopEstimateMap, cityName+stopId, platenumStr, updateTime, nextBusTime, Integer.parseInt(estimateStr), null, thisStopSeq, Integer.parseInt(goBackStr), power, isAhead);
                }
                int directionSeq = stopInfo.sequenceNo;
                // Direction-1 sequences are shifted so that direction's first stop is 1; a -1
                // there means no bus is predicted at a departure stop, which is what triggers the
                // schedule fallback.
                if(stopInfo.goBack.equals("1")) directionSeq = directionSeq - maxSeq + 1;
                if(directionSeq == 1 && estimateStr.equals("-1")){
                    hasQueueEstimates = true;
                }
            }
            // When duplicate stops were found the schedule fallback is skipped for this route.
            boolean needClear = resolveDuplicateStops(cityName+subRouteAlias, stopList,tmpStopEstimateMap);
            HashMap dupStopEstimateMap = new HashMap();
            boolean nowIsLateNight = DateDiff.isLateNight(cityName+subRouteAlias);
            // The fallback runs only outside late night, when a departure stop has no estimate,
            // the feed gave no next-bus times, and the city is not one of the listed codes.
            if(!needClear && !nowIsLateNight && hasQueueEstimates && !needStoreDepartureWarn && !cityName.equals("tan") && !cityName.equals("tpe") && !cityName.equals("ntp") && !cityName.equals("tch") && !cityName.equals("tao") && !cityName.equals("ksn") && !cityName.equals("len")){ 
                if(!scheduleLoaded) {
                    if(verbose) System.out.println("Download Schedule: " + routeFilterQuery);
                    String motcsNum = null;
                    // retryRound is the number of '@'-joined sub-routes, so multi-route downloads
                    // pass "1" to the schedule download.
                    if(retryRound > 1) motcsNum = "1";
                    if(DownloadEstimateTime.isInterCity(cityName)){
                        // Only inter-city routes fetch a schedule here; for others scheduleLoaded
                        // is still set, so fillSchedule reuses whatever cachedSchedule already
                        // holds.
                        if(DownloadEstimateTime.downloadSourceTypeSchedule == 0) cachedSchedule = fetchSchedule(cityName, this.routeFilterQuery.toString());
                        else {
                            cachedSchedule = HttpFetcher.downloadSchedules(
                                this.routeIdsInstance, 
                                null, 
                                null,
                                null, 
                                null, 
                                null, 
                                motcsNum);
                        }
                    }
                    if(cachedSchedule == null) cachedSchedule = new JSONArray();
                    scheduleLoaded = true;
                }
                fillSchedule(cityName+subRouteAlias, tmpStopEstimateMap, dupStopEstimateMap, goBackStopId, backStopId, cachedSchedule, stopList, maxSeq);
                
            }
            
            // Old estimates are cleared only when this response produced at least one stop, so an
            // empty match keeps the last stored values.
            if(tmpStopEstimateMap.size() > 0 && !bCurrRecord) EstimateTimeInfo.clear(cityName+subRouteAlias);
            
            if(!bCurrRecord)
            writeEstimates(cityName+subRouteAlias, tmpStopEstimateMap, dupStopEstimateMap, !bCurrRecord);
             
            if(cityName.equals("tpe") && !bCurrRecord) EstimateTimeInfo.clearPlateNum(cityName+subRouteAlias);
                       
            // The queue-data cache is replaced even on silent updates.
            EstimateJsonBuilder.putCache(cityName+subRouteAlias, tmpPlateMap);

            // The per-stop plate map is swapped in (clear, then set) only when this response
            // supplied plates.
            if(!bCurrRecord && stopPlateNumMap.size() > 0){
                
                EstimateTimeInfo.clearEstimatePlateNum(cityName+subRouteAlias); 
                EstimateTimeInfo.setEstimatePlateNum(cityName+subRouteAlias, stopPlateNumMap);
            }
        }catch (Exception e) {
            e.printStackTrace();
            return -1;
        }  
        return 1;
    }
    
    /**
     * Returns the first StopInfo in list order whose id starts with the prefix, or null.
     */
    public StopInfo findStopByPrefix(ArrayList stopList, String stopPrefix){
        StopInfo theInfo = null;
        for (Iterator it = stopList.iterator(); it.hasNext();) {
            StopInfo stopInfo = (StopInfo)it.next();    
            if(stopInfo.stopId.startsWith(stopPrefix)) return stopInfo;
        }
        return theInfo;
    }

    /**
     * Like findStopByPrefix but limited to stops whose goBack equals the direction number as text.
     */
    public StopInfo findStopByDirection(ArrayList stopList, String stopPrefix, int direction){
        StopInfo theInfo = null;
        for (Iterator it = stopList.iterator(); it.hasNext();) {
            StopInfo stopInfo = (StopInfo)it.next();  
            if(stopInfo.goBack.equals(""+direction)){
                if(stopInfo.stopId.startsWith(stopPrefix)) return stopInfo;
            }        
        }
        return theInfo;
    }
    
    /**
     * Among stops in direction dir whose id before the first "_" equals stopPrefix exactly,
     * returns the one whose sequence (direction-1 shifted to start at 1) is closest to targetSeq;
     * ties keep the earlier stop. For example, matches at sequences 3 and 18 with target 17 give
     * distances 14 and 1, so the stop at 18 wins. A targetSeq of -1 returns the first match.
     */
    public StopInfo findNearestStop(ArrayList stopList, String stopPrefix, String dir, int maxSeq, int targetSeq){
        int distance = 100000;
        StopInfo theInfo = null;
        
        for (Iterator it = stopList.iterator(); it.hasNext();) {
            StopInfo stopInfo = (StopInfo)it.next();
            if(!stopInfo.goBack.equals(dir)) continue;
            if(!stopInfo.stopId.split("_")[0].equals(stopPrefix)) continue;
            if(targetSeq == -1) return stopInfo; //直接回傳同站

            int thisSeq = stopInfo.sequenceNo;
            if(dir.equals("1")) thisSeq = (thisSeq - maxSeq) + 1;
            int dist = Math.abs(thisSeq - targetSeq);
            if(dist < distance){
                distance = dist;
                theInfo = stopInfo;
            }
        }
        return theInfo;
    }

    /**
     * Current wall time as zero-padded "HH:mm" in Asia/Taipei, suitable for string comparison with
     * the feed's times.
     */
    public String currentTaipeiTime(){
        try{
            Date time = new Date();
            DateFormat format = new SimpleDateFormat("HH:mm"); 
            format.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
            return format.format(time);
        }catch(Exception ex){

        }
        return null;
    }
    
    /**
     * Returns the response text for a URL, first from ResponseCache and otherwise over the
     * network, caching only successful bodies under the original URL. Any URL containing "https"
     * goes to downloadHttpsWithRetry; plain HTTP is handled here with the same auth switching, and
     * a 301/302 with a Location header is followed once through the HTTPS downloader, keeping the
     * redirect result under the original URL.
     */
    public String downloadWithRetry(String dataUrl, String outputFile, int retry){
        String requestUrl = dataUrl;
        String data = ResponseCache.get(dataUrl);
        if(data != null) return data;
        if(dataUrl.toLowerCase().contains("https")){
            data = downloadHttpsWithRetry(dataUrl, outputFile, retry);
            if(data != null){
                ResponseCache.put(dataUrl, data);
            }
            return data;
        }
        boolean bApiKey = dataUrl.toLowerCase().contains(StringDecoder.decode("p@t2x#.!t1r$a4n1s8p$o1r4t@"));
        boolean bMotcs = dataUrl.toLowerCase().contains(StringDecoder.decode("t2d@xc.!terfavnys7p2o2r4t6"));
        
        boolean useApiKey = bMotcs ? MotcApiConfig.isAuthEnabled() : true;
        boolean useOAuth = false;
        
        int tryCount = retry;
        int trySlot = 0;
        while(tryCount > 0){
            trySlot = (int)(Math.random()*10000);    
            HttpURLConnection connection = null;
            try{
                if (verbose) System.out.println("[BUS] Downloading ...." + dataUrl);
                ReadBusInfoDB.log("[MOTCDOWNLOAD ID#" + trySlot + "] " + dataUrl );
                URL url = new URL(requestUrl);
                int [] requestTimeout = MotcApiConfig.requestTimeouts();
                
                connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(requestTimeout[0]);
                connection.setReadTimeout(requestTimeout[1]);
                connection.setRequestProperty("User-Agent", USER_AGENT);
                if(useApiKey){
                    MotcApiConfig.addAuthHeaders(dataUrl, connection, useOAuth);
                }
                connection.setRequestProperty("Accept-Encoding", "gzip");
                int responseCode = connection.getResponseCode();
                if(responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_MOVED_PERM){
                    String newUrl = connection.getHeaderField("Location");
                    
                    if(newUrl != null){
                        requestUrl = newUrl;
                        // The redirect target gets the full retry count of its own and its result
                        // is returned straight away, ending this loop.
                        String redirectData = downloadHttpsWithRetry(newUrl, outputFile, retry);
                        if(redirectData != null){
                            ResponseCache.put(dataUrl, redirectData);
                        }
                        
                        return redirectData;
                    }
                }else if (responseCode == HttpURLConnection.HTTP_OK) { // success
                        // As in the HTTPS path the body is assumed to be gzip; a failure lands in
                        // the generic catch and uses one attempt.
                        InputStream inputStream = connection.getInputStream(); 
                        GZIPInputStream gzipInputStream = new GZIPInputStream(inputStream);
                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                        byte[] data2 = new byte[8192];
                        int nRead;
                        while ((nRead = gzipInputStream.read(data2)) > 0) {
                          buffer.write(data2, 0, nRead);
                        }

                        data = new String(buffer.toByteArray(), "UTF-8");  

                        buffer.close();
                        gzipInputStream.close();
                        inputStream.close();

                        ResponseCache.put(dataUrl, data); //快取資料
                        if (verbose) System.out.println(data);               
                    
                    if(ReadBusInfoDB.enableLog)
                    try{
                        int logLength = data.length() > 300 ? 300 : data.length();
                        ReadBusInfoDB.log("[MOTCRESULT ID#" + trySlot + "] " + data.substring(0, logLength));
                    }catch(Exception ex){}
                    
                } else{
                    if (verbose) System.out.println("No file to download. Server replied HTTP code: " + responseCode);
                    //授權被拒時切換授權方式重試, 不計入重試次數
                    if(bApiKey && (responseCode == 429 || responseCode == 401) && useApiKey){
                        if(!useOAuth) useOAuth = true;
                        else useApiKey = false;
                        continue;
                    }else if(bMotcs && (responseCode == 429 || responseCode == 401) && !useApiKey){
                        useApiKey = true;
                        MotcApiConfig.resetAuth();
                        continue;
                    }else if(bMotcs && (responseCode == 429 || responseCode == 401) && useApiKey){
                        tryCount = 0;
                    } 
                }
                connection.disconnect();
            }catch(MalformedURLException e){
                e.printStackTrace();
            }catch(Exception io){

            }finally{
                if(connection != null) connection.disconnect();
            }
            if(data != null){
                break;
            }
            ReadBusInfoDB.log("[MOTCDOWNLOAD ID#" + trySlot + "] Failed" );
            tryCount = tryCount - 1;
            if (verbose) System.err.println("Retry downloading http, nTry="+tryCount);
        }
        return data;
    }

    //檢查資料的 UpdateTime / SrcUpdateTime, 過舊或與現在差太多時回傳 null
    public String checkUpdateTime(String cityName, String routeIdAlias, JSONArray estimateTimes){
        // The newest UpdateTime is the larger string of the rows (or lastUpdateTime when set), and
        // the SrcUpdateTime kept is the lexically smallest non-empty value among SrcUpdateTime or
        // SrcTransTime. A result of "" (no UpdateTime) lets the caller go on without recording
        // anything, while null tells it the data is stale.
        String newestUpdateTime = lastUpdateTime;
        if(newestUpdateTime == null) newestUpdateTime = "";
        String newestSrcUpdateTime = lastSrcUpdateTime;
        if(newestSrcUpdateTime == null) newestSrcUpdateTime = "";
        String depositRouteId = "";
        for(int i = 0; i < estimateTimes.length(); i++){
            try{
                JSONObject estimate = estimateTimes.getJSONObject(i);
                int subRoutePrefixLen = RouteDataPreparer.subRouteLength(cityName);
                String customRouteId;
                if(subRoutePrefixLen != -1){
                    customRouteId = estimate.getString("SubRouteID");
                    if(customRouteId.length() > subRoutePrefixLen) customRouteId = customRouteId.substring(0, subRoutePrefixLen);
                    if(!customRouteId.equals(routeIdAlias)) continue;
                }else{
                    customRouteId = estimate.getString("RouteID");
                    if(!customRouteId.equals(routeIdAlias)) continue;
                }
                // depositRouteId ends as the city plus the id of the last matching row; it keys
                // the per-route times stored in EstimateTimeInfo.
                depositRouteId = cityName + customRouteId;
                if(lastUpdateTime == null){
                    String updateTime;
                    try{
                        updateTime = estimate.getString("UpdateTime");
                    }catch(Exception ex){
                        updateTime = "";
                    }
                    if(!updateTime.isEmpty() && updateTime.compareTo(newestUpdateTime) > 0) newestUpdateTime = updateTime;
                }
                if(lastSrcUpdateTime == null){
                    String srcUpdateTime;
                    try{
                        srcUpdateTime = estimate.getString("SrcUpdateTime");
                    }catch(Exception ex){
                        srcUpdateTime = "";
                    }
                    if(srcUpdateTime.isEmpty()){
                        try{
                            srcUpdateTime = estimate.getString("SrcTransTime");
                        }catch(Exception ex){

                        }
                    }
                    if(!srcUpdateTime.isEmpty()){
                        // A later value is kept only when it sorts strictly below the current one,
                        // so the loop ends with the smallest source time seen.
                        if(!newestSrcUpdateTime.isEmpty() && srcUpdateTime.compareTo(newestSrcUpdateTime) >= 0) continue;
                        newestSrcUpdateTime = srcUpdateTime;
                    }
                }
            }catch(JSONException ex){
                ex.printStackTrace();
            }
        }
        if(verbose){
            Date now = new Date();
            System.out.println("Now: " + now);
            String routeUpdateTime = EstimateTimeInfo.getRouteUpdateTime(depositRouteId);
            String routeSrcUpdateTime = EstimateTimeInfo.getRouteSrcUpdateTime(depositRouteId);
            System.out.println("UpdateTime:\n" + newestUpdateTime + "\n" + routeUpdateTime + "\nSrcUpdateTime:\n" + newestSrcUpdateTime + "\n" + routeSrcUpdateTime);
        }
        if(newestUpdateTime.isEmpty()) return "";

        Date currDate = new Date();
        // Stamps of 19 or more characters are read as "yyyy-MM-dd HH:mm:ss" in GMT+08:00; if they
        // differ from now by more than 300 seconds either way the data is rejected, e.g. a stamp
        // at 10:00:00 read at 10:06:00 gives -360, whose absolute value exceeds 300.
        if(newestUpdateTime.length() > 18){
            String updateDateStr = newestUpdateTime.substring(0, 19).replace("T", " ");
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
            try{
                Date updateDate = formatter.parse(updateDateStr);
                long now = currDate.getTime();
                int diffSeconds = (int)((updateDate.getTime() - now) / 1000);
                if((diffSeconds < 0 ? diffSeconds * -1 : diffSeconds) > 300) return null;
            }catch(ParseException ex){
                ex.printStackTrace();
            }
        }
        String routeUpdateTime = EstimateTimeInfo.getRouteUpdateTime(depositRouteId);
        // An UpdateTime that sorts below the one stored for the route means an older feed than
        // already applied, so it is rejected.
        if(routeUpdateTime != null && newestUpdateTime.compareTo(routeUpdateTime) < 0){
            if(verbose) System.err.println("UpdateTime is old: " + newestUpdateTime + " last:" + routeUpdateTime);
            return null;
        }
        // The route's UpdateTime is recorded before the source-time check, so a feed rejected for
        // its source time still advances the stored UpdateTime.
        EstimateTimeInfo.setRouteUpdateTime(depositRouteId, newestUpdateTime);
        String routeSrcUpdateTime = EstimateTimeInfo.getRouteSrcUpdateTime(depositRouteId);
        if(!newestSrcUpdateTime.isEmpty()){
            if(routeSrcUpdateTime != null){
                if(verbose){
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    formatter.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
                    try{
                        Date srcDate = formatter.parse(newestSrcUpdateTime.compareTo(routeSrcUpdateTime) < 0
                                ? routeSrcUpdateTime.replace("T", " ") : newestSrcUpdateTime.replace("T", " "));
                        int diffSeconds = (int)(currDate.getTime() - srcDate.getTime()) / 1000;
                        System.out.println("SrcUpdateDiff: " + diffSeconds);
                    }catch(Exception ex){

                    }
                }
                // A source time below the stored one rejects the feed; otherwise the stored source
                // time is advanced.
                if(newestSrcUpdateTime.compareTo(routeSrcUpdateTime) < 0){
                    ReadBusInfoDB.log("**** newestSrcUpdateTime < lastSrcupdatetime");
                    if(verbose) System.err.println("srcUpdateTime is old: " + newestSrcUpdateTime + " last:" + routeSrcUpdateTime);
                    return null;
                }
            }
            EstimateTimeInfo.setRouteSrcUpdateTime(depositRouteId, newestSrcUpdateTime);
        }
        return newestUpdateTime;
    }

    /**
     * Returns the earliest "HH:mm" entry of the list that is not before the current minute, or ""
     * when all have passed or parsing fails. With times 08:00, 08:30 and 09:00 at 08:10 the
     * differences are -10, 20 and 50, so "08:30" is returned.
     */
    public String nearestScheduleTime(String targetHMStr, ArrayList targetTimeTbl){      
                
        String nearestTime = "";
        try {
            Date currDate = new Date();
            String currDateStr = String.format("%04d", currDate.getYear()+1900)+"/"+String.format("%02d", currDate.getMonth()+1)+"/"+String.format("%02d", currDate.getDate());

            DateFormat formatter = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));

            int targetDiff = 99999999;
            for(Iterator it = targetTimeTbl.iterator(); it.hasNext();){
                String timeStr = (String)it.next();
                int timeDiff = minutesBetween(formatter.parse(currDateStr+" "+timeStr+":00"), currDate);
                if(timeDiff >=0 && timeDiff < targetDiff){                    
                    nearestTime = timeStr;
                    targetDiff = timeDiff;
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return nearestTime;
    }
  
    /**
     * Uses the route's own schedule list: index dayOffset holds direction-0 times and dayOffset+1
     * direction-1 times, with offset 0 on weekdays and 2 on weekends. Each direction's nearest
     * upcoming time is stored under the given stop key, and nothing is stored when none remains.
     */
    public HashMap buildScheduleEstimates(RouteInfo routeInfo, String goBackKey, String backKey){

        HashMap tmpMap = new HashMap();
        try {
            Date currDate = new Date();
            String currDateStr = String.format("%04d", currDate.getYear()+1900)+"/"+String.format("%02d", currDate.getMonth()+1)+"/"+String.format("%02d", currDate.getDate());

            DateFormat formatter = new SimpleDateFormat("yy/MM/dd HH:mm:ss");

            Calendar c = Calendar.getInstance();
            boolean firstDaySunday = (c.getFirstDayOfWeek() == Calendar.SUNDAY);    
            int theDayOfWeek = c.get(Calendar.DAY_OF_WEEK);
            // When the default calendar starts the week on Sunday, DAY_OF_WEEK 1..7 becomes 0..6,
            // so 0 (Sunday) and 6 (Saturday) pick the weekend tables.
            if(firstDaySunday) theDayOfWeek = theDayOfWeek - 1; //////theDayOfWeek 是1-7，下面用0-6表示

            String hhMMStr = String.format("%02d", currDate.getHours())+":"+String.format("%02d", currDate.getMinutes());
            ArrayList schedule = routeInfo.getSchedule();
            int dayOffset = 0; //那天
            if(theDayOfWeek == 0 || theDayOfWeek == 6){
                dayOffset = 2;
            }
            //GoBack0
            if(schedule != null){
            ArrayList timetables = (ArrayList)schedule.get(dayOffset);
            if(timetables != null){
                String schedTime = nearestScheduleTime(hhMMStr, timetables);
                if(!schedTime.isEmpty()) tmpMap.put(goBackKey, schedTime);
            }
            timetables = (ArrayList)schedule.get(dayOffset+1);
            if(timetables != null){
                String schedTime = nearestScheduleTime(hhMMStr, timetables);
                if(!schedTime.isEmpty()) tmpMap.put(backKey, schedTime);
            } 
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }   
        return tmpMap;
    }    

    /**
     * fillSchedule passes a city-prefixed route id as cityName: its first three characters become
     * the city code and the full value is handed on so buildTimetableEstimates can strip the
     * prefix to get the route alias.
     */
    public HashMap buildRouteTimetable(String cityName, String inputRouteId, HashMap validStopPlateFilterMap, JSONArray estimateTimes){  
        HashMap tmpMap = new HashMap();
        if(estimateTimes != null){
            try {
                tmpMap = buildTimetableEstimates(cityName.substring(0, 3), cityName, estimateTimes, validStopPlateFilterMap);
            }catch(Exception ex){
                ex.printStackTrace();
            }     
        }
        return tmpMap;
    }    
    //由時刻表找出各站最接近的班次時間, 末班已過的方向記錄在 validStopPlateFilterMap
    public HashMap buildTimetableEstimates(String cityNameCode, String cityName, JSONArray timetables, HashMap validStopPlateFilterMap){        
        Date currDate = new Date();
        DateFormat dayFormat = new SimpleDateFormat("yyyy/MM/dd");
        dayFormat.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        String currDateStr = dayFormat.format(currDate);
        DateFormat formatter = new SimpleDateFormat("yy/MM/dd HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT+08:00"));
        // The week is forced to start on Sunday, so the subtraction below always yields 0..6 and
        // indexes weekdayNames directly.
        c.setFirstDayOfWeek(Calendar.SUNDAY);
        boolean firstDaySunday = (c.getFirstDayOfWeek() == Calendar.SUNDAY);    
        int theDayOfWeek = c.get(Calendar.DAY_OF_WEEK);
        if(firstDaySunday) theDayOfWeek = theDayOfWeek - 1; //////theDayOfWeek 是1-7，下面用0-6表示

        HashMap tmpMap = new HashMap();
        try {
            ArrayList goBackList = new ArrayList();
            goBackList.add("0"); goBackList.add("1");

            String deleteRouteId = cityName.substring(3);
            for (Iterator it = goBackList.iterator(); it.hasNext();) {
                String goBack = (String)it.next();
                                
                int mostRecentDiff = 99999999, lastTimeDiff = -99999999;
                JSONArray nearestTimetables = null, lastTimetables = null;
                for(int i = 0; i < timetables.length(); i++){
                    JSONObject timetableJson = timetables.getJSONObject(i);
                    int subRoutePrefixLen = RouteDataPreparer.subRouteLength(cityNameCode);
                    if(subRoutePrefixLen != -1){
                        String customRouteId = timetableJson.getString("SubRouteID");
                        if(customRouteId.length() > subRoutePrefixLen) customRouteId = customRouteId.substring(0, subRoutePrefixLen);
                        if(!customRouteId.equals(deleteRouteId)) continue;
                    }
                    else if(!timetableJson.getString("RouteID").equals(deleteRouteId)) continue;
                    if(!goBack.equals(""+timetableJson.getInt("Direction"))) continue;
                    
                    JSONArray trips = null;
                    try{
                        trips = timetableJson.getJSONArray("Timetables");                
                    }catch(Exception ex){

                    }
                    if(trips == null) continue;
                    for(int j = 0; j < trips.length(); j++){
                        JSONObject trip = trips.getJSONObject(j);
                        Integer bServiceDay = null;
                        try{ 
                            bServiceDay = trip.getJSONObject("ServiceDays").getInt(EstimateTimeDownloader.weekdayNames[theDayOfWeek]);
                        }catch(Exception exp){
                        }
                        // Both "ServiceDays" and "ServiceDay" are tried; a trip with neither is
                        // treated as running today.
                        if(bServiceDay == null){
                            try{
                                bServiceDay = trip.getJSONObject("ServiceDay").getInt( EstimateTimeDownloader.weekdayNames[theDayOfWeek] );
                            }catch(Exception exp){

                            }
                        }
                        if(bServiceDay == null || bServiceDay == 1){ // 這天有安排班次                                                                                                   
                            JSONArray stopTimes = trip.getJSONArray("StopTimes");
                            for(int k = 0; k < stopTimes.length(); k++){
                                JSONObject departure = stopTimes.getJSONObject(k);
                                int stopSeq = departure.getInt("StopSequence");
                            
                                // Only the first stop's time decides which trip is chosen; the
                                // rest of the trip's stops are copied afterwards.
                                if(stopSeq != 1) continue;
                                String time = departure.getString("ArrivalTime");

                                int timeDiff = minutesBetween(formatter.parse(currDateStr+" "+time+":00"), currDate);

                                if(timeDiff >= 0 && timeDiff < mostRecentDiff){
                                    mostRecentDiff = timeDiff;
                                    nearestTimetables = stopTimes;
                                }
                                if(timeDiff < 0 && timeDiff > lastTimeDiff){
                                    lastTimeDiff = timeDiff;
                                    lastTimetables = stopTimes;
                                }
                            }   
                        }     
                    }     
                }
                
                // With departures at 07:00 and 07:30 and the time 07:40, no trip is ahead, so the
                // 07:30 trip (difference -10) is used and marked as passed; its stops still ahead,
                // such as 07:50, keep their times.
                if(nearestTimetables == null){
                    nearestTimetables = lastTimetables;
                }
                if(nearestTimetables == null) continue;

                boolean lastBusPassed = false;
                for(int k = 0; k < nearestTimetables.length(); k++){
                    JSONObject stopJson = nearestTimetables.getJSONObject(k);
                    if(stopJson.getInt("StopSequence") == 1){
                        String time = stopJson.getString("ArrivalTime");
                        if(minutesBetween(formatter.parse(currDateStr+" "+time+":00"), currDate) < 0){
                            lastBusPassed = true;
                            break;
                        }
                    }
                }
                if(lastBusPassed) validStopPlateFilterMap.put(goBack, 1);

                for(int k = 0; k < nearestTimetables.length(); k++){
                    JSONObject stopJson = nearestTimetables.getJSONObject(k);
                    int stopSeq = stopJson.getInt("StopSequence");
                    String stopId = stopJson.getString("StopID");
                    String arrivalTime = "";
                    try{
                        arrivalTime = stopJson.getString("ArrivalTime");
                    }catch(Exception ex){

                    }
                    // Stops are labelled only when the whole trip has left and their own time has
                    // passed too.
                    if(minutesBetween(formatter.parse(currDateStr+" "+arrivalTime+":00"), currDate) < 0 && lastBusPassed){
                        arrivalTime = "末班已過";
                    }
                    String targetStopId;
                    if(!cityNameCode.equals("ntp") && !cityNameCode.equals("ksn") && !cityNameCode.equals("kin")){
                        targetStopId = stopId + "_" + goBack;
                    }else{
                        targetStopId = stopId + "_" + goBack + "_" + stopSeq;
                    }
                    if(!arrivalTime.isEmpty()) tmpMap.put(cityNameCode + targetStopId, arrivalTime);
                }
            }

        }catch(Exception ex){
            ex.printStackTrace();
        }     

        return tmpMap;    
    }

    /**
     * Builds route id -> (stop id -> set of plates) from bus position rows for each '@'-joined
     * sub-route, counting only buses whose DutyStatus is 0 or 1 and BusStatus is 0. A bus with
     * A2EventType 0 is filed under the next stop, and a bus at the last stop of its direction gets
     * an "@" prefix that updateRouteEstimates later checks against the estimate rows. Any error in
     * one sub-route drops that sub-route's remaining rows; a routeId of three characters or fewer
     * returns an empty map.
     */
    public HashMap buildPlateNumMap(String routeId, JSONArray busInfos){

        HashMap stopPlateNumMap = new HashMap(); //key = routeId, value = HashMap(stopId -> HashSet of plate numbers)
        
        if(routeId.length() <= 3) return stopPlateNumMap;
        String[] routeIds = routeId.split("@");
        for(int j = 0; j < routeIds.length; j++){
            routeId = routeIds[j];
            String cityName = routeId.substring(0, 3);
            String routeIdAlias = routeId.substring(3);
            int subRouteLength = RouteDataPreparer.subRouteLength(cityName);
            if(subRouteLength != -1){
                String subRouteID = routeIdAlias.substring(0, 4);
            }
            try{
                ArrayList stopList = ReadStopInfo.getStopInfoByRouteId(routeId);
                String goBackStopId = null;
                String backStopId = null;
                int minSeq = -1;
                int maxSeqBack = -1;
                // Here the highest sequence in each direction is taken, so goBackStopId and
                // backStopId name the last stop of directions 0 and 1.
                for (int j1 = 0; j1 < stopList.size(); j1++) {
                    StopInfo stopInfo = (StopInfo)stopList.get(j1);
                    if(stopInfo.goBack.equals("0")){
                        if(stopInfo.sequenceNo > maxSeqBack){
                            maxSeqBack = stopInfo.sequenceNo;
                            goBackStopId = stopInfo.stopId;
                        }
                    }
                    if(stopInfo.goBack.equals("1")){
                        if(stopInfo.sequenceNo > minSeq){
                            minSeq = stopInfo.sequenceNo;
                            backStopId = stopInfo.stopId;
                        }
                    }
                }

                HashSet plateSet = new HashSet();
                for(int i = 0; i < busInfos.length(); i++){
                    JSONObject busInfo = busInfos.getJSONObject(i);
                    boolean skip = false;
                    int preFixLength = RouteDataPreparer.subRouteLength(cityName);
                    if(preFixLength != -1){
                        String customRouteId = busInfo.getString("SubRouteID");
                        if(customRouteId.length() > preFixLength) customRouteId = customRouteId.substring(0, preFixLength);
                        if(!customRouteId.equals(routeIdAlias)) skip = true;
                    }
                    else 
                    if(!busInfo.getString("RouteID").equals(routeIdAlias)) skip = true;

                    if(!skip){
                        String plateNum = busInfo.getString("PlateNumb");
                        // Empty, "-1" and "-" plates, and plates already seen in this sub-route,
                        // are not stored again.
                        if(plateNum.isEmpty() || plateNum.equals("-1") || plateNum.equals("-") || plateSet.contains(plateNum)) skip = true;
                        else{
                            plateSet.add(plateNum);
                        }

                        int isRunning = -1;
                        try{
                            isRunning = busInfo.getInt("DutyStatus");
                        }catch(Exception ex){

                        }

                        int isNormal = -1;
                        try{
                            isNormal = busInfo.getInt("BusStatus");
                        }catch(Exception ex){

                        }

                        if(!skip && (isRunning == 0 || isRunning == 1) && isNormal == 0){
                            int eventType = -1;
                            try{
                                eventType = busInfo.getInt("A2EventType");
                            }catch(Exception ex){

                            }
                            String stopId = busInfo.getString("StopID");
                            int goBack = busInfo.getInt("Direction");

                            StopInfo stopInfo = findStopByDirection(stopList, cityName+stopId+"_", goBack);
                            if(stopInfo != null){
                                String targetStopId = stopInfo.stopId;
                                if(eventType == 0) targetStopId = nextStopId(stopList, targetStopId); //eventType 0 時往後推一站
                                if(goBack == 0 && targetStopId.equals(goBackStopId)) plateNum = "@"+plateNum; //在此方向最後一站的車加上 @
                                if(goBack == 1 && targetStopId.equals(backStopId)) plateNum = "@"+plateNum;
                                // The nested map and sets are created lazily; the "continue"
                                // statements only skip work already done for a new map or set.
                                HashMap stopPlateMap = (HashMap)stopPlateNumMap.get(routeId);                                    
                                if(stopPlateMap == null){
                                    stopPlateMap = new HashMap(); 
                                    HashSet plateNums = new HashSet();
                                    plateNums.add(plateNum);
                                    stopPlateMap.put(targetStopId, plateNums);
                                    stopPlateNumMap.put(routeId, stopPlateMap);
                                    continue;                                        
                                }
                                HashSet plateNums = (HashSet)stopPlateMap.get(targetStopId); 
                                if(plateNums == null){
                                    plateNums = new HashSet();
                                    plateNums.add(plateNum);
                                    stopPlateMap.put(targetStopId, plateNums);                              
                                    continue;
                                }else{
                                    plateNums.add(plateNum);
                                }
                            }                            
                        }
                    }

                }   

            }catch (Exception e) {

            }  
        }
        
        return stopPlateNumMap;
    }

    /**
     * Downloads the bus timetables for the routes in the filter with a single attempt and returns
     * them as an array, or null when the download or parse fails. Except for tan and kin, the
     * filter also requires that today's weekday is a service day, e.g. "(RouteID eq 'X') and
     * Timetables/any(d:d/ServiceDay/Monday eq '1')".
     */
    public JSONArray fetchSchedule(String cityName, String fallbackRouteFilterQuery){ 
        JSONArray tables = null;
        try {
            Calendar c = Calendar.getInstance();
            c.setFirstDayOfWeek(Calendar.SUNDAY);
            boolean firstDaySunday = (c.getFirstDayOfWeek() == Calendar.SUNDAY);
            int theDayOfWeek = c.get(Calendar.DAY_OF_WEEK);
            
            if(firstDaySunday) theDayOfWeek = theDayOfWeek - 1; //////theDayOfWeek 是1-7，下面用0-6表示
            
            String scheduleFilterQuery = "Timetables/any(d:d/ServiceDay/"+EstimateTimeDownloader.weekdayNames[theDayOfWeek]+" eq '1')";
            String cityNameCode = CityCode.get(cityName);
            if( !cityName.equals("tan") && !cityName.equals("kin")) fallbackRouteFilterQuery = "("+fallbackRouteFilterQuery+") and " + scheduleFilterQuery; 
            // "int" keeps the inter-city endpoint, "ntp" has its own city path, and every other
            // city uses its code from CityCode with a $top of 300.
            String scheduleUrl = MotcApiConfig.getMOTCRoot()+"/Bus/Schedule/InterCity/?$top=100000&$format=JSON";
            if(cityName.equals("ntp")) scheduleUrl = MotcApiConfig.getMOTCRoot()+"/Bus/Schedule/City/NewTaipei/?$top=100000&$format=JSON";
            else if(!cityName.equals("int")) scheduleUrl = MotcApiConfig.getMOTCRoot()+"/Bus/Schedule/City/"+cityNameCode+"/?$top=300&$format=JSON"; 

            String fullUrl = scheduleUrl+"&$filter="+URLEncoder.encode(fallbackRouteFilterQuery)
                    +"&$select=RouteID,SubRouteID,Direction,Timetables";          
            String responseMessage = downloadWithRetry(fullUrl, "", 1);  
            if(responseMessage == null) return null;
            tables = new JSONArray(responseMessage);
            
            
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return tables;
    }
    
    /**
     * Sets the counter to 1 only for route ids already in the shared map; ids the caller never
     * registered are not added.
     */
    public void markDownloaded(String routeId){
        synchronized (lock) {
            if(((Integer)downloadCounts.get(routeId) != null)){
                downloadCounts.put(routeId, 1);
            }
        } 

    }

    
    /**
     * Replaces -1 estimates with scheduled departure times: picks a schedule source by city and
     * source type, then for each stop still at -1 whose key has a time not before now, sets -98
     * and stores that time in updateTime. For "tch" the HTTP schedule is tried first (source type
     * 1) and the route's stored timetable is used when it yields nothing.
     */
    public void fillSchedule(
        String depositRouteId, 
        HashMap thisStopEstimateMap, 
        HashMap validStopPlateFilterMap, 
        String goBackStopId, 
        String backStopId, 
        JSONArray cachedSchedule, 
        ArrayList stopList, 
        int maxSeq
    ){
        RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(depositRouteId);
        if(routeInfo == null) return;
        HashMap busSchedule = null;
        String cityName = depositRouteId.substring(0, 3);

        if(cityName.startsWith("tch")){
            if(DownloadEstimateTime.downloadSourceTypeSchedule == 1) busSchedule = HttpFetcher.downloadSchedule(depositRouteId, stopList, cachedSchedule, maxSeq, validStopPlateFilterMap);
            if(busSchedule == null || busSchedule.size() == 0) busSchedule = buildScheduleEstimates(routeInfo, goBackStopId, backStopId);
        }else if(DownloadEstimateTime.downloadSourceTypeSchedule == 0) busSchedule = buildRouteTimetable(depositRouteId, routeInfo.name, validStopPlateFilterMap, cachedSchedule);
        else busSchedule = HttpFetcher.downloadSchedule(depositRouteId, stopList, cachedSchedule, maxSeq, validStopPlateFilterMap);
        // The comparison is by string: zero-padded times compare in time order, and the last-bus
        // label from buildTimetableEstimates sorts above any digit string, so such stops also take
        // -98 and carry the label as their time.
        String currTime = currentTaipeiTime();
        for(Iterator it = thisStopEstimateMap.keySet().iterator(); it.hasNext();){
            String key = (String)it.next();            
            StopEstimate stopEstimate = (StopEstimate)thisStopEstimateMap.get(key);     
            if(stopEstimate.estimateTime != -1) continue; //是正常值則跳過
            String alias = (String)busSchedule.get(key);
            if(alias == null) continue;
            if(alias.compareTo(currTime) >= 0){
                stopEstimate.estimateTime = -98;
                stopEstimate.updateTime = alias;
            }
        }
    }

    /**
     * Merges one feed row into the per-stop map keyed by city+stop id. sameStopPlateNum is the
     * row's plate text and plateNum is the queue-data string kept in extraPlateNums. A new stop is
     * stored as given, with -1 turned into -98 and the next-bus time when one is known. For an
     * existing stop a row that is not older, not isAhead, and nearer (or, for "kee", any estimate
     * replacing -1) takes over, and the replaced plate moves into samePlateNums as
     * "plate@minutes". A not-older, farther row only adds its plate there.
     */
    public void addEstimate(HashMap stopEstimateMap, String stopId, String sameStopPlateNum, String updateTime, String nextBusTime, int estimateTime, String stopStatus, int stopSeq, int goBack, String plateNum, boolean isAhead){
        String city = stopId.substring(0, 3);
        StopEstimate stopEstimate = (StopEstimate)stopEstimateMap.get(stopId); 
        if(stopEstimate == null){
            
            stopEstimate = new StopEstimate(stopId, estimateTime, updateTime, sameStopPlateNum, stopStatus, stopSeq, goBack);
            if(!plateNum.isEmpty()){
                stopEstimate.extraPlateNums = plateNum;                
            }
            if(nextBusTime != null && !nextBusTime.isEmpty() && stopEstimate.estimateTime == -1){
                //沒有預估時間時改用下一班發車時間
                stopEstimate.estimateTime = -98;
                stopEstimate.updateTime = nextBusTime;
            }
            stopEstimateMap.put(stopId, stopEstimate);           
        }else{
            if(verbose){
                System.out.println("Exists StopId: " + stopEstimate.stopSeq+" "+stopEstimate.stopId + " " + stopEstimate.estimateTime + " " +stopEstimate.plateNum+ " " +stopEstimate.updateTime);
                System.out.println("New StopId: " + stopSeq+" "+stopId + " "+estimateTime + " " +sameStopPlateNum+ " " +updateTime);
            }
            String sameStopPlateNum2 = stopEstimate.samePlateNums;
            if(sameStopPlateNum2 == null) sameStopPlateNum2 = "";
            
            // Example: an existing 300-second estimate for plate A and a new 120-second row for
            // plate B with the same update time make B the main estimate and samePlateNums "A@5";
            // a later 600-second row for C then gives "A@5@@C@10".
            if(!isAhead && updateTime.compareTo(stopEstimate.updateTime) >= 0 && ( (estimateTime >= 0 && stopEstimate.estimateTime >= 0 && estimateTime < stopEstimate.estimateTime) || (city.equals("kee") && estimateTime >=0 && stopEstimate.estimateTime == -1) ) ){ //有新的更近的到站時間
                if(!sameStopPlateNum2.isEmpty()) sameStopPlateNum2 += "@@";

                if(stopEstimate.plateNum != null && !stopEstimate.plateNum.isEmpty()){
                    sameStopPlateNum2 += stopEstimate.plateNum +"@"+(stopEstimate.estimateTime/60);
                }
                if(verbose) System.out.println("Replace with the new estimate and move to sameStopPlateNum: "+sameStopPlateNum2);
                String newStatus = stopStatus;
                // A status of "null" or empty text is stored as a real null.
                if(stopStatus != null && (stopStatus.equals("null") || stopStatus.isEmpty())){
                    newStatus = null;
                }
                stopEstimate.estimateTime = estimateTime; 
                stopEstimate.plateNum = sameStopPlateNum; 
                stopEstimate.stopStatus = newStatus;
                stopEstimate.updateTime = updateTime; 
                if(!plateNum.isEmpty()) stopEstimate.extraPlateNums = plateNum;
            }
            else if(updateTime.compareTo(stopEstimate.updateTime) >= 0 && estimateTime >= 0){ //但有新的一台更遠更新估計時間
                if(!sameStopPlateNum2.isEmpty()) sameStopPlateNum2 += "@@";
                if(sameStopPlateNum != null && !sameStopPlateNum.isEmpty() && !sameStopPlateNum.equals("-1")){
                    sameStopPlateNum2 += sameStopPlateNum +"@"+(estimateTime/60);
                }
                if(verbose) System.out.println("add the new estimate to sameStopPlateNum: "+sameStopPlateNum2);
            }else{
                if(verbose) System.out.println("Skipped because Data time older than exists :"+updateTime+", Exists:"+stopEstimate.updateTime);
            }
            
            // samePlateNums changes only when something was added, so a skipped older row leaves
            // it as it was.
            if(sameStopPlateNum2 != null && !sameStopPlateNum2.isEmpty()){
                stopEstimate.samePlateNums = sameStopPlateNum2;
            }

        }
    }

    /**
     * Normal (non-silent) download: it adopts the caller's counter map and lock and writes the
     * results.
     */
    public boolean downloadRouteEstimates(String routeId,String outputFile, HashMap downloadRouteIdCounts, Object downloadLock,  int nTry) {
        return downloadRouteEstimatesImpl(routeId, outputFile, downloadRouteIdCounts, downloadLock, nTry, false);
    }
    
    /**
     * Downloads and stores estimates for one or more '@'-joined routes of one city (taken from the
     * first id) and returns false when the request fails, the feed is stale, or parsing or storing
     * fails. Because tryCount starts at 1, a parse or store failure ends the loop after one round.
     * The method also returns true when the city has no code or the per-city download limit is
     * reached. A silent call (updateSilent) leaves the counters alone and passes bCurrRecord=true,
     * so nothing is written.
     */
    public boolean downloadRouteEstimatesImpl(String routeId, String outputFile, HashMap downloadRouteIdCounts, Object downloadLock, int nTry, boolean updateSilent) {
        if(!updateSilent){
            downloadCounts = downloadRouteIdCounts;
            lock = downloadLock;
        }
        String cityName = routeId.substring(0, 3);
        String routeIdAlias = routeId.substring(3);    
        String[] routeIds = routeId.split("@");
        StringBuilder query = new StringBuilder();
        for(int j = 0; j < routeIds.length; j++){
            if(!query.toString().isEmpty()) query.append(" or ");
            routeIdAlias = routeIds[j].substring(3);
            int subRouteLength = RouteDataPreparer.subRouteLength(cityName);
            if(subRouteLength != -1){
                int len = routeIdAlias.length();
                // For cities with sub-routes the alias is shortened by subRouteLength minus 4
                // characters, e.g. a length of 6 turns "123401" into "1234", before RouteIdPrefix
                // is added.
                routeIdAlias = routeIdAlias.substring(0, len - (subRouteLength - 4) );
            }
            
            query.append("RouteID eq '"+RouteIdPrefix.get()+routeIdAlias+"'");             
        }
        scheduleLoaded = false;
        routeIdsInstance = routeIds;
        routeFilterQuery = query;

        String cityNameCode = CityCode.get(cityName);
        if(cityNameCode.isEmpty()) return true;
        boolean ok = true;
        HashMap validStopPlateFilterMap = new HashMap();
        String version = "v2";
        int tryCount = 1;
        while(true){
            if(tryCount <= 0){
                ok = false;
                break;
            }
            String encodedUrl = URLEncoder.encode(query.toString());
            String selectProc = "&$select=RouteID,SubRouteID,StopID,Direction,StopSequence,EstimateTime,IsLastBus,UpdateTime,NextBusTime,PlateNumb,Estimates";
            if(RouteDataPreparer.subRouteLength(cityName) != -1) selectProc = "&$select=SubRouteID,StopID,Direction,StopSequence,EstimateTime,IsLastBus,UpdateTime,NextBusTime,PlateNumb,Estimates";
            
            String estimatesBaseUrl = MotcApiConfig.getMOTCRoot() + "/Bus/EstimatedTimeOfArrival/City/" + cityNameCode + "?$filter=";
            
            String fullUrl = estimatesBaseUrl + encodedUrl + "&$top=100000&$format=JSON" + selectProc;             
            
            if(cityNameCode.equals("InterCity"))  {
                fullUrl = MotcApiConfig.getMOTCRoot() + "/Bus/EstimatedTimeOfArrival/InterCity?$filter=" +  encodedUrl + "&$top=100000&$format=JSON" + selectProc;
            }else if(cityNameCode.equals("Tainan")){
                fullUrl =  MotcApiConfig.baseUrlV3() + "/Bus/EstimatedTimeOfArrival/City/" + cityNameCode + "?$filter=" + encodedUrl + "&$top=100000&$format=JSON" + "";
                version = "v3";
            }
            
            
            if(DownloadEstimateTime.isOverMaxDownloadTime(cityName, 0)) break;
            MotcApiConfig.addRequestCount(cityName+"0");
            String responseMessage = downloadWithRetry(fullUrl, outputFile, nTry);   
            
            if(responseMessage == null) return false;
            if(verbose){
                lastRequestUrl = fullUrl; //保留一次
                lastResponse = responseMessage;
            }
            JSONArray estimateTimes = null; 
            // Cleared before every parse so times from a previous v3 response cannot leak into
            // checkUpdateTime for this one.
            lastUpdateTime = null; lastSrcUpdateTime = null;
            try{
                if(version.equals("v3")){
                    JSONObject tainanEstimate = new JSONObject(responseMessage);
                    try{
                        lastUpdateTime = tainanEstimate.getString("UpdateTime");
                        lastSrcUpdateTime = tainanEstimate.getString("SrcUpdateTime");
                    }catch(Exception ex){

                    }
                    estimateTimes = tainanEstimate.getJSONArray("N1Datas");
                }else{
                    estimateTimes = new JSONArray(responseMessage);
                }
                
            }catch(Exception ex){
                
            }
            if(estimateTimes == null){
                tryCount = tryCount - 1;
                continue;
            }
            
            boolean stored = true;            
            for(int j = 0; j < routeIds.length; j++){
                String subRouteId = routeIds[j];
                int returnCode = updateRouteEstimates(cityName, subRouteId, estimateTimes, null, query.toString(), validStopPlateFilterMap, updateSilent, routeIds.length, null);
                if(returnCode == -1){ 
                    tryCount = tryCount - 1;
                    stored = false;
                    break;
                }else if(returnCode == 0){
                    // A stale feed (0) ends the download at once with false, skipping the retry
                    // and the counter updates.
                    return false;
                }
                if(!updateSilent) markDownloaded(subRouteId);
            }            
            
            if(stored) break;
            ReadBusInfoDB.log("**** Try to re-download arrivaltime, routeId="+routeId+", tryCount=" + tryCount);
        }
        
        if(updateSilent) return ok;
        
        for(int j = 0; j < routeIds.length; j++){
            markDownloaded(routeIds[j]);
        }
        
        return ok;
    }
    
    /**
     * For allowed prefixes only, compares every pair of stops where one id is a prefix of the
     * other and, when both estimates have the same time and direction, blanks the lower-sequence
     * stop to -1 with no plate. Returns true when any such pair exists. A pair with no estimate
     * for either stop throws into the empty catch, which ends the scan and returns what was found
     * so far.
     */
    public boolean resolveDuplicateStops(String cityName, ArrayList stopList, HashMap sameStopPlateNumMap){
        boolean returnStatus = false; 
        try{
            if(!isAllowedPrefix(cityName)) return false;
            for(int j = 0; j < stopList.size(); j++){
                StopInfo stopInfo = (StopInfo)stopList.get(j);
                for(int k = j + 1; k < stopList.size(); k++){
                    StopInfo stopInfo2 = (StopInfo)stopList.get(k);

                    if(stopInfo.stopId.startsWith(stopInfo2.stopId)  || stopInfo2.stopId.startsWith(stopInfo.stopId) ){
                        StopEstimate estimate = (StopEstimate)sameStopPlateNumMap.get(stopInfo.stopId);
                        StopEstimate estimate2 = (StopEstimate)sameStopPlateNumMap.get(stopInfo2.stopId);
                        if(estimate.estimateTime == estimate2.estimateTime && estimate.goBack == estimate2.goBack){ 
                            if(stopInfo.sequenceNo < stopInfo2.sequenceNo){
                                estimate.estimateTime = -1;
                                estimate.plateNum = "";
                            }
                            else{
                                estimate2.estimateTime = -1;
                                estimate2.plateNum = "";
                            }
                        }
                        returnStatus = true;
                    }
                }
            }

        }catch(Exception ex){ 

        }
        return returnStatus;
    }
    
    /**
     * Exact id match over the whole list, first hit wins; null when absent.
     */
    public StopInfo findStopById(ArrayList list, String stopId){
        for (Iterator it = list.iterator(); it.hasNext();) {
            StopInfo stopInfo = (StopInfo)it.next();     
            if(stopInfo.stopId.equals(stopId)) return stopInfo;
        }
        return null;
    }

    /**
     * Metro counterpart of the bus download: it builds a LineID filter, reads the live board from
     * the network (or from local data when useLocalSchedule is set), and stores each line through
     * storeRouteEstimates. It returns false on a failed request or unparsable data; every listed
     * line id is passed to markDownloaded at the end, even when parsing failed.
     */
    public boolean downloadMetroEstimates(String routeId,String outputFile, HashMap downloadRouteIdCounts, Object downloadLock,  int nTry) {
        this.downloadCounts = downloadRouteIdCounts;
        this.lock = downloadLock;

        String cityName = routeId.substring(0, 3);
        String routeIdAlias = routeId.substring(3); 
        String[] routeIds = routeId.split("@");
        StringBuilder query = new StringBuilder();
        for(int j = 0; j < routeIds.length; j++){
            if(!query.toString().isEmpty()) query.append(" or ");
            routeIdAlias = routeIds[j].substring(3);
            query.append("LineID eq '"+RouteIdPrefix.get()+routeIdAlias+"'");             
        }
        scheduleLoaded = false;
        routeIdsInstance = routeIds;
        this.routeFilterQuery = query;

        String cityNameCode = CityCode.get(cityName);
        boolean ok = false;
        HashMap validStopPlateFilterMap = new HashMap();
        int tryCount = 1;
        while(tryCount > 0){               
            JSONArray estimateTimes;
            if(useLocalSchedule){
                String responseMessage = HttpFetcher.readLocalData("estmrt", cityName);
                try{
                    estimateTimes = new JSONArray(responseMessage);
                }catch(Exception ex){
                    estimateTimes = null;
                }
            }else{
                String encodedUrl = URLEncoder.encode( query.toString() );
                String selectProc = "";
                String fullUrl = MotcApiConfig.getMOTCRoot() + "/Rail/Metro/LiveBoard/"+cityNameCode+"?$filter=" + encodedUrl + "&$top=100000&$format=JSON" + selectProc;
                
                String responseMessage = downloadWithRetry(fullUrl, outputFile, nTry);
                if(responseMessage == null) return false;
                if(verbose){
                    lastRequestUrl = fullUrl;
                    lastResponse = responseMessage;
                }
                try{
                    estimateTimes = new JSONArray(responseMessage);
                }catch(Exception ex){
                    estimateTimes = null;
                }
            }
            if(estimateTimes == null){
                tryCount = tryCount - 1;
                continue;
            }
            
            ok = true;            
            for(int j = 0; j < routeIds.length; j++){
                String lineRouteId = routeIds[j];
                int returnCode = storeRouteEstimates(cityName, lineRouteId, estimateTimes, null, query.toString(), validStopPlateFilterMap);
                if(returnCode == -1){ 
                    tryCount = tryCount - 1;
                    ok = false;
                    break;
                }else if(returnCode == 0){
                    return false;
                }
                markDownloaded(lineRouteId);
            }            
            
            if(ok) break;
            ReadBusInfoDB.log("**** Try to re-download arrivaltime, routeId="+routeId+", tryCount=" + tryCount);
        }
        for(int j = 0; j < routeIds.length; j++){
            markDownloaded(routeIds[j]);
        }
        return ok;
    }
}
