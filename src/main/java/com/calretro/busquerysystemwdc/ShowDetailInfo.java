package com.calretro.busquerysystemwdc;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.dbinfo.RouteInfo;
import com.calretro.busquery.dbinfo.StopInfo;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemwdc.nearby.NearbyActivity;
import com.calretro.busquerysystemwdc.nearby.NearbyStreetViewActivity;
import com.calretro.busquerysystemwdc.nearby.NearbyTypes;
import com.calretro.busquerysystemwdc.recentinfo.RecentCustomRouteColor;
import com.google.android.gms.ads.AdView;

/**
 * Helpers the screens share: the database load, texts of routes and times, sizes.
 */
public class ShowDetailInfo {
	// intercity routes kept in one list
	static final int MAX_INTERCITY_ROUTE = 20;

	/**
	 * Loads the shipped database unless it is loaded or being loaded.
	 */
	public static void checkDBStatusAndLoad(Activity activity, Context context, String language) {
		if (!ReadBusInfoDB.isInitialized() && !ReadBusInfoDB.mIsReadingDB)
			loadDatabase(context, language);
	}

	/**
	 * Copies the shipped database into the app's folder and loads it; waits until the load
	 * thread is done.
	 */
	static boolean loadDatabase(Context context, String language) {
		String dbPath = Config.rootPath + "/" + MainActivity.cityDB;
		if (!FileUtil.copyAssetFolder(context, MainActivity.cityDB, dbPath))
			return false;
		ArrayList<String> dbPathList = new ArrayList<String>();
		dbPathList.add(dbPath);
		ReadBusInfoDB.initialize(dbPathList, language);
		while (!ReadBusInfoDB.isInitialized()) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return !ReadBusInfoDB.routeInfoMap.isEmpty();
	}

	/**
	 * Keeps every stop of a city route and the first MAX_INTERCITY_ROUTE of intercity routes;
	 * null stays null.
	 */
	public static ArrayList<StopInfo> filteroutMaxIntercityRoute(ArrayList<StopInfo> stopInfoList) {
		if (stopInfoList == null)
			return null;
		ArrayList<StopInfo> list = new ArrayList<StopInfo>();
		int intercity = 0;
		for (StopInfo stopInfo : stopInfoList) {
			if (DownloadEstimateTime.isInterCity(stopInfo.routeId) && ++intercity > MAX_INTERCITY_ROUTE)
				continue;
			list.add(stopInfo);
		}
		return list;
	}

	/**
	 * Whether the list already holds the stop of the same route.
	 */
	public static boolean checkExistStopInfo(ArrayList<StopInfo> stopInfoList, StopInfo stopInfo) {
		for (StopInfo s : stopInfoList) {
			if (s.routeId.equals(stopInfo.routeId) && s.stopId.equals(stopInfo.stopId))
				return true;
		}
		return false;
	}

	/**
	 * Seconds from curHHMM ("HH:MM") to the "HH:MM" that text starts with, the next day when it
	 * has passed; a sort key next to the estimates, which are seconds too.
	 */
	public static int diffHHMM(String curHHMM, String text) {
		try {
			int now = Integer.parseInt(curHHMM.substring(0, 2)) * 60 + Integer.parseInt(curHHMM.substring(3, 5));
			int time = Integer.parseInt(text.substring(0, 2)) * 60 + Integer.parseInt(text.substring(3, 5));
			int minutes = time - now;
			if (minutes < 0)
				minutes += 24 * 60;
			return minutes * 60;
		} catch (Exception e) {
			return 99999;
		}
	}

