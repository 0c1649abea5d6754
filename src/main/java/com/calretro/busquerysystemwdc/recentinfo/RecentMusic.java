package com.calretro.busquerysystemwdc.recentinfo;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemwdc.Config;

/**
 * The sound file chosen for each ring type of the arrival alarm, one file per ring type under
 * Config.rootPath.
 */
public class RecentMusic {

	public static void writeRecentLanguage(String path, int ringType) {
		FileUtil.writeFile(Config.rootPath + "/recentmusic" + ringType, path);
	}

	/**
	 * The chosen file, or null when none has been chosen.
	 */
	public static String readRecentLanguage(int ringType) {
		return FileUtil.read(Config.rootPath + "/recentmusic" + ringType, "UTF-8");
	}
}
