/*
 * Drives a horizontal carousel of map regions for the current mode and area. The constructor loads
 * map art and starts on the last unlocked region, swipe moves the selection one step, draw lays
 * each map out relative to scrollOffset, and confirm enters the chosen region. Lock state comes
 * from GameState.levelLocks, where 0 means enterable and 1 draws an overlay on the map.
 */
package com.gs.zidan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public final class LevelSelector {
	public boolean pressed;
	public boolean leftPressed;
	public boolean rightPressed;
	/**
	 * Index of the highlighted region, 0 to 5. It also indexes itemScales, host.mapBitmaps and the
	 * current level-lock row.
	 */
	int selected;
	public boolean swiped;

	public LevelSelector() {
		this.selected = 0;
		this.itemSpacing = 310;
		this.itemScales = new float[][] { { 1f, 0f }, { 0.4f, 300f },
				{ 0.4f, 600f }, { 0.4f, 900f }, { 0.4f, 1200f },
				{ 0.4f, 1400f } };
		this.paint = new Paint();
		this.paint.setAntiAlias(true);
		this.paint.setTextSize(40f);
		this.paint.setTypeface(Typeface.MONOSPACE);
		// Only map slots 3 to 5 are loaded here, from the current area's map ids. Slots below 3 of
		// host.mapBitmaps are read by draw but not touched here.
		int index = 3;
		while (index < 6) {
			GraphicsUtil.host.mapBitmaps[index] = GraphicsUtil
					.loadJpeg("map/"
							+ GameState.mapIds[GameState.currentArea][index]
							+ ".jpg");
			++index;
		}

		// Slot 5 gets beixuan.png composited over its freshly loaded map, so this must come after
		// the loading loop.
		GraphicsUtil.host.mapBitmaps[5] = GraphicsUtil.composite(
				GraphicsUtil.host.mapBitmaps[5],
				GraphicsUtil.loadBitmap("map/beixuan.png"));
		this.icons = new Bitmap[4];
		this.icons[0] = GraphicsUtil.loadBitmap("menu/ui15.png");
		this.icons[1] = GraphicsUtil.loadBitmap("menu/ui16.png");
		this.icons[2] = GraphicsUtil.loadBitmap("menu/ui17.png");
		this.icons[3] = GraphicsUtil.loadBitmap("UI/uug.png");
		// Every item is reset to scale 0.4, which overwrites the 1f given to item 0 above. Only
		// the selected item is raised to 1 at the end.
		index = 0;
		int count = this.itemScales.length;
		while (index < count) {
			this.itemScales[index][0] = 0.4f;
			++index;
		}

		// There is no break, so selected ends on the last region whose flag is 0. For example,
		// flags {0,0,1,1,1,1} give 1. If no flag is 0, selected stays 0.
		count = 0;
		index = GameState.levelLocks[GameState.currentMode][GameState.currentArea].length;
		while (count < index) {
			if (GameState.levelLocks[GameState.currentMode][GameState.currentArea][count] == 0) {
				this.selected = count;
			}

			++count;
		}

		// Scrolls so the selected map sits at the home x of 445. For example, selected 2 gives
		// scrollOffset 620.
		this.scrollOffset = this.selected * this.itemSpacing;
		this.itemScales[this.selected][0] = 1f;
	}

	public final void confirm() {
		// Only regions flagged 0 can be entered. Region 0 opens screen 6 directly, while the
		// others need billedFlag and otherwise request an unlock.
		if (GameState.levelLocks[GameState.currentMode][GameState.currentArea][this.selected] == 0) {
			// This is set before the unlock check, so a region that ends in checkActivation still
			// leaves currentSection changed.
			GameState.currentSection = this.selected;
			// 第一关以外的关卡需要先解锁
			if (this.selected != 0) {
				if (!GraphicsUtil.host.billedFlag) {
					GraphicsUtil.host.checkActivation();
				} else {
					if (GraphicsUtil.host.tutorial != null) {
						GraphicsUtil.host.tutorial.onAction(2);
					}
					GraphicsUtil.host.changeScreen(6);
				}
			} else {
				if (GraphicsUtil.host.tutorial != null) {
					GraphicsUtil.host.tutorial.onAction(2);
				}
				GraphicsUtil.host.changeScreen(6);
			}
		}
	}

	public final void draw(Canvas c) {
		int i = 0;
		while (i < GraphicsUtil.host.mapBitmaps.length) {
			// Scaled height, used to centre each map vertically under y 120. A map 300 high at
			// scale 0.4 gives mapH 120, and (329-120)/2+120 = 224.
			int mapH = (int) (GraphicsUtil.host.mapBitmaps[i].getHeight() * this.itemScales[i][0]);
			// Item i is placed at 445 + 310*i - scrollOffset. With scrollOffset 620, item 2 lands
			// at 445 and item 3 at 755.
			GraphicsUtil.drawTransformed(c, GraphicsUtil.host.mapBitmaps[i],
					(this.itemSpacing * i) + 240 + 205 - this.scrollOffset,
					((329 - mapH) / 2) + 120, 192, 60, this.itemScales[i][0],
					this.itemScales[i][0], 0);
			// The selected item gets icons[1] and the others get icons[2]. Both are shifted 4 left
			// and 2 up and scaled like the map.
			if ((this.selected != i)) {
				GraphicsUtil.drawTransformed(c, this.icons[2],
						this.itemSpacing * i + 240 + 205 - this.scrollOffset - 4,
						(329 - mapH) / 2 + 120 - 2, 192, 60,
						this.itemScales[i][0], this.itemScales[i][0], 0);
			} else {
				GraphicsUtil.drawTransformed(c, this.icons[1],
						this.itemSpacing * i + 240 + 205 - this.scrollOffset - 4,
						(329 - mapH) / 2 + 120 - 2, 192, 60,
						this.itemScales[i][0], this.itemScales[i][0], 0);
			}
			// Flag 1 adds icons[0], placed 18 pixels above the map top.
			if (GameState.levelLocks[GameState.currentMode][GameState.currentArea][i] == 1) {
				GraphicsUtil.drawTransformed(c, this.icons[0],
						this.itemSpacing * i + 240 + 205 - this.scrollOffset - 5,
						(329 - mapH) / 2 + 120 - 18, 192, 60,
						this.itemScales[i][0], this.itemScales[i][0], 0);
			}
			++i;
		}

		// The name is centred in a 182-wide box at x 336, counted at 40 pixels per character. A
		// 4-character name starts at 336 + (182-160)/2 = 347.
		GraphicsUtil.drawImage(c, this.icons[3], 336, 408);
		GraphicsUtil.drawOutlinedTextPaint(c,
				GameState.locationNames[GameState.currentArea][this.selected],
				(182 - GameState.locationNames[GameState.currentArea][this.selected]
						.length() * 40) / 2 + 336,
				421, 5372415, 5372415, this.paint);
	}

	/**
	 * With next true, selected moves right up to 5; otherwise it moves left down to 0. The pressed
	 * flag for that direction latches, so a repeat in the same direction does nothing until the
	 * opposite direction is swiped or the flag is cleared. scrollOffset and itemScales are not
	 * changed here.
	 */
	public final void swipe(boolean next) {
		this.swiped = true;
		if (next) {
			this.leftPressed = false;
			if (!(this.rightPressed)) {
				this.rightPressed = true;
				if (this.selected < 5) {
					++this.selected;
				}
			}
		} else {
			this.rightPressed = false;
			if (!(this.leftPressed)) {
				this.leftPressed = true;
				if (this.selected > 0) {
					--this.selected;
				}
			}
		}
	}

	/**
	 * Used by draw as follows: 0 is the lock overlay, 1 the selected frame, 2 the normal frame and
	 * 3 the name plate.
	 */
	Bitmap[] icons;
	public int scrollOffset;
	/**
	 * Column 0 holds each item's drawing scale, which is 0.4 or 1 after construction.
	 */
	float[][] itemScales;
	public int itemSpacing;
	Paint paint;
}
