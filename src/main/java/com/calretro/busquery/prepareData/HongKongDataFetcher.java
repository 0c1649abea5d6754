// Stand-in: this city's realtime service is not part of this program; fetches nothing, reports no estimate.
package com.calretro.busquery.prepareData;

import java.util.HashMap;

class HongKongDataFetcher {
    public static boolean debug = false;
    public static int sourceType = 0;
    public static int timeout = 8000;

    public static boolean isExcluded(String routeId) {
        return false;
    }

    public static boolean isSupported(String routeId) {
        return true;
    }

    public boolean downloadEstimateTime(String routeIdOnline, HashMap queue, Object lock) {
        StandInDataFetcher.markDone(routeIdOnline, queue, lock);
        return true;
    }
}
