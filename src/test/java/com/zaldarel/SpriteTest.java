package com.zaldarel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.gs.zidan.GameHost;
import com.gs.zidan.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Shipped .sprite files played and drawn the way Unit and GameLevel use them. */
@RunWith(RobolectricTestRunner.class)
public class SpriteTest {
	private static final int GREEN = 0xFF28AA28; // 1.png tile 0, the body
	private static final int BLACK = 0xFF000000; // 1.png tile 1, the eye

	@Before
	public void game() {
		new GameHost(); // Layer.load reads the assets through GraphicsUtil.host
	}

	/** As GameLevel.loadSprite. */
	private static Layer load(String name) {
		Layer layer = Layer.load("/spx/" + name + ".sprite");
		layer.setImage("/spx/" + name + ".png");
		return layer;
	}

	@Test
	public void anEffectPlaysOnceAndStopsOnItsLastFrameWhileALoopStartsOver() {
		Layer wq = load("wq");
		Unit effect = new Unit();
		effect.initEffect(wq, 48, 0, 0, 0, 0); // as GameLevel.addEffect, with a frame delay of 0 ms
		assertEquals(4, effect.sprite.getFrameCount());
		for (int frame = 0; frame < 4; frame++) {
			assertTrue(effect.sprite.isPlaying());
			assertEquals(frame, effect.sprite.getFrame());
			effect.update();
		}
		assertFalse(effect.sprite.isPlaying());
		effect.update();
		assertEquals(3, effect.sprite.getFrame());

		effect.setFrame(49, -1); // loops for ever
		for (int i = 0; i < 4; i++) {
			effect.update();
		}
		assertTrue(effect.sprite.isPlaying());
		assertEquals(0, effect.sprite.getFrame());

		Unit slow = new Unit();
		slow.initEffect(wq, 48, 0, 0, 600000, 0); // a frame lasts 10 minutes
		slow.update();
		assertEquals(0, slow.sprite.getFrame());
	}

	@Test
	public void aFrameDrawsItsTilesWhereTheBlitterPutsThemAlsoTurned() {
		Renderer walker = new Renderer(load("1"));
		walker.setAnimation(1); // frame 2: body 20x30 at (-10,-30) mirrored by its tile transform, eye 6x6 at (-8,-26)
		Bitmap bitmap = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
		walker.drawAt(new Canvas(bitmap), 40, 40);
		assertBox(bitmap, GREEN, 30, 10, 50, 40);
		assertBox(bitmap, BLACK, 32, 14, 38, 20);

		walker.transform = 5; // the whole frame turned a quarter clockwise: (x, y) -> (-y, x)
		bitmap.eraseColor(0);
		walker.drawAt(new Canvas(bitmap), 40, 40);
		assertBox(bitmap, GREEN, 40, 30, 70, 50);
		assertBox(bitmap, BLACK, 60, 32, 66, 38);
	}

	/** The corners of [left,right) x [top,bottom) have the colour, and the pixels just outside do not. */
	private static void assertBox(Bitmap b, int colour, int left, int top, int right, int bottom) {
		int[][] in = {{left, top}, {right - 1, top}, {left, bottom - 1}, {right - 1, bottom - 1}};
		int[][] out = {{left - 1, top}, {right, bottom - 1}, {left, top - 1}, {right - 1, bottom}};
		for (int i = 0; i < 4; i++) {
			assertEquals("in " + in[i][0] + "," + in[i][1], Integer.toHexString(colour), Integer.toHexString(b.getPixel(in[i][0], in[i][1])));
			assertFalse("out " + out[i][0] + "," + out[i][1], b.getPixel(out[i][0], out[i][1]) == colour);
		}
	}
}
