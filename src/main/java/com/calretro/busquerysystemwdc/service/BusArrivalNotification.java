package com.calretro.busquerysystemwdc.service;

import java.io.File;
import java.util.ArrayList;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemwdc.Config;
import com.calretro.busquerysystemwdc.Translation;
import com.calretro.busquerysystemwdc.recentinfo.RecentMusic;

/**
 * The arrival alarms. Each start adds one alarm (a stop of a route and a number of minutes). Every
 * second the alarms' estimates are read, and every Config.RefreshTime seconds their stops are
 * queued for download again. Once a stop's estimate is within its minutes, a notification is
 * posted (with the chosen sound when bSoundEffect is on, and a window over other apps when
 * bOverlayNotification is on) and the alarm ends; the service stops with its last alarm.
 */
public class BusArrivalNotification extends Service {
	public static boolean bSoundEffect = false;
	public static boolean bOverlayNotification = false;

	static final String CHANNEL_ID = "arrivalalarm";
	static final int NOTIFICATION_ID_WAITING = 1000;

	ArrayList<StopInfo> mAlarmStop = new ArrayList<StopInfo>();
	ArrayList<Integer> mAlarmMinutes = new ArrayList<Integer>();
	String mLanguage = "Zh_tw";
	int mTick = 0;
	int mNotificationId = NOTIFICATION_ID_WAITING;
	Handler handler = new Handler(Looper.getMainLooper());

	public static void startAlarm(Context context, StopInfo stopInfo, int minutes, String lang) {
		Intent intent = new Intent(context, BusArrivalNotification.class);
		intent.putExtra("StopInfo", stopInfo);
		intent.putExtra("Minutes", minutes);
		intent.putExtra("Language", lang);
		context.startService(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getSerializableExtra("StopInfo") != null) {
			mAlarmStop.add((StopInfo) intent.getSerializableExtra("StopInfo"));
			mAlarmMinutes.add(intent.getIntExtra("Minutes", 3));
			if (intent.getStringExtra("Language") != null)
				mLanguage = intent.getStringExtra("Language");
		}
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					Translation.translation(mLanguage, "到站提醒", "Arrival alarm"), NotificationManager.IMPORTANCE_HIGH);
			// the chosen sound is played by checkArrivalTime itself
			channel.setSound(null, null);
			getSystemService(NotificationManager.class).createNotificationChannel(channel);
		}
		startForeground(NOTIFICATION_ID_WAITING, buildNotification(
				Translation.translation(mLanguage, "到站提醒", "Arrival alarm"), waitingText()));
		Config.downloadEstimateTime.addRouteIdToQueue(new ArrayList<StopInfo>(mAlarmStop));
		if (mTick == 0) {
			mTick = 1;
			handler.postDelayed(tick, 1000);
		}
		return START_NOT_STICKY;
	}

	Runnable tick = new Runnable() {
		public void run() {
			mTick++;
			if (mTick % Config.RefreshTime == 0)
				Config.downloadEstimateTime.addRouteIdToQueue(new ArrayList<StopInfo>(mAlarmStop));
			checkArrivalTime();
			if (!mAlarmStop.isEmpty())
				handler.postDelayed(tick, 1000);
		}
	};

	/**
	 * Notifies and ends every alarm whose stop is estimated within its minutes (a negative
	 * estimate is a status, not a time); stops the service when none is left.
	 */
	public void checkArrivalTime() {
		Util.refreshArrivalTime(mAlarmStop);
		for (int i = mAlarmStop.size() - 1; i >= 0; i--) {
			StopInfo info = mAlarmStop.get(i);
			if (info.estimateTime >= 0 && info.estimateTime <= mAlarmMinutes.get(i) * 60) {
				notifyArrival(info);
				mAlarmStop.remove(i);
				mAlarmMinutes.remove(i);
			}
		}
		if (mAlarmStop.isEmpty()) {
			handler.removeCallbacks(tick);
			stopForeground(true);
			stopSelf();
		}
	}

	void notifyArrival(StopInfo info) {
		String title = info.routeName() + " " + Translation.translation(mLanguage, "即將到站", "is coming");
		String text = info.name() + " " + Translation.translation(mLanguage, "約 " + (info.estimateTime / 60) + " 分鐘",
				"in about " + (info.estimateTime / 60) + " min");
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(++mNotificationId, buildNotification(title, text));

		if (bSoundEffect) {
			try {
				// ring type 0: the sound chosen for the arrival alarm in SelectMusic
				String path = RecentMusic.readRecentLanguage(0);
				if (path != null && path.startsWith("/") && !new File(path).canRead())
					path = null;
				Uri uri = path == null ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
						: path.startsWith("/") ? Uri.fromFile(new File(path)) : Uri.parse(path);
				RingtoneManager.getRingtone(this, uri).play();
			} catch (Exception e) {
				Ringtone ringtone = RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				if (ringtone != null)
					ringtone.play();
			}
		}

		if (bOverlayNotification && (Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(this)))
			showOverlayWindow(title + "\n" + text);
	}

	Notification buildNotification(String title, String text) {
		Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
		return builder.setSmallIcon(android.R.drawable.ic_popup_reminder).setContentTitle(title).setContentText(text).build();
	}

	String waitingText() {
		String text = "";
		for (int i = 0; i < mAlarmStop.size(); i++)
			text += (i > 0 ? ", " : "") + mAlarmStop.get(i).routeName() + " " + mAlarmStop.get(i).name() + " (" + mAlarmMinutes.get(i)
					+ Translation.translation(mLanguage, " 分鐘)", " min)");
		return text;
	}

	/**
	 * A text window over other apps; a tap on it closes it.
	 */
	void showOverlayWindow(String text) {
		try {
			final WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
			TextView tv = new TextView(this);
			tv.setText(text);
			tv.setTextSize(20);
			tv.setTextColor(Color.WHITE);
			tv.setBackgroundColor(Color.parseColor("#cc2a6fb0"));
			tv.setPadding(32, 32, 32, 32);
			WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
					WindowManager.LayoutParams.WRAP_CONTENT,
					Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
					WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
			tv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					manager.removeView(v);
				}
			});
			manager.addView(tv, params);
		} catch (Exception e) {
		}
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(tick);
		super.onDestroy();
	}
}
