/*
 * Shows a single list row holding two message lines and two hint labels, with a layout picked by
 * language. The layout is chosen only when a row is first inflated. The messages are rewritten and
 * shown or hidden on every getView call.
 */
package com.calretro.busquerysystemwdc.nearby;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.calretro.busquerysystemwdc.R;
import com.calretro.busquerysystemwdc.Translation;

public class AdaptorNearbyInstruction extends BaseAdapter {
	public String msg;
	public String msg2;
	Activity activity;

	public String mLanguage;

	public AdaptorNearbyInstruction(Activity a, String msg, String msg2,
			String lang) {
		activity = a;
		this.msg = msg;
		this.msg2 = msg2;
		mLanguage = lang;
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public Object getItem(int position) {
		return msg;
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

			// Only the exact string "En" picks the English layout, and any other value, including
			// other casing, gets the default one. mLanguage must not be null here.
			if (mLanguage.equals("En")) {
				convertView = inflater.inflate(
						R.layout.adaptor_nearby_instructionen, null);
			} else {
				convertView = inflater.inflate(
						R.layout.adaptor_nearby_instruction, null);
			}
			holder = new ViewHolder();
			holder.mMsg = (TextView) convertView
					.findViewById(R.id.tvAdaptorNearbyInstructionMsg);

			holder.mMsg2 = (TextView) convertView
					.findViewById(R.id.tvAdaptorNearbyInstructionMsg2);

			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		holder.mMsg.setText(msg);
		holder.mMsg2.setText(msg2);

		// An empty message collapses its line with GONE so it takes no space. Visibility is set
		// both ways because a recycled row may still carry the earlier state. msg and msg2 must be
		// non-null for isEmpty.
		if (msg.isEmpty())
			holder.mMsg.setVisibility(View.GONE);
		else
			holder.mMsg.setVisibility(View.VISIBLE);

		if (msg2.isEmpty())
			holder.mMsg2.setVisibility(View.GONE);
		else
			holder.mMsg2.setVisibility(View.VISIBLE);

		TextView tv = (TextView) convertView
				.findViewById(R.id.tvAdaptorNearbyInstructionHint);
		// Each hint is replaced with the result of Translation.translation applied to its current
		// hint text.
		tv.setHint(Translation.translation(tv.getHint().toString()));

		tv = (TextView) convertView
				.findViewById(R.id.tvAdaptorNearbyInstructionHint2);
		tv.setHint(Translation.translation(tv.getHint().toString()));

		return convertView;
	}

	private class ViewHolder {
		TextView mMsg;
		TextView mMsg2;
	}
}
