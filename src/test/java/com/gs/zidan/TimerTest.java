package com.gs.zidan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The stun timer GameLevel gives a hit monster: new Timer(4L), ticked once per update. */
public class TimerTest {
	@Test
	public void aTimerRunsOutAfterItsSecondsOfTicksAndStaysAtZero() {
		Timer timer = new Timer(4L);
		assertEquals(4, timer.remaining());
		for (int i = 0; i < 133; i++) { // 133 ticks of 30 ms are 3.99 s
			timer.tick();
		}
		assertEquals(1, timer.remaining());
		timer.tick();
		assertEquals(0, timer.remaining());
		for (int i = 0; i < 100; i++) {
			timer.tick();
		}
		assertEquals(0, timer.remaining());
	}
}
