package com.calretro.busquery.dbinfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The downloaded estimates, per route and stop. The fetchers write it from their threads;
 * Util.refreshArrivalTime copies it into the StopInfos the screens show. A stop key is the StopInfo's
 * stopId, or stopId + "_" + visit for a later visit of the same stop.
 */
public class EstimateTimeInfo {

    static class Estimate {
        int estimateTime;
        String plateNum;
        String updateTime;
        String nextBusTime;
        String msg;
        long time; // when it was stored

        Estimate(String plateNum, String updateTime, String nextBusTime, int estimateTime, String msg) {
            this.plateNum = plateNum;
            this.updateTime = updateTime;
            this.nextBusTime = nextBusTime;
            this.estimateTime = estimateTime;
            this.msg = msg;
            this.time = System.currentTimeMillis();
        }
    }

    private static HashMap routeEstimates = new HashMap(); // route id -> (stop key -> Estimate)
    private static HashMap routePlateNums = new HashMap(); // route id -> (stop key -> plate text of the buses at that stop)
    private static HashMap routeUpdateTimes = new HashMap();
    private static HashMap routeSrcUpdateTimes = new HashMap();
    private static HashMap routeEvents = new HashMap();

    // per direction (goBack 0 and 1): count positive estimates down by the time since they were stored
    private static boolean[] arrivalTimeOffset = new boolean[]{false, false};
    // count down from the data's own update time ("HH:mm") instead of the time it was stored
    private static boolean bDataTimeOffset = false;

    /**
     * Drops the route's estimates before new ones are inserted. Until then its stops show no data.
     */
    public static synchronized void clear(String routeId) {
        routeEstimates.put(routeId, new HashMap());
    }

    private static HashMap getRoute(String routeId) {
        HashMap estimates = (HashMap) routeEstimates.get(routeId);
        if (estimates == null) {
            estimates = new HashMap();
            routeEstimates.put(routeId, estimates);
        }
        return estimates;
    }

    /**
     * MOTC rows. A stop without an estimate but with a next departure shows that departure time
     * (-98).
     */
    public static synchronized void insertEstimateTime(String routeId, String stopId, String plateNum, String updateTime, String nextBusTime, int estimateTime, String msg) {
        if (estimateTime == -1 && nextBusTime != null && !nextBusTime.isEmpty()) {
            estimateTime = -98;
        }
        getRoute(routeId).put(stopId, new Estimate(plateNum, updateTime, nextBusTime, estimateTime, msg));
    }

    /**
     * Replaces the stop's estimate. With -98 the clock time is in nextBusTime; msg is an HTML or
     * plain message shown with the row.
     */
    public static synchronized void insertSingaporeEstimateTime(String routeId, String stopId, String plateNum, String updateTime, String nextBusTime, int estimateTime, String msg) {
        getRoute(routeId).put(stopId, new Estimate(plateNum, updateTime, nextBusTime, estimateTime, msg));
    }

    /**
     * One bus at a stop; several calls for one stop add up. The earliest bus is kept as the
     * estimate and the others follow its plate after "<>" as "plate@minutes" joined by "@@".
     */
    public static synchronized void insertLondonEstimateTime(String routeId, String stopId, String plateNum, String updateTime, String nextBusTime, int estimateTime, String msg) {
        HashMap estimates = getRoute(routeId);
        Estimate estimate = (Estimate) estimates.get(stopId);
        String plate = plateNum == null ? "" : plateNum;
        if (estimate == null || estimate.estimateTime < 0) {
            estimates.put(stopId, new Estimate(plate, updateTime, nextBusTime, estimateTime, msg));
            return;
        }
        if (estimate.plateNum == null) {
            estimate.plateNum = "";
        }
        if (estimateTime >= 0 && estimateTime < estimate.estimateTime) {
            String[] parts = estimate.plateNum.split("<>", 2);
            String next = parts[0] + "@" + (estimate.estimateTime / 60);
            if (parts.length > 1 && !parts[1].isEmpty()) {
                next += "@@" + parts[1];
            }
            estimates.put(stopId, new Estimate(plate + "<>" + next, updateTime, nextBusTime, estimateTime, msg));
        } else if (estimateTime >= 0) {
            estimate.plateNum += (estimate.plateNum.contains("<>") ? "@@" : "<>") + plate + "@" + (estimateTime / 60);
        }
    }

