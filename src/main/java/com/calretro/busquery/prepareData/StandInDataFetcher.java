package com.calretro.busquery.prepareData;

import java.util.HashMap;

/**
 * Common part of the stand-ins for the cities whose realtime service is not part of this
 * program. They fetch nothing and report no estimate; they only mark their queue ids as done.
 */
class StandInDataFetcher {
    public boolean debug = false;
    public String lastUrl = "";

    public boolean downloadEstimateTime(String routeIdOnline, HashMap queue, Object lock) {
        markDone(routeIdOnline, queue, lock);
        return true;
    }

    /**
     * Marks the id, and each part of an "@"-joined group of ids, as done if it is queued.
     */
    static void markDone(String routeIdOnline, HashMap queue, Object lock) {
        synchronized (lock) {
            if (queue.get(routeIdOnline) != null)
                queue.put(routeIdOnline, 1);
            String[] routeIds = routeIdOnline.split("@");
            for (int i = 0; i < routeIds.length; i++) {
                if (queue.get(routeIds[i]) != null)
                    queue.put(routeIds[i], 1);
            }
        }
    }
}
