package com.calretro.busquerysystemwdc.recentinfo;

import java.util.HashMap;

import com.calretro.busquery.dbinfo.ReadBusInfoDB;
import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemwdc.Config;

/**
 * The user's names for routes ("routeId<TAB>alias" lines in a file under Config.rootPath).
 */
public class RecentCustomRouteAlias {
	static HashMap<String, String> routeAlias = new HashMap<String, String>();

	public static void readRouteAlias() {
		HashMap<String, String> aliases = new HashMap<String, String>();
		String[] lines = FileUtil.readLine(Config.rootPath + "/routealias");
		if (lines != null) {
			for (String line : lines) {
				String[] fields = line.split("\t");
				if (fields.length == 2)
					aliases.put(fields[0], fields[1]);
			}
		}
		routeAlias = aliases;
	}

	/**
	 * The alias of the route, else its name; null for an unknown route.
	 */
	public static String routeName(String routeId) {
		String alias = routeAlias.get(routeId);
		if (alias != null)
			return alias;
		return ReadBusInfoDB.getRouteName(routeId);
	}
}
