package com.gs.zidan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Battle on the first level (map X_0: monsters walk down column 30 from row 2 and attack at row
 * 21; a rock marker cell at (30,10) turns them right onto column 32). The level is entered the
 * way screen 7's start button does it: changeScreen(8), the loader builds the GameLevel, a tap
 * starts screen 9.
 */
@RunWith(RobolectricTestRunner.class)
public class BattleTest {
	private GameHost host;
	private GameLevel level;
	private final int[][] waves = LevelTable.stageStats[0][0][0];
	private final int[] firstWave = waves[0];

	private void enterBattle(int... slots) {
		host = new GameHost();
		host.frames(1);
		host.view.tutorialDone = true;
		GameState.unlockFlags[0][0][0][0] = 1; // cleared before: no tutorial weapon gift by chance
		GameState.equipSlots = slots;
		host.view.changeScreen(8);
		until(300, () -> host.view.loadDone);
		host.tap(427, 240);
		host.frames(1);
		assertEquals(9, GameView.screenState);
		assertEquals(10, GameView.subState);
		level = host.view.battleScene;
	}

	@After
	public void restoreWaveTable() {
		waves[0] = firstWave;
	}

	private boolean until(int frames, BooleanSupplier done) {
		for (int i = 0; i < frames && !done.getAsBoolean(); i++) {
			host.frames(1);
		}
		return done.getAsBoolean();
	}

