// Stand-in: this city's realtime service is not part of this program; fetches nothing, reports no estimate.
package com.calretro.busquery.prepareData;

import java.util.HashMap;

class CanadaDataFetcher {
    public boolean debug = false;
    public String lastUrl = "";
    public String lastOutput = "";

    public boolean downloadEstimateTime(String routeIdOnline, HashMap queue, Object lock, String agencyId) {
        StandInDataFetcher.markDone(routeIdOnline, queue, lock);
        return true;
    }
}
