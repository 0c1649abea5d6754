/*
 * Follows a stop from the nearby list into a favourites folder and on to the FavoriteStopService,
 * which keeps the favourite stops' times in an ongoing foreground notification. The service is
 * built by hand from the intent the favourites button queued, then stepped with the main looper
 * until its big text lists both stops. Its "Stop showing" action sends a stop intent back through
 * the same service controller, and the service must then stop itself.
 */
package com.calretro.busquerysystemwdc;

import static com.calretro.busquerysystemwdc.RouteStopActivityTest.row;
import static com.calretro.busquerysystemwdc.RouteStopActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.calretro.busquerysystemwdc.recentinfo.FavoriteStop;
import com.calretro.busquerysystemwdc.service.FavoriteStopService;

@RunWith(RobolectricTestRunner.class)
public class FavoriteStopServiceTest {

    @Test
    public void theFavouritesTimesStayInAnOngoingNotification() throws Exception {
        ArrivalTimeActivity list = RouteStopActivityTest.nearbyArrival();
        ListView rows = (ListView) list.findViewById(R.id.lvShowInfoDetaiInfo);
        rows.getChildAt(row(rows, "Archives Station")).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).clickFirstItemContainingText("Add to Favorite");
        shadowOf(Looper.getMainLooper()).idle();
        // "Add to Favorite" opens a folder chooser, and clicking its first folder stores the
        // Archives Station row there; each idle lets the dialog work finish first.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lvFavoriteStopFolderList)).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();

        // with the first stop of 70, which has only its scheduled departure, the favourites screen offers the service
        FavoriteStop.add("Work", "wd22001_0:wd270", "wd22001");
        // The button is hidden while the arrival list shows and must become visible once the
        // favourites menu item has been handled and the looper idled.
        View button = list.findViewById(R.id.btnFavoriteStopService);
        assertEquals(View.GONE, button.getVisibility());
        shadowOf(list).clickMenuItem(R.id.arrivalbusmenu_favorite);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        ServiceController<FavoriteStopService> service = Robolectric.buildService(FavoriteStopService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        Notification[] shown = new Notification[1];
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            shown[0] = shadowOf(service.get()).getLastForegroundNotification();
            String text = shown[0].extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString();
            // Both stops must appear: the nearby stop with a countdown such as "70 7th St NW & N
            // St NW: 3 min" or "45 sec", and Archives Station with a clock time like "14:05"; the
            // (?s) flag lets .* cross the big text's line breaks.
            return text.matches("(?s).*70 7th St NW & N St NW: \\d+ (min|sec).*") && text.matches("(?s).*70 Archives Station: \\d\\d:\\d\\d.*");
        });
        assertEquals("Favorite stops arrival", shown[0].extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue((shown[0].flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // its button stops the service
        assertEquals("Stop showing", shown[0].actions[0].title.toString());
        // Sending the action's pending intent queues a service start on the application; it is fed
        // to the running controller as start id 2, so the same instance handles the stop.
        shown[0].actions[0].actionIntent.send();
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
