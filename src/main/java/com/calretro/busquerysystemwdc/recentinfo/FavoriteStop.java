package com.calretro.busquerysystemwdc.recentinfo;

import android.os.Environment;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemwdc.Config;
import com.calretro.busquerysystemwdc.R;
import com.calretro.busquerysystemwdc.Translation;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The favourite stops and routes in groups, their custom order and the group settings, kept as
 * one JSON text in a file under Config.rootPath:
 * {"folders":[{"folder":..,"chinese":..,"english":..,"icon":..,"stops":{key:value,..}},..],
 *  "order":{key:n,..},"useAll":..,"iconLeft":..,"defaultGroup":..}
 * A key is "stopId:routeId" (value: the stop location id), "ROUTENAME:routeId" (value
 * "name:goBack") or "STOPNAME:stopName:language" (value "stopLocationId@@lat@@lon@@subtitle").
 * Without the file, the store holds the predefined groups, empty.
 */
public class FavoriteStop {
	public static boolean bShowAllFavoriteStops = true;
	public static boolean bShowIconOnLeft = true;
	public static boolean bShowDefaultGroup = true;
	// the group icons; a group keeps the position of its icon here
	public static int[] iconPool = {R.drawable.groupicon0, R.drawable.groupicon1, R.drawable.groupicon2, R.drawable.groupicon3};

	public static class FavoriteStopFolderInfo {
		String folder;
		String chinese;
		String english;
		Integer icon;

		public FavoriteStopFolderInfo(String folder, String chinese, String english, Integer icon) {
			this.folder = folder;
			this.chinese = chinese;
			this.english = english;
			this.icon = icon;
		}

		public String getFolder() {
			return folder;
		}

		public String getChinese() {
			return chinese;
		}

		public String getEnglish() {
			return english;
		}

		// drawable id, null for none
		public Integer getIcon() {
			return icon;
		}
	}

	static String favoriteFile() {
		return Config.rootPath + "/favoritestop";
	}

	/**
	 * The store as saved; also sets the three group settings from it.
	 */
	static JSONObject read() {
		JSONObject store;
		try {
			store = new JSONObject(FileUtil.read(favoriteFile(), "UTF-8"));
		} catch (Exception e) {
			store = new JSONObject();
			try {
				JSONArray folders = new JSONArray();
				for (String group : Translation.getFavoriteStopGroups()) {
					String[] names = group.split("@");
					folders.put(new JSONObject().put("folder", names[0]).put("chinese", names[0]).put("english", names[1]).put("stops", new JSONObject()));
				}
				store.put("folders", folders);
			} catch (Exception ex) {
			}
		}
		bShowAllFavoriteStops = store.optBoolean("useAll", true);
		bShowIconOnLeft = store.optBoolean("iconLeft", true);
		bShowDefaultGroup = store.optBoolean("defaultGroup", true);
		return store;
	}

	static void write(JSONObject store) {
		FileUtil.writeFile(favoriteFile(), store.toString());
	}

	static JSONArray folders(JSONObject store) throws Exception {
		if (!store.has("folders"))
			store.put("folders", new JSONArray());
		return store.getJSONArray("folders");
	}

	/**
	 * The group of that key, else the group shown under that name, so that a new group can't take
	 * a shown name.
	 */
	static JSONObject findFolder(JSONObject store, String folder) throws Exception {
		JSONArray folders = folders(store);
		JSONObject shown = null;
		for (int i = 0; i < folders.length(); i++) {
			JSONObject info = folders.getJSONObject(i);
			if (info.getString("folder").equals(folder))
				return info;
			if (shown == null && (info.getString("chinese").equals(folder) || info.getString("english").equals(folder)))
				shown = info;
		}
		return shown;
	}

	static void putAll(HashMap<String, String> map, JSONObject stops) {
		for (Iterator<String> keys = stops.keys(); keys.hasNext();) {
			String key = keys.next();
			map.put(key, stops.isNull(key) ? null : stops.optString(key));
		}
	}

	/**
	 * Every favourite of every group, key -> value.
	 */
	public static HashMap<String, String> readFavoriteStop() {
		HashMap<String, String> favorites = new HashMap<String, String>();
		try {
			JSONArray folders = folders(read());
			for (int i = 0; i < folders.length(); i++)
				putAll(favorites, folders.getJSONObject(i).getJSONObject("stops"));
		} catch (Exception e) {
		}
		return favorites;
	}

