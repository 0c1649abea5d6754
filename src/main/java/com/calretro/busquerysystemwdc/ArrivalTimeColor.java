package com.calretro.busquerysystemwdc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * Colours of the arrival times: red when the bus is near, orange soon, green later, blue for a
 * timetable time and grey for no estimate.
 */
public class ArrivalTimeColor {
	public static int getArrivalTimeBackgroundColor(int estimateTime) {
		if (estimateTime == -98)
			return Color.parseColor("#1565c0");
		if (estimateTime < 0)
			return Color.parseColor("#757575");
		if (estimateTime < 180)
			return Color.parseColor("#d32f2f");
		if (estimateTime < 600)
			return Color.parseColor("#e65100");
		return Color.parseColor("#2e7d32");
	}

	/**
	 * A white box framed in the time's colour; null when the style draws no box.
	 */
	public static Drawable getArrivalTimeBackgroundDrawable(Activity activity, int estimateTime, boolean bBox) {
		if (!bBox)
			return null;
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(Color.WHITE);
		drawable.setCornerRadius(ShowDetailInfo.toPixel(activity, 4));
		drawable.setStroke(ShowDetailInfo.toPixel(activity, 2), getArrivalTimeBackgroundColor(estimateTime));
		return drawable;
	}

	/**
	 * The bubble pointer of the bubble styles; the plain style has none.
	 */
	public static Drawable getArrivalTimePointerBackgroundDrawable(Activity activity, int estimateTime, Integer[] pointerType) {
		return null;
	}

	/**
	 * The number in the main text and its unit (digitTexts: minutes, seconds) below it; a status
	 * fills the main text alone.
	 */
	public static void showArrivalTimeTextCircle(Context context, TextView main, TextView sub, int estimateTime, String routeId, float digitSize, String[] digitTexts) {
		main.setTextSize(TypedValue.COMPLEX_UNIT_PX, digitSize);
		sub.setVisibility(View.VISIBLE);
		if (estimateTime >= 60) {
			main.setText("" + estimateTime / 60);
			sub.setText(digitTexts[0]);
		} else if (estimateTime >= 0) {
			main.setText("" + estimateTime);
			sub.setText(digitTexts[1]);
		} else {
			main.setText(ShowDetailInfo.convertEstimateTime(estimateTime, routeId));
			sub.setVisibility(View.GONE);
		}
	}
}
