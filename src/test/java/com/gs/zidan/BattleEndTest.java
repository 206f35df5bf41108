package com.gs.zidan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;

import cn.cmgame.billing.api.GameInterface;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A battle's end through the running game: the win tally and its exits, the loss panel and its
 * buttons, the boss level, and the pause panel.
 */
@RunWith(RobolectricTestRunner.class)
public class BattleEndTest {
	private GameHost host;

	@After
	public void unpay() {
		GameInterface.setPaid(false);
	}

	/** Opens level (section, rank) of area 0, starts it the way screen 7's start button does, and taps past the loader. */
	private GameView battle(int section, int rank) {
		host = new GameHost();
		host.frames(2);
		host.view.tutorialDone = true;
		GameState.levelLocks[0][0][section] = 0;
		GameState.unlockFlags[0][0][section][rank] = 0;
		GameState.currentSection = section;
		GameState.currentRank = rank;
		host.view.changeScreen(8);
		return enterLoadedBattle();
	}

	private GameView enterLoadedBattle() {
		for (int i = 0; i < 120 && !host.view.loadDone; i++) {
			host.frames(1);
		}
		host.tap(427, 240);
		host.frames(1);
		assertEquals(9, GameView.screenState);
		assertEquals(10, GameView.subState);
		return host.view;
	}

	/**
	 * Runs the battle, giving each monster that shows up a lethal hit, until the level's monsters
	 * are all counted. Below half health it taps the refill (a diamond).
	 */
	private void killMonsters(GameLevel level) {
		for (int i = 0; i < 800 && GameView.subState == 10 && (level.monsterCount > 0 || level.killCount != level.spawnedCount); i++) {
			if (GameState.health < GameState.maxHealth / 2) {
				host.tap(220, 38);
			}
			for (Object o : level.units) {
				Unit unit = (Unit) o;
				if (unit.drawable && unit.type >= 1 && unit.type <= 21) {
					unit.hp = 0;
				}
			}
			host.frames(1);
		}
	}

	private void framesUntil(int subState, int max) {
		for (int i = 0; i < max && GameView.subState != subState; i++) {
			host.frames(1);
		}
		assertEquals(subState, GameView.subState);
	}

	/** Opens the tally's second page and runs it until every reward is paid. */
	private void payTally(GameView view) {
		host.frames(20);
		host.tap(427, 240);
		assertEquals(1, view.pageState);
		for (int i = 0; i < 200 && view.rewardStep < 5; i++) {
			host.frames(1);
		}
	}

	@Test
	public void winningShowsTheTallyPaysGoldAndADiamondAndNextGoesToTheLevelPicker() throws Exception {
		GameView view = battle(0, 0);
		GameLevel level = view.battleScene;
		killMonsters(level);
		framesUntil(13, 5);
		assertEquals(100, level.healthPercent);
		assertEquals(1, level.rank);
		assertEquals(0, level.nextMap);
		assertEquals(1, GameState.unlockFlags[0][0][0][0]);
		assertEquals(0, GameState.unlockFlags[0][0][0][1]);
		host.frames(20);
		host.tap(427, 240);
		// The exits wait for the tally: NEXT does nothing before every reward is paid.
		host.tap(460, 350);
		assertEquals(9, GameView.screenState);
		for (int i = 0; i < 200 && view.rewardStep < 5; i++) {
			host.frames(1);
		}
		host.screenshot("win_tally");
		assertEquals(1000 + 400, GameState.gold);
		assertEquals(10 + 1, GameState.diamonds);
		host.tap(460, 350);
		assertEquals(6, GameView.screenState);
		assertNull(view.battleScene);
	}

	@Test
	public void againReplaysTheLevelWithoutANewDiamondAndNextFollowsNextMap() throws Exception {
		GameView view = battle(0, 5);
		killMonsters(view.battleScene);
		framesUntil(13, 5);
		assertEquals(1, view.battleScene.nextMap);
		assertEquals(0, GameState.levelLocks[0][0][1]);
		payTally(view);
		host.tap(220, 350);
		assertEquals(8, GameView.screenState);
		assertNull(view.battleScene);
		enterLoadedBattle();
		killMonsters(view.battleScene);
		framesUntil(13, 5);
		// A cleared level's replay pays gold again but no diamond.
		assertEquals(0, view.battleScene.bonusRoll);
		payTally(view);
		assertEquals(1000 + 400 + 400, GameState.gold);
		assertEquals(10 + 1, GameState.diamonds);
		host.tap(460, 350);
		assertEquals(5, GameView.screenState);
	}

