/*
 * Holds the game's state in static fields that every screen shares. The static block fills the
 * constant tables once, then calls resetState for the new-game values. The getters read rows of
 * those tables picked by currentWeapon or the current chapter, section and level. The event
 * methods bump counters and pass thresholds to unlockAchievement, which adds each id once, so a
 * threshold met again adds no second entry.
 */
package com.gs.zidan;

import java.util.Arrays;
import java.util.Vector;

/**
 * 全局静态状态：当前选择、战斗数值、存档数组、常量表和成就规则。GameView.saveGame 按当前数组长度
 * 写出存档，所以 resetState 给出的形状和初值与 GameView.changeScreen(2) 完全一致。
 */
public final class GameState {

	// 当前选择和战斗状态（不存档）
	public static int currentMode; // 难度 0..2
	public static int currentArea; // 章节 0..7
	public static int currentSection; // 区 0..5
	public static int currentRank; // 关 0..5
	public static int currentWeapon; // 手中武器 0..15
	public static int health;
	public static int maxHealth;
	public static int score;
	public static boolean[] hpWarnings; // 50% 和 20% 血量提示已显示
	public static int[][][][][] mapCells; // 正在用的波次表
	public static int[][][][][] tileFlags; // 每波的怪物类型

	// 存档数据，顺序见 GameView.saveGame
	public static int gold;
	public static int diamonds;
	public static int[][] weapons; // {装备, 已买, 价格, 解锁章, 解锁区, 已解锁}
	public static int[][] upgrades; // {已开启, 等级, 前置行, 前置等级, 0}
	public static int[][][][] unlockFlags; // [难度][章][区][关]: -1 锁, 0 开未过, 1..4 最好评级
	public static int[][][] levelLocks; // [难度][章][区]: 1 锁, 0 开
	public static int[] chapterOpen;
	public static int[] equipSlots;
	public static int[][] modeOpen; // [章][难度]
	public static int totalKills;
	public static int totalBossKills;
	public static int peakGold; // 金币上限
	public static int fourStarLevels; // 四星关卡数
	public static int weaponsUnlocked; // 已解锁枪支数
	public static int totalUpgrades;
	public static int[] mapsWithoutRock; // 还没放过岩石的地图, -1 为已放
	/**
	 * Unlocked achievement ids, in the order they were reached.
	 */
	public static Vector<Integer> achievements = new Vector<Integer>();

	// 常量表
	public static int[][] targetTable = new int[5][5]; // {连击数, 奖励, alpha, 显示中, 渐隐方向}
	public static int[][] turrets = new int[3][9]; // {锁, 图标x, 图标y-390, 充能, 充能上限, 0, 就绪动画, 脉冲alpha, 脉冲方向}
	public static int[][] weaponData = new int[16][6]; // {待机动画, 开火动画, 子弹动画, 命中动画, 伤害, 每发花费}
	public static int[][] weaponStats = new int[16][14];
	public static int[][] weaponIcons = new int[16][4]; // menu/ui22.png 上的图标区域
	public static int[][] spreadRanges = new int[16][2]; // 随机偏角 {min, max}
	public static int[][] previewOrigins = new int[16][2]; // 预览精灵原点
	public static int[][] shotBoxes = new int[16][4]; // 子弹命中框 {dx, dy, w, h}
	public static String[] weaponNames = new String[16];
	public static int[][] skillValues = new int[11][31];
	public static int[][] mapIds = new int[8][7]; // [章][区] 地图编号, [章][6] BOSS 0..2
	public static String[][] locationNames = new String[8][6];
	public static int[][][][] rewards = new int[8][6][6][3]; // {类型, min, max}，全为 0：无奖励
	private static int[] killsByType; // 只用于成就 5..8，不存档