    /**
     * When the stop shows no plate, the first bus of extraPlateNums ("plate@minutes" entries joined
     * by "@@") not yet shown on the route is shown instead, and counted as shown.
     */
    public static String modifyStopPlateNum(HashSet plateNums, String plateNum, String extraPlateNums, int estimateMinutes) {
        if ((plateNum != null && !plateNum.isEmpty()) || extraPlateNums == null || estimateMinutes < 0) {
            return plateNum;
        }
        String[] items = extraPlateNums.split("@@");
        for (int i = 0; i < items.length; i++) {
            String plate = items[i].split("@")[0];
            if (!plate.isEmpty() && !plateNums.contains(plate)) {
                plateNums.add(plate);
                return plate;
            }
        }
        return plateNum;
    }

    /**
     * The plates of the buses along the route, stop key -> plate text. Shown for stops whose
     * estimate carries no plate.
     */
    public static synchronized void setEstimatePlateNum(String routeId, HashMap plateNumMap) {
        routePlateNums.put(routeId, new HashMap(plateNumMap));
    }

    public static synchronized void clearEstimatePlateNum(String routeId) {
        routePlateNums.remove(routeId);
    }

    /**
     * Drops the plates of the route's stored estimates.
     */
    public static synchronized void clearPlateNum(String routeId) {
        HashMap estimates = (HashMap) routeEstimates.get(routeId);
        if (estimates == null) {
            return;
        }
        for (Object estimate : estimates.values()) {
            ((Estimate) estimate).plateNum = "";
        }
    }

    /**
     * Stop key -> Integer seconds, for the stops whose estimate is for the given bus. Never null.
     */
    public static synchronized HashMap getPlateNumEstimateTime(String routeId, String plateNum) {
        HashMap result = new HashMap();
        HashMap estimates = (HashMap) routeEstimates.get(routeId);
        if (estimates == null) {
            return result;
        }
        for (Object key : estimates.keySet()) {
            Estimate estimate = (Estimate) estimates.get(key);
            if (estimate.plateNum != null && estimate.plateNum.split("<>")[0].contains(plateNum)) {
                result.put(key, Integer.valueOf(estimate.estimateTime));
            }
        }
        return result;
    }

    public static StopInfo findStopInfoByStopId(ArrayList stopInfos, String stopId) {
        for (int i = 0; i < stopInfos.size(); i++) {
            StopInfo stopInfo = (StopInfo) stopInfos.get(i);
            if (stopInfo.stopId.equals(stopId)) {
                return stopInfo;
            }
        }
        return null;
    }

    public static synchronized String getRouteUpdateTime(String routeId) {
        return (String) routeUpdateTimes.get(routeId);
    }

    public static synchronized void setRouteUpdateTime(String routeId, String updateTime) {
        routeUpdateTimes.put(routeId, updateTime);
    }

    public static synchronized String getRouteSrcUpdateTime(String routeId) {
        return (String) routeSrcUpdateTimes.get(routeId);
    }

    public static synchronized void setRouteSrcUpdateTime(String routeId, String updateTime) {
        routeSrcUpdateTimes.put(routeId, updateTime);
    }

    public static synchronized void setRouteEvent(String routeId, String event) {
        routeEvents.put(routeId, event);
    }

    /**
     * Gives the route's stored estimates that have no next departure time the one in the cache
     * (stop key -> text).
     */
    public static synchronized void fillNextBusTime(String routeId, HashMap cache) {
        HashMap estimates = (HashMap) routeEstimates.get(routeId);
        if (estimates == null) {
            return;
        }
        for (Object key : cache.keySet()) {
            Estimate estimate = (Estimate) estimates.get(key);
            if (estimate != null && (estimate.nextBusTime == null || estimate.nextBusTime.isEmpty()) && cache.get(key) != null) {
                estimate.nextBusTime = cache.get(key).toString();
            }
        }
    }

