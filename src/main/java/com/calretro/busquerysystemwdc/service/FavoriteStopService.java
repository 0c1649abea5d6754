/*
 * Keeps the favourite bus stops' arrival times in a foreground notification, also while no screen
 * of the app is open. onStartCommand reads the saved favourites into mFavoriteStop, posts the
 * notification and queues a download. The tick runnable then reruns itself once a second on the
 * main looper. Each run refreshes the stops' estimates and reposts the notification under the same
 * id. A start whose intent carries the Stop extra, which the notification's own button sends, ends
 * the service instead, and onDestroy cancels the pending tick.
 */
package com.calretro.busquerysystemwdc.service;

import java.util.ArrayList;
import java.util.HashMap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemwdc.Config;
import com.calretro.busquerysystemwdc.ShowDetailInfo;
import com.calretro.busquerysystemwdc.Translation;
import com.calretro.busquerysystemwdc.recentinfo.FavoriteStop;

/**
 * The arrival times of the favourite bus stops in an ongoing notification, refreshed every second
 * and downloaded again every Config.RefreshTime seconds, also while the app is closed. The
 * notification's button stops the service.
 */
public class FavoriteStopService extends Service {
	static final String CHANNEL_ID = "favoritestop";
	static final int NOTIFICATION_ID = 999;

	ArrayList<StopInfo> mFavoriteStop = new ArrayList<StopInfo>();
	int mTick = 0;
	Handler handler = new Handler(Looper.getMainLooper());

	public static void startService(Context context) {
		context.startService(new Intent(context, FavoriteStopService.class));
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The notification's action sends this extra. stopSelf leads to onDestroy, which removes
		// the pending tick and the notification.
		if (intent != null && intent.getBooleanExtra("Stop", false)) {
			stopSelf();
			return START_NOT_STICKY;
		}
		// the bus favourites, kept as "stopId:routeId"
		mFavoriteStop.clear();
		HashMap<String, String> favoriteRouteStop = FavoriteStop.readFavoriteStop();
		for (String key : favoriteRouteStop.keySet()) {
			String[] llInfo = key.split(":");
			// Keys that do not split into two parts, and those whose first part is ROUTENAME, are
			// not stop favourites and are skipped.
			if (llInfo.length != 2 || llInfo[0].equals("ROUTENAME"))
				continue;
			// Only the first of the route's stops with the favourite's stop id is kept. A null
			// result drops the key. The list order follows the HashMap's key order.
			ArrayList<StopInfo> stopInfo = ReadStopInfo.getStopInfoByRouteId(llInfo[1]);
			if (stopInfo == null)
				continue;
			for (StopInfo info : stopInfo) {
				if (info.stopId.equals(llInfo[0])) {
					mFavoriteStop.add(info);
					break;
				}
			}
		}
		// Low importance keeps the channel silent, so reposting the notification every second
		// makes no sound.
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					Translation.translation(Translation.language, "常用站牌到站資訊", "Favorite stops arrival"), NotificationManager.IMPORTANCE_LOW);
			getSystemService(NotificationManager.class).createNotificationChannel(channel);
		}
		// The notification shows at once with whatever times the stops already hold, before the
		// first download lands.
		startForeground(NOTIFICATION_ID, buildNotification());
		Config.downloadEstimateTime.addRouteIdToQueue(mFavoriteStop);
		// Removing any pending tick first keeps a repeated start from running two ticks each
		// second.
		handler.removeCallbacks(tick);
		handler.postDelayed(tick, 1000);
		return START_NOT_STICKY;
	}

	Runnable tick = new Runnable() {
		public void run() {
			mTick++;
			// mTick is never reset, so downloads come on multiples of Config.RefreshTime counted
			// from the service's creation. With 30, that is ticks 30, 60 and so on.
			if (mTick % Config.RefreshTime == 0)
				Config.downloadEstimateTime.addRouteIdToQueue(mFavoriteStop);
			Util.refreshArrivalTime(mFavoriteStop);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
			handler.postDelayed(tick, 1000);
		}
	};

	/**
	 * One line per favourite: route, stop and its arrival time.
	 */
	Notification buildNotification() {
		// Each line ends in a newline and trim drops the last one. With no favourites the text is
		// empty.
		String text = "";
		for (StopInfo info : mFavoriteStop)
			text += info.routeName() + " " + info.name() + ": " + ShowDetailInfo.convertEstimateTime(info) + "\n";
		Intent stop = new Intent(this, FavoriteStopService.class);
		stop.putExtra("Stop", true);
		// The button starts this service again with Stop set, which onStartCommand handles before
		// anything else.
		PendingIntent pendingStop = PendingIntent.getService(this, 0, stop, PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
		return builder.setSmallIcon(android.R.drawable.ic_popup_reminder)
				.setContentTitle(Translation.translation(Translation.language, "常用站牌到站資訊", "Favorite stops arrival"))
				.setContentText(text.trim())
				.setStyle(new Notification.BigTextStyle().bigText(text.trim()))
				.setOngoing(true)
				.addAction(android.R.drawable.ic_menu_close_clear_cancel, Translation.translation(Translation.language, "取消顯示", "Stop showing"), pendingStop)
				.build();
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(tick);
		// true removes the notification along with the foreground state.
		stopForeground(true);
		super.onDestroy();
	}
}
