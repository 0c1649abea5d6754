package com.calretro.busquerysystemwdc.adaptor;

import java.io.File;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calretro.busquerysystemwdc.R;
import com.calretro.busquerysystemwdc.Translation;
import com.calretro.busquerysystemwdc.recentinfo.RecentMusic;

/**
 * The ringtone dialog of one ring type: shows the chosen sound file and opens the system's audio
 * picker (request 107); the caller's onActivityResult saves the picked file with RecentMusic and
 * calls fillMusicFileName.
 */
public class SelectMusic {
	String mLanguage;
	int mRingType;
	TextView tvFileName;

	public void selectMusic(final Activity activity, Context context, String lang, int ringType) {
		mLanguage = lang;
		mRingType = ringType;

		View view = activity.getLayoutInflater().inflate(R.layout.adaptor_select_music, null);
		tvFileName = (TextView) view.findViewById(R.id.tvSelectMusicFileName);
		Button btnPick = (Button) view.findViewById(R.id.btnSelectMusicPick);
		btnPick.setText(Translation.translation(lang, "選擇音樂檔", "Choose a music file"));
		btnPick.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("audio/*");
				activity.startActivityForResult(intent, 107);
			}
		});
		fillMusicFileName();

		new AlertDialog.Builder(context)
				.setTitle(Translation.translation(lang, "鈴聲", "Ringtone"))
				.setView(view)
				.setPositiveButton(Translation.translation(lang, "確定", "OK"), null)
				.show();
	}

	public void fillMusicFileName() {
		String path = RecentMusic.readRecentLanguage(mRingType);
		tvFileName.setText(path == null ? Translation.translation(mLanguage, "預設音效", "Default sound") : new File(path).getName());
	}

	/**
	 * The file path of a picked audio file; the Uri itself as text when the provider gives no path.
	 */
	public static String getPath(Context context, Uri uri) {
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		try {
			Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Audio.Media.DATA }, null, null, null);
			if (cursor != null) {
				String path = cursor.moveToFirst() ? cursor.getString(0) : null;
				cursor.close();
				if (path != null)
					return path;
			}
		} catch (Exception e) {
		}
		return uri.toString();
	}
}
