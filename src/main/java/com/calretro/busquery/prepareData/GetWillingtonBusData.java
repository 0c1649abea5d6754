// Stand-in: this city's realtime service is not part of this program; fetches nothing, reports no estimate.
package com.calretro.busquery.prepareData;

import java.util.HashMap;

class GetWillingtonBusData {
    public static boolean DEBUG = false;
    public String mUrl = "";

    public boolean downloadEstimateTime(String routeIdOnline, HashMap queue, Object lock) {
        StandInDataFetcher.markDone(routeIdOnline, queue, lock);
        return true;
    }
}