	@Test
	public void losingShowsTheLossPanelUnpaidContinueGrantsNothingAndGiveUpLeadsToAgain() throws Exception {
		GameView view = battle(0, 0);
		framesUntil(12, 800);
		assertEquals(0, GameState.health);
		host.frames(16);
		host.screenshot("loss_panel");
		host.tap(557, 299);
		host.frames(2);
		assertEquals(12, GameView.subState);
		assertEquals(0, view.pageState);
		assertEquals(3, view.lives);
		assertEquals(0, GameState.health);
		host.tap(302, 299);
		assertEquals(1, view.pageState);
		host.frames(1);
		host.screenshot("loss_result");
		host.tap(195, 357);
		assertEquals(8, GameView.screenState);
		assertNull(view.battleScene);
	}

	@Test
	public void aPaidContinueSpendsALifeAndRevivesWithNoLivesLeftItOnlyEndsAndUpgradeOpensTheShop() throws Exception {
		GameView view = battle(0, 5);
		view.lives = 1;
		framesUntil(12, 800);
		host.frames(16);
		GameInterface.setPaid(true);
		host.tap(557, 299);
		assertEquals(0, view.lives);
		assertEquals(10, GameView.subState);
		assertEquals(GameState.maxHealth, GameState.health);
		// Once the revive has run, hit down to 1 again: the next monster to reach the player ends it.
		host.frames(1);
		assertFalse(view.battleScene.reviveRequested);
		GameState.health = 1;
		framesUntil(12, 800);
		host.frames(16);
		host.tap(557, 299);
		assertEquals(1, view.pageState);
		assertEquals(0, view.lives);
		host.tap(424, 357);
		assertEquals(7, GameView.screenState);
		assertNull(view.battleScene);
	}

	@Test
	public void theBossLevelLoadsPlaysTheBossTrackAndEndsWhenTheBossDies() throws Exception {
		GameView view = battle(5, 5);
		GameLevel level = view.battleScene;
		assertEquals(9, view.musicTrack);
		assertEquals(9, view.soundManager.musicIndex);
		Unit boss = null;
		for (Object o : level.units) {
			if (((Unit) o).type == 22) {
				boss = (Unit) o;
			}
		}
		host.screenshot("boss_level");
		// Clearing every monster does not end a boss level.
		killMonsters(level);
		host.frames(3);
		assertEquals(10, GameView.subState);
		boss.hp = 0;
		framesUntil(13, 300);
		assertEquals(1, GameState.totalBossKills);
		assertEquals(2, level.nextMap);
		assertEquals(1, GameState.chapterOpen[1]);
		payTally(view);
		host.tap(460, 350);
		assertEquals(3, GameView.screenState);
	}

	@Test
	public void thePauseButtonFreezesTheBattleAndResumeGoesOn() throws Exception {
		GameView view = battle(0, 0);
		for (int i = 0; i < 100 && view.battleScene.spawnedCount == 0; i++) {
			host.frames(1);
		}
		Unit monster = (Unit) view.battleScene.units.lastElement();
		host.tap(819, 35);
		assertEquals(11, GameView.subState);
		int y = monster.posY;
		host.frames(10);
		host.screenshot("pause_panel");
		assertEquals(y, monster.posY);
		host.tap(563, 324);
		assertEquals(10, GameView.subState);
		host.frames(10);
		assertNotEquals(y, monster.posY);
	}

	@Test
	public void backAndLosingFocusPauseTooAndMenuAsksBeforeLeavingTheBattle() throws Exception {
		GameView view = battle(0, 0);
		gamemain game = host.game;
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		game.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(11, GameView.subState);
		game.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(10, GameView.subState);
		game.onWindowFocusChanged(false);
		assertEquals(11, GameView.subState);
		assertTrue(view.paused);
		game.onWindowFocusChanged(true);
		assertFalse(view.paused);
		assertEquals(11, GameView.subState);
		// MENU asks first: "no" keeps the pause panel, "yes" drops the battle for the main menu.
		host.tap(283, 324);
		host.frames(1);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(view.paused);
		assertEquals(11, GameView.subState);
		// SOUND opens the sound settings.
		host.tap(658, 110);
		host.frames(1);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("背景音乐", shadowOf(dialog).getItems()[0].toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		host.tap(283, 324);
		host.frames(1);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, GameView.screenState);
		assertNull(view.battleScene);
		assertFalse(view.paused);
	}
}
