package com.calretro.busquerysystemwdc;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts of the screens; the text is shown as given.
 */
public class ToastCompat {
	public static Toast makeText(Context context, CharSequence text, int duration) {
		return Toast.makeText(context, text, duration);
	}
}
