package com.gs.zidan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The upgrade screen (screen 7), reached from the level grid's start button, by taps: the weapon
 * list (rows 108 px apart from y 88, each with its buy/equip button at x 151, 8 px down), the
 * equip slots below it, and the upgrade tab with its gold and diamond buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class UpgradeScreenTest {

	/** Starts the game as a returning player (tutorial done) and enters screen 7 from screen 6. */
	private static GameHost openUpgradeScreen() {
		GameHost host = new GameHost();
		host.frames(5);
		host.tap(427, 240); // past the logo
		host.frames(20);
		assertEquals(1, GameView.screenState);
		host.view.tutorialDone = true;
		host.view.menuStage = 10;
		host.view.changeScreen(6);
		host.frames(3);
		host.tap(760, 440);
		host.frames(3);
		assertEquals(7, GameView.screenState);
		return host;
	}

	/** Holds a finger at (x, y) long enough for the press to show before lifting it. */
	private static void longPress(GameHost host, int x, int y) {
		float px = x * host.view.scaleX, py = y * host.view.scaleY;
		long down = SystemClock.uptimeMillis();
		host.view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, px, py, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		host.view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, px, py, 0));
	}

	@Test
	public void buyingAWeaponSelectsItFirstAndNeedsEnoughGold() throws Exception {
		GameHost host = openUpgradeScreen();
		UpgradeScreen screen = host.view.shopScene;
		GameState.gold = 100000;
		host.tap(219, 335);
		host.tap(219, 335); // row 2 is still locked: its button buys nothing
		assertEquals(0, GameState.weapons[2][1]);
		GameState.gold = 1000;
		GameState.weapons[1][5] = 1; // weapon 1 (2200 gold) unlocked, not bought
		host.frames(2);
		host.screenshot("upgrade-list");
		// The selected weapon's rate bar (y 180) fills from x 678 in proportion to its rate of 15.
		int bar = screen.bitmaps[6].getPixel(298, 370), end = 678 + GameState.weaponStats[screen.selectedIndex][6] * 143 / 15;
		assertEquals(bar, host.pixel(end - 2, 187));
		assertNotEquals(bar, host.pixel(end + 2, 187));
		longPress(host, 219, 227); // row 1's button: the first press only selects the row
		assertEquals(1, screen.selectedIndex);
		assertEquals(0, ShadowToast.shownToastCount());
		host.tap(219, 227);
		assertEquals("金币不足！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, GameState.weapons[1][1]);
		assertEquals(1000, GameState.gold);
		GameState.gold = 5000;
		host.tap(219, 227);
		assertEquals(1, GameState.weapons[1][1]);
		assertEquals(2800, GameState.gold);
		host.frames(2);
		host.screenshot("upgrade-bought");
	}

	@Test
	public void aBoughtWeaponIsEquippedToTheFirstFreeSlot() throws Exception {
		GameHost host = openUpgradeScreen();
		GameState.weapons[1] = new int[] { 0, 1, 2200, 0, 1, 1 }; // bought, not equipped
		host.tap(219, 227); // selects row 1
		host.tap(219, 227); // its button, now "equip"
		assertArrayEquals(new int[] { 0, 1, -1, -1, -1 }, GameState.equipSlots);
		assertEquals(1, GameState.weapons[1][0]);
		host.frames(2);
		host.screenshot("upgrade-equipped");
	}

	@Test
	public void fullSlotsAreReplacedInTurnAndTheSlotStripEquipsEachWeaponOnce() throws Exception {
		GameHost host = openUpgradeScreen();
		UpgradeScreen screen = host.view.shopScene;
		for (int w = 1; w <= 5; w++) {
			GameState.weapons[w] = new int[] { w == 1 ? 0 : 1, 1, 1000, 0, w, 1 };
		}
		GameState.equipSlots = new int[] { 0, 2, 3, 4, 5 };
		host.tap(219, 227);
		host.tap(219, 227); // weapon 1 takes slot 1 from weapon 2
		host.tap(219, 335);
		host.tap(219, 335); // weapon 2 takes slot 2 from weapon 3
		assertArrayEquals(new int[] { 0, 1, 2, 4, 5 }, GameState.equipSlots);
		assertEquals(0, GameState.weapons[3][0]);

		host.tap(238, 441); // slot 0 keeps the default weapon: no strip
		assertFalse(screen.choosingSlot);
		host.tap(480, 441); // slot 3 opens the strip: "empty", then weapons 1..5
		assertTrue(screen.choosingSlot);
		assertArrayEquals(new int[] { 0, 1, 2, 3, 4, 5 }, screen.candidates);
		host.frames(2);
		host.screenshot("upgrade-slot-strip");
		host.tap(314, 356); // weapon 1 is already in slot 1: refused
		assertEquals(4, GameState.equipSlots[3]);
		host.tap(224, 356); // "empty"
		assertEquals(-1, GameState.equipSlots[3]);
		assertEquals(0, GameState.weapons[4][0]);
		host.tap(494, 356); // weapon 3
		assertArrayEquals(new int[] { 0, 1, 2, 3, 5 }, GameState.equipSlots);
		assertEquals(1, GameState.weapons[3][0]);
		host.tap(427, 200); // outside the strip closes it
		assertFalse(screen.choosingSlot);
	}

	@Test
	public void aSkillIsUpgradedWithGoldOrDiamondsWhileEnoughIsLeft() throws Exception {
		GameHost host = openUpgradeScreen();
		UpgradeScreen screen = host.view.shopScene;
		host.tap(170, 40); // the upgrades tab
		assertTrue(screen.inStoreMode);
		host.tap(300, 195); // skill 3 (level 1)
		assertEquals(3, screen.selectedUpgrade);
		host.tap(560, 393); // gold: 400
		assertEquals(2, GameState.upgrades[3][1]);
		assertEquals(600, GameState.gold);
		assertTrue(screen.showingEffect);
		host.frames(4);
		host.screenshot("upgrade-levelled");
		host.tap(560, 393); // 810 > 600
		assertEquals("金钱不足！", ShadowToast.getTextOfLatestToast());
		assertEquals(2, GameState.upgrades[3][1]);
		assertEquals(600, GameState.gold);
		host.tap(560, 445); // diamonds: 4
		assertEquals(3, GameState.upgrades[3][1]);
		assertEquals(6, GameState.diamonds);
		host.tap(560, 445); // 7 > 6
		assertEquals("钻石不足！", ShadowToast.getTextOfLatestToast());
		assertEquals(3, GameState.upgrades[3][1]);
		assertEquals(6, GameState.diamonds);
		host.tap(345, 40); // back to the weapon list
		assertFalse(screen.inStoreMode);
	}

	@Test
	public void aLockedSkillOpensAtItsPrerequisiteLevelAndLevelsStopAtTheCap() throws Exception {
		GameHost host = openUpgradeScreen();
		GameState.gold = 1000000;
		host.tap(170, 40);
		host.tap(300, 260); // skill 4: locked until skill 3 reaches level 6
		host.tap(560, 393);
		assertEquals(1, GameState.upgrades[4][1]);
		assertEquals(1000000, GameState.gold);
		GameState.upgrades[3][1] = 5;
		host.tap(300, 195);
		host.tap(560, 393);
		assertEquals(6, GameState.upgrades[3][1]);
		assertEquals(1, GameState.upgrades[4][0]);
		GameState.upgrades[3][1] = 19;
		host.tap(560, 393);
		assertEquals(20, GameState.upgrades[3][1]);
		int gold = GameState.gold;
		host.tap(560, 393);
		host.tap(560, 445);
		assertEquals(20, GameState.upgrades[3][1]); // shopCounterA, 20 unless bought higher
		assertEquals(gold, GameState.gold);
	}

}
