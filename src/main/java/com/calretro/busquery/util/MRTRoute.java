package com.calretro.busquery.util;

public class MRTRoute {

    private static final String[] MRT_CITIES = new String[]{"kmr", "smr", "tcr", "tam"};

    /**
     * True for the route ids of the metro databases.
     */
    public static boolean isMRTRoute(String routeId) {
        for (String city : MRT_CITIES) {
            if (routeId.startsWith(city)) {
                return true;
            }
        }
        return false;
    }
}
