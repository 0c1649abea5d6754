package com.calretro.busquery.prepareData;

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
        return routeId.startsWith("hk") && HongKongDataFetcher.isSupported(routeId)
                && !HongKongDataFetcher.isExcluded(routeId);
    }

    /**
     * GTFS cities, by prefix or route id, whose stop code is shown with the stop name.
     */
    public static boolean isShowStopLocationIdGTFSCity(String cityId) {
        return DownloadEstimateTime.isSupportedGTFSScheduleCity(cityId);
    }

    /**
     * Name of a known city, "" for an unknown one.
     */
    public static String getCityName(String cityId) {
        return DownloadCityMap.getDownloadCity(cityId);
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
        return ApiConfig.fetchUrl(url, 10000, 10000, content);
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
