package com.calretro.busquery.util;

/**
 * Counts one request under a key made of a city prefix and a source type, for example "tch7",
 * in the counters that the request limits of DownloadEstimateTime read.
 */
public class ActivityLogger {

    public static void record(String key) {
        MotcApiConfig.addRequestCount(key);
    }
}
