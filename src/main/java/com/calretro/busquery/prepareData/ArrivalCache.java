package com.calretro.busquery.prepareData;

import java.util.HashMap;

/**
 * Cached arrivals, emptied by DownloadEstimateTime.resetDownloadParameter.
 */
class ArrivalCache {
    public static HashMap entries = new HashMap();
}
