/*
 * Shows a list of texts as single-choice rows and checks the one whose position equals
 * mSelectedIndex. The caller sets that index and the rows follow it when they are next drawn.
 */
package com.calretro.busquerysystemwdc.adaptor;

import java.util.ArrayList;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

/**
 * A list of texts of which one is chosen (marked).
 */
public class AdaptorStopScheduleChoiceOne extends BaseAdapter {
	Activity mActivity;
	ArrayList<String> mList;
	/**
	 * -1 means nothing is checked, because no row position equals it; an index past the end also
	 * checks nothing.
	 */
	int mSelectedIndex = -1;

	public AdaptorStopScheduleChoiceOne(Activity activity, Context context, ArrayList<String> list, String language) {
		mActivity = activity;
		mList = list;
	}

	public void setSelectedIndex(int index) {
		mSelectedIndex = index;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = mActivity.getLayoutInflater().inflate(android.R.layout.simple_list_item_single_choice, parent, false);
		// The cast holds because the root of simple_list_item_single_choice is a CheckedTextView.
		CheckedTextView tv = (CheckedTextView) convertView;
		tv.setText(mList.get(position));
		// The check is set both on and off, because a recycled row keeps its previous checked
		// state.
		tv.setChecked(position == mSelectedIndex);
		return convertView;
	}
}
