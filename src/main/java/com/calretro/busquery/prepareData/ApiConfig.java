package com.calretro.busquery.prepareData;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Paths of the app server's services: host + servicePrefix() + "/<service>" + serviceSuffix()
 * + "?<query>" + authParams().
 */
public class ApiConfig {
    private static boolean enabled = false;

    public static String servicePrefix() {
        return "/api";
    }

    public static String serviceSuffix() {
        return "";
    }

    public static String authParams() {
        return "";
    }

    /**
     * Turns the marked characters back: "xx*", "aa+" and "bb-" into "." and "yy*", "zz*" into "/".
     */
    public static String decodeUrl(String url) {
        return url.replace("xx*", ".")
                .replace("yy*", "/")
                .replace("aa+", ".")
                .replace("bb-", ".")
                .replace("zz*", "/");
    }

    /**
     * One GET. Returns the body of a 200 reply, otherwise null.
     */
    public static String fetchUrl(String url, int connectTimeout, int readTimeout) {
        return fetchUrl(url, connectTimeout, readTimeout, null);
    }

    /**
     * One POST of content as text, or a GET when content is null. Returns the body of a 200
     * reply, otherwise null.
     */
    static String fetchUrl(String url, int connectTimeout, int readTimeout, String content) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(content == null ? "GET" : "POST");
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            if (content != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
                OutputStream outputStream = connection.getOutputStream();
                outputStream.write(content.getBytes("UTF-8"));
                outputStream.close();
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return null;
            }
            InputStream inputStream = connection.getInputStream();
            try {
                return RealtimeFeed.readStream(inputStream);
            } finally {
                inputStream.close();
                connection.disconnect();
            }
        } catch (Exception e) {
            if (HttpUtil.debug)
                System.err.println("[ApiConfig] " + url + " " + e);
        }
        return null;
    }

    public static void setEnabled(boolean bEnabled) {
        enabled = bEnabled;
    }

    public static void reset() {
        enabled = false;
    }

    /**
     * When enabled, the estimates of a metro route are taken from the app server.
     */
    public static void refreshMrtRoute(String routeIdOnline) {
        if (!enabled)
            return;
        new HttpUtil().downloadFromHost(routeIdOnline, null, null, 1,
                DownloadEstimateTime.downloadSourceTypeMRT, "mrt");
    }
}