    /**
     * Keeps only the estimates whose key is a stop of the route (stopId, or stopId_visit for a
     * later visit).
     */
    public static synchronized void AdjustEstmateTimeStructure(String routeId) {
        HashSet keys = new HashSet();
        for (StopInfo stopInfo : ReadStopInfo.getStopInfoByRouteId(routeId)) {
            keys.add(stopInfo.visit != 0 ? stopInfo.stopId + "_" + stopInfo.visit : stopInfo.stopId);
        }
        HashMap estimates = (HashMap) routeEstimates.get(routeId);
        if (estimates != null && !keys.isEmpty()) {
            estimates.keySet().retainAll(keys);
        }
    }

    public static synchronized void printEstimateTime() {
        for (Object routeId : routeEstimates.keySet()) {
            HashMap estimates = (HashMap) routeEstimates.get(routeId);
            for (Object key : estimates.keySet()) {
                Estimate estimate = (Estimate) estimates.get(key);
                System.out.println(routeId + "\t" + key + "\t" + estimate.estimateTime + "\t" + estimate.plateNum + "\t"
                        + estimate.updateTime + "\t" + estimate.nextBusTime + "\t" + estimate.msg);
            }
        }
    }

    /**
     * "d0,d1": "1" turns the count-down on for direction 0 / 1.
     */
    public static synchronized void setEnableArrivalTimeOffset(String spec) {
        String[] flags = spec.split(",");
        for (int i = 0; i < arrivalTimeOffset.length && i < flags.length; i++) {
            arrivalTimeOffset[i] = flags[i].trim().equals("1");
        }
    }

    public static synchronized void setDataTimeOffset() {
        bDataTimeOffset = true;
    }

    /**
     * Copies the stop's newest estimate into estimateTime, platform and plateNum. A StopInfo of a
     * route with nothing stored (or a UI pseudo row) is left as it is.
     */
    public static synchronized void updateStopInfo(StopInfo stopInfo) {
        HashMap estimates = (HashMap) routeEstimates.get(stopInfo.routeId);
        if (estimates == null) {
            return;
        }
        String key = stopInfo.stopId;
        if (stopInfo.visit != 0 && estimates.get(key + "_" + stopInfo.visit) != null) {
            key += "_" + stopInfo.visit;
        }
        Estimate estimate = (Estimate) estimates.get(key);
        String plateNum = null;
        HashMap plateNums = (HashMap) routePlateNums.get(stopInfo.routeId);
        if (plateNums != null && plateNums.get(key) != null) {
            plateNum = plateNums.get(key).toString();
        }
        if (estimate == null) {
            stopInfo.estimateTime = -1;
            stopInfo.platform = "";
            stopInfo.plateNum = plateNum == null ? "" : plateNum;
            return;
        }
        int estimateTime = estimate.estimateTime;
        int direction = "1".equals(stopInfo.goBack) ? 1 : 0;
        if (estimateTime > 0 && arrivalTimeOffset[direction]) {
            long since = estimate.time;
            if (bDataTimeOffset) {
                since = dataTime(estimate.updateTime, since);
            }
            estimateTime = (int) Math.max(0, estimateTime - (System.currentTimeMillis() - since) / 1000);
        }
        stopInfo.estimateTime = estimateTime;
        String msg = estimate.msg == null ? "" : estimate.msg;
        if (estimateTime == -98) {
            stopInfo.platform = estimate.nextBusTime + (msg.isEmpty() ? "" : "@@" + msg);
        } else {
            stopInfo.platform = msg;
        }
        if (estimate.plateNum != null && !estimate.plateNum.isEmpty()) {
            plateNum = estimate.plateNum;
        }
        stopInfo.plateNum = plateNum == null ? "" : plateNum;
    }

    /**
     * Today's time of an "HH:mm" update time, or the given time when it cannot be read or lies in
     * the future.
     */
    private static long dataTime(String updateTime, long time) {
        try {
            Date hourMinute = new SimpleDateFormat("HH:mm").parse(updateTime);
            Calendar calendar = Calendar.getInstance();
            Calendar parsed = Calendar.getInstance();
            parsed.setTime(hourMinute);
            calendar.set(Calendar.HOUR_OF_DAY, parsed.get(Calendar.HOUR_OF_DAY));
            calendar.set(Calendar.MINUTE, parsed.get(Calendar.MINUTE));
            calendar.set(Calendar.SECOND, 0);
            if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
                return calendar.getTimeInMillis();
            }
        } catch (Exception ex) {
        }
        return time;
    }
}