	public static int toPixel(Context context, int dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * Gives the banner the height of a standard ad (50 dp).
	 */
	public static void adjustLayoutHeightForAds(Activity activity, Context context, AdView adView) {
		ViewGroup.LayoutParams params = adView.getLayoutParams();
		params.height = toPixel(context, 50);
		adView.setLayoutParams(params);
	}

	public static void showWebView(WebView webView, String url) {
		webView.loadUrl(url);
	}

	/**
	 * The stop's time to show: for a stop with no live estimate (-98) the scheduled "HH:MM" its
	 * platform holds, else convertEstimateTime of its estimate.
	 */
	public static String convertEstimateTime(StopInfo stopInfo) {
		if (stopInfo.estimateTime == -98 && !stopInfo.platform.isEmpty())
			return stopInfo.platform.split("@@")[0];
		return convertEstimateTime(stopInfo.estimateTime, stopInfo.routeId);
	}

	/**
	 * The time to show for an estimate: seconds or minutes to go, or the status of a negative
	 * estimate (-1 not departed, -2 not stopping, -3 last bus gone, -4 no service today).
	 */
	public static String convertEstimateTime(int estimateTime, String routeId) {
		String language = Translation.language;
		if (estimateTime >= 60)
			return estimateTime / 60 + Translation.translation(language, " 分", " min");
		if (estimateTime >= 0)
			return estimateTime + Translation.translation(language, " 秒", " sec");
		if (estimateTime == -1)
			return Translation.translation(language, "未發車", "No Bus");
		if (estimateTime == -2)
			return Translation.translation(language, "不停靠", "No Stop");
		if (estimateTime == -3)
			return Translation.translation(language, "末班駛離", "Last Bus Left");
		if (estimateTime == -4)
			return Translation.translation(language, "今日未營運", "No Service");
		return "--";
	}

	/**
	 * Colours the route badge with the user's colour of the route, else its company's; true when
	 * it got one.
	 */
	public static boolean formatRouteColor(TextView textView, String routeId) {
		try {
			String color = RecentCustomRouteColor.routeColor.get(routeId);
			String textColor = "#ffffff";
			if (color == null) {
				// the company colours come without the '#'
				color = ReadBusInfoDB.getCompanyRouteColor(routeId);
				textColor = "#" + ReadBusInfoDB.getCompanyRouteTextColor(routeId);
				if (!color.isEmpty())
					color = "#" + color;
			}
			if (color.isEmpty())
				return false;
			textView.setBackgroundColor(Color.parseColor(color));
			textView.setTextColor(Color.parseColor(textColor));
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	public static String getRouteDestination(StopInfo stopInfo) {
		return getRouteDestinationFinal(stopInfo);
	}

	public static String getRouteDestinationFinal(StopInfo stopInfo) {
		return getRouteDestinationFinal(stopInfo.routeId, stopInfo.goBack, true);
	}

	public static String getRouteDestinationFinal(StopInfo stopInfo, boolean bPrefix) {
		return getRouteDestinationFinal(stopInfo.routeId, stopInfo.goBack, bPrefix);
	}

	/**
	 * The last stop of the route in the direction (goBack "1": back to the departure), with "往 " /
	 * "To " in front when bPrefix; "" for an unknown route.
	 */
	public static String getRouteDestinationFinal(String routeId, String goBack, boolean bPrefix) {
		RouteInfo routeInfo = ReadBusInfoDB.getRouteInfo(routeId);
		if (routeInfo == null)
			return "";
		String destination = "1".equals(goBack) ? routeInfo.departure : routeInfo.destination;
		if (bPrefix)
			return Translation.translation(Translation.language, "往 ", "To ") + destination;
		return destination;
	}

	/**
	 * "lat,lng" of the first place the platform geocoder finds for the address; null if none.
	 */
	public static String getLocationFromAddress(Context context, String address) {
		try {
			List<Address> addresses = new Geocoder(context).getFromLocationName(address, 1);
			if (addresses != null && addresses.size() > 0)
				return addresses.get(0).getLatitude() + "," + addresses.get(0).getLongitude();
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * The public bike stations near the position (the nearby places of that type).
	 */
	public static void showNearbyBikeInfo(Context context, String language, String name, double lat, double log) {
		Intent intent = new Intent(context, NearbyActivity.class);
		intent.putExtra("lagitude", lat);
		intent.putExtra("logitude", log);
		intent.putExtra("Title", name);
		intent.putExtra("Language", language);
		intent.putExtra("query", NearbyTypes.AllTypeName[NearbyTypes.bikeIndex]);
		context.startActivity(intent);
	}

	public static void showGoogleStreetView(Context context, String language, double lat, double log) {
		Intent intent = new Intent(context, NearbyStreetViewActivity.class);
		intent.putExtra("lagitude", lat);
		intent.putExtra("logitude", log);
		intent.putExtra("Title", "");
		intent.putExtra("Language", language);
		context.startActivity(intent);
	}

	/**
	 * The maps site's street view page at the position (through the hosts setting, like every
	 * outside address).
	 */
	public static void showStreetViewOnWebView(WebView webView, double lat, double log) {
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(com.calretro.busquery.prepareData.ApiHost.urlScheme(1) + "www.google.com/maps/@?api=1&map_action=pano&viewpoint=" + lat + "," + log);
	}

	/**
	 * The message without its leading clock time and line breaks.
	 */
	public static String removebrArrivalTime(String html) {
		return html.replaceFirst("^\\s*\\d{1,2}:\\d{2}(:\\d{2})?", "").replace("<br>", " ").trim();
	}
}
