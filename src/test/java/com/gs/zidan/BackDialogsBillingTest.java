package com.gs.zidan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import cn.cmgame.billing.api.GameInterface;

import com.gs.zidan.store.RecordStore;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * gamemain's side of the game: the back key, quit, its three dialogs, and the purchases that the
 * billing stand-in answers unpaid unless a test sets it paid. A fresh launch has no save: each test
 * starts with its own app data, and GameView's constructor resets GameState.
 */
@RunWith(RobolectricTestRunner.class)
public class BackDialogsBillingTest {
	private GameHost host;
	private GameView view;

	@After
	public void unpaid() {
		GameInterface.setPaid(false);
	}

	@Test
	public void backStepsBackOnEachScreenThatHandlesIt() {
		toMenu();
		tap(38, 269); // sound panel
		until(() -> view.panelOpen[2]);
		back();
		assertFalse(view.panelOpen[2]);
		tap(776, 78); // shop
		until(() -> view.shopOpenFlag);
		back();
		assertFalse(view.shopOpenFlag);
		host.frames(3);
		assertEquals(1, GameView.screenState);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		tap(427, 250); // new game
		until(() -> GameView.screenState == 2);
		back();
		assertEquals(3, GameView.screenState);
		back(); // ignored while the overlay fades
		assertEquals(3, GameView.screenState);
		until(() -> !view.fadingOut);
		back();
		assertEquals(1, GameView.screenState);
		newGame();
		toLevels();
		back();
		assertEquals(4, GameView.screenState);
		back();
		assertEquals(3, GameView.screenState);
		toLevels();
		toUpgrades();
		back();
		assertEquals(6, GameView.screenState);
		back();
		assertEquals(5, GameView.screenState);
		toUpgrades();
		toBattle();
		back();
		assertEquals(11, GameView.subState);
		back();
		assertEquals(10, GameView.subState);
		assertEquals(9, GameView.screenState);
	}

