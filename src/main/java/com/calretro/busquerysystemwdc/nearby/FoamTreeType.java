/*
 * Bridge object whose showType method the FoamTree page's script calls to start a nearby search.
 * It also carries the location and language needed to open a fresh NearbyActivity.
 */
package com.calretro.busquerysystemwdc.nearby;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

public class FoamTreeType {
	public Context mContext;
	public Activity mActivity;
	public NearbyActivity mNearbyActivity;

	public double mLat, mLog;

	public String mLanguage;

	public FoamTreeType(Context c, Activity a, NearbyActivity nearbyactivity,
			double lat, double log, String lang) {
		mContext = c;
		mActivity = a;
		mNearbyActivity = nearbyactivity;
		mLat = lat;
		mLog = log;
		mLanguage = lang;
	}

	@JavascriptInterface
	public void showType(String query, String arg) {

		// arg must be a decimal integer or parseInt throws. An index inside AllTypeName, e.g. 0,
		// replaces query with that category name. -1 or any out-of-range value keeps query as
		// passed.
		int index = Integer.parseInt(arg);
		if (index >= 0 && index < NearbyTypes.AllTypeName.length)
			query = NearbyTypes.AllTypeName[index];

		mNearbyActivity.radius = 2000;// 2km
		mNearbyActivity.showNearbyName(query);

	}

	public void showNearbyInfo(String query, int radius) {
		Intent intent = new Intent(mContext, NearbyActivity.class);
		intent.putExtra("lagitude", mLat);
		intent.putExtra("logitude", mLog);
		intent.putExtra("Language", mLanguage);
		intent.putExtra("query", query);
		intent.putExtra("RADIUS", radius);

		mContext.startActivity(intent);

	}
}
