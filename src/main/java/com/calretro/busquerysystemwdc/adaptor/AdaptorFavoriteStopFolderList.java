package com.calretro.busquerysystemwdc.adaptor;

import java.util.ArrayList;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.calretro.busquerysystemwdc.R;
import com.calretro.busquerysystemwdc.Translation;
import com.calretro.busquerysystemwdc.recentinfo.FavoriteStop;

/**
 * The favourite groups (modes 0 add, 1 manage), or the exported files (2 import, 3 export), of
 * the group dialog. In mode 2 a row can delete its file.
 */
public class AdaptorFavoriteStopFolderList extends BaseAdapter {
	Activity mActivity;
	String mLanguage;
	int mMode;
	int mSelectedIndex = -1;
	ArrayList<FavoriteStop.FavoriteStopFolderInfo> mList;

	public AdaptorFavoriteStopFolderList(Activity activity, Context context, String language, int mode) {
		mActivity = activity;
		mLanguage = language;
		mMode = mode;
		refresh();
	}

	/**
	 * Reads the groups or files again.
	 */
	public void refresh() {
		if (mMode == 2 || mMode == 3)
			mList = FavoriteStop.getExportFiles();
		else
			mList = FavoriteStop.getFolder();
	}

	public void setSelectedIndex(int index) {
		mSelectedIndex = index;
	}

	public int getSelectedIndex() {
		return mSelectedIndex;
	}

	public void deleteFavoriteStop(int index) {
		FavoriteStop.deleteFolder(mList.get(index).getFolder());
		mSelectedIndex = -1;
		refresh();
		notifyDataSetChanged();
	}

	/**
	 * Moves the group up (direction 0) or down (1); the selection moves with it.
	 */
	public void moveFavoriteStop(int index, int direction) {
		int target = direction == 0 ? index - 1 : index + 1;
		if (target < 0 || target >= mList.size())
			return;
		FavoriteStop.moveFolder(mList.get(index).getFolder(), direction);
		mSelectedIndex = target;
		refresh();
		notifyDataSetChanged();
	}

	// The store already holds the new name or icon, so the rows are read again.
	public void setItemText(int index, String text) {
		refresh();
	}

	public void addNewItem(String folder) {
		refresh();
	}

	public void setItemIcon(int index, int drawableId) {
		refresh();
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
		View view = mActivity.getLayoutInflater().inflate(R.layout.adaptor_favoritestopfolderlist, parent, false);
		FavoriteStop.FavoriteStopFolderInfo info = mList.get(position);
		TextView tvName = (TextView) view.findViewById(R.id.tvAdaptorFavoriteStopFolderName);
		tvName.setText(Translation.translation(mLanguage, info.getChinese(), info.getEnglish()));
		int icon = info.getIcon() == null ? 0 : info.getIcon();
		if (FavoriteStop.bShowIconOnLeft) {
			tvName.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			tvName.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
		} else {
			tvName.setGravity(Gravity.CENTER);
			tvName.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);
		}
		if (mMode == 1 && position == mSelectedIndex)
			view.setBackgroundColor(Color.parseColor("#cccccc"));

		Button btnDelete = (Button) view.findViewById(R.id.btnAdaptorFavoriteStopFolderFileDelete);
		if (mMode == 2) {
			btnDelete.setVisibility(View.VISIBLE);
			btnDelete.setText(Translation.translation(mLanguage, "刪除", "Del"));
			btnDelete.setTag(info.getFolder());
			btnDelete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FavoriteStop.deleteExportFile((String) v.getTag());
					refresh();
					notifyDataSetChanged();
				}
			});
		}
		return view;
	}
}
