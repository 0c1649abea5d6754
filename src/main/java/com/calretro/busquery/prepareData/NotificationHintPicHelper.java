package com.calretro.busquery.prepareData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

/**
 * City tests for the screens, the hint pictures, and the favourites backup on the app server.
 */
public class NotificationHintPicHelper {
    static String checkFreqRoutes = "";
    static String hkRealtimeLanguage = "Zh_tw";

    public static void setCheckFreqRoutes(String routes) {
        checkFreqRoutes = routes;
    }

    public static void setHKRealtimeLanguage(String language) {
        hkRealtimeLanguage = language;
    }

    /**
     * Hong Kong routes that have realtime estimates.
     */
    public static boolean isHKRealtimeRoute(String routeId) {
        try {
            return routeId.startsWith("hk") && HongKongDataFetcher.isSupported(routeId)
                    && !HongKongDataFetcher.isExcluded(routeId);
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * GTFS cities, by prefix or route id, whose stop code is shown with the stop name.
     */
    public static boolean isShowStopLocationIdGTFSCity(String cityId) {
        return DownloadEstimateTime.isSupportedGFTSScheduleCity(cityId);
    }

    /**
     * Name of a known city, "" for an unknown one.
     */
    public static String getCityName(String cityId) {
        try {
            return DownloadCityMap.getDownloadCity(cityId);
        } catch (Exception e) {
        }
        return "";
    }

    /**
     * The picture setting holds one url, or a Chinese and an English url joined by "@@". Returns
     * the one for the language, or null when there is no picture.
     */
    public static String getNotificationHintPicPath(String picture, String language) {
        if (picture == null || picture.isEmpty())
            return null;
        String[] urls = picture.split("@@");
        if (urls.length > 1 && (language == null || !language.toLowerCase().startsWith("zh")))
            return urls[1];
        return urls[0];
    }

    /**
     * With content, stores it on the app server under key and returns the reply ("1..." on
     * success). Without content, returns what is stored under key ("0..." or null when there is
     * nothing).
     */
    public static String backupRestoreFavoriteStop(String key, String content) {
        String url = ApiHost.serverUrl() + ApiConfig.servicePrefix() + "/backupFavoriteStop"
                + ApiConfig.serviceSuffix() + "?id=" + URLEncoder.encode(key)
                + ApiConfig.authParams();
        if (content == null)
            return HttpUtil.fetch(url, 10000);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
            OutputStream outputStream = connection.getOutputStream();
            outputStream.write(content.getBytes("UTF-8"));
            outputStream.close();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                return null;
            }
            InputStream inputStream = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] data = new byte[8192];
            int nRead;
            while ((nRead = inputStream.read(data)) > 0) {
                buffer.write(data, 0, nRead);
            }
            inputStream.close();
            connection.disconnect();
            return new String(buffer.toByteArray(), "UTF-8");
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Trip id to direction for the comma-separated trip ids of routeId.
     */
    public static HashMap getTripDirection(String routeId, String tripIds) {
        HashMap tripDirections = new HashMap();
        RealtimeFeed.fillTripDirections(tripDirections, routeId, tripIds);
        return tripDirections;
    }
}
