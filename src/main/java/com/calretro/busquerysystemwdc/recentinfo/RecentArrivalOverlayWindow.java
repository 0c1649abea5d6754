package com.calretro.busquerysystemwdc.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemwdc.Config;

/**
 * Whether the arrival alarm also shows a window over other apps ("1") or not, kept in a file under
 * Config.rootPath.
 */
public class RecentArrivalOverlayWindow {

	public static boolean readRecentLanguage() {
		return "1".equals(FileUtil.read(Config.rootPath + "/recentarrivaloverlaywindow", "UTF-8"));
	}

	public static void writeRecentLanguage(boolean bOverlay) {
		FileUtil.writeFile(Config.rootPath + "/recentarrivaloverlaywindow", bOverlay ? "1" : "0");
	}
}
