/*
 * Runs the game inside one Android View, switched by a static screenState (0 splash to 9 battle)
 * and, in battle, a subState (10 play, 11 pause, 12 and 13 panels). A thread started by the
 * constructor runs run(), which advances the current screen one tick, posts an invalidate, waits
 * until onDraw has drawn, then sleeps out a 30 ms period. onDraw paints an 854x480 back buffer and
 * scales it onto the device canvas, so touch handlers map pixels back through touchX and touchY.
 * changeScreen and changeSubScreen reset shared counters and load the bitmaps that drawing indexes
 * by position. saveGame and loadGame persist GameState field by field.
 */
package com.gs.zidan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import cn.cmgame.billing.api.GameInterface;

import com.gs.zidan.store.RecordStore;
import com.gs.zidan.store.StoreException;
import com.gs.zidan.store.StoreNotFoundException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The game thread in run() and the UI thread in onDraw and the touch callbacks both read and write
 * the fields below.
 */
public final class GameView extends View implements GestureDetector.OnGestureListener, Runnable {
	/**
	 * width and height are the device's pixel size. The constructor fixes an 854x480 logical
	 * space, derives scale factors from them, starts the game thread and reads both record stores.
	 * context must be the gamemain activity, because it is cast to that type.
	 */
	public GameView(Context context, int width, int height) {
		super(context);

		// Loading-screen tips, nine per row. Row 0 gives {srcX, srcY, width, height} of a picture
		// and row 1 of its caption, both cut from images[1] on screen 8 and chosen by menuIndex.
		menuLayouts = new int[][][] {
				{ { 0, 0, 232, 240 },
				  { 232, 0, 231, 240 },
				  { 463, 0, 228, 236 },
				  { 691, 0, 229, 236 },
				  { 0, 240, 203, 210 },
				  { 203, 240, 203, 210 },
				  { 406, 240, 274, 259 },
				  { 680, 236, 228, 236 },
				  { 680, 236, 228, 236 } },
				{ { 0, 450, 361, 48 },
				  { 360, 593, 327, 43 },
				  { 0, 639, 351, 21 },
				  { 601, 499, 286, 48 },
				  { 0, 547, 360, 45 },
				  { 360, 547, 340, 46 },
				  { 351, 636, 287, 46 },
				  { 0, 592, 352, 47 },
				  { 638, 636, 292, 46 } } };

		this.paused = false;
		this.stopped = false;
		this.frameReady = false;
		this.lastFrameTime = 0L;
		// Target length of one game tick in milliseconds; run() sleeps away whatever part of it
		// the update and draw did not use.
		this.frameDelay = 30L;
		this.musicOn = false;
		this.soundOn = false;
		// -1 matches no real track, so the first setMusicTrack call always starts playback.
		this.musicTrack = -1;

		// Main-menu buttons as {image index, srcX, srcY, width, height, dstX, dstY}. Set 0 is the
		// normal look and set 1 the pressed look; the touch handler hit-tests against set 1's
		// position and size. Row i pairs with buttonPressed[i].
		sceneSprites = new int[][][] {
				{ { 1, 0, 173, 249, 97, 303, 199 },
				  { 1, 0, 0, 156, 156, 0, 0 },
				  { 0, 2, 1, 64, 64, 6, 237 },
				  { 0, 136, 1, 64, 64, 6, 325 },
				  { 0, 136, 67, 64, 64, 6, 413 },
				  { 0, 2, 67, 64, 64, 783, 413 },
				  { 0, 267, 0, 65, 66, 783, 325 },
				  { 1, 269, 184, 155, 156, 699, 0 },
				  { 0, 334, 0, 65, 66, 783, 237 } },
				{ { 1, 0, 173, 249, 97, 303, 202 },
				  { 1, 0, 0, 156, 156, 0, 0 },
				  { 0, 69, 1, 64, 64, 6, 237 },
				  { 0, 203, 1, 64, 64, 6, 325 },
				  { 0, 203, 68, 64, 64, 6, 413 },
				  { 0, 69, 67, 64, 64, 783, 413 },
				  { 0, 267, 67, 65, 65, 783, 325 },
				  { 1, 269, 184, 155, 156, 699, 0 },
				  { 0, 334, 66, 65, 66, 783, 237 } } };
		// One pressed flag per menu button; a pressed button's action runs in run() a few ticks
		// later, then the flag is cleared.
		this.buttonPressed = new boolean[9];
		this.activeMode = 1;
		// Four menu panels: panelOpen says which are wanted, and panelAlpha fades each one toward
		// that in steps of 25.
		this.panelOpen = new boolean[4];
		this.panelAlpha = new int[4];

		// Chapter map pieces as {srcX, srcY, width, height, dstX, dstY} in images[1]. Layer 0 is
		// drawn for every chapter, layer 1 over it only where GameState.chapterOpen holds 1.
		slotLayouts = new int[][][] {
				{ { 2, 2, 334, 277, 35, 4 },
				  { 500, 879, 297, 269, 15, 215 },
				  { 678, 662, 248, 161, 355, 3 },
				  { 253, 281, 113, 119, 363, 108 },
				  { 457, 281, 214, 160, 255, 186 },
				  { 673, 470, 281, 190, 312, 281 },
				  { 2, 719, 232, 247, 479, 163 },
				  { 456, 671, 223, 206, 631, 3 } },
				{ { 338, 2, 334, 277, 33, 4 },
				  { 674, 2, 292, 274, 17, 208 },
				  { 2, 281, 249, 162, 356, 2 },
				  { 253, 402, 113, 119, 363, 108 },
				  { 457, 443, 214, 160, 255, 185 },
				  { 674, 278, 282, 190, 311, 281 },
				  { 2, 470, 233, 247, 479, 164 },
				  { 234, 728, 222, 205, 631, 3 } } };
		this.selectedChapter = 0;
		// {direction, alpha} of the selected chapter's pulse. Alpha falls by 20 while above 150,
		// then rises by 20 until it reaches 255, so it cycles between 135 and 255.
		this.pulseState = new int[] { 0, 255 };

		// Mode buttons as {srcX, srcY, width, height, dstX, dstY, pressed}. Rows 0 to 2 are the
		// look of a locked mode and also the hit boxes; rows 3 to 5 are the look of the matching
		// open mode. Column 6 of rows 0 to 2 is set on touch-down and cleared when the tap is
		// acted on.
		this.buttonRects = new int[][] {
				{ 263, 0, 134, 185, 155, 161, 0 },
				{ 0, 0, 117, 185, 368, 158, 0 },
				{ 511, 0, 167, 185, 553, 161, 0 },
				{ 370, 0, 141, 185, 151, 161, 0 },
				{ 117, 0, 119, 185, 368, 158, 0 },
				{ 678, 0, 186, 185, 543, 161, 0 } };
		// Swipe thresholds for the level slider: the finger must be more than swipeDistance pixels
		// from where it went down, and the last scroll step must exceed swipeSpeed.
		this.swipeDistance = 20;
		this.swipeSpeed = 10;
		this.hasSaveGame = false;

		// Shop overlay entries as {x, y, width, height, sold}, relative to the panel drawn at (65,
		// 23). Row 0 is all zero, rows 1 to 3 are items with a sold flag, and row 4 closes the
		// overlay.
		this.shopItems = new int[][] {
				{ 0, 0, 0, 0, 0 },
				{ 45, 76, 172, 325, 0 },
				{ 276, 74, 174, 328, 0 },
				{ 504, 76, 169, 322, 0 },
				{ 642, 0, 81, 73, 0 } };
		// shopCounterA is the level an upgrade cannot be raised past: 20, or 30 after event 2 in
		// onEventUnlock. shopCounterB goes from 1 to 2 after event 3.
		this.shopCounterA = 20;
		this.shopCounterB = 1;
		this.hasSave = false;
		// Reset to 3 each time the loading screen opens. Sub-screen 12 draws it as a cell of a
		// strip and starts a billing through LifeBillingListener while it is above 0.
		this.lives = 3;

		// Turns on anti-aliasing and bitmap filtering when the back buffer is scaled onto the
		// screen canvas.
		drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		// Logical resolution that all drawing and hit boxes use; onDraw stretches it to the
		// device.
		screenWidth = 854;
		screenHeight = 480;
		this.basePaint = new Paint();
		this.basePaint.setAntiAlias(true);
		this.basePaint.setTextSize(18.0F);
		this.viewMatrix = new Matrix();
		this.viewOffset = new PointF();
		// Scale from logical to device pixels. On a 1280x720 display scaleX is 1280 / 854, about
		// 1.499, and scaleY is 720 / 480 = 1.5.
		this.scaleX = (float) width / screenWidth;
		this.scaleY = (float) height / screenHeight;
		setFocusableInTouchMode(true);
		this.vibrator = ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
		this.gestureDetector = new GestureDetector(this);
		setFocusable(true);
		this.gameMain = (gamemain) context;
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(18.0F);
		// Width of one full-width character at text size 18, kept for text layout.
		this.textWidth = ((int) textPaint.measureText("中"));
		this.battleHandler = new GraphicsUtil(this);
		this.soundManager = new SoundManager(this);
		// GameState gets its defaults here, before any save is read over them.
		GameState.resetState();
		// Music and effects start on or off together, following GameInterface.isMusicEnabled().
		if (GameInterface.isMusicEnabled()) {
			this.musicOn = true;
			this.soundOn = true;
		} else {
			this.musicOn = false;
			this.soundOn = false;
		}
		// Loads the splash assets before the thread starts, so the first tick already has images
		// to draw.
		changeScreen(0);
		// Starts run(), the update loop, on its own thread; it keeps looping until stopped is set.
		new Thread(this).start();

		// Off-screen 854x480 buffer that every screen draws into; onDraw copies it, scaled, to the
		// view.
		this.backBuffer = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
		this.backCanvas = new Canvas();
		this.backCanvas.setBitmap(this.backBuffer);
		this.backCanvas.drawBitmap(this.backBuffer, 0.0F, 0.0F, textPaint);
		// Sets hasSave from whether store "dataGam0j" holds a record. A failure only prints a
		// message and leaves hasSave false.
		try {
			RecordStore store = RecordStore.open("dataGam0j");
			if (store.getNumRecords() > 0) {
				this.hasSave = true;
			} else {
				this.hasSave = false;
			}
			store.close();
		} catch (Exception e) {
			System.out.println("判断错误");
		}

		// That store's record is one boolean, written by saveMusicFlag and read back here into
		// billedFlag. Read errors are swallowed and leave billedFlag false.
		if (this.hasSave) {
			try {
				GraphicsUtil.print("读取存档");
				RecordStore store = RecordStore.open("dataGam0j");
				if (store.getNumRecords() > 0) {
					ByteArrayInputStream bis = new ByteArrayInputStream(store.getRecord());
					DataInputStream dataIn = new DataInputStream(bis);
					this.billedFlag = dataIn.readBoolean();
					dataIn.close();
					bis.close();
				}
				store.close();
			} catch (Exception e) {
			}
		}

		// Loads the main save when one exists, so GameState holds saved progress from the first
		// screen on.
		loadSettings();
		if (this.hasSaveGame) {
			loadGame();
		}
		// When GameInterface reports the activation flag, billedFlag is set and written back to
		// "dataGam0j".
		if (GameInterface.getActivateFlag("000")) {
			this.billedFlag = true;
			saveMusicFlag();
		}
	}

	/**
	 * Acts on a finished tap in logical coordinates. It is called from onShowPress on screens
	 * other than 7 and 9 and from every ACTION_UP, so one tap can arrive twice; the flags it
	 * checks first turn the second call into a no-op.
	 */
	private void handleTap(int x, int y) {
		if (this.debugMode) {
			this.debugTouched = false;
		}
		switch (screenState) {
		case 4:
			// A mode opens only if its button was marked on touch-down (column 6 is 1). Clearing
			// the mark here keeps a second call for the same tap from switching screens again.
			for (int i = 0; i < 3; i++) {
				if ((GameState.modeOpen[GameState.currentArea][i] == 1)
						&& (GraphicsUtil.containsPoint(x, y,
								this.buttonRects[i][4], this.buttonRects[i][5],
								this.buttonRects[i][2], this.buttonRects[i][3]))
						&& (this.buttonRects[i][6] == 1)) {
					playSound(30);
					this.buttonRects[i][6] = 0;
					GameState.currentMode = i;
					if (this.tutorial != null) {
						this.tutorial.onAction(1);
					}
					changeScreen(5);
				}
			}
			break;
		case 6:
			break;
		case 7:
			// Screen 7 weapon view: a tap picks a weapon in the list or, while a slot is being
			// filled, a candidate from the strip. A tap that ends a drag only snaps the scroll
			// back into range.
			if (this.shopScene != null) {
				UpgradeScreen screen = this.shopScene;
				if (!screen.isMenuMode() && !screen.inStoreMode) {
					if (!screen.choosingSlot) {
						// The list covers x 4 to 300 and y 88 to 403; a tap there right after a
						// drag is not treated as a pick.
						if (!screen.dragging && GraphicsUtil.containsPoint(x, y, 4, 88, 296, 315)) {
							for (int weapon = 0; weapon < GameState.weaponNames.length; weapon++) {
								// Rows are 108 px apart from y 88, shifted by listOffset, with a
								// 99 px hit height. With listOffset -100, weapon 2's row starts at
								// 2 * 108 + 88 - 100 = 204.
								if (GraphicsUtil.containsPoint(x, y, 4, weapon * 108 + 88 + screen.listOffset, 296, 99)) {
									// The first tap on a row only selects it; a later tap on the
									// selected row's button area acts on it.
									if (screen.selectedIndex != weapon) {
										screen.selectedIndex = weapon;
										break;
									}
									// Button area inside the row; it works only when column 5 of
									// the weapon is non-zero.
									if (GraphicsUtil.containsPoint(x, y, 151, weapon * 108 + 88 + screen.listOffset + 8, 136, 47)
											&& GameState.weapons[weapon][5] != 0) {
										// Column 1 is 0 for a weapon not yet owned. Buying costs
										// column 2 in gold and sets column 1, or shows a toast
										// when gold is short.
										if (GameState.weapons[weapon][1] == 0) {
											if (GameState.gold >= GameState.weapons[weapon][2]) {
												GameState.gold -= GameState.weapons[weapon][2];
												GameState.weapons[weapon][1] = 1;
												break;
											}
											GraphicsUtil.showToast("金币不足！");
											break;
										}
										// Column 0 is the equipped flag. An owned, unequipped
										// weapon goes into the first slot holding -1, searching
										// from slot 1 so slot 0 is left alone.
										if (GameState.weapons[weapon][0] == 0) {
											int slot = 1;
											while (true) {
												if (slot >= GameState.equipSlots.length) {
													// every slot is taken: replace slots in turn
													for (int j = 1; j < GameState.equipSlots.length; j++) {
														if (GameState.equipSlots[j] != -1) {
															GameState.weapons[GameState.equipSlots[screen.replaceSlot]][0] = 0;
															GameState.equipSlots[screen.replaceSlot] = weapon;
															GameState.weapons[weapon][0] = 1;
															// replaceSlot rotates over slots 1 to 4: after slot
															// 4 it becomes 5 and wraps back to 1.
															screen.replaceSlot++;
															if (screen.replaceSlot > 4) {
																screen.replaceSlot = 1;
															}
															break;
														}
													}
												} else {
													if (GameState.equipSlots[slot] != -1) {
														slot++;
														continue;
													}
													GameState.equipSlots[slot] = weapon;
													GameState.weapons[weapon][0] = 1;
												}
												// Rebuilds UpgradeScreen's slot display after any
												// change to equipSlots.
												UpgradeScreen.refreshSlots();
												break;
											}
										}
									}
								}
							}
						}
						if (screen.dragging) {
							screen.dragging = false;
							// Clamps the list scroll to 0 at the top and -1404 at the bottom.
							if (screen.listOffset > 0) {
								screen.listOffset = 0;
							}
							if (screen.listOffset < -1404) {
								screen.listOffset = -1404;
							}
						}
						break;
					}
					// Candidate strip at x 153 to 656, y 313 to 400; it responds only once
					// candidates has been built by the slot tap in onTouchEvent.
					if (!screen.dragging && GraphicsUtil.containsPoint(x, y, 153, 313, 503, 87)
							&& screen.candidates != null) {
						for (int i = 0; i < screen.candidates.length; i++) {
							// Candidate i sits at x = 190 + 90 * i + candidateOffset and is 69x68;
							// with offset -90, candidate 3 starts at 370.
							if (GraphicsUtil.containsPoint(x, y, i * 90 + 190 + screen.candidateOffset, 322, 69, 68)) {
								// Entries above 0 are weapon indices. One is put into screen.slot
								// only if no slot already holds it, so a weapon cannot sit in two
								// slots.
								if (i != 0) {
									int candidate = screen.candidates[i];
									int j = 0;
									int notEquipped;
									while (true) {
										if (j >= GameState.equipSlots.length) {
											notEquipped = 1;
											break;
										}
										if (GameState.equipSlots[j] == candidate) {
											notEquipped = 0;
											break;
										}
										j++;
									}
									if (notEquipped != 0) {
										GameState.equipSlots[screen.slot] = screen.candidates[i];
										GameState.weapons[screen.candidates[i]][0] = 1;
										UpgradeScreen.refreshSlots();
									}
									continue;
								}
								// Entry 0 empties the slot and clears the removed weapon's
								// equipped flag.
								if (GameState.equipSlots[screen.slot] != -1) {
									GameState.weapons[GameState.equipSlots[screen.slot]][0] = 0;
								}
								GameState.equipSlots[screen.slot] = -1;
								UpgradeScreen.refreshSlots();
							}
						}
					}
					if (screen.dragging) {
						screen.dragging = false;
						// After a drag, candidateOffset is held at 0 or below and, when there are
						// more than five candidates, at -(n - 5) * 90 or above; 8 candidates give
						// -270.
						if (screen.candidateOffset > 0) {
							screen.candidateOffset = 0;
						}
						if (screen.candidates != null) {
							if (screen.candidates.length > 5) {
								if (screen.candidateOffset < -((screen.candidates.length - 5) * 90)) {
									screen.candidateOffset = -((screen.candidates.length - 5) * 90);
								}
								break;
							}
							if (screen.candidateOffset < -((screen.candidates.length - screen.candidates.length) * 90)) {
								screen.candidateOffset = -((screen.candidates.length - screen.candidates.length) * 90);
							}
						}
					}
				}
			}
			break;
		case 9:
			switch (subState) {
			case 10:
				// Lifting the finger during battle play ends aiming.
				battleScene.setAiming(false, 0.0F);
				return;
			default:
				return;
			}
		default:
			break;
		}
	}

