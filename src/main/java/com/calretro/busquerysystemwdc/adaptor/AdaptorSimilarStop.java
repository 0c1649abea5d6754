/*
 * Shows each StopLocation of the given list as a one-line row holding its name field, in list
 * order. The list is kept by reference, the row position doubles as the item id, and getItem
 * returns the StopLocation itself for the caller's tap handling.
 */
package com.calretro.busquerysystemwdc.adaptor;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.StopLocation;

import java.util.ArrayList;

/**
 * The stop locations a stop search found (the matched address first, if any); the map shows the
 * one tapped.
 */
public class AdaptorSimilarStop extends BaseAdapter {
	Context mContext;
	ArrayList<StopLocation> mStops;

	public AdaptorSimilarStop(Activity activity, Context context, String language, ArrayList<StopLocation> stops) {
		mContext = context;
		mStops = stops;
	}

	@Override
	public int getCount() {
		return mStops.size();
	}

	@Override
	public Object getItem(int position) {
		return mStops.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is only the position, so the same id can point to another stop if the list is
		// reordered or replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Inflation happens only when no recycled row is passed in, since every row shares the
		// same layout.
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) view.findViewById(android.R.id.text1)).setText(mStops.get(position).name);
		return view;
	}
}
