/*
 * Runs the download paths of three sample city databases against one local Server that serves all
 * of them. ApiHost and the MOTC root point at that server for the whole class. Each test queues or
 * fetches a stop's estimate, lets Util.refreshArrivalTime copy it into the StopInfo, then bounds
 * it by the route's headway plus lateness. The last test points ApiHost at a socket that never
 * answers and expects the London download to give up within the timeout.
 */
package com.calretro.busquery.prepareData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.Util;

import stubs.server.Server;

/**
 * Estimates of the other cities' sample routes (test data in citydb/) from the stand-in server:
 * nyc stop monitoring, cta predictions and MOTC estimated times of arrival. The routes used run
 * around the clock; a trip runs up to 5 minutes late.
 */
public class OtherCitiesTest {
    private static Server server;

    @BeforeClass
    public static void start() throws Exception {
        String[] names = { "busnewyork", "buschicago", "busdb" };
        File[] dbs = new File[names.length];
        // Each database must initialize with language En before the server is built from the same
        // files. A failure here stops every test of the class.
        for (int i = 0; i < names.length; i++) {
            dbs[i] = new File("src/test/resources/citydb/" + names[i]);
            assertTrue(ReadBusInfoDB.initialize(dbs[i].getPath(), "En"));
        }
        server = Server.start(0, dbs);
        // Port 0 took any free port, and baseUrl carries it.
        ApiHost.setServer(server.baseUrl());
        DownloadEstimateTime.setMOTCRoot(server.baseUrl() + "MOTC/v2");
    }

    @AfterClass
    public static void stop() {
        server.stop();
        // Cleared so the stopped server's address does not stay in ApiHost for later classes.
        ApiHost.setServer(null);
    }

    private static void assertWithin(StopInfo stop, int minutes) {
        // estimateTime is in seconds. A bound of 13 minutes allows 0 to 780, and a negative status
        // value fails.
        assertTrue(stop.stopId + " " + stop.estimateTime, stop.estimateTime >= 0 && stop.estimateTime <= minutes * 60);
    }

    @Test
    public void nycStopQueuedGetsTheNextArrival() throws Exception {
        // B65 every 8 minutes; shown in whole minutes
        ArrayList<StopInfo> stops = new ArrayList<StopInfo>(ReadStopInfo.getStopInfoByStopLocationId("nycMTA_307812"));
        DownloadEstimateTime downloader = new DownloadEstimateTime();
        downloader.addRouteIdToQueue(stops);
        // The status of the stop list is polled every 100 ms, at most about 10 seconds.
        for (int i = 0; i < 100 && !downloader.getDownloadStatus(stops); i++)
            Thread.sleep(100);
        assertTrue(downloader.getDownloadStatus(stops));
        Util.refreshArrivalTime(stops);
        // 8-minute headway plus up to 5 minutes late.
        assertWithin(stops.get(0), 8 + 5);
        // The platform text starts with the destination followed by a <br> break.
        assertTrue(stops.get(0).platform, stops.get(0).platform.startsWith("To Bergen St & Nostrand Av<br>"));
    }

    @Test
    public void ctaPredictionsLandInEstimateTimeInfo() {
        // 62 every 10 minutes; predictions in whole minutes
        ArrayList<StopInfo> stops = new ArrayList<StopInfo>(ReadStopInfo.getStopInfoByStopLocationId("cta14508"));
        String id = DownloadEstimateTime.downloadQueueId(stops.get(0));
        // The queue entry starts at 0, and checkKey must set it to 1 once the fetch lands.
        HashMap queue = new HashMap();
        queue.put(id, 0);
        assertTrue(new ChicagoDataFetcher().checkKey(id, queue, new Object()));
        assertEquals(1, queue.get(id));
        Util.refreshArrivalTime(stops);
        // 16 minutes: the 10-minute headway, 5 minutes late and one minute more.
        assertWithin(stops.get(0), 10 + 5 + 1);
        assertTrue(stops.get(0).platform, stops.get(0).platform.startsWith("To State & Harrison<br>"));
    }

    @Test
    public void ctaRoutesSharingAStopKeepTheirOwnPredictions() {
        // 62 and 8 both stop at Archer & Halsted northbound; 62 is asked first
        HashMap<String, StopInfo> byRoute = new HashMap<String, StopInfo>();
        for (StopInfo stop : ReadStopInfo.getStopInfoByStopLocationId("cta14510"))
            byRoute.put(stop.routeId, stop);
        for (String route : new String[] { "cta62", "cta8" })
            new ChicagoDataFetcher().checkKey(DownloadEstimateTime.downloadQueueId(byRoute.get(route)), null, null);
        StopInfo route8 = byRoute.get("cta8");
        Util.refreshArrivalTime(new ArrayList<StopInfo>(byRoute.values()));
        // String.valueOf turns a null platform into "null" so the check cannot throw. Route 8 must
        // not carry route 62's destination.
        assertFalse(route8.platform, String.valueOf(route8.platform).startsWith("To State & Harrison"));
    }

    @Test
    public void motcRouteEstimatesLand() throws Exception {
        // 11156 every 6 minutes from each end
        ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId("tpe11156");
        DownloadEstimateTime downloader = new DownloadEstimateTime();
        downloader.addRouteIdToQueue(stops);
        for (int i = 0; i < 100 && !downloader.getDownloadStatus("tpe11156"); i++)
            Thread.sleep(100);
        assertTrue(downloader.getDownloadStatus("tpe11156"));
        Util.refreshArrivalTime(stops);
        // All 10 stops of the route must be read, and each gets a time within 11 minutes.
        assertEquals(10, stops.size());
        for (StopInfo stop : stops)
            assertWithin(stop, 6 + 5);
    }

    @Test(timeout = 20000)
    public void londonStopArrivalGivesUpOnAStalledSecureServer() throws Exception {
        // the server takes the connection and never answers the handshake
        ServerSocket stalled = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        try {
            ApiHost.setServer("https://127.0.0.1:" + stalled.getLocalPort() + "/");
            // The download must return null. The 20-second test timeout fails the test if the call
            // hangs instead.
            assertNull(new DownloadEstimateTime().downloadLondonStopArrivalTime("lon12345_0", "tmp"));
        } finally {
            // The class's server is restored for the tests that follow.
            ApiHost.setServer(server.baseUrl());
            stalled.close();
        }
    }
}
