package com.gs.zidan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

/** The menus by taps on the running game: main menu panels, intro, chapter map, difficulty, sections, levels, tutorial. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {
	private GameHost h;

	/** Runs frames until the condition holds, at most 500. */
	private void until(BooleanSupplier condition) {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			h.frames(1);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static int screen() {
		return GameView.screenState;
	}

	private void toMenu() {
		h = new GameHost();
		h.frames(1);
		h.tap(427, 240);
		until(() -> screen() == 1 && !h.view.transitioning);
	}

	/** New game, intro skipped, chapter map faded in. */
	private void toMap() {
		toMenu();
		h.tap(427, 250); // START
		until(() -> screen() == 2);
		h.tap(814, 440); // skip
		until(() -> !h.view.fadingOut);
	}

	/** Chapter 0, difficulty 0: the section slider. */
	private void toSlider() {
		toMap();
		h.tap(150, 100); // chapter 1
		h.tap(222, 253); // difficulty 1
		assertEquals(5, screen());
	}

	private Object soundField(String name) throws ReflectiveOperationException {
		Field field = SoundManager.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(h.view.soundManager);
	}

	private boolean musicPlaying() throws ReflectiveOperationException {
		MediaPlayer p = (MediaPlayer) soundField("musicPlayer");
		return p != null && p.isPlaying();
	}

	@Test
	public void mainMenuPanelsOpenToggleAndClose() throws Exception {
		toMenu();
		GameView v = h.view;
		assertTrue(musicPlaying());
		h.tap(38, 269); // SOUND
		until(() -> v.panelOpen[2]);
		// Its click sounds at the normal rate.
		List<ShadowSoundPool.Playback> clicks = shadowOf((SoundPool) soundField("soundPool")).getResourcePlaybacks(R.raw.anjian);
		assertEquals(1f, clicks.get(clicks.size() - 1).rate, 0f);
		h.tap(541, 199); // music toggle
		assertFalse(v.musicOn);
		assertFalse(musicPlaying());
		h.tap(541, 199);
		assertTrue(v.musicOn);
		assertTrue(musicPlaying());
		h.tap(541, 300); // effects toggle
		assertFalse(v.soundOn);
		assertTrue(v.soundManager.effectsMuted);
		h.frames(12);
		h.screenshot("menu-sound");
		h.tap(766, 51); // close
		assertFalse(v.panelOpen[2]);

		// Help closes on any tap, and that tap reaches no menu button under it.
		h.tap(38, 357); // HELP
		until(() -> v.panelOpen[1]);
		h.tap(427, 250);
		assertFalse(v.panelOpen[1]);
		// About closes only on its close button.
		h.tap(38, 445); // ABOUT
		until(() -> v.panelOpen[0]);
		h.tap(427, 250);
		h.frames(10);
		assertTrue(v.panelOpen[0]);
		assertEquals(1, screen());
		h.tap(766, 51);
		assertFalse(v.panelOpen[0]);

		// Achievements: a drag moves the list by its distance.
		h.tap(815, 269); // AWARDS
		until(() -> v.panelOpen[3]);
		h.swipe(400, 350, 400, 150, 10000);
		assertEquals(200, v.listOffset);
		h.frames(12);
		h.screenshot("menu-achievements");
		h.tap(739, 132); // close
		assertFalse(v.panelOpen[3]);

		// A new track releases the menu's player.
		MediaPlayer menuMusic = (MediaPlayer) soundField("musicPlayer");
		v.changeScreen(8); // the loader plays the chapter's track
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(menuMusic).getState());
		assertTrue(musicPlaying());
	}

	@Test
	public void achievementFlingsStopAtBothEndsAndReopeningStartsAtTheTop() throws Exception {
		toMenu();
		GameView v = h.view;
		h.tap(815, 269);
		until(() -> v.panelOpen[3]);
		h.swipe(400, 400, 400, 100, 30);
		until(() -> !v.flingStarted);
		assertEquals(4732, v.listOffset);
		h.swipe(400, 100, 400, 400, 30);
		until(() -> !v.flingStarted);
		assertEquals(0, v.listOffset);
		h.swipe(400, 400, 400, 300, 10000);
		h.tap(739, 132);
		h.tap(815, 269);
		until(() -> v.panelOpen[3]);
		assertEquals(0, v.listOffset);
	}

	@Test
	public void newGameRunsTheIntroToTheChapterMapOrSkipsIt() throws Exception {
		toMenu();
		h.tap(427, 250);
		until(() -> screen() == 2);
		assertEquals(1000, GameState.gold);
		assertEquals(10, GameState.diamonds);
		assertEquals(0, h.view.menuStage);
		h.frames(150);
		h.screenshot("intro");
		h.frames(150);
		assertEquals(2, screen());
		until(() -> screen() == 3);
		until(() -> !h.view.fadingOut);
		h.screenshot("chapter-map");

		// Back to the menu, new game again: a tap off the skip button does nothing, on it skips.
		h.tap(40, 28); // BACK
		assertEquals(1, screen());
		h.tap(427, 250);
		until(() -> screen() == 2);
		h.tap(427, 240);
		assertEquals(2, screen());
		h.tap(814, 440);
		assertEquals(3, screen());
	}

	@Test
	public void anOpenChapterLeadsToTheDifficultiesAClosedOneSaysSo() throws Exception {
		toMap();
		h.tap(100, 400); // chapter 2 (closed)
		assertEquals("未开启", ShadowToast.getTextOfLatestToast());
		assertEquals(3, screen());
		h.tap(150, 100);
		assertEquals(4, screen());
		assertEquals(0, GameState.currentArea);
	}

	@Test
	public void aSecondOpenChapterIsSelectedFirstAndTapsWaitForTheFade() throws Exception {
		toMenu();
		h.tap(427, 250);
		until(() -> screen() == 2);
		GameState.chapterOpen[1] = 1;
		h.tap(814, 440);
		assertEquals(1, h.view.selectedChapter);
		h.tap(150, 100);
		assertEquals(1, h.view.selectedChapter);
		until(() -> !h.view.fadingOut);
		h.tap(150, 100);
		assertEquals(0, h.view.selectedChapter);
		assertEquals(3, screen());
		h.tap(150, 100);
		assertEquals(4, screen());
		assertEquals(0, GameState.currentArea);
	}

	@Test
	public void choosingAnOpenDifficultyOpensTheSections() throws Exception {
		toMap();
		h.tap(150, 100);
		h.tap(426, 250); // difficulty 2 (closed)
		assertEquals(4, screen());
		h.tap(222, 253);
		assertEquals(5, screen());
		assertEquals(0, GameState.currentMode);
	}

	@Test
	public void aDifficultyNeedsDownAndUpOnItsButtonAndBackReturnsToTheMap() throws Exception {
		toMap();
		h.tap(150, 100);
		GameState.currentMode = 2;
		h.swipe(222, 253, 222, 440, 100);
		assertEquals(4, screen());
		assertEquals(2, GameState.currentMode);
		h.tap(40, 28);
		assertEquals(3, screen());
	}

	@Test
	public void theSectionSliderMovesByArrowsAndSwipesAndEntersSectionZero() throws Exception {
		toSlider();
		LevelSelector s = h.view.sliderScene;
		assertEquals(0, s.selected);
		h.tap(740, 240); // right arrow
		until(() -> !s.rightPressed);
		assertEquals(1, s.selected);
		assertEquals(310, s.scrollOffset);
		h.swipe(600, 240, 300, 240, 100);
		until(() -> !s.rightPressed);
		assertEquals(2, s.selected);
		assertEquals(620, s.scrollOffset);
		h.screenshot("sections");
		h.swipe(300, 240, 600, 240, 100);
		until(() -> !s.leftPressed);
		assertEquals(1, s.selected);
		h.tap(765, 440); // GO
		assertEquals(5, screen());
		h.tap(100, 240); // left arrow
		until(() -> !s.leftPressed);
		assertEquals(0, s.scrollOffset);
		h.tap(427, 230); // centre section
		assertEquals(6, screen());
		assertEquals(0, GameState.currentSection);
	}

	@Test
	public void theSliderStaysInRangeTakesOneStepPerSlideAndASwipeIsNoArrowTap() throws Exception {
		toSlider();
		LevelSelector s = h.view.sliderScene;
		h.tap(100, 240);
		h.frames(2);
		assertEquals(0, s.selected);
		h.tap(740, 240);
		h.tap(740, 240);
		until(() -> !s.rightPressed);
		assertEquals(1, s.selected);
		// Ends on the left arrow: only the swipe counts.
		h.swipe(600, 240, 100, 240, 100);
		until(() -> !s.rightPressed);
		assertEquals(2, s.selected);
		for (int i = 0; i < 4; i++) {
			h.tap(740, 240);
			until(() -> !s.rightPressed);
		}
		assertEquals(5, s.selected);
		assertEquals(1550, s.scrollOffset);
		h.screenshot("sections-last");
	}

	@Test
	public void aLockedLevelCannotBeChosenAnOpenOneLeadsToTheUpgrades() throws Exception {
		toSlider();
		h.tap(427, 230);
		WeaponPanel p = h.view.mapScene;
		assertEquals(0, p.selectedIndex);
		h.tap(430, 180); // level 2 (locked)
		assertEquals(1, p.selectedIndex);
		h.tap(430, 180);
		h.tap(765, 440);
		assertEquals(6, screen());
		h.tap(265, 180); // level 1
		assertEquals(6, screen());
		h.tap(765, 440);
		assertEquals(7, screen());
		assertEquals(0, GameState.currentRank);
	}

	@Test
	public void theGridStartsOnTheFirstOpenLevelAndAClearedOneCanBeReplayed() throws Exception {
		toSlider();
		GameState.unlockFlags[0][0][0] = new int[] { 2, 0, -1, -1, -1, -1 };
		h.tap(427, 230);
		assertEquals(1, h.view.mapScene.selectedIndex);
		h.frames(5);
		h.screenshot("levels");
		h.tap(265, 180);
		h.tap(265, 180);
		assertEquals(7, screen());
		assertEquals(0, GameState.currentRank);
	}

	/** The tutorial is at this stage and its pointer shows at (x, y). */
	private void step(int stage, int x, int y) {
		h.frames(1);
		Tutorial t = h.view.tutorial;
		assertEquals(stage, h.view.menuStage);
		assertTrue(t.visible);
		assertEquals(x, t.x);
		assertEquals(y, t.y);
	}

	@Test
	public void theTutorialPointerLeadsThroughEachStep() throws Exception {
		toMap();
		GameView v = h.view;
		Tutorial t = v.tutorial;
		step(0, 150, 100);
		h.tap(150, 100);
		step(1, 250, 240);
		h.tap(222, 253);
		step(2, 400, 250);
		// Off section 0 the pointer shows a swipe back.
		h.tap(740, 240);
		until(() -> t.visible && t.moving && t.x > 100);
		h.screenshot("tutorial-swipe");
		h.tap(100, 240);
		until(() -> !v.sliderScene.leftPressed);
		step(2, 400, 250);
		assertFalse(t.moving);
		h.tap(427, 230);
		step(3, 300, 200);
		h.tap(265, 180);
		step(4, 200, 50);
		h.tap(170, 40); // upgrade tab
		step(5, 800, 420);
		h.tap(765, 440);
		assertEquals(6, v.menuStage);
		until(() -> v.loadDone);
		h.tap(427, 240);
		until(() -> screen() == 9);
		assertFalse(t.visible);
		// A turn before its step does not skip ahead.
		h.tap(510, 445); // turn button
		assertEquals(6, v.menuStage);
		// Every roll hits, so the first kill in step 8 shows the tip.
		int[] all = new int[100];
		for (int i = 0; i < 100; i++) {
			all[i] = i + 1;
		}
		v.battleScene.tutorialPicker.picked = all;
		until(() -> v.menuStage == 7);
		until(() -> t.visible && t.moving && t.x > 40 && t.y < 420);
		h.tap(220, 38); // health refill (a diamond)
		h.swipe(45, 430, 413, 320, 200); // the charged bomb dragged onto the monsters
		assertEquals(8, v.menuStage);
		until(() -> v.menuStage == 9);
		step(9, 500, 430);
		h.screenshot("tutorial-turn");
		h.tap(510, 445);
		assertEquals(10, v.menuStage);
		until(() -> v.tutorial == null);
		assertTrue(v.tutorialDone);
	}
}
