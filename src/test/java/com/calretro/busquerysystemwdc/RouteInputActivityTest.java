/*
 * Follows one path from the start screen to the stop map's Route Search menu, the route input
 * screen and the chosen route's stop list. Typed text filters the route names as each change is
 * made, with a message shown when nothing matches; the main looper is drained after each change
 * before the list is read.
 */
package com.calretro.busquerysystemwdc;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class RouteInputActivityTest {

    @Test
    public void aTypedRouteNameListsTheMatchingRoutes() throws Exception {
        MainActivity main = MainActivityTest.start();
        main.findViewById(R.id.btnMainStopMap).performClick();
        MainNearStopActivity map = Robolectric.buildActivity(MainNearStopActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RoboMenu menu = new RoboMenu(map);
        // Filling a RoboMenu through the activity's own callback makes the item titles readable.
        map.onCreateOptionsMenu(menu);
        assertEquals("Route Search", menu.findItem(R.id.mapsearchmenu_routesearch).getTitle());
        shadowOf(map).clickMenuItem(R.id.mapsearchmenu_routesearch);
        RouteInputActivity input = Robolectric.buildActivity(RouteInputActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
        EditText name = (EditText) input.findViewById(R.id.etRouteInput);
        TextView message = (TextView) input.findViewById(R.id.tvRouteInputMessage);
        ListView routes = (ListView) input.findViewById(R.id.lvRouteInput);

        name.setText("zzz");
        // Draining the looper lets the text change update the list and message before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals("No route matches.", message.getText().toString());
        assertEquals(0, routes.getCount());

        // "7" matches only route 70 in this database.
        name.setText("7");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, message.getVisibility());
        assertEquals(1, routes.getCount());
        assertEquals("70  Archives Station - Silver Spring Station", routes.getItemAtPosition(0));
        // Clicking the route opens RouteStopActivity on its first direction.
        shadowOf(routes).performItemClick(0);
        // the route's stops, from its first direction
        RouteStopActivity route = Robolectric.buildActivity(RouteStopActivity.class, shadowOf(input).getNextStartedActivity()).setup().get();
        assertEquals("70  To Silver Spring Station", ((TextView) route.findViewById(R.id.tvRouteStopTitle)).getText().toString());
        assertEquals(8, ((ListView) route.findViewById(R.id.lvRouteStop)).getCount());
    }
}