	@Test
	public void quitAsksAndCancelKeepsPlaying() {
		toMenu();
		tap(815, 445); // quit button
		AlertDialog exit = dialog();
		click(exit, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(exit.isShowing());
		back(); // back on the main menu with no panel open asks the same
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		host.frames(3);
		assertFalse(host.game.isFinishing());
		assertEquals(1, GameView.screenState);
		// The dialog's confirm goes on to gamemain.restart, which ends the process with
		// System.exit, so it is not clicked here.
	}

	@Test
	public void returnToMenuDialogDoesWhatItsButtonsSay() {
		toMenu();
		newGame();
		toLevels();
		toUpgrades();
		toBattle();
		back();
		tap(283, 324); // pause panel: menu
		AlertDialog ask = dialog();
		assertTrue(view.paused);
		click(ask, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(view.paused);
		assertEquals(9, GameView.screenState);
		assertEquals(11, GameView.subState);
		tap(283, 324);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(view.paused);
		assertNull(view.battleScene);
		assertEquals(1, GameView.screenState);
	}

	@Test
	public void soundSettingsDialogSetsMusicAndSoundOnlyOnConfirm() {
		toMenu();
		newGame();
		toLevels();
		toUpgrades();
		toBattle();
		back();
		tap(663, 119); // pause panel: sound
		AlertDialog sound = dialog();
		shadowOf(sound).clickOnItem(0);
		click(sound, DialogInterface.BUTTON_POSITIVE);
		assertFalse(view.musicOn);
		assertTrue(view.soundOn);
		tap(663, 119);
		AlertDialog cancelled = dialog();
		shadowOf(cancelled).clickOnItem(1);
		click(cancelled, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(view.musicOn);
		assertTrue(view.soundOn);
		tap(663, 119);
		AlertDialog both = dialog();
		shadowOf(both).clickOnItem(0);
		shadowOf(both).clickOnItem(1);
		click(both, DialogInterface.BUTTON_POSITIVE);
		assertTrue(view.musicOn);
		assertFalse(view.soundOn);
	}

	@Test
	public void clearRecordDialogDeletesTheSaveOnlyOnYes() throws Exception {
		toMenu();
		tap(776, 78); // the shop saves the game as it opens
		until(() -> view.shopOpenFlag);
		tap(747, 59); // close the shop
		assertEquals(1, RecordStore.open("dataGam0").getNumRecords());
		tap(815, 357); // clear record
		click(dialog(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(view.paused);
		assertEquals(1, RecordStore.open("dataGam0").getNumRecords());
		tap(815, 357);
		click(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertFalse(view.paused);
		assertEquals(0, RecordStore.open("dataGam0").getNumRecords());
	}

	@Test
	public void unpaidPurchasesGrantNothing() {
		toMenu();
		int unlocked = unlockedWeapons();
		buyShopItems();
		assertEquals(unlocked, unlockedWeapons());
		assertEquals(20, view.shopCounterA);
		assertEquals(1, view.shopCounterB);
		for (int i = 1; i <= 3; i++) {
			assertEquals(0, view.shopItems[i][4]);
		}
		newGame();
		GameState.levelLocks[0][0][1] = 0; // section 2 open and selected
		toLevels();
		tap(765, 441); // section 2 needs the "000" unlock
		host.frames(3);
		assertFalse(view.billedFlag);
		assertEquals(5, GameView.screenState);
		tap(124, 244); // back to section 1
		toUpgrades();
		toBattle();
		lose();
		tap(557, 299); // continue ("005")
		host.frames(3);
		assertEquals(3, view.lives);
		assertEquals(12, GameView.subState);
		assertEquals(0, view.pageState);
	}

	@Test
	public void paidPurchasesGrantWhatTheListenersGive() throws Exception {
		GameInterface.setPaid(true);
		toMenu();
		assertFalse(view.billedFlag); // nothing billed yet
		int unlocked = unlockedWeapons();
		buyShopItems();
		assertEquals(unlocked + 1, unlockedWeapons()); // "001": one more weapon
		assertEquals(30, view.shopCounterA); // "002"
		assertEquals(2, view.shopCounterB); // "004"
		assertEquals(1, view.shopItems[2][4]);
		assertEquals(1, view.shopItems[3][4]);
		newGame();
		GameState.levelLocks[0][0][1] = 0; // section 2 open and selected
		toLevels();
		assertEquals(30, view.shopCounterA); // the grants were saved: the new game loaded them
		tap(765, 441); // section 2: "000" is billed and UnlockBillingListener saves the flag
		assertTrue(view.billedFlag);
		assertEquals(1, RecordStore.open("dataGam0j").getRecord()[0]);
		toUpgrades(); // section 2 is open
		assertEquals(1, GameState.currentSection);
		toBattle();
		for (int lives = 2; lives >= 0; lives--) {
			lose();
			tap(557, 299); // "005": a life for a continue
			assertEquals(lives, view.lives);
			assertEquals(10, GameView.subState);
			assertEquals(GameState.maxHealth, GameState.health);
			host.frames(2);
		}
		lose();
		tap(557, 299); // no lives left: straight to the result page
		assertEquals(0, view.lives);
		assertEquals(1, view.pageState);
	}

	private void toMenu() {
		host = new GameHost();
		view = host.view;
		host.frames(5);
		tap(427, 240);
		until(() -> GameView.screenState == 1 && !view.transitioning);
	}

	/** Main menu to the chapter map: new game, skip the intro. */
	private void newGame() {
		tap(427, 250);
		until(() -> GameView.screenState == 2);
		tap(814, 440);
		until(() -> GameView.screenState == 3 && !view.fadingOut);
	}

	/** Chapter map to the level screen: chapter 1, mode 1. */
	private void toLevels() {
		tap(202, 142);
		until(() -> GameView.screenState == 4);
		tap(222, 253);
		until(() -> GameView.screenState == 5);
	}

	/** Level screen to the upgrade screen: confirm the level, then the first weapon slot. */
	private void toUpgrades() {
		tap(765, 441);
		until(() -> GameView.screenState == 6);
		tap(765, 441);
		until(() -> GameView.screenState == 7);
	}

	/** Upgrade screen (with the new player's tutorial steps) through loading into the battle. */
	private void toBattle() {
		tap(170, 40);
		tap(765, 441);
		until(() -> GameView.screenState == 8 && view.loadDone);
		tap(427, 240);
		until(() -> GameView.screenState == 9 && GameView.subState == 10);
	}

	private void buyShopItems() {
		tap(776, 78);
		until(() -> view.shopOpenFlag);
		tap(196, 261);
		tap(428, 261);
		tap(653, 260);
		tap(747, 59);
		assertFalse(view.shopOpenFlag);
	}

	/** The battle is lost (no health left) and the lose panel has slid up. */
	private void lose() {
		GameState.health = 0;
		until(() -> GameView.subState == 12 && view.panelState == 1);
	}

	private static int unlockedWeapons() {
		int n = 0;
		for (int[] weapon : GameState.weapons) {
			n += weapon[5];
		}
		return n;
	}

	private void tap(int x, int y) {
		host.tap(x, y);
	}

	private void back() {
		host.game.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private AlertDialog dialog() {
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		host.frames(1);
	}

	private static ShadowAlertDialog shadowOf(AlertDialog dialog) {
		return org.robolectric.Shadows.shadowOf(dialog);
	}

	private void until(BooleanSupplier condition) {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			host.frames(1);
		}
		assertTrue(condition.getAsBoolean());
	}
}
