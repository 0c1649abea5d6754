/*
 * Supplies a list with exactly one row, a WebView that renders the given HTML page and lets the
 * page's script call back into the nearby screen. The view is built and loaded only on the first
 * getView call. Later calls with a recycled view return it untouched, so the page is not reloaded.
 */
package com.calretro.busquerysystemwdc.nearby;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;

import com.calretro.busquerysystemwdc.R;

public class AdaptorNearbyFoamTree extends BaseAdapter {
	Context mContext;
	Activity activity;
	public String html;
	public static int countThreshold = 400;
	NearbyActivity mNearbyActivity;
	double mLat, mLog;

	public String mLanguage;

	public AdaptorNearbyFoamTree(Context c, Activity a, NearbyActivity na,
			String html, String lang, double lat, double lgn) {
		mContext = c;
		activity = a;
		mNearbyActivity = na;
		this.html = html;
		mLanguage = lang;
		mLat = lat;
		mLog = lgn;
	}

	@Override
	public int getCount() {
		// The adapter always reports a single row, so position is always 0 and getItem returns the
		// whole page for it.
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return html;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = activity.getLayoutInflater();
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.adaptor_nearby_foamtree,
					null);
			holder = new ViewHolder();
			holder.wv = (WebView) convertView.findViewById(R.id.wvFoamTree);

			convertView.setTag(holder);

			holder.wv.setWebChromeClient(new WebChromeClient());
			WebSettings webSettings = holder.wv.getSettings();
			webSettings.setJavaScriptEnabled(true);

			// Page script reaches the FoamTreeType methods through the global name "FoamTreeType".
			// The object is registered before the page loads because an added interface only shows
			// up in JavaScript from the next load on.
			holder.wv.addJavascriptInterface(new FoamTreeType(mContext,
					activity, mNearbyActivity, mLat, mLog, mLanguage),
					"FoamTreeType");

			// The asset base URL lets relative links in the HTML resolve to files bundled in the
			// app's assets folder.
			holder.wv.loadDataWithBaseURL("file:///android_asset/", html,
					"text/html", "UTF-8", null);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		return convertView;
	}

	private class ViewHolder {
		WebView wv;
	}

}
