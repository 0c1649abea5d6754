/*
 * Builds a map-marker bitmap sized to its text. makeIcon measures a bold first part and a plain
 * second part with paints scaled by the font scale, then adds a 4 dp inner margin plus the padding
 * on each side. It fills a rounded bubble with a downward triangle pointer, outlines the bubble in
 * gray and draws both texts on one baseline. The setters only store values on the instance, so
 * they take effect on the next makeIcon call and one generator can be reused with new settings.
 */
package com.calretro.busquerysystemwdc.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

/**
 * Marker bitmaps for the maps: a rounded bubble with a pointer at the bottom, in the colour of the
 * style (2 white, 3 red, 5 green, 6 purple), holding one text or a platform letter followed by a
 * stop name.
 */
public class IconGenerator {
	Context mContext;
	/**
	 * Any style other than 3, 5 or 6, not only 2, gives the white bubble.
	 */
	int mStyle = 2;
	/**
	 * Padding is added as raw pixels, unlike the text size and the inner margin, which are scaled.
	 */
	int mPaddingLeft, mPaddingTop, mPaddingRight, mPaddingBottom;
	/**
	 * In sp: multiplied by scaledDensity, so with a scaledDensity of 2 the text is 28 px.
	 */
	int mTextSize = 14;
	/**
	 * Null picks a contrasting colour from the background.
	 */
	Integer mTextColor = null;

	public IconGenerator(Context context) {
		mContext = context;
	}

	public void setStyle(int style) {
		mStyle = style;
	}

	public void setContentPadding(int left, int top, int right, int bottom) {
		mPaddingLeft = left;
		mPaddingTop = top;
		mPaddingRight = right;
		mPaddingBottom = bottom;
	}

	public void setTextSize(int size) {
		mTextSize = size;
	}

	public void setTextColor(int color) {
		mTextColor = color;
	}

	public Bitmap makeIcon(String text) {
		return makeIcon(null, text);
	}

	/**
	 * The letter is drawn bold, then the name; either may be null.
	 */
	public Bitmap makeIcon(String letter, String name) {
		float density = mContext.getResources().getDisplayMetrics().density;
		float scaledDensity = mContext.getResources().getDisplayMetrics().scaledDensity;
		int background;
		switch (mStyle) {
		case 3:
			background = Color.parseColor("#d32f2f");
			break;
		case 5:
			background = Color.parseColor("#388e3c");
			break;
		case 6:
			background = Color.parseColor("#7b1fa2");
			break;
		default:
			background = Color.WHITE;
		}
		// Only the white background gets black text; the three coloured styles get white.
		int textColor = mTextColor != null ? mTextColor : (background == Color.WHITE ? Color.BLACK : Color.WHITE);

		Paint bold = new Paint(Paint.ANTI_ALIAS_FLAG);
		bold.setTextSize(mTextSize * scaledDensity);
		bold.setTypeface(Typeface.DEFAULT_BOLD);
		bold.setColor(textColor);
		// The copy keeps the bold paint's size and colour, so the two runs differ only in
		// typeface.
		Paint plain = new Paint(bold);
		plain.setTypeface(Typeface.DEFAULT);

		String first = letter != null ? letter : "";
		// A space is inserted only when both parts exist: letter "A" and name "Main" give "A" and
		// " Main", while a name alone has no leading space.
		String second = name != null ? (letter != null ? " " + name : name) : "";
		float inner = 4 * density;
		float pointer = 6 * density;
		float textWidth = bold.measureText(first) + plain.measureText(second);
		// The height comes from the bold metrics alone, which is enough because both paints share
		// one size.
		Paint.FontMetrics fm = bold.getFontMetrics();
		// With text 100 px wide, density 2 (inner 8) and no padding, the width is ceil(100 + 16) =
		// 116.
		int width = (int) Math.ceil(textWidth + 2 * inner + mPaddingLeft + mPaddingRight);
		int bubbleHeight = (int) Math.ceil(fm.descent - fm.ascent + 2 * inner + mPaddingTop + mPaddingBottom);
		// The pointer height is truncated: at density 1.5 it is 9 px.
		int height = bubbleHeight + (int) pointer;

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
		fill.setColor(background);
		Path path = new Path();
		path.addRoundRect(new RectF(0, 0, width, bubbleHeight), inner, inner, Path.Direction.CW);
		// The triangle starts one pixel above the bubble's bottom edge, so it overlaps the
		// rectangle and the two shapes join. With width 116 and pointer 12, its base runs from x
		// 46 to 70.
		path.moveTo(width / 2f - pointer, bubbleHeight - 1);
		path.lineTo(width / 2f, height);
		path.lineTo(width / 2f + pointer, bubbleHeight - 1);
		path.close();
		canvas.drawPath(path, fill);
		Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
		outline.setStyle(Paint.Style.STROKE);
		outline.setColor(Color.GRAY);
		// The outline goes round the bubble only, not the pointer. It is drawn after the fill and
		// inset by one pixel so that the stroke stays inside the bitmap.
		canvas.drawRoundRect(new RectF(0, 0, width - 1, bubbleHeight - 1), inner, inner, outline);

		float x = inner + mPaddingLeft;
		// Ascent is negative, so the top of the text sits at inner + paddingTop.
		float y = inner + mPaddingTop - fm.ascent;
		canvas.drawText(first, x, y, bold);
		// The second part starts where the first ends; an empty first part gives an offset of 0.
		canvas.drawText(second, x + bold.measureText(first), y, plain);
		return bitmap;
	}
}
