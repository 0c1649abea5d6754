package com.calretro.busquerysystemwdc;

import android.content.Context;

/**
 * The source types of the MOTC cities and their events. The loaded databases need none, so the
 * data counts as ready from the start.
 */
public class ShowEventAndMotcSourceType {
	public static boolean bInitialized = true;

	public static String getPackageName(Context context) {
		return context.getPackageName();
	}
}
