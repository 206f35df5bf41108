package com.gs.zidan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A level file map/X_<id> loaded by a GameLevel built as GameView builds one. */
@RunWith(RobolectricTestRunner.class)
public class LevelFileTest {
	@Test
	public void aLevelFileLoadsIntoTheGridsTheLevelWalksAndMarks() {
		GameHost host = new GameHost();
		GameState.resetState(); // mode, chapter, area and level 0
		GameLevel level = new GameLevel(host.view, GameState.currentArea, GameState.currentSection, GameState.currentRank);
		assertEquals(level.mapPixelWidth, level.mapWidth * level.tileWidth);
		assertEquals(level.mapPixelHeight, level.mapHeight * level.tileHeight);

		// The first wave spawns at the cells with its spawn id; from there the direction digits (1 right,
		// 2 left, 3 down) lead over cells shots can cross to an attack digit (4 and up).
		int spawnId = GameState.mapCells[0][0][0][0][0];
		int spawns = 0;
		for (int col = 0; col < level.mapWidth; col++) {
			for (int row = 0; row < level.mapHeight; row++) {
				if (level.tileIds[col][row] != spawnId) {
					continue;
				}
				spawns++;
				int c = col;
				int r = row;
				for (int steps = 0; level.towerLevels[c][r] < 4; steps++) {
					int digit = level.towerLevels[c][r];
					assertTrue("digit " + digit + " at " + c + "," + r, digit >= 1 && steps < level.mapWidth * level.mapHeight);
					assertEquals(0, level.monsterSpawns[c][r]);
					c += digit == 1 ? 1 : digit == 2 ? -1 : 0;
					r += digit == 3 ? 1 : 0;
				}
			}
		}
		assertTrue(spawns > 0);

		// spawnCells lists every marker cell, untapped; a tappable rock starts with its direction digit 1..3.
		int rocks = 0;
		int cells = 0;
		for (int col = 0; col < level.mapWidth; col++) {
			for (int row = 0; row < level.mapHeight; row++) {
				cells += level.tileCounts[col][row] != 0 ? 1 : 0;
			}
		}
		assertEquals(cells, level.spawnCells.length);
		for (int[] cell : level.spawnCells) {
			int value = level.tileCounts[cell[0]][cell[1]];
			assertEquals(0, cell[2]);
			char kind = String.valueOf(value).charAt(0);
			rocks += value > 3 && kind >= '1' && kind <= '3' ? 1 : 0;
		}
		assertTrue(rocks > 0);
	}
}
