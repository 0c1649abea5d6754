/*
 * Full-screen map for one nearby place. It reads the start point, the place and its details from
 * the launching Intent, centers the map on the place and hands both points to ShowWalkPathOnMap to
 * draw the walk. The action bar offers share, Street View and Up. An ad banner is filled or hidden
 * shortly after creation through a timer that hops back to the UI thread.
 */
package com.calretro.busquerysystemwdc.nearby;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.calretro.busquerysystemwdc.Config;
import com.calretro.busquerysystemwdc.R;
import com.calretro.busquerysystemwdc.ShowDetailInfo;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.Timer;
import java.util.TimerTask;

public class NearbyDetailFullScreenActivity extends FragmentActivity implements
		OnMapReadyCallback {

	private GoogleMap mMap;
	/**
	 * Page id passed to Config.isShowADS to decide whether this screen shows ads.
	 */
	public final int IPAGE = 21;

	String mStartName;
	String mType;
	String mName;
	String mDetailText;
	double lag, log, placeLag, placeLog;

	String mLanguage;
	Context mContext;
	Activity mActivity;

	String[] mStopName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.basic_demo);

		getActionBar().setBackgroundDrawable(
				new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setIcon(
				new ColorDrawable(getResources().getColor(
						android.R.color.transparent)));

		getActionBar().setDisplayHomeAsUpEnabled(true);

		mContext = this;
		mActivity = this;

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		// The map callback arrives later on the main thread, after onCreate returns, so the Intent
		// fields read below are already set when onMapReady uses them.
		mapFragment.getMapAsync(this);

		Intent intent = getIntent();

		mName = intent.getStringExtra("Title");
		mStartName = intent.getStringExtra("query");
		// Missing coordinates default to 0. A missing address becomes an empty string and a
		// missing language becomes "Zh_tw", so the share and menu code never meets null in those
		// two fields.
		lag = intent.getDoubleExtra("lagitude", 0);
		log = intent.getDoubleExtra("logitude", 0);

		placeLag = intent.getDoubleExtra("placelagitude", 0);
		placeLog = intent.getDoubleExtra("placelogitude", 0);

		mDetailText = intent.getStringExtra("address");
		mType = intent.getStringExtra("querytype");

		if (mDetailText == null)
			mDetailText = "";

		mLanguage = intent.getStringExtra("Language");

		if (mLanguage == null)
			mLanguage = "Zh_tw";

		getActionBar().setTitle(mName);

		TextView tv = (TextView) findViewById(R.id.tvMapInstruction);
		tv.setVisibility(View.GONE);

		setupTimerShowADS();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only the exact value "En" loads the English menu; every other language uses the default
		// menu.
		if (mLanguage.equals("En")) {
			getMenuInflater().inflate(R.menu.nearby_detailen, menu);
		} else {
			getMenuInflater().inflate(R.menu.nearby_detail, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: // Respond to the action bar's Up/Home button
			finish();
			return true;
		case R.id.nearbydetailmenu_share:
			doShare();
			return true;
		case R.id.nearbydetailmenu_showstreetmap:
			ShowDetailInfo.showGoogleStreetView(mContext, mLanguage, placeLag,
					placeLog);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// The camera is centered at zoom 11 on the place, not the start point. The walk-path call
		// gets the start as lag/log and the place as placeLag/placeLog, with null for its last
		// argument.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(
				placeLag, placeLog), 11));
		mMap = googleMap;

		ShowWalkPathOnMap swp = new ShowWalkPathOnMap();

		swp.processWalkPathOnMap(mMap, mContext, mActivity, mStartName, mName,
				lag, log, placeLag, placeLog, mLanguage, mType, null);
	}

	//========Share Detail Info=========
    public void doShare() {
        // Sends plain text through ACTION_SEND with the place name as subject and its address as
        // body, so the chooser lists any app that accepts text.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        emailIntent.setType("text/plain");

        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mName);
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mDetailText);

        if (mLanguage.equals("En"))
            startActivity(Intent.createChooser(emailIntent, "Choose App to share"));
        else
            startActivity(Intent.createChooser(emailIntent, "選擇分享的應用程式"));
    }


    //=====Timer to add ADS====
    public void setupTimerShowADS() {
        // A 50 ms one-shot timer defers the ad setup until after onCreate. TimerTask runs on the
        // timer's own thread, so timerAds posts showADS through runOnUiThread, because views may
        // only be touched on the UI thread.
        Timer timer = new Timer();
        timer.schedule(new timerAds(), 50);
    }

    public class timerAds extends TimerTask {

        @Override
        public void run() {
            runOnUiThread(new Runnable() {

                public void run() {
                    showADS();

                }
            });
        }
    }

    public void showADS() {
        // Ads load only when this page is enabled in Config, the showads string resource is "1"
        // and Config.SHOWADS is on. If any check fails, the banner is hidden instead.
        if (Config.isShowADS(IPAGE) && getResources().getString(R.string.showads).equals("1") && Config.SHOWADS) {
            AdView mAdView = (AdView) findViewById(R.id.adView);
            ShowDetailInfo.adjustLayoutHeightForAds(mActivity, mContext, mAdView);
            mAdView.loadAd(Config.getAdquest());
        } else {
            AdView mAdView = (AdView) findViewById(R.id.adView);
            mAdView.setVisibility(View.GONE);

        }
    }
}
