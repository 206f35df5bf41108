package com.gs.zidan;

import android.graphics.Bitmap;

/**
 * The pointer that walks a new player through the first chapter. GameView.run moves and animates
 * it, and drawTutorial draws it. The step is GameView.menuStage, which onAction advances.
 */
final class Tutorial {

	GameView view;
	// Two 69x80 frames side by side: frame 0 is the pointer, frame 1 the tap mark.
	Bitmap image;
	// Cleared every tick and on every screen change, then set again by a matching isStep.
	boolean visible;
	int frame;
	int frameTimer;
	// false: a tap hint with both frames; true: a slide hint, drawn once moveDelay passes 5.
	boolean moving;
	int moveDelay;
	boolean animating;
	int speed;
	int x;
	int y;

	Tutorial(GameView view) {
		this.view = view;
		this.image = GraphicsUtil.loadBitmap("tutorial/pointer.png");
	}

	/** True (and the pointer is shown) when the game is on this screen at this tutorial stage. */
	boolean isStep(int screen, int stage) {
		if (GameView.screenState == screen && this.view.menuStage == stage) {
			this.visible = true;
			return true;
		}
		return false;
	}

	void moveTo(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Called when the player does the action of stage n. Only the current stage advances, so an
	 * action repeated later (a turn, a skill pick) cannot skip ahead.
	 */
	void onAction(int n) {
		if (this.view.menuStage == n) {
			this.view.menuStage = n + 1;
		}
	}
}
