// Stand-in: this city's realtime service is not part of this program; fetches nothing, reports no estimate.
package com.calretro.busquery.prepareData;

import java.util.HashMap;

class SingaporeBusDataFetcher {
    public static boolean debug = false;
    public String lastUrl = "";

    public String downloadEstimateTime(String routeIdOnline, HashMap queue, Object lock) {
        StandInDataFetcher.markDone(routeIdOnline, queue, lock);
        return "";
    }
}
