/*
 * Tests the nearby-places screens reached from the stop map: a category page in a WebView with a
 * JavaScript bridge, the result list, a detail screen with the walk path, share and street view,
 * and the empty and failed lookups. stopMap and opened chain the screens by taking the intent each
 * one recorded and building the next activity from it. places polls the main looper, up to 200
 * rounds of 50 ms, until the list holds a new SimpleAdapter, since the lookups answer from other
 * threads. The last lookup test points ApiHost at an address where the request fails and restores
 * the server in finally.
 */
package com.calretro.busquerysystemwdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.calretro.busquery.prepareData.ApiHost;
import com.calretro.busquerysystemwdc.nearby.FoamTreeType;
import com.calretro.busquerysystemwdc.nearby.NearbyActivity;
import com.calretro.busquerysystemwdc.nearby.NearbyDetailFullScreenActivity;
import com.calretro.busquerysystemwdc.nearby.NearbyStreetViewActivity;
import com.calretro.busquerysystemwdc.nearby.NearbyTypes;
import com.google.android.gms.maps.model.Marker;

@RunWith(RobolectricTestRunner.class)
public class NearbyActivityTest {

    /** The stop map, opened from the start screen's button: around H St NW & 13th St NW, nearest the centre. */
    static MainNearStopActivity stopMap() throws Exception {
        MainActivity main = MainActivityTest.start();
        main.findViewById(R.id.btnMainStopMap).performClick();
        MainNearStopActivity map = Robolectric.buildActivity(MainNearStopActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // One drain with no sleep only delivers what is already posted when the map opens.
        shadowOf(Looper.getMainLooper()).idle();
        return map;
    }

    /** The activity `from` started, set up and idle. */
    static <T extends Activity> T opened(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Checking the class first makes a wrong navigation fail here instead of inside
        // buildActivity.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Waits for the lookup's answer (a list other than `before`) and returns the place names it shows. */
    static ArrayList<String> places(NearbyActivity nearby, Object before) throws InterruptedException {
        ListView list = (ListView) nearby.findViewById(R.id.lvNearby);
        // Pass null to wait for the first result list, or the current adapter to wait for a newer
        // one; after 200 rounds (about 10 s) the loop gives up and the names of whatever adapter
        // is there are read.
        for (int i = 0; i < 200 && (list.getAdapter() == before || !(list.getAdapter() instanceof SimpleAdapter)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ArrayList<String> names = new ArrayList<String>();
        // A null convertView inflates each row, so every result is read.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(text(list, i, R.id.tvNearbyPlaceName));
        return names;
    }

    static String text(ListView list, int row, int id) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    static String instruction(NearbyActivity nearby) {
        // The instruction list's first row holds the summary message.
        return text((ListView) nearby.findViewById(R.id.lvNearbyInstruction), 0, R.id.tvAdaptorNearbyInstructionMsg);
    }

    /** The category page (row 0 of the list). */
    static WebView page(NearbyActivity nearby) {
        ListView list = (ListView) nearby.findViewById(R.id.lvNearby);
        // Row 0 of the result list holds the category page.
        return (WebView) list.getAdapter().getView(0, null, list).findViewById(R.id.wvFoamTree);
    }

    /** The bridge the category page calls. */
    static FoamTreeType bridge(NearbyActivity nearby) {
        // The shadow WebView records the objects added with addJavascriptInterface; this one is
        // registered as "FoamTreeType".
        return (FoamTreeType) shadowOf(page(nearby)).getJavascriptInterface("FoamTreeType");
    }

    /** Runs the job on another thread, as the WebView's bridge thread calls in. */
    static void offUiThread(Runnable job) throws InterruptedException {
        // join waits for the bridge call to finish before the caller polls for its answer.
        Thread thread = new Thread(job);
        thread.start();
        thread.join();
    }

    @Test
    public void pickingRestaurantListsThoseWithinTheRadiusNearestFirst() throws Exception {
        MainNearStopActivity map = stopMap();
        shadowOf(map).clickMenuItem(R.id.mapsearchmenu_nearby);
        NearbyActivity nearby = opened(map, NearbyActivity.class);

        // The category page's data includes the restaurant category.
        assertTrue(shadowOf(page(nearby)).getLastLoadDataWithBaseURL().data.contains("\"restaurant\""));
        final FoamTreeType bridge = bridge(nearby);
        offUiThread(new Runnable() {
            public void run() {
                // The second argument goes to the bridge as a string, as a page script would pass
                // it.
                bridge.showType("restaurant", "3");
            }
        });
        // Georgetown (2.5 km) and Silver Spring are out of the 2000 m the page sets
        assertEquals("[Lafayette Bistro, Mount Vernon Square Diner, Seventh Street Grill, Chinatown Noodle House]",
                places(nearby, null).toString());
        // The count in the message matches the four names listed.
        assertEquals("4 restaurant within 2000 m", instruction(nearby));
        ListView list = (ListView) nearby.findViewById(R.id.lvNearby);
        // The detail is the address, two spaces and the distance.
        assertEquals("1500 K St NW  578 m", text(list, 0, R.id.tvNearbyPlaceDetail));
        ImageView icon = (ImageView) list.getAdapter().getView(0, null, list).findViewById(R.id.ivNearbyPlaceIcon);
        // Compares the icon's resource id with the one NearbyTypes gives for the category.
        assertEquals(NearbyTypes.getTypeIcon("restaurant"), shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    /** The map's marker images (tagged with their Marker). */
    static ArrayList<View> markers(View map) {
        ArrayList<View> markers = new ArrayList<View>();
        // Unlike the map helper in MainNearStopActivityTest, this keeps the markers in child
        // order, duplicates included.
        for (int i = 0; i < ((ViewGroup) map).getChildCount(); i++)
            if (((ViewGroup) map).getChildAt(i).getTag() instanceof Marker)
                markers.add(((ViewGroup) map).getChildAt(i));
        return markers;
    }

    @Test
    public void aStopsNearbyAttractionsOpenAPlaceWithItsWalkPath() throws Exception {
        MainNearStopActivity map = stopMap();
        // Taps the first marker image, the platform nearest the centre, to open its panel.
        markers(map.getSupportFragmentManager().findFragmentById(R.id.mapmainnearstop).getView()).get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The panel's bike button is hidden for this stop.
        assertEquals(View.GONE, map.findViewById(R.id.btnAdaptorStopMapBike).getVisibility());
        map.findViewById(R.id.btnAdaptorStopMapLandmark).performClick();
        NearbyActivity nearby = opened(map, NearbyActivity.class);
        assertEquals("H St NW & 13th St NW Nearby", nearby.getActionBar().getTitle());

        // the food places (NearbyTypes.nearbySightKeyword) within 2000 m
        assertEquals("[McPherson Square Cafe, Lafayette Bistro, Mount Vernon Square Diner, Penn Quarter Bakery, "
                + "Gallery Place Coffee, Seventh Street Grill, Chinatown Noodle House]", places(nearby, null).toString());
        ListView list = (ListView) nearby.findViewById(R.id.lvNearby);
        list.performItemClick(null, 1, 1);
        NearbyDetailFullScreenActivity detail = opened(nearby, NearbyDetailFullScreenActivity.class);
        assertEquals("Lafayette Bistro", detail.getActionBar().getTitle());

        // the walk from the stop to the place
        ArrayList<View> path = markers(detail.getSupportFragmentManager().findFragmentById(R.id.map).getView());
        // The walk has two markers: the stop and the place.
        assertEquals(2, path.size());
        // The first marker sits at the stop's latitude, the second at the place's longitude.
        assertEquals(38.8999, ((Marker) path.get(0).getTag()).getPosition().latitude, 0.0001);
        assertEquals(-77.0360, ((Marker) path.get(1).getTag()).getPosition().longitude, 0.0001);

        // share the place; its street view
        shadowOf(detail).clickMenuItem(R.id.nearbydetailmenu_share);
        // The share chooser carries the share intent itself under EXTRA_INTENT.
        Intent share = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Lafayette Bistro\n1500 K St NW", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(detail).clickMenuItem(R.id.nearbydetailmenu_showstreetmap);
        NearbyStreetViewActivity street = opened(detail, NearbyStreetViewActivity.class);
        String url = shadowOf((WebView) street.findViewById(R.id.wvStreetMap)).getLastLoadedUrl();
        // The viewpoint takes the place's coordinates as latitude,longitude; a double -77.0360
        // prints as -77.036.
        assertTrue(url, url.endsWith("viewpoint=38.9014,-77.036"));
    }

    @Test
    public void nothingNearOrNoAnswerSaySo() throws Exception {
        MainNearStopActivity map = stopMap();
        shadowOf(map).clickMenuItem(R.id.mapsearchmenu_nearby);
        NearbyActivity picker = opened(map, NearbyActivity.class);
        // Picks the category at index 14 with a 1000 m radius, which opens a second NearbyActivity
        // for the result.
        bridge(picker).showNearbyInfo(NearbyTypes.AllTypeName[14], 1000);
        NearbyActivity nearby = opened(picker, NearbyActivity.class);
        // the nearest hospital is 1.8 km away
        assertEquals(0, places(nearby, null).size());
        assertEquals("No hospital / doctor / dentist within 1000 m.", instruction(nearby));

        // The current server is kept so that finally can put it back for the tests that follow.
        String server = ApiHost.getServer();
        ApiHost.setServer("http://127.0.0.1:1/");
        try {
            // The current adapter is passed to places so that it waits for the answer to the new
            // lookup rather than reading the old list.
            Object before = ((ListView) nearby.findViewById(R.id.lvNearby)).getAdapter();
            nearby.showNearbyName(NearbyTypes.AllTypeName[3]);
            assertEquals(0, places(nearby, before).size());
            assertEquals("Nearby information is not available.", instruction(nearby));
        } finally {
            ApiHost.setServer(server);
        }
    }

    /**
     * Every even index of TypeIcon is a type name; each must map to a drawable resource that
     * loads.
     */
    @Test
    public void theTypeIconIdsArePlaceholderDrawables() {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        for (int i = 0; i < NearbyTypes.TypeIcon.length; i += 2) {
            int id = NearbyTypes.getTypeIcon(NearbyTypes.TypeIcon[i]);
            assertEquals("drawable", resources.getResourceTypeName(id));
            assertNotNull(resources.getDrawable(id, null));
        }
    }
}
