package com.calretro.busquerysystemwdc.traininfo;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquerysystemwdc.ShowDetailInfo;

/**
 * A list of one row: an instruction text shown where a list has nothing to show.
 */
public class AdaptorTrainInstruction extends BaseAdapter {
	Activity mActivity;
	String mText;

	/**
	 * type names the list ("ARRIVALTIME", "FAVORITESTOP"); the text is shown after prefix, its
	 * lines split at separator.
	 */
	public AdaptorTrainInstruction(Activity activity, String type, String separator, String prefix, String text, String language) {
		mActivity = activity;
		mText = prefix + text.replace(separator, "\n");
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return mText;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = new TextView(mActivity);
		int padding = ShowDetailInfo.toPixel(mActivity, 16);
		tv.setPadding(padding, 0, padding, padding);
		tv.setTextSize(18);
		tv.setText(mText);
		return tv;
	}
}
