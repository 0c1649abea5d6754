/*
 * Drives the nearby-stops list into its map screen under Robolectric and checks that each stop
 * appears as a marker whose tap opens the one-stop screen with the stop names and latitudes as
 * extras. Markers are read as children of the map fragment's view, each holding its Marker in the
 * view tag, so the test counts and clicks views rather than a real map.
 */
package com.calretro.busquerysystemwdc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.google.android.gms.maps.model.Marker;

@RunWith(RobolectricTestRunner.class)
public class BasicMapDemoActivityTest {

    @Test
    public void theListsMapShowsTheNearbyStopsAndATapOpensTheStop() throws Exception {
        ArrivalTimeActivity list = RouteStopActivityTest.nearbyArrival();
        shadowOf(list).clickMenuItem(R.id.arrivalbusmenu_map);
        // The map activity is built from the intent the menu click queued, so it receives the same
        // extras the list sent.
        BasicMapDemoActivity map = Robolectric.buildActivity(BasicMapDemoActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // Idling the main looper lets any work posted during setup run before the views are
        // inspected.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Nearby Stops", map.getActionBar().getTitle());
        assertEquals("Tap a stop to see its buses", ((TextView) map.findViewById(R.id.tvMapInstruction)).getText().toString());
        ViewGroup markers = (ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        assertEquals(2, markers.getChildCount());
        assertEquals("Current Location", ((Marker) markers.getChildAt(0).getTag()).getSnippet());
        assertEquals("7th St NW & N St NW", ((Marker) markers.getChildAt(1).getTag()).getSnippet());

        markers.getChildAt(1).performClick();
        Intent stop = shadowOf(map).getNextStartedActivity();
        assertEquals(ShowOneStopActivity.class.getName(), stop.getComponent().getClassName());
        assertArrayEquals(new String[] {"Current Location", "7th St NW & N St NW"}, stop.getStringArrayExtra("StopName"));
        // The latitude array lines up with the names array: index 0 is the test's own location LAT
        // and index 1 the stop; the 1e-9 delta absorbs floating-point noise.
        assertArrayEquals(new double[] {RouteStopActivityTest.LAT, 38.9071}, stop.getDoubleArrayExtra("Lagitude"), 1e-9);
    }
}
