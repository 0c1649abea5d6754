package com.calretro.busquerysystemwdc.recentinfo;

import java.util.ArrayList;

/**
 * Stand-in for the favourite trains (TRA/THSR): the train timetables are a subsystem that is not
 * part of this app, so no train favourite is ever saved and the lists stay empty.
 */
public class FavoriteTrain {
	/**
	 * "from@to@type" of a key "TRA|from@to@type".
	 */
	public static String encodeTrainFavoriteString(String type, String key) {
		return key.substring(key.indexOf('|') + 1);
	}

	public static ArrayList<String> getFavoriteStopList(String language, String type) {
		return new ArrayList<String>();
	}

	public static void remove(String key, String language) {
		FavoriteStop.remove(key);
	}
}
