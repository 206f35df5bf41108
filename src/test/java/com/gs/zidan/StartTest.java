package com.gs.zidan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: runs the game a few seconds, taps past the logo and writes target/start.png. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void logoThenATapBringsTheMainMenu() throws Exception {
		GameHost host = new GameHost();
		host.frames(60);
		assertEquals(0, GameView.screenState);
		host.tap(427, 240);
		host.frames(60);
		assertEquals(1, GameView.screenState);
		host.screenshot("start");
	}
}
