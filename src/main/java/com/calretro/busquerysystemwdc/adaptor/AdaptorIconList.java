package com.calretro.busquerysystemwdc.adaptor;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquerysystemwdc.recentinfo.FavoriteStop;

/**
 * The icons a favourite group can take, one row per FavoriteStop.iconPool entry, each beside the
 * group's name.
 */
public class AdaptorIconList extends BaseAdapter {
	Context mContext;
	String mGroupName;

	public AdaptorIconList(Activity activity, Context context, String groupName) {
		mContext = context;
		mGroupName = groupName;
	}

	@Override
	public int getCount() {
		return FavoriteStop.iconPool.length;
	}

	@Override
	public Object getItem(int position) {
		return FavoriteStop.iconPool[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		TextView tv = (TextView) view.findViewById(android.R.id.text1);
		tv.setText(mGroupName);
		tv.setCompoundDrawablesWithIntrinsicBounds(FavoriteStop.iconPool[position], 0, 0, 0);
		return view;
	}
}
