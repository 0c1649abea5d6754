package com.calretro.busquery.prepareData;

/**
 * Token put in front of the route id in the MOTC RouteID/LineID filters. It is empty.
 */
class RouteIdPrefix {

    public static String get() {
        return "";
    }
}
