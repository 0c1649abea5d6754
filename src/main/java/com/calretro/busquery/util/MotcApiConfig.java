package com.calretro.busquery.util;

import com.calretro.busquery.prepareData.ApiHost;

import java.net.HttpURLConnection;
import java.util.HashMap;

/**
 * MOTC settings: API roots, key mode, request timeouts, and the request counters shared by
 * every downloader (keys such as "tao6", "tpe0" or "tpe14:fail2motc").
 */
public class MotcApiConfig {
    public static boolean bCountRequest = true;
    public static boolean bUseCookie = false;
    /**
     * Connect and read timeouts in ms.
     */
    public static int[] timeouts = { 3000, 5000 };
    // the server of ApiHost's setting, if one is set, until setMOTCRoot
    private static String motcRoot = ApiHost.getServer() == null ? "" : ApiHost.getServer() + "MOTC/v2";
    private static String motcRootTraffic = "";
    private static String keyMode = "0";
    private static HashMap requestCounts = new HashMap();
    private static int totalRequestCount = 0;

    /**
     * Starts counting afresh.
     */
    public static synchronized void initialize() {
        requestCounts.clear();
        totalRequestCount = 0;
    }

    public static String getMOTCRoot() {
        return motcRoot;
    }

    public static void setMOTCRoot(String root) {
        motcRoot = root;
    }

    public static void setMOTCRootTraffic(String root) {
        motcRootTraffic = root;
    }

    /**
     * The v3 root: the MOTC root with "/v2" changed to "/v3".
     */
    public static String baseUrlV3() {
        if (motcRoot == null)
            return null;
        return motcRoot.replace("/v2", "/v3");
    }

    /**
     * No proxy is configured, so this is null and no URL counts as proxied.
     */
    public static String getProxyRoot() {
        return null;
    }

    public static void setKeyMode(String mode) {
        keyMode = mode;
    }

    /**
     * No per-key credentials are held, so requests go out under one key.
     */
    public static int getKeyCount() {
        return 1;
    }

    public static boolean isAuthEnabled() {
        return !"0".equals(keyMode);
    }

    public static int[] requestTimeouts() {
        return timeouts;
    }

    /**
     * No MOTC credentials exist in this code, so no header is added.
     */
    public static void addAuthHeaders(String url, HttpURLConnection connection, boolean useOAuth) {
    }

    /**
     * No token is cached, so there is nothing to reset.
     */
    public static void resetAuth() {
    }

    public static synchronized void addRequestCount(String key) {
        if (!bCountRequest)
            return;
        Integer count = (Integer) requestCounts.get(key);
        requestCounts.put(key, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
        totalRequestCount++;
    }

    public static synchronized Integer getRequestCount(String key) {
        Integer count = (Integer) requestCounts.get(key);
        if (count == null)
            return Integer.valueOf(0);
        return count;
    }

    public static synchronized int getTotalRequestCount() {
        return totalRequestCount;
    }
}
