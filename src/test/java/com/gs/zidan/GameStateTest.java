package com.gs.zidan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.function.IntConsumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The saved game, the level end's ranks and unlocks, the achievement hooks and the weapon unlocks. */
@RunWith(RobolectricTestRunner.class)
public class GameStateTest {
	@Before
	public void fresh() {
		GameState.resetState();
	}

	@Test
	public void aSavedGameComesBackWholeAfterARestart() throws Exception {
		GameHost host = new GameHost();
		host.frames(1);
		String fresh = saved(host.view);
		host.view.changeScreen(2);
		assertEquals("a new game starts from a fresh start's defaults", fresh, saved(host.view));
		int[] next = { 2 };
		for (Object a : new Object[] { GameState.weapons, GameState.upgrades, GameState.unlockFlags, GameState.levelLocks,
				GameState.chapterOpen, GameState.equipSlots, GameState.modeOpen, GameState.mapsWithoutRock, host.view.shopItems }) {
			fill(a, next);
		}
		GameState.gold = 123456;
		GameState.diamonds = 789;
		GameState.totalKills = 11;
		GameState.totalBossKills = 12;
		GameState.peakGold = 13;
		GameState.fourStarLevels = 14;
		GameState.weaponsUnlocked = 15;
		GameState.totalUpgrades = 16;
		GameState.unlockAchievement(54);
		GameState.unlockAchievement(3);
		host.view.tutorialDone = true;
		host.view.menuStage = 12;
		host.view.shopCounterA = 30;
		host.view.shopCounterB = 2;
		String saved = saved(host.view);
		Method save = GameView.class.getDeclaredMethod("saveGame");
		save.setAccessible(true);
		save.invoke(host.view);
		GameState.resetState();
		assertNotEquals(saved, saved(host.view));
		// A restart: the new GameView resets the statics and loads the save; a new game loads it again.
		GameHost again = new GameHost();
		again.frames(1);
		assertEquals(saved, saved(again.view));
		again.view.changeScreen(2);
		assertEquals(saved, saved(again.view));
	}

	@Test
	public void aLevelsEndRanksItAndOpensTheNextLevelSectionChapterAndMode() throws Exception {
		GameHost host = new GameHost();
		host.frames(1);
		int[][][][] records = GameState.unlockFlags;
		// Health left gives the rank: 100 % is 1 (four stars), 90..99 % 2, 60..89 % 3, below 4; a replay keeps the best.
		assertEquals(2, win(host, 0, 0, 0, 0, 90).rank);
		assertEquals(2, records[0][0][0][0]);
		assertEquals(0, records[0][0][0][1]);
		assertEquals(Arrays.asList(10), GameState.achievements);
		assertEquals(1, win(host, 0, 0, 0, 0, 100).rank);
		assertEquals(4, win(host, 0, 0, 0, 0, 59).rank);
		assertEquals(1, records[0][0][0][0]);
		assertEquals(1, GameState.fourStarLevels);
		assertEquals(Arrays.asList(10, 23), GameState.achievements);
		assertEquals(3, win(host, 0, 0, 0, 1, 89).rank);
		assertEquals(3, win(host, 0, 0, 0, 1, 60).rank);
		// The last level of a section opens the next section.
		assertEquals(3, records[0][0][0][1]);
		records[0][0][0][5] = 0;
		win(host, 0, 0, 0, 5, 100);
		assertEquals(0, GameState.levelLocks[0][0][1]);
		assertEquals(1, GameState.levelLocks[0][0][2]);
		// The boss level ending a chapter opens the next chapter; the last chapter opens the next mode.
		records[0][0][5][5] = records[0][7][5][5] = records[2][7][5][5] = 0;
		win(host, 0, 0, 5, 5, 100);
		assertEquals(1, GameState.chapterOpen[1]);
		assertEquals(0, GameState.chapterOpen[2]);
		win(host, 0, 7, 5, 5, 100);
		for (int[] modes : GameState.modeOpen) {
			assertEquals("[1, 1, 0]", Arrays.toString(modes));
		}
		win(host, 2, 7, 5, 5, 100);
		assertEquals(3, GameState.totalBossKills);
		assertEquals(5, GameState.fourStarLevels);
		assertEquals(Arrays.asList(10, 23, 35, 32, 12, 33, 19, 20, 34, 22), GameState.achievements);
	}

	@Test
	public void weaponsOpenAsTheirLevelsAreCleared() throws Exception {
		GameHost host = new GameHost();
		host.frames(1);
		GameState.unlockFlags[0][0][0][5] = 0;
		win(host, 0, 0, 0, 5, 100);
		assertEquals(1, GameState.weapons[1][5]);
		assertEquals(0, GameState.weapons[2][5]);
		assertEquals(1, GameState.weaponsUnlocked);
		for (int w = 2; w < 16; w++) {
			GameState.levelLocks[0][GameState.weapons[w][3]][GameState.weapons[w][4]] = 0;
			GameState.checkShopUnlocks();
			assertEquals(1, GameState.weapons[w][5]);
			assertEquals(w, GameState.weaponsUnlocked);
		}
		GameState.checkShopUnlocks();
		assertEquals(Arrays.asList(23, 35, 10, 36), GameState.achievements);
	}

