// Stand-in: this city's realtime service is not part of this program; fetches nothing, reports no estimate.
package com.calretro.busquery.prepareData;

import java.util.HashMap;

class EdinburghDataFetcher {
    public static boolean debug = false;
    public String lastUrl = "";

    public boolean downloadEstimateTime(String routeIdOnline, HashMap queue, Object lock) {
        StandInDataFetcher.markDone(routeIdOnline, queue, lock);
        return true;
    }

    public boolean downloadEstimateTimeAlt(String routeIdOnline, HashMap queue, Object lock) {
        return downloadEstimateTime(routeIdOnline, queue, lock);
    }

    public boolean downloadEstimateTimeLive(String routeIdOnline, HashMap queue, Object lock) {
        return downloadEstimateTime(routeIdOnline, queue, lock);
    }
}
