package com.gs.zidan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part of running the game under Robolectric, as Android would: on an 854x480
 * landscape screen it launches GameInitialization, follows each activity started (the billing
 * splash stand-in, then gamemain), and draws the game view frame by frame on the main thread. Each
 * frame lets the game thread run one tick.
 */
public final class GameHost {
	public final gamemain game;
	public final GameView view;
	private final Bitmap screen;
	private final Canvas canvas;

	public GameHost() {
		RuntimeEnvironment.setQualifiers("w854dp-h480dp-land-mdpi");
		// Without media info Robolectric's MediaPlayer.create returns null.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Activity activity = Robolectric.buildActivity(GameInitialization.class).setup().get();
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			try {
				Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				activity = Robolectric.buildActivity(type, next).setup().get();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		game = (gamemain) activity;
		view = game.gameView;
		screen = Bitmap.createBitmap(Math.round(854 * view.scaleX), Math.round(480 * view.scaleY), Bitmap.Config.ARGB_8888);
		canvas = new Canvas(screen);
	}

	/**
	 * Runs n frames: each handles the main thread's messages, draws, and waits until the game
	 * thread has run its tick and asks for the next frame (it clears frameReady, which onDraw set).
	 * The waiting is real time; Android's clock is left as it is.
	 */
	public void frames(int n) {
		try {
			Field frameReady = GameView.class.getDeclaredField("frameReady");
			frameReady.setAccessible(true);
			for (int i = 0; i < n; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				view.draw(canvas);
				long end = System.currentTimeMillis() + 10000;
				while (frameReady.getBoolean(view) && System.currentTimeMillis() < end) {
					Thread.sleep(1);
				}
			}
		} catch (ReflectiveOperationException | InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A finger down and up at (x, y) in the game's 854x480 space. */
	public void tap(int x, int y) {
		float px = x * view.scaleX;
		float py = y * view.scaleY;
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, px, py, 0));
	}

	/**
	 * A finger drag from (x1, y1) to (x2, y2) in the game's 854x480 space: down, ten moves and up,
	 * spread over the given milliseconds of event time (short gives a fling, long a slow drag).
	 */
	public void swipe(int x1, int y1, int x2, int y2, long millis) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x1 * view.scaleX, y1 * view.scaleY, 0));
		for (int i = 1; i <= 10; i++) {
			float x = (x1 + (x2 - x1) * i / 10f) * view.scaleX;
			float y = (y1 + (y2 - y1) * i / 10f) * view.scaleY;
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + millis * i / 10, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + millis, MotionEvent.ACTION_UP, x2 * view.scaleX, y2 * view.scaleY, 0));
	}

	/** The colour of the last frame drawn at (x, y) in the game's 854x480 space. */
	public int pixel(int x, int y) {
		return screen.getPixel(Math.round(x * view.scaleX), Math.round(y * view.scaleY));
	}

	/** Writes the last frame drawn to target/name.png. */
	public File screenshot(String name) throws IOException {
		File file = new File("target", name + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
