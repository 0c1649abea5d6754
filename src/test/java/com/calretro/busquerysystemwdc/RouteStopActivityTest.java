/*
 * Checks the route stop list opened from an arrival row. nearbyArrival grants location permission
 * and sets a last known GPS fix beside 7th St NW & N St NW before pressing the start screen's
 * nearby button, then waits for the arrival times to load. The test opens the row going to
 * Archives Station, waits for all stop times, checks names, row heights, time format and the
 * highlighted stop, then switches direction and checks that the same stop stays highlighted.
 */
package com.calretro.busquerysystemwdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.function.BooleanSupplier;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RouteStopActivityTest {
    /** Beside 7th St NW & N St NW, whose only route is 70, both directions (6th stop to Archives Station). */
    static final double LAT = 38.9065, LON = -77.0219;

    /** Runs the main looper until the condition holds (the downloads run on their own threads). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 rounds of 100 ms (about 20 s); the assert after the loop turns a timeout into
        // a failed test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The position of the arrival row going to the destination. */
    static int row(ListView rows, String destination) {
        // Only laid-out children are searched; when no row matches, -1 is returned.
        for (int i = 0; i < rows.getChildCount(); i++)
            if (text(rows.getChildAt(i), R.id.tvAdaptorArrivalBusRouteNameDestinationName).equals("To " + destination))
                return i;
        return -1;
    }

    /** The arrival list that MainActivity's nearby button opens at that last known position. */
    static ArrivalTimeActivity nearbyArrival() throws Exception {
        MainActivity main = MainActivityTest.start();
        // Permission and the last known location are set before the click, so the nearby button
        // finds them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LON);
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        main.findViewById(R.id.btnMainNearbyArrival).performClick();
        ArrivalTimeActivity list = Robolectric.buildActivity(ArrivalTimeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ListView lv = (ListView) list.findViewById(R.id.lvShowInfoDetaiInfo);
        // Waits until the first row shows a time, which means the arrivals have arrived.
        waitFor(() -> lv.getChildCount() > 0 && !text(lv.getChildAt(0), R.id.tvAdaptorArrivalBusArrivalTime).isEmpty());
        return list;
    }

    @Test
    public void aBusRowOpensTheRouteWithTheStopHighlighted() throws Exception {
        ArrivalTimeActivity list = nearbyArrival();
        ListView rows = (ListView) list.findViewById(R.id.lvShowInfoDetaiInfo);
        shadowOf(rows).performItemClick(row(rows, "Archives Station"));

        RouteStopActivity route = Robolectric.buildActivity(RouteStopActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        TextView title = (TextView) route.findViewById(R.id.tvRouteStopTitle);
        ListView stops = (ListView) route.findViewById(R.id.lvRouteStop);
        // the stops' times come from the download queue: minutes, seconds, or the clock time of the next departure
        String time = "\\d+ (min|sec)|\\d\\d:\\d\\d";
        // Waits until all 8 rows are laid out and the last one shows a time in one of the three
        // formats.
        waitFor(() -> stops.getChildCount() == 8 && text(stops.getChildAt(7), R.id.tvRouteStopTime).matches(time));
        assertEquals("70  To Archives Station", title.getText().toString());
        String[] names = {"Silver Spring Station", "Georgia Ave NW & Aspen St NW", "Georgia Ave NW & Kennedy St NW",
                "Georgia Ave NW & New Hampshire Ave NW", "Georgia Ave NW & Florida Ave NW", "7th St NW & N St NW",
                "7th St NW & H St NW", "Archives Station"};
        for (int i = 0; i < 8; i++) {
            View row = stops.getChildAt(i);
            assertEquals(names[i], text(row, R.id.tvRouteStopName));
            // Each row must be 48 dp tall, converted to pixels by ShowDetailInfo.toPixel.
            assertEquals(ShowDetailInfo.toPixel(route, 48), row.getHeight()); // the row's own height, its line reaching the next
            assertTrue(text(row, R.id.tvRouteStopTime), text(row, R.id.tvRouteStopTime).matches(time));
            // Only index 5, 7th St NW & N St NW, the sixth stop, has the highlight colour.
            assertEquals(i == 5, ((ColorDrawable) row.getBackground()).getColor() == RouteStopActivity.HIGHLIGHT_COLOR);
        }

        // the other direction keeps the stop highlighted
        route.findViewById(R.id.btnRouteStopDirection).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("70  To Silver Spring Station", title.getText().toString());
        // With 8 stops the reversed order puts index 5 at 8 - 1 - 5 = 2, so the highlight must
        // move to the third row.
        assertEquals("7th St NW & N St NW", text(stops.getChildAt(2), R.id.tvRouteStopName));
        assertEquals(RouteStopActivity.HIGHLIGHT_COLOR, ((ColorDrawable) stops.getChildAt(2).getBackground()).getColor());
    }
}