	private void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		host.view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x * host.view.scaleX, y * host.view.scaleY, 0));
	}

	private void drag(int fromX, int fromY, int toX, int toY) {
		touch(MotionEvent.ACTION_DOWN, fromX, fromY);
		touch(MotionEvent.ACTION_MOVE, toX, toY);
		touch(MotionEvent.ACTION_UP, toX, toY);
	}

	private Unit find(Predicate<Unit> match) {
		for (Object o : level.units) {
			if (match.test((Unit) o)) {
				return (Unit) o;
			}
		}
		return null;
	}

	@Test
	public void aimingFiresShotsThatSpendScoreAndKillForScoreAndCombos() throws Exception {
		// Six monsters from one spawn walk together, so one shot hits all of them at once.
		waves[0] = new int[] { 111111, 6, 0, 0, 6, 0, 30, 2 };
		enterBattle(0, 3, -1, -1, -1);
		assertTrue(until(100, () -> find(u -> u.type == 1) != null));
		touch(MotionEvent.ACTION_DOWN, 430, 200); // straight up the monsters' column
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); // a held press keeps firing
		assertTrue(level.autoFire);
		assertTrue(until(300, () -> level.killCount >= 6));
		host.screenshot("battle-aim");
		// Weapon 0 is free; each kill pays 5 and the fifth combo kill pays the bonus of 50.
		assertEquals(6 * 5 + 50, GameState.score);
		assertEquals(1, GameState.targetTable[0][3]);
		touch(MotionEvent.ACTION_UP, 430, 200);
		assertFalse(level.autoFire);

		host.tap(510, 446); // the next weapon, 3, costs 3 a shot
		assertEquals(3, GameState.currentWeapon);
		touch(MotionEvent.ACTION_DOWN, 600, 200);
		assertTrue(until(100, () -> GameState.score < 80));
		assertEquals(77, GameState.score);
		assertTrue(find(u -> u.type == -2 && u.spriteIndex == 3) != null);
		GameState.score = 4; // one more shot, then too poor to fire
		host.frames(40);
		assertEquals(1, GameState.score);
		touch(MotionEvent.ACTION_UP, 600, 200);
	}

	@Test
	public void aShotTurnedAroundStillHitsAlongItsSides() {
		// A 10x100 shot box in Unit's edge order, turned half round: both long sides run upward.
		int[] edges = { 20, 100, 20, 0, 20, 100, 10, 100, 10, 100, 10, 0, 20, 0, 10, 0 };
		assertTrue(GraphicsUtil.anyHit(edges, 5, 40, 10, 10)); // across the left side only
		assertFalse(GraphicsUtil.anyHit(edges, 12, 40, 5, 10)); // inside, touching no edge
	}

	@Test
	public void chancePicksNeverRepeat() {
		RandomPicker picker = new RandomPicker();
		for (int run = 0; run < 20; run++) {
			picker.pickUnique(40);
			assertEquals(40, IntStream.of(picker.picked).distinct().count());
		}
	}

	@Test
	public void theArrowsSwitchWeaponsOverTheEquippedSlots() throws Exception {
		enterBattle(0, -1, 5, -1, 9);
		int[] taps = { 347, 347, 510, 510 };
		int[] stages = { 9, 5, 9, 0 };
		for (int i = 0; i < taps.length; i++) {
			host.tap(taps[i], 446);
			host.frames(1);
			assertEquals(stages[i], GameState.currentWeapon);
			assertEquals(GameState.weaponData[stages[i]][0], level.hud.previewSprite.currentId);
		}
		host.screenshot("battle-weapon");
	}

	@Test
	public void eachSkillChargesThenFreezesBombsOrSweepsWhereItIsDropped() throws Exception {
		enterBattle(0, -1, -1, -1, -1);
		touch(MotionEvent.ACTION_DOWN, 47, 434); // not charged yet
		assertEquals(-1, level.pendingSkill);
		touch(MotionEvent.ACTION_UP, 47, 434);
		for (int[] turret : GameState.turrets) {
			turret[0] = 0; // freeze and sweep researched
			turret[3] = turret[4] - 1;
		}
		assertTrue(until(100, () -> level.spawnedCount >= 2));
		for (int[] turret : GameState.turrets) {
			assertEquals(turret[4], turret[3]);
		}
		Unit first = (Unit) level.units.elementAt(0);
		Unit second = (Unit) level.units.elementAt(1);

		drag(147, 434, 427, 200); // freeze
		assertEquals(-1, level.pendingSkill);
		assertEquals(0, GameState.turrets[1][3]);
		assertTrue(level.freezing && first.frozen && second.frozen);
		int y = second.posY;
		host.frames(10);
		assertEquals(y, second.posY);

		drag(47, 434, first.posX - 7, first.posY - 20); // bomb on the first monster
		assertTrue(until(100, () -> first.hp <= 0 && level.hudButtons.size() == 3));
		assertTrue(second.hp > 0);
		host.screenshot("battle-bomb");

		assertTrue(until(300, () -> !level.freezing));
		assertFalse(second.frozen);
		host.frames(2);
		assertTrue(second.posY > y);

		drag(243, 434, 427, 240); // sweep
		assertTrue(until(100, () -> second.hp <= 0));
		host.screenshot("battle-sweep");
	}

	@Test
	public void aDiamondRefillsHealthOnlyWhenItIsDown() throws Exception {
		enterBattle(0, -1, -1, -1, -1);
		GameState.health = 50;
		GameState.diamonds = 1;
		host.tap(220, 38);
		assertEquals(GameState.maxHealth, GameState.health);
		assertEquals(0, GameState.diamonds);
		GameState.health = 50;
		host.tap(220, 38); // no diamond left
		assertEquals(50, GameState.health);
		GameState.diamonds = 1;
		GameState.health = GameState.maxHealth;
		host.tap(220, 38); // full health: the diamond is kept
		assertEquals(1, GameState.diamonds);
	}

	@Test
	public void aTappedRockMarkerPlacesARockThatTurnsTheMonsters() throws Exception {
		enterBattle(0, -1, -1, -1, -1);
		level.progressSteps = level.maxProgress; // the bar fills one step a tick
		host.tap(810, 440);
		assertTrue(level.placingRock);
		host.tap(810, 440); // closes without spending a marker
		assertFalse(level.placingRock);
		level.progressSteps = level.maxProgress;
		host.tap(810, 440);
		int spawned = level.spawnedCount;
		host.frames(40); // the battle waits while a marker is chosen
		assertEquals(spawned, level.spawnedCount);
		host.screenshot("battle-marker");
		host.tap(300, 150); // off the marker
		assertTrue(level.placingRock);
		host.tap(420, 150); // the marker for cell (30,10), drawn at (30,11)
		assertFalse(level.placingRock);
		assertEquals(8, level.rocksLeft);
		assertEquals(1, level.spawnCells[0][2]);
		assertEquals(-1, GameState.mapsWithoutRock[0]); // a rock on map 0
		assertTrue(GameState.achievements.contains(48));
		assertTrue(until(100, () -> find(u -> u.type == 25 && u.anchorX == 30 && u.anchorY == 11) != null));
		assertTrue(until(300, () -> find(u -> u.type == 1 && u.gridX == 32) != null));
		host.screenshot("battle-rock");
	}

	@Test
	public void aMonsterThatReachesThePlayerHurtsIt() throws Exception {
		enterBattle(0, -1, -1, -1, -1);
		GameState.health = 51;
		assertTrue(until(300, () -> GameState.health < 51));
		assertEquals(50, GameState.health); // half the cost of 2
		assertTrue(GameState.hpWarnings[0]); // the half-health warning
		assertTrue(level.hud.roleSprite.hurt); // the screen flashes
		host.frames(1);
		host.screenshot("battle-hurt");
	}
}
