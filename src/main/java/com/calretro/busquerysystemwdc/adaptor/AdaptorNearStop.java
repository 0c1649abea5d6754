package com.calretro.busquerysystemwdc.adaptor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystemwdc.ArrivalTimeColor;
import com.calretro.busquerysystemwdc.R;
import com.calretro.busquerysystemwdc.ShowDetailInfo;
import com.calretro.busquerysystemwdc.recentinfo.RecentCustomRouteAlias;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The routes at one stop (ShowOneStopActivity): route, destination and arrival time, sorted by
 * arrival time or by route name (with a transfer route, platform by platform). swipePosition 1
 * keeps the outbound rows (goBack "0"), 2 the return rows, 0 all. With a transfer route the row
 * starts with its platform letter, the selected platform's in colour.
 */
public class AdaptorNearStop extends BaseAdapter {
	Context mContext;
	String mShowTransferRoute;
	String mSelectedPlatform = null;
	boolean mStopLocationMap = false;
	ArrayList<StopInfo> stopInfoList = new ArrayList<StopInfo>();

	public AdaptorNearStop(Activity activity, Context context, ArrayList<StopInfo> list, boolean sortByTime, int swipePosition, String language, String showTransferRoute) {
		mContext = context;
		mShowTransferRoute = showTransferRoute;
		setData(list, sortByTime, swipePosition);
	}

	public void setData(ArrayList<StopInfo> list, boolean sortByTime, int swipePosition) {
		stopInfoList = new ArrayList<StopInfo>();
		for (StopInfo stopInfo : list) {
			if (swipePosition == 0 || ("" + (swipePosition - 1)).equals(stopInfo.goBack)) {
				stopInfoList.add(stopInfo);
			}
		}
		final boolean bSortByTime = sortByTime;
		Date dt = new Date();
		final String curTime = String.format("%02d", dt.getHours()) + ":" + String.format("%02d", dt.getMinutes());
		Collections.sort(stopInfoList, new Comparator<StopInfo>() {
			@Override
			public int compare(StopInfo lhs, StopInfo rhs) {
				String lhsPlatform = lhs.transferPlatform == null ? "" : lhs.transferPlatform;
				String rhsPlatform = rhs.transferPlatform == null ? "" : rhs.transferPlatform;
				if (mShowTransferRoute != null && !lhsPlatform.equals(rhsPlatform)) {
					return lhsPlatform.compareTo(rhsPlatform);
				}
				if (!bSortByTime) {
					return RecentCustomRouteAlias.routeName(lhs.routeId).compareTo(RecentCustomRouteAlias.routeName(rhs.routeId));
				}
				return Integer.compare(sortTime(lhs, curTime), sortTime(rhs, curTime));
			}
		});
	}

	/**
	 * The time a row sorts by, as the one-stop screen sorts its other lists: estimates first, then
	 * the rows with no estimate (-98; by their scheduled "HH:MM" if they have one), then the other
	 * states (-1, -2, ...).
	 */
	static int sortTime(StopInfo stopInfo, String curTime) {
		if (stopInfo.estimateTime == -98) {
			return stopInfo.platform != null && !stopInfo.platform.isEmpty() ? ShowDetailInfo.diffHHMM(curTime, stopInfo.platform) : 99999;
		}
		return stopInfo.estimateTime < 0 ? stopInfo.estimateTime + 999999 : stopInfo.estimateTime;
	}

	public void setSelectedPlatform(String platform) {
		mSelectedPlatform = platform;
	}

	public void setStopLocationMap(boolean stopLocationMap) {
		mStopLocationMap = stopLocationMap;
	}

	public List<StopInfo> getStopInfoList() {
		return stopInfoList;
	}

	@Override
	public int getCount() {
		return stopInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return stopInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(R.layout.adaptor_nearstop, parent, false);
		}
		StopInfo stopInfo = stopInfoList.get(position);

		TextView tvPlatform = (TextView) view.findViewById(R.id.tvAdaptorNearStopPlatform);
		if (mShowTransferRoute != null && stopInfo.transferPlatform != null) {
			tvPlatform.setVisibility(View.VISIBLE);
			tvPlatform.setText(stopInfo.transferPlatform);
			// On the stop map every platform is marked alike; otherwise the selected one stands out.
			boolean bSelected = mStopLocationMap || stopInfo.transferPlatform.equals(mSelectedPlatform);
			tvPlatform.setBackgroundColor(Color.parseColor(bSelected ? "#7b1fa2" : "#9e9e9e"));
		} else {
			tvPlatform.setVisibility(View.GONE);
		}

		((TextView) view.findViewById(R.id.tvAdaptorNearStopRouteName)).setText(RecentCustomRouteAlias.routeName(stopInfo.routeId));
		((TextView) view.findViewById(R.id.tvAdaptorNearStopDestination)).setText(ShowDetailInfo.getRouteDestinationFinal(stopInfo));

		TextView tvTime = (TextView) view.findViewById(R.id.tvAdaptorNearStopTime);
		tvTime.setText(ShowDetailInfo.convertEstimateTime(stopInfo));
		tvTime.setTextColor(ArrivalTimeColor.getArrivalTimeBackgroundColor(stopInfo.estimateTime));
		return view;
	}
}
