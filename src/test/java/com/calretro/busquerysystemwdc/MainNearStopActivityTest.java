/*
 * Drives the stop map screen under Robolectric through name, address, spoken and filter searches,
 * platform taps and the search-this-area button, all against the database that
 * MainActivityTest.start loads. Each test opens the map through one of the open helpers, opens a
 * search dialog with search (a menu item, then type into the newest dialog), and reads back
 * toasts, marker positions keyed by snippet, and panel rows. The AddressGeocoder shadow answers
 * geocoder lookups only from its static places map, so a test puts an address there before
 * searching for it. The idle helper alternates sleeping and draining the main looper so that
 * results posted from worker threads reach the views before the assertions read them.
 */
package com.calretro.busquerysystemwdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.calretro.busquery.dbinfo.StopInfo;
import com.google.android.gms.maps.model.Marker;

/**
 * The Config annotation below installs AddressGeocoder in place of the platform Geocoder for every
 * test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainNearStopActivityTest.AddressGeocoder.class)
public class MainNearStopActivityTest {

    /** The platform's geocoder, which has no service here: it finds the addresses the tests give it. */
    @Implements(Geocoder.class)
    public static class AddressGeocoder {
        /**
         * Keyed by the exact query text; a lookup only matches when the typed string equals a key
         * character for character.
         */
        static HashMap<String, Address> places = new HashMap<String, Address>();

        /**
         * Gives back at most one address whatever maxResults asks for; an unknown name yields an
         * empty list, which the screen answers with its not-found toast, as the address test shows
         * for "Nowhere Street 999".
         */
        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            return places.containsKey(locationName) ? Arrays.asList(places.get(locationName)) : new ArrayList<Address>();
        }
    }

    /** Runs the main looper for about the given seconds while the downloads go on. */
    static void idle(double seconds) throws Exception {
        // Runs seconds * 10 rounds of 100 ms: idle(0.2) makes 2 rounds, idle(2) makes 20, and
        // idle(0.25) makes 3 because i < 2.5 still lets i = 2 through; a value of 0 runs none.
        for (int i = 0; i < seconds * 10; i++) {
            Thread.sleep(100);
            // Draining after each sleep delivers whatever the background work posted to the main
            // thread in the meantime.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The stop map as MainActivity's stop map button opens it. */
    static MainNearStopActivity open(MainActivity main) throws Exception {
        // Under Robolectric the click only records the started intent; getNextStartedActivity
        // takes it off the queue, so it can be read once.
        main.findViewById(R.id.btnMainStopMap).performClick();
        return open(shadowOf(main).getNextStartedActivity());
    }

    static MainNearStopActivity open(Intent intent) throws Exception {
        // setup takes the activity through create, start and resume; the short idle then lets the
        // first load post its results.
        MainNearStopActivity activity = Robolectric.buildActivity(MainNearStopActivity.class, intent).setup().get();
        idle(0.2);
        return activity;
    }

    /** The marker images of the map by their snippet: the platform letter ("" for the centre label). */
    static TreeMap<String, View> markers(MainNearStopActivity activity) {
        // The marker images are the children of the map fragment's view whose tag is a Marker;
        // other children are skipped.
        ViewGroup map = (ViewGroup) activity.getSupportFragmentManager().findFragmentById(R.id.mapmainnearstop).getView();
        // A TreeMap keeps the snippets sorted, so keySet prints in a stable order such as "[A]"; a
        // second marker with the same snippet replaces the first.
        TreeMap<String, View> markers = new TreeMap<String, View>();
        for (int i = 0; i < map.getChildCount(); i++) {
            if (map.getChildAt(i).getTag() instanceof Marker)
                markers.put(((Marker) map.getChildAt(i).getTag()).getSnippet(), map.getChildAt(i));
        }
        return markers;
    }

    static double latitude(View marker) {
        return ((Marker) marker.getTag()).getPosition().latitude;
    }

    /** Taps the platform's marker and waits for the arrivals in its panel. */
    static ListView tapPlatform(MainNearStopActivity activity, String letter) throws Exception {
        // A letter with no marker gives null here and the click throws, so the test fails at the
        // tap.
        markers(activity).get(letter).performClick();
        // Two seconds (20 rounds) for the arrival downloads to fill the panel.
        idle(2);
        return (ListView) activity.findViewById(R.id.lvMainScreenNearStop);
    }

    /** Types the text into the stop search dialog just opened. */
    static Dialog type(String text) {
        // Reads the newest dialog, so it must run right after the menu item or button that opened
        // the search dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edAdaptorNearStopSearchStop)).setText(text);
        return dialog;
    }

    static Dialog search(MainNearStopActivity activity, int menuItem, String text) {
        // Calls the handler directly with a menu item that carries only the id, without inflating
        // the menu.
        activity.onOptionsItemSelected(new RoboMenuItem(menuItem));
        return type(text);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Search by name picks the only suggestion for "Silver", then the platform panel, a route row,
     * the nearby-stops menu and the recent-query list are checked in turn.
     */
    @Test
    public void aNameSearchPutsTheStopOnTheMapAndATapOnItsPlatformShowsItsRoutes() throws Exception {
        MainNearStopActivity activity = open(MainActivityTest.start());
        Dialog dialog = search(activity, R.id.mapsearchmenu_speechrecognition, "Silver");
        ListView suggestions = (ListView) dialog.findViewById(R.id.lvAdaptorNearStopSearch);
        assertEquals(1, suggestions.getCount());
        suggestions.performItemClick(null, 0, 0);
        // The toast repeats the suggestion's text, trailing space included.
        assertEquals("Silver Spring Station ", ShadowToast.getTextOfLatestToast());
        // Only one platform marker, A, is left on the map after the pick.
        assertEquals("[A]", markers(activity).keySet().toString());
        assertEquals(38.9935, latitude(markers(activity).get("A")), 1e-4);

        ListView panel = tapPlatform(activity, "A");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llMainScreenNearStop).getVisibility());
        assertEquals("Silver Spring Station", text(activity, R.id.tvMainScreenNearStopStopName));
        ArrayList<String> routes = new ArrayList<String>();
        for (int i = 0; i < panel.getCount(); i++) {
            // Passing a null convertView inflates every row, so all rows are read, not only those
            // laid out.
            View row = panel.getAdapter().getView(i, null, panel);
            routes.add(text(row, R.id.tvAdaptorMainNearStopRouteName));
            assertFalse(text(row, R.id.tvAdaptorMainNearStopArrivalTime).isEmpty());
        }
        // Sorting in natural order makes the check independent of arrival order; each route
        // appears twice in the panel.
        routes.sort(null);
        assertEquals("[70, 70, S2, S2]", routes.toString());

        // The first row opens RouteStopActivity, and the intent's RouteID must be that row's
        // StopInfo routeId.
        panel.performItemClick(null, 0, 0);
        Intent route = shadowOf(activity).getNextStartedActivity();
        assertEquals(RouteStopActivity.class.getName(), route.getComponent().getClassName());
        assertEquals(((StopInfo) panel.getItemAtPosition(0)).routeId, route.getStringExtra("RouteID"));
        // the stops near the stop found, on a map of their own
        shadowOf(activity).clickMenuItem(R.id.mapsearchmenu_nearstop);
        // The extra key is spelled "lagitude" here because that is the key the screen puts.
        assertEquals(38.9935, shadowOf(activity).getNextStartedActivity().getDoubleExtra("lagitude", 0), 1e-4);

        // the next search starts from the recent queries
        suggestions = (ListView) search(activity, R.id.mapsearchmenu_speechrecognition, "").findViewById(R.id.lvAdaptorNearStopSearch);
        // The earlier pick, trailing space included, heads the suggestions of an empty query.
        assertEquals("Silver Spring Station ", suggestions.getItemAtPosition(0));
    }

    /**
     * Address search: an address the geocoder does not know gets the not-found toast and leaves
     * the map alone; a registered one moves the centre label and the nearest platform there.
     */
    @Test
    public void anAddressIsShownWithTheStopsNearItAndANameThatIsNowhereGetsTheNotFoundAnswer() throws Exception {
        MainNearStopActivity activity = open(MainActivityTest.start());
        search(activity, R.id.mapsearchmenu_address, "Nowhere Street 999").findViewById(R.id.btnAdaptorNearStopSearchStopOk).performClick();
        assertEquals("Nowhere Street 999 - no stop found!", ShadowToast.getTextOfLatestToast());
        // After the failed search, platform A is still the one at the starting position.
        assertEquals(38.8999, latitude(markers(activity).get("A")), 1e-4);

        Address address = new Address(Locale.US);
        address.setLatitude(38.8050);
        address.setLongitude(-77.0460);
        // Registered before the search, since the shadow geocoder knows only the addresses in
        // places.
        AddressGeocoder.places.put("King St & Washington St, Alexandria", address);
        search(activity, R.id.mapsearchmenu_address, "King St & Washington St, Alexandria").findViewById(R.id.btnAdaptorNearStopSearchStopOk).performClick();
        assertEquals("King St & Washington St, Alexandria", ShadowToast.getTextOfLatestToast());
        // The centre label has an empty snippet, so it is found under "".
        assertEquals(38.8050, latitude(markers(activity).get("")), 1e-4); // "Target Address"
        assertEquals(38.8047, latitude(markers(activity).get("A")), 1e-4); // Washington St & King St
    }

    /**
     * Spoken search: one recognised word that matches several stop names shows the similar-stops
     * list, and a pick from it moves platform A.
     */
    @Test
    public void aSpokenNameOfSeveralStopsOffersTheSimilarStops() throws Exception {
        MainActivityTest.start();
        // as the one-stop screen opens it, here in Chinese: only then the dialog has a voice button
        MainNearStopActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), MainNearStopActivity.class)
                .putExtra("Language", "Zh_tw").putExtra("lagitude", 38.8999).putExtra("logitude", -77.0296)
                .putExtra("fromStation", "FROMSTATION"));
        // The dialog's voice button starts the recogniser for a result instead of searching at
        // once.
        search(activity, R.id.mapsearchmenu_speechrecognition, "").findViewById(R.id.btnAdaptorNearStopSearchStopSpeechRecognition).performClick();
        ShadowActivity.IntentForResult recognizer = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.intent.getAction());
        // Feeds back RESULT_OK with the single candidate "Station", as if it had been spoken.
        shadowOf(activity).receiveResult(recognizer.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("Station"))));
        assertEquals("Station", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llMainScreenSimilarStop).getVisibility());
        ListView similar = (ListView) activity.findViewById(R.id.lvMainScreenSimilarStop);
        // Six stop names contain "Station"; the map is centred on the first of them.
        assertEquals(6, similar.getCount());
        assertEquals(38.9013, latitude(markers(activity).get("A")), 1e-4); // McPherson Square Station, the first
        // The row is found by its text rather than by position, and clicking it moves the map to
        // that stop.
        for (int i = 0; i < similar.getCount(); i++) {
            if (text(similar.getAdapter().getView(i, null, similar), android.R.id.text1).equals("Archives Station"))
                similar.performItemClick(null, i, i);
        }
        assertEquals(38.8936, latitude(markers(activity).get("A")), 1e-4);
    }

    /**
     * Filter by destination: platforms whose routes do not pass the named stop are hidden, a
     * notice says so, a new filter brings the platform back, and the bar's button clears the
     * filter.
     */
    @Test
    public void theStopFilterKeepsThePlatformsWhoseRoutesPassTheStop() throws Exception {
        MainNearStopActivity activity = open(MainActivityTest.start());
        // the platform near the start, H St NW & 13th St NW, is on X2 only
        search(activity, R.id.mapsearchmenu_filter, "Archives").findViewById(R.id.btnAdaptorNearStopSearchStopOk).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llMainNearStopFilteredStop).getVisibility());
        // With the filter on Archives, platform A is gone from the map.
        assertFalse(markers(activity).containsKey("A"));
        String notice = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvAdaptorConfirmText)).getText().toString();
        assertTrue(notice, notice.startsWith("There is no bus stop to Archives near current location."));

        // The bar's setting button reopens the search dialog, which type then fills with the new
        // filter.
        activity.findViewById(R.id.btnMainNearStopFilteredStopSetting).performClick();
        type("Minnesota").findViewById(R.id.btnAdaptorNearStopSearchStopOk).performClick();
        tapPlatform(activity, "A");
        // The panel title gets the filter as a "- Via" line below the stop name.
        assertEquals("H St NW & 13th St NW\n- Via Minnesota", text(activity, R.id.tvMainScreenNearStopStopName));

        activity.findViewById(R.id.btnMainNearStopFilteredStop).performClick();
        // Clearing the filter hides the filter bar.
        assertEquals(View.GONE, activity.findViewById(R.id.llMainNearStopFilteredStop).getVisibility());
    }

    /**
     * Moving the map away from the stops shows the search-this-area button, and pressing it
     * searches with an 800 m radius around the new centre.
     */
    @Test
    public void searchThisAreaWidensTheRadiusWhereNoStopIsNear() throws Exception {
        MainNearStopActivity activity = open(MainActivityTest.start());
        ((ListView) search(activity, R.id.mapsearchmenu_speechrecognition, "Hunting").findViewById(R.id.lvAdaptorNearStopSearch)).performItemClick(null, 0, 0);
        View searchArea = activity.findViewById(R.id.btnMainMapSearchArea);
        // The button stays hidden until the map has been moved.
        assertEquals(View.GONE, searchArea.getVisibility());
        // drags the map some 560 m south of Hunting Point, the last stop of 10A
        View map = activity.getSupportFragmentManager().findFragmentById(R.id.mapmainnearstop).getView();
        // All three events share one timestamp; the finger goes from y = 700 to y = 100, a
        // 600-pixel drag upward.
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 700, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 100, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0));
        assertEquals(View.VISIBLE, searchArea.getVisibility());
        searchArea.performClick();
        // The radius is shown as 800m after the area search.
        assertEquals("Radius: 800m", text(activity, R.id.tvMainRadius));
        assertEquals(38.7927, latitude(markers(activity).get("A")), 1e-4);
    }
}
