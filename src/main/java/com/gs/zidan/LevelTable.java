package com.gs.zidan;

/**
 * levelStats[章][怪物类型] = {血量, 攻击消耗, 击杀得分}，22..24 为 BOSS。
 * stageStats 是第 0..3 章的波次表（GameLevel 的 mapCells），每行为
 * {出生点编号, 剩余, 计时, 已完成, 总数, 初始已完成, 间隔, 方式}。
 */
public final class LevelTable {

	public static int[][][] levelStats = new int[8][25][];
	public static int[][][][][] stageStats = new int[4][6][6][][];

	static {
		for (int c = 0; c < 8; c++) {
			for (int t = 0; t < 25; t++) {
				levelStats[c][t] = t < 22 ? new int[] { 20 + 10 * c, 2, 5 + c } : new int[] { 500 + 250 * c, 2, 100 };
			}
		}
		for (int c = 0; c < 4; c++) {
			for (int s = 0; s < 6; s++) {
				for (int l = 0; l < 6; l++) {
					// 两波，每波 3+关 个怪，第二波在第一波出完后开始
					int n = 3 + l;
					stageStats[c][s][l] = new int[][] { { 1, n, 0, 0, n, 0, 30, 0 }, { 1, n, 0, 1, n, 1, 30, 0 } };
				}
			}
		}
	}
}
