/*
 * Route search screen. Each edit of the text field rebuilds the list of database routes whose name
 * contains the trimmed text. mRouteList holds the matched routes in the same order as the shown
 * rows, so a tap at a row position opens that route's stops in RouteStopActivity. The tap passes
 * on the position and language this screen was started with.
 */
package com.calretro.busquerysystemwdc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;

/**
 * Route search: the routes of the loaded database whose name contains the typed text; a tap opens
 * the route's stops.
 */
public class RouteInputActivity extends Activity {
	/**
	 * Position from the launching intent (0 when absent), passed unchanged to RouteStopActivity.
	 */
	double lat, log;
	String mLanguage;
	/**
	 * The routes behind the shown rows, in row order; clickRoute indexes it by row position, so it
	 * must be rebuilt together with the adapter.
	 */
	ArrayList<RouteInfo> mRouteList = new ArrayList<RouteInfo>();
	TextView tvMessage;
	ListView lv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_input);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Intent it = getIntent();
		lat = it.getDoubleExtra("lagitude", 0);
		log = it.getDoubleExtra("logitude", 0);
		mLanguage = it.getStringExtra("Language");
		if (mLanguage == null)
			mLanguage = "Zh_tw";
		// Makes sure routeInfoMap, which showMatchRoute scans, is loaded unless a load is already
		// running.
		ShowDetailInfo.checkDBStatusAndLoad(this, this, mLanguage);
		getActionBar().setTitle(Translation.translation(mLanguage, "路線查詢", "Route Search"));

		tvMessage = (TextView) findViewById(R.id.tvRouteInputMessage);
		lv = (ListView) findViewById(R.id.lvRouteInput);
		lv.setOnItemClickListener(clickRoute);
		EditText et = (EditText) findViewById(R.id.etRouteInput);
		et.setHint(Translation.translation(mLanguage, "輸入路線名稱", "Type a route name"));
		et.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				// Runs on every edit; trimming makes " 42 " match like "42".
				showMatchRoute(s.toString().trim());
			}
		});
	}

	/**
	 * Lists the routes whose name contains the text, ignoring case, in name order; says so when
	 * none matches.
	 */
	public void showMatchRoute(String text) {
		mRouteList.clear();
		ArrayList<String> items = new ArrayList<String>();
		// Empty text leaves both the list and mRouteList empty and hides the message.
		if (!text.isEmpty()) {
			for (Object o : ReadBusInfoDB.routeInfoMap.values()) {
				RouteInfo info = (RouteInfo) o;
				// Both sides are lower-cased, so typing "x1" matches the routes "X1" and "X10".
				if (info.name.toLowerCase().contains(text.toLowerCase()))
					mRouteList.add(info);
			}
			Collections.sort(mRouteList, new Comparator<RouteInfo>() {
				public int compare(RouteInfo r1, RouteInfo r2) {
					// String.compareTo orders by character, so "10" sorts before "9".
					return r1.name.compareTo(r2.name);
				}
			});
			for (RouteInfo info : mRouteList)
				items.add(info.name + "  " + info.departure + " - " + info.destination);
		}
		// A fresh adapter over items replaces every row, keeping row positions aligned with
		// mRouteList.
		lv.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
		if (!text.isEmpty() && mRouteList.isEmpty()) {
			tvMessage.setText(Translation.translation(mLanguage, "找不到符合的路線", "No route matches."));
			tvMessage.setVisibility(View.VISIBLE);
		} else {
			tvMessage.setVisibility(View.GONE);
		}
	}

	AdapterView.OnItemClickListener clickRoute = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent it = new Intent(RouteInputActivity.this, RouteStopActivity.class);
			// Row position indexes mRouteList, since the rows were built from it in the same
			// order.
			it.putExtra("RouteID", mRouteList.get(position).routeId);
			it.putExtra("Lagitude", lat);
			it.putExtra("Logitude", log);
			it.putExtra("Language", mLanguage);
			startActivity(it);
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
