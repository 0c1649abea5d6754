package com.calretro.busquerysystemwdc;

import java.util.ArrayList;
import java.util.TreeSet;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.prepareData.ApiHost;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.prepareData.RealtimeFeed;
import com.calretro.busquery.util.FileUtil;

/**
 * The launcher: loads the city database shipped in the assets, points the downloads at the
 * server of the settings and sets up what the screens read.
 */
public class MainActivity extends Activity {
	public static final String cityCode = "wd2";
	public static final String cityDB = "citydb/buswashington2";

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
			Config.downloadEstimateTime.scheduleDownloadArrivalInfo(cityCode, Config.rootPath + "/arrivaltime", 30);
		}

		new Thread(new Runnable() {
			public void run() {
				final String text = loadDatabase() ? getString(R.string.db_loaded, routeNames()) : getString(R.string.db_failed);
				runOnUiThread(new Runnable() {
					public void run() {
						tvStatus.setText(text);
					}
				});
			}
		}).start();
	}

	/**
	 * Copies the shipped database into the app's folder and loads it; waits until the load
	 * thread is done.
	 */
	boolean loadDatabase() {
		String dbPath = Config.rootPath + "/" + cityDB;
		if (!FileUtil.copyAssetFolder(this, cityDB, dbPath))
			return false;
		ArrayList<String> dbPathList = new ArrayList<String>();
		dbPathList.add(dbPath);
		ReadBusInfoDB.initialize(dbPathList, "En");
		while (!ReadBusInfoDB.isInitialized()) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return ReadBusInfoDB.getRouteInfo(cityCode + "10A") != null;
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
