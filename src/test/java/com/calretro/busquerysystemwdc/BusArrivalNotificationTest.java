/*
 * Exercises the arrival alarm from the nearby list: a long press on a row opens a menu, its alarm
 * item opens a dialog, and confirming that dialog queues the BusArrivalNotification service, which
 * the test then builds and steps by hand. The static helpers chain in that order, alarmDialog,
 * then setAlarm, then runAlarm, while arrival scans the notification manager for the posted alert.
 * The three tests cover a plain notification, the overlay window with its permission round trip,
 * and a picked ringtone that must still be shown by the next dialog.
 */
package com.calretro.busquerysystemwdc;

import static com.calretro.busquerysystemwdc.RouteStopActivityTest.row;
import static com.calretro.busquerysystemwdc.RouteStopActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import com.calretro.busquerysystemwdc.service.BusArrivalNotification;

@RunWith(RobolectricTestRunner.class)
public class BusArrivalNotificationTest {

    /** Long-presses the arrival row to Archives Station and picks the alarm in its menu: the alarm dialog. */
    static AlertDialog alarmDialog(ArrivalTimeActivity list) {
        // row() turns the shown stop name into a child index, so the test does not depend on a
        // fixed row position.
        ListView rows = (ListView) list.findViewById(R.id.lvShowInfoDetaiInfo);
        rows.getChildAt(row(rows, "Archives Station")).performLongClick();
        // The long press shows a list dialog; clicking the item containing this text opens the
        // alarm dialog, which then becomes the latest alert dialog returned below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).clickFirstItemContainingText("Arrival Notification");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Sets an alarm at 20 minutes, more than route 70's longest wait. */
    static void setAlarm(ArrivalTimeActivity list, boolean overlay) {
        AlertDialog dialog = alarmDialog(list);
        ((Spinner) dialog.findViewById(R.id.spArrivalNotificationMinute)).setSelection(7);
        ((CheckBox) dialog.findViewById(R.id.cbArrivalNotificationOverlay)).setChecked(overlay);
        // Minute spinner position 7, set above, is the 20 minutes the first test's toast confirms,
        // and the overlay box decides whether the permission flow follows. Idling after the
        // positive button lets the dialog's handlers finish before callers read toasts or started
        // services.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The arrival notification the service posted, "title / text"; null while it waits. */
    static String arrival(Service service) {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // Title and text are joined with " / " so callers can match both in one pattern; only
            // a string containing "is coming" counts, any other notification is skipped, and
            // finding none yields null.
            String shown = n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
            if (shown.contains("is coming"))
                return shown;
        }
        return null;
    }

    /** Runs the alarm service the dialog started until it posts an arrival. */
    static Service runAlarm() throws InterruptedException {
        // The service is built from the intent the alarm dialog queued on the application, then
        // taken through onCreate and one start command with flags 0 and start id 1.
        Service service = Robolectric.buildService(BusArrivalNotification.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1).get();
        // The lambda handed to waitFor advances the main looper by one simulated second per call,
        // so timed work the service posts can fire, and reports whether an arrival has been posted
        // yet.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return arrival(service) != null;
        });
        return service;
    }

    @Test
    public void anAlarmNotifiesOnceTheEstimateIsWithinItsMinutes() throws Exception {
        ArrivalTimeActivity list = RouteStopActivityTest.nearbyArrival();
        setAlarm(list, false);
        assertEquals("You will be notified 20 min before the bus arrives.", ShadowToast.getTextOfLatestToast());
        String shown = arrival(runAlarm());
        // The estimate is captured so it can be compared with the 20-minute threshold: "in about
        // 12 min" passes, while "in about 25 min" would fail the second check.
        Matcher about = Pattern.compile("70 is coming / 7th St NW & N St NW in about (\\d+) min").matcher(shown);
        assertTrue(shown, about.matches());
        assertTrue(shown, Integer.parseInt(about.group(1)) <= 20);
    }

    @Test
    public void theOverlayAlarmAsksForThePermissionAndShowsItsWindow() throws Exception {
        ArrivalTimeActivity list = RouteStopActivityTest.nearbyArrival();
        setAlarm(list, true);
        // a notice first, then the system's overlay screen; the alarm is set once it returns allowed
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAdaptorConfirm).performClick();
        // The overlay screen is started for a result, and until that result comes back no service
        // has been queued, which the next assert checks.
        Intent settings = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        // Granting the overlay permission before delivering RESULT_OK means the activity's result
        // handling sees it allowed, and runAlarm below then finds the queued service.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(list).receiveResult(settings, Activity.RESULT_OK, null);

        Service service = runAlarm();
        // The overlay is read from the service's window manager; the last added view is taken as
        // the alarm window, and its text puts a line break where the notification uses " / ".
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
        assertTrue(((TextView) windows.get(windows.size() - 1)).getText().toString().startsWith("70 is coming\n7th St NW & N St NW in about"));
        // the next alarm keeps the choice
        assertTrue(((CheckBox) alarmDialog(list).findViewById(R.id.cbArrivalNotificationOverlay)).isChecked());
    }

    @Test
    public void theChosenRingtoneIsKept() throws Exception {
        ArrivalTimeActivity list = RouteStopActivityTest.nearbyArrival();
        // The storage permission is granted before the music dialog is used, and the test then
        // expects the pick button to start the picker directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        alarmDialog(list).findViewById(R.id.btnArrivalNotificationMusic).performClick();
        AlertDialog music = ShadowAlertDialog.getLatestAlertDialog();
        TextView file = (TextView) music.findViewById(R.id.tvSelectMusicFileName);
        assertEquals("Default sound", file.getText().toString());
        music.findViewById(R.id.btnSelectMusicPick).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(107, pick.requestCode);
        assertEquals("audio/*", pick.intent.getType());
        // A file URI is returned as the picker result; the dialog shows only the file name,
        // bell.mp3, not the full path.
        shadowOf(list).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("/sdcard/Music/bell.mp3"))));
        assertEquals("bell.mp3", file.getText().toString());

        // A fresh alarm dialog and music dialog must still show bell.mp3, so the choice outlives
        // the dialogs it was made in.
        alarmDialog(list).findViewById(R.id.btnArrivalNotificationMusic).performClick();
        assertEquals("bell.mp3", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tvSelectMusicFileName)).getText().toString());
    }
}