	public static HashMap<String, String> readFavoriteStop(String folder) {
		HashMap<String, String> favorites = new HashMap<String, String>();
		try {
			JSONObject folderInfo = findFolder(read(), folder);
			if (folderInfo != null)
				putAll(favorites, folderInfo.getJSONObject("stops"));
		} catch (Exception e) {
		}
		return favorites;
	}

	/**
	 * The groups in their order; the predefined ones only while bShowDefaultGroup is on.
	 */
	public static ArrayList<FavoriteStopFolderInfo> getFolder() {
		ArrayList<FavoriteStopFolderInfo> list = new ArrayList<FavoriteStopFolderInfo>();
		try {
			JSONArray folders = folders(read());
			for (int i = 0; i < folders.length(); i++) {
				JSONObject folder = folders.getJSONObject(i);
				if (!bShowDefaultGroup && Translation.isDefaultGroup(folder.getString("chinese")))
					continue;
				Integer icon = null;
				int iconIndex = folder.optInt("icon", -1);
				if (iconIndex >= 0 && iconIndex < iconPool.length)
					icon = iconPool[iconIndex];
				list.add(new FavoriteStopFolderInfo(folder.getString("folder"), folder.getString("chinese"), folder.getString("english"), icon));
			}
		} catch (Exception e) {
		}
		return list;
	}

	public static void addNewFolder(String folder) {
		try {
			JSONObject store = read();
			if (findFolder(store, folder) == null) {
				folders(store).put(new JSONObject().put("folder", folder).put("chinese", folder).put("english", folder).put("stops", new JSONObject()));
				write(store);
			}
		} catch (Exception e) {
		}
	}

	public static void deleteFolder(String folder) {
		try {
			JSONObject store = read();
			JSONArray folders = folders(store);
			for (int i = 0; i < folders.length(); i++) {
				if (folders.getJSONObject(i).getString("folder").equals(folder)) {
					folders.remove(i);
					break;
				}
			}
			write(store);
		} catch (Exception e) {
		}
	}

	/**
	 * Swaps the group with the one before (direction 0) or after (1) it.
	 */
	public static void moveFolder(String folder, int direction) {
		try {
			JSONObject store = read();
			JSONArray folders = folders(store);
			for (int i = 0; i < folders.length(); i++) {
				int j = direction == 0 ? i - 1 : i + 1;
				if (folders.getJSONObject(i).getString("folder").equals(folder) && j >= 0 && j < folders.length()) {
					JSONObject other = folders.getJSONObject(j);
					folders.put(j, folders.getJSONObject(i));
					folders.put(i, other);
					break;
				}
			}
			write(store);
		} catch (Exception e) {
		}
	}

	/**
	 * Adds the favourite to the group (made if missing); a new favourite goes last in the custom
	 * order.
	 */
	public static void add(String folder, String key, String value) {
		try {
			JSONObject store = read();
			JSONObject folderInfo = findFolder(store, folder);
			if (folderInfo == null) {
				addNewFolder(folder);
				store = read();
				folderInfo = findFolder(store, folder);
			}
			folderInfo.getJSONObject("stops").put(key, value);
			JSONObject order = store.optJSONObject("order");
			if (order == null)
				store.put("order", order = new JSONObject());
			if (!order.has(key))
				order.put(key, maxOrder(order) + 1);
			write(store);
		} catch (Exception e) {
		}
	}

	static int maxOrder(JSONObject order) throws Exception {
		int max = 0;
		for (Iterator<String> keys = order.keys(); keys.hasNext();)
			max = Math.max(max, order.getInt(keys.next()));
		return max;
	}

	/**
	 * Removes the favourite from every group.
	 */
	public static void remove(String key) {
		try {
			JSONObject store = read();
			JSONArray folders = folders(store);
			for (int i = 0; i < folders.length(); i++)
				folders.getJSONObject(i).getJSONObject("stops").remove(key);
			write(store);
		} catch (Exception e) {
		}
	}

