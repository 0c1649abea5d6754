package com.calretro.busquery.prepareData;

/**
 * Sub-route ids per city. A city listed in cityCodeRouteId5 uses the first 5 characters of
 * SubRouteID (4 for the route, 1 for the branch) as its online route id.
 */
class RouteDataPreparer {
    public static String[] cityCodeRouteId5 = new String[0];

    /**
     * Returns -1 when the city's RouteID is used as is.
     */
    public static int subRouteLength(String city) {
        for (int i = 0; i < cityCodeRouteId5.length; i++) {
            if (cityCodeRouteId5[i].equals(city))
                return 5;
        }
        return -1;
    }
}
