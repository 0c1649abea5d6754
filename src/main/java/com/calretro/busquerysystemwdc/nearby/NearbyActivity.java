/*
 * Shows places around a point passed in the intent. onCreate reads the point, language, title,
 * radius and map flag, then either searches one category at once or loads the category page, whose
 * choice calls showNearbyName. The search runs off the UI thread, and showNearbyInfo then fills
 * the instruction line, the list and the markers. The map and the results may arrive in either
 * order: onMapReady draws whatever mNearbyList holds, and showNearbyInfo redraws only once mMap is
 * set. List rows and marker snippets both index mNearbyList, which showNearbyDetail reads.
 */
package com.calretro.busquerysystemwdc.nearby;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONObject;

import com.calretro.busquery.googleplace.NearbyInfo;
import com.calretro.busquery.googleplace.NearbyQueryInfo;
import com.calretro.busquery.googleplace.NearbySearch;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquery.util.GPSDistance;
import com.calretro.busquerysystemwdc.Config;
import com.calretro.busquerysystemwdc.R;
import com.calretro.busquerysystemwdc.Translation;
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
 * Nearby places: without a query, the categories of NearbyTypes (the page of AdaptorNearbyFoamTree);
 * for a category, its places within the radius, nearest first, in a list and, with ShowOnMap "1",
 * on the map. A place opens NearbyDetailFullScreenActivity.
 */
public class NearbyActivity extends FragmentActivity implements OnMapReadyCallback {
	// the cities with public bike stations
	public static HashSet<String> supportedBikeCity = new HashSet<String>(Arrays.asList("tpe", "ntp", "tao", "tch", "hsc"));

	// search radius in metres
	public int radius = 2000;

