/*
 * Robolectric tests of the one-stop screen: how it lists a stop's routes, sorts and filters them,
 * drops repeated ones, resizes its map, shows nearby platforms as tabs and refreshes its
 * estimates. Each screen is built with Robolectric.buildActivity, either from an intent made here
 * or from the intent a previous screen recorded. A click under Robolectric only records that
 * start. rows() flattens each list row into a "platform route time" string for the assertions.
 * setEstimates fixes the arrival times so the sort order does not depend on the clock. The app
 * must be started with MainActivityTest.start() before a screen opens.
 */
package com.calretro.busquerysystemwdc;

import static com.calretro.busquerysystemwdc.MainNearStopActivityTest.idle;
import static com.calretro.busquerysystemwdc.MainNearStopActivityTest.text;
import static com.calretro.busquerysystemwdc.MainNearStopActivityTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.google.android.gms.maps.model.Marker;

@RunWith(RobolectricTestRunner.class)
public class ShowOneStopActivityTest {

    /** The one-stop screen as a tap on the stop name of the first row of the nearby arrival list opens it. */
    static ShowOneStopActivity fromArrivalList(MainActivity main) throws Exception {
        main.findViewById(R.id.btnMainNearbyArrival).performClick();
        ArrivalTimeActivity arrival = Robolectric.buildActivity(ArrivalTimeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle(2);
        ListView list = (ListView) arrival.findViewById(R.id.lvShowInfoDetaiInfo);
        // getView(0, null, list) makes the first row straight from the adapter, so no layout pass
        // is needed; tapping its stop name starts the one-stop screen.
        list.getAdapter().getView(0, null, list).findViewById(R.id.tvAdaptorArrivalBusStopName).performClick();
        ShowOneStopActivity activity = open(shadowOf(arrival).getNextStartedActivity());
        idle(2);
        return activity;
    }

    /** The one-stop screen of a stop with the extras the arrival list's stop rows send. */
    static ShowOneStopActivity open(String stopName, double lat, double lon) throws Exception {
        // open(Intent) does not start the app, so its callers call MainActivityTest.start()
        // themselves, as the tests below do.
        MainActivityTest.start();
        // Each array has two entries, the user's place first and the stop second; both coordinate
        // entries get the stop's point.
        return open(new Intent(RuntimeEnvironment.getApplication(), ShowOneStopActivity.class)
                .putExtra("StopName", new String[] {"My Location", stopName})
                .putExtra("Lagitude", new double[] {lat, lat}).putExtra("Logitude", new double[] {lon, lon})
                .putExtra("Language", "En"));
    }

    static ShowOneStopActivity open(Intent intent) {
        return Robolectric.buildActivity(ShowOneStopActivity.class, intent).setup().get();
    }

    /** The rows shown: platform, route and time. */
    static ArrayList<String> rows(ShowOneStopActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.lvOneStopDetaiInfo);
        ArrayList<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // For example "A X2 2 min": platform A, route X2, time 2 min.
            rows.add(text(row, R.id.tvAdaptorNearStopPlatform) + " " + text(row, R.id.tvAdaptorNearStopRouteName) + " "
                    + text(row, R.id.tvAdaptorNearStopTime));
        }
        return rows;
    }

    @Test
    public void listsTheRoutesOfAStopByTimeOrByRouteNameAndKeepsTheChoice() throws Exception {
        ShowOneStopActivity activity = open("7th St NW & H St NW", 38.8995, -77.0219);
        assertEquals("7th St NW & H St NW", text(activity.getWindow().getDecorView(), R.id.tvOneStopName));
        setEstimates(activity);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.showonestopmenu_sort));
        // First press, route-name order: both route 70 rows, then both X2 rows, with 600 s shown
        // as 10 min and -1 as No Bus.
        assertEquals("[A 70 10 min, A 70 No Bus, A X2 5 min, A X2 2 min]", rows(activity).toString());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.showonestopmenu_sort));
        // Second press, time order: 120, 300 and 600 s, with the -1 estimate (No Bus) last rather
        // than first.
        assertEquals("[A X2 2 min, A X2 5 min, A 70 10 min, A 70 No Bus]", rows(activity).toString());

        // sorted by route name when it opens again: the sort button turns it back to time order
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.showonestopmenu_sort));
        ShowOneStopActivity again = open(activity.getIntent());
        setEstimates(again);
        again.onOptionsItemSelected(new RoboMenuItem(R.id.showonestopmenu_sort));
        assertEquals("[A X2 2 min, A X2 5 min, A 70 10 min, A 70 No Bus]", rows(again).toString());
    }

    /** Estimates set by the test, so that the order is the same at any time of day. */
    static void setEstimates(ShowOneStopActivity activity) {
        // Route wd270 (the 70 rows) gets 600 s when goBack is "0" and -1 otherwise; other routes
        // get 300 s when goBack is "0" and 120 s otherwise.
        for (StopInfo stop : activity.stopInfoList)
            stop.estimateTime = stop.routeId.equals("wd270") ? (stop.goBack.equals("0") ? 600 : -1) : (stop.goBack.equals("0") ? 300 : 120);
    }

    @Test
    public void theNearbyPlatformsAreTabsAndATapOnAMarkerSelectsItsTab() throws Exception {
        MainNearStopActivity map = MainNearStopActivityTest.open(MainActivityTest.start());
        shadowOf(map).clickMenuItem(R.id.mapsearchmenu_nearestbus); // the buses at the platforms nearby
        ShowOneStopActivity activity = open(shadowOf(map).getNextStartedActivity());
        idle(0.2);
        assertEquals("H St NW & 13th St NW   Nearby Bus Routes", activity.getActionBar().getTitle());
        TabWidget tabs = activity.mTabHost.getTabWidget();
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // There are two tabs for the two nearby platforms, A and B, whose rows the list shows
        // together.
        assertEquals(2, tabs.getTabCount());
        ArrayList<String> rows = rows(activity);
        assertEquals(4, rows.size());
        assertEquals("A X2", rows.get(0).substring(0, 4)); // H St NW & 13th St NW
        assertEquals("B S2", rows.get(3).substring(0, 4)); // McPherson Square Station

        // The map fragment's view is a surface whose children are marker images tagged with their
        // Marker; the loop stops at the first image with snippet "B", since the click can rebuild
        // those children.
        ViewGroup mapView = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.mapshowonestopmap).getView();
        for (int i = 0; i < mapView.getChildCount(); i++) {
            if ("B".equals(((Marker) mapView.getChildAt(i).getTag()).getSnippet())) {
                mapView.getChildAt(i).performClick();
                break;
            }
        }
        // Tab 1 is the second tab, platform B's.
        assertEquals(1, activity.mTabHost.getCurrentTab());
    }

    @Test
    public void aRouteAndStopSentTwiceIsListedOnce() throws Exception {
        MainActivityTest.start();
        StopInfo archives = ReadStopInfo.getStopInfoByRouteId("wd270").get(0);
        ShowOneStopActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), ShowOneStopActivity.class)
                .putExtra("StopInfoList", new ArrayList<StopInfo>(Arrays.asList(archives, archives)))
                .putExtra("StopName", new String[] {"My Location", "Archives Station"})
                .putExtra("Lagitude", new double[] {38.8936, 38.8936}).putExtra("Logitude", new double[] {-77.0219, -77.0219})
                .putExtra("Language", "En"));
        assertEquals(1, rows(activity).size());
    }

    @Test
    public void theMapGrowsShrinksAndComesBack() throws Exception {
        ShowOneStopActivity activity = open("Archives Station", 38.8936, -77.0219);
        View map = activity.findViewById(R.id.llOneStopMap);
        TextView expand = (TextView) activity.findViewById(R.id.ivExpand);
        // Layout heights in pixels: 170 at start, 310 after one expand, 0 after a second, and
        // ivExpand2 brings back 170.
        assertEquals(170, map.getLayoutParams().height);
        expand.performClick();
        assertEquals(310, map.getLayoutParams().height);
        expand.performClick();
        assertEquals(0, map.getLayoutParams().height);
        activity.findViewById(R.id.ivExpand2).performClick();
        assertEquals(170, map.getLayoutParams().height);
    }

    @Test
    public void theRouteFilterKeepsTheRoutesViaTheChosenStop() throws Exception {
        ShowOneStopActivity activity = open("7th St NW & H St NW", 38.8995, -77.0219);
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.showonestopmenu_filter));
        // type("Silver") gives a view holding the suggestion list; position 0 is tapped.
        ListView suggestions = (ListView) type("Silver").findViewById(R.id.lvAdaptorNearStopSearch);
        suggestions.performItemClick(null, 0, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llOneStopFilteredStop).getVisibility());
        assertEquals("Silver Spring Station ", text(activity.getWindow().getDecorView(), R.id.btnOneStopFilteredStopSetting));
        // Of the four routes at this stop, only the two route 70 rows pass the chosen stop; the
        // clear button below brings back all four.
        assertEquals(2, rows(activity).size());
        assertTrue(rows(activity).get(0).startsWith("A 70 ") && rows(activity).get(1).startsWith("A 70 "));

        activity.findViewById(R.id.btnOneStopFilteredStop).performClick();
        assertEquals(4, rows(activity).size());
    }

    @Test
    public void theEstimatesAreReadAgainEveryRefreshTime() throws Exception {
        MainActivityTest.start();
        // Config here is the app's class of this package; its static RefreshTime would stay
        // changed for later tests unless it is restored in finally.
        int refreshTime = Config.RefreshTime;
        Config.RefreshTime = 1;
        try {
            ShowOneStopActivity activity = open("Archives Station", 38.8936, -77.0219);
            idle(2);
            // an estimate no download gives: the refresh puts the downloaded ones back
            for (StopInfo stop : activity.stopInfoList)
                stop.estimateTime = 59999;
            idle(1.5);
            assertEquals(2, rows(activity).size());
            for (String row : rows(activity))
                assertFalse(row, row.endsWith(" 999 min"));
        } finally {
            Config.RefreshTime = refreshTime;
        }
    }
}
