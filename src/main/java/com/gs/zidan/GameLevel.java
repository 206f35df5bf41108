/*
 * Runs one battle level. The constructor resets this level's rows in the shared GameState tables,
 * reads the map file and bitmaps, builds the sprite layers and the three skill buttons, and spawns
 * a boss on area 5 level 5. The host calls update once per tick to spawn waves from
 * GameState.mapCells, auto-fire, move shots, monsters and bosses, and apply damage. It then calls
 * draw(Canvas) to render the map, units, HUD and overlays. setAiming, onTouchRelease and hitTarget
 * feed autoFire, pendingSkill and the marker cells. The level ends through checkLevelEnd and sub
 * screen 13, or through sub screen 12 when health reaches 0.
 */
package com.gs.zidan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public final class GameLevel {
   /**
    * Rows of {image id, x, y} read from the map file. Image 37 is drawn early in draw with the
    * pulsing overlayAlpha, and drawDecorations draws the rest after the units.
    */
   public int[][] decorations;
   /**
    * Per-cell values read last from the map file. Nonzero cells become spawnCells. A value above 3
    * starts with a direction digit 1..3, which hitTarget strips off. A 4, 5 or 6 left in the value
    * marks a cell that hasSpecialTile reports.
    */
   public int[][] tileCounts;
   /**
    * One row {col, row, tapped} per nonzero tileCounts cell, in column-major order. [2] starts at
    * 0, and hitTarget sets it to 1 when the marker is tapped.
    */
   public int[][] spawnCells;
   boolean blocked;
   public int killCount;
   /**
    * Set from the first Canvas passed to draw and then kept. Unit, effect and button rendering
    * goes through it rather than through the canvas argument, so later draw calls must pass the
    * same canvas.
    */
   public Canvas renderer;
   RoleSelector hud;
   public int[] weaponIds;
   /**
    * Cells, as {col, row}, whose tileValue minus one is above 2. applyHit moves a locked target to
    * a random one of them.
    */
   int[][] openCells;
   public boolean pulseUp;
   public float aimAngle;
   public int popupX;
   public int popupY;
   public boolean tipShown;
   public int healthPercent;
   public int rank;
   public int reward;
   public int bonusRoll;
   public int specialFlag;
   public int nextMap;
   public int coinTimer;
   public int spawnedCount;
   public boolean endTriggered;
   /**
    * overlayAlpha ping-pongs between 0 and 255 in steps of 15 per draw call, and overlayFadingIn
    * records which way it is heading.
    */
   int overlayAlpha;
   boolean overlayFadingIn;
   public int arrowIndex;
   public int arrowTimer;
   /**
    * A static unit queued by hitTarget: its direction, the tapped cell and the pixel offset.
    * updateEffects places it once the drop button finishes.
    */
   public boolean pendingSpawn;
   public int pendingDir;
   public int pendingX;
   public int pendingY;
   public int pendingOffset;
   public int targetX;
   public int targetY;
   public boolean reviveRequested;
   /**
    * Skill 1 countdown, created in onTouchRelease as Timer(upgrade level 1 + 4). updateEffects
    * ticks it and unfreezes units when it reaches 0.
    */
   public Timer freezeTimer;
   public boolean freezing;
   public boolean bannerHidden;
   public boolean bannerStarted;
   public boolean placingRock;
   public Bitmap pauseShadow;
   public boolean blinkDown;
   public int shakeY;
   public int shakeFrames;
   public Bitmap mapBackground;
   public Bitmap menuFrame;
   public Bitmap panelBitmap;
   public Bitmap fanBitmap;
   /**
    * 25 slots loaded from UI/ui<n>.png. Slots 2 and 6 are not loaded and stay null.
    */
   public Bitmap[] uiSprites;
   public Bitmap[] digitBitmaps;
   public Bitmap[] fbBitmaps;
   public int bossType;
   /**
    * Nonzero cells block shots: isFree rejects them, and update stops a shot whose corner lands on
    * one.
    */
   public int[][] monsterSpawns;
   /**
    * Per-cell spawn ids, with -1 where there is none. spawnTileUnits puts a monster on each cell
    * whose id matches.
    */
   public int[][] tileIds;
   /**
    * Per-cell digit codes, read through tileValue. A digit d gives a monster state d - 1. States
    * 0..2 move the unit, and higher states make it attack.
    */
   public int[][] towerLevels;
   public int rocksLeft = 9;
   public int alphaBlink = 200;
   public int maxProgress = 200;
   public int progressSteps = 0;
   /**
    * These serve as the camera offset subtracted when drawing. loadLevelAssets also copies them
    * into tileWidth and tileHeight, so they set the 14x16 px tile size too. Changing them changes
    * both.
    */
   public int camOffsetX = 14;
   public int camOffsetY = 16;
   public int mapWidth = 0;
   public int mapHeight = 0;
   public int tileWidth = 0;
   public int tileHeight = 0;
   /**
    * Pixel area scanned by collectOpenCells. 882 / 14 gives 63 columns and 512 / 16 gives 32 rows,
    * so towerLevels must cover at least that many cells.
    */
   int mapPixelWidth = 882;
   int mapPixelHeight = 512;
   /**
    * Maps states 0, 1 and 2 to directions 3, 2 and 1. Direction 3 steps one column right, 2 one
    * column left and 1 one row down, both in spawnTileUnits and in update.
    */
   byte[] bounceDirs = {3, 2, 1};
   /**
    * Scale of the skill 2 image drawn by drawButtons. It is reset to 0.5 when the skill starts and
    * grows by 0.4 per tick while the skill's final animation plays.
    */
   public float zoomScale = 0.5F;
   public int pendingSkill = -1;
   public boolean bannerVisible = false;
   public int bannerX = -850;
   public int bannerAlpha = 250;
   public int pulseAlpha = 100;
   /**
    * Ticks since the last shot. update fires only once this reaches GameState.getFireInterval(),
    * and then sets it back to 0.
    */
   private int tickCounter = 0;
   public boolean autoFire = false;
   /**
    * comboCount counts the kills made while comboTimer is still running. Each kill refreshes
    * comboTimer to 10, and update counts it down.
    */
   int comboCount = 0;
   int comboTimer = 0;
   public GameView activity;
   public int chapter;
   public int areaIndex;
   public int levelIndex;
   public int waveIndex;
   public int bossState;
   /**
    * rollChance hits when a number drawn from 1 to 100 equals an entry of the picker's picked
    * array. The dodge, armor and freeze pickers exist only when their upgrade level is nonzero, so
    * their callers check for null first.
    */
   RandomPicker lifePicker;
   RandomPicker tutorialPicker;
   RandomPicker dodgePicker;
   RandomPicker armorPicker;
   RandomPicker escapePicker;
   RandomPicker freezePicker;
   /**
    * Monsters (types 1..21), bosses (22..24), static units (25) and shots (-2) share this list.
    * update removes any unit whose drawable flag is cleared.
    */
   public Vector units;
   public Vector effects;
   public Vector bullets;
   public Vector statusPanels;
   public Vector hudButtons;
   public Vector particles;
   /**
    * 26 layers indexed by unit type. Slot 0 is the shot sheet, slots 22..24 are the bosses, and
    * slot 25 is the map-specific sheet for static units and markers.
    */
   public com.zaldarel.Layer[] sprites;
   public com.zaldarel.Layer[] hudSprites;
   /**
    * monsterCount counts down from the level total as monsters are killed. totalMonsters keeps the
    * total for the HUD progress marker.
    */
   public int monsterCount;
   public int totalMonsters;

   /**
    * The mode sets rocksLeft to 9, 6 or 3, which is the number of marker taps.
    */
   public GameLevel(GameView activity, int chapter, int areaIndex, int levelIndex) {
      this.activity = activity;
      if (GameState.currentMode == 0) {
         rocksLeft = 9;
      }
      if (GameState.currentMode == 1) {
         rocksLeft = 6;
      }
      if (GameState.currentMode == 2) {
         rocksLeft = 3;
      }
      GameState.currentWeapon = 0;
      this.chapter = chapter;
      this.areaIndex = areaIndex;
      this.levelIndex = levelIndex;
      waveIndex = 0;
      bossState = 0;
      // Columns 2..4 of each targetTable row hold the banner's alpha, its shown flag and its fade
      // phase. Clearing them stops a banner from an earlier level carrying over. Columns 0 and 1,
      // the combo count and the bonus, are left untouched.
      for (int idx = 0; idx < GameState.targetTable.length; idx++) {
         GameState.targetTable[idx][2] = 0;
         GameState.targetTable[idx][3] = 0;
         GameState.targetTable[idx][4] = 0;
      }
      GameState.hpWarnings[0] = false;
      GameState.hpWarnings[1] = false;
      GameState.mapCells = null;
      GameState.tileFlags = null;
      // Chapters 0..3 read LevelTable.stageStats, and any other chapter reads
      // ExtraLevelTable.extraStats. Either table becomes GameState.mapCells, which update then
      // changes in place.
      if (this.chapter != 0 && this.chapter != 1 && this.chapter != 2 && this.chapter != 3) {
         GameState.mapCells = ExtraLevelTable.extraStats;
      } else {
         GameState.mapCells = LevelTable.stageStats;
      }
      GameState.tileFlags = TileTable.unitTypes;
      // Each wave row is restored before play: [1] remaining spawns from [4], [2] delay counter to
      // 0, and [3] done flag from [5]. update uses up these fields, so without this step a
      // replayed level would start with spent counters.
      for (int idx = 0; idx < GameState.mapCells[this.chapter][this.areaIndex][this.levelIndex].length; idx++) {
         GameState.mapCells[this.chapter][this.areaIndex][this.levelIndex][idx][1] = GameState.mapCells[this.chapter][this.areaIndex][this.levelIndex][idx][4];
         GameState.mapCells[this.chapter][this.areaIndex][this.levelIndex][idx][2] = 0;
         GameState.mapCells[this.chapter][this.areaIndex][this.levelIndex][idx][3] = GameState.mapCells[this.chapter][this.areaIndex][this.levelIndex][idx][5];
      }
      loadWeapons();
      // When getReward() is 1, lifePicker is sized by mode: 10, 20 or 40. Otherwise it is sized 1.
      // checkLevelEnd grants the reward roll only when a roll against it misses.
      if (lifePicker == null) {
         lifePicker = new RandomPicker();
         if (GameState.getReward() == 1) {
            if (GameState.currentMode == 0) {
               lifePicker.pickUnique(10);
            }
            if (GameState.currentMode == 1) {
               lifePicker.pickUnique(20);
            }
            if (GameState.currentMode == 2) {
               lifePicker.pickUnique(40);
            }
         } else {
            lifePicker.pickUnique(1);
         }
      }
      // Health starts full at 100 plus upgrade level 3, so a level of 5 gives 105.
      GameState.health = GameState.maxHealth = GameState.getUpgradeLevel(3) + 100;
      // The tip picker is created only on mode 0, area 0, section 0, and only while that
      // unlockFlags entry is still 0, the uncleared state. tryUnlock requires it to be non-null.
      if (GameState.currentMode == 0 && GameState.currentArea == 0 && GameState.currentSection == 0
            && GameState.unlockFlags[GameState.currentMode][GameState.currentArea][GameState.currentSection][GameState.currentRank] == 0) {
         tutorialPicker = new RandomPicker();
         tutorialPicker.pickUnique(10);
      }
      if (GameState.getUpgradeLevel(4) != 0) {
         dodgePicker = new RandomPicker();
         dodgePicker.pickUnique(GameState.getUpgradeLevel(4));
      }
      if (GameState.getUpgradeLevel(6) != 0) {
         armorPicker = new RandomPicker();
         armorPicker.pickUnique(GameState.getUpgradeLevel(6));
      }
      // Unlike the other pickers, escapePicker is created even at upgrade level 0. This lets
      // applyHit's pass-through roll run for any weapon with flag 13.
      escapePicker = new RandomPicker();
      escapePicker.pickUnique(GameState.getUpgradeLevel(10));
      if (GameState.getUpgradeLevel(9) != 0) {
         freezePicker = new RandomPicker();
         freezePicker.pickUnique(GameState.getUpgradeLevel(9));
      }
      loadLevelAssets();
      units = new Vector<>();
      effects = new Vector<>();
      bullets = new Vector<>();
      statusPanels = new Vector<>();
      hudButtons = new Vector<>();
      particles = new Vector<>();
      sprites = new com.zaldarel.Layer[26];
      hudSprites = new com.zaldarel.Layer[4];
      hudSprites[0] = loadSprite("e0");
      hudSprites[1] = loadSprite("e1");
      hudSprites[2] = loadSprite("e2");
      hudSprites[3] = loadSprite("e3");
      sprites[0] = loadSprite("wq");
      // Loads one layer for each monster type named in this level's tileFlags rows and skips types
      // already loaded. Each type must be below 26 to fit in sprites.
      for (int wave = 0; wave < GameState.tileFlags[this.chapter][this.areaIndex][this.levelIndex].length; wave++) {
         for (int slot = 0; slot < GameState.tileFlags[this.chapter][this.areaIndex][this.levelIndex][wave].length; slot++) {
            if (sprites[GameState.tileFlags[this.chapter][this.areaIndex][this.levelIndex][wave][slot]] == null) {
               sprites[GameState.tileFlags[this.chapter][this.areaIndex][this.levelIndex][wave][slot]] = loadSprite(String.valueOf(GameState.tileFlags[this.chapter][this.areaIndex][this.levelIndex][wave][slot]));
            }
         }
      }
      // Indexed by the map id. Several maps share the same sheet name.
      String[] towerNames = {"0", "1.7.9.10", "2.14.15", "3.11.12.13.16", "4", "5", "6", "1.7.9.10", "8", "1.7.9.10",
            "1.7.9.10", "3.11.12.13.16", "3.11.12.13.16", "3.11.12.13.16", "2.14.15", "2.14.15", "3.11.12.13.16"};
      com.zaldarel.Layer[] layers = sprites;
      // mapIds[chapter][areaIndex] must be in 0..16 to pick a towerNames entry.
      String towerName = towerNames[GameState.mapIds[this.chapter][this.areaIndex]];
      // Slot 25 pairs the st.sprite animation with the map's own image. addStaticUnit and
      // drawMarker both draw from it.
      com.zaldarel.Layer towerLayer = com.zaldarel.Layer.load("/spx/st.sprite");
      towerLayer.setImage("/shi/" + towerName + ".png");
      layers[25] = towerLayer;
      // Only level 5 of area 5 has a boss. mapIds[chapter][6] values 0, 1 and 2 select types
      // 22, 23 and 24.
      if (this.areaIndex == 5 && this.levelIndex == 5) {
         if (GameState.mapIds[this.chapter][6] == 0) {
            sprites[22] = loadSprite("22");
         }
         if (GameState.mapIds[this.chapter][6] == 1) {
            sprites[23] = loadSprite("23");
         }
         if (GameState.mapIds[this.chapter][6] == 2) {
            sprites[24] = loadSprite("24");
         }
      }
      createHud();
      // Both start from the sum of column 4 over the wave rows. The print call logs that total.
      monsterCount = totalMonsters = countMonsters();
      GraphicsUtil.print("当前关卡怪物总数量为:" + monsterCount);
      collectOpenCells();
      // Cooldown slots 0 and 1 are fixed at 200 and 800. Slot 2 shrinks with upgrade level 2
      // through cooldownSteps.
      GameState.setCooldown(0, 200);
      GameState.setCooldown(1, 800);
      // Maps upgrade level 0..30 to a step count, and slot 2 gets 2500 minus 100 per step. Level
      // 12 gives 6 steps and 1900, and level 30 gives 20 steps and 500. Level 0 keeps the default
      // 0 and gives 2500.
      int[] cooldownSteps = new int[31];
      cooldownSteps[1] = 1;
      cooldownSteps[2] = 1;
      cooldownSteps[3] = 2;
      cooldownSteps[4] = 2;
      cooldownSteps[5] = 3;
      cooldownSteps[6] = 3;
      cooldownSteps[7] = 4;
      cooldownSteps[8] = 4;
      cooldownSteps[9] = 5;
      cooldownSteps[10] = 5;
      cooldownSteps[11] = 6;
      cooldownSteps[12] = 6;
      cooldownSteps[13] = 7;
      cooldownSteps[14] = 7;
      cooldownSteps[15] = 8;
      cooldownSteps[16] = 8;
      cooldownSteps[17] = 9;
      cooldownSteps[18] = 9;
      cooldownSteps[19] = 10;
      cooldownSteps[20] = 10;
      cooldownSteps[21] = 11;
      cooldownSteps[22] = 12;
      cooldownSteps[23] = 13;
      cooldownSteps[24] = 14;
      cooldownSteps[25] = 15;
      cooldownSteps[26] = 16;
      cooldownSteps[27] = 17;
      cooldownSteps[28] = 18;
      cooldownSteps[29] = 19;
      cooldownSteps[30] = 20;
      GameState.setCooldown(2, 2500 - cooldownSteps[GameState.getUpgradeLevel(2)] * 100);
      // The boss is spawned last, once units exists and the HUD is built. It uses the same mapIds
      // choice as the sprite load above, so its layer is already in place.
      if (this.areaIndex == 5 && this.levelIndex == 5) {
         if (GameState.mapIds[this.chapter][6] == 0) {
            spawnBoss(22);
         }
         if (GameState.mapIds[this.chapter][6] == 1) {
            spawnBoss(23);
         }
         if (GameState.mapIds[this.chapter][6] == 2) {
            spawnBoss(24);
         }
      }
   }

   /**
    * Returns the cell's towerLevels code. An empty cell gives 0, a one-digit value gives itself,
    * and a longer value gives one of its digits at random. For 312, randomRange(0, 2) picks an
    * index, so the result is 3, 1 or 2. Repeated calls on a multi-digit cell can give different
    * results.
    */
   private int tileValue(int col, int row) {
      int value = 0;
      int digits = String.valueOf(towerLevels[col][row]).length();
      if (towerLevels[col][row] != 0) {
         if (digits == 1) {
            value = towerLevels[col][row];
         } else {
            String text = String.valueOf(towerLevels[col][row]);
            digits--;
            value = text.charAt(GraphicsUtil.randomRange(0, digits)) - 48;
         }
      }
      return value;
   }

   /**
    * The sheet and its image share the name: "7" loads /spx/7.sprite and /spx/7.png.
    */
   private static com.zaldarel.Layer loadSprite(String name) {
      com.zaldarel.Layer layer = com.zaldarel.Layer.load("/spx/" + name + ".sprite");
      layer.setImage("/spx/" + name + ".png");
      return layer;
   }

   /**
    * Draws only the effects whose extra equals the argument. draw calls it with 2 before the units
    * and with 1 and 0 after them, so extra picks the depth layer. shakeY moves effects along with
    * the screen shake.
    */
   private void drawEffectsOf(int extra) {
      for (int idx = 0; idx < effects.size(); idx++) {
         Unit effect = (Unit) effects.elementAt(idx);
         if (effect.drawable && effect.extra == extra) {
            effect.sprite.drawAt(renderer, effect.posX, effect.posY + shakeY);
         }
      }
   }

   /**
    * Adds a type 25 unit at the tile's pixel position, shifted left by offsetX. It faces direction
    * 1, and its next cell is the one below.
    */
   private void addStaticUnit(int col, int row, int offsetX) {
      Unit unit = new Unit();
      unit.posX = tileWidth * col - offsetX;
      unit.posY = tileHeight * row;
      unit.init(sprites[25], 25, 0, unit.posX, unit.posY, (byte) 1, col, row, col, row + 1);
      units.addElement(unit);
   }

   /**
    * drawRewards draws mode 0 panels (combo counts), and drawHud draws mode 1 panels (coins).
    * update fades their alpha by 10 per tick and removes them once they are invisible.
    */
   private void addStatusPanel(int score, int x, int y, int mode) {
      StatusPanel panel = new StatusPanel();
      panel.x = x;
      panel.y = y;
      panel.score = score;
      panel.mode = mode;
      statusPanels.addElement(panel);
   }

   /**
    * Variant 0 takes its frames from the shot sheet sprites[0], which holds the impact animations.
    * Any other variant uses hudSprites[0].
    */
   private void addEffect(int kind, int x, int y, int delay, int variant) {
      Unit effect = new Unit();
      if (variant == 0) {
         effect.initEffect(sprites[0], kind, x, y, delay, variant);
      } else {
         effect.initEffect(hudSprites[0], kind, x, y, delay, variant);
      }
      effects.addElement(effect);
   }

   private void addParticle(int x, int y, String text, int kind) {
      Particle particle = new Particle();
      particle.x = x;
      particle.y = y;
      particle.text = text;
      particle.kind = kind;
      // Kind 1 follows an arc. The three assignments solve y = velocityX·t² + velocityY·t + speed
      // through (x1, y1), (x1 + 20, y1 - 40) and (x1 + 40, y1), so the arc peaks 40 px up at half
      // its width. width starts at x1 and serves as t. updateParticles draws x as lifetime - t,
      // which mirrors the path so it moves left as t grows by flags, 3 per tick.
      if (particle.kind == 1) {
         particle.flags = 3;
         particle.hitCount = 40;
         particle.bounceCount = 40;
         int startX = particle.x;
         int startY = particle.y;
         particle.width = startX;
         particle.height = startY;
         particle.lifetime = startX * 2;
         int x1 = particle.width;
         int y1 = particle.height;
         int midX = particle.width + particle.hitCount / 2;
         int midY = particle.height - particle.bounceCount;
         int endX = particle.width + particle.hitCount;
         particle.velocityY = ((y1 - particle.height) * (x1 * x1 - midX * midX) - (y1 - midY) * (x1 * x1 - endX * endX))
            / ((x1 - endX) * (x1 * x1 - midX * midX) - (x1 * x1 - endX * endX) * (x1 - midX));
         particle.velocityX = (y1 - midY - particle.velocityY * (x1 - midX)) / (x1 * x1 - midX * midX);
         particle.speed = y1 - particle.velocityX * x1 * x1 - particle.velocityY * x1;
      }
      particles.addElement(particle);
   }

   /**
    * Draws frame 0 of layer 25 at the tile, offset 20 px left minus offset and 53 px up. hitTarget
    * tests taps against the same 40x53 box.
    */
   private void drawMarker(Canvas me, int col, int row, Paint paint, int offset) {
      GraphicsUtil.drawImagePaint(me, sprites[25].frames[0].getBitmap(), tileWidth * col - 20 - offset, tileHeight * row - 53, paint);
   }

   /**
    * Boss bar with a 219x18 frame and a 210 px fill scaled by hp/maxHp, so 500 of 1000
    * draws 105 px.
    */
   private void drawHealthBar(Canvas me, int dx, int dy, Unit unit) {
      int x = unit.posX + dx - 100;
      int y = unit.posY + dy - 150;
      GraphicsUtil.drawSpriteDefault(me, uiSprites[18], 0.0F, 0.0F, 219, 18, 0, x, y);
      me.save();
      me.clipRect(x + 4, y + 2, x + 4 + unit.hp * 210 / unit.maxHp, y + 2 + 13);
      // The fill comes from the sheet at y 18, just below the 18 px frame image, and the clip set
      // above trims it to the health share.
      GraphicsUtil.drawSpriteDefault(me, uiSprites[18], 4.0F, 18.0F, 210, 13, 0, x + 4, y + 2);
      me.restore();
   }

   /**
    * Score is also the currency: killScore is added and shown as +N$. One kill in three
    * (randomRange(0, 2) == 1) adds a pop particle.
    */
   private void onUnitKilled(Unit unit) {
      unit.drawable = false;
      GameState.onKill(unit.type);
      int offsetX = unit.posX + (0 - camOffsetX);
      int offsetY = unit.posY + (0 - camOffsetY);
      int roll = GraphicsUtil.randomRange(0, 2);
      GameState.score += unit.killScore;
      GameState.checkScoreAchievements();
      if (roll == 1) {
         addParticle(unit.posX + (unit.frameWidth - 82) / 2, unit.posY - unit.frameHeight * 2, "", 2);
      }
      GraphicsUtil.print("?" + activity.menuStage);
      // Outside the tutorial, every kill can drop the tip. During the tutorial, kills reach
      // tryUnlock only while its stage is 8.
      if (activity.tutorialDone) {
         tryUnlock(unit);
      } else if (activity.tutorial != null && activity.menuStage == 8) {
         tryUnlock(unit);
      }
      // The +N$ label starts 10 px left of and 30 px above the unit's camera-adjusted position.
      // After that, kind 0 particles rise and fade.
      offsetX -= 10;
      offsetY -= 30;
      addParticle(offsetX, offsetY, "+" + unit.killScore + "$", 0);
      addEffect(GraphicsUtil.randomRange(2, 4), unit.posX, unit.posY, 5, 2);
      addOverlay(2, 2, unit.posX, unit.posY, 40, 2);
      // monsterCount stops at 0, while killCount keeps counting. checkWaveClearTrigger ends the
      // level when killCount equals spawnedCount.
      if (monsterCount > 0) {
         monsterCount--;
      }
      killCount++;
   }

   /**
    * Tests the shot at position index in units against each live monster and boss. Each box ends
    * at the target's posY and reaches rangeX + 16 above it. Across, it spans rangeY + 14, from
    * posX - rangeY / 2 - 14 to posX + rangeY / 2. A normal monster gets 34x46, type 21 gets 64x66,
    * type 22 gets 114x66, and types 23 and 24 get 164x66.
    */
   private void hitTargets(Unit attacker, int index) {
      for (int idx = 0; idx < units.size(); idx++) {
         Unit target = (Unit) units.elementAt(idx);
         if (target.drawable && target.type != -2 && (isMonster(target) || isBoss(target)) && target.hp > 0) {
            int offsetX = target.posX + (0 - camOffsetX);
            int offsetY = target.posY + (0 - camOffsetY);
            int rangeX;
            int rangeY;
            if (target.type == 21) {
               rangeX = 50;
               rangeY = 50;
            } else if (target.type == 22) {
               rangeY = 100;
               rangeX = 50;
            } else if (target.type != 23 && target.type != 24) {
               rangeY = 20;
               rangeX = 30;
            } else {
               rangeY = 150;
               rangeX = 50;
            }
            // Shots with currentId 34 or 42 widen the box by 100 or 120. They hit only while their
            // sprite shows frame 0, and applyHit does not remove them, so one such shot can hit
            // many targets.
            if (attacker.currentId != 34 && attacker.currentId != 42) {
               if (GraphicsUtil.anyHit(attacker.vertices, offsetX - rangeY / 2, offsetY - rangeX, rangeY + camOffsetX, rangeX + camOffsetY)) {
                  applyHit(attacker, target, index);
               }
            } else if (attacker.currentId == 34) {
               rangeY += 100;
               if (GraphicsUtil.anyHit(attacker.vertices, offsetX - rangeY / 2, offsetY - rangeX, rangeY + camOffsetX, rangeX + camOffsetY) && attacker.sprite.getFrame() == 0) {
                  applyHit(attacker, target, index);
               }
            } else if (attacker.currentId == 42) {
               rangeY += 120;
               if (GraphicsUtil.anyHit(attacker.vertices, offsetX - rangeY / 2, offsetY - rangeX, rangeY + camOffsetX, rangeX + camOffsetY) && attacker.sprite.getFrame() == 0) {
                  applyHit(attacker, target, index);
               }
            }
         }
      }
   }

   private void applyHit(Unit attacker, Unit target, int index) {
      // An unlocked target takes damage. A locked one goes to the final branch, which absorbs the
      // shot and teleports the target instead.
      if (!target.locked) {
         // Non-piercing shots spawn their weapon's impact effect when weaponData column 3 is
         // nonzero. Type 48 appears at (-28, -35) from the shot and other types at (-55, -85).
         // Type 49 also plays sound 22.
         if (attacker.type == -2 && attacker.currentId != 34 && attacker.currentId != 42) {
            int dropType = GameState.weaponData[attacker.spriteIndex][3];
            if (dropType != 0) {
               if (GameState.weaponData[attacker.spriteIndex][3] == 49) {
                  activity.playSound(22);
               }
               addEffect(GameState.weaponData[attacker.spriteIndex][3], dropType == 48 ? attacker.posX - 28 : attacker.posX - 55, dropType == 48 ? attacker.posY - 35 : attacker.posY - 85, 10, 0);
            }
         }
         // With weapon flag 11 and an armorPicker hit, the damage is taken one extra time. Immune
         // pairs are left out.
         if (!isImmune(attacker.spriteIndex, target.type) && GameState.weaponStats[attacker.spriteIndex][11] == 1 && armorPicker != null && rollChance(armorPicker)) {
            target.hp -= GameState.getWeaponDamage(attacker.spriteIndex);
         }
         // Weapon flag 12 with a freezePicker hit stuns the target on Timer(4). While stunned is
         // set, update cycles the target's label frame and counts the timer down. A target that is
         // already stunned is not restarted.
         if (GameState.weaponStats[attacker.spriteIndex][12] == 1 && freezePicker != null && rollChance(freezePicker) && !target.stunned) {
            target.stunTimer = new Timer(4L);
            target.stunned = true;
         }
         if (isImmune(attacker.spriteIndex, target.type)) {
            addParticle(target.posX + (target.frameWidth - 82) / 2, target.posY - target.frameHeight * 2, "", 8);
         } else {
            target.hp -= GameState.getWeaponDamage(attacker.spriteIndex);
            int unitType = attacker.spriteIndex;
            int targetType = target.type;
            // When shot and target types match, the target takes an extra half damage, so a damage of
            // 20 deals 30 in all.
            if ((unitType == 1 || unitType == 6 || unitType == 8 || unitType == 9 || unitType == 10 || unitType == 11 || unitType == 13 || unitType == 14 || unitType == 15)
                && (targetType == 1 || targetType == 3 || targetType == 14 || targetType == 18)
                || ((unitType == 3 || unitType == 4 || unitType == 7 || unitType == 8 || unitType == 11 || unitType == 12 || unitType == 15)
                && (targetType == 5 || targetType == 6 || targetType == 7 || targetType == 8 || targetType == 10))
                || ((unitType == 2 || unitType == 5 || unitType == 9 || unitType == 12 || unitType == 13 || unitType == 14 || unitType == 15)
                && (targetType == 4 || targetType == 11 || targetType == 12 || targetType == 17))) {
               target.hp -= GameState.getWeaponDamage(attacker.spriteIndex) / 2;
            }
         }
         addEffect(0, target.posX, target.posY, 5, 1);
         target.alpha = 255;
         if (!target.hurt) {
            target.hurt = true;
         }
         // On a kill, dropX and dropY mark a point above the target's centre, and popupX and
         // popupY keep that point.
         if (target.hp <= 0) {
            int dropX = target.posX + (0 - camOffsetX) + (target.frameWidth >> 1) - 40;
            int dropY = target.posY + (0 - camOffsetY) + (target.frameHeight >> 1) - 150;
            popupX = dropX;
            popupY = dropY;
            // A kill made while comboTimer is still running counts toward the combo. The first
            // kill of a chain finds comboTimer at 0 and only starts the timer. Three kills each
            // within 10 ticks of the last leave comboCount at 2 and add two panels.
            if (comboTimer > 0) {
               comboCount++;
               addStatusPanel(comboCount, dropX, dropY, 0);
            }
            comboTimer = 10;
            // Each unshown targetTable row whose combo count [0] equals comboCount pays its bonus
            // [1] once and is marked shown. update fades the banner in and out and then clears
            // [3], so the same combo can pay again later. The popup lands at one of five fixed
            // points, and its text "" or "1" selects one of two images in drawParticles.
            for (int idx = 0; idx < GameState.targetTable.length; idx++) {
               if (GameState.targetTable[idx][3] == 0 && GameState.targetTable[idx][0] == comboCount) {
                  GameState.score += GameState.targetTable[idx][1];
                  GameState.checkScoreAchievements();
                  GameState.targetTable[idx][3] = 1;
                  int roll = GraphicsUtil.randomRange(0, 1);
                  String[] popupTexts = {"", "1"};
                  int[][] popupPositions = {{41, 229}, {165, 102}, {547, 154}, {594, 301}, {277, 289}};
                  GameState.checkComboAchievements(GameState.targetTable[idx][0]);
                  int position = GraphicsUtil.randomRange(0, popupPositions.length - 1);
                  addParticle(popupPositions[position][0], popupPositions[position][1], popupTexts[roll], 5);
               }
            }
         }
         // With weapon flag 13 the shot passes through when escapePicker hits. Otherwise the shot
         // at index is removed by clearing drawable.
         if (GameState.weaponStats[attacker.spriteIndex][13] == 1) {
            if (escapePicker != null && !rollChance(escapePicker)) {
               Unit unitRef = (Unit) units.elementAt(index);
               if (attacker.currentId != 34 && attacker.currentId != 42) {
                  unitRef.drawable = false;
               }
            }
         } else {
            Unit unitRef = (Unit) units.elementAt(index);
            if (attacker.currentId != 34 && attacker.currentId != 42) {
               unitRef.drawable = false;
            }
         }
      } else {
         if (target.frozen) {
            target.frozen = false;
         }
         // A locked target absorbs the shot. It jumps to a random open cell (cell times the 14x16
         // tile size), loses its lock and has its frozen flag cleared, the flag skill 1 uses to
         // freeze. openCells must not be empty here.
         int roll = GraphicsUtil.randomRange(0, openCells.length - 1);
         target.setAnchor(openCells[roll][0], openCells[roll][1]);
         target.gridX = openCells[roll][0];
         target.gridY = openCells[roll][1];
         int newX = openCells[roll][0] * camOffsetX;
         int newY = openCells[roll][1] * camOffsetY;
         target.posX = newX;
         target.posY = newY;
         addOverlay(3, 2, target.posX, target.posY, 40, 1);
         Unit unitRef = (Unit) units.elementAt(index);
         if (attacker.currentId != 34 && attacker.currentId != 42) {
            unitRef.drawable = false;
         }
         target.locked = false;
      }
   }

   /**
    * Skips removal when the list is empty. Otherwise index must be a valid position.
    */
   private static void removeAt(Vector list, int index) {
      if (list.size() > 0) {
         list.removeElementAt(index);
      }
   }

   /**
    * Draws one number from 1 to 100 and returns true if any entry of picker.picked equals it.
    * found is never changed, so a miss returns false.
    */
   private static boolean rollChance(RandomPicker picker) {
      boolean found = false;
      int roll = GraphicsUtil.randomRange(1, 100);
      int hit = 0;
      for (int idx = 0; idx < picker.picked.length; idx++) {
         if (roll == picker.picked[idx]) {
            hit = 1;
         }
      }
      return hit != 0 ? true : found;
   }

   /**
    * Sets bossState to 1, which stops checkWaveClearTrigger from ending the level, so only the
    * boss death path in updateUnitAi can end it. Type 22 starts at x 450 and types 23 and 24 at x
    * 430, all at y 150. Music track 9 starts with the boss.
    */
   private void spawnBoss(int type) {
      activity.setMusicTrack(9);
      this.bossType = type;
      bossState = 1;
      Unit boss = new Unit();
      if (type == 22) {
         boss.posX = 450;
      } else if (type == 23) {
         boss.posX = 430;
      } else if (type == 24) {
         boss.posX = 430;
      }
      boss.posY = 150;
      boss.init(sprites[type], type, 0, boss.posX, boss.posY, (byte) 1, 0, 0, 0, 0);
      units.addElement(boss);
   }

   /**
    * Spawns a tileType monster on each cell whose tileIds entry equals tileId. The cell's
    * tileValue sets the start. A 1 gives state 0, direction 3 and the next cell to the right. A 2
    * gives state 1, direction 2 and the cell to the left. A 3 gives state 2, direction 1 and the
    * cell below. The value must be 1..3, because value - 1 indexes bounceDirs. spawnedCount grows
    * by one per unit.
    */
   private void spawnTileUnits(int tileId, int tileType) {
      for (int col = 0; col < tileIds.length; col++) {
         for (int row = 0; row < tileIds[col].length; row++) {
            if (tileIds[col][row] != -1 && tileIds[col][row] == tileId) {
               int value = tileValue(col, row);
               int spawnSteps = value - 1;
               byte dir = bounceDirs[value - 1];
               Unit unit = new Unit();
               unit.posX = tileWidth * col;
               unit.posY = tileHeight * row;
               if (dir == 3) {
                  unit.init(sprites[tileType], tileType, spawnSteps, unit.posX, unit.posY, dir, col, row, col + 1, row);
               }
               if (dir == 2) {
                  unit.init(sprites[tileType], tileType, spawnSteps, unit.posX, unit.posY, dir, col, row, col - 1, row);
               }
               if (dir == 1) {
                  unit.init(sprites[tileType], tileType, spawnSteps, unit.posX, unit.posY, dir, col, row, col, row + 1);
               }
               units.addElement(unit);
               spawnedCount++;
            }
         }
      }
   }

   /**
    * Stores a tile's pixel position as the point for the drop and the crosshair. It also reports a
    * rock placement for this map id to GameState.
    */
   private void setTarget(int col, int row, int offsetX) {
      targetX = tileWidth * col - offsetX;
      targetY = tileHeight * row;
      GameState.onRockPlaced(GameState.mapIds[chapter][this.areaIndex]);
   }

   /**
    * startX holds the bullet kind, not a position. Kind 0 moves at speed 15 with frames 1, kind 1
    * at speed 25 with frames 1, and kind 2 at speed 15 with frames 10. updateBullets passes frames
    * to applyDamage, so kind 2 costs 10 health and the other kinds cost 1. width is the animation
    * counter and starts at 0.
    */
   private void spawnBullet(int x, int y, int startX, int angle) {
      if (angle == 0) {
         activity.playSound(3);
      }
      if (angle == 1) {
         activity.playSound(13);
      }
      Bullet bullet = new Bullet();
      bullet.x = x;
      bullet.y = y;
      bullet.startX = startX;
      bullet.width = 0;
      bullet.angle = angle;
      if (bullet.startX == 0) {
         bullet.speed = 15.0F;
         bullet.frames = 1;
      }
      if (bullet.startX == 1) {
         bullet.speed = 25.0F;
         bullet.frames = 1;
      }
      if (bullet.startX == 2) {
         bullet.speed = 15.0F;
         bullet.frames = 10;
      }
      bullets.addElement(bullet);
   }

   /**
    * Overlays go into effects together with a delay and a variant. updateProjectiles removes each
    * one once its animation stops.
    */
   private void addOverlay(int spriteIndex, int frame, int x, int y, int delay, int variant) {
      Unit overlay = new Unit();
      overlay.initOverlay(hudSprites[spriteIndex], frame, x, y, delay, 1, -3, variant);
      effects.addElement(overlay);
   }

   /**
    * Draws back to front by depthOffset + posY, lowest first. Types 0 and -2 are skipped here; -2
    * shots are drawn later by drawShots.
    */
   private void drawUnits(Canvas own) {
      int[] order = new int[units.size()];
      int[] keys = new int[units.size()];
      int count = 0;
      // Collects the indexes of every unit except type 0 and shots, each keyed by depthOffset +
      // posY.
      for (int idx = 0; idx < keys.length; idx++) {
         Unit unit = (Unit) units.elementAt(idx);
         if (unit.type != 0 && unit.type != -2) {
            int posY = unit.posY;
            keys[count] = unit.depthOffset + posY;
            order[count] = idx;
            count++;
         }
      }
      // An exchange sort over the count entries puts smaller keys first, so units lower on screen
      // are drawn over units above them. It takes quadratic time in the unit count.
      for (int idx = 0; idx < count; idx++) {
         for (int next = idx + 1; next < count; next++) {
            if (keys[idx] > keys[next]) {
               int tmpKey = keys[idx];
               keys[idx] = keys[next];
               keys[next] = tmpKey;
               int tmpOrder = order[idx];
               order[idx] = order[next];
               order[next] = tmpOrder;
            }
         }
      }
      for (int idx = 0; idx < count; idx++) {
         Unit unit = (Unit) units.elementAt(order[idx]);
         if (unit.drawable) {
            unit.render(renderer, 0 - camOffsetX, 0 - camOffsetY + shakeY);
            if (isMonster(unit)) {
               if (unit.stunned) {
                  int baseX = 0 - camOffsetX;
                  int baseY = 0 - camOffsetY + shakeY;
                  int left = baseX + unit.posX;
                  int centerX = (unit.frameWidth >> 1) + left;
                  int top = unit.posY + baseY;
                  int bottom = unit.frameHeight + top;
                  int lift = unit.type == 21 ? 25 : 0;
                  int labelX = centerX - 25;
                  int labelY = bottom - lift - 80;
                  // unit.stunFrame cycles 0..4 while the unit is stunned and picks one of the five
                  // source rects. Column 5 is an extra y offset.
                  int frameIndex = unit.stunFrame;
                  int[][] frameRects = new int[5][];
                  int[] rect0 = new int[6];
                  rect0[2] = 53;
                  rect0[3] = 26;
                  frameRects[0] = rect0;
                  int[] rect1 = new int[6];
                  rect1[1] = 109;
                  rect1[2] = 53;
                  rect1[3] = 18;
                  rect1[5] = 4;
                  frameRects[1] = rect1;
                  int[] rect2 = new int[6];
                  rect2[1] = 26;
                  rect2[2] = 53;
                  rect2[3] = 25;
                  frameRects[2] = rect2;
                  int[] rect3 = new int[6];
                  rect3[1] = 51;
                  rect3[2] = 53;
                  rect3[3] = 29;
                  frameRects[3] = rect3;
                  int[] rect4 = new int[6];
                  rect4[1] = 80;
                  rect4[2] = 53;
                  rect4[3] = 29;
                  frameRects[4] = rect4;
                  GraphicsUtil.drawSpriteDefault(own, uiSprites[16], (float) frameRects[frameIndex][0], (float) frameRects[frameIndex][1], frameRects[frameIndex][2], frameRects[frameIndex][3], 0,
                        (float) labelX, (float) (labelY + frameRects[frameIndex][5]));
               }
               // The bar's alpha follows unit.alpha. A hit sets that to 255 and update lowers it
               // by 20 per tick, so the bar shows for about 13 ticks after a hit. The first
               // drawBar call paints the background and the second paints the clipped fill.
               int barX = 0 - camOffsetX;
               int barY = 0 - camOffsetY + shakeY;
               int barLeft = barX + unit.posX + 5;
               int barTop = unit.posY + barY - 10;
               Paint paint = new Paint();
               GraphicsUtil.setPaintColor(paint, 0);
               paint.setAlpha(unit.alpha <= 0 ? 0 : unit.alpha);
               GraphicsUtil.drawBar(own, barLeft - 9, barTop - 44, paint);
               GraphicsUtil.setPaintColor(paint, 16711680);
               paint.setAlpha(unit.alpha <= 0 ? 0 : unit.alpha);
               own.save();
               // The fill is 19 px at full health: hp 50 of maxHp 200 fills 4 px. maxHp
               // must not be zero.
               own.clipRect(barLeft - 9, barTop - 44, barLeft - 9 + unit.hp * 19 / unit.maxHp, barTop - 44 + 4);
               barTop -= 44;
               GraphicsUtil.drawBar(own, barLeft - 9, barTop, paint);
               own.restore();
            }
         }
      }
      drawBosses(own);
   }

   /**
    * Takes cost from player health unless dodgePicker hits. With upgrade 5, the attacking unit
    * also loses that level from hp. unit is null for boss bullets, which skips the dodge
    * particle and the return damage.
    */
   private void applyDamage(Unit unit, int cost) {
      if (dodgePicker != null) {
         if (rollChance(dodgePicker)) {
            if (unit != null) {
               addParticle(unit.posX - 20, unit.posY - 10, "", 6);
            }
         } else {
            GameState.health -= cost;
            if (GameState.getUpgradeLevel(5) != 0 && unit != null) {
               unit.alpha = 255;
               unit.hp -= GameState.getUpgradeLevel(5);
            }
         }
      } else {
         if (GameState.getUpgradeLevel(5) != 0 && unit != null) {
            unit.alpha = 255;
            unit.hp -= GameState.getUpgradeLevel(5);
         }
         GameState.health -= cost;
      }
      // Each warning fires once per level. With maxHealth 100, falling to 50 shows the first and
      // falling to 20 shows the second. The constructor clears both flags.
      if (GameState.health <= GameState.maxHealth * 0.5 && !GameState.hpWarnings[0]) {
         addParticle(300, 340, "", 3);
         GameState.hpWarnings[0] = true;
      }
      if (GameState.health <= GameState.maxHealth * 0.2 && !GameState.hpWarnings[1]) {
         addParticle(280, 380, "", 4);
         GameState.hpWarnings[1] = true;
      }
      // Health is clamped at 0. At the end of that tick, update switches to sub screen 12.
      if (GameState.health <= 0) {
         GameState.health = 0;
      }
   }

   /**
    * Returns true when the unit stands on a tapped spawn cell whose tileCounts value contains a 4,
    * 5 or 6. hitTarget strips the direction digit on a tap, so a 14 becomes 4 and qualifies. An
    * untapped 14 does not count, because its [2] is still 0.
    */
   private boolean hasSpecialTile(Unit unit) {
      boolean found = false;
      for (int idx = 0; idx < spawnCells.length; idx++) {
         if (spawnCells[idx][2] == 1 && spawnCells[idx][0] == unit.gridX && spawnCells[idx][1] == unit.gridY && tileCounts[unit.gridX][unit.gridY] > 0) {
            int length = String.valueOf(tileCounts[unit.gridX][unit.gridY]).length();
            if (length != 1) {
               for (int digit = 0; digit < length; digit++) {
                  int value = String.valueOf(tileCounts[unit.gridX][unit.gridY]).charAt(digit) - 48;
                  if (value == 4 || value == 5 || value == 6) {
                     return true;
                  }
               }
            } else if (tileCounts[unit.gridX][unit.gridY] == 4 || tileCounts[unit.gridX][unit.gridY] == 5 || tileCounts[unit.gridX][unit.gridY] == 6) {
               return true;
            }
         }
      }
      return found;
   }

   /**
    * Creates a type -2 shot for the current weapon at the given point. Shots of weapons 2 and 10
    * play once; the others loop. spread is a random angle offset taken from spreadRanges[weapon].
    */
   private void fireShot(int col, int row) {
      Unit turret = new Unit();
      com.zaldarel.Layer layer = sprites[0];
      int angle = hud.roleSprite.angle;
      turret.sprite = new com.zaldarel.Renderer(layer);
      turret.sprite.setOrigin(0, 0);
      turret.sprite.setAnimation(GameState.getWeaponData(2));
      turret.sprite.setFrameDelay(turret.frameDelay);
      turret.spriteIndex = GameState.currentWeapon;
      if (GameState.currentWeapon != 2 && GameState.currentWeapon != 10) {
         turret.sprite.setLoopCount(-1);
      } else {
         turret.sprite.setLoopCount(1);
      }
      turret.sprite.start();
      turret.setType(-2);
      turret.setBounds(GameState.getWeaponStat(2), GameState.getWeaponStat(3), GameState.getWeaponStat(9), GameState.getWeaponStat(10));
      // The angle is copied from the aim at the moment of firing, so later aim changes do not turn
      // shots already in flight. update moves each shot along this angle, with spread added to the
      // sideways part.
      turret.angle = angle;
      turret.setPosition(col, row);
      turret.currentId = GameState.getWeaponData(2);
      turret.spread = GraphicsUtil.randomRange(GameState.spreadRanges[GameState.currentWeapon][0], GameState.spreadRanges[GameState.currentWeapon][1]);
      units.addElement(turret);
   }

   /**
    * Appends the button after the three skill buttons. kind becomes the type that updateEffects
    * tests, -4 for drops and -5 for skill 2. targetY goes to initOverlay as the last argument, and
    * updateEffects stops the descent at maxRange.
    */
   private void addHudButton(int kind, int spriteIndex, int frame, int x, int y, int targetY) {
      Unit button = new Unit();
      button.initOverlay(hudSprites[spriteIndex], frame, x, y, 80, -1, kind, targetY);
      hudButtons.addElement(button);
   }

   /**
    * Skips image 37, which draw has already painted with the pulsing alpha.
    */
   private void drawDecorations(Canvas me) {
      for (int idx = 0; idx < decorations.length; idx++) {
         if (decorations[idx][0] != 37) {
            GraphicsUtil.drawImage(me, fbBitmaps[decorations[idx][0]], 0 - camOffsetX + decorations[idx][1], 0 - camOffsetY + decorations[idx][2] + shakeY);
         }
      }
   }

   private static boolean isMonster(Unit unit) {
      return unit.type >= 1 && unit.type <= 21;
   }

   /**
    * Starts at index 3 because drawHud draws the first three buttons. A skill 2 button on
    * animation 7 also draws uiSprites[9], scaled by zoomScale and centred on a 23x44 area 50 px to
    * the right. While a skill waits for release, a 238x242 crosshair is drawn centred on targetX,
    * targetY.
    */
   private void drawButtons(Canvas me) {
      if (hudButtons.size() > 3) {
         for (int idx = 3; idx < hudButtons.size(); idx++) {
            Unit button = (Unit) hudButtons.elementAt(idx);
            button.render(renderer, 0, 0);
            if (button.type == -5 && button.currentId == 7) {
               int scaledW = (int) (284.0F * zoomScale);
               int scaledH = (int) (188.0F * zoomScale);
               Bitmap bitmap = uiSprites[9];
               int buttonX = button.posX;
               GraphicsUtil.drawScaled(me, bitmap, (23 - scaledW) / 2 + buttonX + 50, button.posY + (44 - scaledH) / 2, zoomScale);
            }
         }
      }
      if (pendingSkill != -1) {
         GraphicsUtil.drawSpriteDefault(me, hudSprites[2].frames[0].getBitmap(), 231.0F, 0.0F, 238, 242, 0, targetX - 119, targetY - 121);
      }
   }

   /**
    * Runs only while the tutorial level is uncleared. The tip is rolled per kill against
    * tutorialPicker and shows at most once per level. weaponIds is replaced by the pair {0, 1..15}.
    */
   private void tryUnlock(Unit unit) {
      if (tutorialPicker != null && GameState.unlockFlags[GameState.currentMode][GameState.currentArea][GameState.currentSection][GameState.currentRank] == 0 && !tipShown && rollChance(tutorialPicker)) {
         tipShown = true;
         weaponIds = new int[2];
         weaponIds[0] = 0;
         weaponIds[1] = GraphicsUtil.randomRange(1, 15);
         addParticle(unit.posX + (0 - camOffsetX) - 10, unit.posY + (0 - camOffsetY) - 30, null, 7);
         if (activity.tutorial != null) {
            activity.tutorial.onAction(8);
         }
      }
   }

   /**
    * Cells outside the map count as blocked, which also keeps the monsterSpawns index in range.
    */
   private boolean isFree(int col, int row) {
      return col >= 0 && col < mapWidth && row >= 0 && row < mapHeight && monsterSpawns[col][row] == 0;
   }

   /**
    * Keeps the equipped weapons, the slots that are not -1, in order. The first pass sizes the array.
    */
   private void loadWeapons() {
      int idx = 0;
      int count = 0;
      for (int index = 0; index < GameState.equipSlots.length; index++) {
         if (GameState.equipSlots[index] != -1) {
            count++;
         }
      }
      weaponIds = new int[count];
      int out = 0;
      for (; idx < GameState.equipSlots.length; idx++) {
         if (GameState.equipSlots[idx] != -1) {
            weaponIds[out] = GameState.equipSlots[idx];
            out++;
         }
      }
   }

   private void drawHud(Canvas me) {
      if (fanBitmap != null) {
         GraphicsUtil.drawImage(me, fanBitmap, 314, 354);
      }
      // The draw order sets the layering: panel image, coin panels, bottom bar, icons, then
      // numbers on top.
      GraphicsUtil.drawImage(me, panelBitmap, 309, 371);
      for (int idx = 0; idx < statusPanels.size(); idx++) {
         StatusPanel panel = (StatusPanel) statusPanels.elementAt(idx);
         if (panel.visible && panel.mode == 1) {
            panel.draw(me, uiSprites);
         }
      }
      GraphicsUtil.drawSpriteDefault(me, uiSprites[0], 0.0F, 0.0F, 854, 90, 0, 0.0F, 390.0F);
      GraphicsUtil.drawSpriteDefault(me, uiSprites[0], 0.0F, 0.0F, 854, 90, 0, 0.0F, 390.0F);
      GraphicsUtil.drawSpriteDefault(me, uiSprites[0], 326.0F, 167.0F, 69, 68, 0, 313.0F, 412.0F);
      GraphicsUtil.drawSpriteDefault(me, uiSprites[0], 527.0F, 137.0F, 69, 68, 0, 476.0F, 412.0F);
      GraphicsUtil.drawSpriteDefault(me, uiSprites[19], 0.0F, 0.0F, 216, 41, 0, 319.0F, 5.0F);
      // The marker's x is 319 plus spawnedCount * 187 / totalMonsters, so 10 spawned out of 40
      // gives 365. totalMonsters must be above 0.
      GraphicsUtil.drawSpriteDefault(me, uiSprites[19], 216.0F, 0.0F, 29, 41, 0, spawnedCount * 187 / totalMonsters + 319, 5.0F);
      int weapon = GameState.currentWeapon;
      // The weapon icon is centred in a 61x60 slot at (543, 412), using the size from its
      // weaponIcons rect.
      GraphicsUtil.drawSpriteDefault(me, menuFrame, (float) GameState.weaponIcons[weapon][0], (float) GameState.weaponIcons[weapon][1], GameState.weaponIcons[weapon][2], GameState.weaponIcons[weapon][3], 0,
            (float) ((61 - GameState.weaponIcons[weapon][2]) / 2 + 543), (float) ((60 - GameState.weaponIcons[weapon][3]) / 2 + 412));
      GraphicsUtil.drawSpriteDefault(me, uiSprites[0], 663.0F, 137.0F, 57, 59, 0, 785.0F, 413.0F);
      // The score is centred in a 120 px slot on the basis of 21 px digits: 1234 gives (120 - 84)
      // / 2 + 642 = 660.
      GraphicsUtil.drawNumber(me, uiSprites[1], "" + GameState.score, (120 - String.valueOf(GameState.score).length() * 21) / 2 + 642, 441);
      GraphicsUtil.drawSpriteDefault(me, uiSprites[0], 204.0F, 90.0F, 197, 76, 0, 0.0F, 0.0F);
      me.save();
      // The health fill is 122 px at full health, so 60 out of 120 clips it to 61 px.
      me.clipRect(69, 24, GameState.health * 122 / GameState.maxHealth + 69, 51);
      GraphicsUtil.drawSpriteDefault(me, uiSprites[0], 204.0F, 167.0F, 122, 27, 0, 69.0F, 24.0F);
      me.restore();
      GraphicsUtil.drawNumberTight(me, uiSprites[7], "" + GameState.health, (122 - String.valueOf(GameState.health).length() * 27) / 2 + 69, 24, GameView.textPaint);
      GraphicsUtil.drawSpriteDefault(me, uiSprites[0], 785.0F, 137.0F, 47, 46, 0, 197.0F, 15.0F);
      GraphicsUtil.drawSpriteDefault(me, uiSprites[0], 720.0F, 137.0F, 65, 66, 0, 787.0F, 2.0F);
      GraphicsUtil.drawSpriteDefault(me, uiSprites[0], 401.0F, 90.0F, 152, 42, 0, 632.0F, 15.0F);
      GraphicsUtil.drawNumberTight(me, uiSprites[4], "" + GameState.gold, 677, 25, GameView.textPaint);
      int[] barX = {13, 114, 210};
      // When turrets[idx][0] is 1, a fixed icon is drawn at ([1], [2] + 390). Otherwise [3] out of
      // [4] fills a 69 px charge bar. A fully charged button is drawn through a layer with alpha
      // [7], which updateEffects pulses.
      for (int idx = 0; idx < 3; idx++) {
         if (GameState.turrets[idx][0] == 1) {
            GraphicsUtil.drawSpriteDefault(me, uiSprites[0], 596.0F, 137.0F, 67, 68, 0, GameState.turrets[idx][1] + 0, GameState.turrets[idx][2] + 390);
         } else {
            me.save();
            me.clipRect(barX[idx] + 0, 396, barX[idx] + 0 + GameState.turrets[idx][3] * 69 / GameState.turrets[idx][4], 408);
            GraphicsUtil.drawSpriteDefault(me, uiSprites[0], 202.0F, 200.0F, 69, 6, 0, barX[idx] + 0, 402.0F);
            me.restore();
            Unit button = (Unit) hudButtons.elementAt(idx);
            int layer = me.save();
            if (GameState.turrets[idx][3] >= GameState.turrets[idx][4]) {
               me.saveLayerAlpha(null, GameState.turrets[idx][7]);
            }
            if (button.drawable) {
               button.sprite.drawAt(renderer, idx * 100 + 46, 475);
            }
            me.restoreToCount(layer);
         }
      }
      // Once progressSteps reaches maxProgress, arrowIndex picks one of these four rects {x, y, w,
      // h, dx, dy} to animate the arrow.
      int[][] arrowRects = {{384, 564, 69, 41, 775, 23}, {291, 517, 41, 72, 778, 23}, {383, 517, 67, 43, 778, 46},
            {336, 517, 44, 72, 801, 18}};
      me.save();
      me.clipRect(776, 401, progressSteps * 69 / maxProgress + 776, 407);
      GraphicsUtil.drawSpriteDefault(me, uiSprites[0], 202.0F, 200.0F, 69, 6, 0, 776.0F, 401.0F);
      me.restore();
      GraphicsUtil.drawImage(me, uiSprites[23], 778, 412);
      if (progressSteps >= maxProgress) {
         GraphicsUtil.drawSpriteDefault(me, ((Unit) hudButtons.elementAt(0)).sprite.sheet.frames[0].getBitmap(), (float) arrowRects[arrowIndex][0], (float) arrowRects[arrowIndex][1], arrowRects[arrowIndex][2],
               arrowRects[arrowIndex][3], 0, (float) (arrowRects[arrowIndex][4] + 0), (float) (arrowRects[arrowIndex][5] + 390));
      }
      Paint paint = new Paint();
      // Once progress is full, alphaBlink swings between 0 and 200. The cap at 255 only limits
      // values above it.
      paint.setAlpha(alphaBlink > 255 ? 255 : alphaBlink);
      GraphicsUtil.drawNumberTight(me, uiSprites[7], "" + rocksLeft, 797, 433, paint);
   }

   /**
    * Weapons 9, 13 and 14 do no damage to types 2, 9, 13, 15 and 16. For those pairs applyHit
    * shows the kind 8 particle instead and skips the extra armor hit.
    */
   private static boolean isImmune(int weapon, int unitType) {
      return (weapon == 9 || weapon == 13 || weapon == 14) && (unitType == 2 || unitType == 9 || unitType == 13 || unitType == 15 || unitType == 16);
   }

   private static boolean isBoss(Unit unit) {
      return unit.type == 22 || unit.type == 23 || unit.type == 24;
   }

   /**
    * Works in two passes: the first counts cells to size openCells, and the second fills it. Both
    * scan 63 columns by 32 rows through tileValue.
    */
   private void collectOpenCells() {
      int count = 0;
      for (int col = 0; col < mapPixelWidth / camOffsetX; col++) {
         for (int row = 0; row < mapPixelHeight / camOffsetY; row++) {
            count = tileValue(col, row) - 1 > 2 ? count + 1 : count;
         }
      }
      openCells = new int[count][2];
      int out = 0;
      for (int col = 0; col < mapPixelWidth / camOffsetX; col++) {
         for (int row = 0; row < mapPixelHeight / camOffsetY; row++) {
            if (tileValue(col, row) - 1 > 2) {
               openCells[out][0] = col;
               openCells[out][1] = row;
               out++;
            }
         }
      }
   }

   /**
    * Gets its images through GraphicsUtil.host.battleScene rather than this instance. Kind 0 text
    * rises one pixel per unit of age and loses 2 alpha per unit. Kinds 2 to 8 each draw one scaled
    * image. Kind 5 uses uiSprites 13 for empty text and 14 otherwise, and kind 7 keeps a 64x60 box
    * centred as it scales.
    */
   private void drawParticles(Canvas me) {
      for (int idx = 0; idx < particles.size(); idx++) {
         Particle particle = (Particle) particles.elementAt(idx);
         if (particle.alive) {
            if (particle.kind == 0) {
               particle.paint.setAlpha(particle.alpha - particle.age * 2);
               GraphicsUtil.drawNumberPaint(me, GraphicsUtil.host.battleScene.uiSprites[1], particle.text, particle.x, particle.y - particle.age, particle.paint);
            }
            if (particle.kind == 1) {
               GraphicsUtil.drawNumber(me, GraphicsUtil.host.battleScene.uiSprites[1], particle.text, particle.x, particle.y);
            }
            if (particle.kind == 2) {
               GraphicsUtil.drawScaled(me, GraphicsUtil.host.battleScene.uiSprites[10], particle.x, particle.y, particle.scale);
            }
            if (particle.kind == 8) {
               GraphicsUtil.drawScaled(me, GraphicsUtil.host.battleScene.uiSprites[22], particle.x, particle.y, particle.scale);
            }
            if (particle.kind == 3) {
               GraphicsUtil.drawScaled(me, GraphicsUtil.host.battleScene.uiSprites[11], particle.x, particle.y, particle.scale);
            }
            if (particle.kind == 4) {
               GraphicsUtil.drawScaled(me, GraphicsUtil.host.battleScene.uiSprites[12], particle.x, particle.y, particle.scale);
            }
            if (particle.kind == 5) {
               GraphicsUtil.drawScaled(me, GraphicsUtil.host.battleScene.uiSprites[particle.text == "" ? 13 : 14], particle.x, particle.y, particle.scale);
            }
            if (particle.kind == 6) {
               GraphicsUtil.drawScaled(me, GraphicsUtil.host.battleScene.uiSprites[15], particle.x, particle.y, particle.scale);
            }
            if (particle.kind == 7) {
               int scaledW = (int) (64.0F * particle.scale);
               int scaledH = (int) (60.0F * particle.scale);
               Bitmap bitmap = GraphicsUtil.host.battleScene.uiSprites[20];
               int baseX = particle.x;
               int drawX = (64 - scaledW) / 2 + baseX;
               int baseY = particle.y;
               GraphicsUtil.drawScaled(me, bitmap, drawX, (60 - scaledH) / 2 + baseY, particle.scale);
            }
         }
      }
   }

   /**
    * Boss loop: spriteIndex is the state (0 walk down, 1 walk up, 2 and 3 attacks), and resumeState
    * holds the state to resume after an attack.
    */
   private void updateUnitAi(Unit unit) {
      if (isBoss(unit) && unit.hp > 0) {
         // A hit sets the boss's alpha to 255, and it fades by 20 per tick after that.
         if (unit.alpha > 0) {
            unit.alpha -= 20;
         }
         if (!unit.frozen) {
            if (!unit.attacking) {
               // attackRoll takes a value from 0 to 100 each tick. In state 0, a 25 or a 50 starts
               // attack 2, about 2 ticks in 101. In state 1, only a 25 starts attack 3. The boss
               // walks down to y 350 and back up to y 150, and a state change here still lets this
               // tick's move run.
               unit.attackRoll = GraphicsUtil.randomRange(0, 100);
               switch (unit.spriteIndex) {
               case 0:
                  unit.direction = 1;
                  unit.setFrame(0, -1);
                  if (unit.attackRoll == 25 || unit.attackRoll == 50) {
                     unit.spriteIndex = 2;
                     unit.resumeState = 0;
                  }
                  if (unit.posY < 350) {
                     unit.move();
                     break;
                  }
                  unit.spriteIndex = 1;
                  break;
               case 1:
                  unit.direction = 0;
                  unit.setFrame(0, -1);
                  if (unit.attackRoll == 25) {
                     unit.resumeState = 1;
                     unit.spriteIndex = 3;
                  }
                  if (unit.posY > 150) {
                     unit.move();
                     break;
                  }
                  unit.spriteIndex = 0;
                  break;
               case 2:
                  if (unit.type == 24) {
                     activity.playSound(26);
                  }
                  // Animation 1 plays once. The attacking flag keeps this switch from running
                  // again until the animation stops.
                  unit.setFrame(1, 1);
                  unit.attacked = true;
                  unit.attacking = true;
                  break;
               case 3:
                  if (unit.type == 23) {
                     activity.playSound(24);
                  } else {
                     activity.playSound(25);
                  }
                  unit.setFrame(2, 1);
                  unit.attacked = true;
                  unit.attacking = true;
                  break;
               default:
                  break;
               }
            } else {
               // While an attack plays, currentId 1 fires bullets in set frame windows and
               // currentId 2 hurts the player directly through hurtPlayer. frameCounter limits
               // firing to every third tick.
               if (unit.currentId == 1) {
                  if (unit.type == 22 && unit.sprite.getFrame() > 3 && unit.sprite.getFrame() < 20) {
                     if (unit.frameCounter < 2) {
                        unit.frameCounter++;
                     } else {
                        unit.frameCounter = 0;
                        spawnBullet(unit.posX - 56, unit.posY - 23, 0, 0);
                        spawnBullet(unit.posX + 28, unit.posY - 23, 0, 0);
                     }
                  }
                  if (unit.type == 24 && unit.sprite.getFrame() > 6 && unit.sprite.getFrame() <= 7) {
                     spawnBullet(unit.posX - 56, unit.posY - 23, 2, 0);
                  }
                  if (unit.type == 23 && unit.sprite.getFrame() > 4 && unit.sprite.getFrame() < 22) {
                     if (unit.frameCounter < 2) {
                        unit.frameCounter++;
                     } else {
                        unit.frameCounter = 0;
                        for (int idx = 0; idx < 2; idx++) {
                           spawnBullet(unit.posX - 100 - GraphicsUtil.randomRange(0, 15), unit.posY - 200 + GraphicsUtil.randomRange(0, 15), 1, GraphicsUtil.randomRange(0, 10));
                           spawnBullet(unit.posX + 70 + GraphicsUtil.randomRange(0, 15), unit.posY - 200 + GraphicsUtil.randomRange(0, 15), 1, GraphicsUtil.randomRange(-10, 0));
                        }
                     }
                  }
               }
               if (unit.currentId == 2) {
                  if (unit.type == 22 && unit.sprite.getFrame() > 4 && unit.sprite.getFrame() < 12) {
                     hurtPlayer(unit);
                  }
                  if (unit.type == 23 && unit.sprite.getFrame() > 0 && unit.sprite.getFrame() < 4) {
                     hurtPlayer(unit);
                  }
                  if (unit.type == 24 && unit.sprite.getFrame() >= 3 && unit.sprite.getFrame() <= 8) {
                     hurtPlayer(unit);
                  }
               }
               // When the attack animation stops, the boss resumes the state saved in resumeState.
               if (!unit.sprite.isPlaying()) {
                  unit.attacking = false;
                  unit.spriteIndex = unit.resumeState;
               }
            }
         }
      } else if (isBoss(unit) && unit.hp <= 0) {
         // deathHandled makes the kill hook and the start of the death animation run once. The
         // explosion overlays each tick and the sound every third tick continue until the level
         // ends.
         if (!unit.deathHandled) {
            GameState.onBossKilled(unit.type);
            unit.deathHandled = true;
            unit.setFrame(3, 1);
         }
         if (unit.frameCounter < 2) {
            unit.frameCounter++;
         } else {
            unit.frameCounter = 0;
            activity.playSound(27);
         }
         int roll = GraphicsUtil.randomRange(0, 2);
         int baseX = unit.posX;
         int spreadX = GraphicsUtil.randomRange(-100, 100) + baseX;
         int baseY = unit.posY;
         addOverlay(3, roll, spreadX, GraphicsUtil.randomRange(-100, 100) + baseY, GraphicsUtil.randomRange(30, 50), 1);
         // The level ends once the death animation (currentId 3) has stopped, bossState is 1 and
         // the end has not already fired.
         if (!unit.sprite.isPlaying() && unit.currentId == 3 && bossState == 1 && !endTriggered) {
            endTriggered = true;
            checkLevelEnd();
            activity.changeSubScreen(13);
         }
      }
   }

   /**
    * Sums column 4, each wave's spawn count, over the level's wave rows.
    */
   private int countMonsters() {
      int total = 0;
      for (int idx = 0; idx < GameState.mapCells[chapter][this.areaIndex][this.levelIndex].length; idx++) {
         total += GameState.mapCells[chapter][this.areaIndex][this.levelIndex][idx][4];
      }
      return total;
   }

   /**
    * Four by four tiles of 214x120 px cover 856x480. Markers pulse between alpha 100 and 200 in
    * steps of 10 and are drawn only on untapped cells, at the cell hitTarget expects.
    */
   private void drawRockMarkers(Canvas me) {
      for (int col = 0; col < 4; col++) {
         for (int row = 0; row < 4; row++) {
            GraphicsUtil.drawImage(me, pauseShadow, col * 214 + 0, row * 120 + 0);
         }
      }
      Paint paint = new Paint();
      if (!pulseUp) {
         if (pulseAlpha < 200) {
            pulseAlpha += 10;
         } else {
            pulseUp = true;
         }
      } else if (pulseAlpha > 100) {
         pulseAlpha -= 10;
      } else {
         pulseUp = false;
      }
      paint.setAlpha(pulseAlpha);
      for (int idx = 0; idx < spawnCells.length; idx++) {
         if (spawnCells[idx][2] == 0) {
            int col = spawnCells[idx][0];
            int row = spawnCells[idx][1];
            // Only values above 3 get a marker, placed by their first digit. A 14 puts it two
            // columns right with offset -5, a value starting with 2 one column left with offset 5,
            // and one starting with 3 one row down.
            if (tileCounts[col][row] > 3) {
               int kind = String.valueOf(tileCounts[col][row]).charAt(0) - 48;
               if (kind == 1) {
                  drawMarker(me, col + 2, row, paint, -5);
               }
               if (kind == 2) {
                  drawMarker(me, col - 1, row, paint, 5);
               }
               if (kind == 3) {
                  row++;
                  drawMarker(me, col, row, paint, 0);
               }
            }
         }
      }
      GraphicsUtil.drawImage(me, uiSprites[23], 778, 412);
   }

   /**
    * Starts the red flash: hurt with state 10 keeps it up for 10 ticks in update, and
    * roleSprite.alpha swings by 20 between 0 and 255 on each call. It then adds a coin panel and
    * applies the unit's full damage. updateBullets and the monster attack in update repeat these
    * steps inline.
    */
   private void hurtPlayer(Unit unit) {
      hud.roleSprite.hurt = true;
      updateCoins();
      hud.roleSprite.state = 10;
      if (!hud.roleSprite.alphaRising) {
         if (hud.roleSprite.alpha > 0) {
            hud.roleSprite.alpha -= 20;
         } else {
            hud.roleSprite.alphaRising = true;
         }
      } else if (hud.roleSprite.alpha < 255) {
         hud.roleSprite.alpha += 20;
      } else {
         hud.roleSprite.alphaRising = false;
      }
      applyDamage(unit, unit.damage);
   }

   /**
    * Ends a level without a boss once monsterCount has reached 0, killCount equals spawnedCount
    * and the end has not fired yet. endTriggered keeps checkLevelEnd from running twice.
    */
   private void checkWaveClearTrigger() {
      if (bossState == 0 && monsterCount == 0 && killCount == spawnedCount && !endTriggered) {
         endTriggered = true;
         checkLevelEnd();
         activity.changeSubScreen(13);
      }
   }

   /**
    * Shots are drawn after the HUD and particles, so they appear on top of them. drawUnits skips
    * them.
    */
   private void drawShots(Canvas me) {
      for (int idx = 0; idx < units.size(); idx++) {
         Unit unit = (Unit) units.elementAt(idx);
         if (unit.type == -2 && unit.drawable) {
            unit.draw(me, unit.posX, unit.posY);
         }
      }
   }

   /**
    * The first three hudButtons are the skill buttons. drawHud, updateEffects and onTouchRelease
    * reach them at indexes 0..2, and drawButtons skips them, so temporary buttons must always be
    * appended after them.
    */
   private void createHud() {
      int idx = 0;
      hud = new RoleSelector(activity, sprites[0]);
      for (; idx < 3; idx++) {
         Unit button = new Unit();
         button.initEffect(hudSprites[1], idx, idx * 80 + 30, 450, 80, 1);
         hudButtons.addElement(button);
      }
   }

   /**
    * For each shown targetTable row, draws the combo banner with alpha [2], capped at 255. The
    * combo count shifts 27 px left for each digit after the first, so its last digit stays in
    * place: 12 starts at 314.
    */
   private void drawRewards(Canvas me) {
      for (int idx = 0; idx < statusPanels.size(); idx++) {
         StatusPanel panel = (StatusPanel) statusPanels.elementAt(idx);
         if (panel.visible && panel.mode == 0) {
            panel.draw(me, uiSprites);
         }
      }
      for (int idx = 0; idx < GameState.targetTable.length; idx++) {
         if (GameState.targetTable[idx][3] == 1) {
            Paint paint = new Paint();
            paint.setAlpha(GameState.targetTable[idx][2] > 255 ? 255 : GameState.targetTable[idx][2]);
            GraphicsUtil.drawSprite(me, uiSprites[0], 0.0F, 90.0F, 204, 150, 297.0F, 50.0F, paint);
            GraphicsUtil.drawSprite(me, uiSprites[0], 553.0F, 90.0F, 259, 47, 282.0F, 72.0F, paint);
            String comboText = "" + GameState.targetTable[idx][0];
            GraphicsUtil.drawNumberTight(me, uiSprites[3], comboText, 341 - (comboText.length() - 1) * 27, 135, paint);
            GraphicsUtil.drawNumberTight(me, uiSprites[5], "" + GameState.targetTable[idx][1], 392, 145, paint);
         }
      }
   }

   /**
    * Loads the bitmaps, then reads the map file map/X_<id>. The file holds the width and height as
    * ints, then width x height ints in column-major order for monsterSpawns, tileIds and
    * towerLevels, then a decoration count followed by {image, x, y} triples, and tileCounts last.
    * The reads must keep this order.
    */
   private void loadLevelAssets() {
      digitBitmaps = new Bitmap[3];
      for (int idx = 0; idx < digitBitmaps.length; idx++) {
         digitBitmaps[idx] = GraphicsUtil.loadBitmap("UI/Z" + idx + ".png");
      }
      uiSprites = new Bitmap[25];
      for (int idx = 0; idx < uiSprites.length; idx++) {
         if (idx != 2 && idx != 6) {
            uiSprites[idx] = GraphicsUtil.loadBitmap("UI/ui" + idx + ".png");
         }
      }
      pauseShadow = GraphicsUtil.loadBitmap("pauseshadow.png");
      mapBackground = GraphicsUtil.loadBitmap("map/" + GameState.mapIds[chapter][this.areaIndex] + ".jpg");
      menuFrame = GraphicsUtil.loadBitmap("menu/ui22.png");
      // One name for each level 0..30 of upgrades[3][1]. The level must stay in that range.
      String[] panelNames = {"f1", "f1", "f1", "f1", "f2", "f2", "f2", "f3", "f3", "f3", "f3", "f4", "f4", "f4", "f5", "f5",
            "f5", "f6", "f6", "f6", "f6", "f6", "f6", "f6", "f6", "f6", "f6", "f6", "f6", "f6", "f6"};
      GraphicsUtil.print(GameState.upgrades[3][1] + "LV");
      panelBitmap = GraphicsUtil.loadBitmap("UI/" + panelNames[GameState.upgrades[3][1]] + ".png");
      if (GameState.getUpgradeLevel(5) != 0) {
         fanBitmap = GraphicsUtil.loadBitmap("UI/fanj.png");
      }
      // An exception stops loading at that point. Fields read before it keep their values, and the
      // rest keep their defaults.
      try {
         InputStream stream = activity.getContext().getAssets().open("map/X_" + GameState.mapIds[chapter][this.areaIndex]);
         DataInputStream input = new DataInputStream(stream);
         mapWidth = input.readInt();
         mapHeight = input.readInt();
         // The tile size copies the camera offsets, 14x16 px. Several methods use camOffsetX and
         // camOffsetY directly as the tile size.
         tileWidth = camOffsetX;
         tileHeight = camOffsetY;
         monsterSpawns = new int[mapWidth][mapHeight];
         tileIds = new int[mapWidth][mapHeight];
         towerLevels = new int[mapWidth][mapHeight];
         tileCounts = new int[mapWidth][mapHeight];
         // tileIds is preset to -1, and every cell is then overwritten from the file.
         for (int col = 0; col < tileIds.length; col++) {
            for (int row = 0; row < tileIds[col].length; row++) {
               tileIds[col][row] = -1;
            }
         }
         for (int col = 0; col < monsterSpawns.length; col++) {
            for (int row = 0; row < monsterSpawns[col].length; row++) {
               monsterSpawns[col][row] = input.readInt();
            }
         }
         for (int col = 0; col < tileIds.length; col++) {
            for (int row = 0; row < tileIds[col].length; row++) {
               tileIds[col][row] = input.readInt();
            }
         }
         for (int col = 0; col < towerLevels.length; col++) {
            for (int row = 0; row < towerLevels[col].length; row++) {
               towerLevels[col][row] = input.readInt();
            }
         }
         int decorationCount = input.readInt();
         // 100 slots indexed by image id, so ids must be below 100. An id that appears in several
         // decorations loads its bitmap again each time.
         fbBitmaps = new Bitmap[100];
         decorations = new int[decorationCount][3];
         for (int idx = 0; idx < decorationCount; idx++) {
            int imageId = input.readInt();
            int posX = input.readInt();
            int posY = input.readInt();
            fbBitmaps[imageId] = GraphicsUtil.loadBitmap("fb/" + imageId + ".png");
            decorations[idx][0] = imageId;
            decorations[idx][1] = posX;
            decorations[idx][2] = posY;
         }
         for (int col = 0; col < tileCounts.length; col++) {
            for (int row = 0; row < tileCounts[col].length; row++) {
               tileCounts[col][row] = input.readInt();
            }
         }
         // spawnCells gets one row per nonzero tileCounts cell. The cells are counted first to
         // size the array.
         int cellCount = 0;
         for (int col = 0; col < tileCounts.length; col++) {
            for (int row = 0; row < tileCounts[col].length; row++) {
               if (tileCounts[col][row] != 0) {
                  cellCount++;
               }
            }
         }
         spawnCells = new int[cellCount][3];
         int out = 0;
         for (int col = 0; col < tileCounts.length; col++) {
            for (int row = 0; row < tileCounts[col].length; row++) {
               if (tileCounts[col][row] != 0) {
                  spawnCells[out][0] = col;
                  spawnCells[out][1] = row;
                  spawnCells[out][2] = 0;
                  out++;
               }
            }
         }
         input.close();
         stream.close();
      } catch (Exception e) {
      }
   }

   /**
    * Boss 22's bullets are drawn beneath it, and those of bosses 23 and 24 above them. Bosses 23
    * and 24 draw the health bar 40 px higher than boss 22.
    */
   private void drawBosses(Canvas me) {
      if (bossType == 22) {
         drawBullets(me);
      }
      for (int idx = 0; idx < units.size(); idx++) {
         Unit unit = (Unit) units.elementAt(idx);
         if (isBoss(unit) && unit.drawable) {
            unit.render(renderer, 0 - camOffsetX, 0 - camOffsetY + shakeY);
            if (unit.type == 22) {
               drawHealthBar(me, 0 - camOffsetX, 0 - camOffsetY + shakeY, unit);
            } else if (unit.type == 23) {
               drawHealthBar(me, 0 - camOffsetX, 0 - camOffsetY + shakeY - 40, unit);
            } else if (unit.type == 24) {
               drawHealthBar(me, 0 - camOffsetX, 0 - camOffsetY + shakeY - 40, unit);
            }
         }
      }
      if (bossType == 23) {
         drawBullets(me);
      }
      if (bossType == 24) {
         drawBullets(me);
      }
   }

   private void updateEffects() {
      // When the freeze timer reaches 0, each live frozen monster and boss is released and the
      // timer is dropped.
      if (freezing && freezeTimer != null) {
         freezeTimer.tick();
         if (freezeTimer.remaining() == 0) {
            freezing = false;
            freezeTimer = null;
            for (int idx = 0; idx < units.size(); idx++) {
               Unit unit = (Unit) units.elementAt(idx);
               if (unit.drawable && (isMonster(unit) || isBoss(unit)) && unit.hp > 0 && unit.frozen) {
                  unit.frozen = false;
               }
            }
         }
      }
      for (int idx = 0; idx < hudButtons.size(); idx++) {
         Unit button = (Unit) hudButtons.elementAt(idx);
         if (button.drawable) {
            button.update();
            // A skill 2 button falls to maxRange and then switches to animation 7. While currentId
            // is 7, each tick deals 1000 damage to each live monster and 250 to each boss and
            // grows zoomScale by 0.4. The button is removed once that animation stops.
            if (button.type == -5) {
               if (button.currentId == 6) {
                  if (button.posY < button.maxRange) {
                     button.descend();
                  } else {
                     button.setFrame(7, 1);
                  }
               }
               if (button.currentId == 7) {
                  button.damage = 1000;
                  zoomScale += 0.4F;
                  for (int next = 0; next < units.size(); next++) {
                     Unit target = (Unit) units.elementAt(next);
                     if (target.drawable && (isMonster(target) || isBoss(target)) && target.hp > 0) {
                        if (isMonster(target)) {
                           target.hp -= button.damage;
                        } else if (isBoss(target)) {
                           target.hp -= button.damage / 4;
                        }
                        target.alpha = 255;
                        if (!target.hurt) {
                           target.hurt = true;
                        }
                     }
                  }
                  if (!button.sprite.isPlaying()) {
                     removeAt(hudButtons, idx);
                  }
               }
            }
            // A drop button falls to maxRange, then plays sound 19 and runs animation 1 once.
            if (button.type == -4) {
               if (button.currentId == 0) {
                  if (button.posY < button.maxRange) {
                     button.descend();
                  } else {
                     activity.playSound(19);
                     button.setFrame(1, 1);
                  }
               }
               // In frame 1 the drop hits every live enemy whose padded box overlaps it, bosses
               // for a quarter. The overlay is added only on the first hit, while hurt is still
               // false.
               if (button.currentId == 1) {
                  for (int next = 0; next < units.size(); next++) {
                     Unit target = (Unit) units.elementAt(next);
                     if (target.drawable && (isMonster(target) || isBoss(target)) && target.hp > 0) {
                        int centerX = button.posX + (button.frameWidth >> 1);
                        int centerY = button.posY;
                        int left = target.posX + (0 - camOffsetX);
                        int top = target.posY + (0 - camOffsetY);
                        if (GraphicsUtil.intersects(centerX - button.frameWidth / 2, centerY - button.frameHeight / 2, button.frameWidth, button.frameHeight, left - 10, top - 30, camOffsetX + 20, camOffsetY + 30)) {
                           if (isMonster(target)) {
                              target.hp -= button.damage;
                           } else if (isBoss(target)) {
                              target.hp -= button.damage / 4;
                           }
                           addEffect(0, target.posX, target.posY, 5, 1);
                           if (!target.hurt) {
                              addOverlay(2, 3, target.posX, target.posY, 40, 1);
                              target.hurt = true;
                              target.alpha = 255;
                           }
                        }
                     }
                  }
                  // When the drop ends, the static unit queued by hitTarget is placed beside the
                  // tapped cell in its direction.
                  if (!button.sprite.isPlaying()) {
                     if (pendingSpawn) {
                        pendingSpawn = false;
                        if (pendingDir == 1) {
                           addStaticUnit(pendingX + 2, pendingY, pendingOffset);
                        }
                        if (pendingDir == 2) {
                           addStaticUnit(pendingX - 1, pendingY, pendingOffset);
                        }
                        if (pendingDir == 3) {
                           addStaticUnit(pendingX, pendingY + 1, pendingOffset);
                        }
                     }
                     removeAt(hudButtons, idx);
                  }
               }
            }
         }
      }
      // While rocks remain, progressSteps climbs by 1 per tick to maxProgress, which takes 200
      // ticks. After that, arrowIndex steps through 0..3 every second tick, and alphaBlink swings
      // between 0 and 200 in steps of 20.
      if (rocksLeft > 0) {
         if (progressSteps < maxProgress) {
            progressSteps++;
         } else {
            if (arrowTimer <= 0) {
               arrowTimer++;
            } else {
               arrowTimer = 0;
               if (arrowIndex < 3) {
                  arrowIndex++;
               } else {
                  arrowIndex = 0;
               }
            }
            if (!blinkDown) {
               if (alphaBlink > 0) {
                  alphaBlink -= 20;
               } else {
                  blinkDown = true;
               }
            } else if (alphaBlink < 200) {
               alphaBlink += 20;
            } else {
               blinkDown = false;
            }
         }
      }
      // Each turret row with [0] at 0 charges [3] by one per tick up to [4]. Reaching full charge
      // plays sound 29 and tells the tutorial. A charged row pulses alpha [7] between 105 and 255
      // in steps of 10, with [8] as the direction, and keeps its skill button on animation [6].
      for (int idx = 0; idx < GameState.turrets.length; idx++) {
         if (GameState.turrets[idx][0] == 0) {
            if (GameState.turrets[idx][3] < GameState.turrets[idx][4]) {
               GameState.turrets[idx][3]++;
               if (GameState.turrets[idx][3] >= GameState.turrets[idx][4]) {
                  activity.playSound(29);
                  if (activity.tutorial != null) {
                     activity.tutorial.onAction(6);
                  }
               }
            } else {
               if (GameState.turrets[idx][8] == 0) {
                  if (GameState.turrets[idx][7] > 105) {
                     GameState.turrets[idx][7] -= 10;
                  } else {
                     GameState.turrets[idx][8] = 1;
                  }
               } else if (GameState.turrets[idx][7] < 255) {
                  GameState.turrets[idx][7] += 10;
               } else {
                  GameState.turrets[idx][8] = 0;
               }
               Unit button = (Unit) hudButtons.elementAt(idx);
               if (button.currentId != GameState.turrets[idx][6]) {
                  button.setFrame(GameState.turrets[idx][6], -1);
               }
            }
         }
      }
   }

   /**
    * width is the animation counter from updateBullets. Kind 0 rotates by it in degrees, kind 1
    * uses it to pick a 16 px column of its strip, and kind 2 an 80 px column.
    */
   private void drawBullets(Canvas me) {
      for (int idx = 0; idx < bullets.size(); idx++) {
         Bullet bullet = (Bullet) bullets.elementAt(idx);
         if (bullet.active) {
            if (bullet.active) {
               if (bullet.startX == 0) {
                  GraphicsUtil.drawRotated(me, digitBitmaps[0], bullet.x, bullet.y, bullet.width);
               }
               if (bullet.startX == 1) {
                  GraphicsUtil.drawSpriteDefault(me, digitBitmaps[1], bullet.width * 16, 0.0F, 16, 63, 0, bullet.x, bullet.y);
               }
               if (bullet.startX == 2) {
                  GraphicsUtil.drawSpriteDefault(me, digitBitmaps[2], bullet.width * 80, 0.0F, 80, 78, 0, bullet.x, bullet.y);
               }
            }
         }
      }
   }

   /**
    * Updates drawable effects and removes each one once its animation stops.
    */
   private void updateProjectiles() {
      for (int idx = 0; idx < effects.size(); idx++) {
         Unit effect = (Unit) effects.elementAt(idx);
         if (effect.drawable) {
            effect.update();
            if (!effect.sprite.isPlaying()) {
               removeAt(effects, idx);
            }
         }
      }
   }

   private void updateParticles() {
      for (int idx = 0; idx < particles.size(); idx++) {
         Particle particle = (Particle) particles.elementAt(idx);
         if (particle.alive) {
            // Kinds 3 to 6 grow by 0.1 per tick to full scale, hold for 10 ticks and then die. A
            // dead particle is removed by the else branch on a later tick.
            if (particle.kind == 4 || particle.kind == 3 || particle.kind == 5 || particle.kind == 6) {
               if (particle.scale < 1.0F) {
                  particle.scale += 0.1F;
               } else {
                  particle.scale = 1.0F;
                  if (particle.age < 10) {
                     particle.age++;
                  } else {
                     particle.alive = false;
                  }
               }
            }
            // Kind 7 uses width as its phase: it grows to 2.0 by 0.15, shrinks back to 1.0 by 0.1,
            // then holds for 20 ticks.
            if (particle.kind == 7) {
               if (particle.width == 0) {
                  if (particle.scale < 2.0F) {
                     particle.scale += 0.15F;
                  } else {
                     particle.width++;
                  }
               }
               if (particle.width == 1) {
                  if (particle.scale > 1.0F) {
                     particle.scale -= 0.1F;
                  } else {
                     particle.width++;
                  }
               }
               if (particle.width == 2) {
                  particle.scale = 1.0F;
                  if (particle.age < 20) {
                     particle.age++;
                  } else {
                     particle.alive = false;
                  }
               }
            }
            // Kinds 2 and 8 pop in by 0.3 per tick and hold for 5 ticks.
            if (particle.kind == 2 || particle.kind == 8) {
               if (particle.scale < 1.0F) {
                  particle.scale += 0.3F;
               } else {
                  particle.scale = 1.0F;
                  if (particle.age < 5) {
                     particle.age++;
                  } else {
                     particle.alive = false;
                  }
               }
            }
            // Kind 0 ages by step until age reaches radius. drawParticles lifts and fades it
            // according to its age.
            if (particle.kind == 0) {
               if (particle.age < particle.radius) {
                  particle.age += particle.step;
               } else {
                  particle.alive = false;
               }
            }
            // Kind 1 follows the arc set up in addParticle and dies once it drops below y 480.
            if (particle.kind == 1) {
               particle.x = particle.lifetime - particle.width;
               particle.y = (int) (particle.velocityX * particle.width * particle.width + particle.velocityY * particle.width + particle.speed);
               particle.width += particle.flags;
               if (particle.y > 480) {
                  particle.alive = false;
               }
            }
         } else {
            removeAt(particles, idx);
         }
      }
   }

   private void checkLevelEnd() {
      int idx = 0;
      // healthPercent holds the remaining health as a percentage: 45 of 90 gives 50, which is rank
      // 4. Health is never left below 0 and nothing here raises it above maxHealth, so the value
      // stays in 0..100.
      healthPercent = GameState.health * 100 / GameState.maxHealth;
      // Rank 1 needs full health, rank 2 needs 90..99, rank 3 needs 60..89, and anything lower is
      // rank 4. getIncome turns the rank into the reward.
      if (healthPercent == 100) {
         rank = 1;
      } else if (healthPercent >= 90 && healthPercent <= 99) {
         rank = 2;
      } else if (healthPercent >= 60 && healthPercent <= 89) {
         rank = 3;
      } else if (healthPercent >= 0 && healthPercent <= 59) {
         rank = 4;
      }
      reward = GameState.getIncome(rank);
      GraphicsUtil.print("血为：" + healthPercent + "评分为:" + rank + "获得钱为:" + reward);
      // bonusRoll is 1 on a first clear. On a replay with getReward() 1, a lifePicker miss draws
      // it from the rewards table's [1]..[2] range. Otherwise specialFlag 55 gives 0..2, 1..4 or
      // 3..10 by mode, and any other case leaves it at 0.
      if (GameState.unlockFlags[GameState.currentMode][GameState.currentArea][GameState.currentSection][GameState.currentRank] == 0) {
         bonusRoll = 1;
      } else {
         bonusRoll = 0;
         if (GameState.getReward() == 1) {
            if (lifePicker != null && !rollChance(lifePicker)) {
               bonusRoll = GraphicsUtil.randomRange(GameState.rewards[GameState.currentArea][GameState.currentSection][GameState.currentRank][1], GameState.rewards[GameState.currentArea][GameState.currentSection][GameState.currentRank][2]);
            }
         } else if (specialFlag == 55) {
            if (GameState.currentMode == 0) {
               bonusRoll = GraphicsUtil.randomRange(0, 2);
            }
            if (GameState.currentMode == 1) {
               bonusRoll = GraphicsUtil.randomRange(1, 4);
            }
            if (GameState.currentMode == 2) {
               bonusRoll = GraphicsUtil.randomRange(3, 10);
            }
         }
      }
      // starScores turns ranks 1..4 into 4..1, so a smaller rank scores higher. The stored
      // unlockFlags entry keeps the best rank: a stored 3 is replaced by a new 2 but not by a 4.
      // An entry of 0 means open but uncleared.
      int[] starScores = new int[5];
      starScores[1] = 4;
      starScores[2] = 3;
      starScores[3] = 2;
      starScores[4] = 1;
      int newlyUnlocked;
      if (GameState.unlockFlags[GameState.currentMode][GameState.currentArea][GameState.currentSection][GameState.currentRank] != 1) {
         newlyUnlocked = 1;
      } else {
         newlyUnlocked = 0;
      }
      if (GameState.unlockFlags[GameState.currentMode][GameState.currentArea][GameState.currentSection][GameState.currentRank] != 0 && starScores[GameState.unlockFlags[GameState.currentMode][GameState.currentArea][GameState.currentSection][GameState.currentRank]] < starScores[rank]) {
         GameState.unlockFlags[GameState.currentMode][GameState.currentArea][GameState.currentSection][GameState.currentRank] = rank;
         GraphicsUtil.print("获得评价评价为:" + rank);
         if (newlyUnlocked != 0) {
            GameState.onLevelComplete(rank);
         }
      }
      // A first clear stores the rank directly and reports it to onLevelComplete.
      if (GameState.unlockFlags[GameState.currentMode][GameState.currentArea][GameState.currentSection][GameState.currentRank] == 0) {
         GameState.unlockFlags[GameState.currentMode][GameState.currentArea][GameState.currentSection][GameState.currentRank] = rank;
         if (newlyUnlocked != 0) {
            GameState.onLevelComplete(rank);
         }
      }
      // Progression: a currentRank below 5 opens the next entry (nextMap 0). The sixth opens the
      // next section (nextMap 1). The sixth section unlocks achievement area + 12 and opens the
      // next of 8 areas (nextMap 2). The last area unlocks achievement mode + 20 and opens the
      // next of 3 modes in each modeOpen row.
      if (GameState.currentRank + 1 != 6) {
         nextMap = 0;
         if (GameState.unlockFlags[GameState.currentMode][GameState.currentArea][GameState.currentSection][GameState.currentRank + 1] == -1) {
            GameState.unlockFlags[GameState.currentMode][GameState.currentArea][GameState.currentSection][GameState.currentRank + 1] = 0;
         }
      } else {
         GraphicsUtil.print("小关全部通过，改变选项地图");
         if (GameState.currentSection + 1 != 6) {
            nextMap = 1;
            if (GameState.levelLocks[GameState.currentMode][GameState.currentArea][GameState.currentSection + 1] == 1) {
               GameState.levelLocks[GameState.currentMode][GameState.currentArea][GameState.currentSection + 1] = 0;
            }
         } else {
            GameState.unlockAchievement(GameState.currentArea + 12);
            GraphicsUtil.print("地图全部通过，改变火山等地图选择");
            if (GameState.currentArea + 1 != 8) {
               nextMap = 2;
               if (GameState.chapterOpen[GameState.currentArea + 1] == 0) {
                  GameState.chapterOpen[GameState.currentArea + 1] = 1;
               }
            } else {
               GraphicsUtil.print("全部通过需增加难度");
               GameState.unlockAchievement(GameState.currentMode + 20);
               if (GameState.currentMode + 1 != 3) {
                  for (; idx < GameState.modeOpen.length; idx++) {
                     if (GameState.modeOpen[idx][GameState.currentMode + 1] == 0) {
                        GameState.modeOpen[idx][GameState.currentMode + 1] = 1;
                     }
                  }
                  nextMap = 2;
               }
            }
         }
      }
      // Shop unlocks are checked only after all the progress flags above have been written.
      GameState.checkShopUnlocks();
   }

   /**
    * Adds a coin panel on the first call made with coinTimer at 0, and then on every second call.
    * The panel goes at one of seven spots offset from the panel image at (309, 371).
    */
   private void updateCoins() {
      if (coinTimer > 0) {
         coinTimer--;
      }
      if (coinTimer == 0) {
         int[][] coinPositions = {{25, 34}, {51, 19}, {83, 2}, {118, 17}, {153, 6}, {166, 38}, {202, 30}};
         int position = GraphicsUtil.randomRange(0, coinPositions.length - 1);
         addStatusPanel(0, coinPositions[position][0] + 309, coinPositions[position][1] + 371, 1);
         coinTimer = 2;
      }
   }

   private void updateBullets() {
      for (int idx = 0; idx < bullets.size(); idx++) {
         Bullet bullet = (Bullet) bullets.elementAt(idx);
         if (bullet.active) {
            // Each kind advances its animation counter before moving. Kind 0 steps by 36 degrees
            // up to 360, kind 1 alternates between 0 and 1, and kind 2 cycles through 0..4.
            if (bullet.startX == 0) {
               if (bullet.width < 360) {
                  bullet.width += 36;
               } else {
                  bullet.width = 0;
               }
               bullet.move();
            }
            if (bullet.startX == 1) {
               if (bullet.width != 1) {
                  bullet.width++;
               } else {
                  bullet.width = 0;
               }
               bullet.move();
            }
            if (bullet.startX == 2) {
               if (bullet.width != 4) {
                  bullet.width++;
               } else {
                  bullet.width = 0;
               }
               bullet.move();
            }
            // The player's area is the 284x108 box at (289, 371). A bullet that touches it is
            // spent and deals frames as damage with a null unit, which skips the dodge particle
            // and the return damage.
            if (GraphicsUtil.intersects(bullet.x, bullet.y, bullet.height, bullet.damage, 289, 371, 284, 108)) {
               bullet.active = false;
               hud.roleSprite.hurt = true;
               updateCoins();
               hud.roleSprite.state = 10;
               if (!hud.roleSprite.alphaRising) {
                  if (hud.roleSprite.alpha > 0) {
                     hud.roleSprite.alpha -= 20;
                  } else {
                     hud.roleSprite.alphaRising = true;
                  }
               } else if (hud.roleSprite.alpha < 255) {
                  hud.roleSprite.alpha += 20;
               } else {
                  hud.roleSprite.alphaRising = false;
               }
               applyDamage(null, bullet.frames);
            }
         } else {
            // Inactive bullets are removed here, one tick after they are spent.
            removeAt(bullets, idx);
         }
      }
   }

   /**
    * pendingSkill is the chosen skill index 0..2, and -1 means nothing is pending.
    */
   public final void onTouchRelease() {
      if (pendingSkill != -1) {
         // Using a skill empties its charge, and updateEffects refills it.
         GameState.turrets[pendingSkill][3] = 0;
         if (pendingSkill == 0) {
            // At upgrade level 20 or below, each level adds one drop scattered ±100 px, and level
            // 0 drops nothing. Above 20 the count stays at 20, and crossTable widens the scatter
            // instead: level 25 scatters ±150 px. The first drop is not scattered, and each later
            // one starts 100 px higher, so they arrive one after another.
            int[] crossTable = new int[31];
            crossTable[21] = 10;
            crossTable[22] = 20;
            crossTable[23] = 30;
            crossTable[24] = 40;
            crossTable[25] = 50;
            crossTable[26] = 60;
            crossTable[27] = 70;
            crossTable[28] = 80;
            crossTable[29] = 90;
            crossTable[30] = 100;
            if (GameState.getUpgradeLevel(0) <= 20) {
               for (int i = 0; i < GameState.getUpgradeLevel(0); i++) {
                  addHudButton(-4, 2, 0, targetX - 50 + (i > 0 ? GraphicsUtil.randomRange(-100, 100) : 0), 0 - i * 100, targetY);
               }
            } else {
               for (int i = 0; i < 20; i++) {
                  addHudButton(-4, 2, 0, targetX - 50 + (i > 0
                        ? GraphicsUtil.randomRange(-crossTable[GameState.getUpgradeLevel(0)] - 100, crossTable[GameState.getUpgradeLevel(0)] + 100)
                        : 0), 0 - i * 100, targetY);
               }
            }
         }
         // Freezes each live monster and boss. A boss caught mid-attack drops the attack and goes
         // back to its saved walk state.
         if (pendingSkill == 1) {
            activity.playSound(18);
            freezeTimer = new Timer(GameState.getUpgradeLevel(1) + 4);
            freezing = true;
            for (int idx = 0; idx < units.size(); idx++) {
               Unit unit = (Unit) units.elementAt(idx);
               if (unit.drawable && (isMonster(unit) || isBoss(unit)) && unit.hp > 0) {
                  unit.frozen = true;
                  if (isBoss(unit) && unit.hp > 0 && unit.attacking) {
                     unit.attacking = false;
                     unit.spriteIndex = unit.resumeState;
                     unit.setFrame(0, -1);
                  }
               }
            }
         }
         // Skill 2 resets zoomScale and adds its falling button above the target.
         if (pendingSkill == 2) {
            activity.playSound(20);
            zoomScale = 0.5F;
            addHudButton(-5, 1, 6, targetX - 50, 0, targetY);
         }
         ((Unit) hudButtons.elementAt(pendingSkill)).setFrame(pendingSkill, 1);
         // 清除挂起状态
         pendingSkill = -1;
      }
   }

   /**
    * A tap on a marker spends one of rocksLeft and marks the cell tapped with [2] = 1.
    * hasSpecialTile needs that mark, and drawRockMarkers stops drawing the marker once it is set.
    * The tap also queues a static unit, which updateEffects places when the drop button finishes.
    */
   public final void hitTarget(int touchX, int touchY, int col, int row, int cellIndex, int offset) {
      // The 40x53 hit box matches the marker drawn by drawMarker.
      if (GraphicsUtil.containsPoint(touchX, touchY, tileWidth * col - 20 - offset, tileHeight * row - 53, 40, 53)) {
         spawnCells[cellIndex][2] = 1;
         rocksLeft--;
         pendingSpawn = true;
         int cellX = spawnCells[cellIndex][0];
         int cellY = spawnCells[cellIndex][1];
         // Values above 3 carry a direction digit first: 1 places the unit two columns right, 2
         // one column left and 3 one row down. These match drawRockMarkers and updateEffects.
         if (tileCounts[cellX][cellY] > 3) {
            int length = String.valueOf(tileCounts[cellX][cellY]).length();
            int kind = String.valueOf(tileCounts[cellX][cellY]).charAt(0) - 48;
            if (kind == 1) {
               pendingDir = 1;
               pendingX = cellX;
               pendingY = cellY;
               this.pendingOffset = offset;
               setTarget(cellX + 2, cellY, offset);
               // Subtracting the leading digit keeps the rest of the value: 214 becomes 14, and 25
               // becomes 5, which hasSpecialTile then reads.
               if (length == 3) {
                  tileCounts[cellX][cellY] = tileCounts[cellX][cellY] - 100;
               } else if (length == 2) {
                  tileCounts[cellX][cellY] = tileCounts[cellX][cellY] - 10;
               }
            }
            if (kind == 2) {
               pendingDir = 2;
               pendingX = cellX;
               pendingY = cellY;
               this.pendingOffset = offset;
               setTarget(cellX - 1, cellY, offset);
               if (length == 3) {
                  tileCounts[cellX][cellY] = tileCounts[cellX][cellY] - 200;
               } else if (length == 2) {
                  tileCounts[cellX][cellY] = tileCounts[cellX][cellY] - 20;
               }
            }
            if (kind == 3) {
               pendingDir = 3;
               pendingX = cellX;
               pendingY = cellY;
               this.pendingOffset = offset;
               setTarget(cellX, cellY + 1, offset);
               if (length == 3) {
                  tileCounts[cellX][cellY] = tileCounts[cellX][cellY] - 300;
               } else if (length == 2) {
                  tileCounts[cellX][cellY] = tileCounts[cellX][cellY] - 30;
               }
            }
            // The drop button starts at targetX - 80, with targetY - 50 as its descent argument.
            // placingRock is cleared only when the value is above 3.
            addHudButton(-4, 2, 0, targetX - 50 - 30, 0, targetY - 50);
            placingRock = false;
         }
      }
   }

   public final void draw(Canvas canvas) {
      // The first canvas is kept in renderer for all later drawing.
      if (renderer == null) {
         renderer = canvas;
      }
      // Layers from bottom to top: map, pulsing decoration 37, effects with extra 2, units and
      // bosses, effects 1 and 0, other decorations, HUD, particles, shots, aim preview and arrow,
      // player sprite, banner, buttons, hurt flash, freeze overlay, combo banners, and finally the
      // markers while rocks are being placed.
      GraphicsUtil.drawImage(canvas, mapBackground, 0 - camOffsetX, 0 - camOffsetY + shakeY);
      if (!overlayFadingIn) {
         if (overlayAlpha < 255) {
            overlayAlpha += 15;
         } else {
            overlayFadingIn = true;
         }
      } else if (overlayAlpha > 0) {
         overlayAlpha -= 15;
      } else {
         overlayFadingIn = false;
      }
      Paint paint = new Paint();
      paint.setAlpha(overlayAlpha);
      for (int idx = 0; idx < decorations.length; idx++) {
         if (decorations[idx][0] == 37) {
            GraphicsUtil.drawImagePaint(canvas, fbBitmaps[decorations[idx][0]], 0 - camOffsetX + decorations[idx][1], 0 - camOffsetY + decorations[idx][2] + shakeY, paint);
         }
      }
      drawEffectsOf(2);
      drawUnits(canvas);
      drawEffectsOf(1);
      drawEffectsOf(0);
      drawDecorations(canvas);
      drawHud(canvas);
      drawParticles(canvas);
      drawShots(canvas);
      RoleSelector roles = hud;
      if (roles.previewSprite != null) {
         roles.previewSprite.draw(canvas, roles.roleSprite.posX, roles.roleSprite.posY);
      }
      // The aim arrow uses the first source rect at angle 0, the third for negative angles and the
      // second for positive ones.
      int[][] arrowRects = {{0, 340, 66, 28}, {0, 368, 66, 28}, {0, 396, 66, 28}};
      int arrow;
      if (roles.roleSprite.angle == 0) {
         arrow = 0;
      } else if (roles.roleSprite.angle < 0) {
         arrow = 2;
      } else {
         arrow = 1;
      }
      GraphicsUtil.drawSpriteDefault(canvas, roles.roleSprite.sprite.sheet.frames[0].getBitmap(), (float) arrowRects[arrow][0], (float) arrowRects[arrow][1], arrowRects[arrow][2], arrowRects[arrow][3], 0,
            (float) (roles.roleSprite.posX - 30), (float) (roles.roleSprite.posY - 20));
      roles.roleSprite.draw(canvas, roles.roleSprite.posX, roles.roleSprite.posY);
      if (bannerVisible) {
         Paint bannerPaint = new Paint();
         bannerPaint.setAlpha(bannerAlpha > 255 ? 255 : bannerAlpha);
         GraphicsUtil.drawImagePaint(canvas, uiSprites[21], bannerX, 70, bannerPaint);
      }
      drawButtons(canvas);
      // The hurt flash draws two strips of uiSprites[17] along the left and right edges, with the
      // player's flashing alpha.
      if (hud.roleSprite.hurt) {
         Paint flashPaint = new Paint();
         flashPaint.setAlpha(hud.roleSprite.alpha > 255 ? 255 : hud.roleSprite.alpha);
         GraphicsUtil.drawSprite(canvas, uiSprites[17], 248.0F, 0.0F, 208, 480, 0.0F, 0.0F, flashPaint);
         GraphicsUtil.drawSprite(canvas, uiSprites[17], 0.0F, 0.0F, 246, 480, 608.0F, 0.0F, flashPaint);
      }
      // The freeze overlay draws uiSprites[8] at the left, then again from x 427 with flag 2 for
      // the right half.
      if (freezing) {
         GraphicsUtil.drawImage(canvas, uiSprites[8], 0, 0);
         GraphicsUtil.drawSpriteDefault(canvas, uiSprites[8], 0.0F, 0.0F, 427, 480, 2, 427.0F, 0.0F);
      }
      drawRewards(canvas);
      if (placingRock) {
         drawRockMarkers(canvas);
      }
   }

   /**
    * The angle is truncated to whole degrees. Aiming also turns on autoFire, which update uses to
    * fire once per interval.
    */
   public final void setAiming(boolean aiming, float angle) {
      if (aiming) {
         RoleSelector roles = hud;
         int mode = (int) angle;
         roles.roleSprite.angle = mode;
         if (roles.previewSprite != null) {
            roles.previewSprite.angle = mode;
         }
         roles.updatePreview(1);
         autoFire = true;
      } else {
         hud.updatePreview(0);
         autoFire = false;
      }
   }

   public final void update() {
      // While markers are being placed, the whole tick is skipped, which pauses the level.
      if (!placingRock) {
         // A revive restores full health and plays the skill 2 effect at x 377 with 160 as its
         // descent argument.
         if (reviveRequested) {
            reviveRequested = false;
            activity.playSound(20);
            zoomScale = 0.5F;
            addHudButton(-5, 1, 6, 377, 0, 160);
            GameState.health = GameState.maxHealth;
         }
         // bannerVisible slides the banner in from x -850 by 50 per tick and then blinks its
         // alpha. bannerStarted, which is set when a wave delay ends, fades it to 0 and hides it.
         if (bannerStarted) {
            if (!bannerHidden) {
               if (bannerAlpha > 0) {
                  bannerAlpha -= 25;
               } else {
                  bannerHidden = true;
                  bannerVisible = false;
                  bannerStarted = false;
               }
            } else if (bannerAlpha < 250) {
               bannerAlpha += 25;
            } else {
               bannerHidden = false;
            }
         }
         if (bannerVisible && !bannerStarted) {
            if (bannerX < 0) {
               bannerX += 50;
            } else {
               bannerX = 1;
               if (!bannerHidden) {
                  if (bannerAlpha > 0) {
                     bannerAlpha -= 25;
                  } else {
                     bannerHidden = true;
                  }
               } else if (bannerAlpha < 250) {
                  bannerAlpha += 25;
               } else {
                  bannerHidden = false;
               }
            }
         }
         // Panels fade by 10 alpha per tick while their frame advances up to 5, and are removed
         // once invisible.
         for (int idx = 0; idx < statusPanels.size(); idx++) {
            StatusPanel panel = (StatusPanel) statusPanels.elementAt(idx);
            if (panel.visible) {
               if (panel.alpha > 0) {
                  panel.alpha -= 10;
                  if (panel.frame < 5) {
                     panel.frame++;
                  }
               } else {
                  panel.visible = false;
               }
            }
            if (!panel.visible) {
               removeAt(statusPanels, idx);
            }
         }
         // The combo resets when comboTimer runs out, 10 ticks after the last kill.
         if (comboTimer > 0) {
            comboTimer--;
         }
         if (comboTimer <= 0) {
            comboCount = 0;
            comboTimer = 0;
         }
         // Shown banners fade in by 20 until alpha passes 255, then fade out by 20. When alpha
         // reaches 0, the row is marked unshown again.
         for (int idx = 0; idx < GameState.targetTable.length; idx++) {
            if (GameState.targetTable[idx][3] == 1) {
               if (GameState.targetTable[idx][4] == 0) {
                  if (GameState.targetTable[idx][2] < 255) {
                     GameState.targetTable[idx][2] += 20;
                  } else {
                     GameState.targetTable[idx][4] = 1;
                  }
               } else if (GameState.targetTable[idx][2] != 0) {
                  GameState.targetTable[idx][2] -= 20;
               } else {
                  GameState.targetTable[idx][2] = 0;
                  GameState.targetTable[idx][4] = 0;
                  GameState.targetTable[idx][3] = 0;
               }
            }
         }
         // Each active wave row, with [3] at 0, is handled once per tick. A type 3 row in [7]
         // waits until no live monster remains, shows the banner, waits [6] more ticks on counter
         // [2], then finishes and activates the next row.
         for (int idx = 0; idx < GameState.mapCells[chapter][areaIndex][levelIndex].length; idx++) {
            if (GameState.mapCells[chapter][areaIndex][levelIndex][idx][3] == 0) {
               if (GameState.mapCells[chapter][areaIndex][levelIndex][idx][7] == 3) {
                  int search = 0;
                  boolean monsterAlive;
                  while (true) {
                     if (search >= units.size()) {
                        monsterAlive = false;
                        break;
                     }
                     Unit unit = (Unit) units.elementAt(search);
                     if (unit.drawable && isMonster(unit)) {
                        monsterAlive = true;
                        break;
                     }
                     search++;
                  }
                  if (!monsterAlive) {
                     if (!bannerVisible) {
                        bannerStarted = false;
                        bannerVisible = true;
                        bannerHidden = false;
                        bannerX = -850;
                        bannerAlpha = 250;
                     }
                     if (GameState.mapCells[chapter][areaIndex][levelIndex][idx][2] < GameState.mapCells[chapter][areaIndex][levelIndex][idx][6]) {
                        GameState.mapCells[chapter][areaIndex][levelIndex][idx][2]++;
                        continue;
                     }
                     GameState.mapCells[chapter][areaIndex][levelIndex][idx][2] = 0;
                     bannerStarted = true;
                     if (GameState.mapCells[chapter][areaIndex][levelIndex][idx][7] != 0 && GameState.mapCells[chapter][areaIndex][levelIndex][idx][7] != 2
                           && GameState.mapCells[chapter][areaIndex][levelIndex][idx][7] != 3) {
                        continue;
                     }
                     GameState.mapCells[chapter][areaIndex][levelIndex][idx][3] = 1;
                     if (waveIndex < GameState.mapCells[chapter][areaIndex][levelIndex].length - 1) {
                        waveIndex++;
                        GameState.mapCells[chapter][areaIndex][levelIndex][waveIndex][3] = 0;
                     }
                  }
                  continue;
               }
               // Other rows spawn while [1] spawns remain, once every [6] + 1 ticks. Type 0 spawns
               // on a single tile id, [0] itself or one random digit of it, and uses one spawn.
               // Other types spawn on each digit of [0] and use one spawn per digit. The monster
               // type comes at random from the row's tileFlags.
               if (GameState.mapCells[chapter][areaIndex][levelIndex][idx][1] > 0) {
                  if (GameState.mapCells[chapter][areaIndex][levelIndex][idx][2] < GameState.mapCells[chapter][areaIndex][levelIndex][idx][6]) {
                     GameState.mapCells[chapter][areaIndex][levelIndex][idx][2]++;
                  } else {
                     GameState.mapCells[chapter][areaIndex][levelIndex][idx][2] = 0;
                     int length = String.valueOf(GameState.mapCells[chapter][areaIndex][levelIndex][idx][0]).length();
                     if (GameState.mapCells[chapter][areaIndex][levelIndex][idx][7] == 0) {
                        int pick = GraphicsUtil.randomRange(0, GameState.tileFlags[chapter][areaIndex][levelIndex][idx].length - 1);
                        if (length == 1) {
                           spawnTileUnits(GameState.mapCells[chapter][areaIndex][levelIndex][idx][0], GameState.tileFlags[chapter][areaIndex][levelIndex][idx][pick]);
                        } else {
                           String digits = String.valueOf(GameState.mapCells[chapter][areaIndex][levelIndex][idx][0]);
                           length--;
                           spawnTileUnits(digits.charAt(GraphicsUtil.randomRange(0, length)) - 48, GameState.tileFlags[chapter][areaIndex][levelIndex][idx][pick]);
                        }
                        GameState.mapCells[chapter][areaIndex][levelIndex][idx][1]--;
                     } else {
                        for (int digit = 0; digit < length; digit++) {
                           int pick = GraphicsUtil.randomRange(0, GameState.tileFlags[chapter][areaIndex][levelIndex][idx].length - 1);
                           if (length == 1) {
                              spawnTileUnits(GameState.mapCells[chapter][areaIndex][levelIndex][idx][0], GameState.tileFlags[chapter][areaIndex][levelIndex][idx][pick]);
                           } else {
                              spawnTileUnits(String.valueOf(GameState.mapCells[chapter][areaIndex][levelIndex][idx][0]).charAt(digit) - 48,
                                    GameState.tileFlags[chapter][areaIndex][levelIndex][idx][pick]);
                           }
                           GameState.mapCells[chapter][areaIndex][levelIndex][idx][1]--;
                        }
                     }
                  }
               } else if (GameState.mapCells[chapter][areaIndex][levelIndex][idx][7] != 0 && GameState.mapCells[chapter][areaIndex][levelIndex][idx][7] != 2
                     && GameState.mapCells[chapter][areaIndex][levelIndex][idx][7] != 3) {
                  // When a row runs out of spawns, type 1 repeats it by refilling [1] from [4].
                  // Types other than 0, 1, 2 and 3 leave the row idle.
                  if (GameState.mapCells[chapter][areaIndex][levelIndex][idx][7] == 1) {
                     GameState.mapCells[chapter][areaIndex][levelIndex][idx][1] = GameState.mapCells[chapter][areaIndex][levelIndex][idx][4];
                  }
               } else {
                  // Types 0 and 2 finish the row and activate the next one, provided one remains.
                  GameState.mapCells[chapter][areaIndex][levelIndex][idx][3] = 1;
                  if (waveIndex < GameState.mapCells[chapter][areaIndex][levelIndex].length - 1) {
                     waveIndex++;
                     GameState.mapCells[chapter][areaIndex][levelIndex][waveIndex][3] = 0;
                  }
               }
            }
         }
         tickCounter++;
         // Firing spends score, so a shot needs a score of at least its cost
         // weaponData[weapon][5]. tickCounter limits shots to one per getFireInterval() ticks.
         if (autoFire && GameState.score - GameState.weaponData[GameState.currentWeapon][5] >= 0) {
            int angle = hud.roleSprite.angle;
            // Angle 0 aims straight up: x adds sin and y subtracts cos, so 90 degrees puts the
            // shot getMuzzleOffset(0) px to the right.
            int fireX = (int) (hud.roleSprite.posX + GameState.getMuzzleOffset(0) * Math.sin(GraphicsUtil.degToRad(angle)));
            int fireY = (int) (hud.roleSprite.posY - GameState.getMuzzleOffset(1) * Math.cos(GraphicsUtil.degToRad(angle)));
            // For example, a score of 30 and a cost of 10 fire the shot and leave 20, with a -10$
            // arc particle rising from the panel.
            if (tickCounter >= GameState.getFireInterval()) {
               activity.playSound(GameState.currentWeapon);
               fireShot(fireX, fireY);
               if (GameState.weaponData[GameState.currentWeapon][5] != 0) {
                  GameState.score -= GameState.weaponData[GameState.currentWeapon][5];
                  addParticle(310, 376, "-" + GameState.weaponData[GameState.currentWeapon][5] + "$", 1);
               }
               tickCounter = 0;
            }
         } else if (autoFire && GameState.score - GameState.weaponData[GameState.currentWeapon][5] <= 0 && tickCounter >= GameState.getFireInterval()) {
            if (GameState.weaponData[GameState.currentWeapon][5] != 0) {
               activity.playSound(21);
            }
            tickCounter = 0;
         }
         updateProjectiles();
         RoleSelector roles = hud;
         if (roles.roleSprite != null) {
            roles.roleSprite.update();
         }
         if (roles.previewSprite != null) {
            roles.previewSprite.update();
         }
         updateEffects();
         updateParticles();
         // Units are handled in list order. A shot tests its hits before it moves this tick.
         for (int idx = 0; idx < units.size(); idx++) {
            Unit unit = (Unit) units.elementAt(idx);
            if (unit.drawable) {
               if (unit.type == -2) {
                  hitTargets(unit, idx);
               }
               // Frozen units skip update, except monsters and bosses already at zero hp, so their
               // death still plays.
               if (!unit.frozen) {
                  unit.update();
               } else if ((isMonster(unit) || isBoss(unit)) && unit.hp <= 0) {
                  unit.update();
               }
               if (unit.drawable && unit.sprite != null) {
                  if (unit.type == -2) {
                     if (unit.currentId != 34 && unit.currentId != 42) {
                        // Shots other than 34 and 42 move only while they are on screen, and
                        // leaving the screen removes them.
                        if (unit.posX + unit.frameWidth / 2 > -camOffsetX && unit.posY + unit.frameHeight / 2 > -camOffsetY && unit.posX - unit.frameWidth / 2 < -camOffsetX + GameView.screenWidth
                              && unit.posY - unit.frameHeight / 2 < -camOffsetY + GameView.screenHeight) {
                           int free;
                           // Four of the shot's vertex pairs, 4/5, 6/7, 12/13 and 14/15, are
                           // tested against the tile grid. If any of them is blocked, the shot
                           // stops.
                           if (!isFree(unit.vertices[4] / tileWidth, unit.vertices[5] / tileHeight)) {
                              blocked = true;
                              free = 0;
                           } else if (!isFree(unit.vertices[6] / tileWidth, unit.vertices[7] / tileHeight)) {
                              blocked = true;
                              free = 0;
                           } else if (!isFree(unit.vertices[12] / tileWidth, unit.vertices[13] / tileHeight)) {
                              blocked = true;
                              free = 0;
                           } else if (!isFree(unit.vertices[14] / tileWidth, unit.vertices[15] / tileHeight)) {
                              blocked = true;
                              free = 0;
                           } else {
                              free = 1;
                           }
                           if (free != 0) {
                              // spread bends only the x step. A shot at angle 0 with some spread
                              // drifts sideways while still moving up at full speed.
                              unit.stepX = (float) (unit.getSpeed() * Math.sin(GraphicsUtil.degToRad(unit.angle + unit.spread)));
                              unit.stepY = (float) (unit.getSpeed() * Math.cos(GraphicsUtil.degToRad(unit.angle)));
                              unit.posX = (int) (unit.posX + unit.stepX);
                              unit.posY = (int) (unit.posY - unit.stepY);
                           } else {
                              // A blocked shot with an impact type bursts where it stands: it is
                              // removed, plays sound 23 for type 48 or 22 for type 49, and spawns
                              // the impact effect.
                              int dropType = GameState.weaponData[unit.spriteIndex][3];
                              if (dropType != 0) {
                                 unit.drawable = false;
                                 if (GameState.weaponData[unit.spriteIndex][3] == 48) {
                                    activity.playSound(23);
                                 } else if (GameState.weaponData[unit.spriteIndex][3] == 49) {
                                    activity.playSound(22);
                                 }
                                 addEffect(GameState.weaponData[unit.spriteIndex][3], dropType == 48 ? unit.posX - 28 : unit.posX - 55,
                                       dropType == 48 ? unit.posY - 35 : unit.posY - 85, 10, 0);
                              }
                           }
                        } else {
                           unit.drawable = false;
                        }
                     } else if (!unit.sprite.isPlaying()) {
                        unit.drawable = false;
                     }
                  }
                  updateUnitAi(unit);
                  // Live monsters fade their hit alpha and then take one of three paths. A stunned
                  // monster animates its stun label and counts its timer down, a frozen one waits,
                  // and the rest walk or attack.
                  if (isMonster(unit) && unit.hp > 0) {
                     if (unit.alpha > 0) {
                        unit.alpha -= 20;
                     }
                     if (!unit.stunned) {
                        if (!unit.frozen) {
                           // 计算目标格子位置
                           if (!unit.attacking) {
                              // The unit's cell is found from its centre plus half its frame,
                              // using the 14x16 tile size. When isAdjacent puts that cell next to
                              // the unit's grid target, the unit anchors there and picks its next
                              // step. Otherwise it keeps moving.
                              int cx = unit.posX + (0 - camOffsetX) + (unit.frameWidth >> 1);
                              int cy = unit.posY + (0 - camOffsetY) + (unit.frameHeight >> 1);
                              int frameW = unit.frameWidth;
                              int frameH = unit.frameHeight;
                              int gridCol = (cx + (frameW >> 1)) / tileWidth;
                              int gridRow = (cy + (frameH >> 1)) / tileHeight;
                              int moving;
                              if (GraphicsUtil.isAdjacent(0 - camOffsetX + camOffsetX * gridCol, 0 - camOffsetY + camOffsetY * gridRow, 0 - camOffsetX + unit.gridX * camOffsetX, 0 - camOffsetY + unit.gridY * camOffsetY)) {
                                 unit.setAnchor(gridCol, gridRow);
                                 moving = 0;
                              } else {
                                 moving = 1;
                              }
                              if (moving != 0) {
                                 unit.move();
                              } else {
                                 // 到达目标格子，根据tileValue进行方向转换或触发特殊行为
                                 unit.state = tileValue(unit.anchorX, unit.anchorY) - 1;
                                 // On a tapped special tile, the state comes from tileCounts
                                 // instead. A 4, 5 or 6 gives state 0, 1 or 2, with one of the
                                 // first two digits picked at random when there are several. A 4
                                 // turns the unit right.
                                 if (hasSpecialTile(unit)) {
                                    int tileX = unit.gridX;
                                    int tileY = unit.gridY;
                                    int digitsCount = String.valueOf(tileCounts[tileX][tileY]).length();
                                    int tileValue;
                                    if (tileCounts[tileX][tileY] != 0) {
                                       if (digitsCount == 1) {
                                          tileValue = tileCounts[tileX][tileY];
                                       } else {
                                          tileValue = String.valueOf(tileCounts[tileX][tileY]).charAt(GraphicsUtil.randomRange(0, 1)) - 48;
                                       }
                                    } else {
                                       tileValue = 0;
                                    }
                                    tileValue -= 4;
                                    unit.state = tileValue;
                                    GraphicsUtil.print("碰撞上" + unit.state + "问题处处" + tileCounts[unit.gridX][unit.gridY]);
                                 }
                                 // States 0..2 index bounceDirs: 3 steps a column right, 2 a
                                 // column left and 1 a row down. A higher state plays that
                                 // animation in place and marks the unit attacking, which makes it
                                 // attack on its last frame.
                                 if (unit.state <= 2) {
                                    byte dir = bounceDirs[unit.state];
                                    if (dir == 3) {
                                       unit.gridX++;
                                    }
                                    if (dir == 2) {
                                       unit.gridX--;
                                    }
                                    if (dir == 1) {
                                       unit.gridY++;
                                    }
                                    unit.direction = bounceDirs[unit.state];
                                    unit.setFrame(unit.state, -1);
                                 } else {
                                    unit.attacked = true;
                                    unit.setFrame(unit.state, -1);
                                    unit.attacking = true;
                                 }
                              }
                           } else if (unit.sprite.getFrame() == unit.sprite.getFrameCount() - 1) {
                              // An attacking monster on its last frame flashes the screen, adds a
                              // coin panel and hurts the player by half its damage.
                              hud.roleSprite.hurt = true;
                              updateCoins();
                              hud.roleSprite.state = 10;
                              if (!hud.roleSprite.alphaRising) {
                                 if (hud.roleSprite.alpha > 0) {
                                    hud.roleSprite.alpha -= 20;
                                 } else {
                                    hud.roleSprite.alphaRising = true;
                                 }
                              } else if (hud.roleSprite.alpha < 255) {
                                 hud.roleSprite.alpha += 20;
                              } else {
                                 hud.roleSprite.alphaRising = false;
                              }
                              applyDamage(unit, unit.damage / 2);
                           }
                        }
                     } else {
                        // stunFrame cycles through 0..4 to animate the label in drawUnits.
                        if (unit.stunFrame < 4) {
                           unit.stunFrame++;
                        } else {
                           unit.stunFrame = 0;
                        }
                        if (unit.stunTimer != null) {
                           unit.stunTimer.tick();
                           if (unit.stunTimer.remaining() == 0) {
                              unit.stunTimer = null;
                              unit.stunned = false;
                           }
                        }
                     }
                  }
                  if (isMonster(unit) && unit.hp <= 0) {
                     // Type 21 killed during an attack (attacked) hurts the player for 40. It shakes
                     // the screen for 10 ticks and counts as killed only from frame 6 of its death
                     // animation.
                     if (unit.type == 21) {
                        if (unit.currentId != 6) {
                           if (unit.attacked) {
                              unit.damage = 40;
                              applyDamage(unit, unit.damage);
                           }
                           shakeFrames = 10;
                           unit.setFrame(6, -1);
                           activity.playSound(27);
                        }
                        if (unit.currentId == 6 && unit.sprite.getFrame() >= 6) {
                           onUnitKilled(unit);
                        }
                     } else if (unit.type != 21) {
                        // Other monster types count as killed on the tick their hp falls to 0 or
                        // below.
                        onUnitKilled(unit);
                     }
                  }
               }
            }
            // Removing a unit steps the index back, so the unit that moves into this slot is not
            // skipped.
            if (!unit.drawable) {
               removeAt(units, idx);
               idx--;
            }
         }
         updateBullets();
         // The hurt flash lasts while state counts down from 10.
         if (hud.roleSprite.hurt) {
            if (hud.roleSprite.state > 0) {
               hud.roleSprite.state--;
            } else {
               hud.roleSprite.hurt = false;
            }
         }
         // For shakeFrames ticks, the screen shake offsets drawing by a random -10..10 px.
         if (shakeFrames > 0) {
            shakeFrames--;
            shakeY = GraphicsUtil.randomRange(-10, 10);
         } else {
            shakeY = 0;
         }
         // The level end checks run last, after all of this tick's damage has been applied.
         checkWaveClearTrigger();
         if (GameState.health <= 0) {
            GameState.health = 0;
            activity.changeSubScreen(12);
         }
      }
   }

   /**
    * Aims again at the stored aimAngle and turns auto-fire on.
    */
   public final void startAiming() {
      setAiming(true, aimAngle);
   }

   /**
    * Drops the references to sprites, bitmaps and lists. update and draw both read hud and units,
    * so neither may run after this.
    */
   public final void release() {
      hud = null;
      sprites = null;
      hudSprites = null;
      mapBackground = null;
      menuFrame = null;
      uiSprites = null;
      fbBitmaps = null;
      units = null;
      effects = null;
      hudButtons = null;
      particles = null;
   }
}
