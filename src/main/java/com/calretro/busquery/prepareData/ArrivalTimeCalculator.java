/*
 * Builds the list of stops to show for one bus and the predicted arrival time at each.
 * computeArrivals first matches the vehicle's station rows against the route's stops from
 * ReadStopInfo. It adds one CarInfo per matched row and remembers each stop's reported time, plus
 * the latest row's time and per-stop setting as an anchor. It then either adds a custom header, or
 * fetches per-stop estimates for the plate and picks a starting stop. From there it walks each
 * direction's stops in sequence order, timing each from the current clock plus an estimate or from
 * the anchor plus a difference of settings. The private helpers do the "HH:MM" parsing and minute
 * arithmetic this needs.
 */
package com.calretro.busquery.prepareData;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Calculates and formats predicted arrival times for the stops along a bus route
 * for a single vehicle, producing a display-ready list of stops.
 */
public class ArrivalTimeCalculator {

    /**
     * When true, computeArrivals prints the fetched estimates and each computed stop time to
     * standard output.
     */
    boolean debug = false;

    /**
     * Parses a "HH:MM" string into total minutes.
     * Returns 0 on parse error.
     */
    private int parseClockMinutes(String time) {
        // Any string that does not split into exactly two numeric parts, including null, ends in
        // the catch and yields 0, the same value as "00:00"; for example "07:45" gives 465.
        try {
            String[] parts = time.split(":");
            if (parts.length == 2) {
                int hours = Integer.parseInt(parts[0]);
                int minutes = Integer.parseInt(parts[1]);
                return (hours * 60) + minutes;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Calculates the travel duration between two "HH:MM" time strings.
     * Handles midnight crossings by adding 24 hours when the result is negative.
     *
     * @param from Start time in "HH:MM" format
     * @param to   End time in "HH:MM" format
     * @return Duration in seconds
     */
    private int getDurationSeconds(String from, String to) {
        try {
            // Cutting to five characters turns "HH:MM:SS" into "HH:MM", so seconds are dropped
            // before parsing.
            if (from.length() > 5) {
                from = from.substring(0, 5);
            }
            if (to.length() > 5) {
                to = to.substring(0, 5);
            }
            int fromTotalMinutes = parseClockMinutes(from);
            int toTotalMinutes = parseClockMinutes(to);
            int diff = toTotalMinutes - fromTotalMinutes;
            // A negative gap is read as crossing midnight; for example, from 23:50 to 00:10 gives
            // 10 - 1430 = -1420, plus 1440 = 20 minutes, which is 1200 seconds.
            return diff < 0 ? (diff + 1440) * 60 : diff * 60;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Finds a StopInfo by its stopId in the given list.
     * Returns null if not found.
     */
    private StopInfo findStopById(ArrayList<StopInfo> stops, String stopId) {
        // A linear scan that returns the first stop whose id matches; an exception during the
        // scan, such as a null list, also yields null.
        try {
            for (int i = 0; i < stops.size(); i++) {
                if (stops.get(i).stopId.equals(stopId)) {
                    return stops.get(i);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Finds the first stop in list order matching the given goBack direction and route prefix.
     */
    private StopInfo findFirstStop(ArrayList<StopInfo> infos, String goBack, String sourceIdLetter) {
        if (infos == null) {
            return null;
        }
        for (StopInfo sf : infos) {
            if (sf.goBack.equals(goBack)) {
                // The prefix is the stopId text before the first underscore, or the whole id if
                // there is none; computeArrivals passes the route's first three letters plus the
                // row id, so routeId "cta22" with row id "1234" matches a stopId like "cta1234_x".
                String sourceOfSf = ((StopInfo) sf).stopId.split("_")[0];
                if (sourceOfSf.equals(sourceIdLetter)) {
                    return sf;
                }
            }
        }
        return null;
    }

    /**
     * Adds the given number of minutes to a "HH:MM" time string.
     * Wraps around midnight (e.g., 23:30 + 60 = 00:30).
     */
    private String addMinutesToTime(String hhmm, int minutesToAdd) {
        // With minutesToAdd = 60 on "23:30", the total is 1470, giving hours 24 and minutes 30,
        // and the hours then drop to 0. Hours are reduced only once, so a total from 0 to 2879
        // minutes maps into 00:00–23:59.
        int startMinutes = parseClockMinutes(hhmm);
        int totalMinutes = startMinutes + minutesToAdd;
        int hours = totalMinutes / 60;
        int minutes = totalMinutes - (hours * 60);
        if (hours >= 24) {
            hours -= 24;
        }
        return String.format("%02d:%02d", hours, minutes);
    }

    /**
     * Calculates the difference in minutes between two "HH:MM" time strings.
     * Positive if hhmm2 is later than hhmm1, negative if earlier, 0 on error.
     */
    private int diffMinutes(String hhmm1, String hhmm2) {
        // No midnight wrap is applied, so "23:55" to "00:05" gives -1430; the one caller in
        // computeArrivals folds this back into the shorter gap.
        long t1 = 0, t2 = 0;
        try {
            if (hhmm1.length() > 5) {
                hhmm1 = hhmm1.substring(0, 5);
            }
            if (hhmm2.length() > 5) {
                hhmm2 = hhmm2.substring(0, 5);
            }
            t1 = parseClockMinutes(hhmm1);
            t2 = parseClockMinutes(hhmm2);
        } catch (Exception e) {
            return 0;
        }
        return (int) (t2 - t1);
    }

    /**
     * Finds the last stop in list order matching the given goBack direction and route prefix.
     */
    private StopInfo findLastStop(ArrayList<StopInfo> infos, String goBack, String sourceIdLetter) {
        if (infos == null) {
            return null;
        }
        // The scan runs backwards so that, together with findFirstStop, computeArrivals can tell
        // whether a stop id occurs more than once in a direction.
        for (int i = infos.size() - 1; i >= 0; i--) {
            StopInfo sf = infos.get(i);
            if (sf.goBack.equals(goBack)) {
                String sourceOfSf = ((StopInfo) sf).stopId.split("_")[0];
                if (sourceOfSf.equals(sourceIdLetter)) {
                    return sf;
                }
            }
        }
        return null;
    }

    /**
     * Computes predicted arrival times for the stops along the route for one vehicle.
     *
     * @param infos      Output list to receive CarInfo entries
     * @param carStation Vehicle station rows with "id", "s", "t" and "d" fields
     * @param settings   Per-stop travel time values and an optional "timezone" offset
     * @param routeId    Route identifier whose first three letters select the data source
     * @param plateNum   Vehicle plate number
     * @param mode       1 flips direction when the stop sequence goes backwards, 2 limits output to the vehicle's direction
     * @param info2      Custom header text separated by '@'; when set only this header is added
     * @param status     Non-zero returns an empty string
     * @param lang       Language code for localized labels
     * @param carStop    Last known stop ID used when no estimate is available
     * @return Serialized result string: "sourceStopId,sourceArrivalTime,stopCount", or an empty string
     */
    public String computeArrivals(ArrayList<CarInfo> infos,
                                  JSONArray carStation,
                                  HashMap<String, Integer> settings,
                                  String routeId,
                                  String plateNum,
                                  int mode,
                                  String info2,
                                  int status,
                                  String lang,
                                  String carStop) {

        // travelMultiple and strLast form the anchor pair for times derived from settings.
        // previousDst starts at "-1" so the first matched row always differs and flips goBack from
        // 0 to 1.
        ArrayList<StopInfo> sf;
        Integer travelMultiple = null;
        String computedCarStop = "";
        StopInfo searchSource = null;
        String previousDst = "-1";
        String strLast = null, dst;
        int goBack = 0, lastSequenceNum = -1;
        int stopCount = 0;

        try {
            // If loading the stops throws, the outer catch leaves searchSource null and stopCount
            // 0, so the method returns "@,,0".
            sf = ReadStopInfo.getStopInfoByRouteId(routeId);
            // Holds sequence+time keys of rows already turned into CarInfo entries.
            HashSet<String> setEarlyMin = new HashSet<String>();

            // Default to UTC+8 if not specified
            Integer timeZone = settings.get("timezone");
            // The offset is handed to Util.getCurTimeWithTimeZone when working out the current
            // clock time.
            if (timeZone == null) {
                timeZone = 8;
            }

            // arrivalTime maps stop id to the time reported in the station rows, for the
            // near-duplicate check later. previousStopIds keeps the two most recently matched
            // stops, newest first, so they are not chosen as the vehicle's next stop.
            HashMap<String, String> arrivalTime = new HashMap<String, String>();
            ArrayList<String> previousStopIds = new ArrayList<String>();
            // Build CarInfo entries from vehicle station data
            for (int i = 0; i < carStation.length(); i++) {

                JSONObject row = carStation.getJSONObject(i);

                String stopId = row.getString("id");
                String carSeq = row.getString("s");
                String estimateTime = row.getString("t");
                dst = row.getString("d");

                // Skip rows already seen with the same sequence and time
                String key = carSeq + estimateTime;
                if (setEarlyMin.contains(key)) {
                    continue;
                }

                // Rows that match no route stop produce no entry and change neither previousDst
                // nor setEarlyMin.
                String sid = routeId.substring(0, 3);
                StopInfo sf1 = findFirstStop(sf, dst, sid + stopId);
                if (sf1 != null) {
                    // Among duplicate stops, prefer the one closest to reported sequence
                    try {
                        sid = routeId.substring(0, 3);
                        StopInfo sf2 = findLastStop(sf, dst, sid + stopId);
                        // Only applies when the id appears at two different sequence numbers. With
                        // a reported sequence of 12, a first match at 3 and a last match at 14,
                        // the distances are 9 and 2, so the later stop is used. A non-numeric
                        // sequence throws, and the first match is kept.
                        if (sf2 != null && sf1.sequenceNo != sf2.sequenceNo) {
                            Integer reportedSeq = Integer.parseInt(carSeq);
                            int dist1 = Math.abs(reportedSeq - sf1.sequenceNo);
                            int dist2 = Math.abs(reportedSeq - sf2.sequenceNo);
                            if (dist2 < dist1) {
                                sf1 = sf2;
                            }
                        }
                    } catch (Exception e) {
                    }

                    // Detect direction change
                    if (!previousDst.equals(dst)) {
                        // goBack is the display flag passed to CarInfo, separate from the stop's
                        // own goBack. It flips whenever the row's "d" value changes, and in mode 1
                        // also when the sequence number goes backwards within the same "d".
                        goBack = 1 - goBack;
                    } else {
                        if (lastSequenceNum != -1) {
                            if (mode == 1) {
                                if (sf1.sequenceNo < lastSequenceNum) {
                                    goBack = 1 - goBack;
                                }
                            }
                        }
                    }

                    // Removing index 1 before inserting at 0 caps the list at two: [a] becomes
                    // [b,a], then [c,b].
                    if (previousStopIds.size() >= 2) {
                        previousStopIds.remove(1);
                    }
                    lastSequenceNum = sf1.sequenceNo;
                    arrivalTime.put(sf1.stopId, estimateTime);
                    previousStopIds.add(0, sf1.stopId);

                    infos.add(new CarInfo(Integer.valueOf(sf1.sequenceNo).toString(),
                            sf1.goBack,
                            sf1.name(), estimateTime, goBack, null));
                    setEarlyMin.add(key);
                    // After the loop these hold the last matched row's reported time and that
                    // stop's setting; they anchor the first times derived from settings later on.
                    if (settings != null) {
                        travelMultiple = settings.get(sf1.stopId);
                        strLast = estimateTime;
                    }
                    previousDst = dst;
                }
            }
            // Counts only the matched station rows, taken before any header or predicted stop is
            // appended.
            stopCount = infos.size();

            // Returning here leaves the station-row entries already added to infos.
            if (status != 0 || plateNum == null || plateNum.isEmpty()) {
                return "";
            }

            // The header is added only when the split gives exactly two parts: the second part for
            // languages containing "en", otherwise the first. With no source stop chosen, the
            // result is "@,," plus the count.
            if (info2 != null) {
                // Only show the custom header
                try {
                    String[] p = info2.split("@");
                    if (p.length == 2) {
                        String str = lang.toLowerCase().contains("en") ? p[1] : p[0];
                        infos.add(new CarInfo(" ", "0", str, "", 2, null));
                    }
                } catch (Exception e) {
                }
            } else {
                // Fetch stop estimates for the specific vehicle by plate number
                String src = null;
                // Set only by the carStop fallback below, and consumed by the first stop that uses
                // it.
                Integer stopEstimateTime = null;
                HashMap<String, Integer> plateNumEstimateTime_nyc = null;
                // Both directions are walked by default; mode 2 narrows this to the source stop's
                // direction.
                String[] goBackOnly;
                goBackOnly = new String[2];
                goBackOnly[0] = "0";
                goBackOnly[1] = "1";

                String strLetter = routeId.substring(0, 3);
                if (!strLetter.equals("nyc") && !strLetter.equals("cta")) {
                    // The plate lookup may give null, which leads to the empty-string return
                    // below.
                    plateNumEstimateTime_nyc = PlateEstimateTimeFetcher.getPlateNumEstimateTime(routeId, plateNum);
                } else {
                    HashMap<String, Integer> nyc_eta = new HashMap<String, Integer>();
                    HashMap<String, HashSet<String>> nyc_stops = new HashMap<String, HashSet<String>>();
                    if (strLetter.equals("nyc")) {
                        BusDataFetcher2 nfc = new BusDataFetcher2();
                        // The fetch fills nyc_eta with estimates keyed by stop and returns, for
                        // each stop, the set of plates it lists. Only the first stop in the map's
                        // iteration order that lists this plate is used. The map stays null if
                        // that stop has no estimate.
                        nyc_stops = nfc.fetchVehiclesInBackground(routeId, nyc_eta);

                        // Only the first stop listing the vehicle is considered
                        for (String stopId : nyc_stops.keySet()) {
                            HashSet<String> hs = nyc_stops.get(stopId);
                            if (hs.contains(plateNum)) {
                                Integer eta = nyc_eta.get(stopId);
                                if (eta != null) {
                                    plateNumEstimateTime_nyc = new HashMap<String, Integer>();
                                    plateNumEstimateTime_nyc.put(stopId, eta);
                                }
                                break;
                            }
                        }
                    } else {
                        // This branch starts with an empty map rather than null, so it never takes
                        // the null return below. It copies every per-stop estimate recorded for
                        // the plate once any stop lists it; if no estimate map exists for the
                        // plate, the exception reaches the outer catch.
                        plateNumEstimateTime_nyc = new HashMap<String, Integer>();
                        ChicagoDataFetcher cdf = new ChicagoDataFetcher();

                        HashMap<String, HashMap<String, Integer>> nyc_plateEstimate = new HashMap<String, HashMap<String, Integer>>();
                        nyc_stops = cdf.getPredictionsAsync(routeId, plateNum, new ArrayList(), nyc_plateEstimate);
                        for (String stopId : nyc_stops.keySet()) {
                            HashSet<String> hs = nyc_stops.get(stopId);
                            if (hs.contains(plateNum)) {
                                HashMap<String, Integer> plateEstimate = nyc_plateEstimate.get(plateNum);
                                for (String key : plateEstimate.keySet()) {
                                    Integer eta = plateEstimate.get(key);
                                    if (eta != null) {
                                        plateNumEstimateTime_nyc.put(key, eta);
                                    }
                                }

                                break;
                            }
                        }
                    }
                }
                if (plateNumEstimateTime_nyc == null) {
                    return "";
                }
                if (this.debug) {
                    System.out.println("PlateNumEstimateTime: " + plateNumEstimateTime_nyc);
                }
                // Find the stop with the smallest non-negative ETA not already reported
                int usePap = 9999999;
                for (String stopId : plateNumEstimateTime_nyc.keySet()) {
                    int rt1 = plateNumEstimateTime_nyc.get(stopId);

                    if (previousStopIds.contains(stopId) || rt1 >= usePap || rt1 < 0) {
                        continue;
                    }
                    usePap = rt1;
                    src = stopId;
                }
                // Otherwise use one of the next four stops after the last known stop that has an estimate
                if (src == null && carStop != null) {
                    try {
                        // carStop is looked up in the loaded list order, not sorted order. Up to
                        // four following entries are then tried, and the first with a non-negative
                        // estimateTime supplies both the start stop and a one-time estimate.
                        int indexSrc = -1;
                        for (int i = 0; i < sf.size(); i++) {
                            StopInfo sinfo = sf.get(i);
                            if (sinfo.stopId.equals(carStop)) {
                                indexSrc = i;
                                break;
                            }
                        }
                        if (indexSrc >= 0) {
                            int shift = 0;
                            while (shift < 4 && indexSrc < sf.size() - 1) {
                                StopInfo sinfo2 = sf.get(++indexSrc);
                                if (sinfo2.estimateTime >= 0) {
                                    src = sinfo2.stopId;
                                    stopEstimateTime = sinfo2.estimateTime;
                                    break;
                                }
                                shift += 1;
                            }

                        }
                    } catch (Exception e) {
                    }
                }

                if (src == null) {
                    return "";
                }

                searchSource = findStopById(sf, src);

                if (searchSource == null) {
                    return "";
                }

                String sourceGoBack = searchSource.goBack;

                if (mode == 2 && sourceGoBack != null) {
                    goBackOnly = new String[1];
                    goBackOnly[0] = sourceGoBack;
                }

                String strLast2 = "";
                // These flags sit outside the direction loop. Once the start stop is passed in the
                // first direction, every stop of the second direction is processed from its
                // beginning, and the header is added only once.
                boolean afterFirstStop = false, containInfrontCar = false;
                boolean hasOutbound = false;
                boolean needHeader = true;

                // Process each direction
                for (String direction : goBackOnly) {

                    ArrayList<StopInfo> Collections_sort_sourceFlags_route = new ArrayList<StopInfo>();

                    for (StopInfo sinfo1 : sf) {
                        if (sinfo1.goBack.equals(direction)) {
                            Collections_sort_sourceFlags_route.add(sinfo1);
                        }
                    }
                    // Sorting ascending by sequenceNo makes each direction run from its first stop
                    // to its last.
                    Collections.sort(Collections_sort_sourceFlags_route, new SequenceComparator());

                    boolean useTravelTime = false;
                    for (StopInfo sourceFlag : Collections_sort_sourceFlags_route) {
                        if (!sourceFlag.goBack.equals(direction)) {
                            continue;
                        }
                        // Start at the vehicle's source stop
                        if (sourceFlag.stopId.equals(src)) {
                            afterFirstStop = true;
                        }
                        if (!afterFirstStop) {
                            continue;
                        }
                        // Output starts at the first stop at or after the start that has a plate
                        // estimate, or at once if a fallback estimate is pending.
                        if (stopEstimateTime != null || plateNumEstimateTime_nyc.get(sourceFlag.stopId) != null) {
                            containInfrontCar = true;
                        }
                        if (!containInfrontCar) {
                            continue;
                        }

                        Integer plateEstimateTime = plateNumEstimateTime_nyc.get(sourceFlag.stopId);
                        // A value of -98 switches this stop and every later stop in this direction
                        // to times derived from settings; useTravelTime is reset for each
                        // direction.
                        if (sourceFlag.estimateTime == -98) {
                            useTravelTime = true;
                        }

                        String strTime = "-";
                        boolean estimatedFromSource = false;

                        // The time is the anchor plus the difference between this stop's setting
                        // and the anchor stop's setting. For example, strLast "08:10",
                        // travelMultiple 5 and t3 17 give 12 minutes, so "08:22". strLast is not
                        // moved here, so each such stop is offset from the same anchor. Stops with
                        // no setting, or with -2, -3 or -4, are skipped and produce no entry.
                        if (travelMultiple != null && (plateEstimateTime == null || useTravelTime)) {
                            // Derive the arrival time from the travel time difference to the last known stop
                            try {
                                Integer t3 = settings.get(sourceFlag.stopId);
                                boolean b = sourceFlag.estimateTime == -2 || sourceFlag.estimateTime == -3 || sourceFlag.estimateTime == -4;
                                if (t3 == null || b) {
                                    useTravelTime = true;
                                    continue;
                                }
                                int min = t3 - travelMultiple;
                                strTime = addMinutesToTime(strLast, min);
                                if (debug) {
                                    System.out.println("StartUseTravelTime: " + sourceFlag.sequenceNo + " " + sourceFlag.stopId + " " + min + " " + strTime);
                                }
                            } catch (Exception e) {
                            }
                            useTravelTime = true;
                        } else {
                            Integer eta;
                            // A plate estimate takes precedence; without one, only the pending
                            // fallback estimate can time the stop. Otherwise the stop is skipped.
                            if (plateEstimateTime == null) {
                                if (stopEstimateTime == null) {
                                    continue;
                                }
                                eta = stopEstimateTime;
                                // The fallback estimate only applies to a single stop
                                stopEstimateTime = null;
                            } else {
                                eta = plateEstimateTime;
                            }

                            // Calculate estimated arrival from the current time
                            Date d = new Date();
                            // The system clock is the default, replaced by the zone-adjusted time
                            // unless that is null, fails, or reads "00:00". A real midnight
                            // therefore also falls back to the system clock.
                            String ep = String.format("%02d", d.getHours()) + ":"
                                    + String.format("%02d", d.getMinutes());
                            try {
                                String curTime = Util.getCurTimeWithTimeZone(timeZone);
                                if (curTime != null && !curTime.equals("00:00")) {
                                    ep = curTime;
                                }
                            } catch (Exception e) {
                            }
                            // These stops are skipped with no entry even though an estimate was
                            // available.
                            if (sourceFlag.estimateTime == -2 || sourceFlag.estimateTime == -3
                                    || sourceFlag.estimateTime == -4) {
                                continue;
                            }
                            int minAdd;
                            // The estimate becomes whole minutes: below 30 gives 0, 30–59 gives 1,
                            // and larger values use truncating division by 60, so 150 gives 2.
                            if (eta < 30) {
                                minAdd = 0;
                            } else if (eta < 60) {
                                minAdd = 1;
                            } else {
                                minAdd = eta / 60;
                            }

                            strTime = addMinutesToTime(ep, minAdd);
                            if (this.debug) {
                                System.out.println("UseSource: " + sourceFlag.sequenceNo + " " + sourceFlag.stopId
                                        + " " + minAdd + " " + strTime);
                            }

                            // Skip the stop when the estimate is within 5 minutes of its reported time
                            String earlyMin = arrivalTime.get(sourceFlag.stopId);
                            if (earlyMin != null) {
                                // diffMinutes does not wrap midnight, so the gap is taken the
                                // shorter way around the clock here.
                                int min = diffMinutes(strTime, earlyMin);
                                if (min < 0) {
                                    min = -min;
                                }
                                if (min > 720) {
                                    min = 1440 - min;
                                }
                                if (min < 5) {
                                    continue;
                                }
                            }

                            // Moving the anchor to this stop's setting and time makes later stops
                            // derived from settings count from the latest estimated stop. The time
                            // at the start stop is also captured for the return string.
                            travelMultiple = settings.get(sourceFlag.stopId);
                            if (searchSource != null && sourceFlag.stopId.equals(searchSource.stopId)) {
                                computedCarStop = strTime;
                            }
                            strLast = strTime;
                            estimatedFromSource = true;
                        }

                        // The header is added just before the first predicted stop, so nothing is
                        // added when no stop qualifies.
                        if (needHeader) {
                            String header;
                            if (!lang.toLowerCase().contains("en")) {
                                header = "以下是本車" + plateNum + "\n全程其它各站將到站時間預測";
                            } else {
                                header = "Vehicle: " + plateNum + "\nPredicted stop arrival time";
                            }
                            infos.add(new CarInfo(" ", "0", header, "", 2, null));
                            needHeader = false;
                        }

                        // Label the start of the return trip
                        if (hasOutbound && goBackOnly.length == 2 && sourceFlag.goBack.equals("1") && strLast2.isEmpty()) {
                            String str = "";
                            if (!lang.toLowerCase().contains("en")) {
                                str = "返程";
                            } else {
                                str = "Go Back";
                            }
                            infos.add(new CarInfo(" ", "0", str, "", 5, null));
                            strLast2 = sourceFlag.goBack;
                        }
                        // Entries timed from an estimate get 3; those derived from settings, or
                        // left as "-", get 4.
                        int mode9 = 4;
                        if (estimatedFromSource == true) {
                            mode9 = 3;
                        }
                        String name = sourceFlag.name();
                        if (routeId.startsWith("nyc")) {
                            // For routes starting with "nyc", only the text before the first '#'
                            // of the stop name is shown.
                            String[] nycn = name.split("#");
                            name = nycn[0];
                        }
                        infos.add(new CarInfo((new Integer(sourceFlag.sequenceNo)).toString(),
                                sourceFlag.goBack,
                                name, strTime, mode9, sourceFlag));
                        if (sourceFlag.goBack.equals("0")) {
                            hasOutbound = true;
                        }

                    }// end for

                }
            }

        } catch (Exception e) {
        }

        // The result joins the start stop id (or "@"), its computed time, and the station-row
        // count; for example "cta1234_0,08:22,5". An exception inside the main block still reaches
        // this line, unlike the early empty-string returns.
        String closestStop = searchSource != null ? searchSource.stopId : "@";

        computedCarStop = closestStop + "," + computedCarStop + "," + stopCount;

        return computedCarStop;
    }
}
