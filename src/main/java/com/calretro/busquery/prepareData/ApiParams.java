package com.calretro.busquery.prepareData;

/**
 * Tokens placed inside fixed third-party URLs, all empty, and the GTFS time arithmetic.
 */
class ApiParams {

    public static String routePrefix() {
        return "";
    }

    public static String routeIdPrefix() {
        return "";
    }

    public static String getToken() {
        return "";
    }

    public static String routeKeySuffix() {
        return "";
    }

    public static String apiPathSuffix() {
        return "";
    }

    public static String getSuffix() {
        return "";
    }

    /**
     * Adds minutes to "HH:mm" (seconds, if any, are dropped) and gives "HH:mm". The hour is not
     * wrapped at 24, since GTFS times run past midnight: "23:50" plus 20 gives "24:10".
     */
    public static String addMinutes(String time, int minutes) {
        String[] parts = time.trim().split(":");
        int total = Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]) + minutes;
        return String.format("%02d", total / 60) + ":" + String.format("%02d", total % 60);
    }
}
