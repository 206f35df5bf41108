/*
 * Gives each chapter, section and level two waves that spawn only monster type 1, filled once at
 * class load.
 */
package com.gs.zidan;

/**
 * unitTypes[章][区][关][波] 为该波可出的怪物类型（1..21），行数与波次表相同。
 */
public final class TileTable {

	public static int[][][][][] unitTypes = new int[8][6][6][2][];

	static {
		for (int c = 0; c < 8; c++) {
			for (int s = 0; s < 6; s++) {
				for (int l = 0; l < 6; l++) {
					unitTypes[c][s][l][0] = new int[] { 1 };
					unitTypes[c][s][l][1] = new int[] { 1 };
				}
			}
		}
	}
}
