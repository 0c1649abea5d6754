package com.calretro.busquery.prepareData;

import java.util.HashMap;

/**
 * Seconds to arrival per stop id for one vehicle, or null when they cannot be worked out.
 */
public class PlateEstimateTimeFetcher {

    public static HashMap getPlateNumEstimateTime(String routeId, String plateNum) {
        return new BusScheduleEstimator().fetchEstimates(routeId, plateNum);
    }
}
