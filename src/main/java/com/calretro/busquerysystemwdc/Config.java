package com.calretro.busquerysystemwdc;

import java.util.ArrayList;
import java.util.HashMap;

import android.content.Context;
import android.graphics.Color;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.prepareData.DownloadEstimateTime;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.maps.GoogleMap;

/**
 * What the screens read: the active cities (cityId.get(0) is the current one), the shared
 * estimate downloader and the app's data folder. MainActivity sets them at the start.
 */
public class Config {
	public static ArrayList<String> cityId = new ArrayList<String>();
	public static DownloadEstimateTime downloadEstimateTime;
	public static String rootPath;

	// seconds between two reloads of an arrival list
	public static int RefreshTime = 30;
	// the app-wide ad switch; the banner itself is a stand-in that loads nothing
	public static boolean SHOWADS = true;
	public static String mSerialNo = "";
	// hint picture per hint name ("favoritesort", "arrivalalarm", ...); null while none is configured
	public static HashMap<String, String> notificationHintPicture = null;
	// "0" turns the second next bus off in every list
	public static String showNextBus = "1";
	public static boolean forceShowGoBackCircleArrivalBus = false;
	public static boolean forceShowGoBackCircleArrivalBusFilled = false;
	public static boolean forceShowGoBackCircleArrivalBusBoldFace = false;
	public static String forceShowGoBackCircleArrivalBusColor = null;
	public static int forceShowGoBackCircleArrivalBusCircleWidth = 0;
	public static boolean bShowGoBackCircleArrivalTime = false;
	public static boolean bShowHKArrivalTime = true;
	public static boolean bShowLocationId = true;
	// the stop map and the one-stop screen
	public static boolean limittedAds = false;
	// city -> one-stop map mode ("2" hides the map) where none is saved
	public static HashMap<String, String> defaultShowOneStopMode = new HashMap<String, String>();
	// cities whose one-stop screen shows the platform tabs
	public static ArrayList<String> showOneStopTabSet = new ArrayList<String>();
	public static boolean bShowNearStopDivider = true;
	public static boolean bShowGoBackCircleNearStop = false;
	// cities whose stop map moves to the city centre when nothing is near
	public static ArrayList<String> locateToNearestLocationCity = new ArrayList<String>();
	public static boolean enableWalkPathPlanMap = true;
	static String routeCode = null;

	public static int getTitleColor(Context context) {
		return Color.parseColor("#2a6fb0");
	}

	public static boolean getDownloadComplete() {
		return downloadEstimateTime.getDownloadStatus();
	}

	public static boolean getDownloadComplete(ArrayList stopInfoList) {
		return downloadEstimateTime.getDownloadStatus(stopInfoList);
	}

	public static String getNotificationHintPicture(String key) {
		return notificationHintPicture.get(key);
	}

	/**
	 * Ads on a page (2 arrival list, 8 stop map, 16 one stop) follow the app-wide switch.
	 */
	public static boolean isShowADS(int page) {
		return SHOWADS;
	}

	public static AdRequest getAdquest() {
		return new AdRequest.Builder().build();
	}

	public static void setRouteCode(String code) {
		routeCode = code;
	}

	public static String getRouteCode() {
		return routeCode;
	}

	/**
	 * Map styles come with the server settings; none is configured, so maps keep their look.
	 */
	public static void setGMapStyleTry(GoogleMap map, String styleName) {
	}

	/**
	 * The nearby buttons of the stop map: 0 shops and sights, 1 street view.
	 */
	public static boolean bEnableNearbyAttraction(int type) {
		return true;
	}

	/**
	 * Route numbers are drawn on a coloured badge where the route's company has a colour.
	 */
	public static boolean bShowRouteColor(String routeId) {
		return !ReadBusInfoDB.getCompanyRouteColor(routeId).isEmpty();
	}
}