	static {
		// Combo thresholds; each reward is ten times its combo, e.g. 20 hits pay 200.
		int[] combos = { 5, 10, 20, 50, 100 };
		// Icon x of the three super-weapon bars.
		int[] barX = { 13, 114, 210 };
		for (int i = 0; i < 5; i++) {
			targetTable[i][0] = combos[i];
			targetTable[i][1] = targetTable[i][0] * 10;
		}
		for (int i = 0; i < 3; i++) {
			turrets[i][1] = barX[i];
			turrets[i][2] = 10;
			turrets[i][6] = 3 + i;
			turrets[i][7] = 255;
		}
		for (int w = 0; w < 16; w++) {
			// Weapon w uses animations w, 16+w and 32+w, the shared hit animation 48, damage 10+5w
			// and cost w a shot; e.g. w=3 deals 25.
			weaponData[w] = new int[] { w, 16 + w, 32 + w, 48, 10 + 5 * w, w };
			// Index 6 is the fire interval, 10 - w/3 frames: 10 for weapons 0..2 and 5 for weapon
			// 15. Indexes 7 and 8 are the muzzle offsets that getMuzzleOffset reads.
			weaponStats[w] = new int[] { 200, 200, 64, 64, 100, 100, 10 - w / 3, 100, 100, 32, 32, w >= 4 ? 1 : 0, w >= 8 ? 1 : 0, w >= 12 ? 1 : 0 };
			// Eight icons a row on a 61x62 grid, e.g. w=9 sits at (61, 62).
			weaponIcons[w] = new int[] { w % 8 * 61, w / 8 * 62, 61, 62 };
			previewOrigins[w] = new int[] { 100, 100 };
			shotBoxes[w] = new int[] { 24, 24, 16, 16 };
			weaponNames[w] = "武器" + (w + 1);
		}
		for (int k = 0; k < 11; k++) {
			for (int l = 0; l < 31; l++) {
				// A skill's value equals its level.
				skillValues[k][l] = l;
			}
		}
		for (int c = 0; c < 8; c++) {
			for (int s = 0; s < 6; s++) {
				// Map ids cycle through 0..16, matching the 17 entries of mapsWithoutRock; e.g.
				// chapter 3, section 2 gives 20 % 17 = 3.
				mapIds[c][s] = (6 * c + s) % 17;
				locationNames[c][s] = "第" + (s + 1) + "区";
			}
			mapIds[c][6] = c % 3;
		}
		// Gives the mutable fields their new-game values at class load, so none is null before a
		// screen runs.
		resetState();
	}

	/** 新游戏的初值，与 GameView.changeScreen(2) 相同。 */
	public static void resetState() {
		int[] prices = { 2200, 3500, 5100, 6500, 7000, 7200, 8300, 8900, 9300, 9800, 11000, 10500, 10100, 12500, 15000 };
		// Entry w-1 belongs to weapon w, so weapon 0 has none. Place 31 means chapter 3, section
		// 1.
		int[] places = { 1, 12, 14, 22, 24, 31, 32, 34, 41, 44, 51, 52, 53, 54, 61 }; // 章*10+区
		currentMode = currentArea = currentSection = currentRank = currentWeapon = 0;
		health = maxHealth = 100;
		score = 0;
		hpWarnings = new boolean[2];
		gold = 1000;
		diamonds = 10;
		weapons = new int[16][];
		// Weapon 0 starts equipped, bought and unlocked, at price 0.
		weapons[0] = new int[] { 1, 1, 0, 0, 0, 1 };
		for (int w = 1; w < 16; w++) {
			weapons[w] = new int[] { 0, 0, prices[w - 1], places[w - 1] / 10, places[w - 1] % 10, 0 };
		}
		// Rows 0, 3 and 6 start open. Every other row names a prerequisite row and level, e.g. row
		// 1 needs row 0 at level 10.
		upgrades = new int[][] {
				{ 1, 1, 0, 0, 0 }, { 0, 1, 0, 10, 0 }, { 0, 1, 1, 10, 0 },
				{ 1, 1, 0, 0, 0 }, { 0, 1, 3, 6, 0 }, { 0, 1, 4, 9, 0 },
				{ 1, 1, 0, 0, 0 }, { 0, 1, 9, 8, 0 }, { 0, 1, 7, 7, 0 }, { 0, 1, 6, 9, 0 }, { 0, 1, 8, 8, 0 } };
		unlockFlags = new int[3][8][6][6];
		levelLocks = new int[3][8][6];
		for (int m = 0; m < 3; m++) {
			for (int c = 0; c < 8; c++) {
				for (int s = 0; s < 6; s++) {
					// Levels 1..5 of every section start locked; level 0 is open but not yet
					// passed.
					Arrays.fill(unlockFlags[m][c][s], 1, 6, -1);
					// Only the first section of each chapter starts open.
					levelLocks[m][c][s] = s == 0 ? 0 : 1;
				}
			}
		}
		chapterOpen = new int[] { 1, 0, 0, 0, 0, 0, 0, 0 };
		// Slot 0 holds weapon 0; the other slots are empty (-1).
		equipSlots = new int[] { 0, -1, -1, -1, -1 };
		modeOpen = new int[8][3];
		for (int c = 0; c < 8; c++) {
			// Easy mode is open in every chapter; the other modes start locked.
			modeOpen[c][0] = 1;
		}
		totalKills = totalBossKills = peakGold = fourStarLevels = weaponsUnlocked = totalUpgrades = 0;
		mapsWithoutRock = new int[17];
		for (int i = 0; i < 17; i++) {
			mapsWithoutRock[i] = i;
		}
		achievements.clear();
		// Kill counts by type restart with each new game.
		killsByType = new int[22];
	}

