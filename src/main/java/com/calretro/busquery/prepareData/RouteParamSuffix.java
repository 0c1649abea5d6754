package com.calretro.busquery.prepareData;

/**
 * Token put after the "routeIds" parameter name. It is empty.
 */
class RouteParamSuffix {

    public static String get() {
        return "";
    }
}
