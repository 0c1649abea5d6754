package com.calretro.busquerysystemwdc;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Texts come as Chinese/English pairs; the language ("En", "Zh_tw", ...) picks one.
 */
public class Translation {
	// the app's language, for the texts the screens give in Chinese only
	public static String language = "En";
	// Chinese text -> English text, for translation(String)
	static String[][] phrases = {
		{"全部", "All"}, {"去程", "Go"}, {"返程", "Back"}, {"秒", " sec"}, {"目前位置", "Current Location"},
		{"附近站牌位置", "Nearby Stops"}, {"請點選站牌看公車資訊", "Tap a stop to see its buses"},
		{"離下次資料更新", "Next update in"}, {"經過", "Buses via"}, {"的公車", ""},
		{"附近公車到站時間", "Nearby Arrival Times"}
	};
	// the predefined favourite groups, "Chinese@English"
	static String[] favoriteStopGroups = {"上班@Work", "回家@Home"};

	public static String translation(String lang, String zh, String en) {
		if (lang != null && lang.toLowerCase().startsWith("en"))
			return en;
		return zh;
	}

	/**
	 * A Chinese text in the app's language; a text not in the list is returned as it is.
	 */
	public static String translation(String zh) {
		for (String[] phrase : phrases) {
			if (phrase[0].equals(zh))
				return translation(language, phrase[0], phrase[1]);
		}
		return zh;
	}

	public static ArrayList<String> getFavoriteStopGroups() {
		return new ArrayList<String>(Arrays.asList(favoriteStopGroups));
	}

	/**
	 * Whether the group name, Chinese or English, is one of the predefined groups.
	 */
	public static boolean isDefaultGroup(String groupName) {
		for (String group : favoriteStopGroups) {
			if (Arrays.asList(group.split("@")).contains(groupName))
				return true;
		}
		return false;
	}
}