	public static int getWeaponData(int k) {
		return weaponData[currentWeapon][k];
	}

	public static int getWeaponStat(int k) {
		return weaponStats[currentWeapon][k];
	}

	/** 枪口距离：0 为 x, 1 为 y。 */
	public static int getMuzzleOffset(int k) {
		return weaponStats[currentWeapon][7 + k];
	}

	/** 两发之间的帧数。 */
	public static int getFireInterval() {
		return weaponStats[currentWeapon][6];
	}

	/** 研究等级 0..30，未开启的为 0。 */
	public static int getUpgradeLevel(int k) {
		// A locked row counts 0 even though its level is 1; row 8 starts locked, so damage gets no
		// bonus.
		return upgrades[k][0] == 1 ? upgrades[k][1] : 0;
	}

	/** 武器 w 一发的伤害，研究 8 提高伤害。 */
	public static int getWeaponDamage(int w) {
		// E.g. weapon 2 with row 8 open at level 3: 20 + 3 = 23.
		return weaponData[w][4] + getUpgradeLevel(8);
	}

	public static int getReward() {
		return rewards[currentArea][currentSection][currentRank][0];
	}

	/** 评级 1..4 的过关金币。 */
	public static int getIncome(int rank) {
		// Rank 1 is the best and pays most: rank 1 in mode 2 gives 4*100*3 = 1200, rank 4 in mode
		// 0 gives 100.
		return (5 - rank) * 100 * (currentMode + 1);
	}

	/** 超级武器 i 对应研究行 i，未开启时锁住。 */
	public static void setCooldown(int i, int ticks) {
		// The lock follows whether research row i is open. Charge restarts at 0, with ticks as its
		// limit.
		turrets[i][0] = upgrades[i][0] == 1 ? 0 : 1;
		turrets[i][3] = 0;
		turrets[i][4] = ticks;
		turrets[i][7] = 255;
		turrets[i][8] = 0;
	}

	public static void unlockAchievement(int id) {
		if (!achievements.contains(id)) {
			achievements.addElement(id);
		}
	}

	public static void onKill(int type) {
		// Entries index killsByType, so type must be 0..21.
		int[] special = { 20, 21, 6, 19 }; // 帝王、爆炸、狂犬、瞬移
		totalKills++;
		killsByType[type]++;
		// Thresholds 10, 100, 1000, 10000 and 100000 unlock achievements 0..4.
		for (int i = 0, n = 10; i < 5; i++, n *= 10) {
			if (totalKills >= n) {
				unlockAchievement(i);
			}
		}
		for (int i = 0; i < 4; i++) {
			// Achievements 5..8 need 1000 kills of their own type.
			if (killsByType[special[i]] >= 1000) {
				unlockAchievement(5 + i);
			}
		}
	}

	public static void onBossKilled(int type) {
		totalBossKills++;
		for (int i = 0; i < 3; i++) {
			// The first boss kill unlocks 32, the second 33 and the third 34.
			if (totalBossKills > i) {
				unlockAchievement(32 + i);
			}
		}
	}