	/**
	 * Draws the tutorial pointer as a 69x80 frame of t.image. While still, it shows frame t.frame;
	 * while moving, it shows frame 0 only after moveDelay passes 5, so each move starts hidden for
	 * a few ticks.
	 */
	private void drawTutorial(Canvas canvas) {
		if (this.tutorial != null) {
			Tutorial t = this.tutorial;
			if (t.visible) {
				if (!t.moving) {
					GraphicsUtil.drawSpriteDefault(canvas, t.image, t.frame * 69, 0.0F, 69, 80, 0, t.x, t.y);
				} else if (t.moveDelay > 5) {
					GraphicsUtil.drawSpriteDefault(canvas, t.image, 0.0F, 0.0F, 69, 80, 0, t.x, t.y);
				}
			}
		}
	}

	/**
	 * Draws one chapter map piece from images[1], using entry index of slotLayouts layer layer.
	 */
	private void drawSlot(Canvas canvas, int index, int layer, Paint paint) {
		GraphicsUtil.drawSprite(canvas, images[1],
				this.slotLayouts[layer][index][0],
				this.slotLayouts[layer][index][1],
				this.slotLayouts[layer][index][2],
				this.slotLayouts[layer][index][3],
				this.slotLayouts[layer][index][4],
				this.slotLayouts[layer][index][5], paint);
	}

	/**
	 * Draws menu panel index with paint's alpha. Panels 0 and 2 share a frame, a close button and
	 * a 209x39 title cut from images[5]. Panel 1 is images[6] at the origin, and panel 3 is the
	 * scrolling achievement list.
	 */
	private void drawMenuItem(Canvas canvas, int index, Paint paint) {
		// Centres the 747 px frame: (854 - 747) / 2 = 53.
		int baseX = (screenWidth - 747) / 2;
		if (index != 1 && index != 3) {
			GraphicsUtil.drawImagePaint(canvas, images[4], baseX, 40, paint);
			GraphicsUtil.drawImagePaint(canvas, images[3], baseX + 680, 18, paint);
			// Title sources by panel: panel 0 at y 78, panel 2 at y 0; row 1 is not reached
			// because panels 1 and 3 skip this block.
			int[][] titleOffsets = {
					{ 0, 78 },
					{ 0, 39 },
					{ 0, 0 } };
			GraphicsUtil.drawSprite(canvas, images[5], titleOffsets[index][0],
					titleOffsets[index][1], 209, 39, baseX + 257, 68.0F, paint);
		}
		if (index == 0) {
			GraphicsUtil.drawImagePaint(canvas, images[7], baseX + 30, 141, paint);
		} else if (index == 1) {
			GraphicsUtil.drawImagePaint(canvas, images[6], 0, 0, paint);
		} else if (index == 2) {
			GraphicsUtil.drawSprite(canvas, images[5], 0.0F, 117.0F, 171, 21, baseX + 162, 189.0F, paint);
			GraphicsUtil.drawSprite(canvas, images[5], 0.0F, 138.0F, 111, 21, baseX + 188, 290.0F, paint);
			// Two 120x46 switch looks, row 0 for on and row 1 for off, chosen by musicOn and
			// soundOn.
			int[][] toggleRects = {
					{ 0, 159, 120, 46 },
					{ 0, 205, 120, 46 } };
			GraphicsUtil.drawSprite(canvas, images[5],
					toggleRects[(this.musicOn ? 0 : 1)][0],
					toggleRects[(this.musicOn ? 0 : 1)][1],
					toggleRects[(this.musicOn ? 0 : 1)][2],
					toggleRects[(this.musicOn ? 0 : 1)][3],
					baseX + 428, 176.0F, paint);
			GraphicsUtil.drawSprite(canvas, images[5],
					toggleRects[(this.soundOn ? 0 : 1)][0],
					toggleRects[(this.soundOn ? 0 : 1)][1],
					toggleRects[(this.soundOn ? 0 : 1)][2],
					toggleRects[(this.soundOn ? 0 : 1)][3],
					baseX + 428, 277.0F, paint);
		} else if (index == 3) {
			// Centres the 703 px achievement panel: (854 - 703) / 2 = 75.
			int left = (screenWidth - 703) / 2;
			GraphicsUtil.drawImagePaint(canvas, achiBitmaps[56], left, 10, paint);
			canvas.save();
			// Rows scrolled outside the 494x288 window at (left + 103, 119) are clipped away.
			canvas.clipRect(left + 103, 119, left + 103 + 494, 407);
			// Each of the 55 entries is drawn grey, then drawn again in colour with a coloured
			// title when its index is in GameState.achievements.
			for (int i = 0; i < 55; i++) {
				drawAchievement(canvas, achiGray, left, paint, i, 0);
				for (int j = 0; j < GameState.achievements.size(); j++) {
					if (GameState.achievements.elementAt(j) == i) {
						drawAchievement(canvas, achiBitmaps, left, paint, i, 16751616);
					}
				}
			}
			canvas.restore();
			// The scroll thumb moves 184 px as listOffset goes from 0 to 4732: top at y 133,
			// bottom at 317, and at 2366 it sits at 225.
			GraphicsUtil.drawImagePaint(canvas, achiBitmaps[57], left + 598, listOffset * 184 / 4732 + 133, paint);
			return;
		}
	}

	/**
	 * Covers the screen with the overlay bitmap three times at transitionAlpha, so the passes
	 * stack into a denser veil than one pass gives.
	 */
	private void drawTiledOverlay(Canvas canvas, Bitmap overlayBitmap) {
		Paint paint = new Paint();
		paint.setAlpha(transitionAlpha);
		for (int pass = 0; pass < 3; pass++) {
			drawTiled(canvas, overlayBitmap, paint);
		}
	}

	/**
	 * Tiles 4x4 copies, 214 by 120 px apart, 856x480 in all, which covers the 854x480 buffer.
	 */
	private static void drawTiled(Canvas canvas, Bitmap bitmap, Paint paint) {
		for (int col = 0; col < 4; col++) {
			for (int row = 0; row < 4; row++) {
				GraphicsUtil.drawImagePaint(canvas, bitmap, col * 214 + 0, row * 120 + 0, paint);
			}
		}
	}

	/**
	 * Draws entry index at y = 118 + 91 * index - listOffset: the frame icons[55], the entry icon
	 * inset by (14, 21), the title in titleColor and the description with an outline.
	 */
	private void drawAchievement(Canvas canvas, Bitmap[] icons, int left, Paint paint, int index, int titleColor) {
		GraphicsUtil.drawImagePaint(canvas, icons[55], left + 126, index * 91 + 118 - listOffset, paint);
		GraphicsUtil.drawImagePaint(canvas, icons[index], left + 126 + 14, index * 91 + 118 + 21 - listOffset, paint);
		// Centres text by character count times one glyph width. If a glyph measures 18 px, a
		// 4-character title starts (341 - 72) / 2 = 134 px into its field.
		GraphicsUtil.drawOutlinedTextPaint(canvas, Achievements.achievements[index][0],
				(341 - Achievements.achievements[index][0].length() * (int) basePaint.measureText("中")) / 2 + (left + 126 + 86),
				index * 91 + 118 - listOffset + 20, titleColor, titleColor, basePaint);
		GraphicsUtil.drawOutlinedTextPaint(canvas, Achievements.achievements[index][1],
				(347 - Achievements.achievements[index][1].length() * (int) basePaint.measureText("中")) / 2 + (left + 126 + 86),
				index * 91 + 118 - listOffset + 57, 0, 16777215, basePaint);
	}

