package com.calretro.busquerysystemwdc;

import java.util.TreeSet;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.prepareData.ApiHost;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.RealtimeFeed;
import com.calretro.busquery.util.Util;
import com.calretro.busquerysystemwdc.recentinfo.FavoriteStop;

/**
 * The launcher: loads the city database shipped in the assets, points the downloads at the
 * server of the settings and sets up what the screens read.
 */
public class MainActivity extends Activity {
	public static final String cityCode = "wd2";
	public static final String cityDB = "citydb/buswashington2";
	public static final String language = "En";

	private TextView tvStatus;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		tvStatus = (TextView) findViewById(R.id.tvStatus);

		// The server of the settings (res/values/settings.xml, or "server" in the "settings"
		// preferences) serves the app's own requests and the realtime feed of the city.
		String server = getSharedPreferences("settings", MODE_PRIVATE).getString("server", getString(R.string.server_url));
		ApiHost.setServer(server);
		RealtimeFeed.overrideFeedUrls(cityCode + "@@@2@" + ApiHost.urlScheme(1) + "api.wmata.com/gtfs/bus-gtfsrt-tripupdates.pb@GET@@-4@@@2@"
				+ ApiHost.urlScheme(1) + "api.wmata.com/gtfs/bus-gtfsrt-vehiclepositions.pb@GET@@null");

		Config.rootPath = getFilesDir().getPath();
		Config.cityId.clear();
		Config.cityId.add(cityCode);
		if (Config.downloadEstimateTime == null) {
			Config.downloadEstimateTime = new DownloadEstimateTime();
			Config.downloadEstimateTime.scheduleDownloadArrivalInfo(cityCode, Config.rootPath + "/arrivaltime", Config.RefreshTime);
		}

		Translation.language = language;
		FontFace.init(this, language);
		findViewById(R.id.btnMainNearbyArrival).setOnClickListener(clickNearbyArrival);
		findViewById(R.id.btnMainFavoriteStop).setOnClickListener(clickFavoriteStop);
		findViewById(R.id.btnMainStopMap).setOnClickListener(clickStopMap);

		new Thread(new Runnable() {
			public void run() {
				final String text = ShowDetailInfo.loadDatabase(MainActivity.this, language) ? getString(R.string.db_loaded, routeNames()) : getString(R.string.db_failed);
				runOnUiThread(new Runnable() {
					public void run() {
						tvStatus.setText(text);
					}
				});
			}
		}).start();
	}

	/**
	 * The position: the last known one, else the stop nearest to the centre of the city.
	 */
	double[] position() {
		double lat = 0, lon = 0;
		Location location = null;
		try {
			location = ((LocationManager) getSystemService(LOCATION_SERVICE)).getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
		}
		if (location != null) {
			lat = location.getLatitude();
			lon = location.getLongitude();
		} else {
			try {
				String[] center = Util.getCityCenter(cityCode).split(",");
				String[] nearest = Util.getNearestStopLocation(cityCode, Double.parseDouble(center[0]), Double.parseDouble(center[1])).split(",");
				lat = Double.parseDouble(nearest[0]);
				lon = Double.parseDouble(nearest[1]);
			} catch (Exception e) {
			}
		}
		return new double[] {lat, lon};
	}

	/**
	 * The arrival times at the stops near the position.
	 */
	View.OnClickListener clickNearbyArrival = new View.OnClickListener() {
		public void onClick(View v) {
			double[] position = position();
			double lat = position[0], lon = position[1];
			Intent intent = new Intent(MainActivity.this, ArrivalTimeActivity.class);
			intent.putExtra("StopInfoList", Util.getTransferStopInfo(lat, lon, Util.NearestThreshold, false));
			intent.putExtra("Lagitude", lat);
			intent.putExtra("Logitude", lon);
			intent.putExtra("Query", "附近公車到站時間");
			intent.putExtra("Language", language);
			startActivity(intent);
		}
	};

	/**
	 * The stop map around the position.
	 */
	View.OnClickListener clickStopMap = new View.OnClickListener() {
		public void onClick(View v) {
			double[] position = position();
			Intent intent = new Intent(MainActivity.this, MainNearStopActivity.class);
			intent.putExtra("lagitude", position[0]);
			intent.putExtra("logitude", position[1]);
			intent.putExtra("Language", language);
			startActivity(intent);
		}
	};

	View.OnClickListener clickFavoriteStop = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent(MainActivity.this, ArrivalTimeActivity.class);
			intent.putExtra("Query", "FAVORITESTOPONLY");
			intent.putExtra("Language", language);
			startActivity(intent);
		}
	};

	/**
	 * Whether the city's lists are opened only with something to show. This start screen opens the
	 * favourites with a button of its own, so every city shows an empty list with its intro.
	 */
	public static boolean bHideFavoriteStopTabCity(String cityId) {
		return false;
	}

	/**
	 * Hides the favourite tab "All" when the setting turns it off (and leaves it for the first
	 * group); tabTRA and tabTHSR (-1: none) stay as they are.
	 */
	public static void showHideTabWidget(TabHost tabHost, String language, int tabTRA, int tabTHSR) {
		TabWidget tabWidget = tabHost.getTabWidget();
		tabWidget.getChildTabViewAt(0).setVisibility(FavoriteStop.bShowAllFavoriteStops ? View.VISIBLE : View.GONE);
		if (!FavoriteStop.bShowAllFavoriteStops && tabHost.getCurrentTab() == 0 && tabWidget.getTabCount() > 1)
			tabHost.setCurrentTab(1);
	}

	private String routeNames() {
		StringBuilder names = new StringBuilder();
		for (Object routeId : new TreeSet(ReadBusInfoDB.routeInfoMap.keySet())) {
			RouteInfo info = ReadBusInfoDB.getRouteInfo((String) routeId);
			names.append("\n").append(info.name).append(": ").append(info.departure).append(" - ").append(info.destination);
		}
		return names.toString();
	}
}
