/*
 * Stand-in for the voice-assistant query (the api.ai service of the city database's ids), which
 * appears nowhere in the tree: it answers only the intentions named in the query, "NearestBus"
 * with the buses at the stops near the position and "NearStop" with the stop map there.
 */
package com.calretro.busquerysystemwdc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.Util;

import java.util.ArrayList;

public class QueryTask {

	public void doQuery(Context context, Activity activity, int position, String query, double lat, double log, String language) {
		if (query.contains("NearStop")) {
			Intent intent = new Intent(context, MainNearStopActivity.class);
			intent.putExtra("lagitude", lat);
			intent.putExtra("logitude", log);
			intent.putExtra("Language", language);
			activity.startActivity(intent);
		} else if (query.contains("NearestBus")) {
			ArrayList<StopInfo> stops = Util.getTransferStopInfo(lat, log, Util.NearestThreshold, false);
			if (stops.size() == 0) {
				ToastCompat.makeText(context, Translation.translation(language, "附近沒有公車站牌", "No bus stop nearby"), Toast.LENGTH_SHORT).show();
				return;
			}
			// ShowOneStopActivity's "nearby" mode: the stops around the position, the nearest named.
			StopInfo nearest = stops.get(0);
			Intent intent = new Intent(context, ShowOneStopActivity.class);
			intent.putExtra("ShowTransferRoute", "nearby");
			intent.putExtra("Radius", Util.NearestThreshold);
			intent.putExtra("StopInfoList", stops);
			intent.putExtra("StopName", new String[] { Translation.translation(language, "目前位置", "My Location"), nearest.name() });
			intent.putExtra("Lagitude", new double[] { lat, nearest.lat() });
			intent.putExtra("Logitude", new double[] { log, nearest.log() });
			intent.putExtra("FocusLagitude", lat);
			intent.putExtra("FocusLogitude", log);
			intent.putExtra("Language", language);
			activity.startActivity(intent);
		}
	}
}
