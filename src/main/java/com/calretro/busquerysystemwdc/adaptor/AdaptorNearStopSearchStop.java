/*
 * Supplies a list of stop-name strings to an Android list view, one simple_list_item_1 row per
 * string, with the row's position as its id. The list is kept by reference and not copied, so the
 * caller's later edits to it show up on the next redraw.
 */
package com.calretro.busquerysystemwdc.adaptor;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The stop names of the search dialog: the recent queries first, the names matching the typed
 * text after setData.
 */
public class AdaptorNearStopSearchStop extends BaseAdapter {
	Context mContext;
	ArrayList<String> mStopNames;

	public AdaptorNearStopSearchStop(Activity activity, Context context, ArrayList<String> stopNames) {
		mContext = context;
		mStopNames = stopNames;
	}

	public void setData(ArrayList<String> stopNames) {
		// Only swaps the reference and does not notify the view, so the rows change when the list
		// view next asks the adapter, for example after notifyDataSetChanged.
		mStopNames = stopNames;
	}

	@Override
	public int getCount() {
		return mStopNames.size();
	}

	@Override
	public Object getItem(int position) {
		return mStopNames.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// A recycled row is reused as is, since every row has the same one-text layout and
			// only its text is reset below.
			view = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) view.findViewById(android.R.id.text1)).setText(mStopNames.get(position));
		return view;
	}
}
