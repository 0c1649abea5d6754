/*
 * Shows a Street View page in a WebView for the coordinates passed in the Intent, titled with the
 * place name plus a language-specific suffix. When Config.bEnableNearbyAttraction(1) is false, it
 * shows a toast and closes itself instead.
 */
package com.calretro.busquerysystemwdc.nearby;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.calretro.busquerysystemwdc.Config;
import com.calretro.busquerysystemwdc.R;
import com.calretro.busquerysystemwdc.ShowDetailInfo;
import com.calretro.busquerysystemwdc.ToastCompat;
import com.calretro.busquerysystemwdc.Translation;

public class NearbyStreetViewActivity extends FragmentActivity {

	double lat, log;
	public Context mContext;
	public Activity mActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby_street_view);

		
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(
				new ColorDrawable(getResources().getColor(
						android.R.color.transparent)));
		
		getActionBar().setDisplayHomeAsUpEnabled(true);

		mContext = this;
		mActivity = this;

		Intent intent = getIntent();
		// Coordinates default to 0 when the extras are absent. The keys keep the same spelling the
		// senders use.
		lat = intent.getDoubleExtra("lagitude", 0);
		log = intent.getDoubleExtra("logitude", 0);
		String Name = intent.getStringExtra("Title");
		String language = intent.getStringExtra("Language");
		// A missing language falls back to "Zh_tw", and only the exact value "En" gets the English
		// title suffix.
		if (language == null)
			language = "Zh_tw";

		if (language.equals("En"))
			getActionBar().setTitle(Name + " street view");
		else
			getActionBar().setTitle(Name + " 附近街景");

		WebView wv = (WebView) findViewById(R.id.wvStreetMap);

		LinearLayout ll = (LinearLayout) findViewById(R.id.llNearbyStreetViewWebView);
		if (Config.bEnableNearbyAttraction(1))
			ShowDetailInfo.showStreetViewOnWebView(wv, lat, log);
		else {
			ToastCompat.makeText(mContext,
					Translation.translation(language,"不支援此功能","Function is not supported"),
					Toast.LENGTH_LONG).show();
			// finish does not stop onCreate. The activity closes after onCreate returns, and the
			// toast stays on screen.
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case android.R.id.home: // Respond to the action bar's Up/Home button
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