	/** GameLevel 只在记录第一次写入或变好且原来不是四星时调用，所以每个四星关只数一次。 */
	public static void onLevelComplete(int rank) {
		int[] counts = { 10, 100, 400, 864 };
		// Only rank 1 counts as four stars. 864 is every level of every mode: 3*8*6*6.
		if (rank == 1) {
			unlockAchievement(23);
			fourStarLevels++;
			for (int i = 0; i < 4; i++) {
				if (fourStarLevels >= counts[i]) {
					unlockAchievement(24 + i);
				}
			}
		}
	}

	public static void onGoldChanged() {
		int[] counts = { 10000, 100000, 500000, 990000 };
		// peakGold only rises, so spending gold never takes a threshold back.
		peakGold = Math.max(peakGold, gold);
		for (int i = 0; i < 4; i++) {
			if (peakGold >= counts[i]) {
				unlockAchievement(28 + i);
			}
		}
	}

	/** 结算付完金币和宝石后调用一次。 */
	public static void applyResult() {
		int[] counts = { 50, 100, 200, 800 };
		// Gold thresholds are checked before diamond thresholds (44..47).
		onGoldChanged();
		for (int i = 0; i < 4; i++) {
			if (diamonds >= counts[i]) {
				unlockAchievement(44 + i);
			}
		}
	}

	/** 没有以战斗分数为条件的成就。 */
	public static void checkScoreAchievements() {
	}

	/** n 为刚拿到奖励的连击数。 */
	public static void checkComboAchievements(int n) {
		for (int i = 0; i < 5; i++) {
			// E.g. n=20 unlocks 50, 51 and 52.
			if (n >= targetTable[i][0]) {
				unlockAchievement(50 + i);
			}
		}
	}

	/** 在地图 mapId 上放了一块岩石。 */
	public static void onRockPlaced(int mapId) {
		int left = 0;
		// Achievement 48 is for the first rock on any map.
		unlockAchievement(48);
		for (int i = 0; i < mapsWithoutRock.length; i++) {
			if (mapsWithoutRock[i] == mapId) {
				mapsWithoutRock[i] = -1;
			}
			// Entries are cleared and counted in one pass; 49 follows once all 17 maps have had a
			// rock.
			if (mapsWithoutRock[i] != -1) {
				left++;
			}
		}
		if (left == 0) {
			unlockAchievement(49);
		}
	}

	/** 简单难度下武器的解锁区开启后，武器解锁。 */
	public static void checkShopUnlocks() {
		// Recounted from zero on each call, so repeated calls give the same total.
		weaponsUnlocked = 0;
		for (int w = 1; w < weapons.length; w++) {
			// Weapon 1 (place 1) unlocks once easy-mode chapter 0, section 1 opens. A set flag is
			// never cleared here.
			if (weapons[w][5] == 0 && levelLocks[0][weapons[w][3]][weapons[w][4]] == 0) {
				weapons[w][5] = 1;
			}
			weaponsUnlocked += weapons[w][5];
		}
		if (weaponsUnlocked >= 1) {
			unlockAchievement(35);
		}
		// The loop starts at 1, so all 15 buyable weapons are needed.
		if (weaponsUnlocked == weapons.length - 1) {
			unlockAchievement(36);
		}
	}

	/** 研究升级后调用。三组图标：超级武器 0..2，阵地防御 3..5，火力强度 6..10。 */
	public static void checkUpgradeAchievements() {
		// Row bounds of the three groups; g+1 reaches the end bound 11.
		int[] groupStart = { 0, 3, 6, 11 };
		boolean maxed = true;
		totalUpgrades++;
		for (int g = 0; g < 3; g++) {
			boolean lit = true;
			// The group's first row reaching level 10 unlocks 37+g.
			if (upgrades[g][1] >= 10) {
				unlockAchievement(37 + g);
			}
			for (int row = groupStart[g]; row < groupStart[g + 1]; row++) {
				lit &= upgrades[row][0] == 1;
				// maxed needs every row of all three groups at level 30.
				maxed &= upgrades[row][1] >= 30;
			}
			if (lit) {
				unlockAchievement(40 + g);
			}
		}
		if (maxed) {
			unlockAchievement(43);
		}
	}
}
