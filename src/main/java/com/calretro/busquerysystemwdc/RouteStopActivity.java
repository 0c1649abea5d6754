package com.calretro.busquerysystemwdc;

import java.util.ArrayList;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.ReadStopInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemwdc.adaptor.AdaptorBusStop;

/**
 * The stops of a route in one direction, in order, linked by a line, each with its arrival time
 * (queued for download and refreshed as the other lists do). The asked stop (StopID or
 * HIGHLIGHTSTOPLO) and the stops named SecondHighlighStop are highlighted; a button switches to the
 * other direction.
 */
public class RouteStopActivity extends Activity {
	static final int HIGHLIGHT_COLOR = Color.parseColor("#fff3b0");
	static final int SECOND_HIGHLIGHT_COLOR = Color.parseColor("#d8ecff");

	String mLanguage;
	String mRouteId;
	String mStopId;
	String mStopLocationId;
	String mSecondHighlightStop;
	String mGoBack;
	ArrayList<StopInfo> mStopList = new ArrayList<StopInfo>();
	int mHighlightIndex = -1;
	int mTick = 0;
	TextView tvTitle;
	Button btnDirection;
	ListView lv;
	RouteStopAdapter adapter = new RouteStopAdapter();
	Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Whether the stop rows of the route are linked by a line, so that the lists drop their
	 * dividers: every route, as the database holds each route's stops in order.
	 */
	public static boolean bUsedLinkedLineArrival(String routeId) {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_stop);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Intent it = getIntent();
		mLanguage = it.getStringExtra("Language");
		if (mLanguage == null)
			mLanguage = "Zh_tw";
		ShowDetailInfo.checkDBStatusAndLoad(this, this, mLanguage);
		mRouteId = it.getStringExtra("RouteID");
		mStopId = it.getStringExtra("StopID");
		mStopLocationId = it.getStringExtra("HIGHLIGHTSTOPLO");
		mSecondHighlightStop = it.getStringExtra("SecondHighlighStop");
		getActionBar().setTitle(ReadBusInfoDB.getRouteName(mRouteId));

		// Without a direction, the one of the asked stop, else the first.
		mGoBack = it.hasExtra("GoBack") ? "" + it.getIntExtra("GoBack", 0) : null;
		ArrayList<StopInfo> allStop = ReadStopInfo.getStopInfoByRouteId(mRouteId);
		for (StopInfo info : allStop) {
			if (mGoBack == null && info.stopId.equals(mStopId))
				mGoBack = info.goBack;
		}
		if (mGoBack == null)
			mGoBack = allStop.isEmpty() ? "0" : allStop.get(0).goBack;

		tvTitle = (TextView) findViewById(R.id.tvRouteStopTitle);
		btnDirection = (Button) findViewById(R.id.btnRouteStopDirection);
		btnDirection.setText(Translation.translation(mLanguage, "切換方向", "Switch direction"));
		btnDirection.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mGoBack = mGoBack.equals("0") ? "1" : "0";
				showRouteStop();
				Config.downloadEstimateTime.addRouteIdToQueue(mStopList);
			}
		});
		// only a route with stops in both directions can switch
		boolean bOtherDirection = false;
		for (StopInfo info : allStop) {
			if (!info.goBack.equals(mGoBack))
				bOtherDirection = true;
		}
		btnDirection.setVisibility(bOtherDirection ? View.VISIBLE : View.GONE);

		lv = (ListView) findViewById(R.id.lvRouteStop);
		lv.setAdapter(adapter);
		if (bUsedLinkedLineArrival(mRouteId)) {
			lv.setDivider(null);
			lv.setDividerHeight(0);
		}
		showRouteStop();
	}

	/**
	 * The stops of the route in the current direction; scrolls to the highlighted stop.
	 */
	void showRouteStop() {
		mStopList.clear();
		mHighlightIndex = -1;
		for (StopInfo info : ReadStopInfo.getStopInfoByRouteId(mRouteId)) {
			if (!info.goBack.equals(mGoBack))
				continue;
			if (mHighlightIndex == -1 && (info.stopId.equals(mStopId) || info.stopLocationId.equals(mStopLocationId)))
				mHighlightIndex = mStopList.size();
			mStopList.add(info);
		}
		Util.refreshArrivalTime(mStopList);
		tvTitle.setText(ReadBusInfoDB.getRouteName(mRouteId) + "  " + ShowDetailInfo.getRouteDestinationFinal(mRouteId, mGoBack, true));
		adapter.notifyDataSetChanged();
		if (mHighlightIndex != -1)
			lv.setSelection(Math.max(0, mHighlightIndex - 2));
	}

	@Override
	protected void onResume() {
		super.onResume();
		Config.downloadEstimateTime.resumeDownload();
		Config.downloadEstimateTime.addRouteIdToQueue(mStopList);
		handler.postDelayed(tick, 1000);
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(tick);
		Config.downloadEstimateTime.pauseDownload();
	}

	// every second the newest estimates; every Config.RefreshTime seconds a new download
	Runnable tick = new Runnable() {
		public void run() {
			mTick++;
			if (mTick % Config.RefreshTime == 0)
				Config.downloadEstimateTime.addRouteIdToQueue(mStopList);
			Util.refreshArrivalTime(mStopList);
			adapter.notifyDataSetChanged();
			handler.postDelayed(tick, 1000);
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

	/**
	 * One row a stop: its sequence in a circle on the line, its name and its arrival time.
	 */
	class RouteStopAdapter extends BaseAdapter {
		public int getCount() {
			return mStopList.size();
		}

		public Object getItem(int position) {
			return mStopList.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.adaptor_route_stop, parent, false);
			StopInfo info = mStopList.get(position);
			TextView tvSeq = (TextView) convertView.findViewById(R.id.tvRouteStopSeq);
			tvSeq.setText("" + (position + 1));
			AdaptorBusStop.setSeqCircleAndVerticalLine(RouteStopActivity.this, 0, true, tvSeq,
					(ImageView) convertView.findViewById(R.id.ivRouteStopLine), R.drawable.circlebackgroundplatformempty2small, null, 0);
			((TextView) convertView.findViewById(R.id.tvRouteStopName)).setText(info.name());
			((TextView) convertView.findViewById(R.id.tvRouteStopTime)).setText(ShowDetailInfo.convertEstimateTime(info));
			if (position == mHighlightIndex)
				convertView.setBackgroundColor(HIGHLIGHT_COLOR);
			else if (info.name().equals(mSecondHighlightStop))
				convertView.setBackgroundColor(SECOND_HIGHLIGHT_COLOR);
			else
				convertView.setBackgroundColor(Color.TRANSPARENT);
			return convertView;
		}
	}
}