	@Test
	public void battleHooksUnlockAtTheirThresholdsOnce() {
		assertEquals("0@10 1@100 2@1000 3@10000 4@100000 6@1000", firstUnlocks(100000, i -> GameState.onKill(i <= 1000 ? 21 : 1)));
		assertEquals("32@1 33@2 34@3", firstUnlocks(4, i -> GameState.onBossKilled(22)));
		assertEquals("50@1 51@2 52@3 53@4 54@5", firstUnlocks(5, i -> {
			GameState.checkComboAchievements(GameState.targetTable[i - 1][0]);
			GameState.checkComboAchievements(5);
		}));
		assertEquals("48@1 49@17", firstUnlocks(17, i -> {
			GameState.onRockPlaced(i - 1);
			GameState.onRockPlaced(0); // a second rock on a map counts once
		}));
	}

	@Test
	public void progressAndWealthHooksUnlockAtTheirThresholdsOnce() {
		GameState.onLevelComplete(2); // only four-star levels count
		assertEquals("23@1 24@10 25@100 26@400 27@864", firstUnlocks(864, i -> GameState.onLevelComplete(1)));
		int[] golds = { 9999, 10000, 99999, 100000, 499999, 500000, 989999, 990000 };
		int[] gems = { 49, 50, 99, 100, 199, 200, 799, 800 };
		assertEquals("28@2 29@4 30@6 31@8 44@2 45@4 46@6 47@8", firstUnlocks(8, i -> {
			GameState.gold = golds[i - 1];
			GameState.diamonds = gems[i - 1];
			GameState.applyResult();
		}));
		GameState.gold = 5;
		GameState.applyResult();
		assertEquals(990000, GameState.peakGold);
	}

	@Test
	public void researchHookUnlocksAtItsThresholdsOnce() {
		int[][] up = GameState.upgrades;
		// Step 1: skill 0 at level 9; steps 2..12 open rows 0..10 (skills 0..2 at 10, the rest at 29); 13, 14: all at 30.
		assertEquals("37@2 38@3 39@4 40@4 41@7 42@12 43@13", firstUnlocks(14, i -> {
			if (i == 1) {
				up[0][1] = 9;
			} else if (i <= 12) {
				up[i - 2][0] = 1;
				up[i - 2][1] = i < 5 ? 10 : 29;
			} else {
				for (int[] row : up) {
					row[1] = 30;
				}
			}
			GameState.checkUpgradeAchievements();
		}));
		assertEquals(14, GameState.totalUpgrades);
	}

	/** Runs step(1..n); gives "id@step" for the step that first unlocked each id, and checks no id came twice. */
	private static String firstUnlocks(int n, IntConsumer step) {
		int[] at = new int[55];
		for (int i = 1; i <= n; i++) {
			int before = GameState.achievements.size();
			step.accept(i);
			for (int k = before; k < GameState.achievements.size(); k++) {
				at[GameState.achievements.get(k)] = i;
			}
		}
		assertEquals(GameState.achievements.size(), new HashSet<>(GameState.achievements).size());
		StringBuilder s = new StringBuilder();
		for (int id = 0; id < 55; id++) {
			s.append(at[id] > 0 ? " " + id + "@" + at[id] : "");
		}
		return s.toString().trim();
	}

	/** Builds a level as GameView does and lets it end won: every monster and the boss (if any) killed, pct % health left. */
	private static GameLevel win(GameHost host, int mode, int area, int section, int rank, int pct) throws InterruptedException {
		GameState.currentMode = mode;
		GameState.currentArea = area;
		GameState.currentSection = section;
		GameState.currentRank = rank;
		GameLevel level = new GameLevel(host.view, area, section, rank);
		host.view.battleScene = level;
		level.monsterCount = 0;
		for (Object unit : level.units) {
			((Unit) unit).hp = 0;
		}
		GameState.health = (pct * GameState.maxHealth + 99) / 100;
		// A boss's death animation runs on the clock: each tick waits 10 ms, up to 3 s in all.
		for (int i = 0; i < 300 && !level.endTriggered; i++) {
			level.update();
			Thread.sleep(10);
		}
		assertTrue(level.endTriggered);
		return level;
	}

	private static String saved(GameView view) {
		return Arrays.deepToString(new Object[] { GameState.gold, GameState.diamonds, GameState.weapons, GameState.upgrades,
				GameState.unlockFlags, GameState.levelLocks, GameState.chapterOpen, GameState.equipSlots, GameState.modeOpen,
				GameState.totalKills, GameState.totalBossKills, GameState.peakGold, GameState.fourStarLevels,
				GameState.weaponsUnlocked, GameState.totalUpgrades, GameState.mapsWithoutRock, GameState.achievements,
				view.tutorialDone, view.menuStage, view.shopCounterA, view.shopCounterB, view.shopItems });
	}

	/** Gives every int in a nested array a value of its own. */
	private static void fill(Object a, int[] next) {
		for (int i = 0; i < Array.getLength(a); i++) {
			if (a instanceof int[]) {
				((int[]) a)[i] = next[0]++;
			} else {
				fill(Array.get(a, i), next);
			}
		}
	}
}
