package com.calretro.busquerysystemwdc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.calretro.busquerysystemwdc.nearby.NearbyDetailFullScreenActivity;

/**
 * The walk path from a position to a stop: opens the full-screen walk-path map.
 */
public class ShowStopWalkPath {

	public void processWalkPath(Context context, Activity activity, String stopName, double fromLat, double fromLog,
			double stopLat, double stopLog, String language) {
		Intent intent = new Intent(context, NearbyDetailFullScreenActivity.class);
		intent.putExtra("Title", stopName);
		intent.putExtra("query", Translation.translation(language, "目前位置", "My Location"));
		intent.putExtra("lagitude", fromLat);
		intent.putExtra("logitude", fromLog);
		intent.putExtra("placelagitude", stopLat);
		intent.putExtra("placelogitude", stopLog);
		intent.putExtra("address", stopName);
		intent.putExtra("Language", language);
		activity.startActivity(intent);
	}
}
