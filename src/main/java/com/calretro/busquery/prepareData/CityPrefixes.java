package com.calretro.busquery.prepareData;

/**
 * City prefixes served from GTFS schedules with GTFS-realtime trip updates (the trip feeds of
 * RealtimeFeed), and a parallel flag that turns a prefix off.
 */
class CityPrefixes {
    public static String[] codes = { "aus", "atl", "mtr", "pt2", "hou", "wel", "vcv", "bos",
            "den", "twc", "wd2", "wt2", "yrt", "sde", "mmi", "rom", "dbn", "pho", "kic", "com",
            "hel", "mar", "las", "dal", "pra", "bud", "sfr", "lab", "ny2" };
    public static boolean[] disabled = new boolean[codes.length];
}
