package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.EstimateTimeInfo;
import com.calretro.busquery.dbinfo.ReadBusInfoDB;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the app server ("host server").
 */
public class HttpUtil {
    public static boolean debug = false;
    public static boolean useTimeStamp = false;
    static String host = "host.example";
    static String packageName = null;

    public static void setHost(String hostName) {
        host = hostName;
    }

    public static void setPackageName(String name) {
        packageName = name;
    }

    /**
     * One GET with the same connect and read timeout. Returns the body or null.
     */
    public static String fetch(String url, int timeout) {
        return ApiConfig.fetchUrl(url, timeout, timeout);
    }

    /**
     * Up to nTry GETs. Returns the first body, or null when every attempt fails.
     */
    public static String fetchWithRetry(String url, int nTry, int timeout) {
        String body = null;
        for (int i = 0; i < nTry && body == null; i++) {
            body = fetch(url, timeout);
        }
        return body;
    }

    /**
     * Gets the estimates of the "@"-joined route ids from the app server's getEstimateTime
     * service, with up to nTry attempts. The reply is a JSON array of
     * {"r": routeId, "i": stopId, "e": seconds, "p": plate, "u": update HH:mm, "n": next bus
     * HH:mm}; each route in it is cleared and refilled in EstimateTimeInfo. On success every
     * requested id already in queue is set to 1 under lock.
     */
    public boolean downloadFromHost(String routeIds, HashMap queue, Object lock, int nTry,
            int sourceType, String tag) {
        String url = ApiHost.serverUrl() + ApiConfig.servicePrefix() + "/getEstimateTime"
                + ApiConfig.serviceSuffix() + "?routeid=" + URLEncoder.encode(routeIds)
                + "&type=" + sourceType;
        if (packageName != null)
            url += "&app=" + URLEncoder.encode(packageName);
        if (useTimeStamp)
            url += "&ts=" + new SimpleDateFormat("HH:mm").format(new Date());
        url += ApiConfig.authParams();
        if (debug)
            System.out.println("[" + tag + "] " + url);
        ReadBusInfoDB.log("[" + tag + "] " + url);
        String body = fetchWithRetry(url, nTry, 5000);
        if (body == null)
            return false;
        try {
            JSONArray records = new JSONArray(body);
            HashSet clearedRoutes = new HashSet();
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                String routeId = record.getString("r");
                if (!clearedRoutes.contains(routeId)) {
                    EstimateTimeInfo.clear(routeId);
                    clearedRoutes.add(routeId);
                }
                EstimateTimeInfo.insertEstimateTime(routeId, record.getString("i"),
                        record.optString("p"), record.optString("u"), record.optString("n"),
                        record.getInt("e"), null);
            }
        } catch (Exception e) {
            if (debug)
                e.printStackTrace();
            return false;
        }
        if (queue != null && lock != null)
            StandInDataFetcher.markDone(routeIds, queue, lock);
        return true;
    }
}
