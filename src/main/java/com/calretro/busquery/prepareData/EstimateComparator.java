package com.calretro.busquery.prepareData;

import java.util.Comparator;

/**
 * Sorts StopEstimate objects along the route: by direction, then by stop sequence. The owner
 * passed in (the downloader that sorts) is not used.
 */
class EstimateComparator implements Comparator {

    EstimateComparator(Object owner) {
    }

    @Override
    public int compare(Object o1, Object o2) {
        StopEstimate e1 = (StopEstimate) o1;
        StopEstimate e2 = (StopEstimate) o2;
        if (e1.goBack != e2.goBack) {
            return e1.goBack < e2.goBack ? -1 : 1;
        }
        return Integer.compare(e1.stopSeq, e2.stopSeq);
    }
}
