package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.StopInfo;

import java.util.Comparator;

/**
 * Comparator for StopInfo objects, sorting by sequence number.
 */
class SequenceComparator implements Comparator {

    /**
     * Compares two StopInfo objects by their sequence numbers.
     *
     * @return -1 if p1.sequenceNo < p2.sequenceNo, 1 if greater, 0 if equal
     */
    public int compareSequence(StopInfo p1, StopInfo p2) {
        if (p1.sequenceNo > p2.sequenceNo) {
            return 1;
        }
        if (p1.sequenceNo < p2.sequenceNo) {
            return -1;
        }
        return 0;
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Raw Comparator: any argument that is not a StopInfo throws ClassCastException here.
        // Order is ascending by sequenceNo, equal numbers comparing as 0.
        StopInfo p1 = (StopInfo) o1;
        StopInfo p2 = (StopInfo) o2;
        int rc = compareSequence(p1, p2);
        return rc;
    }
}
