package com.calretro.busquerysystemwdc.recentinfo;

import java.io.File;

import com.calretro.busquery.util.FileUtil;
import com.calretro.busquerysystemwdc.Config;

/**
 * Small settings in numbered slots (hints seen, sort modes, the chosen font ...), one file per
 * slot under Config.rootPath.
 */
public class RecentFilterNearStopHint {
	static String settingFile(int slot) {
		return Config.rootPath + "/recentmode" + slot;
	}

	/**
	 * The slot's value; null when it was never written.
	 */
	public static String readRecentMode(int slot) {
		String[] lines = FileUtil.readLine(settingFile(slot));
		if (lines == null || lines.length == 0)
			return null;
		return lines[0];
	}

	public static void writeRecentMode(String mode, int slot) {
		FileUtil.writeFile(settingFile(slot), mode);
	}

	public static void deleteSettingFile(int slot) {
		new File(settingFile(slot)).delete();
	}
}
