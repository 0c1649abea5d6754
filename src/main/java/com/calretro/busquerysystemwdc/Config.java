package com.calretro.busquerysystemwdc;

import java.util.ArrayList;

import com.calretro.busquery.prepareData.DownloadEstimateTime;

/**
 * What the screens read: the active cities (cityId.get(0) is the current one), the shared
 * estimate downloader and the app's data folder. MainActivity sets them at the start.
 */
public class Config {
	public static ArrayList<String> cityId = new ArrayList<String>();
	public static DownloadEstimateTime downloadEstimateTime;
	public static String rootPath;
}
