package com.calretro.busquerysystemwdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.dbinfo.StopLocation;

import stubs.server.Server;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The stand-in server that the app started by the tests reaches through its setting. */
    private static Server server;

    /**
     * Starts the app with its server setting pointing at the stand-in server and runs the main
     * looper until the start has shown the result of the database load.
     */
    public static MainActivity start() throws Exception {
        if (server == null)
            server = Server.start(0, new File("src/main/assets/" + MainActivity.cityDB));
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("server", server.baseUrl()).commit();
        return launch();
    }

    /** Opens MainActivity as the launcher does and waits until it shows the database it loaded. */
    static MainActivity launch() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = (TextView) activity.findViewById(R.id.tvStatus);
        String loading = activity.getString(R.string.db_loading);
        for (int i = 0; i < 200 && status.getText().toString().equals(loading); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    @Test
    public void startLoadsTheShippedDatabase() throws Exception {
        MainActivity activity = start();
        String status = ((TextView) activity.findViewById(R.id.tvStatus)).getText().toString();
        assertTrue(status, status.contains("10A: Pentagon Station - Hunting Point"));
        assertEquals("wd2", Config.cityId.get(0));

        // the route's stops, one direction after the other, in order
        ArrayList<StopInfo> stops = ReadStopInfo.getStopInfoByRouteId("wd210A");
        assertEquals("Pentagon Station", stops.get(0).name());
        for (int i = 1; i < stops.size(); i++) {
            if (stops.get(i).goBack.equals(stops.get(i - 1).goBack))
                assertTrue(stops.get(i).sequenceNo > stops.get(i - 1).sequenceNo);
        }
        assertEquals("1", stops.get(stops.size() - 1).goBack);

        // a stop location by its name
        ArrayList ids = (ArrayList) ReadBusInfoDB.stopLocationNameMap.get("7th St NW & H St NW");
        StopLocation location = (StopLocation) ReadBusInfoDB.stopLocationIdMap.get(ids.get(0));
        assertEquals(38.8995, location.lat, 0.001);
        assertEquals(-77.0219, location.lon, 0.001);
    }

    @Test
    public void aMissingTableFailsTheLoad() throws Exception {
        start();
        File db = new File(Config.rootPath + "/" + MainActivity.cityDB);
        assertTrue(ReadBusInfoDB.initialize(db.getPath(), "En"));
        // the stop locations are required; the missing optional tables (subroute, discount) are not
        assertTrue(new File(db, "stoplocation").delete());
        assertFalse(ReadBusInfoDB.initialize(db.getPath(), "En"));
    }
}
