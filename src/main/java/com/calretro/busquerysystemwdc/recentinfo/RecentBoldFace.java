package com.calretro.busquerysystemwdc.recentinfo;

/**
 * Whether arrival times are drawn in bold.
 */
public class RecentBoldFace {
	static boolean boldFace = false;

	public static boolean getBoldFace() {
		return boldFace;
	}
}
