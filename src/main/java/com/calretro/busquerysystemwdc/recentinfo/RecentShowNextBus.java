package com.calretro.busquerysystemwdc.recentinfo;

/**
 * Whether the lists show the bus after the next one.
 */
public class RecentShowNextBus {
	static boolean showNextBus = true;

	public static boolean bShowNextBus() {
		return showNextBus;
	}
}