	/**
	 * The search centre, from the extras "lagitude" and "logitude", 0 when they are missing.
	 */
	double lat, log;
	String mLanguage;
	String mTitle;
	/**
	 * Null until a result is shown; it is passed on as "querytype".
	 */
	String mType;
	boolean bShowOnMap;
	/**
	 * Stays null when ShowOnMap is not "1", because getMapAsync is then never called.
	 */
	GoogleMap mMap;
	ListView lv, lvInstruction;
	/**
	 * Starts empty, so a map that is ready before any search shows only the centre marker. Each
	 * result replaces the list rather than adding to it.
	 */
	ArrayList<NearbyInfo> mNearbyList = new ArrayList<NearbyInfo>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby);
		getActionBar().setBackgroundDrawable(new ColorDrawable(Config.getTitleColor(this)));
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();
		lat = intent.getDoubleExtra("lagitude", 0);
		log = intent.getDoubleExtra("logitude", 0);
		mLanguage = intent.getStringExtra("Language");
		if (mLanguage == null)
			mLanguage = "Zh_tw";
		mTitle = intent.getStringExtra("Title");
		// The extra overrides the 2000 m default.
		radius = intent.getIntExtra("RADIUS", radius);
		// Calling equals on the literal makes a missing extra read as false.
		bShowOnMap = "1".equals(intent.getStringExtra("ShowOnMap"));
		getActionBar().setTitle(mTitle != null ? mTitle + Translation.translation(mLanguage, " 附近", " Nearby")
				: Translation.translation(mLanguage, "附近商店資訊", "Nearby Attractions"));

		lvInstruction = (ListView) findViewById(R.id.lvNearbyInstruction);
		lv = (ListView) findViewById(R.id.lvNearby);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showNearbyDetail(position);
			}
		});
		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapNearby);
		if (bShowOnMap)
			mapFragment.getMapAsync(this);
		else
			mapFragment.getView().setVisibility(View.GONE);

		// With a query, the category page is never loaded and the instruction line is filled only
		// after the search.
		String query = intent.getStringExtra("query");
		if (query != null) {
			showNearbyName(query);
		} else {
			lvInstruction.setAdapter(new AdaptorNearbyInstruction(this, "", "", mLanguage));
			lv.setAdapter(new AdaptorNearbyFoamTree(this, this, this, typesHtml(), mLanguage, lat, log));
		}
	}

	/**
	 * The category page of the assets with the labels of NearbyTypes in it (the English type names
	 * for "En").
	 */
	String typesHtml() {
		String[] lines = null;
		try {
			lines = FileUtil.readLine(getAssets().open("nearby/foamtree.html"));
		} catch (Exception e) {
		}
		StringBuilder labels = new StringBuilder();
		for (int i = 0; i < NearbyTypes.AllTypeName.length; i++) {
			// Both arrays are read at the same position, so AllType must be at least as long as
			// AllTypeName. In English, a type such as "a_b|c" shows as "a b / c".
			String label = mLanguage.equals("En") ? NearbyTypes.AllType[i].replace("|", " / ").replace("_", " ") : NearbyTypes.AllTypeName[i];
			labels.append(i > 0 ? "," : "").append(JSONObject.quote(label));
		}
		return String.join("\n", lines).replace("/*TYPES*/", labels.toString());
	}

	/**
	 * Looks up the places of the category with this display name (or type) and shows them. Called
	 * from the page's bridge thread too: the lookup runs in its own thread and the result is shown
	 * on the UI thread.
	 */
	public void showNearbyName(final String query) {
		// Text that is not a known display name is used as the type itself.
		final String type = NearbyTypes.getType(query) != null ? NearbyTypes.getType(query) : query;
		new Thread(new Runnable() {
			public void run() {
				final NearbyQueryInfo info = NearbySearch.search(type, lat, log, radius);
				runOnUiThread(new Runnable() {
					public void run() {
						showNearbyInfo(query, type, info);
					}
				});
			}
		}).start();
	}

	void showNearbyInfo(String query, String type, NearbyQueryInfo info) {
		mType = type;
		// A failed search gives an empty list, so the rows and the place markers are cleared as
		// well.
		mNearbyList = info != null ? info.nearbyInfoList : new ArrayList<NearbyInfo>();
		// English shows the type's name; other languages show the query as given.
		String name = mLanguage.equals("En") ? type.replace("|", " / ").replace("_", " ") : query;
		String msg;
		// Three messages: no data, nothing found, or a count. With 5 places of type "cafe" at 2000
		// m in English, it reads "5 cafe within 2000 m".
		if (info == null)
			msg = Translation.translation(mLanguage, "無法取得附近資訊", "Nearby information is not available.");
		else if (mNearbyList.isEmpty())
			msg = Translation.translation(mLanguage, "附近 " + radius + " 公尺內找不到" + name, "No " + name + " within " + radius + " m.");
		else
			msg = Translation.translation(mLanguage, "附近 " + radius + " 公尺內的" + name + ": " + mNearbyList.size(),
					mNearbyList.size() + " " + name + " within " + radius + " m");
		lvInstruction.setAdapter(new AdaptorNearbyInstruction(this, msg, "", mLanguage));

		ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
		for (NearbyInfo place : mNearbyList) {
			HashMap<String, Object> row = new HashMap<String, Object>();
			// Every row gets the category's icon; -1 from getTypeIcon falls back to the system
			// location icon.
			row.put("icon", NearbyTypes.getTypeIcon(type) != -1 ? NearbyTypes.getTypeIcon(type) : android.R.drawable.ic_menu_mylocation);
			row.put("name", place.name);
			// The distance from the search centre is rounded to whole metres.
			row.put("detail", place.address + "  " + Math.round(GPSDistance.GetDistance(lat, log, place.lat, place.lng)) + " m");
			rows.add(row);
		}
		lv.setAdapter(new SimpleAdapter(this, rows, R.layout.adaptor_nearby_place, new String[] { "icon", "name", "detail" },
				new int[] { R.id.ivNearbyPlaceIcon, R.id.tvNearbyPlaceName, R.id.tvNearbyPlaceDetail }));
		// The map may not be ready yet; onMapReady draws the places later.
		if (mMap != null)
			showPlacesOnMap();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		mMap = googleMap;
		mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			public boolean onMarkerClick(Marker marker) {
				// The centre marker has no snippet, so tapping it does nothing. Returning true
				// consumes every tap, so the map's default click behaviour does not occur.
				if (marker.getSnippet() != null)
					showNearbyDetail(Integer.parseInt(marker.getSnippet()));
				return true;
			}
		});
		showPlacesOnMap();
	}

	/**
	 * The search centre and the places (the snippet of a place's marker is its position in the list).
	 */
	void showPlacesOnMap() {
		// Clears the previous result's markers, including the centre, which is then added again.
		mMap.clear();
		IconGenerator iconGenerator = new IconGenerator(this);
		iconGenerator.setStyle(3);
		mMap.addMarker(new MarkerOptions().position(new LatLng(lat, log))
				.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.makeIcon(mTitle != null ? mTitle : Translation.translation(mLanguage, "目前位置", "Current Location")))));
		// -1 when no category has been searched or the type has no icon, so places keep the
		// default marker.
		int icon = mType != null ? NearbyTypes.getTypeIcon(mType) : -1;
		for (int i = 0; i < mNearbyList.size(); i++) {
			MarkerOptions marker = new MarkerOptions().position(new LatLng(mNearbyList.get(i).lat, mNearbyList.get(i).lng))
					.title(mNearbyList.get(i).name).snippet("" + i);
			if (icon != -1)
				marker.icon(BitmapDescriptorFactory.fromBitmap(BitmapFactory.decodeResource(getResources(), icon)));
			mMap.addMarker(marker);
		}
		// Zoom 15 centred on the search point; the camera is not fitted to the places.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, log), 15));
	}

	/**
	 * The walking path from the search centre to the place, on NearbyDetailFullScreenActivity.
	 */
	void showNearbyDetail(int position) {
		// The position is an index into mNearbyList, whether it comes from a list row or from a
		// marker snippet.
		NearbyInfo place = mNearbyList.get(position);
		Intent intent = new Intent(this, NearbyDetailFullScreenActivity.class);
		intent.putExtra("Title", place.name);
		// The start is named as on the centre marker: the title, else "current location".
		intent.putExtra("query", mTitle != null ? mTitle : Translation.translation(mLanguage, "目前位置", "Current Location"));
		intent.putExtra("lagitude", lat);
		intent.putExtra("logitude", log);
		intent.putExtra("placelagitude", place.lat);
		intent.putExtra("placelogitude", place.lng);
		intent.putExtra("address", place.name + "\n" + place.address);
		intent.putExtra("querytype", mType);
		intent.putExtra("Language", mLanguage);
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The Up button, enabled in onCreate, just closes this screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
