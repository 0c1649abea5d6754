package com.calretro.busquerysystemwdc.adaptor;

import java.util.ArrayList;
import java.util.HashMap;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquerysystemwdc.R;
import com.calretro.busquerysystemwdc.ShowDetailInfo;
import com.calretro.busquerysystemwdc.Translation;

/**
 * The stops of a list, one row each with the stop name and its arrival time; and parts of the stop
 * rows shared by the lists: the next buses and the go/back circle.
 */
public class AdaptorBusStop extends BaseAdapter {
	Activity mActivity;
	ArrayList<StopInfo> mStopInfoList;

	/**
	 * The buses on the route, the stop to mark, the plates and the transfers are not drawn by
	 * these plain rows.
	 */
	public AdaptorBusStop(ListView listView, Context context, Activity activity, ArrayList<StopInfo> stopInfoList, ArrayList busList,
			String highlightStopId, HashMap plateNumMap, ArrayList transferList, int showType, String language, String secondHighlightStop) {
		mActivity = activity;
		mStopInfoList = stopInfoList;
	}

	public void setData(ArrayList<StopInfo> stopInfoList, ArrayList busList, String highlightStopId, HashMap plateNumMap, ArrayList transferList,
			String secondHighlightStop) {
		mStopInfoList = stopInfoList;
	}

	@Override
	public int getCount() {
		return mStopInfoList == null ? 0 : mStopInfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return mStopInfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = mActivity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
		StopInfo stopInfo = mStopInfoList.get(position);
		((TextView) convertView.findViewById(android.R.id.text1)).setText(stopInfo.name());
		((TextView) convertView.findViewById(android.R.id.text2)).setText(ShowDetailInfo.convertEstimateTime(stopInfo));
		return convertView;
	}

	/**
	 * Splits the plate text of a stop, "plate<>plate@minutes@@plate@minutes...", into the plate
	 * of the coming bus and the buses after it; both "" when missing.
	 */
	public static String[] getNextBusInfo(String plateNum) {
		String[] info = {"", ""};
		if (plateNum != null) {
			String[] parts = plateNum.split("<>", 2);
			info[0] = parts[0];
			if (parts.length > 1)
				info[1] = parts[1];
		}
		return info;
	}

	/**
	 * "Next bus: N min (plate)" as HTML.
	 */
	public static String formatNextBusString(String language, String plate, String minutes) {
		return Translation.translation(language, "下一班 " + minutes + " 分", "Next bus " + minutes + " min")
				+ " <font color=\"#888888\">" + plate + "</font>";
	}

	/**
	 * Draws the go/back circle (filled in the colour, else the drawable as its ring) and the line
	 * linking the rows.
	 */
	public static void setSeqCircleAndVerticalLine(Activity activity, int fontIndex, boolean filled, TextView circle, ImageView line, int drawableRes, String color, int width) {
		if (filled) {
			GradientDrawable drawable = new GradientDrawable();
			drawable.setShape(GradientDrawable.OVAL);
			drawable.setColor(Color.parseColor(color != null ? color : "#55aabb"));
			if (width > 0)
				drawable.setStroke(width, Color.WHITE);
			circle.setBackground(drawable);
			circle.setTextColor(Color.WHITE);
		} else {
			circle.setBackgroundResource(drawableRes);
		}
		line.setImageResource(R.drawable.verticalline);
	}
}
