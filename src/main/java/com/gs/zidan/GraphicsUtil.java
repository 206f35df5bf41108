package com.gs.zidan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.widget.Toast;

import java.io.InputStream;
import java.util.Random;

/**
 * Static drawing, bitmap, math and asset loading helpers.
 */
public final class GraphicsUtil {

	/** The random number generator. */
	static Random random=new Random();		
	
	/** The game host. */
	public static GameView host;

	/** Current color. */
	public static int color;
	
	public static float twoPi = 6.2831855F; //360 degrees
	public static float halfPi = 1.5707964F; //90 degrees

	/**
	 * Instantiates a new graphics util.
	 * 
	 * @param view
	 *            the view
	 */
	public GraphicsUtil(GameView view) {
		// Sets the static host used by showToast and the asset loaders, so one instance must be
		// built before they are called.
		host = view;
	}

	/** The unset color value. */
	public static int unset = -1;

	/** The matrix. */
	public static Matrix matrix = new Matrix();

	/**
	 * Converts degrees to radians.
	 * 
	 * @param deg
	 *            the deg
	 * @return the float
	 */
	public static final float degToRad(final float deg) {
		// pi / 180; 180 degrees gives about 3.1415927.
		return 0.017453292F * deg;
	}

	/**
	 * Converts radians to degrees.
	 * 
	 * @param rad
	 *            the rad
	 * @return the float
	 */
	public static final float radToDeg(final float rad) {
		return 57.295776F * rad;
	}

	/**
	 * Random range.
	 * 
	 * @param min
	 *            the min
	 * @param max
	 *            the max
	 * @return the int
	 */
	public static int randomRange(int min, int max) {
		// The unsigned shift clears the sign bit, so the remainder is never negative. The result
		// lies in min..max inclusive; min 3 and max 5 give 3, 4 or 5. max must be at least min,
		// and max == min - 1 divides by zero.
		return (((random.nextInt() >>> 1) % (max - min + 1)) + min);
	}

