package com.gs.zidan;

/**
 * A countdown in seconds that runs only while it is ticked. GameLevel ticks it once per update,
 * and GameView paces updates at 30 ms, so each tick counts as 30 ms and the countdown stops while
 * the level is paused.
 */
public final class Timer {
	private static final long TICK_MILLIS = 30L;
	private long millisLeft;

	public Timer(long seconds) {
		millisLeft = seconds * 1000L;
	}

	public void tick() {
		millisLeft = Math.max(0L, millisLeft - TICK_MILLIS);
	}

	/**
	 * Whole seconds left, rounded up, so it reaches 0 only once the time has run out, and stays 0.
	 */
	public long remaining() {
		return (millisLeft + 999L) / 1000L;
	}
}