	public static void remove(String folder, String key) {
		try {
			JSONObject store = read();
			JSONObject folderInfo = findFolder(store, folder);
			if (folderInfo != null)
				folderInfo.getJSONObject("stops").remove(key);
			write(store);
		} catch (Exception e) {
		}
	}

	public static void setFavoriteStopAlias(String folder, String alias) {
		try {
			JSONObject store = read();
			findFolder(store, folder).put("chinese", alias).put("english", alias);
			write(store);
		} catch (Exception e) {
		}
	}

	/**
	 * iconIndex: the position in iconPool.
	 */
	public static void setFavoriteStopIcon(String folder, String iconIndex) {
		try {
			JSONObject store = read();
			findFolder(store, folder).put("icon", Integer.parseInt(iconIndex));
			write(store);
		} catch (Exception e) {
		}
	}

	static void writeSetting(String name, boolean value) {
		try {
			JSONObject store = read();
			store.put(name, value);
			write(store);
		} catch (Exception e) {
		}
	}

	public static void writeUseAllGroup(boolean useAll) {
		writeSetting("useAll", useAll);
		bShowAllFavoriteStops = useAll;
	}

	public static void writeIconPosition(boolean iconLeft) {
		writeSetting("iconLeft", iconLeft);
		bShowIconOnLeft = iconLeft;
	}

	public static void writeDefaultGroup(boolean defaultGroup) {
		writeSetting("defaultGroup", defaultGroup);
		bShowDefaultGroup = defaultGroup;
	}

	/**
	 * Favourite key -> place in the custom order, for every favourite (one without a place gets
	 * the next one), and "MaxOrder" -> the last place.
	 */
	public static HashMap<String, Integer> readFavoriteStopOrder() {
		HashMap<String, Integer> orderMap = new HashMap<String, Integer>();
		try {
			JSONObject order = read().optJSONObject("order");
			if (order == null)
				order = new JSONObject();
			int max = maxOrder(order);
			for (Iterator<String> keys = order.keys(); keys.hasNext();) {
				String key = keys.next();
				orderMap.put(key, order.getInt(key));
			}
			for (String key : readFavoriteStop().keySet()) {
				if (!orderMap.containsKey(key))
					orderMap.put(key, ++max);
			}
			orderMap.put("MaxOrder", max);
		} catch (Exception e) {
		}
		return orderMap;
	}

	public static void writeFavoriteStopOrder(HashMap<String, Integer> orderMap) {
		try {
			JSONObject store = read();
			store.put("order", new JSONObject(orderMap));
			write(store);
		} catch (Exception e) {
		}
	}

	public static String favoriteStopAsString() {
		return read().toString();
	}

	/**
	 * Replaces the favourites with a text made by favoriteStopAsString; text that is not one
	 * changes nothing.
	 */
	public static void stringToFavoriteStop(String text) {
		try {
			write(new JSONObject(text));
			read();
		} catch (Exception e) {
		}
	}

	/**
	 * The export folder of the city, relative to the external storage.
	 */
	public static String getExportDirectory(String cityId) {
		return "/BusQuery/" + cityId + "/";
	}

	static File exportFile(String name) {
		return new File(new File(Environment.getExternalStorageDirectory(), getExportDirectory(Config.cityId.get(0))), name);
	}

	public static void exportFavoriteStop(String name) {
		File file = exportFile(name);
		file.getParentFile().mkdirs();
		FileUtil.writeFile(file.getPath(), favoriteStopAsString());
	}

	public static void importFavoriteStop(String name) {
		String text = FileUtil.read(exportFile(name).getPath(), "UTF-8");
		if (text != null)
			stringToFavoriteStop(text);
	}

	/**
	 * The names of the exported files, as groups (folder, Chinese and English name = file name).
	 */
	public static ArrayList<FavoriteStopFolderInfo> getExportFiles() {
		ArrayList<FavoriteStopFolderInfo> list = new ArrayList<FavoriteStopFolderInfo>();
		String[] names = exportFile("").list();
		if (names != null) {
			for (String name : names)
				list.add(new FavoriteStopFolderInfo(name, name, name, null));
		}
		return list;
	}

	public static void deleteExportFile(String name) {
		exportFile(name).delete();
	}
}
