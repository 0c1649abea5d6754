// Stand-in: this city's realtime service is not part of this program; fetches nothing, reports no estimate.
package com.calretro.busquery.prepareData;

import java.util.HashMap;

class CanadaDataFetcher extends StandInDataFetcher {
    public String lastOutput = "";

    public boolean downloadEstimateTime(String routeIdOnline, HashMap queue, Object lock, String agencyId) {
        return downloadEstimateTime(routeIdOnline, queue, lock);
    }
}
