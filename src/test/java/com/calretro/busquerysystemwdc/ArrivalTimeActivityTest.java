/*
 * Drives ArrivalTimeActivity under Robolectric as a user would, starting from MainActivity's
 * buttons. It covers the nearby list with its sorting and stop filter, the refresh countdown,
 * favourite groups and their order, first-run hints, file export and import, and upload and
 * download by id. The static helpers find dialogs through ShadowDialog's latest dialog and lay the
 * list out at a phone size to read its rows. They call idle after each click so posted main-looper
 * work runs before the next assertion. Background work is awaited by polling with short sleeps.
 */
package com.calretro.busquerysystemwdc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.calretro.busquery.dbinfo.StopInfo;

/** The arrival list and the favourites, driven from MainActivity as a user does. */
@RunWith(RobolectricTestRunner.class)
public class ArrivalTimeActivityTest {

    static void idle() {
        // Runs every task queued on the paused main looper, such as posted toasts, list updates
        // and dialogs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the toast has shown (background work posts it). */
    static void waitForToast(String text) throws InterruptedException {
        // At most 100 rounds of 100 ms, about 10 seconds. The sleep lets the background thread
        // finish, and idle delivers what it posts.
        for (int i = 0; i < 100 && !ShadowToast.showedToast(text); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(text, ShadowToast.showedToast(text));
    }

    /** Starts the app and opens the arrival list with MainActivity's button. */
    static ActivityController<ArrivalTimeActivity> open(int button) throws Exception {
        // A fresh start of MainActivity for each test that does not share one across screens.
        MainActivity main = MainActivityTest.start();
        return open(main, button);
    }

    /** Opens the list and waits until it has drawn the downloaded estimates. */
    static ActivityController<ArrivalTimeActivity> open(MainActivity main, int button) throws InterruptedException {
        main.findViewById(button).performClick();
        // The activity is built from the intent MainActivity started, so it gets the same extras.
        // setup takes it through create, start and resume.
        ActivityController<ArrivalTimeActivity> controller = Robolectric.buildActivity(ArrivalTimeActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        // bFirstTime stays true until the first estimates are drawn. After about 10 seconds the
        // loop gives up without failing and leaves the assertions to catch it.
        for (int i = 0; i < 100 && controller.get().bFirstTime; i++) {
            Thread.sleep(100);
            idle();
        }
        return controller;
    }

    /** The list as laid out on a phone screen. */
    static ListView list(ArrivalTimeActivity activity) {
        ListView list = (ListView) activity.findViewById(R.id.lvShowInfoDetaiInfo);
        // Without a measure and layout the ListView has no child views, so getChildAt and
        // showContextMenu would find nothing. The list gets a phone-sized area of 1080 by 1800
        // pixels.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1800);
        return list;
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Per row: route, destination, stop and time as drawn. */
    static ArrayList<String[]> rows(ArrivalTimeActivity activity) {
        // Each call measures and lays the list out again, so rows reflect the adapter's current
        // content.
        ListView list = list(activity);
        ArrayList<String[]> rows = new ArrayList<String[]>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a view for every position, so rows below
            // the screen are read too.
            View row = list.getAdapter().getView(i, null, list);
            // Only the route name is trimmed. The other three texts are kept as drawn.
            rows.add(new String[] {text(row, R.id.tvAdaptorArrivalBusRouteNameColorHead).trim(), text(row, R.id.tvAdaptorArrivalBusRouteNameDestinationName),
                    text(row, R.id.tvAdaptorArrivalBusStopNameMiddle), text(row, R.id.tvAdaptorArrivalBusArrivalTime)});
        }
        return rows;
    }

    static StopInfo item(ArrivalTimeActivity activity, int position) {
        return (StopInfo) list(activity).getAdapter().getItem(position);
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    static void click(int id) {
        dialog().findViewById(id).performClick();
        idle();
    }

    static void type(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
    }

    /** Clicks the row of a menu or of the group/file list that reads the text. */
    static void clickRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = (TextView) row.findViewById(R.id.tvAdaptorFavoriteStopFolderName);
            // Group and file rows have their own name view. Menu rows do not, so their
            // android.R.id.title text is compared.
            if ((name == null ? text(row, android.R.id.title) : name.getText().toString()).equals(text)) {
                // The first matching row is clicked. idle lets the dialog or toast it causes
                // appear.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        // No matching row fails the test and names the text sought.
        throw new AssertionError(text + " not offered");
    }

    /** Long-presses the row and returns the titles of the context menu. */
    static ArrayList<String> longPress(ArrivalTimeActivity activity, int position) {
        // getChildAt only covers laid-out rows, so the position must be on screen. The context
        // menu opens as an AlertDialog whose list is read.
        assertTrue(list(activity).getChildAt(position).showContextMenu());
        idle();
        ListView items = ((AlertDialog) dialog()).getListView();
        // The menu titles come from the dialog's adapter items, in the order shown.
        ArrayList<String> titles = new ArrayList<String>();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            titles.add(items.getAdapter().getItem(i).toString());
        return titles;
    }

    static void longPress(ArrivalTimeActivity activity, int position, String menuItem) {
        longPress(activity, position);
        clickRow(((AlertDialog) dialog()).getListView(), menuItem);
    }

    /** Adds the nearby row to the group as a user does: long-press, Add, pick the group. */
    static void addFavorite(ArrivalTimeActivity nearby, int position, int group) {
        longPress(nearby, position, "Add to Favorite Stop");
        ((ListView) dialog().findViewById(R.id.lvFavoriteStopFolderList)).performItemClick(null, group, group);
        idle();
    }

    static ArrayList<String> tabs(ArrivalTimeActivity activity) {
        // Tab titles are read from each tab view's android.R.id.title.
        TabWidget widget = activity.mTabHost.getTabWidget();
        ArrayList<String> names = new ArrayList<String>();
        for (int i = 0; i < widget.getTabCount(); i++)
            names.add(text(widget.getChildTabViewAt(i), android.R.id.title));
        return names;
    }

    static void clickTab(ArrivalTimeActivity activity, int tab) {
        activity.mTabHost.getTabWidget().getChildTabViewAt(tab).performClick();
        idle();
    }

    static void menu(ArrivalTimeActivity activity, int id) {
        // clickMenuItem runs the options menu handler directly, without a menu being shown.
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    static String introText(ArrivalTimeActivity activity) {
        ListView list = list(activity);
        // The intro is a list of exactly one item, whose text is returned.
        assertEquals(1, list.getAdapter().getCount());
        return list.getAdapter().getItem(0).toString();
    }

    @Test
    public void nearbyListShowsRouteDestinationStopAndTimeWithDirectionTabs() throws Exception {
        ArrivalTimeActivity nearby = open(R.id.btnMainNearbyArrival).get();
        assertEquals("Nearby Arrival Times", nearby.getActionBar().getTitle());
        ArrayList<String[]> rows = rows(nearby);
        // Four rows, each of one of two routes at one of two stops, each with a non-empty time.
        assertEquals(4, rows.size());
        for (String[] row : rows) {
            assertTrue(row[0], row[0].equals("S2") || row[0].equals("X2"));
            assertTrue(row[1], row[1].startsWith("To "));
            assertTrue(row[2], row[2].startsWith("McPherson Square Station") || row[2].startsWith("H St NW & 13th St NW"));
            assertFalse(row[3].isEmpty());
        }
        // the route on its company's colours
        TextView badge = (TextView) list(nearby).getChildAt(0).findViewById(R.id.tvAdaptorArrivalBusRouteNameColorHead);
        // The route badge colour is compared as an ARGB int, with white text on it.
        assertEquals(0xff009b3a, ((ColorDrawable) badge.getBackground()).getColor());
        assertEquals(Color.WHITE, badge.getCurrentTextColor());

        // Three tabs: All, then one for each direction.
        assertEquals("[All, Go, Back]", tabs(nearby).toString());
        // Go lists the stops of direction 0, Back those of direction 1
        int shown = 0;
        // Tab 1 is Go and tab 2 is Back, so tab t lists only goBack t-1. Their counts adding up to
        // 4 means each nearby row falls in one of them.
        for (int tab = 1; tab <= 2; tab++) {
            clickTab(nearby, tab);
            ListView list = list(nearby);
            for (int i = 0; i < list.getAdapter().getCount(); i++)
                assertEquals(String.valueOf(tab - 1), item(nearby, i).goBack);
            shown += list.getAdapter().getCount();
        }
        assertEquals(4, shown);
    }

    @Test
    public void sortDialogOrdersByRouteOrStop() throws Exception {
        ArrivalTimeActivity nearby = open(R.id.btnMainNearbyArrival).get();
        menu(nearby, R.id.arrivalbusmenu_sort);
        ((ListView) dialog().findViewById(R.id.lvStopScheduleArrivalTimeList)).performItemClick(null, 1, 1);
        idle();
        assertEquals("Sort by route name", ShadowToast.getTextOfLatestToast());
        ArrayList<String[]> rows = rows(nearby);
        for (int i = 1; i < rows.size(); i++)
            assertTrue(rows.get(i - 1)[0].compareTo(rows.get(i)[0]) <= 0);

        menu(nearby, R.id.arrivalbusmenu_sort);
        ((ListView) dialog().findViewById(R.id.lvStopScheduleArrivalTimeList)).performItemClick(null, 2, 2);
        idle();
        assertEquals("Sort by stop name", ShadowToast.getTextOfLatestToast());
        rows = rows(nearby);
        for (int i = 1; i < rows.size(); i++)
            assertTrue(rows.get(i - 1)[2].compareTo(rows.get(i)[2]) <= 0);
    }

    @Test
    public void passStopFilterKeepsTheRoutesViaTheStopUntilClosed() throws Exception {
        ArrivalTimeActivity nearby = open(R.id.btnMainNearbyArrival).get();
        menu(nearby, R.id.arrivalbusmenu_filter);
        type(R.id.edAdaptorNearStopSearchStop, "Silver Spring Station");
        click(R.id.btnAdaptorNearStopSearchStopOk);

        // The filter bar shows the chosen stop on its button, and only the two S2 rows pass it.
        assertEquals(View.VISIBLE, nearby.findViewById(R.id.llOneStopFilteredStop).getVisibility());
        assertEquals("Show only routes via", text(nearby.getWindow().getDecorView(), R.id.tvOneStopFilteredStop));
        assertEquals("Silver Spring Station", text(nearby.getWindow().getDecorView(), R.id.btnOneStopFilteredStopSetting));
        ArrayList<String[]> rows = rows(nearby);
        assertEquals(2, rows.size());
        for (String[] row : rows)
            assertEquals("S2", row[0]);

        // Closing the bar hides it and brings back all four rows.
        nearby.findViewById(R.id.btnOneStopFilteredStop).performClick();
        idle();
        assertEquals(View.GONE, nearby.findViewById(R.id.llOneStopFilteredStop).getVisibility());
        assertEquals(4, rows(nearby).size());

        // A stop that no nearby route passes leaves the intro text in place of rows.
        nearby.clickStop("Pentagon Station");
        assertTrue(introText(nearby), introText(nearby).contains("No nearby route passes this stop."));
    }

    @Test
    public void countdownRunsToTheTimedRefresh() throws Exception {
        MainActivity main = MainActivityTest.start();
        int refreshTime = Config.RefreshTime;
        // Set before the activity opens so its countdown starts from 3. It is restored in finally
        // because Config is shared with later tests.
        Config.RefreshTime = 3;
        try {
            ArrivalTimeActivity nearby = open(main, R.id.btnMainNearbyArrival).get();
            TextView message = (TextView) nearby.findViewById(R.id.tvShowInfoUpdateMsg);
            ArrayList<String> seen = new ArrayList<String>();
            // 70 rounds of 100 ms, about 7 seconds, cover two countdowns. Only changes of the text
            // are recorded.
            for (int i = 0; i < 70; i++) {
                Thread.sleep(100);
                idle();
                if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(message.getText().toString()))
                    seen.add(message.getText().toString());
            }
            // counts down each second, and the refresh after 3 s starts it again
            String shown = String.join(",", seen);
            // 3, 2, 1, an optional 0, then 3 again must appear in order among the seen texts. The
            // 0 is optional because a sample can fall between its showing and the refresh.
            assertTrue(shown, shown.matches(".*Next update in 3 sec,Next update in 2 sec,Next update in 1 sec,(Next update in 0 sec,)?Next update in 3 sec.*"));
            assertEquals(4, rows(nearby).size());
        } finally {
            Config.RefreshTime = refreshTime;
        }
    }

    @Test
    public void favoriteAddedShowsOnTheFavoriteScreenAfterARestart() throws Exception {
        MainActivity main = MainActivityTest.start();
        ArrivalTimeActivity nearby = open(main, R.id.btnMainNearbyArrival).get();
        String[] added = rows(nearby).get(0);
        // Group 0 is Work. After the add, the row's context menu offers removal.
        addFavorite(nearby, 0, 0);
        assertEquals("Add Favorite stop to group Work", ShadowToast.getTextOfLatestToast());
        assertTrue(longPress(nearby, 0).contains("Remove Favorite Stop"));

        ActivityController<ArrivalTimeActivity> controller = open(main, R.id.btnMainFavoriteStop);
        // recreate destroys and rebuilds the activity, so the favourite must come back from what
        // was saved.
        controller.recreate();
        idle();
        ArrivalTimeActivity favorites = controller.get();
        assertEquals("Favorite Stop", favorites.getActionBar().getTitle());
        // All, then the two built-in groups.
        assertEquals("[All, Work, Home]", tabs(favorites).toString());
        // Route, destination and stop must match the added row. The time may have changed since.
        assertEquals(added[0] + added[1] + added[2], rows(favorites).get(0)[0] + rows(favorites).get(0)[1] + rows(favorites).get(0)[2]);
        // Tab 1, Work, holds the one favourite. Tab 2, Home, has none and shows a toast instead.
        clickTab(favorites, 1);
        assertEquals(1, rows(favorites).size());
        clickTab(favorites, 2);
        assertEquals("No favorite route/stop in group Home", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyFavoritesShowTheIntroAndARemovedFavoriteLeavesIt() throws Exception {
        MainActivity main = MainActivityTest.start();
        ArrivalTimeActivity favorites = open(main, R.id.btnMainFavoriteStop).get();
        // With no favourites saved the screen opens on the intro.
        assertTrue(introText(favorites), introText(favorites).contains("No favorite route/stop yet."));

        addFavorite(open(main, R.id.btnMainNearbyArrival).get(), 0, 0);
        favorites = open(main, R.id.btnMainFavoriteStop).get();
        clickTab(favorites, 1);
        // In a group tab the context menu must not offer removal. In All, tab 0, it does.
        assertFalse(longPress(favorites, 0).contains("Remove Favorite Route/Stop"));
        clickTab(favorites, 0);
        longPress(favorites, 0, "Remove Favorite Route/Stop");
        assertEquals("Remove favorite route/stop", ShadowToast.getTextOfLatestToast());
        // Removing the only favourite brings the intro back.
        assertTrue(introText(favorites).contains("No favorite route/stop yet."));
    }

    @Test
    public void groupManagerAddsRenamesAndDeletesGroups() throws Exception {
        ArrivalTimeActivity favorites = open(R.id.btnMainFavoriteStop).get();
        // The delete menu item opens the group manager. It is kept in manager because later
        // dialogs become the latest one.
        menu(favorites, R.id.arrivalbusmenu_delete);
        Dialog manager = dialog();
        ListView groups = (ListView) manager.findViewById(R.id.lvFavoriteStopFolderList);

        manager.findViewById(R.id.btnAdaptorFavoriteStopFolderNew).performClick();
        idle();
        type(R.id.edAdaptorFavoriteStopFolderRename, "Gym");
        click(R.id.btnAdaptorFavoriteStopFolderRenameOk);
        // Work, Home and Gym.
        assertEquals(3, groups.getAdapter().getCount());
        // a name already shown, a built-in group's, makes no second group
        manager.findViewById(R.id.btnAdaptorFavoriteStopFolderNew).performClick();
        idle();
        type(R.id.edAdaptorFavoriteStopFolderRename, "Home");
        click(R.id.btnAdaptorFavoriteStopFolderRenameOk);
        // Home is already a group, so the count stays 3.
        assertEquals(3, groups.getAdapter().getCount());

        // Position 0, the default group, refuses renaming with a toast.
        groups.performItemClick(null, 0, 0);
        manager.findViewById(R.id.btnAdaptorFavoriteStopFolderRename).performClick();
        assertEquals("Default group can't be renamed.", ShadowToast.getTextOfLatestToast());

        // Position 2 is Gym, renamed Sport. The tabs change once the manager is dismissed.
        groups.performItemClick(null, 2, 2);
        manager.findViewById(R.id.btnAdaptorFavoriteStopFolderRename).performClick();
        idle();
        type(R.id.edAdaptorFavoriteStopFolderRename, "Sport");
        click(R.id.btnAdaptorFavoriteStopFolderRenameOk);
        manager.dismiss();
        idle();
        assertEquals("[All, Work, Home, Sport]", tabs(favorites).toString());

        menu(favorites, R.id.arrivalbusmenu_delete);
        groups = (ListView) dialog().findViewById(R.id.lvFavoriteStopFolderList);
        groups.performItemClick(null, 2, 2);
        // Deleting position 2 leaves Work and Home.
        click(R.id.btnAdaptorFavoriteStopFolderDelete);
        assertEquals(2, groups.getAdapter().getCount());
        dialog().dismiss();
        idle();
        assertEquals("[All, Work, Home]", tabs(favorites).toString());
    }

    @Test
    public void customOrderMovesCopiesAndDeletesTheSelectedFavorite() throws Exception {
        MainActivity main = MainActivityTest.start();
        ArrivalTimeActivity nearby = open(main, R.id.btnMainNearbyArrival).get();
        addFavorite(nearby, 0, 0);
        addFavorite(nearby, 1, 0);
        ArrivalTimeActivity favorites = open(main, R.id.btnMainFavoriteStop).get();
        // The stop ids of the first two rows are recorded before any reordering.
        String first = item(favorites, 0).stopId, second = item(favorites, 1).stopId;
        // With favourites listed, the order bar is shown.
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.llAdaptorFavoriteStopSetOrder).getVisibility());

        favorites.findViewById(R.id.btnAdaptorFavoriteStopSetOrder).performClick();
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.llAdaptorFavoriteStopUpDown).getVisibility());
        // Row 1 is selected. Up moves it to the top, and down puts it back.
        list(favorites).performItemClick(list(favorites).getChildAt(1), 1, 1);
        favorites.findViewById(R.id.btnAdaptorFavoriteStopMoveUp).performClick();
        idle();
        assertEquals(second, item(favorites, 0).stopId);
        favorites.findViewById(R.id.btnAdaptorFavoriteStopMoveDown).performClick();
        idle();
        assertEquals(first, item(favorites, 0).stopId);

        // Copy puts the selected favourite, still the second, into picker position 1, Home. Tab 2
        // then shows it first.
        favorites.findViewById(R.id.btnAdaptorFavoriteStopCopy).performClick();
        idle();
        ((ListView) dialog().findViewById(R.id.lvFavoriteStopFolderList)).performItemClick(null, 1, 1);
        assertEquals("Add Favorite stop to group Home", ShadowToast.getTextOfLatestToast());
        clickTab(favorites, 2);
        assertEquals(second, item(favorites, 0).stopId);

        clickTab(favorites, 0);
        // Row 0 of All, the first favourite, is deleted, so only the second is left.
        list(favorites).performItemClick(list(favorites).getChildAt(0), 0, 0);
        favorites.findViewById(R.id.btnAdaptorFavoriteStopDelete).performClick();
        idle();
        assertEquals("Remove favorite route/stop", ShadowToast.getTextOfLatestToast());
        assertEquals(1, list(favorites).getAdapter().getCount());
        assertEquals(second, item(favorites, 0).stopId);
    }

    @Test
    public void firstRunHintsShowOnceEach() throws Exception {
        MainActivity main = MainActivityTest.start();
        ArrivalTimeActivity nearby = open(main, R.id.btnMainNearbyArrival).get();
        Dialog hint = dialog();
        assertTrue(hint.isShowing());
        // The nearby hint tells how to add a favourite stop, and confirming closes it.
        assertTrue(text(hint.getWindow().getDecorView(), R.id.tvAdaptorConfirmText).contains("to add favorite stop"));
        click(R.id.btnAdaptorConfirm);
        addFavorite(nearby, 0, 0);
        addFavorite(nearby, 1, 0);
        // reset clears ShadowDialog's latest dialog, so the null check below shows the reopen
        // raised no hint.
        ShadowDialog.reset();
        open(main, R.id.btnMainNearbyArrival);
        assertNull(dialog());

        // The favourites screen shows two hints, one per open: sorting first, then removal. A
        // third open shows none.
        open(main, R.id.btnMainFavoriteStop);
        assertTrue(text(dialog().getWindow().getDecorView(), R.id.tvAdaptorConfirmText).startsWith("Click on the sorting icon"));
        click(R.id.btnAdaptorConfirm);
        open(main, R.id.btnMainFavoriteStop);
        assertTrue(text(dialog().getWindow().getDecorView(), R.id.tvAdaptorConfirmText).contains("to remove favorite stop"));
        click(R.id.btnAdaptorConfirm);
        ShadowDialog.reset();
        open(main, R.id.btnMainFavoriteStop);
        assertNull(dialog());
    }

    @Test
    public void exportThenImportRestoresARemovedFavorite() throws Exception {
        MainActivity main = MainActivityTest.start();
        addFavorite(open(main, R.id.btnMainNearbyArrival).get(), 0, 0);
        ArrivalTimeActivity favorites = open(main, R.id.btnMainFavoriteStop).get();
        // With the permission granted, the menu goes straight to its dialog without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        menu(favorites, R.id.arrivalbusmenu_export);
        type(R.id.edFavoriteStopFolderListNew, "mine");
        click(R.id.btnFavoriteStopFolderListNew);
        // The export names its file after the text typed.
        assertEquals("Export favorite stops to mine", ShadowToast.getTextOfLatestToast());

        longPress(favorites, 0, "Remove Favorite Route/Stop");
        assertTrue(introText(favorites).contains("No favorite route/stop yet."));

        menu(favorites, R.id.arrivalbusmenu_import);
        // The exported file is listed by its name in the import dialog.
        clickRow((ListView) dialog().findViewById(R.id.lvFavoriteStopFolderList), "mine");
        assertEquals("Import file mine", ShadowToast.getTextOfLatestToast());
        assertEquals(1, rows(favorites).size());
    }

    @Test
    public void storagePermissionGrantedOpensExportAndRefusedCancels() throws Exception {
        ArrivalTimeActivity favorites = open(R.id.btnMainFavoriteStop).get();
        // No permission is granted here, so each menu item requests it under its own request code.
        // A denied result cancels with a toast.
        int[] denied = {PackageManager.PERMISSION_DENIED};
        menu(favorites, R.id.arrivalbusmenu_export);
        assertEquals(ArrivalTimeActivity.REQUEST_CODE_EXTERNAL_STORAGE_EXPORT, shadowOf(favorites).getLastRequestedPermission().requestCode);
        favorites.onRequestPermissionsResult(ArrivalTimeActivity.REQUEST_CODE_EXTERNAL_STORAGE_EXPORT, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, denied);
        assertEquals("Cancel exporting", ShadowToast.getTextOfLatestToast());

        menu(favorites, R.id.arrivalbusmenu_import);
        assertEquals(ArrivalTimeActivity.REQUEST_CODE_EXTERNAL_STORAGE_IMPORT, shadowOf(favorites).getLastRequestedPermission().requestCode);
        favorites.onRequestPermissionsResult(ArrivalTimeActivity.REQUEST_CODE_EXTERNAL_STORAGE_IMPORT, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, denied);
        assertEquals("Cancel importing", ShadowToast.getTextOfLatestToast());

        // A granted export result opens the export dialog, whose button offers upload.
        favorites.onRequestPermissionsResult(ArrivalTimeActivity.REQUEST_CODE_EXTERNAL_STORAGE_EXPORT, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals("Upload to server", text(dialog().getWindow().getDecorView(), R.id.btnFavoriteStopFolderListUploadDownload));
    }

    @Test
    public void uploadThenDownloadByTheShownIdRestoresAndAWrongIdFails() throws Exception {
        MainActivity main = MainActivityTest.start();
        addFavorite(open(main, R.id.btnMainNearbyArrival).get(), 0, 0);
        ArrivalTimeActivity favorites = open(main, R.id.btnMainFavoriteStop).get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        menu(favorites, R.id.arrivalbusmenu_export);
        click(R.id.btnFavoriteStopFolderListUploadDownload);
        click(R.id.btnAdaptorConfirm);
        String message = "";
        // Polls for up to about 10 seconds until the dialog message holds "ID". A missing message
        // view reads as empty.
        for (int i = 0; i < 100 && !message.contains("ID"); i++) {
            Thread.sleep(100);
            idle();
            TextView shown = (TextView) dialog().findViewById(android.R.id.message);
            message = shown == null ? "" : shown.getText().toString();
        }
        // The id is the last line of the trimmed message and must be five digits, a dash and five
        // digits.
        String id = message.trim().substring(message.trim().lastIndexOf('\n') + 1);
        assertTrue(message, id.matches("\\d{5}-\\d{5}"));
        dialog().dismiss();

        longPress(favorites, 0, "Remove Favorite Route/Stop");
        // A wrong id is tried first and must fail, then the shown id. == compares references and
        // is true only for the id element, which picks the expected toast.
        for (String tried : new String[] {"00000-00000", id}) {
            menu(favorites, R.id.arrivalbusmenu_import);
            click(R.id.btnFavoriteStopFolderListUploadDownload);
            type(R.id.edAdaptorFavoriteStopFolderRename, tried);
            click(R.id.btnAdaptorFavoriteStopFolderRenameOk);
            waitForToast(tried == id ? "Download Successful!" : "Download Failed! No ID");
        }
        // After the download the removed favourite is back as the one row.
        assertEquals(1, rows(favorites).size());
    }
}
