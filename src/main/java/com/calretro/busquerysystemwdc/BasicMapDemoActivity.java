/*
 * Shows a list of points on a Google map and sends a tapped stop on to the arrival screen.
 * onCreate copies the intent's arrays and flags into fields and requests the map asynchronously.
 * onMapReady runs once the map exists and reads those fields to place the markers, install the tap
 * handler and centre on point 0. Names and coordinates are indexed together, so both coordinate
 * arrays must be at least as long as StopName.
 */
package com.calretro.busquerysystemwdc;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.calretro.busquerysystemwdc.image.IconGenerator;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * The given points as markers: StopName[i] at Lagitude[i]/Logitude[i]. With LocationIcon, point 0
 * is the current position (a red marker); with DetailMarker, each marker carries its name in the
 * fontsize given; with KeepSnippet, the name is also the marker's snippet. A tap on a stop marker
 * opens ShowOneStopActivity for that stop.
 */
public class BasicMapDemoActivity extends FragmentActivity implements OnMapReadyCallback {
	String mLanguage;
	String[] mStopName;
	double[] mLatitude, mLogitude;
	boolean bKeepSnippet, bDetailMarker, bLocationIcon;
	/**
	 * Marker text size. The "fontsize" extra replaces it and must parse as an integer.
	 */
	int mFontSize = 14;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.basic_demo);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Intent it = getIntent();
		mLanguage = it.getStringExtra("Language");
		if (mLanguage == null)
			mLanguage = "Zh_tw";
		getActionBar().setTitle(it.getStringExtra("Title"));
		mStopName = it.getStringArrayExtra("StopName");
		mLatitude = it.getDoubleArrayExtra("Lagitude");
		mLogitude = it.getDoubleArrayExtra("Logitude");
		bKeepSnippet = it.getBooleanExtra("KeepSnippet", false);
		bDetailMarker = it.getBooleanExtra("DetailMarker", false);
		bLocationIcon = it.getBooleanExtra("LocationIcon", false);
		if (it.getStringExtra("fontsize") != null)
			mFontSize = Integer.parseInt(it.getStringExtra("fontsize"));

		TextView tv = (TextView) findViewById(R.id.tvMapInstruction);
		if (it.getStringExtra("ShowInstruction") != null)
			tv.setText(it.getStringExtra("ShowInstruction"));
		else
			tv.setVisibility(View.GONE);
		findViewById(R.id.adView).setVisibility(View.GONE);

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
		// Markers can only be added in onMapReady, which runs once the map has loaded and after
		// the fields above are set.
		mapFragment.getMapAsync(this);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		IconGenerator iconGenerator = new IconGenerator(this);
		iconGenerator.setTextSize(mFontSize);
		for (int i = 0; i < mStopName.length; i++) {
			MarkerOptions marker = new MarkerOptions().position(new LatLng(mLatitude[i], mLogitude[i])).title(mStopName[i]);
			if (bKeepSnippet)
				marker.snippet(mStopName[i]);
			// Style 3 marks the current-position marker and style 2 every other marker.
			iconGenerator.setStyle(i == 0 && bLocationIcon ? 3 : 2);
			// Without DetailMarker, stops keep the default pin and only the position marker gets a
			// generated icon.
			if (bDetailMarker || (i == 0 && bLocationIcon))
				marker.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(mStopName[i])));
			googleMap.addMarker(marker);
		}
		googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			public boolean onMarkerClick(Marker marker) {
				// The tapped marker is found by its exact coordinates. With LocationIcon the
				// search starts at 1, so a tap on the position marker opens nothing. If two points
				// share coordinates, the first one wins.
				for (int i = bLocationIcon ? 1 : 0; i < mStopName.length; i++) {
					if (marker.getPosition().latitude == mLatitude[i] && marker.getPosition().longitude == mLogitude[i]) {
						showOneStopActivity(i);
						break;
					}
				}
				// Returning true consumes the tap, so the map neither shows an info window nor
				// moves the camera.
				return true;
			}
		});
		if (mStopName.length > 0)
			googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mLatitude[0], mLogitude[0]), 16));
	}

	/**
	 * The stop's buses, as the arrival list opens them: point 0 is the current position.
	 */
	void showOneStopActivity(int index) {
		Intent it = new Intent(this, ShowOneStopActivity.class);
		// With LocationIcon, the first entry is the current position (point 0). Otherwise both
		// entries are the tapped stop, and the first is labelled with the translated
		// current-position text.
		int from = bLocationIcon ? 0 : index;
		it.putExtra("StopName", new String[] { bLocationIcon ? mStopName[0] : Translation.translation("目前位置"), mStopName[index] });
		it.putExtra("Lagitude", new double[] { mLatitude[from], mLatitude[index] });
		it.putExtra("Logitude", new double[] { mLogitude[from], mLogitude[index] });
		it.putExtra("Language", mLanguage);
		startActivity(it);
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