	/**
	 * Draws the panels of sub-screen 13. With pageState 0 the panel slides in (panelState 0) and
	 * then holds with a blinking prompt (panelState 1); any other pageState shows the tally page,
	 * whose lines appear as run() advances rewardStep.
	 */
	private void drawResultPanel(Canvas canvas) {
		Paint paint = new Paint();
		if (this.pageState != 0) {
			GraphicsUtil.drawImage(canvas, images[0], 66, 27);
			int[][] panelSprites = {
					{ 0, 0, 275, 363, 426, 4 },
					{ 414, 354, 153, 45, 261, 25 } };
			for (int i = 0; i < panelSprites.length; i++) {
				GraphicsUtil.drawSpriteDefault(canvas, images[1],
						(float) panelSprites[i][0], (float) panelSprites[i][1],
						panelSprites[i][2], panelSprites[i][3], 0,
						(float) (panelSprites[i][4] + 66), (float) (panelSprites[i][5] + 27));
			}
			// The grade icon grows with iconScale and stays centred in a 96x82 box at (345, 175).
			// At scale 0.5 it is 48 wide and starts at x = (96 - 48) / 2 + 345 = 369.
			int scaledWidth = (int) (96.0F * this.iconScale);
			int scaledHeight = (int) (82.0F * this.iconScale);
			GraphicsUtil.drawRotated(canvas, iconBitmaps[0], 318, 142, spinAngle);
			GraphicsUtil.drawScaled(canvas, iconBitmaps[1], (96 - scaledWidth) / 2 + 345,
					(82 - scaledHeight) / 2 + 175, iconScale);

			Paint paint1 = new Paint();
			paint1.setAntiAlias(true);
			paint1.setTextSize(28.0F);
			// rewardStep gates the tally: 1 shows the percent, 2 the gold, 3 the diamonds (only
			// when bonusRoll is positive), and 4 the two buttons that onTouchEvent answers.
			if (this.rewardStep > 0) {
				GraphicsUtil.drawSpriteDefault(canvas, this.battleScene.uiSprites[0], 809.0F, 196.0F, 44, 43,
						0, 141.0F, 159.0F);
				GraphicsUtil.setPaintColor(paint1, 16777215);
				canvas.drawText(this.rewardPercent + "%", 199.0F, 192.0F, paint1);
			}
			if (this.rewardStep >= 2) {
				GraphicsUtil.drawSpriteDefault(canvas, this.battleScene.uiSprites[0], 732.0F, 205.0F, 31, 34,
						0, 148.0F, 209.0F);
				GraphicsUtil.setPaintColor(paint1, 16764006);
				canvas.drawText(this.rewardGold + "", 199.0F, 237.0F, paint1);
			}
			if (this.rewardStep >= 3 && this.battleScene.bonusRoll > 0) {
				GraphicsUtil.drawSpriteDefault(canvas, this.battleScene.uiSprites[0], 770.0F, 207.0F, 25, 29,
						0, 152.0F, 258.0F);
				GraphicsUtil.setPaintColor(paint1, 374879);
				canvas.drawText(this.rewardDiamonds + "", 199.0F, 280.0F, paint1);
			}
			if (this.rewardStep >= 4) {
				GraphicsUtil.drawSpriteDefault(canvas, images[1], 275.0F, 292.0F, 211, 62,
						0, 117.0F, 322.0F);
				GraphicsUtil.drawSpriteDefault(canvas, images[1], 486.0F, 292.0F, 211, 62,
						0, 352.0F, 322.0F);
			}
			return;
		}
		switch (this.panelState) {
		case 0:
			// fadeAlpha runs past 255 here, so it is clamped for the paint; the second sprite
			// rises as y = 480 - fadeAlpha.
			paint.setAlpha(this.fadeAlpha > 255 ? 255 : this.fadeAlpha);
			GraphicsUtil.drawSprite(canvas, images[2], 0.0F, 0.0F, 470, 227, 192.0F, 150.0F, paint);
			GraphicsUtil.drawSprite(canvas, images[1], 414.0F, 354.0F, 153, 45, 350.0F,
					480 - this.fadeAlpha, paint);
			break;
		case 1:
			GraphicsUtil.drawSpriteDefault(canvas, images[2], 0.0F, 0.0F, 470, 227, 0, 192.0F, 150.0F);
			GraphicsUtil.drawSpriteDefault(canvas, images[1], 414.0F, 354.0F, 153, 45, 0, 350.0F, 225.0F);
			if (this.fadeAlpha != 0) {
				paint.setAlpha(this.fadeAlpha > 255 ? 255 : this.fadeAlpha);
				GraphicsUtil.drawImagePaint(canvas, images[3], 273, 330, paint);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Deletes the main save store "dataGam0"; a missing store or any store error only prints a
	 * stack trace.
	 */
	public static void deleteSave() {
		try {
			RecordStore.delete("dataGam0");
		} catch (StoreNotFoundException e) {
			e.printStackTrace();
		} catch (StoreException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws the main menu: background, title sprite, the nine buttons in their normal or pressed
	 * look, any fading panel, and the transition veil on top.
	 */
	private void drawMainMenu(Canvas canvas) {
		int panel = 0;
		GraphicsUtil.drawImage(canvas, images[2], 0, 0);
		int[][] titleSprites = {
				{ 212, 0, 212, 173, 571, 70 },
				{ 0, 270, 136, 67, 684, 123 },
				{ 144, 272, 142, 76, 684, 123 },
				{ 286, 275, 151, 73, 684, 123 },
				{ 284, 177, 153, 85, 684, 123 } };
		GraphicsUtil.drawSpriteDefault(canvas, images[1],
				(float) titleSprites[0][0], (float) titleSprites[0][1],
				titleSprites[0][2], titleSprites[0][3], 0,
				(float) titleSprites[0][4], (float) titleSprites[0][5]);
		for (int i = 0; i < this.sceneSprites[0].length; i++) {
			if (!this.buttonPressed[i]) {
				GraphicsUtil.drawSpriteDefault(canvas, images[this.sceneSprites[0][i][0]],
						(float) this.sceneSprites[0][i][1], (float) this.sceneSprites[0][i][2],
						this.sceneSprites[0][i][3], this.sceneSprites[0][i][4], 0,
						(float) this.sceneSprites[0][i][5], (float) this.sceneSprites[0][i][6]);
			} else {
				GraphicsUtil.drawSpriteDefault(canvas, images[this.sceneSprites[1][i][0]],
						(float) this.sceneSprites[1][i][1], (float) this.sceneSprites[1][i][2],
						this.sceneSprites[1][i][3], this.sceneSprites[1][i][4], 0,
						(float) this.sceneSprites[1][i][5], (float) this.sceneSprites[1][i][6]);
			}
		}
		// Panels 0 to 2 fade with panelAlpha and are skipped at 0. Panel 3 has no fade and is
		// drawn at full opacity only while open.
		for (; panel < this.panelOpen.length; panel++) {
			if ((this.panelAlpha[panel] != 0) && (panel != 3)) {
				Paint paint = new Paint();
				paint.setAlpha(this.panelAlpha[panel] >= 255 ? 255 : this.panelAlpha[panel]);
				drawMenuItem(canvas, panel, paint);
			} else if ((this.panelOpen[3]) && (panel == 3)) {
				drawMenuItem(canvas, panel, textPaint);
			}
		}
		// transitionAlpha arrives as 255 from the splash screen and falls in run(), revealing the
		// menu.
		drawTiledOverlay(canvas, images[8]);
	}

	/**
	 * Draws the chapter map: every base piece, and over it the layer of each open chapter, with
	 * the selected chapter pulsing at pulseState's alpha.
	 */
	private void drawSelectScreen(Canvas canvas) {
		GraphicsUtil.drawImage(canvas, images[0], 0, 0);
		GraphicsUtil.drawImage(canvas, images[2], 0, 0);
		Paint paint = new Paint();
		paint.setAlpha(this.pulseState[1] < 255 ? this.pulseState[1] : 255);
		for (int i = 0; i < this.slotLayouts[0].length; i++) {
			this.drawSlot(canvas, i, 0, textPaint);
			if (GameState.chapterOpen[i] == 1) {
				if (i != this.selectedChapter) {
					this.drawSlot(canvas, i, 1, textPaint);
				} else {
					this.drawSlot(canvas, i, 1, paint);
				}
			}
		}
	}

	/**
	 * Draws mode select for GameState.currentArea. Open modes use the looks in rows 3 to 5 of
	 * buttonRects, drawn 5 px lower while pressed; locked modes use rows 0 to 2.
	 */
	private void drawModeScreen(Canvas canvas) {
		GraphicsUtil.drawImage(canvas, images[0], 0, 0);
		GraphicsUtil.drawImage(canvas, images[1], 0, 0);
		GraphicsUtil.drawSpriteDefault(canvas, images[2], 3.0F, 185.0F, 746, 278, 0, 54.0F, 108.0F);
		GraphicsUtil.drawSpriteDefault(canvas, images[2], 0.0F, 466.0F, 440, 81, 0, 214.0F, 0.0F);
		for (int i = 0; i < 3; i++) {
			if (GameState.modeOpen[GameState.currentArea][i] == 1) {
				GraphicsUtil.drawSpriteDefault(canvas, images[2],
						(float) this.buttonRects[i + 3][0], (float) this.buttonRects[i + 3][1],
						this.buttonRects[i + 3][2], this.buttonRects[i + 3][3], 0,
						(float) this.buttonRects[i + 3][4],
						(float) (this.buttonRects[i + 3][5] + this.buttonRects[i][6] * 5));
			} else {
				GraphicsUtil.drawSpriteDefault(canvas, images[2],
						(float) this.buttonRects[i][0], (float) this.buttonRects[i][1],
						this.buttonRects[i][2], this.buttonRects[i][3], 0,
						(float) this.buttonRects[i][4], (float) this.buttonRects[i][5]);
			}
		}
	}

	/**
	 * Draws the shop overlay over any screen while shopOpenFlag is set, loading its two images on
	 * first need, with a sold mark over each item whose flag is 1.
	 */
	private void drawShopOverlay(Canvas canvas) {
		if (shopOpenFlag) {
			if (shopImages == null) {
				shopImages = new Bitmap[2];
				shopImages[0] = GraphicsUtil.loadBitmap("menu/shop0.png");
				shopImages[1] = GraphicsUtil.loadBitmap("menu/shop1.png");
			}
			GraphicsUtil.drawImage(canvas, shopImages[0], 65, 23);

			int[][] soldMarks = {
					{ 0, 0 },
					{ 77, 100 },
					{ 313, 100 },
					{ 545, 100 } };
			// Stops at length - 1, so row 4, the close button, never gets a mark.
			for (int i = 0; i < shopItems.length - 1; i++) {
				if (shopItems[i][4] == 1) {
					GraphicsUtil.drawImage(canvas, shopImages[1],
							soldMarks[i][0] + 65,
							soldMarks[i][1] + 23);
				}
			}
		}
	}

	/**
	 * Makes sure a GameLevel exists for the current area, section and rank, reusing one that is
	 * already built. run() calls this on every loading tick once loadProgress passes 50, and
	 * changeScreen(9) calls it again, so only the first call builds. When loadProgress equals 10,
	 * an existing level is released and rebuilt.
	 */
	private void ensureBattleScene() {
		if (loadProgress == 10 && battleScene != null) {
			battleScene.release();
			battleScene = null;
		}
		if (battleScene == null) {
			battleScene = new GameLevel(this, GameState.currentArea, GameState.currentSection, GameState.currentRank);
		}
	}

	/**
	 * Hands the current track to SoundManager only while music is on.
	 */
	private void updateMusic() {
		if (musicOn) {
			soundManager.playMusic(musicTrack);
		}
	}

	/**
	 * True while the battle is being played: screen 9, sub-screen 10, with a level present.
	 */
	private boolean isBattleActive() {
		return screenState == 9 && subState == 10 && battleScene != null;
	}

	/**
	 * Sets hasSaveGame from whether "dataGam0" holds a record; it reads no record contents. Errors
	 * print a message and leave hasSaveGame unchanged.
	 */
	private void loadSettings() {
		try {
			RecordStore store = RecordStore.open("dataGam0");
			if (store.getNumRecords() > 0) {
				hasSaveGame = true;
			} else {
				hasSaveGame = false;
			}
			store.close();
		} catch (Exception e) {
			System.out.println("判断错误");
		}
	}

	/**
	 * Reads the main save into GameState and this view. The order and count of reads must match
	 * saveGame exactly, and array sizes come from the arrays already in memory, so changing the
	 * shape of any saved array changes the layout. Any exception is swallowed; fields read before
	 * it keep their new values.
	 */
	private void loadGame() {
		try {
			int count = 0;
			GraphicsUtil.print("读取存档");
			RecordStore store = RecordStore.open("dataGam0");
			if (store.getNumRecords() > 0) {
				ByteArrayInputStream bis = new ByteArrayInputStream(store.getRecord());
				DataInputStream dataIn = new DataInputStream(bis);
				GameState.gold = dataIn.readInt();
				GameState.diamonds = dataIn.readInt();
				this.tutorialDone = dataIn.readBoolean();
				for (int i = 0; i < GameState.weapons.length; i++) {
					for (int j = 0; j < GameState.weapons[i].length; j++) {
						GameState.weapons[i][j] = dataIn.readInt();
					}
				}
				for (int i = 0; i < GameState.upgrades.length; i++) {
					for (int j = 0; j < GameState.upgrades[i].length; j++) {
						GameState.upgrades[i][j] = dataIn.readInt();
					}
				}
				for (int i = 0; i < GameState.unlockFlags.length; i++) {
					for (int j = 0; j < GameState.unlockFlags[i].length; j++) {
						for (int k = 0; k < GameState.unlockFlags[i][j].length; k++) {
							for (int n = 0; n < GameState.unlockFlags[i][j][k].length; n++) {
								GameState.unlockFlags[i][j][k][n] = dataIn.readInt();
							}
						}
					}
				}
				for (int i = 0; i < GameState.levelLocks.length; i++) {
					for (int j = 0; j < GameState.levelLocks[i].length; j++) {
						for (int k = 0; k < GameState.levelLocks[i][j].length; k++) {
							GameState.levelLocks[i][j][k] = dataIn.readInt();
						}
					}
				}
				for (int i = 0; i < GameState.chapterOpen.length; i++) {
					GameState.chapterOpen[i] = dataIn.readInt();
				}
				for (int i = 0; i < GameState.equipSlots.length; i++) {
					GameState.equipSlots[i] = dataIn.readInt();
				}
				for (int i = 0; i < GameState.modeOpen.length; i++) {
					for (int j = 0; j < GameState.modeOpen[i].length; j++) {
						GameState.modeOpen[i][j] = dataIn.readInt();
					}
				}
				menuStage = dataIn.readInt();
				shopCounterA = dataIn.readInt();
				shopCounterB = dataIn.readInt();
				for (int i = 0; i < shopItems.length; i++) {
					for (int j = 0; j < shopItems[i].length; j++) {
						shopItems[i][j] = dataIn.readInt();
					}
				}
				GameState.totalKills = dataIn.readInt();
				GameState.totalBossKills = dataIn.readInt();
				GameState.peakGold = dataIn.readInt();
				GameState.fourStarLevels = dataIn.readInt();
				GameState.weaponsUnlocked = dataIn.readInt();
				GameState.totalUpgrades = dataIn.readInt();
				for (int i = 0; i < GameState.mapsWithoutRock.length; i++) {
					GameState.mapsWithoutRock[i] = dataIn.readInt();
				}

				// Achievements are stored as a count followed by that many ids, and each id is
				// added back through GameState.unlockAchievement.
				int achievementCount = dataIn.readInt();
				for (; count < achievementCount; count++) {
					GameState.unlockAchievement(dataIn.readInt());
				}
				dataIn.close();
				bis.close();
			}
			store.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Writes the fields loadGame reads, in the same order, as one record. An exception before the
	 * write leaves the stored record as it was, because exceptions are swallowed.
	 */
	private void saveGame() {
		try {
			GraphicsUtil.print("存档啦");
			RecordStore store = RecordStore.open("dataGam0");
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(bos);
			dataOut.writeInt(GameState.gold);
			dataOut.writeInt(GameState.diamonds);
			dataOut.writeBoolean(this.tutorialDone);
			for (int i = 0; i < GameState.weapons.length; i++) {
				for (int j = 0; j < GameState.weapons[i].length; j++) {
					dataOut.writeInt(GameState.weapons[i][j]);
				}
			}
			for (int i = 0; i < GameState.upgrades.length; i++) {
				for (int j = 0; j < GameState.upgrades[i].length; j++) {
					dataOut.writeInt(GameState.upgrades[i][j]);
				}
			}
			for (int i = 0; i < GameState.unlockFlags.length; i++) {
				for (int j = 0; j < GameState.unlockFlags[i].length; j++) {
					for (int k = 0; k < GameState.unlockFlags[i][j].length; k++) {
						for (int n = 0; n < GameState.unlockFlags[i][j][k].length; n++) {
							dataOut.writeInt(GameState.unlockFlags[i][j][k][n]);
						}
					}
				}
			}
			for (int i = 0; i < GameState.levelLocks.length; i++) {
				for (int j = 0; j < GameState.levelLocks[i].length; j++) {
					for (int k = 0; k < GameState.levelLocks[i][j].length; k++) {
						dataOut.writeInt(GameState.levelLocks[i][j][k]);
					}
				}
			}
			for (int i = 0; i < GameState.chapterOpen.length; i++) {
				dataOut.writeInt(GameState.chapterOpen[i]);
			}
			for (int i = 0; i < GameState.equipSlots.length; i++) {
				dataOut.writeInt(GameState.equipSlots[i]);
			}
			for (int i = 0; i < GameState.modeOpen.length; i++) {
				for (int j = 0; j < GameState.modeOpen[i].length; j++) {
					dataOut.writeInt(GameState.modeOpen[i][j]);
				}
			}
			dataOut.writeInt(this.menuStage);
			dataOut.writeInt(this.shopCounterA);
			dataOut.writeInt(this.shopCounterB);
			for (int i = 0; i < this.shopItems.length; i++) {
				for (int j = 0; j < this.shopItems[i].length; j++) {
					dataOut.writeInt(this.shopItems[i][j]);
				}
			}
			dataOut.writeInt(GameState.totalKills);
			dataOut.writeInt(GameState.totalBossKills);
			dataOut.writeInt(GameState.peakGold);
			dataOut.writeInt(GameState.fourStarLevels);
			dataOut.writeInt(GameState.weaponsUnlocked);
			dataOut.writeInt(GameState.totalUpgrades);
			for (int i = 0; i < GameState.mapsWithoutRock.length; i++) {
				dataOut.writeInt(GameState.mapsWithoutRock[i]);
			}
			dataOut.writeInt(GameState.achievements.size());
			for (int i = 0; i < GameState.achievements.size(); i++) {
				dataOut.writeInt(GameState.achievements.elementAt(i));
			}
			// setRecord is used once a record exists and addRecord for the first one, so the store
			// keeps a single record.
			byte[] data = bos.toByteArray();
			if (store.getNumRecords() > 0) {
				store.setRecord(data, data.length);
			} else {
				store.addRecord(data, data.length);
			}
			dataOut.close();
			bos.close();
			store.close();
			return;
		} catch (Exception e) {
		}
	}

	/**
	 * Opens the shop overlay once. Saving first keeps the reload inside onEventUnlock(4) from
	 * dropping unsaved progress; that call then saves again. A call while the overlay is already
	 * open does nothing.
	 */
	private void openShop() {
		if (!shopOpenFlag) {
			saveGame();
			onEventUnlock(4);
			shopOpenFlag = true;
			if (shopImages == null) {
				shopImages = new Bitmap[2];
				shopImages[0] = GraphicsUtil.loadBitmap("menu/shop0.png");
				shopImages[1] = GraphicsUtil.loadBitmap("menu/shop1.png");
			}
		}
	}

	/**
	 * True if any weapon still has column 5 equal to 0. The shop offers item 1 only in that case,
	 * and onEventUnlock marks item 1 sold once it turns false.
	 */
	private static boolean hasLockedLevel() {
		boolean result = false;
		for (int i = 0; i < GameState.weapons.length; i++) {
			if (GameState.weapons[i][5] == 0) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Maps a device x to logical x: adds viewOffset.x and divides by the matrix's x scale, element
	 * 0. With scaleX 1.5 and offset 0, a touch at 600 gives 400. Before the first onDraw the
	 * matrix is the identity, so x passes through. The fractional part of the raw x is dropped
	 * first.
	 */
	public final float touchX(MotionEvent event) {
		float x = (int) event.getX();
		float[] matrixVals = new float[9];
		this.viewMatrix.getValues(matrixVals);
		return (x + this.viewOffset.x) / matrixVals[0];
	}

	/**
	 * Pauses once; a call while already paused does nothing. A battle in play moves to pause
	 * sub-screen 11, and enabled music and effects are paused. run() keeps redrawing but skips
	 * updates while paused.
	 */
	public final void pauseGame() {
		if (!this.paused) {
			this.paused = true;
			if (screenState == 9 && subState == 10 && this.battleScene != null) {
				changeSubScreen(11);
			}
			if (this.musicOn) {
				soundManager.pauseMusic(true);
				updateMusic();
			}
			if (this.soundOn) {
				soundManager.pauseSounds(true);
			}
		}
	}

	/**
	 * Switches to screen and loads its assets. It first hides the tutorial, clears tick and
	 * idleTicks, and drops every per-screen bitmap array and scene object, so anything the new
	 * screen draws must be loaded in its case below.
	 */
	public final void changeScreen(int screen) {
		if (tutorial != null) {
			tutorial.visible = false;
		}
		// Asks for a collection before the next screen's bitmaps are loaded.
		System.gc();
		screenState = screen;
		this.achiBitmaps = null;
		this.achiGray = null;
		tick = 0;
		idleTicks = 0;
		images = null;
		sliderScene = null;
		mapScene = null;
		shopScene = null;
		iconBitmaps = null;
		introScene = null;
		switch (screen) {
		// Splash: images[0] is the background, [1] the blinking prompt, [2] the veil for the
		// transition, and [3] the sliding logo, as onDraw uses them.
		case 0:
			images = new Bitmap[5];
			images[0] = GraphicsUtil.loadBitmap("lodin/lodin.png");
			images[1] = GraphicsUtil.loadBitmap("lodin/renyi.png");
			images[2] = GraphicsUtil.loadBitmap("pauseshadow.png");
			images[3] = GraphicsUtil.loadBitmap("lodin/logo61.png");
			break;
		case 1:
			setMusicTrack(8);
			images = new Bitmap[10];
			images[0] = GraphicsUtil.loadBitmap("menu/ui0.png");
			images[1] = GraphicsUtil.loadBitmap("menu/ui1.png");
			images[2] = GraphicsUtil.loadBitmap("menu/ui2.png");
			images[3] = GraphicsUtil.loadBitmap("menu/ui3.png");
			images[4] = GraphicsUtil.loadBitmap("menu/ui4.png");
			images[5] = GraphicsUtil.loadBitmap("menu/ui5.png");
			images[6] = GraphicsUtil.loadBitmap("menu/bangzhu.jpg");
			images[7] = GraphicsUtil.loadBitmap("menu/guanyu.png");
			images[8] = GraphicsUtil.loadBitmap("pauseshadow.png");
			// 58 achievement bitmaps: 0 to 54 are entry icons, 55 the entry frame, 56 the panel
			// and 57 the scroll thumb, as drawMenuItem and drawAchievement index them.
			this.achiBitmaps = new Bitmap[58];
			for (int i = 0; i < this.achiBitmaps.length; i++) {
				this.achiBitmaps[i] = GraphicsUtil.loadBitmap("achi/" + i + ".png");
			}
			// Grey copies are made only for 0 to 55, the icons and the frame, which is all the
			// grey pass draws.
			this.achiGray = new Bitmap[56];
			for (int i = 0; i < this.achiGray.length; i++) {
				this.achiGray[i] = GraphicsUtil.grayscale(this.achiBitmaps[i]);
			}
			break;
		// New-game setup: every progress field gets its starting value, then loadGame overwrites
		// them when a save exists, so these values stand only without a save.
		case 2:
			this.shopCounterA = 20;
			this.shopCounterB = 1;
			this.shopItems = new int[][] {
					{ 0, 0, 0, 0, 0 },
					{ 45, 76, 172, 325, 0 },
					{ 276, 74, 174, 328, 0 },
					{ 504, 76, 169, 322, 0 },
					{ 642, 0, 81, 73, 0 } };
			GameState.totalKills = 0;
			GameState.totalBossKills = 0;
			GameState.peakGold = 0;
			GameState.fourStarLevels = 0;
			GameState.weaponsUnlocked = 0;
			GameState.totalUpgrades = 0;
			GameState.mapsWithoutRock = new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
			this.tutorial = null;
			this.menuStage = 0;
			GameState.diamonds = 10;
			GameState.gold = 1000;
			this.tutorialDone = false;
			GameState.weapons = new int[][] {
					{ 1, 1, 0, 0, 0, 1 },
					{ 0, 0, 2200, 0, 1, 0 },
					{ 0, 0, 3500, 1, 2, 0 },
					{ 0, 0, 5100, 1, 4, 0 },
					{ 0, 0, 6500, 2, 2, 0 },
					{ 0, 0, 7000, 2, 4, 0 },
					{ 0, 0, 7200, 3, 1, 0 },
					{ 0, 0, 8300, 3, 2, 0 },
					{ 0, 0, 8900, 3, 4, 0 },
					{ 0, 0, 9300, 4, 1, 0 },
					{ 0, 0, 9800, 4, 4, 0 },
					{ 0, 0, 11000, 5, 1, 0 },
					{ 0, 0, 10500, 5, 2, 0 },
					{ 0, 0, 10100, 5, 3, 0 },
					{ 0, 0, 12500, 5, 4, 0 },
					{ 0, 0, 15000, 6, 1, 0 } };
			GameState.upgrades = new int[][] {
					{ 1, 1, 0, 0, 0 },
					{ 0, 1, 0, 10, 0 },
					{ 0, 1, 1, 10, 0 },
					{ 1, 1, 0, 0, 0 },
					{ 0, 1, 3, 6, 0 },
					{ 0, 1, 4, 9, 0 },
					{ 1, 1, 0, 0, 0 },
					{ 0, 1, 9, 8, 0 },
					{ 0, 1, 7, 7, 0 },
					{ 0, 1, 6, 9, 0 },
					{ 0, 1, 8, 8, 0 } };
			// unlockFlags is [3][8][6][6]: three blocks from buildRecordBlock, each 8 columns of 6
			// rows of {0, -1, -1, -1, -1, -1}.
			GameState.unlockFlags = new int[][][][] {
					buildRecordBlock(-1, 8),
					buildRecordBlock(-1, 8),
					buildRecordBlock(-1, 8) };

			// levelLocks is [mode][area][level], 3 x 8 x 6. onDraw on screen 5 reads it with
			// currentMode, currentArea and the slider's selected level; each level starts at 1
			// except the first.
			GameState.levelLocks = new int[][][] {
					{
							{ 0, 1, 1, 1, 1, 1 },
							{ 0, 1, 1, 1, 1, 1 },
							{ 0, 1, 1, 1, 1, 1 },
							{ 0, 1, 1, 1, 1, 1 },
							{ 0, 1, 1, 1, 1, 1 },
							{ 0, 1, 1, 1, 1, 1 },
							{ 0, 1, 1, 1, 1, 1 },
							{ 0, 1, 1, 1, 1, 1 }
					},
					{
							{ 0, 1, 1, 1, 1, 1 },
							{ 0, 1, 1, 1, 1, 1 },
							{ 0, 1, 1, 1, 1, 1 },
							{ 0, 1, 1, 1, 1, 1 },
							{ 0, 1, 1, 1, 1, 1 },
							{ 0, 1, 1, 1, 1, 1 },
							{ 0, 1, 1, 1, 1, 1 },
							{ 0, 1, 1, 1, 1, 1 } },
					{
							{ 0, 1, 1, 1, 1, 1 },
							{ 0, 1, 1, 1, 1, 1 },
							{ 0, 1, 1, 1, 1, 1 },
							{ 0, 1, 1, 1, 1, 1 },
							{ 0, 1, 1, 1, 1, 1 },
							{ 0, 1, 1, 1, 1, 1 },
							{ 0, 1, 1, 1, 1, 1 },
							{ 0, 1, 1, 1, 1, 1 } } };
			// Only chapter 0 is open, slot 0 holds weapon 0, slots 1 to 4 are empty (-1), and each
			// area starts with only mode 0 open.
			GameState.chapterOpen = new int[] { 1, 0, 0, 0, 0, 0, 0, 0 };
			GameState.equipSlots = new int[] { 0, -1, -1, -1, -1 };
			GameState.modeOpen = new int[][] {
					{ 1, 0, 0 }, { 1, 0, 0 }, { 1, 0, 0 },
					{ 1, 0, 0 }, { 1, 0, 0 },
					{ 1, 0, 0 }, { 1, 0, 0 }, { 1, 0, 0 } };

			loadSettings();
			if (hasSaveGame) {
				System.out.println("从存档读取");
				loadGame();
			}
			// A tutorial is created only when the save, or the fresh defaults, say it is not
			// finished.
			if (!this.tutorialDone) {
				tutorial = new Tutorial(this);
			}
			introScene = new IntroScene(this);
			break;
		case 3:
			setMusicTrack(8);
			int openCount = 0;
			for (int i = 0; i < GameState.chapterOpen.length; i++) {
				if (GameState.chapterOpen[i] == 1) {
					openCount++;
				}
			}
			// With all 8 chapters open the choice is 0, or 7 when unlockFlags[0][7][5][5] is still
			// -1. Otherwise the loop leaves the highest open index, so {1, 1, 1, 0, ...} selects
			// 2.
			if (openCount == 8) {
				this.selectedChapter = 0;
				if (GameState.chapterOpen[7] == 1 && GameState.unlockFlags[0][7][5][5] == -1) {
					this.selectedChapter = 7;
				}
			} else {
				for (int i = 0; i < GameState.chapterOpen.length; i++) {
					if (GameState.chapterOpen[i] == 1) {
						this.selectedChapter = i;
					}
				}
			}
			images = new Bitmap[10];
			images[0] = GraphicsUtil.loadBitmap("menu/mapbg.png");
			images[1] = GraphicsUtil.loadBitmap("menu/mapfg.png");
			images[2] = GraphicsUtil.loadBitmap("menu/uu.png");
			images[3] = GraphicsUtil.loadBitmap("tu/21.png");
			break;
		case 4:
			setMusicTrack(8);
			this.mapBitmaps = null;
			this.mapBitmaps = new Bitmap[6];
			// Loads the three map pictures GameState.mapIds lists for the current area; slots 3 to
			// 5 of mapBitmaps stay empty.
			for (int i = 0; i < 3; i++) {
				this.mapBitmaps[i] = GraphicsUtil.loadJpeg("map/" + GameState.mapIds[GameState.currentArea][i] + ".jpg");
			}
			images = new Bitmap[10];
			images[0] = GraphicsUtil.loadBitmap("menu/ui12.png");
			images[1] = GraphicsUtil.loadBitmap("menu/uu.png");
			images[2] = GraphicsUtil.loadBitmap("menu/ui11.png");
			break;
		case 5:
			this.mapBitmaps = null;
			this.mapBitmaps = new Bitmap[6];
			for (int i = 0; i < 3; i++) {
				this.mapBitmaps[i] = GraphicsUtil.loadJpeg("map/" + GameState.mapIds[GameState.currentArea][i] + ".jpg");
			}
			setMusicTrack(8);
			images = new Bitmap[10];
			images[0] = GraphicsUtil.loadBitmap("menu/ui12.png");
			images[1] = GraphicsUtil.loadBitmap("menu/uu.png");
			images[3] = GraphicsUtil.loadBitmap("menu/ui13.png");
			images[4] = GraphicsUtil.loadBitmap("menu/ui14.png");
			sliderScene = new LevelSelector();
			break;
		case 6:
			this.mapBitmaps = null;
			this.mapBitmaps = new Bitmap[6];
			for (int i = 0; i < 3; i++) {
				this.mapBitmaps[i] = GraphicsUtil.loadJpeg("map/" + GameState.mapIds[GameState.currentArea][i] + ".jpg");
			}
			setMusicTrack(8);
			mapScene = new WeaponPanel(this);
			break;
		case 7:
			this.mapBitmaps = null;
			setMusicTrack(8);
			shopScene = new UpgradeScreen(this);
			break;
		// Loading screen before a battle: resets lives and the progress bar, picks a tip and
		// switches music to the area's track.
		case 8:
			this.lives = 3;
			setMusicTrack(GameState.currentArea);
			// Tip index into menuLayouts, whose rows run from 0 to 8.
			this.menuIndex = GraphicsUtil.randomRange(0, 8);
			this.loadDone = false;
			this.loadProgress = 0;
			this.fadeAlpha = 0;
			this.fadeReversed = false;
			images = new Bitmap[10];
			images[0] = GraphicsUtil.loadBitmap("lodin/lodin0.png");
			images[1] = GraphicsUtil.loadBitmap("lodin/lodin1.png");
			images[2] = GraphicsUtil.loadBitmap("lodin/lodin2.png");
			break;
		// Builds or reuses the level, then enters play.
		case 9:
			ensureBattleScene();
			changeSubScreen(10);
			break;
		default:
			break;
		}
	}

	/**
	 * Builds an 8-entry array of columns, each 6 rows of {0, then defaultVal five times}. Only the
	 * first columns entries are filled; with columns below 8 the rest stay null. Every row is its
	 * own array, so rows can change independently.
	 */
	private static int[][][] buildRecordBlock(int defaultVal, int columns) {
		int[][][] block = new int[8][][];
		for (int c = 0; c < columns; c++) {
			int[][] column = new int[6][];
			for (int r = 0; r < 6; r++) {
				column[r] = new int[] { 0, defaultVal, defaultVal, defaultVal, defaultVal, defaultVal };
			}
			block[c] = column;
		}
		return block;
	}

	/**
	 * Stores both flags, then applies one. apply true pauses or resumes music to match musicOn;
	 * apply false pauses or resumes effects to match soundOn.
	 */
	public final void setSoundFlags(boolean musicFlag, boolean soundFlag, boolean apply) {
		this.musicOn = musicFlag;
		this.soundOn = soundFlag;
		if (apply) {
			if (this.musicOn) {
				this.soundManager.pauseMusic(false);
				updateMusic();
			} else {
				this.soundManager.pauseMusic(true);
				updateMusic();
			}
		} else if (this.soundOn) {
			this.soundManager.pauseSounds(false);
		} else {
			this.soundManager.pauseSounds(true);
		}
	}

	/**
	 * Same mapping as touchX along y, using the matrix's y scale, element 4, and viewOffset.y.
	 */
	public final float touchY(MotionEvent event) {
		float y = (int) event.getY();
		float[] matrixVals = new float[9];
		this.viewMatrix.getValues(matrixVals);
		return (y + this.viewOffset.y) / matrixVals[4];
	}

	/**
	 * Clears the pause, resumes enabled music and effects, and sets the activity's game view back
	 * as its content. A battle paused into sub-screen 11 stays there until the player resumes.
	 */
	public final void resumeGame() {
		if (this.paused) {
			this.paused = false;
		}
		if (this.musicOn) {
			soundManager.pauseMusic(false);
			updateMusic();
		}
		if (this.soundOn) {
			soundManager.pauseSounds(false);
		}
		updateMusic();
		gamemain.instance.setContentView(this.gameMain.gameView);
	}

	/**
	 * Switches the battle sub-screen. It resets the panel, fade and tally state that run() and
	 * drawResultPanel use, drops images and iconBitmaps, loads the new sub-screen's assets, and
	 * sets subState last. Sub-screen 10 loads nothing because the level draws itself.
	 */
	public final void changeSubScreen(int sub) {
		if (tutorial != null) {
			tutorial.visible = false;
		}
		tick = 0;
		images = null;
		iconBitmaps = null;
		pageState = 0;
		panelState = 0;
		fadeAlpha = 0;
		fadeReversed = false;
		rewardPercent = 0;
		rewardGold = 0;
		rewardDiamonds = 0;
		spinAngle = 0;
		iconScale = 0.0F;
		rewardStep = 0;
		switch (sub) {
		case 11:
			images = new Bitmap[3];
			images[0] = GraphicsUtil.loadBitmap("menu/ui4.png");
			images[1] = GraphicsUtil.loadBitmap("menu/u27.png");
			images[2] = GraphicsUtil.loadBitmap("menu/yin.png");
			break;
		case 12:
			// Sub-screen 12 records achievement 9, marks the tutorial done on first arrival, and
			// loads its panels, including the strip whose 19 px cells onDraw picks by lives.
			GameState.unlockAchievement(9);
			if (!this.tutorialDone) {
				this.tutorialDone = true;
				this.menuStage = 12;
			}
			playSound(16);
			images = null;
			images = new Bitmap[10];
			images[0] = GraphicsUtil.loadBitmap("menu/ui4.png");
			images[1] = GraphicsUtil.loadBitmap("menu/u27.png");
			images[2] = GraphicsUtil.loadBitmap("menu/u28.png");
			images[3] = GraphicsUtil.loadBitmap("menu/u100.png");
			break;
		case 13:
			// Sub-screen 13 records achievement 10 and loads the result images; the grade icon's
			// file name comes from battleScene.rank, so battleScene must be set.
			GameState.unlockAchievement(10);
			if (!this.tutorialDone) {
				this.tutorialDone = true;
				this.menuStage = 12;
			}
			playSound(28);
			// Indexed by rank: 1 to 4 pick s, a, b and c.
			String[] gradeNames = { "", "s", "a", "b", "c" };
			images = null;
			images = new Bitmap[10];
			images[0] = GraphicsUtil.loadBitmap("menu/ui4.png");
			images[1] = GraphicsUtil.loadBitmap("menu/u27.png");
			images[2] = GraphicsUtil.loadBitmap("menu/ui26.png");
			images[3] = GraphicsUtil.loadBitmap("lodin/lodin2.png");
			iconBitmaps = new Bitmap[10];
			iconBitmaps[0] = GraphicsUtil.loadBitmap("menu/yuan.png");
			iconBitmaps[1] = GraphicsUtil.loadBitmap("menu/" + gradeNames[battleScene.rank] + ".png");
			break;
		default:
			break;
		}
		subState = sub;
	}

	/**
	 * Changes music only when the track differs, so the repeated setMusicTrack(8) calls of the
	 * menu screens keep one track playing.
	 */
	public final void setMusicTrack(int track) {
		if (this.musicTrack != track) {
			this.musicTrack = track;
			updateMusic();
		}
	}

	/**
	 * Back key: an open shop overlay closes first; otherwise each screen steps back one level.
	 */
	public final void handleBack() {
		if (shopOpenFlag) {
			shopOpenFlag = false;
			shopImages = null;
		} else {
			back: switch (screenState) {
			case 1:
				// On the main menu, back closes the first open panel; with none open it sends
				// message 1 to the activity.
				for (int i = 0; i < panelOpen.length; i++) {
					if (panelOpen[i]) {
						panelOpen[i] = false;
						break back;
					}
				}
				gameMain.sendMessage(1);
				break;
			case 2:
				// Leaving the intro opens the chapter map with its fade-in veil, the same as the
				// intro's skip button.
				fadingOut = true;
				overlayAlpha = 255;
				changeScreen(3);
				break;
			case 3:
				// Ignored while the chapter map's fade-in runs.
				if (!fadingOut) {
					changeScreen(1);
				}
				break;
			case 4:
				changeScreen(3);
				break;
			case 5:
				changeScreen(4);
				break;
			case 6:
				if (mapScene != null) {
					changeScreen(5);
				}
				break;
			case 7:
				if (shopScene != null) {
					changeScreen(6);
					// Leaving UpgradeScreen saves only once the tutorial is done.
					if (tutorialDone) {
						saveGame();
					}
				}
				break;
			case 9:
				// In battle, back toggles between play (10) and pause (11).
				switch (subState) {
				case 10:
					changeSubScreen(11);
					break;
				case 11:
					changeSubScreen(10);
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
		}
	}

	public final void playSound(int id) {
		if (this.soundOn) {
			soundManager.playEffect(id);
		}
	}

	/**
	 * Starts billing for item "000" unless GameInterface already reports it active; the result
	 * goes to UnlockBillingListener. Exceptions are swallowed.
	 */
	public final void checkActivation() {
		try {
			if (!GameInterface.getActivateFlag("000")) {
				UnlockBillingListener unlockListener = new UnlockBillingListener(this);
				GameInterface.doBilling(this.gameMain, true, false, "000", unlockListener);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Applies an event to saved progress. It reloads the save first, so any unsaved change in
	 * memory is replaced, then applies the event and saves. Event 0 adds 20 diamonds, event 1
	 * unlocks one random weapon, and events 2 and 3 raise shopCounterA to 30 or shopCounterB to 2
	 * and mark shop items 2 or 3 sold. Any other value, such as 4 from openShop, only reloads and
	 * saves.
	 */
	public final void onEventUnlock(int event) {
		loadSettings();
		if (this.hasSaveGame) {
			loadGame();
		}
		if (event == 0) {
			GameState.diamonds += 20;
		}
		if (event == 1) {
			GameState.checkShopUnlocks();
			int lockedCount = 0;
			for (int i = 0; i < GameState.weapons.length; i++) {
				if (GameState.weapons[i][5] == 0) {
					lockedCount++;
				}
			}
			// Collects, in order, the indices of weapons whose column 5 is 0.
			int[] locked = new int[lockedCount];
			int filled = 0;
			for (int i = 0; i < GameState.weapons.length; i++) {
				if (GameState.weapons[i][5] == 0) {
					locked[filled] = i;
					filled++;
				}
			}
			// Picks one of them through GraphicsUtil.randomRange(0, count - 1) and sets its column
			// 5 to 1.
			int pick = GraphicsUtil.randomRange(0, locked.length - 1);
			if (GameState.weapons[locked[pick]][5] == 0) {
				GameState.weapons[locked[pick]][5] = 1;
			}
			// Once no weapon has column 5 at 0, item 1 is marked sold and the shop stops offering
			// it.
			if (!hasLockedLevel()) {
				this.shopItems[1][4] = 1;
			}
		}
		if (event == 2) {
			this.shopCounterA = 30;
			this.shopItems[2][4] = 1;
		}
		if (event == 3) {
			this.shopCounterB = 2;
			this.shopItems[3][4] = 1;
		}
		saveGame();
	}

	/**
	 * Writes billedFlag as the single boolean record of store "dataGam0j", the value the
	 * constructor reads back; errors are swallowed.
	 */
	public final void saveMusicFlag() {
		try {
			RecordStore store = RecordStore.open("dataGam0j");
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dataOut = new DataOutputStream(bos);
			dataOut.writeBoolean(this.billedFlag);
			byte[] data = bos.toByteArray();
			if (store.getNumRecords() > 0) {
				store.setRecord(data, data.length);
			} else {
				store.addRecord(data, data.length);
			}
			dataOut.close();
			bos.close();
			store.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Records achievement 11, refills health to maxHealth and sets reviveRequested on the level
	 * when one exists, then returns to play.
	 */
	public final void revive() {
		GameState.unlockAchievement(11);
		if (this.battleScene != null) {
			GameState.health = GameState.maxHealth;
			this.battleScene.reviveRequested = true;
		}
		changeSubScreen(10);
	}

	/**
	 * Battle controls on touch-down. A touch above the bottom bar (y 390 to 480) starts aiming.
	 * While a rock is being placed, the touch goes to each free spawn cell; otherwise, with no
	 * skill pending, it checks the turret, rock, weapon, health and pause buttons. Always returns
	 * false; onTouchEvent feeds the detector and consumes the event itself.
	 */
	@Override
	public final boolean onDown(MotionEvent event) {
		if (isBattleActive()) {
			if (!GraphicsUtil.containsPoint((int) touchX(event), (int) touchY(event), 0, 390, 854, 90)) {
				battleScene.startAiming();
			}
			GameLevel level = battleScene;
			int x = (int) touchX(event);
			int y = (int) touchY(event);
			if (level.placingRock) {
				// The rock button cancels placement; the cell loop below still runs for this
				// touch.
				if (GraphicsUtil.containsPoint(x, y, 777, 390, 77, 90) && level.placingRock) {
					level.placingRock = false;
				}
				for (int i = 0; i < level.spawnCells.length; i++) {
					// A cell takes part when its column 2 is 0 and its tile count is above 3.
					if (level.spawnCells[i][2] == 0) {
						int row = level.spawnCells[i][0];
						int col = level.spawnCells[i][1];
						if (level.tileCounts[row][col] > 3) {
							int cell = level.tileCounts[row][col];
							// the leading digit of the cell value gives the hit direction
							int direction = String.valueOf(cell).charAt(0) - '0';
							// For example, a tile value of 27 gives direction 2 and targets row -
							// 1 with 5 as last argument. Single-digit values 4 to 9, and leading
							// digits above 3, match no branch.
							if (direction == 1) {
								level.hitTarget(x, y, row + 2, col, i, -5);
							}
							if (direction == 2) {
								level.hitTarget(x, y, row - 1, col, i, 5);
							}
							if (direction == 3) {
								level.hitTarget(x, y, row, col + 1, i, 0);
							}
						}
					}
				}
				return false;
			}
			if (level.pendingSkill == -1) {
				for (int i = 0; i < GameState.turrets.length; i++) {
					// A turret button, 67x68 at (x, y + 390), is ready when column 0 is 0 and its
					// charge in column 3 has reached column 4. Tapping it makes it the pending
					// skill, whose target onTouchEvent then moves with the finger.
					if (GameState.turrets[i][0] == 0
							&& GameState.turrets[i][3] >= GameState.turrets[i][4]
							&& GraphicsUtil.containsPoint(x, y, GameState.turrets[i][1] + 0,
									GameState.turrets[i][2] + 390, 67, 68)) {
						if (level.activity.tutorial != null) {
							level.activity.tutorial.onAction(7);
						}
						level.pendingSkill = i;
					}
				}
				// Placing a rock needs a rock left and a full charge. Starting it empties
				// the charge and opens a 200-tick aiming window.
				if (GraphicsUtil.containsPoint(x, y, 777, 390, 77, 90)
						&& (!level.placingRock) && level.rocksLeft > 0
						&& level.progressSteps >= level.maxProgress && !level.placingRock) {
					level.placingRock = true;
					level.progressSteps = 0;
					level.alphaBlink = 200;
					level.blinkDown = false;
				}
				// The buttons at x 313 and 476 switch weapon in opposite directions through the
				// HUD.
				if (GraphicsUtil.containsPoint(x, y, 313, 412, 69, 68)) {
					if (level.activity.tutorial != null) {
						level.activity.tutorial.onAction(9);
					}
					level.activity.playSound(30);
					level.hud.switchWeapon(true);
				}
				if (GraphicsUtil.containsPoint(x, y, 476, 412, 69, 68)) {
					if (level.activity.tutorial != null) {
						level.activity.tutorial.onAction(9);
					}
					level.activity.playSound(30);
					level.hud.switchWeapon(false);
				}
				// Costs one diamond only while health is below the maximum; adding maxHealth and
				// clamping always fills it, so 30 of 100 becomes 130 and then 100.
				if (GraphicsUtil.containsPoint(x, y, 197, 15, 47, 46) && GameState.diamonds > 0) {
					if (GameState.health < GameState.maxHealth) {
						level.activity.playSound(30);
						GameState.health += GameState.maxHealth;
						GameState.diamonds--;
					}
					if (GameState.health > GameState.maxHealth) {
						GameState.health = GameState.maxHealth;
					}
				}
				// Pause button: goes to sub-screen 11.
				if (GraphicsUtil.containsPoint(x, y, 787, 2, 65, 66)) {
					level.activity.playSound(30);
					level.activity.changeSubScreen(11);
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Draws the current screen into the back buffer, then the shop overlay and debug readout,
	 * scales the buffer onto the view's canvas and sets frameReady, which releases the waiting
	 * game thread.
	 */
	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Collects garbage first when fewer than 420000 bytes of the allocated heap are free.
		if (Runtime.getRuntime().freeMemory() < 420000L) {
			System.gc();
		}
		this.screenCanvas = canvas;
		Canvas localCanvas = this.backCanvas;
		switch (screenState) {
		case 0: {
			GraphicsUtil.resetColor();
			// Splash: fill, background, then the logo at its sliding x and fading alpha. During
			// the transition the veil is drawn in place of the blinking prompt.
			GraphicsUtil.fillRect(localCanvas, 0, 0, 854, 480);
			GraphicsUtil.drawImage(localCanvas, images[0], 0, 0);
			Paint paint = new Paint();
			paint.setAlpha(this.logoAlpha > 255 ? 255 : this.logoAlpha);
			GraphicsUtil.drawImagePaint(localCanvas, images[3], this.logoX, 24, paint);
			if (this.transitioning) {
				drawTiledOverlay(localCanvas, images[2]);
				break;
			}
			Paint paint1 = new Paint();
			paint1.setAlpha(this.fadeAlpha > 255 ? 255 : this.fadeAlpha);
			GraphicsUtil.drawImagePaint(localCanvas, images[1], 314, 432, paint1);
			break;
		}
		case 1:
			drawMainMenu(localCanvas);
			break;
		case 2:
			if (this.introScene != null) {
				this.introScene.draw(localCanvas);
			}
			break;
		case 3:
			drawSelectScreen(localCanvas);
			drawTutorial(localCanvas);
			// Fade-in veil of the chapter map, drawn at overlayAlpha (never below 0) in the same
			// 4x4 tiling as drawTiled.
			if (this.fadingOut) {
				Paint paint = new Paint();
				paint.setAlpha(this.overlayAlpha < 0 ? 0 : this.overlayAlpha);
				for (int col = 0; col < 4; col++) {
					for (int row = 0; row < 4; row++) {
						GraphicsUtil.drawImagePaint(localCanvas, images[3], col * 214 + 0, row * 120 + 0, paint);
					}
				}
			}
			break;
		case 4:
			drawModeScreen(localCanvas);
			drawTutorial(localCanvas);
			break;
		case 5:
			GraphicsUtil.drawImage(localCanvas, images[0], 0, 0);
			GraphicsUtil.drawImage(localCanvas, images[1], 0, 0);
			GraphicsUtil.drawImage(localCanvas, images[4], 215, 0);
			if (this.sliderScene != null) {
				this.sliderScene.draw(localCanvas);
				// Button look for the selected level: a 1 in levelLocks picks the second look, cut
				// 104 px lower in images[3].
				if (GameState.levelLocks[GameState.currentMode][GameState.currentArea][this.sliderScene.selected] != 1) {
					GraphicsUtil.drawSpriteDefault(localCanvas, images[3], 0.0F, 0.0F, 166, 52, 0, 682.0F, 415.0F);
				} else {
					GraphicsUtil.drawSpriteDefault(localCanvas, images[3], 0.0F, 104.0F, 166, 52, 0, 682.0F, 415.0F);
				}
			}
			drawTutorial(localCanvas);
			break;
		case 6:
			if (this.mapScene != null) {
				this.mapScene.draw(localCanvas);
			}
			drawTutorial(localCanvas);
			break;
		case 7:
			if (this.shopScene != null) {
				this.shopScene.draw(localCanvas);
			}
			drawTutorial(localCanvas);
			break;
		case 8: {
			GraphicsUtil.drawImage(localCanvas, images[0], 0, 0);
			// Tip picture and caption are centred in a 274x259 box at (219, 76) and a 361x48 box
			// at (172, 335); a 228-wide picture starts at (274 - 228) / 2 + 219 = 242.
			int tip = this.menuIndex;
			GraphicsUtil.drawSpriteDefault(localCanvas, images[1],
					(float) this.menuLayouts[0][tip][0],
					(float) this.menuLayouts[0][tip][1],
					this.menuLayouts[0][tip][2],
					this.menuLayouts[0][tip][3], 0,
					(float) ((274 - this.menuLayouts[0][tip][2]) / 2 + 219),
					(float) ((259 - this.menuLayouts[0][tip][3]) / 2 + 76));
			GraphicsUtil.drawSpriteDefault(localCanvas, images[1],
					(float) this.menuLayouts[1][tip][0],
					(float) this.menuLayouts[1][tip][1],
					this.menuLayouts[1][tip][2],
					this.menuLayouts[1][tip][3], 0,
					(float) ((361 - this.menuLayouts[1][tip][2]) / 2 + 172),
					(float) ((48 - this.menuLayouts[1][tip][3]) / 2 + 335));
			if (!this.loadDone) {
				GraphicsUtil.drawSpriteDefault(localCanvas, images[1], 0.0F, 499.0F, 601, 28, 0, 126.0F, 431.0F);
				localCanvas.save();
				// The bar fill is clipped to loadProgress percent of 593 px; at 50 it shows 296
				// px.
				localCanvas.clipRect(130, 436, this.loadProgress * 593 / 100 + 130, 455);
				GraphicsUtil.drawSpriteDefault(localCanvas, images[1], 0.0F, 528.0F, 593, 19, 0, 130.0F, 436.0F);
				localCanvas.restore();
			} else if (this.fadeAlpha != 0) {
				Paint paint = new Paint();
				paint.setAlpha(this.fadeAlpha > 255 ? 255 : this.fadeAlpha);
				GraphicsUtil.drawImagePaint(localCanvas, images[2], 252, 432, paint);
			}
			drawTutorial(localCanvas);
			break;
		}
		case 9:
			if (this.battleScene != null) {
				this.battleScene.draw(localCanvas);
				drawTutorial(localCanvas);
			}
			if (subState == 11) {
				// Pause panel: frame, texts and two 167x49 buttons at (200, 300) and (480, 300),
				// the boxes onTouchEvent tests.
				GraphicsUtil.drawScaled(localCanvas, images[0], 139, 70, 0.8F);
				GraphicsUtil.drawSpriteDefault(localCanvas, images[1], 534.0F, 0.0F, 181, 176, 0, 336.0F, 152.0F);
				GraphicsUtil.drawSpriteDefault(localCanvas, images[1], 275.0F, 354.0F, 139, 41, 0, 357.0F, 85.0F);
				GraphicsUtil.drawImage(localCanvas, images[2], 628, 80);
				GraphicsUtil.drawSpriteDefault(localCanvas, images[1], 534.0F, 176.0F, 167, 49, 0, 200.0F, 300.0F);
				GraphicsUtil.drawSpriteDefault(localCanvas, images[1], 534.0F, 228.0F, 167, 49, 0, 480.0F, 300.0F);
			}
			if (subState == 12) {
				Paint paint1 = new Paint();
				if (this.pageState == 0) {
					switch (this.panelState) {
					case 0:
						paint1.setAlpha(this.fadeAlpha > 255 ? 255 : this.fadeAlpha);
						// While sliding in, the panel's y is 480 - fadeAlpha. run() stops at
						// fadeAlpha 390, which is y 90, the y panelState 1 uses.
						GraphicsUtil.drawImagePaint(localCanvas, images[2], 141, 480 - this.fadeAlpha, paint1);
						// lives picks a 19 px-wide cell starting 19 * lives from the strip's left
						// edge. Its y, 480 - fadeAlpha + 252, ends at 342, matching panelState 1.
						GraphicsUtil.drawSprite(localCanvas, images[3], this.lives * 19 + 0, 0.0F, 19, 23,
								576.0F, 480 - this.fadeAlpha + 252, paint1);
						break;
					case 1:
						GraphicsUtil.drawImage(localCanvas, images[2], 141, 90);
						GraphicsUtil.drawSprite(localCanvas, images[3], this.lives * 19 + 0, 0.0F, 19, 23,
								576.0F, 342.0F, paint1);
						break;
					default:
						break;
					}
				} else {
					// Second page: kill count and the two buttons at (90, 326) and (319, 326) that
					// onTouchEvent tests.
					GraphicsUtil.drawImage(localCanvas, images[0], 66, 27);
					GraphicsUtil.drawSpriteDefault(localCanvas, images[1], 567.0F, 354.0F, 134, 39, 0, 357.0F, 56.0F);
					GraphicsUtil.drawSpriteDefault(localCanvas, images[1], 257.0F, 0.0F, 259, 292, 0, 508.0F, 110.0F);
					GraphicsUtil.drawSpriteDefault(localCanvas, images[1], 0.0F, 363.0F, 62, 25, 0, 178.0F, 207.0F);
					GraphicsUtil.drawSpriteDefault(localCanvas, images[1], 275.0F, 292.0F, 211, 62, 0, 90.0F, 326.0F);
					GraphicsUtil.drawSpriteDefault(localCanvas, images[1], 0.0F, 398.0F, 210, 63, 0, 319.0F, 326.0F);
					GraphicsUtil.drawNumberTight(localCanvas, this.battleScene.uiSprites[7],
							"" + this.battleScene.killCount, 248, 206, textPaint);
				}
			}
			if (subState == 13) {
				drawResultPanel(localCanvas);
			}
			break;
		default:
			break;
		}
		// The shop overlay and debug readout are drawn last so they sit above every screen.
		drawShopOverlay(localCanvas);
		if (this.debugMode) {
			GraphicsUtil.resetColor();
			GraphicsUtil.drawText(this.backCanvas, "坐标显示X=" + this.debugX + "Y=" + this.debugY + "K="
					+ this.debugWidth + "G=" + this.debugHeight, 0, 0);
			GraphicsUtil.drawSegment(this.backCanvas, this.debugX, this.debugY, this.debugWidth, this.debugHeight);
		}
		// The matrix is rebuilt each frame from scaleX and scaleY; touchX and touchY read the same
		// matrix to undo the scaling.
		this.viewMatrix = new Matrix();
		this.viewMatrix.postScale(this.scaleX, this.scaleY);
		this.screenCanvas.setDrawFilter(drawFilter);
		this.screenCanvas.drawBitmap(this.backBuffer, this.viewMatrix, null);
		// Lets run() stop waiting and go on to the next tick.
		this.frameReady = true;
	}

	/**
	 * Ends battle aiming and, while the achievement list is scrolling, starts a five-tick glide
	 * with the vertical speed that run() carries out. A fling that arrives while a glide is
	 * running is ignored.
	 */
	@Override
	public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (isBattleActive()) {
			this.battleScene.onTouchRelease();
		}
		if (scrollActive) {
			if (!flingStarted) {
				flingStep = 0;
				this.flingStarted = true;
				this.flingVelocity = (int) velocityY;
				if (velocityY > 0.0F) {
					this.flingUp = false;
				} else {
					this.flingUp = true;
				}
			}
			GraphicsUtil.print("velocityY=" + velocityY);
		}
		return false;
	}

	/**
	 * A long press above the battle bar starts aiming, as onDown does.
	 */
	@Override
	public final void onLongPress(MotionEvent event) {
		if (isBattleActive() && !GraphicsUtil.containsPoint((int) touchX(event), (int) touchY(event), 0, 390, 854, 90)) {
			battleScene.startAiming();
		}
	}

	/**
	 * On screen 1 with the achievement panel open, scrolling moves the list by distanceY and
	 * cancels any glide. On screen 5 a horizontal drag in the slider band becomes a swipe. On
	 * screen 7 the scroll goes to UpgradeScreen.
	 */
	@Override
	public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		if (screenState == 1) {
			if (panelOpen[3]) {
				listOffset += distanceY;
				this.flingStarted = false;
				this.scrollActive = true;
			}
		} else if (screenState == 5) {
			int x = (int) touchX(e1);
			int y = (int) touchY(e1);
			if (GraphicsUtil.containsPoint(x, y, 0, 97, 854, 297)) {
				// A leftward swipe needs the finger more than 20 px left of where it went down and
				// a last step over 10 px: down at 500, now at 470 with a step of 12, calls
				// swipe(true).
				if (e1.getX() - e2.getX() > swipeDistance && Math.abs(distanceX) > swipeSpeed) {
					if (sliderScene != null) {
						sliderScene.swipe(true);
					}
				} else if (e2.getX() - e1.getX() > swipeDistance && Math.abs(distanceX) > swipeSpeed
						&& sliderScene != null) {
					sliderScene.swipe(false);
				}
			}
		} else if (screenState == 7 && this.shopScene != null) {
			shopScene.onScroll(e1, e2, distanceX, distanceY);
		}
		return false;
	}

	/**
	 * Runs handleTap while the finger rests, before it lifts, except on screens 7 and 9, which act
	 * only on release.
	 */
	@Override
	public final void onShowPress(MotionEvent e) {
		if (screenState != 7 && screenState != 9) {
			this.handleTap((int) this.touchX(e), (int) this.touchY(e));
		}
	}

	/**
	 * A plain tap ends battle aiming.
	 */
	@Override
	public final boolean onSingleTapUp(MotionEvent event) {
		if (isBattleActive()) {
			this.battleScene.onTouchRelease();
		}
		return false;
	}

	/**
	 * Main touch entry. The gesture detector sees every event first; in battle play a touch above
	 * the bar also aims. Touch-down then runs the current screen's buttons, touch-up finishes taps
	 * and slider presses, and move only feeds the debug box. Always returns true so the view keeps
	 * receiving the gesture.
	 */
	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		gestureDetector.onTouchEvent(event);
		if (screenState == 9 && subState == 10) {
			GameLevel level = battleScene;
			int x = (int) touchX(event);
			int y = (int) touchY(event);
			// A pending skill's target follows the finger on every event.
			if (level.pendingSkill != -1) {
				level.targetX = x;
				level.targetY = y;
			}
			if (!GraphicsUtil.containsPoint((int) touchX(event), (int) touchY(event), 0, 390, 854, 90)) {
				// Angle from the pivot (430, 466) with straight up as 0: atan2 gets the x offset
				// first and the upward offset second. A touch at (530, 366) gives atan2(100, 100),
				// a quarter of pi; points left of the pivot give negative values.
				float angle = GraphicsUtil.radToDeg((float) Math.atan2(
						(int) touchX(event) - 430,
						(int) -(touchY(event) - 466.0F)));
				// Only directions within 95 of straight up are taken, and none while a rock is
				// being placed.
				if (angle >= -95.0F && angle <= 95.0F && !battleScene.placingRock) {
					battleScene.aimAngle = angle;
					battleScene.setAiming(true, angle);
				}
			}
		}
		actions: switch (action) {
		case MotionEvent.ACTION_DOWN: {
			int x = (int) touchX(event);
			int y = (int) touchY(event);
			this.downX = x;
			this.downY = y;
			if (this.debugMode && !this.debugTouched) {
				this.debugX = x;
				this.debugY = y;
				this.debugTouched = true;
			}
			// While the shop overlay is up it takes the whole touch: items start billing with
			// their own listeners unless already bought, and row 4 closes the overlay.
			if (this.shopOpenFlag) {
				for (int i = 0; i < this.shopItems.length; i++) {
					if (GraphicsUtil.containsPoint(x, y,
							this.shopItems[i][0] + 65,
							this.shopItems[i][1] + 23,
							this.shopItems[i][2],
							this.shopItems[i][3])) {
						// Item 1 is offered while some weapon has column 5 at 0; items 2 and 3
						// only until shopCounterA is 30 and shopCounterB is 2.
						if ((i == 1) && (hasLockedLevel())) {
							try {
								PurchaseOneListener oneListener = new PurchaseOneListener(this);
								GameInterface.doBilling(this.gameMain, true, true, "001", oneListener);
							} catch (Exception e) {
							}
						}
						if ((i == 2) && (this.shopCounterA != 30)) {
							try {
								PurchaseTwoListener twoListener = new PurchaseTwoListener(this);
								GameInterface.doBilling(this.gameMain, true, true, "002", twoListener);
							} catch (Exception e) {
							}
						}
						if ((i == 3) && (this.shopCounterB != 2)) {
							try {
								PurchaseThreeListener threeListener = new PurchaseThreeListener(this);
								GameInterface.doBilling(this.gameMain, true, true, "004", threeListener);
							} catch (Exception e) {
							}
						}
						if (i == 4) {
							shopOpenFlag = false;
							shopImages = null;
						}
					}
				}
				break;
			}
			switch (screenState) {
			case 0:
				// Any touch on the splash starts the transition to the menu, once.
				if (GraphicsUtil.containsPoint(x, y, 0, 0, 854, 480) && !this.transitioning) {
					this.transitioning = true;
				}
				break;
			case 1:
				// The menu ignores touches while its fade-in veil is still up.
				if (!this.transitioning) {
					int panel = 0;
					while (true) {
						if (panel >= this.panelOpen.length) {
							// While a button is pressed, further touches wait for its action, so a
							// second action cannot queue behind it.
							for (int i = 0; i < this.buttonPressed.length; i++) {
								if (this.buttonPressed[i]) {
									break actions;
								}
							}
							for (int i = 0; i < this.buttonPressed.length; i++) {
								if (GraphicsUtil.containsPoint(x, y,
										this.sceneSprites[1][i][5],
										this.sceneSprites[1][i][6],
										this.sceneSprites[1][i][3],
										this.sceneSprites[1][i][4])
										&& !this.buttonPressed[i]) {
									this.playSound(30);
									this.buttonPressed[i] = true;
									// Resetting idleTicks delays the action in run() by about six
									// ticks, so the pressed look shows first.
									this.idleTicks = 0;
								}
							}
							break;
						}
						// Only the first open panel handles the touch; the buttons behind it are
						// not checked.
						if (this.panelOpen[panel]) {
							int leftMargin = (screenWidth - 747) / 2;
							if (((panel == 0) || (panel == 2))
									&& (GraphicsUtil.containsPoint(x, y, leftMargin + 680, 18, 67, 67))) {
								this.playSound(30);
								this.panelOpen[panel] = false;
							}
							// Panel 1 closes on a touch anywhere.
							if ((panel == 1) && (GraphicsUtil.containsPoint(x, y, 0, 0, screenWidth, screenHeight))) {
								this.playSound(30);
								this.panelOpen[panel] = false;
							}
							if (panel == 2) {
								// Panel 2's switches flip music, applied to the music track, or
								// sound, applied to effects.
								if (GraphicsUtil.containsPoint(x, y, leftMargin + 428, 176, 120, 46)) {
									this.playSound(30);
									this.musicOn = (!this.musicOn);
									setSoundFlags(this.musicOn, this.soundOn, true);
								}
								if (GraphicsUtil.containsPoint(x, y, leftMargin + 428, 277, 120, 46)) {
									this.playSound(30);
									this.soundOn = (!this.soundOn);
									setSoundFlags(this.musicOn, this.soundOn, false);
								}
							}
							if ((panel == 3)
									&& (GraphicsUtil.containsPoint(x, y, (screenWidth - 703) / 2 + 624, 92, 80, 80))) {
								this.playSound(30);
								this.panelOpen[panel] = false;
							}
							break;
						}
						panel++;
					}
				}
				break;
			case 2:
				if (this.introScene != null) {
					IntroScene intro = this.introScene;
					// Skip button in the corner: opens the chapter map with its fade-in veil.
					if (GraphicsUtil.containsPoint(x, y, 774, 400, 80, 80)) {
						intro.view.fadingOut = true;
						intro.view.overlayAlpha = 255;
						intro.view.changeScreen(3);
					}
				}
				break;
			case 3:
				// Taps wait until the fade-in veil is gone.
				if (!this.fadingOut) {
					// Hit areas as {width, height, x, y, chapter}; chapters 4 and 5 each have two
					// areas, so one chapter can be reached through more than one box.
					int[][] chapterAreas = {
							{ 101, 92, 268, 189, 4 },
							{ 334, 277, 35, 4, 0 },
							{ 297, 269, 15, 215, 1 },
							{ 248, 161, 355, 3, 2 },
							{ 113, 119, 363, 108, 3 },
							{ 214, 160, 255, 186, 4 },
							{ 281, 190, 312, 281, 5 },
							{ 93, 83, 479, 327, 5 },
							{ 232, 247, 479, 163, 6 },
							{ 223, 206, 631, 3, 7 } };
					if (GraphicsUtil.containsPoint(x, y, 0, 0, 85, 56)) {
						changeScreen(1);
						playSound(30);
					} else {
						for (int i = 0; i < chapterAreas.length; i++) {
							if (GraphicsUtil.containsPoint(x, y,
									chapterAreas[i][2], chapterAreas[i][3],
									chapterAreas[i][0], chapterAreas[i][1])) {
								this.playSound(30);
								// An open chapter is selected by the first tap and entered by the
								// second; a locked one shows a toast.
								if (GameState.chapterOpen[chapterAreas[i][4]] == 1) {
									if (this.selectedChapter != chapterAreas[i][4]) {
										this.selectedChapter = chapterAreas[i][4];
										break;
									}
									GameState.currentArea = this.selectedChapter;
									changeScreen(4);
									if (this.tutorial != null) {
										this.tutorial.onAction(0);
									}
									break;
								}
								GraphicsUtil.showToast("未开启");
							}
						}
					}
				}
				break;
			case 4:
				if (GraphicsUtil.containsPoint(x, y, 0, 0, 85, 56)) {
					playSound(30);
					changeScreen(3);
					break;
				}
				// Marks a press on an open mode; handleTap acts when it finds the mark.
				for (int i = 0; i < 3; i++) {
					if ((GameState.modeOpen[GameState.currentArea][i] == 1)
							&& GraphicsUtil.containsPoint(x, y,
									this.buttonRects[i][4],
									this.buttonRects[i][5],
									this.buttonRects[i][2],
									this.buttonRects[i][3])
							&& (this.buttonRects[i][6] == 0)) {
						this.buttonRects[i][6] = 1;
					}
				}
				break;
			case 5:
				if (GraphicsUtil.containsPoint(x, y, 0, 0, 85, 56)) {
					playSound(30);
					changeScreen(4);
				}
				// The button at (682, 415) confirms the selected level; pressed marks this touch
				// so a release on the centre card can confirm too.
				if ((GraphicsUtil.containsPoint(x, y, 682, 415, 166, 52)) && (this.sliderScene != null)) {
					playSound(30);
					this.sliderScene.confirm();
				}
				if (this.sliderScene != null) {
					this.sliderScene.pressed = true;
				}
				break;
			case 6:
				if (this.mapScene != null) {
					WeaponPanel panel = this.mapScene;
					if (GraphicsUtil.containsPoint(x, y, 0, 0, 85, 56)) {
						panel.gameView.playSound(30);
						panel.gameView.changeScreen(5);
					}
					if (GraphicsUtil.containsPoint(x, y, 682, 415, 166, 52)) {
						panel.gameView.playSound(30);
						panel.confirm();
					}
					for (int i = 0; i < 6; i++) {
						// Six cards in two rows of three: x = 208 + 165 * column, y 131 for the
						// top row and 251 for the bottom, each 115x102. The first tap selects a
						// card and a tap on the selected card confirms.
						if (GraphicsUtil.containsPoint(x, y, i < 3 ? i * 165 + 208 : (i - 3) * 165 + 208,
								i < 3 ? 131 : 251, 115, 102)) {
							panel.gameView.playSound(30);
							if (panel.selectedIndex != i) {
								panel.selectedIndex = i;
								break;
							}
							panel.confirm();
						}
					}
				}
				break;
			case 7:
				if (this.shopScene != null) {
					UpgradeScreen screen = this.shopScene;
					// At menuStage 4 and 5 these two buttons also notify the tutorial, and they
					// work even while isMenuMode() blocks the rest.
					if ((screen.view.menuStage == 4) && (GraphicsUtil.containsPoint(x, y, 84, 0, 174, 80))) {
						if (screen.view.tutorial != null) {
							screen.view.tutorial.onAction(4);
						}
						screen.view.playSound(30);
						screen.inStoreMode = true;
					}
					if ((screen.view.menuStage == 5) && (GraphicsUtil.containsPoint(x, y, 682, 415, 166, 52))) {
						if (screen.view.tutorial != null) {
							screen.view.tutorial.onAction(5);
						}
						screen.view.playSound(30);
						screen.view.changeScreen(8);
						screen.view.saveGame();
					}
					// Tabs, shop, back and start buttons; back and start save right after
					// switching screen.
					if (!screen.isMenuMode()) {
						if (GraphicsUtil.containsPoint(x, y, 699, 0, 155, 156)) {
							screen.view.openShop();
						}
						if (GraphicsUtil.containsPoint(x, y, 84, 0, 174, 80)) {
							screen.view.playSound(30);
							screen.inStoreMode = true;
						}
						if (GraphicsUtil.containsPoint(x, y, 258, 0, 174, 80)) {
							screen.view.playSound(30);
							screen.inStoreMode = false;
						}
						if (GraphicsUtil.containsPoint(x, y, 0, 0, 85, 56)) {
							screen.view.playSound(30);
							screen.view.changeScreen(6);
							screen.view.saveGame();
						}
						if (GraphicsUtil.containsPoint(x, y, 682, 415, 166, 52)) {
							screen.view.playSound(30);
							screen.view.changeScreen(8);
							screen.view.saveGame();
						}
						if (!screen.inStoreMode) {
							if (!screen.inStoreMode) {
								if (!screen.choosingSlot) {
									// Tapping slot 1 to 4 opens the candidate strip for it.
									// Breaking out at once keeps the check below from closing the
									// strip in the same touch.
									for (int slot = 1; slot < screen.slotPositions.length; slot++) {
										if (GraphicsUtil.containsPoint(x, y,
												screen.slotPositions[slot][0] + 132,
												screen.slotPositions[slot][1] + 402, 63, 62)) {
											screen.view.playSound(30);
											screen.slot = slot;
											screen.choosingSlot = true;
											screen.candidateOffset = 0;
											screen.candidates = null;
											int count = 0;
											// Candidates are weapons 1 and up whose columns 5 and
											// 1 are both 1. Entry 0 stays 0 and serves as the
											// choice that empties the slot.
											for (int w = 1; w < GameState.weapons.length; w++) {
												if ((GameState.weapons[w][5] == 1) && (GameState.weapons[w][1] == 1)) {
													count++;
												}
											}
											screen.candidates = new int[count + 1];
											int filled = 0;
											for (int w = 1; w < GameState.weapons.length; w++) {
												if ((GameState.weapons[w][5] == 1) && (GameState.weapons[w][1] == 1)) {
													screen.candidates[filled + 1] = w;
													filled++;
												}
											}
											break actions;
										}
									}
								}
								// A touch outside the strip closes it.
								if (screen.choosingSlot && !GraphicsUtil.containsPoint(x, y, 153, 313, 503, 87)) {
									screen.view.playSound(30);
									screen.choosingSlot = false;
									UpgradeScreen.refreshSlots();
								}
							}
						} else {
							int upgrade = 0;
							// Upgrade buttons are scanned first; a hit only selects and ends the
							// scan. With no hit, the two buy buttons for the selected upgrade are
							// checked.
							while (true) {
								if (upgrade >= GameState.upgrades.length) {
									// Buying works when column 0 is 1 and the level in column 1
									// has not reached shopCounterA.
									if (GameState.upgrades[screen.selectedUpgrade][0] == 1
											&& GameState.upgrades[screen.selectedUpgrade][1] != screen.view.shopCounterA) {
										if (GraphicsUtil.containsPoint(x, y, 504, 375, 120, 37)) {
											screen.view.playSound(30);
											// Price is indexed by level - 1: at level 3 gold uses
											// upgradeCosts[0][2] and diamonds upgradeCosts[1][2].
											int price = screen.upgradeCosts[0][GameState.upgrades[screen.selectedUpgrade][1] - 1];
											if (GameState.gold >= price) {
												GameState.gold -= price;
												GameState.upgrades[screen.selectedUpgrade][1]++;
												UpgradeScreen.refreshUpgrades();
												screen.onUpgraded();
											} else {
												GraphicsUtil.showToast("金钱不足！");
											}
										}
										if (GraphicsUtil.containsPoint(x, y, 502, 425, 123, 40)) {
											screen.view.playSound(30);
											int price = screen.upgradeCosts[1][GameState.upgrades[screen.selectedUpgrade][1] - 1];
											if (GameState.diamonds >= price) {
												GameState.diamonds -= price;
												GameState.upgrades[screen.selectedUpgrade][1]++;
												UpgradeScreen.refreshUpgrades();
												screen.onUpgraded();
												break;
											}
											GraphicsUtil.showToast("钻石不足！");
										}
									}
									break;
								}
								if (GraphicsUtil.containsPoint(x, y, screen.layoutRects[2][upgrade][0],
										screen.layoutRects[2][upgrade][1], 142, 54)) {
									screen.selectedUpgrade = upgrade;
									screen.view.playSound(30);
									break;
								}
								upgrade++;
							}
						}
					}
				}
				break;
			case 8:
				// Once loading is done, any touch enters the battle.
				if (this.loadDone && GraphicsUtil.containsPoint(x, y, 0, 0, 854, 480)) {
					changeScreen(9);
				}
				break;
			case 9:
				switch (subState) {
				case 10:
					break;
				case 11:
					// Pause buttons: two send messages 4 and 8 to the activity, and the third
					// resumes play.
					if (GraphicsUtil.containsPoint(x, y, 200, 300, 167, 49)) {
						playSound(30);
						this.gameMain.sendMessage(4);
					}
					if (GraphicsUtil.containsPoint(x, y, 607, 71, 112, 96)) {
						playSound(30);
						this.gameMain.sendMessage(8);
					}
					if (GraphicsUtil.containsPoint(x, y, 480, 300, 167, 49)) {
						playSound(30);
						changeSubScreen(10);
					}
					break;
				case 12:
					if (this.pageState == 0) {
						// Page 0 reacts only once the panel has finished sliding in (panelState
						// 1).
						if (this.panelState == 1) {
							if (GraphicsUtil.containsPoint(x, y, 236, 259, 132, 79)) {
								playSound(30);
								this.pageState = 1;
							}
							if (GraphicsUtil.containsPoint(x, y, 491, 259, 132, 80)) {
								playSound(30);
								// With lives left, the second button starts billing through
								// LifeBillingListener; with none it goes to page 1.
								if (this.lives > 0) {
									try {
										LifeBillingListener lifeListener = new LifeBillingListener(this);
										GameInterface.doBilling(this.gameMain, true, true, "005", lifeListener);
										break;
									} catch (Exception e) {
										break;
									}
								}
								this.pageState = 1;
							}
						}
						break;
					}
					// Page 1 buttons release the level, then open the loading screen, which builds
					// a new level, or UpgradeScreen.
					if (GraphicsUtil.containsPoint(x, y, 90, 326, 211, 62)) {
						playSound(30);
						if (this.battleScene != null) {
							this.battleScene.release();
							this.battleScene = null;
						}
						changeScreen(8);
					}
					if (GraphicsUtil.containsPoint(x, y, 319, 326, 210, 63)) {
						playSound(30);
						if (this.battleScene != null) {
							this.battleScene.release();
							this.battleScene = null;
						}
						changeScreen(7);
					}
					break;
				case 13:
					// Page 0 turns to the tally page on any touch once the panel is in place.
					if (this.pageState == 0) {
						if (this.panelState == 1 && GraphicsUtil.containsPoint(x, y, 0, 0, screenWidth, screenWidth)) {
							this.pageState = 1;
						}
						break;
					}
					// The buttons respond only after the tally has reached step 4.
					if (this.rewardStep >= 4) {
						if (GraphicsUtil.containsPoint(x, y, 117, 322, 211, 62)) {
							playSound(30);
							if (this.battleScene != null) {
								this.battleScene.release();
								this.battleScene = null;
							}
							changeScreen(8);
							saveGame();
						}
						if (GraphicsUtil.containsPoint(x, y, 352, 322, 211, 62)) {
							playSound(30);
							if (this.battleScene != null) {
								// nextMap picks where the second button leads: 0 the WeaponPanel
								// screen, 1 the level slider, 2 the chapter map.
								this.returnScreen = this.battleScene.nextMap;
								this.battleScene.release();
								this.battleScene = null;
							}
							if (this.returnScreen == 0) {
								changeScreen(6);
							} else if (this.returnScreen == 1) {
								changeScreen(5);
							} else if (this.returnScreen == 2) {
								changeScreen(3);
							}
							saveGame();
						}
					}
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			break;
		}
		case MotionEvent.ACTION_UP:
			if (isBattleActive()) {
				this.battleScene.onTouchRelease();
			}
			// Level slider release: a tap in the band picks the left side, right side or centre
			// unless the gesture was a swipe; swiped and pressed are then reset for the next
			// touch.
			if ((screenState == 5) && (this.sliderScene != null)) {
				LevelSelector levelSlider = this.sliderScene;
				int mx = (int) touchX(event);
				int my = (int) touchY(event);
				if ((!levelSlider.swiped) && (GraphicsUtil.containsPoint(mx, my, 0, 97, 854, 297))) {
					// The centre card confirms only if this touch began on screen 5 and set
					// pressed.
					if (GraphicsUtil.containsPoint(mx, my, 255, 123, 389, 218) && levelSlider.pressed) {
						levelSlider.pressed = false;
						GraphicsUtil.host.playSound(30);
						levelSlider.confirm();
					}
					// The side areas move selected by one within 0 to 5 and start the slide in
					// run(); the flags block another step until the slide ends.
					if ((GraphicsUtil.containsPoint(mx, my, 14, 111, 213, 266)) && (!levelSlider.leftPressed)) {
						levelSlider.leftPressed = true;
						if (levelSlider.selected > 0) {
							levelSlider.selected -= 1;
						}
					}
					if ((GraphicsUtil.containsPoint(mx, my, 653, 112, 181, 264)) && (!levelSlider.rightPressed)) {
						levelSlider.rightPressed = true;
						if (levelSlider.selected < 5) {
							levelSlider.selected += 1;
						}
					}
				}
				if (levelSlider.swiped) {
					levelSlider.swiped = false;
				}
				levelSlider.pressed = false;
			}
			// Every release also runs handleTap.
			handleTap((int) touchX(event), (int) touchY(event));
			break;
		case MotionEvent.ACTION_MOVE: {
			int x = (int) touchX(event);
			int y = (int) touchY(event);
			// Debug box: its size follows the finger from the corner set on touch-down.
			if (this.debugMode) {
				this.debugWidth = (x - this.debugX);
				this.debugHeight = (y - this.debugY);
			}
			switch (screenState) {
			case 9:
				switch (subState) {
				case 10:
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			break;
		}
		default:
			break;
		}
		return true;
	}

	/**
	 * Game loop. While not paused, each tick animates the tutorial pointer, advances the current
	 * screen's state and fires a requested vibration. Paused or not, it then bumps the counters,
	 * asks for a redraw, waits for onDraw and sleeps the rest of frameDelay.
	 */
	@Override
	public final void run() {
		while (!this.stopped) {
			if (!this.paused) {
				// A finished tutorial is dropped here, so its drawing and steps stop.
				if (this.tutorialDone && this.tutorial != null) {
					this.tutorial = null;
				}
				// The pointer does not animate on sub-screens 11 to 13.
				if ((subState != 11 && subState != 12 && subState != 13) && this.tutorial != null) {
					Tutorial t = this.tutorial;
					// frame alternates between 0 and 1 every third tick.
					if (t.frameTimer < 2) {
						t.frameTimer += 1;
					} else {
						t.frameTimer = 0;
						if (t.frame <= 0) {
							t.frame += 1;
						} else {
							t.frame = 0;
						}
					}
					if (t.moving) {
						// A move begins only after six ticks of moveDelay.
						if (t.moveDelay < 6) {
							t.moveDelay += 1;
						} else {
							if (t.view.menuStage == 2 && t.animating) {
								if (t.x < 450) {
									// speed grows by 2 each tick and x gains speed + 5: from speed
									// 0 that is +7, +9, +11, until x reaches 450.
									t.x += (t.speed += 2) + 5;
								} else {
									t.animating = false;
								}
							}
							if (t.view.menuStage == 7 && t.animating) {
								if (t.x < 160) {
									// speed rises twice per tick: from 0, x gains 2 and y loses 3,
									// then x gains 4 and y loses 5, until x reaches 160.
									t.x += t.speed++ + 2;
									t.y -= t.speed++ + 2;
								} else {
									t.animating = false;
								}
							}
						}
					}
					t.visible = false;

					if (t.isStep(3, 0)) {
						t.moveTo(150, 100);
					}
					if (t.isStep(4, 1)) {
						t.moveTo(250, 240);
					}
					if (t.isStep(5, 2) && t.view.sliderScene != null) {
						// On the level slider the pointer stays put while the first level is
						// selected, and otherwise slides in again from x 20.
						if (t.view.sliderScene.selected == 0) {
							t.moving = false;
							t.moveTo(400, 250);
						} else {
							t.moving = true;
							if (!t.animating) {
								t.x = 20;
								t.speed = 0;
								t.moveDelay = 0;
								t.animating = true;
							}
						}
					}
					if (t.isStep(6, 3)) {
						t.moveTo(300, 200);
					}
					if (t.isStep(7, 4)) {
						t.moveTo(200, 50);
					}
					if (t.isStep(7, 5)) {
						t.moveTo(800, 420);
						t.moving = false;
					}
					if (t.isStep(9, 7) && subState == 10) {
						if (!t.moving) {
							t.moving = true;
						} else if (!t.animating) {
							t.moveTo(40, 420);
							t.speed = 0;
							t.moveDelay = 0;
							t.animating = true;
						}
					}
					if (t.isStep(9, 9) && subState == 10) {
						t.moving = false;
						t.moveTo(500, 430);
					}
					if (t.isStep(9, 10)) {
						// Reaching this step finishes the tutorial; the next tick drops it.
						t.view.tutorialDone = true;
					}
				}
				switch (screenState) {
				case 0:
					// The veil rises by fadeStep, 51: 0, 51, ... 255 in five ticks, then the menu
					// opens. transitionAlpha carries 255 into screen 1.
					if (this.transitioning) {
						if (this.transitionAlpha < 255) {
							this.transitionAlpha += this.fadeStep;
						} else {
							changeScreen(1);
						}
					}
					// The logo fades in by 5 a tick and slides from x -324 in 40 px steps until at
					// least 527; 22 steps end at 556.
					if (!this.logoHold) {
						if (this.logoAlpha < 255) {
							this.logoAlpha += 5;
						}
						if (this.logoX < 527) {
							this.logoX += 40;
						}
					}
					// The prompt's alpha goes up in steps of 20 from 0 to 260, then back down to
					// 0; drawing clamps it at 255.
					if (!this.fadeReversed) {
						if (this.fadeAlpha < 255) {
							this.fadeAlpha += 20;
							break;
						}
						this.fadeReversed = true;
						break;
					}
					if (this.fadeAlpha > 0) {
						this.fadeAlpha -= 20;
						break;
					}
					this.fadeReversed = false;
					break;
				case 1:
					// The fling glides over 5 ticks, each moving a fifth of the velocity. For
					// example, a velocity of -2000 adds 400 per tick, 2000 in total. The offset,
					// whether flung or dragged, is then held within 0..4732.
					if (this.scrollActive) {
						if (this.flingStarted) {
							if (this.flingStep < 5) {
								this.flingStep += 1;
								this.listOffset -= this.flingVelocity / 5;
							} else {
								this.flingStep = 0;
								this.flingStarted = false;
							}
						}
						if (this.listOffset <= 0) {
							this.listOffset = 0;
							this.flingStarted = false;
						} else if (this.listOffset >= 4732) {
							this.listOffset = 4732;
							this.flingStarted = false;
						}
					}
					// The veil kept from the splash fades out 51 a tick from 255 to 0, and the
					// menu takes touches again once it is gone.
					if (this.transitioning) {
						if (this.transitionAlpha > 0) {
							this.transitionAlpha -= 51;
						} else {
							this.transitionAlpha = 0;
							this.transitioning = false;
						}
					}
					// Deferred button actions run once idleTicks, reset on press, passes 5, about
					// six ticks later; each press is then cleared.
					if (this.idleTicks > 5) {
						for (int i = 0; i < this.buttonPressed.length; i++) {
							if (this.buttonPressed[i]) {
								switch (i) {
								case 0:
									changeScreen(2);
									break;
								case 1:
									this.gameMain.sendMessage(2);
									break;
								case 2:
									this.panelOpen[2] = true;
									break;
								case 3:
									this.panelOpen[1] = true;
									break;
								case 4:
									this.panelOpen[0] = true;
									break;
								case 5:
									this.gameMain.sendMessage(1);
									break;
								case 6:
									this.gameMain.sendMessage(10);
									break;
								case 7:
									openShop();
									break;
								case 8:
									this.listOffset = 0;
									this.flingStarted = false;
									this.scrollActive = false;
									this.panelOpen[3] = true;
									break;
								default:
									break;
								}
								this.buttonPressed[i] = false;
							}
						}
					}
					// Panels fade 25 a tick: opening runs 0, 25, ... 250, 275, and closing comes
					// back down and settles at 0.
					for (int i = 0; i < this.panelOpen.length; i++) {
						if (this.panelOpen[i]) {
							if (this.panelAlpha[i] < 255) {
								this.panelAlpha[i] += 25;
							}
						} else if (this.panelAlpha[i] > 0) {
							this.panelAlpha[i] -= 25;
						} else {
							this.panelAlpha[i] = 0;
						}
					}
					break;
				case 2:
					if (this.introScene != null) {
						IntroScene intro = this.introScene;
						if (intro.ending) {
							intro.promptVisible = false;
							// Ending: the top curtain closes 50 a tick, then the bottom one 10 a
							// tick, each to at least 157, then a fade of 60 a tick that passes 255
							// opens the chapter map.
							if (intro.endPhase == 0) {
								intro.blinkAlpha = 255;
								if (intro.topCurtain < 157) {
									intro.topCurtain += 50;
								} else {
									intro.endPhase = 1;
								}
							} else if (intro.endPhase == 1) {
								if (intro.bottomCurtain < 157) {
									intro.bottomCurtain += 10;
								} else {
									intro.fadeStarted = true;
									if (intro.fadeStarted) {
										if (intro.fadeAlpha < 255) {
											intro.fadeAlpha += 60;
										} else {
											intro.view.fadingOut = true;
											intro.view.overlayAlpha = 255;
											intro.view.changeScreen(3);
										}
									}
								}
							}
						} else if (!intro.blinkDown) {
							if (intro.blinkAlpha < 200) {
								intro.blinkAlpha += 40;
							} else {
								intro.blinkAlpha = 200;
								intro.blinkDown = true;
							}
						} else if (intro.blinkAlpha > 0) {
							intro.blinkAlpha -= 40;
						} else {
							intro.blinkAlpha = 0;
							intro.blinkDown = false;
						}
						if (intro.frame < 2) {
							intro.frame += 1;
						} else {
							intro.frame = 0;
						}
						// introTimer counts down 4 a tick; when it runs out introOver is set and
						// flashOn is raised once.
						if (intro.introTimer > 0) {
							intro.introTimer -= 4;
						} else {
							if (!intro.introOver) {
								intro.flashOn = true;
							}
							intro.introOver = true;
						}
						intro.toggle += 1;
						if (intro.toggle > 1) {
							intro.toggle = 0;
						}
						intro.ticks += 1;
						if (intro.zoom < 1.0F) {
							intro.zoom += 0.0001F;
						}
						if (intro.scale < 1.0F) {
							intro.scale += 0.002F;
						}
						if (intro.bgAlpha < 255) {
							intro.bgAlpha += 1;
						}
						// startDelay counts up from below 0 and sets ending when it reaches 0.
						if (intro.startDelay < 0) {
							intro.startDelay += 1;
						} else {
							intro.ending = true;
						}
						if (intro.textDelay < 0) {
							intro.textDelay += 1;
						}
						// The text slides in 16 a tick until past 102, then scrolls 2 a tick.
						if (intro.textShown) {
							if (intro.textOffset < 102) {
								intro.textOffset += 16;
							} else {
								intro.scroll += 2;
								intro.scrollTicks += 1;
							}
						}
						if (intro.introOver) {
							// After the timer, a panel opens 16 a tick up to 176, holds for 40
							// ticks with the flash turned off after 20, then the text and prompt
							// appear; after that the panel closes 16 a tick.
							if (!intro.textShown) {
								if (intro.panelHeight < 164) {
									intro.panelHeight += 16;
									break;
								}
								if (intro.holdTicks < 40) {
									intro.holdTicks += 1;
									if (intro.holdTicks >= 20) {
										intro.flashOn = false;
									}
									break;
								}
								if (!intro.textShown) {
									intro.promptVisible = true;
								}
								intro.textShown = true;
								break;
							}
							if (intro.panelHeight > 0) {
								intro.panelHeight -= 16;
							}
						}
					}
					break;
				case 3:
					// Drives the chapter pulse described at pulseState.
					if (this.pulseState[0] == 0) {
						if (this.pulseState[1] > 150) {
							this.pulseState[1] -= 20;
						} else {
							this.pulseState[0] = 1;
						}
					} else if (this.pulseState[1] < 255) {
						this.pulseState[1] += 20;
					} else {
						this.pulseState[0] = 0;
					}
					// The fade-in veil drops 20 a tick to 0 and then stops blocking taps.
					if (this.fadingOut) {
						if (this.overlayAlpha > 0) {
							this.overlayAlpha -= 20;
							break;
						}
						this.overlayAlpha = 0;
						this.fadingOut = false;
					}
					break;
				case 5:
					if (this.sliderScene != null) {
						LevelSelector slider = this.sliderScene;
						// Slide to the newly selected level: scrollOffset moves a fifth of
						// itemSpacing a tick, so five ticks. The new item grows by 0.12 a tick,
						// the old one shrinks unless it is at 0.4, and a sound plays on arrival.
						if (slider.rightPressed) {
							if (slider.scrollOffset < slider.selected * slider.itemSpacing) {
								slider.scrollOffset += slider.itemSpacing / 5;
								slider.itemScales[slider.selected][0] += 0.12F;
								if (slider.itemScales[slider.selected - 1][0] != 0.4F) {
									slider.itemScales[slider.selected - 1][0] -= 0.12F;
								}
								if (slider.scrollOffset >= slider.selected * slider.itemSpacing) {
									GraphicsUtil.host.playSound(17);
								}
							} else {
								slider.rightPressed = false;
							}
						}
						if (slider.leftPressed) {
							if (slider.scrollOffset > slider.selected * slider.itemSpacing) {
								slider.scrollOffset -= slider.itemSpacing / 5;
								slider.itemScales[slider.selected][0] += 0.12F;
								if (slider.itemScales[slider.selected + 1][0] != 0.4F) {
									slider.itemScales[slider.selected + 1][0] -= 0.12F;
								}
								int offset = slider.scrollOffset;
								int index = slider.selected;
								if (offset <= slider.itemSpacing * index) {
									GraphicsUtil.host.playSound(17);
								}
								break;
							}
							slider.leftPressed = false;
						}
					}
					break;
				case 6:
					if (this.mapScene != null) {
						WeaponPanel panel = this.mapScene;
						// animTimer loops from 0 to 86 in steps of 2.
						if (panel.animTimer < 85) {
							panel.animTimer += 2;
							break;
						}
						panel.animTimer = 0;
					}
					break;
				case 7:
					if (this.shopScene != null) {
						UpgradeScreen screen = this.shopScene;
						if (!screen.inStoreMode) {
							// Weapon view: each of the three buttons is dimmed to alpha 50 when
							// the selected weapon's value at index 11, 12 or 13 of weaponStats is
							// 0.
							if (GameState.weaponStats[screen.selectedIndex][11] == 0) {
								screen.buttonPaints[0].setAlpha(50);
							} else {
								screen.buttonPaints[0].setAlpha(255);
							}
							if (GameState.weaponStats[screen.selectedIndex][12] == 0) {
								screen.buttonPaints[1].setAlpha(50);
							} else {
								screen.buttonPaints[1].setAlpha(255);
							}
							if (GameState.weaponStats[screen.selectedIndex][13] == 0) {
								screen.buttonPaints[2].setAlpha(50);
								break;
							}
							screen.buttonPaints[2].setAlpha(255);
							break;
						}
						// Upgrade view: rotation goes up 6 a tick and wraps after 360. The upgrade
						// effect then runs in three phases: alpha up 50 and offset up 60 a tick
						// until alpha reaches 255, offset up 40 while under 40, then alpha down 10
						// a tick to 0.
						if (screen.rotation < 360) {
							screen.rotation += 6;
						} else {
							screen.rotation = 0;
						}
						if (screen.showingEffect) {
							switch (screen.effectPhase) {
							case 0:
								if (screen.effectAlpha < 255) {
									screen.effectAlpha += 50;
									screen.effectOffset += 60;
									break;
								}
								screen.effectPhase++;
								break;
							case 1:
								if (screen.effectOffset < 40) {
									screen.effectOffset += 40;
									break;
								}
								screen.effectPhase++;
								break;
							case 2:
								if (screen.effectAlpha > 0) {
									screen.effectAlpha -= 10;
									break;
								}
								screen.showingEffect = false;
								break;
							default:
								break;
							}
						}
					}
					break;
				case 8:
					// The loading bar gains 2 a tick, 50 ticks to 100. The level is built once
					// progress passes 50, so it exists before the bar fills; after that the prompt
					// blinks like the splash one.
					if (!this.loadDone) {
						if (this.loadProgress < 100) {
							this.loadProgress += 2;
						} else {
							this.loadDone = true;
						}
						if (this.loadProgress > 50) {
							ensureBattleScene();
						}
						break;
					}
					if (!this.fadeReversed) {
						if (this.fadeAlpha < 255) {
							this.fadeAlpha += 20;
							break;
						}
						this.fadeReversed = true;
						break;
					}
					if (this.fadeAlpha > 0) {
						this.fadeAlpha -= 20;
						break;
					}
					this.fadeReversed = false;
					break;
				case 9:
					switch (subState) {
					case 10:
						// Sub-screen 10: the level runs its own update once per tick.
						this.battleScene.update();
						break;
					case 12:
						if (this.pageState == 0) {
							switch (this.panelState) {
							case 0:
								// The panel slides in 26 a tick for 15 ticks up to 390, then
								// panelState 1 holds it.
								if (this.fadeAlpha < 390) {
									this.fadeAlpha += 26;
									break;
								}
								this.fadeAlpha = 0;
								this.panelState = 1;
								break;
							default:
								break;
							}
						}
						break;
					case 13:
						// Sub-screen 13, page 0: the panel comes in 20 a tick, then its prompt
						// blinks. The tally below runs only on the second page.
						if (this.pageState == 0) {
							switch (this.panelState) {
							case 0:
								if (this.fadeAlpha < 255) {
									this.fadeAlpha += 20;
									break;
								}
								this.fadeAlpha = 0;
								this.panelState = 1;
								break;
							case 1:
								if (!this.fadeReversed) {
									if (this.fadeAlpha < 255) {
										this.fadeAlpha += 20;
										break;
									}
									this.fadeReversed = true;
									break;
								}
								if (this.fadeAlpha > 0) {
									this.fadeAlpha -= 20;
									break;
								}
								this.fadeReversed = false;
								break;
							default:
								break;
							}
							break;
						}
						// The ring behind the grade icon turns 10 a tick and wraps after 360.
						if (this.spinAngle < 360) {
							this.spinAngle += 10;
						} else {
							this.spinAngle = 0;
						}
						// reward tally: grade icon, then percent, gold, diamonds
						switch (this.rewardStep) {
						// The grade icon grows 0.1 a tick for about ten ticks, then is pinned at
						// 1.0.
						case 0:
							if (this.iconScale < 1.0F) {
								this.iconScale += 0.1F;
								break;
							}
							this.iconScale = 1.0F;
							this.rewardStep++;
							break;
						case 1:
							// The percent counts up to 5 a tick. healthPercent 73 takes 15 ticks,
							// the last reaching 73 and moving on to step 2.
							for (int i = 0; i < 5; i++) {
								if (this.rewardPercent < this.battleScene.healthPercent) {
									this.rewardPercent++;
								} else {
									this.rewardStep = 2;
								}
							}
							break;
						case 2:
							// Gold is counted and credited 10 at a time, up to 50 a tick: a reward
							// of 120 reads 50, 100, then 120 on the third tick, when step 3
							// begins. Each credit calls GameState.onGoldChanged.
							for (int i = 0; i < 5; i++) {
								if (this.rewardGold < this.battleScene.reward) {
									this.rewardGold += 10;
									GameState.gold += 10;
									GameState.onGoldChanged();
								} else {
									this.rewardStep = 3;
								}
							}
							break;
						case 3:
							// One diamond a tick until bonusRoll is reached.
							if (this.rewardDiamonds < this.battleScene.bonusRoll) {
								GameState.diamonds++;
								this.rewardDiamonds++;
								break;
							}
							this.rewardStep = 4;
							break;
						case 4:
							// Step 4 runs GameState.applyResult exactly once; step 5 matches no
							// case, so the tally stops there.
							GameState.applyResult();
							this.rewardStep++;
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
				// A vibration request is consumed even when vibration is off. The pattern is wait
				// 10 ms, buzz 100, wait 20, buzz 200, with no repeat.
				if (this.vibrateRequest == 1) {
					this.vibrateRequest = 0;
					if (this.vibrateEnabled) {
						this.vibrator.vibrate(new long[] { 10L, 100L, 20L, 200L }, -1);
					}
				}
			}
			// Both counters go back to 0 after passing 600.
			this.idleTicks += 1;
			if (this.idleTicks > 600) {
				this.idleTicks = 0;
			}
			if (++tick > 600) {
				tick = 0;
			}
			try {
				// Each tick waits, checking every 5 ms, until onDraw has drawn the state just
				// updated, giving one update per drawn frame.
				this.frameReady = false;
				postInvalidate();
				while (!this.frameReady) {
					Thread.sleep(5L);
				}
				// Pads each tick to frameDelay: if 12 ms have passed since the last tick ended, it
				// sleeps 18 ms; after more than 30 ms it does not sleep. Interrupts and other
				// exceptions are swallowed.
				if (this.lastFrameTime == 0L) {
					this.lastFrameTime = System.currentTimeMillis();
				} else {
					frameTime = System.currentTimeMillis() - this.lastFrameTime;
					if (frameTime < this.frameDelay) {
						Thread.sleep(this.frameDelay - frameTime);
					}
					this.lastFrameTime = System.currentTimeMillis();
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Tick counter that screens use for animation; cleared on every screen or sub-screen change
	 * and wrapped after 600.
	 */
	public static int tick;
	public static Paint textPaint;
	public static int screenWidth;
	public static int screenHeight;
	public static PaintFlagsDrawFilter drawFilter;
	/**
	 * Bitmaps of the current screen or sub-screen, replaced on each change. Draw code indexes it
	 * by slot, so the slots each case loads must match what that screen draws.
	 */
	public static Bitmap[] images;
	/**
	 * Current screen, 0 to 9; -1 until the constructor's changeScreen(0).
	 */
	public static int screenState = -1;
	/**
	 * Battle sub-screen: 10 play, 11 pause, 12 and 13 panels.
	 */
	public static int subState = -1;
	LevelSelector sliderScene;
	WeaponPanel mapScene;
	IntroScene introScene;
	UpgradeScreen shopScene;
	/**
	 * True while the chapter map's fade-in veil is up; set together with overlayAlpha 255 by
	 * whatever opens the map from the intro.
	 */
	public boolean fadingOut;
	public Bitmap[] achiBitmaps;
	public Bitmap[] achiGray;
	/**
	 * Map pictures for the current area; screens 4 to 6 load the first three.
	 */
	public Bitmap[] mapBitmaps;
	/**
	 * Page of sub-screens 12 and 13: 0 for the sliding panel, 1 for the second page.
	 */
	public int pageState;
	public Bitmap[] iconBitmaps;
	public boolean transitioning;
	public int transitionAlpha;
	public boolean logoHold;
	/**
	 * Where the result screen leads next, taken from the level's nextMap.
	 */
	public int returnScreen;
	int rewardPercent;
	int rewardGold;
	int rewardDiamonds;
	public int spinAngle;
	public float iconScale;
	/**
	 * Tally stage of sub-screen 13: 0 icon, 1 percent, 2 gold, 3 diamonds, 4 apply result, 5 done.
	 */
	public int rewardStep;
	public boolean shopOpenFlag;
	public Bitmap[] shopImages;
	private boolean debugTouched;
	private int debugX;
	private int debugY;
	private int debugWidth;
	private int debugHeight;
	private long frameTime;
	/**
	 * 0 while a panel slides in, 1 once it is in place.
	 */
	public int panelState;
	public int menuIndex;
	public boolean loadDone;
	public int loadProgress;
	/**
	 * Shared fade counter; several screens let it pass 255 and clamp it when drawing.
	 */
	public int fadeAlpha;
	public boolean fadeReversed;
	public int downX;
	public int downY;
	public int idleTicks;
	public boolean scrollActive;
	public boolean flingStarted;
	public boolean flingUp;
	public int flingVelocity;
	public int flingStep;
	/**
	 * Scroll of the achievement list in pixels, 0 to 4732; drawAchievement subtracts it from each
	 * row's y.
	 */
	public int listOffset;
	public Tutorial tutorial;
	public Canvas screenCanvas;
	public GameLevel battleScene;
	public boolean tutorialDone = false;
	/**
	 * Tutorial stage, kept in the save; buttons on several screens check it to advance the
	 * tutorial.
	 */
	public int menuStage = 0;
	public int scratchA = 0;
	public int scratchB = 0;
	public boolean debugMode = false;
	public boolean vibrateEnabled = true;
	/**
	 * Set to 1 to ask run() for one vibration.
	 */
	public int vibrateRequest = 0;
	public int logoAlpha = 0;
	/**
	 * The logo starts off-screen to the left and slides right.
	 */
	public int logoX = -324;
	private Path pathBuffer = new Path();
	/**
	 * Amount the splash transition veil rises per tick.
	 */
	public int fadeStep = 51;
	public int overlayAlpha = 255;
	public int[][][] menuLayouts;
	public boolean paused;
	/**
	 * run() ends once this is set; the loop checks it every tick.
	 */
	private boolean stopped;
	/**
	 * Handshake between run() and onDraw: cleared before each redraw request, set at the end of
	 * onDraw.
	 */
	private boolean frameReady;
	private long lastFrameTime;
	private long frameDelay;
	public boolean musicOn;
	public boolean soundOn;
	public int musicTrack;
	public int[][][] sceneSprites;
	public boolean[] buttonPressed;
	public int activeMode;
	public boolean[] panelOpen;
	public int[] panelAlpha;
	public int[][][] slotLayouts;
	public int selectedChapter;
	public int[] pulseState;
	int[][] buttonRects;
	private int swipeDistance;
	private int swipeSpeed;
	boolean hasSaveGame;
	public int[][] shopItems;
	/**
	 * Highest level an upgrade can reach.
	 */
	public int shopCounterA;
	public int shopCounterB;
	boolean hasSave;
	public int lives;
	public Paint basePaint;
	/**
	 * Logical-to-device scale, used both to draw and to map touches back.
	 */
	public Matrix viewMatrix;
	/**
	 * Added to touch positions before unscaling; (0, 0) as constructed.
	 */
	public PointF viewOffset;
	public float scaleX;
	public float scaleY;
	public Vibrator vibrator;
	private GestureDetector gestureDetector;
	public gamemain gameMain;
	public int textWidth;
	private GraphicsUtil battleHandler;
	public SoundManager soundManager;
	/**
	 * The 854x480 frame every screen draws into.
	 */
	public Bitmap backBuffer;
	public Canvas backCanvas;
	/**
	 * Boolean kept in store "dataGam0j"; set when the activation flag is reported.
	 */
	public boolean billedFlag;
}
