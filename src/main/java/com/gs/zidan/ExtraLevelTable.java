/*
 * Builds the wave rows for chapters 4..7 once, at class load: every section and level gets two
 * waves of 3 plus the level index monsters, e.g. level 5 gives 8.
 */
package com.gs.zidan;

/**
 * 第 4..7 章的波次表，行格式同 LevelTable.stageStats。GameLevel 用章节的绝对编号取行，
 * 所以第一维为 8，0..3 为空。
 */
public final class ExtraLevelTable {

	public static int[][][][][] extraStats = new int[8][][][][];

	static {
		for (int c = 4; c < 8; c++) {
			extraStats[c] = new int[6][6][][];
			for (int s = 0; s < 6; s++) {
				for (int l = 0; l < 6; l++) {
					int n = 3 + l;
					extraStats[c][s][l] = new int[][] { { 1, n, 0, 0, n, 0, 30, 0 }, { 1, n, 0, 1, n, 1, 30, 0 } };
				}
			}
		}
	}
}
