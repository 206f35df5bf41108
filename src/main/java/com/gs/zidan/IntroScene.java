package com.gs.zidan;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Screen 2, the opening shown after "new game". GameView.run ticks every field below, its skip
 * button (774,400) and its end go to the chapter map; draw only shows the fields, with plain
 * shapes and text for art.
 */
final class IntroScene {

	GameView view;
	// Ticks until the end sequence starts.
	int startDelay = -320;
	boolean ending;
	int endPhase;
	int topCurtain;
	int bottomCurtain;
	boolean fadeStarted;
	int fadeAlpha;
	boolean promptVisible;
	int blinkAlpha;
	boolean blinkDown;
	int frame;
	// The opening before the title panel, -4 a tick.
	int introTimer = 100;
	boolean introOver;
	boolean flashOn;
	int toggle;
	int ticks;
	float zoom = 0.97F;
	float scale = 0.5F;
	int bgAlpha;
	// Ticks before the skip button is shown.
	int textDelay = -15;
	int panelHeight;
	int holdTicks;
	boolean textShown;
	int textOffset;
	int scroll;
	int scrollTicks;

	private static final String TITLE = "新游戏";
	private static final String[] LINES = { "选择章节", "选择难度", "选择关卡", "升级武器", "开始战斗" };
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	IntroScene(GameView view) {
		this.view = view;
		this.paint.setTextAlign(Paint.Align.CENTER);
	}

	void draw(Canvas canvas) {
		canvas.drawColor(0xFF000000);
		// Background: fades in by bgAlpha and zooms slowly in; the disc grows with scale.
		canvas.save();
		canvas.scale(this.zoom, this.zoom, 427, 240);
		this.paint.setColor(0x203A5C);
		this.paint.setAlpha(this.bgAlpha > 255 ? 255 : this.bgAlpha);
		canvas.drawRect(0, 0, 854, 480, this.paint);
		this.paint.setColor(0x4A6E9A);
		this.paint.setAlpha(this.bgAlpha > 255 ? 255 : this.bgAlpha);
		canvas.drawCircle(427, 240, 200 * this.scale, this.paint);
		canvas.restore();
		if (this.flashOn) {
			this.paint.setColor(0xFFFFFF);
			this.paint.setAlpha(this.toggle == 0 ? 120 : 60);
			canvas.drawRect(0, 0, 854, 480, this.paint);
		}
		// Title panel: a band that opens and closes about the middle of the screen.
		if (this.panelHeight > 0) {
			canvas.save();
			canvas.clipRect(0, 240 - this.panelHeight / 2, 854, 240 + this.panelHeight / 2);
			this.paint.setColor(0xC0000000);
			canvas.drawRect(0, 0, 854, 480, this.paint);
			this.paint.setColor(0xFFFFE080);
			this.paint.setTextSize(48);
			canvas.drawText(TITLE, 427, 256, this.paint);
			canvas.restore();
		}
		// Text: slides in from the right, then scrolls up.
		if (this.textShown) {
			canvas.save();
			canvas.clipRect(0, 110, 854, 370);
			this.paint.setColor(0xFFFFFFFF);
			this.paint.setTextSize(28);
			int x = 427 + (this.textOffset < 102 ? (102 - this.textOffset) * 4 : 0);
			for (int i = 0; i < LINES.length; i++) {
				canvas.drawText(LINES[i], x, 340 + i * 40 - this.scroll, this.paint);
			}
			canvas.restore();
		}
		if (this.textDelay >= 0) {
			this.paint.setColor(0xA0404040);
			canvas.drawRect(774, 400, 854, 480, this.paint);
			this.paint.setColor(0xFFFFFFFF);
			this.paint.setTextSize(24);
			canvas.drawText("跳过", 814, 438, this.paint);
			canvas.drawText(">>>".substring(0, this.frame + 1), 814, 464, this.paint);
		}
		if (this.promptVisible) {
			this.paint.setColor(0xFFFFFFFF);
			this.paint.setAlpha(this.blinkAlpha > 255 ? 255 : this.blinkAlpha);
			this.paint.setTextSize(24);
			canvas.drawText("点击跳过", 700, 448, this.paint);
		}
		// End: the curtains close, then everything fades to black.
		this.paint.setColor(0xFF000000);
		canvas.drawRect(0, 0, 854, this.topCurtain, this.paint);
		canvas.drawRect(0, 480 - this.bottomCurtain, 854, 480, this.paint);
		if (this.fadeStarted) {
			this.paint.setAlpha(this.fadeAlpha > 255 ? 255 : this.fadeAlpha);
			canvas.drawRect(0, 0, 854, 480, this.paint);
		}
	}
}