	/**
	 * Darken.
	 * 
	 * @param bmp
	 *            the bmp
	 * @return the bitmap
	 */
	public static Bitmap darken(Bitmap bmp) {
		int width, height;
		width = bmp.getWidth();
		height = bmp.getHeight();

		int original[] = getPixels(bmp);

		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				int pixel = original[i * width + j];

				// The arithmetic shift sign-extends alphas of 128 and above, but shifting back
				// left by 24 below restores the same top byte.
				int alpha = (pixel & 0xff000000) >> 24;
				// Each colour channel keeps a tenth of its value, truncated; 200 becomes 20. Alpha
				// is kept as it is.
				int red = (int) (((pixel & 0x00ff0000) >> 16) * .1);
				int green = (int) (((pixel & 0x0000ff00) >> 8) * .1);
				int blue = (int) ((pixel & 0x000000ff) * .1);
				original[i * width + j] = blue | ((alpha << 24) | (red << 16) | (green << 8));
			}
		}

		return createBitmap(original, width, height);
	}

	/**
	 * Composite.
	 * 
	 * @param bg
	 *            the bg
	 * @param fg
	 *            the fg
	 * @return the bitmap
	 */
	public static Bitmap composite(Bitmap bg, Bitmap fg) {
		Bitmap buffer = Bitmap.createBitmap(bg.getWidth(), bg.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas();
		canvas.setBitmap(buffer);
		canvas.drawBitmap(buffer, 0, 0, GameView.textPaint);

		GraphicsUtil.drawImage(canvas, bg, 0, 0);
		// The output has bg's size, so any part of fg past that is cut off.
		GraphicsUtil.drawImage(canvas, fg, 120, 50);

		return buffer;
	}

	/**
	 * Creates the a bitmap from a pixel array.
	 * 
	 * @param colors
	 *            the colors
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 * @return the bitmap
	 */
	private static Bitmap createBitmap(final int[] colors, final int width, final int height) {
		return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Obtain paint.
	 * 
	 * @param style
	 *            the style
	 * @return the paint
	 */
	private static Paint obtainPaint(final int style) {
		// This hands back the shared GameView.textPaint rather than a new paint. Its style and
		// anti-alias change for every later user; style 1 strokes, anything else fills.
		Paint paint = GameView.textPaint;
		paint.setAntiAlias(true);
		paint.setStyle(style == 1 ? Paint.Style.STROKE : Paint.Style.FILL);
		return paint;
	}

	/**
	 * Sets the default color for subsequent draw calls.
	 */
	public static void resetColor() {
		// Opaque white; the alpha byte is always forced to 0xff.
		color = 0xffffff;
		GameView.textPaint.setColor(0xff000000 | color);
	}

	/**
	 * Draw segment.
	 * 
	 * @param canvas
	 *            the canvas
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 * @param w
	 *            the w
	 * @param h
	 *            the h
	 */
	public static void drawSegment(final Canvas canvas, final int x, final int y, final int w, final int h) {
		// The OR is negative if either side is negative, and zero only when both are zero.
		if ((w | h) < 0) {
			return;
		}
		if ((w | h) == 0) {
			fillRect(canvas, x, y, 1, 1);
		} else if (w == 0) {
			drawLine(canvas, x, y, x, y + h);
		} else if (h == 0) {
			drawLine(canvas, x, y, x + w, y);
		} else {
			// The half-pixel offset centres the one-pixel stroke on the pixel grid, so edges cover
			// whole pixels.
			canvas.drawRect(x + 0.5f, y + 0.5f, x + w + 0.5f, y + h + 0.5f, obtainPaint(1));
		}
	}

	/**
	 * Draw bar.
	 * 
	 * @param canvas
	 *            the canvas
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 * @param textPaint
	 *            the text paint
	 */
	public static void drawBar(final Canvas canvas, final int x, final int y, final Paint textPaint) {
		canvas.drawRect(x, y, x + 19, y + 4, textPaint);
	}

	/**
	 * Draw sprite.
	 * 
	 * @param canvas
	 *            the canvas
	 * @param image
	 *            the image
	 * @param srcX
	 *            the src x
	 * @param srcY
	 *            the src y
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 * @param dstX
	 *            the dst x
	 * @param dstY
	 *            the dst y
	 * @param textPaint
	 *            the text paint
	 */
	public static void drawSprite(final Canvas canvas, final Bitmap image, final float srcX, final float srcY, final int width,
			final int height, final float dstX, final float dstY, final Paint textPaint) {
		drawSpriteFlipped(canvas, image, srcX, srcY, width, height, 0, dstX, dstY, textPaint);
	}

	/**
	 * Draw sprite default.
	 * 
	 * @param canvas
	 *            the canvas
	 * @param image
	 *            the image
	 * @param srcX
	 *            the src x
	 * @param srcY
	 *            the src y
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 * @param transform
	 *            the transform
	 * @param dstX
	 *            the dst x
	 * @param dstY
	 *            the dst y
	 */
	public static void drawSpriteDefault(final Canvas canvas, final Bitmap image, final float srcX, final float srcY, final int width,
			final int height, final int transform, final float dstX, final float dstY) {
		drawSpriteFlipped(canvas, image, srcX, srcY, width, height, transform, dstX, dstY, GameView.textPaint);
	}

	/**
	 * Draw sprite flipped.
	 * 
	 * @param canvas
	 *            the canvas
	 * @param image
	 *            the image
	 * @param srcX
	 *            the src x
	 * @param srcY
	 *            the src y
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 * @param transform
	 *            the transform
	 * @param dstX
	 *            the dst x
	 * @param dstY
	 *            the dst y
	 * @param textPaint
	 *            the text paint
	 */
	private static void drawSpriteFlipped(final Canvas canvas, final Bitmap image, final float srcX, final float srcY,
			final int width, final int height, final int transform, final float dstX, final float dstY, final Paint textPaint) {
		if (image == null) {
			return;
		}
		int clipWidth = width;
		int clipHeight = height;
		float cx = srcX + width / 2;
		float cy = srcY + height / 2;

		// The shared static matrix and the canvas clip are changed for each call. The restore
		// below undoes the clip, but calls must not overlap across threads because of the matrix.
		canvas.save();
		matrix.reset();

		// Codes 0-7 pick mirror and rotation about the centre of the source cell. Codes 4-7 turn
		// the sprite a quarter turn, so the on-screen footprint is height by width and the clip
		// sides are swapped.
		switch (transform) {
		// no flip
		case 0:
			break;
		// mirror + rotate 180
		case 1:
			matrix.postScale(-1, 1, cx, cy);
			matrix.postRotate(180, cx, cy);
			break;
		// mirror
		case 2:
			matrix.postScale(-1, 1, cx, cy);
			break;
		// rotate 180
		case 3:
			matrix.setRotate(180, cx, cy);
			break;
		// mirror + rotate 270
		case 4:
			matrix.postScale(-1, 1, cx, cy);
			matrix.postRotate(270, cx, cy);
			int swap = clipWidth;
			clipWidth = clipHeight;
			clipHeight = swap;
			break;
		// rotate 90
		case 5:
			matrix.setRotate(90, cx, cy);
			swap = clipWidth;
			clipWidth = clipHeight;
			clipHeight = swap;
			break;
		// rotate 270
		case 6:
			matrix.setRotate(270, cx, cy);
			swap = clipWidth;
			clipWidth = clipHeight;
			clipHeight = swap;
			break;
		// mirror + rotate 90
		case 7:
			matrix.postScale(-1, 1, cx, cy);
			matrix.postRotate(90, cx, cy);
			swap = clipWidth;
			clipWidth = clipHeight;
			clipHeight = swap;
			break;
		}

		canvas.clipRect(dstX, dstY, clipWidth + dstX, clipHeight + dstY);
		// Moves the centre of the source cell to the centre of the clip rect, so the cell fills
		// the clip and the clip hides the rest of the sheet. For example, srcX 32, width 16 and
		// dstX 100 give cx 40 and a shift of 100 + 8 - 40 = 68, so source column 32 lands at x
		// 100.
		matrix.postTranslate(dstX + clipWidth / 2 - cx, dstY + clipHeight / 2 - cy);

		canvas.drawBitmap(image, matrix, textPaint);

		canvas.restore();
	}

	/**
	 * Draw image.
	 * 
	 * @param canvas
	 *            the canvas
	 * @param image
	 *            the image
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 */
	public static void drawImage(final Canvas canvas, final Bitmap image, final int x, final int y) {
		if (image == null) {
			return;
		}
		canvas.drawBitmap(image, x, y, null);
	}

	/**
	 * Draw scaled.
	 * 
	 * @param canvas
	 *            the canvas
	 * @param image
	 *            the image
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 * @param scalef
	 *            the scalef
	 */
	public static void drawScaled(final Canvas canvas, final Bitmap image, int x, int y, float scalef) {
		if (image == null) {
			return;
		}
		Matrix transform = new Matrix();
		transform.reset();

		final int width = (int) (image.getWidth() * scalef);
		final int height = (int) (image.getHeight() * scalef);

		float[] pivot = rotatePoint((float) (width / 2), (float) (height / 2));
		float dx = -pivot[0];
		x = (int) (width / 2 + dx + (x - (width >>> 1)));
		y = (int) (y - (height >>> 1) - (pivot[1] - height / 2));

		transform.postRotate(0);
		transform.postScale(scalef, scalef);
		transform.postTranslate(x, y);

		// The draw filter stays on the canvas after return, so later draws on it are also
		// anti-aliased and bitmap-filtered.
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

		canvas.drawBitmap(image, transform, null);
	}

	/**
	 * Draw scaled.
	 * 
	 * @param canvas
	 *            the canvas
	 * @param image
	 *            the image
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 * @param scalef
	 *            the scalef
	 * @param filter
	 *            the filter
	 */
	public static void drawScaledPaint(final Canvas canvas, final Bitmap image, int x, int y, float scalef, Paint filter) {
		if (image == null) {
			return;
		}
		Matrix transform = new Matrix();
		transform.reset();

		final int width = (int) (image.getWidth() * scalef);
		final int height = (int) (image.getHeight() * scalef);

		float[] pivot = rotatePoint((float) (width / 2), (float) (height / 2));
		float dx = -pivot[0];
		x = (int) (width / 2 + dx + (x - (width >>> 1)));
		y = (int) (y - (height >>> 1) - (pivot[1] - height / 2));

		transform.postRotate(0);
		transform.postScale(scalef, scalef);
		transform.postTranslate(x, y);

		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

		canvas.drawBitmap(image, transform, filter);
	}

	/**
	 * Draw rotated.
	 * 
	 * @param canvas
	 *            the canvas
	 * @param image
	 *            the image
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 * @param deg
	 *            the deg
	 */
	public static void drawRotated(final Canvas canvas, final Bitmap image, int x, int y, int deg) {
		if (image == null) {
			return;
		}
		Matrix transform = new Matrix();
		transform.reset();
		transform.postRotate(deg, image.getWidth() / 2, image.getHeight() / 2);
		transform.postTranslate(x, y);

		// Rotates about the image centre, then places the unrotated image's top-left corner at (x,
		// y).
		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

		canvas.drawBitmap(image, transform, null);
	}

	/**
	 * Draw transformed.
	 * 
	 * @param canvas
	 *            the canvas
	 * @param image
	 *            the image
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 * @param pivotX
	 *            the pivot x
	 * @param pivotY
	 *            the pivot y
	 * @param sx
	 *            the sx
	 * @param sy
	 *            the sy
	 * @param rotate
	 *            the rotate
	 */
	public static void drawTransformed(final Canvas canvas, final Bitmap image, int x, int y, int pivotX, int pivotY, float sx, float sy,
			int rotate) {
		if (image == null) {
			return;
		}
		Matrix transform = new Matrix();
		transform.reset();
		// Rotation and scaling both happen about the pivot, and the translate then puts the pivot
		// at (x, y). For example, pivot (10, 20) with x 100 and y 50 shifts by (90, 30).
		transform.postRotate(rotate, pivotX, pivotY);
		transform.postScale(sx, sy, pivotX, pivotY);
		transform.postTranslate(x - pivotX, y - pivotY);

		canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

		canvas.drawBitmap(image, transform, null);
	}

	/**
	 * Draw image.
	 * 
	 * @param canvas
	 *            the canvas
	 * @param image
	 *            the image
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 * @param filter
	 *            the filter
	 */
	public static void drawImagePaint(final Canvas canvas, final Bitmap image, final int x, final int y, Paint filter) {
		if (image == null) {
			return;
		}
		canvas.drawBitmap(image, x, y, filter);
	}

	/**
	 * Draw number.
	 * 
	 * @param canvas
	 *            the canvas
	 * @param numImg
	 *            the num img
	 * @param number
	 *            the number
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 */
	public static void drawNumber(final Canvas canvas, final Bitmap numImg, final String number, final int x, final int y) {
		if (numImg == null) {
			return;
		}
		final int height = numImg.getHeight();
		final int digIncr = numImg.getWidth() / 13;
		int dig;
		for (int i = 0; i < number.length(); i++) {
			dig=number.charAt(i)=='+'?10:number.charAt(i)=='-'?11:number.charAt(i)=='$'?12:number.charAt(i) - '0';
			canvas.save();
			canvas.clipRect(i * digIncr + x, y, i * digIncr + x + digIncr, y + height);
			// The strip holds 13 equal cells: digits 0-9, then '+', '-' and '$'. The clip shows
			// cell i only, and shifting the whole strip left by dig cells puts glyph dig there.
			// For example, '7' at i 0 with cells 10 wide draws the strip at x - 70. Any other
			// character gives an index outside 0-12 and leaves its cell empty, though the cell
			// still advances.
			canvas.drawBitmap(numImg, (i - dig) * digIncr + x, y, null);
			canvas.restore();
		}
	}

	/**
	 * Draw number.
	 * 
	 * @param canvas
	 *            the canvas
	 * @param numImg
	 *            the num img
	 * @param number
	 *            the number
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 * @param filter
	 *            the filter
	 */
	public static void drawNumberPaint(final Canvas canvas, final Bitmap numImg, final String number, final int x, final int y,
			Paint filter) {
		if (numImg == null) {
			return;
		}
		final int height = numImg.getHeight();
		final int digIncr = numImg.getWidth() / 13;
		int dig;
		for (int i = 0; i < number.length(); i++) {
			dig=number.charAt(i)=='+'?10:number.charAt(i)=='-'?11:number.charAt(i)=='$'?12:number.charAt(i) - '0';
			canvas.save();
			canvas.clipRect(i * digIncr + x, y, i * digIncr + x + digIncr, y + height);
			canvas.drawBitmap(numImg, (i - dig) * digIncr + x, y, filter);
			canvas.restore();
		}
	}

	/**
	 * Draw text.
	 * 
	 * @param canvas
	 *            the canvas
	 * @param text
	 *            the text
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 */
	public static void drawText(final Canvas canvas, final String text, final int x, final int y) {
		drawTextAt(canvas, text, text.length(), x, y, GameView.textPaint);
	}

	/**
	 * Draw outlined text.
	 * 
	 * @param canvas
	 *            the canvas
	 * @param text
	 *            the text
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 * @param color
	 *            the color
	 */
	public static void drawOutlinedText(final Canvas canvas, final String text, final int x, final int y, final int color) {
		// Four one-pixel offsets in black make the outline, then the text is drawn on top.
		// textPaint is left set to color.
		GraphicsUtil.setColor(0x000000);
		GraphicsUtil.drawText(canvas, text, x - 1, y);
		GraphicsUtil.drawText(canvas, text, x + 1, y);
		GraphicsUtil.drawText(canvas, text, x, y - 1);
		GraphicsUtil.drawText(canvas, text, x, y + 1);
		GraphicsUtil.setColor(color);
		GraphicsUtil.drawText(canvas, text, x, y);
	}

	/**
	 * Draw outlined text.
	 * 
	 * @param canvas
	 *            the canvas
	 * @param text
	 *            the text
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 * @param backColor
	 *            the back color
	 * @param color
	 *            the color
	 * @param filter
	 *            the filter
	 */
	public static void drawOutlinedTextPaint(final Canvas canvas, final String text, final int x, final int y, final int backColor,
			final int color, Paint filter) {
		// Same as drawOutlinedText, but on the given paint and with a chosen outline colour. The
		// paint keeps color afterwards.
		GraphicsUtil.setPaintColor(filter, backColor);
		GraphicsUtil.drawTextLeft(canvas, text, x - 1, y, filter);
		GraphicsUtil.drawTextLeft(canvas, text, x + 1, y, filter);
		GraphicsUtil.drawTextLeft(canvas, text, x, y - 1, filter);
		GraphicsUtil.drawTextLeft(canvas, text, x, y + 1, filter);
		GraphicsUtil.setPaintColor(filter, color);
		GraphicsUtil.drawTextLeft(canvas, text, x, y, filter);
	}

	/**
	 * Draw left text.
	 * 
	 * @param canvas
	 *            the canvas
	 * @param str
	 *            the str
	 * @param alignRight
	 *            the end index of the characters to draw
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 * @param paint
	 *            the paint
	 */
	private static void drawTextAt(final Canvas canvas, final String str, int alignRight, int x, final int y, Paint paint) {

		paint.setTextAlign(Paint.Align.LEFT);
		// y is treated as the top of the text. ascent() is negative, so subtracting it moves down
		// to the baseline.
		int yPos = (int) (y - paint.ascent());

		paint.setAntiAlias(true);
		// This leaves the paint in stroke style, left aligned and anti-aliased after return, and
		// draws the text as outlines. alignRight is the exclusive end index, so characters 0 to
		// alignRight - 1 are drawn.
		paint.setStyle(Paint.Style.STROKE);

		canvas.drawText(str, 0, alignRight, x, yPos, paint);
	}

	/**
	 * Draw left text.
	 * 
	 * @param canvas
	 *            the canvas
	 * @param str
	 *            the str
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 * @param paint
	 *            the paint
	 */
	private static void drawTextLeft(final Canvas canvas, final String str, final int x, final int y, Paint paint) {
		drawTextAt(canvas, str, str.length(), x, y, paint);
	}

	/**
	 * Sets the paint color.
	 * 
	 * @param paint
	 *            the paint
	 * @param argb
	 *            the argb
	 */
	public static void setPaintColor(Paint paint, final int argb) {
		// Alpha in argb is dropped and the paint is always opaque. The shared color field is
		// updated too.
		color = argb & 0xffffff;
		paint.setColor(0xff000000 | color);
	}

	/**
	 * Prints the line to the console.
	 * 
	 * @param s
	 *            the string to print
	 */
	public static void print(final String s) {
		System.out.println(s);
	}

	/**
	 * Rotate points.
	 * 
	 * @param face
	 *            the face
	 * @param length
	 *            the length
	 * @param cx
	 *            the cx
	 * @param cy
	 *            the cy
	 * @param deg
	 *            the deg
	 */
	public static void rotatePoints(final int[] face, final int length, final int cx, final int cy, final int deg) {
		int idx;
		if ((deg == 0) || (deg == 360)) {
			return;
		}
		// face holds x, y pairs and length counts ints, not points; length 8 rotates four points.
		for (int i = 0; i < length; i += 2) {
			idx = i + 0;
			int X, Y, x, y;

			x = face[idx] - cx;
			y = face[idx + 1] - cy;

			// Fixed point with 4096 as 1.0, so >> 12 scales back down. Rotating (100, 0) by 90
			// about the origin uses cos 0 and sin 4096, giving (0, 100). Offsets from the centre
			// must stay below 524288 in magnitude, or x * 4096 overflows int.
			X = ((cos(deg) * x) >> 12) - ((sin(deg) * y) >> 12) + cx;
			Y = ((x * sin(deg)) >> 12) + ((y * cos(deg)) >> 12) + cy;

			face[idx] = X;
			face[idx + 1] = Y;
		}
	}

	/**
	 * Checks whether the second point lies within one unit of the first on both axes.
	 * 
	 * @param x1
	 *            the x of the first point
	 * @param y1
	 *            the y of the first point
	 * @param x2
	 *            the x of the second point
	 * @param y2
	 *            the y of the second point
	 * @return true, if the points are adjacent
	 */
	public static final boolean isAdjacent(final int x1, final int y1, final int x2, final int y2) {
		// Inclusive on both axes, so diagonal neighbours and the same point also count.
		return y2 + 1 >= y1 && y2 <= y1 + 1 && x2 + 1 >= x1 && x2 <= x1 + 1;
	}

	/**
	 * Contains point.
	 * 
	 * @param px
	 *            the px
	 * @param py
	 *            the py
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 * @return true, if successful
	 */
	public static boolean containsPoint(final int px, final int py, final int x, final int y, final int width, final int height) {
		// Strict comparisons: a point on the border is outside.
		return (px > x) && (px < x + width) && (py > y) && (py < y + height);
	}

	/**
	 * Checks whether two rectangles intersect.
	 * 
	 * @param x1
	 *            the x1
	 * @param y1
	 *            the y1
	 * @param w1
	 *            the w1
	 * @param h1
	 *            the h1
	 * @param x2
	 *            the x2
	 * @param y2
	 *            the y2
	 * @param w2
	 *            the w2
	 * @param h2
	 *            the h2
	 * @return true, if successful
	 */
	public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
		// Rects that only share an edge do not intersect, and a rect with zero width or height
		// never does.
		return x1 + w1 > x2 && x1 < x2 + w2 && y1 + h1 > y2 && y1 < y2 + h2;
	}

	/**
	 * Rotate point.
	 * 
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 * @return the float[]
	 */
	private static float[] rotatePoint(float x, float y) {
		float angle = 0, cx = 0, cy = 0;
		float matrix00 = (float) Math.cos(angle) / 4096;
		float matrix01 = (float) Math.sin(angle) / 4096;
		float matrix10 = -matrix01;
		float matrix11 = matrix00;
		x -= cx;
		y -= cy;
		float rot = cx + x * matrix00 + y * matrix01;
		float out = cy + x * matrix10 + y * matrix11;

		return new float[] { rot, out };
	}

	/**
	 * Create a blank bitmap.
	 * 
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 * @return the bitmap
	 */
	public static Bitmap createBlankBitmap(int width, int height) {
		return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	/**
	 * Grayscale a bitmap.
	 * 
	 * @param bmp
	 *            the bmp
	 * @return the bitmap
	 */
	public static Bitmap grayscale(Bitmap bmp) {
		int width, height;
		width = bmp.getWidth();
		height = bmp.getHeight();

		int original[] = getPixels(bmp);
		int gray;

		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				int pixel = original[i * width + j];

				int alpha = (pixel & 0xff000000) >> 24;
				int red = (pixel & 0x00ff0000) >> 16;
				int green = (pixel & 0x0000ff00) >> 8;
				int blue = pixel & 0x000000ff;
				// These are the Rec. 601 luma weights. They sum to 1, so gray stays within 0-255;
				// pure red 255 gives 76.
				gray = (int) (green * .587 + .299 * red + .114 * blue);

				original[i * width + j] = gray | ((alpha << 24) | (gray << 16) | (gray << 8));
			}
		}

		return createBitmap(original, width, height);
	}

	/* GRAPHICS UTILITY *******************************/
	/**
	 * Sets the color.
	 * 
	 * @param argb
	 *            the argb
	 */
	private static void setColor(final int argb) {
		color = argb & 0xffffff;
		GameView.textPaint.setColor(0xff000000 | color);
	}

	/**
	 * Fill rect.
	 * 
	 * @param canvas
	 *            the canvas
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 * @param width
	 *            the width
	 * @param height
	 *            the height
	 */
	public static void fillRect(final Canvas canvas, final int x, final int y, final int width, final int height) {
		canvas.drawRect(x, y, x + width, y + height, obtainPaint(0));
	}

	/**
	 * Draw number wide.
	 * 
	 * @param canvas
	 *            the canvas
	 * @param numImg
	 *            the num img
	 * @param number
	 *            the number
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 * @param filter
	 *            the filter
	 */
	public static void drawNumberWide(final Canvas canvas, final Bitmap numImg, final String number, final int x, final int y, Paint filter) {
		if (numImg == null) {
			return;
		}
		final int height = numImg.getHeight();
		// Eleven cells: digits 0-9, then '-'.
		final int digIncr = numImg.getWidth() / 11;
		int dig;
		for (int i = 0; i < number.length(); i++) {
			dig = number.charAt(i) == '-' ? 10 : number.charAt(i) - '0';
			canvas.save();
			canvas.clipRect(i * digIncr + x, y, i * digIncr + x + digIncr, y + height);
			canvas.drawBitmap(numImg, (i - dig) * digIncr + x, y, filter);
			canvas.restore();
		}
	}

	/**
	 * Show toast.
	 * 
	 * @param s
	 *            the s
	 */
	public static void showToast(String s) {
		Toast.makeText(host.gameMain, s, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Draws a line; a single point is drawn as a 1x1 filled rect.
	 * 
	 * @param canvas
	 *            the canvas
	 * @param x1
	 *            the x of the first end
	 * @param y1
	 *            the y of the first end
	 * @param x
	 *            the x of the second end
	 * @param y
	 *            the y of the second end
	 */
	private static void drawLine(Canvas canvas, int x1, int y1, int x, int y) {
		if (x1 == x && y1 == y) {
			fillRect(canvas, x1, y1, 1, 1);
			return;
		} else {
			Paint textPaint = obtainPaint(1);
			// Orders the ends so the line runs from the end with the smaller y. The half-pixel
			// offset below centres the stroke on pixel cells.
			if (y1 <= y) {
				int temp = y;
				y = y1;
				y1 = temp;
				temp = x;
				x = x1;
				x1 = temp;
			}

			canvas.drawLine(x + 0.5f, y + 0.5f, x1 + 0.5f, y1 + 0.5f, textPaint);
		}
	}

	/**
	 * Draw number tight.
	 * 
	 * @param canvas
	 *            the canvas
	 * @param numImg
	 *            the num img
	 * @param number
	 *            the number
	 * @param x
	 *            the x
	 * @param y
	 *            the y
	 * @param filter
	 *            the filter
	 */
	public static void drawNumberTight(final Canvas canvas, final Bitmap numImg, final String number, final int x, final int y, Paint filter) {
		if (numImg == null) {
			return;
		}
		final int height = numImg.getHeight();
		// Ten cells holding digits 0-9 only.
		final int digIncr = numImg.getWidth() / 10;
		int dig;
		for (int i = 0; i < number.length(); i++) {
			dig = number.charAt(i) - '0';
			canvas.save();
			canvas.clipRect(i * digIncr + x, y, i * digIncr + x + digIncr, y + height);
			canvas.drawBitmap(numImg, (i - dig) * digIncr + x, y, filter);
			canvas.restore();
		}
	}

	/* BMP AND PIXEL UTILITY **************************/
	/**
	 * Returns the pixels from a given BMP.
	 * 
	 * @param bmp
	 *            the bmp
	 * @return the pixels
	 */
	private static int[] getPixels(Bitmap bmp) {
		int width, height;
		width = bmp.getWidth();
		height = bmp.getHeight();

		int original[] = new int[width * height];
		// Row-major with stride width, so pixel (j, i) is at i * width + j.
		bmp.getPixels(original, 0, width, 0, 0, width, height);
		return original;
	}

	/**
	 * Checks whether any of the four edges given as x1, y1, x2, y2 quadruples in poly touches the rect.
	 * 
	 * @param poly
	 *            the edge coordinates
	 * @param left
	 *            the rect left
	 * @param top
	 *            the rect top
	 * @param width
	 *            the rect width
	 * @param height
	 *            the rect height
	 * @return true, if any edge hits the rect
	 */
	public static boolean anyHit(final int[] poly, final int left, final int top, final int width, final int height) {
		// poly needs at least 16 ints. Testing stops at the first edge that hits.
		return lineHitsRect(poly[0], poly[1], poly[2], poly[3], left, top, width, height)
				|| lineHitsRect(poly[4], poly[5], poly[6], poly[7], left, top, width, height)
				|| lineHitsRect(poly[8], poly[9], poly[10], poly[11], left, top, width, height)
				|| lineHitsRect(poly[12], poly[13], poly[14], poly[15], left, top, width, height);
	}

	/** Sine table for 0..90 degrees, scaled so that 4096 is 1. */
	public static final int[] sineTable = {
			0, 71, 142, 214, 285, 357, 428, 499, 570, 641, 711, 781, 851, 921, 990, 1060,
			1128, 1197, 1265, 1333, 1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985,
			2048, 2109, 2170, 2230, 2290, 2349, 2407, 2464, 2521, 2577, 2632, 2686, 2740, 2793,
			2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227, 3271, 3313, 3355, 3395, 3434,
			3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3849, 3872,
			3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095, 4096};

	/* MATH UTILITY ***********************************/
	/**
	 * Computes the integer cosine for the given angle in degrees.
	 * 
	 * @param angle
	 *            the angle
	 * @return the int
	 */
	private static int cos(final int angle) {
		// Java keeps the sign on %, so negative angles are moved into 0-359 first. cos(-30)
		// becomes angle 330 and returns sineTable[60], which is 3547, about 0.866 * 4096.
		int a = angle % 360;

		if (a < 0) {
			a = 360 + a;
		}

		if (a < 90) {
			return sineTable[90 - a];
		} else if (a < 180) {
			return -sineTable[a - 90];
		} else if (a < 270) {
			return -sineTable[270 - a];
		} else {
			return sineTable[a - 270];
		}
	}

	/**
	 * Computes the integer sine for the given angle in degrees.
	 * 
	 * @param angle
	 *            the angle
	 * @return the int
	 */
	private static int sin(final int angle) {
		// Each quadrant folds back onto the 0-90 table. sin(200) gives -sineTable[20], which is
		// -1400, about -0.342 * 4096.
		int a = angle % 360;

		if (a < 0) {
			a = 360 + a;
		}

		if (a < 90) {
			return sineTable[a];
		} else if (a < 180) {
			return sineTable[180 - a];
		} else if (a < 270) {
			return -sineTable[a - 180];
		} else {
			return -sineTable[360 - a];
		}
	}

	public static Bitmap loadBitmap(String name) {
		InputStream is = null;
		Bitmap bmp = null;
		// Any failure, including a missing asset, a decode error or host not yet set, yields null.
		// The draw helpers treat a null image as nothing to draw.
		try {
			is = host.gameMain.getAssets().open(name);
			bmp = BitmapFactory.decodeStream(is);
			is.close();
		} catch (Exception ignored) {
		}
		return bmp;
	}

	public static Bitmap loadJpeg(String name) {
		InputStream is=null;
		Bitmap bmp = null;
		try {
			is = host.gameMain.getAssets().open(name);
			Bitmap decoded = BitmapFactory.decodeStream(is);
			is.close();

			Matrix m=new Matrix();
			m.postScale(0.45f, 0.45f);
			// Crops an 854x480 area starting at (14, 16) and scales it to 0.45, about 384x216. The
			// source must be at least 868x496, or the exception is swallowed and null is returned.
			bmp=Bitmap.createBitmap(decoded, 14, 16, 854, 480, m, true);
		} catch (Exception ignored) {
		}
		return bmp;
	}
	
	private static boolean lineHitsRect(int x1, int y1, int x2, int y2, final int left, final int top, final int width, final int height) {
		// For a vertical edge this double division gives infinity or NaN rather than throwing. The
		// slope is then unused, since that case takes the y-walking branch.
		double m = (double) (y1 - y2) / (x1 - x2), c = (double) y1 - x1 * m;

		if (x1 < x2) {
			// Steps one unit along x and tests the 1x1 cell under the line at each step, ends
			// included.
			while (x1 <= x2) {
				if (intersects(x1, (int) (x1 * m + c), 1, 1, left, top, width, height)) {
					return true;
				}
				x1++;
			}
		} else {
			if (x1 > x2) {
				while (x1 >= x2) {
					if (intersects(x1, (int) (x1 * m + c), 1, 1, left, top, width, height)) {
						return true;
					}
					x1--;
				}
			} else {
				if (y1 <= y2) {
					while (y1 <= y2) {
						if (intersects(x1, y1, 1, 1, left, top, width, height)) {
							return true;
						}
						y1++;
					}
				} else {
					while (y1 >= y2) {
						if (intersects(x1, y1, 1, 1, left, top, width, height)) {
							return true;
						}
						y1--;
					}
				}
			}
		}
		return false;
	}

}
