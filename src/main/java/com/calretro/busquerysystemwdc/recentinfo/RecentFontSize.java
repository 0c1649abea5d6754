package com.calretro.busquerysystemwdc.recentinfo;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;

import com.calretro.busquerysystemwdc.Translation;

/**
 * The text size and style of the arrival lists. An index names a style group (index / 3) and a
 * size in it (index % 3: small, medium, large). This app has the plain style only: times in a
 * coloured box, no bubble, no circle, no custom colours.
 */
public class RecentFontSize {
	static int fontIndex = 1;
	// the style index whose colours the user may set
	public static int customIndex = 0;
	// per style group, the font face the style requires (null: the user's font)
	public static Integer[] fixedFontIndex = {null};
	static float[] fontSizeSp = {15, 18, 22};

	public static int getFontIndex() {
		return fontIndex;
	}

	public static int getHkWholeRouteFontIndex() {
		return fontIndex;
	}

	public static float getFontSize(Context context, int index) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, fontSizeSp[index % 3], context.getResources().getDisplayMetrics());
	}

	public static float getCircleDigitFontSize(Context context, int index) {
		return getFontSize(context, index);
	}

	/**
	 * Time units for the circle style: minutes, seconds.
	 */
	public static String[] getArrivalTimeText(String language, int index) {
		return new String[] {Translation.translation(language, "分", "min"), Translation.translation(language, "秒", "sec")};
	}

	public static boolean isExtraStyle(int index) {
		return false;
	}

	public static boolean isBubbleType(int index) {
		return false;
	}

	public static boolean isMiddleType(int index) {
		return false;
	}

	public static Integer[] getTrianglePointerType(int index) {
		return null;
	}

	public static boolean getShowSeqCircle(int group) {
		return false;
	}

	public static boolean getShowSeqCircleFilled(int group) {
		return false;
	}

	/**
	 * Whether the time gets its coloured box.
	 */
	public static boolean getBackgroundDrawableNearestArrivalAndNearestStop(int group) {
		return true;
	}

	// The colours below are set by a style; null keeps the default colour.
	public static Integer getStopNameColor(int index) {
		return null;
	}

	public static Integer getStopNameBackgroundColor(int index) {
		return null;
	}

	public static Integer getArrivalTimeColorNearestArrivalAndNearestStop(int index, int estimateTime) {
		return null;
	}

	public static Float getTimeDigitFontSize(Context context, int index) {
		return null;
	}

	/**
	 * Applies the user's colours of the custom style; the plain style has none.
	 */
	public static void applyCustomColor(Activity activity, int index) {
	}

	public static void applyCustomColorRuntime(Activity activity, int index, int type) {
	}
}
