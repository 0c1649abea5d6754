/*
 * Stand-in screen: the train timetables (TRA/THSR) are a whole subsystem that appears nowhere in
 * this tree. This screen only shows the trip it was asked for; it looks up no timetable.
 */
package com.calretro.busquerysystemwdc.traininfo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.calretro.busquerysystemwdc.Config;
import com.calretro.busquerysystemwdc.R;
import com.calretro.busquerysystemwdc.Translation;

public class TrainActivity extends Activity {
	public static final String SPECIFYFROMSTATION = "SPECIFYFROMSTATION";
	public static final String SPECIFYTOSTATION = "SPECIFYTOSTATION";
	public static final String SPECIFYTYPE = "SPECIFYTYPE";
	public static final String SPECIFICTRAINNO = "SPECIFICTRAINNO";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Intent it = getIntent();
		String language = it.getStringExtra("Language");
		if (language == null)
			language = "Zh_tw";
		String trainType = it.getStringExtra("TRAILTYPE");
		String from = it.getStringExtra(SPECIFYFROMSTATION);
		String to = it.getStringExtra(SPECIFYTOSTATION);
		String trainNo = it.getStringExtra(SPECIFICTRAINNO);
		getActionBar().setTitle(trainType);

		// An empty "to" asks for the timetable of the "from" station.
		String trip = (to == null || to.isEmpty()) ? from : from + Translation.translation(language, " 到 ", " to ") + to;
		if (trainNo != null)
			trip += "\n" + Translation.translation(language, "車次 ", "TrainNo ") + trainNo;
		TextView tv = (TextView) findViewById(R.id.tvTrainTrip);
		tv.setText(trip + "\n\n" + Translation.translation(language, "此版本未提供火車時刻表", "Train timetables are not available in this version."));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
