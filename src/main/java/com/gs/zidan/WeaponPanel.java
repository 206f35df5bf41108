/*
 * Draws and drives a six-slot selection grid for the current section, which LevelSelector.confirm
 * sets. Slot state is read from GameState.unlockFlags[mode][area][section]: -1 marks a locked
 * slot, 0 an open one, and values above 0 an open slot shown with markers. The constructor
 * preselects the first slot whose flag is 0. draw renders the grid with reward badges from
 * GameState.rewards. confirm stores the slot as currentRank and switches to screen 7.
 */
package com.gs.zidan;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public final class WeaponPanel {
    GameView gameView;
    Bitmap[] images;
    /**
     * Index into slotRects, taken from currentSection at construction. It chooses which label cut
     * is drawn at 487,22.
     */
    public int layoutIndex;
    public int selectedIndex;
    public int animTimer;
    /**
     * Marker count for each positive slot state: state 1 shows 4 markers and state 4 shows 1.
     */
    public int[] counts;
    Bitmap[] badgeImages;
    int[][] slotRects;

    public WeaponPanel(GameView gameView) {
        // Seven source rectangles in images[3], each as {x, y, width, height}, selected by
        // layoutIndex.
        this.slotRects = new int[][] {{346, 422, 13, 25}, {360, 422, 22, 25}, {383, 422, 20, 25}, {404, 422, 23, 25}, {428, 422, 21, 25}, {476, 423, 22, 25}, {455, 423, 20, 25}};
        this.selectedIndex = 0;
        this.counts = new int[] {4, 3, 2, 1};
        this.gameView = gameView;
        this.layoutIndex = GameState.currentSection;
        this.badgeImages = new Bitmap[3];
        int i = 0;
        while(i < this.badgeImages.length) {
            this.badgeImages[i] = GraphicsUtil.loadBitmap("UI/ut" + i + ".png");
            ++i;
        }

        // 默认选中第一个已解锁的位置
        i = 0;
        // Unlike LevelSelector, this stops at the first slot whose flag is 0. If there is none,
        // slot 0 stays selected.
        int slotCount = GameState.unlockFlags[GameState.currentMode][GameState.currentArea][GameState.currentSection].length;
        while(i < slotCount) {
            if(GameState.unlockFlags[GameState.currentMode][GameState.currentArea][GameState.currentSection][i] == 0) {
                this.selectedIndex = i;
                break;
            }

            ++i;
        }

        this.images = new Bitmap[5];
        this.images[0] = GraphicsUtil.loadBitmap("menu/ui12.png");
        this.images[1] = GraphicsUtil.loadBitmap("menu/uu.png");
        this.images[2] = GraphicsUtil.loadBitmap("menu/ui13.png");
        this.images[3] = GraphicsUtil.loadBitmap("menu/ui18.png");
        this.images[4] = GraphicsUtil.loadBitmap("UI/ui6.png");
    }

	public final void confirm() {
		// Locked slots (-1) ignore confirm, and any other flag value is accepted.
		if (GameState.unlockFlags[GameState.currentMode][GameState.currentArea][GameState.currentSection][this.selectedIndex] == -1) {
			return;
		} else {
			GameState.currentRank = this.selectedIndex;
			if (this.gameView.tutorial != null) {
				this.gameView.tutorial.onAction(3);
			}

			this.gameView.changeScreen(7);
		}
	}

	private void drawWeaponBadge(Canvas g, int x, int y, int slot, int state) {

		// Reward type of this slot, taken from column 0 of its rewards entry.
		int type = GameState.rewards[GameState.currentArea][GameState.currentSection][slot][0];
		// Locked slots show only badge 2, and only for type 4 in mode 0.
		if (state == -1) {
			if (type == 4 && GameState.currentMode == 0) {
				GraphicsUtil.drawImage(g, this.badgeImages[2], x + 9, y + 75);
			}
		} else {

			// Type 2 shows its badge on any unlocked slot. Types 1 and 3 also need a flag other
			// than 0, which here means above 0.
			if (type == 2) {
				GraphicsUtil.drawImage(g, this.badgeImages[0], x + 69, y + 5);
				GraphicsUtil.drawSpriteDefault(g, this.badgeImages[1], 26f, 0f, 37, 36, 0, x + 69 + 4, y + 5 - 1);
			}
			if (GameState.unlockFlags[GameState.currentMode][GameState.currentArea][GameState.currentSection][slot] != 0) {
				if (type == 1) {
					GraphicsUtil.drawImage(g, this.badgeImages[0], x + 9 + 60, y + 5);
					GraphicsUtil.drawSpriteDefault(g, this.badgeImages[1], 0f, 0f, 26, 36, 0, x + 78, y + 8);
				}

				if (type == 3) {
					GraphicsUtil.drawImage(g, this.badgeImages[0], x + 69, y + 5);
					GraphicsUtil.drawSpriteDefault(g, this.badgeImages[1],
							63f, 0f, 32, 36, 0, x + 69 + 7, y + 8);
				}
			}

		}
	}

	public final void draw(Canvas g) {
		GraphicsUtil.drawImage(g, this.images[0], 0, 0);
		GraphicsUtil.drawImage(g, this.images[1], 0, 0);

		GraphicsUtil.drawSpriteDefault(g, this.images[3],
				0f, 0f, 538, 0x118, 0, 167f, 106f);
		GraphicsUtil.drawSpriteDefault(g, this.images[3],
				0f, 280f, 441, 80, 0, 215f, 0f);
		GraphicsUtil.drawSpriteDefault(g, this.images[3],
				346f, 360f, 100, 29, 0, 366f, 19f);
		GraphicsUtil.drawSpriteDefault(g, this.images[3],
				346f, 360f, 100, 29, 0, 366f, 19f);
		GraphicsUtil.drawSpriteDefault(g, this.images[3],
				(float) this.slotRects[this.layoutIndex][0],
				(float) this.slotRects[this.layoutIndex][1], this.slotRects[this.layoutIndex][2],
				this.slotRects[this.layoutIndex][3], 0, 487f, 22f);

		// Confirm button cut: source y is 0 when the selected slot is not locked and 104 when it
		// is.
		GraphicsUtil.drawSpriteDefault(g, this.images[2], 0f,
				GameState.unlockFlags[GameState.currentMode][GameState.currentArea][GameState.currentSection][this.selectedIndex] >= 0 ? 0 : 104,
				166, 52, 0, 682.0F, 415.0F);

		int y = 0;
		// Slot i sits in column i mod 3 and row i / 3, so slot 4 is drawn at x 373, y 251.
		for (int i = 0; i < 6; ++i) {
			int x;
			if (i < 3) {
				x = i * 165 + 208;
			} else {
				x = (i - 3) * 165 + 208;
			}
			if (i < 3) {
				y = 131;
			} else {
				y = 251;
			}

			// Locked cells use the cut at source x 115. Open cells use x 230 when selected and x 0
			// otherwise.
			int state = GameState.unlockFlags[GameState.currentMode][GameState.currentArea][GameState.currentSection][i];
			if (state == -1) {
				GraphicsUtil.drawSpriteDefault(g, this.images[3],
						115f, 361f, 115, 102, 0, (float) x, y);

				drawWeaponBadge(g, x, y, i, state);
			}
			if (state >= 0) {

				if (selectedIndex == i) {
					// The clip keeps the strip at y-20+animTimer inside the cell, and restore
					// stops it affecting later draws.
					g.save();

					g.clipRect(x, y + 4, x + 115, y + 102);

					GraphicsUtil.drawSpriteDefault(g, this.images[3],
							346f, 391f, 106 , 23, 0, x + 4, y - 20 + animTimer);
			
					g.restore();
					GraphicsUtil.drawSpriteDefault(g, this.images[3],
							230f, 361f, 115, 102, 0, x, y);
				} else {
					GraphicsUtil.drawSpriteDefault(g, this.images[3],
							0f, 361f, 115, 102, 0, x, y);

				}
				
				drawWeaponBadge(g, x, y, i, state);
			}

			
			// Markers are centred in a 101-wide area. With 4 markers, (101-92)/2 = 4, so they
			// start at x+12 and step by 23.
			if (state > 0) {
				int rank = 0;
				while (rank < this.counts[state - 1]) {
					GraphicsUtil.drawSpriteDefault(g, this.images[3], 442f, 283f, 23, 21, 0,
							(101 - 23 * this.counts[state - 1]) / 2 + x + rank * 23 + 8, y + 75);
					++rank;
				}
			}

			// Slot numbers are shown from 1 rather than 0, at x+49, y+8.
			GraphicsUtil.drawNumberWide(g, this.images[4], i + 1 + "", x + 49, y + 102 - 94,
					GameView.textPaint);
		}
	}

}
