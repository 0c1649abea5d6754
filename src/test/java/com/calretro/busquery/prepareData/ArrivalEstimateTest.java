/*
 * Checks three things against a local Server: queuing a route's stops fills their estimates, a
 * stop with no trips left still leaves the next stop its time, and an unreachable server leaves
 * stops at -1 with a failed status. Tests share Config.downloadEstimateTime and ApiHost, so a test
 * that moves ApiHost puts it back in a finally block.
 */
package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.time.Duration;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemwdc.Config;
import com.calretro.busquerysystemwdc.MainActivity;
import com.calretro.busquerysystemwdc.MainActivityTest;

import stubs.server.Server;

/** Estimates of the home city through the download queue, from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ArrivalEstimateTest {
    /**
     * The queue counts as running while any live thread has a class whose simple name is
     * QueueDownloadThread.
     */
    private static boolean queueRunning() {
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread.getClass().getSimpleName().equals("QueueDownloadThread"))
                return true;
        return false;
    }

    /** Queues the route's stops as the screens do and waits for the queue to complete. */
    private static ArrayList<StopInfo> queueRoute(DownloadEstimateTime downloader, String routeId) throws Exception {
        ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId(routeId);
        downloader.addRouteIdToQueue(stops);
        // Polls every 100 ms for at most 200 rounds, about 20 seconds, then fails if a queue
        // thread still runs.
        for (int i = 0; i < 200 && queueRunning(); i++)
            Thread.sleep(100);
        assertFalse("the queue completes", queueRunning());
        // The stop objects carry the downloaded estimates the assertions read only after this
        // call.
        Util.refreshArrivalTime(stops);
        return stops;
    }

    /** Minutes to the next bus shown for the stop: its seconds, or the clock time of a -98 estimate. */
    private static long minutesAhead(StopInfo stop) {
        // Otherwise seconds become whole minutes by integer division, so 540 gives 9 and 599 also
        // gives 9.
        if (stop.estimateTime != -98)
            return stop.estimateTime / 60;
        // For -98 the first five characters of platform are read as an HH:mm time. floorMod wraps
        // past midnight: at 23:55 a bus at 00:05 is -1430 minutes away, and floorMod(-1430, 1440)
        // gives 10.
        LocalTime next = LocalTime.parse(stop.platform.substring(0, 5));
        return Math.floorMod(Duration.between(LocalTime.now(ZoneId.of("America/New_York")), next).toMinutes(), 24 * 60);
    }

    @Test
    public void queuedStopsGetTheNextBusOfTheTimetable() throws Exception {
        MainActivityTest.start();
        // route 70 runs around the clock, every 10 minutes from each end; a trip runs up to 5 minutes late
        ArrayList<StopInfo> stops = queueRoute(Config.downloadEstimateTime, "wd270");
        assertTrue(Config.downloadEstimateTime.getDownloadStatus("wd270"));
        for (StopInfo stop : stops) {
            assertTrue(stop.stopId + " " + stop.estimateTime, stop.estimateTime >= 0 || stop.estimateTime == -98);
            // 15 minutes is the 10-minute headway plus up to 5 minutes late.
            assertTrue(stop.stopId + " " + stop.platform, minutesAhead(stop) <= 15);
        }
    }

    @Test
    public void aStopPastItsLastBusLeavesTheOtherStopsTheirTimes() throws Exception {
        MainActivityTest.start();
        JSONArray schedule = new JSONArray(HttpUtil.fetchWithRetry(ApiHost.getServer() + "getBusScheduleGFTS?routeid=wd270", 1, 5000));
        // the last bus of the day has left route 70's first stop
        JSONObject first = schedule.getJSONObject(0).getJSONArray("s").getJSONObject(0);
        // Emptying the first stop's t and p arrays leaves it no trips, as after its last bus of
        // the day.
        first.put("t", new JSONArray()).put("p", new JSONArray());
        assertTrue(new BusScheduleEstimator().updateEstimates("wd2", "wd270", schedule));
        ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId("wd270");
        Util.refreshArrivalTime(stops);
        // Index 1 is the stop right after the emptied one. It must still get seconds or a clock
        // time.
        StopInfo next = stops.get(1);
        assertTrue(next.stopId + " " + next.estimateTime, next.estimateTime >= 0 || next.estimateTime == -98);
    }

    @Test
    public void serverDownLeavesTheStopsWithoutEstimate() throws Exception {
        MainActivityTest.start();
        String running = ApiHost.getServer();
        // Starting on port 0 and stopping at once gives an address where nothing listens.
        Server down = Server.start(0, new File("src/main/assets/" + MainActivity.cityDB));
        down.stop();
        ApiHost.setServer(down.baseUrl());
        try {
            // A fresh downloader keeps the failed status out of the shared
            // Config.downloadEstimateTime.
            DownloadEstimateTime downloader = new DownloadEstimateTime();
            ArrayList<StopInfo> stops = queueRoute(downloader, "wd2S2");
            assertFalse(downloader.getDownloadStatus("wd2S2"));
            for (StopInfo stop : stops)
                assertEquals(stop.stopId, -1, stop.estimateTime);
        } finally {
            ApiHost.setServer(running);
        }
    }
}
