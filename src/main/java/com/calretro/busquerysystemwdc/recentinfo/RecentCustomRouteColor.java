package com.calretro.busquerysystemwdc.recentinfo;

import java.util.HashMap;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemwdc.Config;

/**
 * The user's colours for route badges ("routeId<TAB>#rrggbb" lines in a file under
 * Config.rootPath); they win over the company colours.
 */
public class RecentCustomRouteColor {
	public static HashMap<String, String> routeColor = new HashMap<String, String>();

	public static void readRouteColor() {
		HashMap<String, String> colors = new HashMap<String, String>();
		String[] lines = FileUtil.readLine(Config.rootPath + "/routecolor");
		if (lines != null) {
			for (String line : lines) {
				String[] fields = line.split("\t");
				if (fields.length == 2)
					colors.put(fields[0], fields[1]);
			}
		}
		routeColor = colors;
	}
}
