/*
 * Draws the upgrade menu on a Canvas and turns swipes into scroll steps. It has two modes, chosen
 * by inStoreMode. One is a scrolling weapon list with stat bars, equip slots and an optional
 * candidate strip. The other is an 11-cell skill grid with a detail panel and an upgrade overlay.
 * Most data is read from GameState arrays (weapons, equipSlots, upgrades, weaponIcons), while this
 * object holds the scroll offsets, selections and effect values that draw reads each frame. The
 * constructor reads view.tutorialDone and view.menuStage once, so they must already be set when
 * the screen is built.
 */
package com.gs.zidan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

public final class UpgradeScreen {

	/**
	 * Each index holds one fixed asset set up by the constructor; index 12 is a darkened copy of
	 * index 7, used for locked weapon icons.
	 */
	Bitmap[] bitmaps;
	GameView view;


	/**
	 * Horizontal pixel shift of the candidate strip; onScroll changes it in steps of 30 and
	 * nothing in this class clamps it.
	 */
	public int candidateOffset;
	/**
	 * Vertical pixel shift of the weapon rows; 0 puts the first row at y 88, and onScroll moves it
	 * in steps of 27.
	 */
	public int listOffset;
	/**
	 * Minimum distance in pixels between the two touch points of a scroll before a step is taken.
	 */
	private int swipeThreshold = 20;
	/**
	 * Minimum absolute velocity, on the scroll axis, that a step also requires.
	 */
	private int flingThreshold = 5;
	
	
	/**
	 * Set true by onScroll whenever it applies a step; this class never sets it back to false.
	 */
	public boolean dragging;
	
	/**
	 * Indexes GameState.weapons, weaponIcons, weaponStats, weaponData and spriteRects, so it must
	 * stay below 16, the length of spriteRects.
	 */
	public int selectedIndex = 0;
	/**
	 * When true, drawUpgradeList adds the candidate strip and onScroll scrolls that strip sideways
	 * instead of the list.
	 */
	public boolean choosingSlot;
	/**
	 * Weapon indices for the strip; entry 0 is drawn as a fixed label sprite, so its value is not
	 * used for drawing.
	 */
	public int[] candidates;
	

	int replaceSlot = 1;
	/**
	 * Selected skill, used to index GameState.upgrades and every layoutRects table, so it must be
	 * in 0..10.
	 */
	public int selectedUpgrade = 0;
	/**
	 * Offsets of the five equip-slot cells from the panel drawn at 132,402.
	 */
	int[][] slotPositions = {{75,9},{161,8},{239,8},{317,8},{395,8}};
	
	public boolean inStoreMode;
	public int slot;
	
	public int effectPhase;
	/**
	 * Angle passed to drawRotated for the selection ring around the chosen skill cell.
	 */
	public int rotation;
	/**
	 * For each of the 11 skills, row 0 is the text placed before the value and row 1 the text
	 * after it; drawUpgradeDetail joins prefix, skillValues entry and suffix.
	 */
	String[][] upgradeUnits = {
			{"LV","增加","减少","增加","","","","提高","增加","",""},
			{"","秒","秒","","%","点","%","点","","%","%"}
	};
	/**
	 * Four tables of 11 entries, one per skill. Tables 0 and 1 hold a source rectangle (x, y, w,
	 * h) plus a destination x, y for the skill icon; drawUpgradeDetail uses 0 when the skill is
	 * unlocked and 1 when it is locked. Table 2 is each cell's origin for the level badge and
	 * selection ring. Table 3 is the skill-name sprite and its position.
	 */
	public int[][][] layoutRects = {
		{
			{ 185, 378, 44, 43, 44, 175 }, { 229, 378, 44, 43, 44, 240 }, { 273, 378, 44, 43, 44, 305 }, { 758, 441, 44, 43, 240, 175 },
			{ 313, 433, 44, 43, 240, 240 }, { 570, 430, 44, 43, 240, 305 }, { 225, 433, 44, 43, 533, 175 },
			{ 135, 433, 44, 43, 635, 240 }, { 401, 433, 44, 43, 635, 305 }, { 654, 277, 44, 43, 436, 240 }, { 654, 321, 44, 43, 436, 305 },
		}
		,
		{
				{ 0, 432, 44, 43, 44, 175 }, { 44, 432, 44, 43, 44, 240 }, { 317, 378, 44, 43, 44, 305 }, { 714, 441, 44, 43, 240, 175 },
				{ 269, 433, 44, 43, 240, 240 }, { 526, 430, 44, 43, 240, 305 }, { 180, 433, 44, 43, 533, 175 },
				{ 90, 433, 44, 43, 635, 240 }, { 357, 433, 44, 43, 635, 305 }, { 609, 277, 44, 43, 436, 240 }, { 609, 321, 44, 43, 436, 305 },
		}
		,
		{
			{ 39, 171 }, { 39, 236 }, { 39, 301 }, { 235, 171 },
			{ 235, 236 }, { 235, 301 }, { 528, 171 }, { 630, 236 }, { 630, 301 },
			{ 431, 236}, { 431, 301}

		},
		{
				{ 122, 476, 78, 18, 109, 201 }, { 267, 476, 68, 18, 114, 266 }, { 698, 345, 50, 17, 126, 332 }, { 526, 473, 34, 18, 330, 201 },
				{ 402, 476, 33, 18, 331, 266 }, { 698, 276, 32, 17, 332, 332 }, { 200, 476, 67, 18, 604, 201 },
				{ 698, 327, 67, 18, 712, 267 }, { 698, 310, 51, 17, 721, 332 }, { 89, 476, 33, 18, 527, 265 }, { 335, 476, 67, 18, 512, 330 },
		}
	};
	/**
	 * 40-pixel anti-aliased paint for the tutorial hint; the centering in draw assumes 40 pixels
	 * per character.
	 */
	Paint textPaint;
	/**
	 * One paint per action button in drawUpgradeList; only the alpha is set, to 50 (dim) or 255.
	 */
	Paint[] buttonPaints;
	/**
	 * Row 0 is shown for unlocked skills and row 1 for locked ones, indexed by skill.
	 */
	public String[][] upgradeDescriptions = {
			{"\u63d0\u9ad8\u8f70\u70b8\u6548\u679c\u7684\u6301\u7eed\u65f6\u95f4\u548c\u4f24\u5bb3\u3002",
			"\u63d0\u9ad8\u51b0\u51bb\u6548\u679c\u7684\u6301\u7eed\u65f6\u95f4\u3002",
			"\u964d\u4f4e\u8d85\u7ea7\u6b66\u5668\u7684\u51b7\u5374\u65f6\u95f4\u3002",
			"\u63d0\u9ad8\u751f\u547d\u503c\u4e0a\u9650\u3002",
			"\u63d0\u9ad8\u95ea\u907f\u51e0\u7387\u3002",
			"\u63d0\u9ad8\u58c1\u5792\u7684\u53cd\u5c04\u4f24\u5bb3\u3002",
			"\u63d0\u9ad8\u66b4\u51fb\u51e0\u7387\u3002",
			"\u63d0\u9ad8\u653b\u51fb\u901f\u5ea6\u3002",
			"\u63d0\u9ad8\u6b66\u5668\u9020\u6210\u7684\u4f24\u5bb3\u3002",
			"\u63d0\u9ad8\u51fb\u6655\u51e0\u7387\u3002",
			"\u63d0\u9ad8\u5bf9\u50f5\u5c38\u9020\u6210\u51fb\u7a7f\u6548\u679c\u7684\u51e0\u7387\u3002"},
			{"\u5730\u72f1\u4e4b\u706b\u5c06\u4f1a\u711a\u70e7\u4e00\u5207\u7f6a\u6076\u3002",
			"\u5e7d\u51a5\u5bd2\u51b0\u662f\u4ed6\u6700\u5f97\u529b\u7684\u6b66\u5668\u3002",
			"\u7ec8\u7ed3\u4e07\u7269\u7684\u751f\u547d\uff0c\u5c31\u5728\u4e00\u5ff5\u4e4b\u95f4\u3002",
			"\u575a\u56fa\u7684\u58c1\u5792\u662f\u4f60\u6700\u597d\u7684\u9632\u62a4\u3002",
			"\u7075\u654f\u7684\u8eab\u624b\u53ef\u4ee5\u5316\u9669\u4e3a\u5937\u3002",
			"\u9002\u65f6\u5730\u53cd\u51fb\u80fd\u591f\u6709\u6548\u7684\u6253\u51fb\u50f5\u5c38\u3002",
			"\u8d85\u9ad8\u7684\u81f4\u547d\u53ef\u4ee5\u4ee4\u6740\u50f5\u5c38\u654c\u8f7b\u677e\u6109\u5feb\u3002",
			"\u5f3a\u5316\u653b\u901f\u80fd\u591f\u63d0\u9ad8\u6740\u50f5\u5c38\u7684\u6548\u7387\u3002",
			"\u5bf9\u50f5\u5c38\u800c\u8a00\uff0c\u8fd9\u662f\u6700\u5b9e\u5728\u7684\u5f3a\u5316\u3002",
			"\u7ad9\u7acb\u4e0d\u52a8\u7684\u50f5\u5c38\u624d\u662f\u597d\u50f5\u5c38\u3002",
			"\u78be\u788e\u50f5\u5c38\u7684\u62a4\u7532\uff0c\u8ba9\u4ed6\u4eec\u53d8\u5f97\u4e0d\u582a\u4e00\u51fb\u3002"}
	};
	/**
	 * Row 0 is the gold price and row 1 the price in the currency drawn with bitmaps[9], both
	 * indexed by current level minus 1. A skill at level 3 reads index 2, giving 1630 and 7. Row 0
	 * has 30 entries and row 1 has 31, so the level shown with a price must be 1..30.
	 */
	public int[][] upgradeCosts = {{400,810,1630,5000,11830,18660,25490,32320,39150,45980,52810,74270,95730,117190,138650,160110,181570,203030,224490,245950,267410,288870,310330,353250,374710,396170,417630,439090,460550,482010} , 
			{1,4,7,11,15,19,24,29,34,40,
		46,52,58,64,70,76,82,88,94,100
		,112,121,131,142,153,165,175,186,197,208,219}};
	/**
	 * Makes draw add the upgrade overlay, but only in store mode; onUpgraded sets it.
	 */
	public boolean showingEffect;
	/**
	 * Overlay alpha; draw caps it at 255 before use.
	 */
	public int effectAlpha;
	/**
	 * Slides the two overlay halves toward each other: the left half sits at x = effectOffset -
	 * 148 and the right half at 759 - effectOffset, so an offset of 300 places them at 152 and
	 * 459.
	 */
	public int effectOffset;
	public int[][] spriteRects;
	
	/**
	 * Loads every bitmap, picks the starting mode from menuStage and sets the button alphas. The
	 * alphas come from weaponStats columns 11..13 of weapon 0 (selectedIndex is 0 here) and are
	 * not changed anywhere else in this class.
	 */
	public UpgradeScreen(GameView host) {
		// Source rectangle (x, y, w, h) of each weapon's large picture, centered by
		// drawUpgradeList in a 194 by 274 box.
		spriteRects = new int[][]{
			{359,0,135,188},
			{0,569,122,151},
			{0,189,124,190},
			{279,192,162,189},
			{261,382,157,186},
			{461,546,107,134},
			{328,533,133,187},
			{0,382,134,187},
			{201,0,158,192},
			{0,0,201,188},
			{494,0,134,182},
			{124,192,155,190},
			{133,570,178,150},
			{460,371,168,174},
			{441,188,157,183},
			{134,382,127,182}
		};
		this.view = host;
		bitmaps = new Bitmap[20];
		this.bitmaps[0] = GraphicsUtil.loadBitmap("menu/ui12.png");
		this.bitmaps[1] = GraphicsUtil.loadBitmap("menu/uu.png");
		this.bitmaps[2] = GraphicsUtil.loadBitmap("menu/ui24.png");
		this.bitmaps[3] = GraphicsUtil.loadBitmap("menu/ui10.png");
		this.bitmaps[4] = GraphicsUtil.loadBitmap("menu/ui19.png");
		this.bitmaps[5] = GraphicsUtil.loadBitmap("menu/ui20.png");
		this.bitmaps[6] = GraphicsUtil.loadBitmap("menu/ui21.png");
		this.bitmaps[7] = GraphicsUtil.loadBitmap("menu/ui22.png");
		this.bitmaps[8] = GraphicsUtil.loadBitmap("menu/ui23.png");
		this.bitmaps[9] = GraphicsUtil.loadBitmap("UI/ui4.png");
		this.bitmaps[10] = GraphicsUtil.loadBitmap("UI/ui7.png");
		this.bitmaps[11] = GraphicsUtil.loadBitmap("UI/ui5.png");
		// Must come after bitmaps[7] is loaded, because it is derived from that image.
		this.bitmaps[12] = GraphicsUtil.darken(bitmaps[7]);
		this.bitmaps[13] = GraphicsUtil.loadBitmap("UI/ui6.png");
		this.bitmaps[14] = GraphicsUtil.loadBitmap("menu/ui25.png");
		this.bitmaps[15] = GraphicsUtil.loadBitmap("menu/ui26.png");
		// bitmaps[16] is only loaded while the tutorial runs; draw tiles it only at menuStage 4
		// and 5, which are tutorial steps.
		if(!this.view.tutorialDone){
			this.bitmaps[16]=GraphicsUtil.loadBitmap("pauseshadow.png");	
		}
		this.bitmaps[17] = GraphicsUtil.loadBitmap("menu/222.png");
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(40);
		// Any other menuStage leaves inStoreMode false.
		if(host.menuStage == 4){
			inStoreMode = false;		
		}
		else if(host.menuStage == 5){
			inStoreMode = true;
		}
		buttonPaints = new Paint[3];
		for(int i=0;i<buttonPaints.length;i++){
			buttonPaints[i] = new Paint();
		}
		// A zero in the column dims the button; any other value shows it fully opaque.
		if(GameState.weaponStats[selectedIndex][11]==0){
			buttonPaints[0].setAlpha(50);
		}
		else{
			buttonPaints[0].setAlpha(255);
		}
		if(GameState.weaponStats[selectedIndex][12]==0){
			buttonPaints[1].setAlpha(50);
		}
		else{
			buttonPaints[1].setAlpha(255);
		}
		if(GameState.weaponStats[selectedIndex][13]==0){
			buttonPaints[2].setAlpha(50);
		}
		else{
			buttonPaints[2].setAlpha(255);
		}
	}
	
	/**
	 * Fills a 143-pixel bar by clipping to value * 143 / max in integer math, so value 100 of max
	 * 200 shows 71 pixels and value 0 shows nothing.
	 */
	private void drawProgressBar(Canvas canvas, int y, int value, int max) {
        canvas.save();
        canvas.clipRect(678, y, value * 143 / max + 678, y + 14);
        GraphicsUtil.drawSpriteDefault(canvas, bitmaps[6], 297, 367, 143, 14, 0, 678, y);
        canvas.restore();
    }
	/**
	 * Rebuilds the equipped flag (column 0) from equipSlots. It first clears the flag on every
	 * weapon whose columns 5 and 1 are both 1, then sets it on each weapon still in a slot. Doing
	 * this in the other order would wipe the flags just set; a slot value of -1 means empty and is
	 * skipped.
	 */
	public static void refreshSlots() {
        int i = 0;
        while (i < GameState.weapons.length) {
            if (GameState.weapons[i][5] == 1 && GameState.weapons[i][1] == 1) {
                GameState.weapons[i][0] = 0;
            }
            i++;
        }
        int c = 0;
        while (c < GameState.equipSlots.length) {
            if (GameState.equipSlots[c] != -1) {
                GameState.weapons[GameState.equipSlots[c]][0] = 1;
            }
            c++;
        }
    }

    /**
     * Draws the list mode: the panel, a scroll thumb, the clipped weapon rows, three stat bars,
     * the buttons, the selected weapon's picture, the equip slots and, when choosingSlot is set,
     * the candidate strip.
     */
    private void drawUpgradeList(Canvas canvas) {
    	GraphicsUtil.drawSpriteDefault(canvas, this.bitmaps[6], 0, 0, 520, 326, 0, 330, 84);
    	 GraphicsUtil.drawSpriteDefault(canvas, this.bitmaps[3], 0, 165, 24, 326, 0, 304, 79);
        // A positive offset counts as 0 for the thumb, so the thumb stops at the top.
        int dy = this.listOffset > 0 ? 0 : this.listOffset;
        // Only the thumb position is clamped to 0..-1404; listOffset itself is never clamped. At dy =
        // -702 the thumb sits at 702*257/1404 + 79 = 207.
        dy = dy < -1404 ? -1404 : dy;
        GraphicsUtil.drawSpriteDefault(canvas, this.bitmaps[3], 198, 387, 25, 68, 0, 304, (dy * 257 / -1404) + 79);
        GraphicsUtil.drawSpriteDefault(canvas, this.bitmaps[3], 0, 87, 503, 78, 0, 132, 402);
        canvas.save();
        canvas.clipRect(4, 88, 300, 403);
        int i = 0;
        while (i < GameState.weaponIcons.length) {
            // Rows are 108 pixels apart, shifted by listOffset; the clip above hides rows outside
            // 88..403.
            dy = (i * 108) + 88 + this.listOffset;
            // Column 5 of GameState.weapons is 0 for a locked weapon; such a row shows the
            // darkened icon and a range from columns 3 and 4 shown 1-based, so 2 and 4 read "3-5".
            int unlocked = GameState.weapons[i][5];
            if (selectedIndex == i) {
            	 GraphicsUtil.drawSpriteDefault(canvas, bitmaps[6], 0, 365, 296, 99, 0, 4, dy);
            }
            GraphicsUtil.drawSpriteDefault(canvas, bitmaps[5], 0, i*19, 46, 19, 0, 16, dy + 5);
            if (unlocked == 0) {
            		GraphicsUtil.drawSpriteDefault(canvas, bitmaps[3], 24, 165, 284, 62, 0, 10, dy + 32);
                    // Centers the icon in a 61 by 62 cell at (10, dy+32); an icon 41 pixels wide
                    // is drawn at x 20.
                    GraphicsUtil.drawSpriteDefault(canvas, this.bitmaps[12], (float) GameState.weaponIcons[i][0], (float) GameState.weaponIcons[i][1],GameState.weaponIcons[i][2], GameState.weaponIcons[i][3], 0, 10 + ((61 - GameState.weaponIcons[i][2]) / 2), (dy + 32) + ((62 - GameState.weaponIcons[i][3]) / 2));
                    GraphicsUtil.drawNumberWide(canvas, this.bitmaps[13], (GameState.weapons[i][3] + 1) + "-" + (GameState.weapons[i][4] + 1), 214, dy + 75, GameView.textPaint);
            } else {
            		GraphicsUtil.drawSpriteDefault(canvas, bitmaps[7], GameState.weaponIcons[i][0], GameState.weaponIcons[i][1], GameState.weaponIcons[i][2], GameState.weaponIcons[i][3],0,  10 + ((61 - GameState.weaponIcons[i][2]) / 2), (dy + 32) + ((62 - GameState.weaponIcons[i][3]) / 2));
            	// Column 1 equal to 1 shows one of two badges picked by the equipped flag; 0 shows
            	// the price from column 2, right-aligned at 253 with 17 pixels per digit, so 350
            	// starts at 202.
            	if(GameState.weapons[i][1]==1){
            		if(GameState.weapons[i][0]==0){
                       GraphicsUtil.drawSpriteDefault(canvas, bitmaps[3], 198, 340, 136, 47, 0, 151, dy + 8);
                    }
                    else{
                       GraphicsUtil.drawSpriteDefault(canvas, bitmaps[3], 198, 246, 136, 47, 0, 151, dy + 8);
                    }
            	}else if(GameState.weapons[i][1]==0){
            		GraphicsUtil.drawSpriteDefault(canvas, bitmaps[4], 765, 346, 31, 32, 0,  253,  dy + 61);
            		GraphicsUtil.drawNumberTight(canvas, this.bitmaps[11], "" + GameState.weapons[i][2], 253 -(String.valueOf(GameState.weapons[i][2])).length()*17, dy + 70, GameView.textPaint);
                    GraphicsUtil.drawSpriteDefault(canvas, bitmaps[3], 198, 293, 136, 47, 0, 151, dy+8);
            	}
            }
            i++;
        }
        canvas.restore();
        // Damage is scaled against 200, weaponStats column 6 against 15 and weaponData column 5
        // against 20.
        drawProgressBar(canvas, 129, GameState.getWeaponDamage(selectedIndex), 200);
        drawProgressBar(canvas, 180, GameState.weaponStats[selectedIndex][6], 15);
        drawProgressBar(canvas, 233, GameState.weaponData[selectedIndex][5], 20);
        GraphicsUtil.drawSprite(canvas, bitmaps[4], 225, 433, 44,43,648,293,buttonPaints[0]);
  	    GraphicsUtil.drawSprite(canvas, bitmaps[4], 654, 277, 44,43,710,293,buttonPaints[1]); 
  	   GraphicsUtil.drawSprite(canvas, bitmaps[4], 654, 321, 44,43,772,293,buttonPaints[2]);	
        // Centers the picture in the 194 by 274 box at 338,90; a width of 135 gives x = 29 + 338 =
        // 367.
        GraphicsUtil.drawSpriteDefault(canvas, bitmaps[8], (float) spriteRects[selectedIndex][0], (float) spriteRects[selectedIndex][1], spriteRects[selectedIndex][2], spriteRects[selectedIndex][3], 0,
                (float) (((194 -  spriteRects[selectedIndex][2]) / 2) + 338), (float) (((274 -  spriteRects[selectedIndex][3]) / 2) + 90));
        i = 0;
        while (i < GameState.equipSlots.length) {
            if (GameState.equipSlots[i] != -1) {
                dy = GameState.equipSlots[i];
                // Slot i is offset from the panel drawn at 132,402, so equippedSlots must not be
                // longer than slotPositions (5).
                GraphicsUtil.drawSpriteDefault(canvas, this.bitmaps[7], (float) GameState.weaponIcons[dy][0], (float) GameState.weaponIcons[dy][1], GameState.weaponIcons[dy][2], GameState.weaponIcons[dy][3], 0, (float) ((this.slotPositions[i][0] + 132) + ((63 - GameState.weaponIcons[dy][2]) / 2)), (float) (this.slotPositions[i][1] + 402 + ((62 - GameState.weaponIcons[dy][3]) / 2)));
            }
            i++;
        }
        // Drawn last so the strip lies over the slots and buttons.
        if (this.choosingSlot) {
            drawSelectedItems(canvas);
        }
    }
    /**
     * Upgrade columns read here: 0 is the unlocked flag, 1 the level, 2 the index of the
     * prerequisite skill, 3 the level it needs. A locked skill unlocks only if, at the time of the
     * call, the prerequisite's level equals column 3.
     */
    public static void refreshUpgrades() {
        int j = 0;
        while (j < GameState.upgrades.length) {
            // unlock a skill once its prerequisite skill reaches the required level
            if (!(GameState.upgrades[j][0] != 0 || (GameState.upgrades[j][3] != GameState.upgrades[GameState.upgrades[j][2]][1]))) {
                GameState.upgrades[j][0] = 1;
            }
            j++;
        }
    }
	
	 /**
	  * Draws the candidate strip panel, then the tiles clipped to x 190..640 and y 322..390, so
	  * tiles pushed out by candidateOffset are hidden.
	  */
	 private void drawSelectedItems(Canvas canvas) {
	        int  dx;
	        GraphicsUtil.drawSpriteDefault(canvas, bitmaps[3], 0, 0, 503, 87, 0, 153, 313);
	        canvas.save();
	        canvas.clipRect(190, 322, 640, 390);
	        if (candidates != null) {
	            int i = 0;
	            while (i < candidates.length) {
	                // Tiles are 69 wide, spaced 90 apart and shifted by candidateOffset.
	                dx = (i * 90) + 190 + candidateOffset;
	                int weapon = candidates[i];
	                 GraphicsUtil.drawSpriteDefault(canvas, this.bitmaps[3], 223, 387, 69, 68, 0, dx, 322);
	                // For real candidates, a highlight is drawn under the icon for each equip slot
	                // holding that weapon, so the icon stays on top of the highlight.
	                if (i != 0) {
	                    int k = 0;
	                    while (k < GameState.equipSlots.length) {
	                        if (GameState.equipSlots[k] == weapon) {
	                            GraphicsUtil.drawSpriteDefault(canvas, this.bitmaps[6], 462, 326, 58, 58, 0, dx + 6, 327);
	                        }
	                        k++;
	                    }
	                    GraphicsUtil.drawSpriteDefault(canvas, this.bitmaps[7], (float) GameState.weaponIcons[weapon][0], (float) GameState.weaponIcons[weapon][1], GameState.weaponIcons[weapon][2], GameState.weaponIcons[weapon][3], 0, (float) (((69 - GameState.weaponIcons[weapon][2]) / 2) + dx), (float) ((((68 - GameState.weaponIcons[weapon][3]) / 2) + 322)));
	                } else {
	                	GraphicsUtil.drawSpriteDefault(canvas, bitmaps[5], 0, 304, 46, 19, 0, dx+12, 347);
	                }
	                i++;
	            }
	        }
	        canvas.restore();
	    }
	
	/**
	 * Draws skill mode: the background, each skill's icon, badge and name, the rotating ring on
	 * selectedUpgrade, and a detail panel whose content depends on whether that skill is locked.
	 */
	private void drawUpgradeDetail(Canvas canvas) {
		GraphicsUtil.drawSpriteDefault(canvas, bitmaps[4], 0, 0, 804, 276, 0, 25, 84);
      GraphicsUtil.drawSpriteDefault(canvas, bitmaps[4], 0, 276, 609, 102, 0, 25, 367);
	//背景结束
      for(int j=0; j<GameState.upgrades.length; j++){
    	  int skillId = 1;
    	  // Here skillId picks layoutRects table 1 or 0 for the icon; it is not a skill index.
    	  if(GameState.upgrades[j][0] == 0){
    		  skillId = 1;
    	  }else{
    		  skillId = 0;
    		  // At level view.shopCounterA the level badge is replaced by a 185 by 54 frame.
    		  if(GameState.upgrades[j][1] != view.shopCounterA){
    			  GraphicsUtil.drawSpriteDefault(canvas, bitmaps[4], 592, 386, 32, 33, 0, layoutRects[2][j][0] + 58, layoutRects[2][j][1] + 2);
                  GraphicsUtil.drawNumberTight(canvas, this.bitmaps[10], "" + GameState.upgrades[j][1], layoutRects[2][j][0] + 58 + 28, layoutRects[2][j][1] + 2 + 3, GameView.textPaint);
    		  }else{
    			  GraphicsUtil.drawSpriteDefault(canvas, bitmaps[4], 0, 378, 185, 54, 0, layoutRects[2][j][0], layoutRects[2][j][1]);
    		  }         
    	  }
  		GraphicsUtil.drawSpriteDefault(canvas, bitmaps[4], layoutRects[skillId][j][0], layoutRects[skillId][j][1], layoutRects[skillId][j][2], layoutRects[skillId][j][3],0,layoutRects[skillId][j][4], layoutRects[skillId][j][5]);
  		// Name sprite for skill j, from layoutRects table 3.
  		GraphicsUtil.drawSpriteDefault(canvas, bitmaps[4], layoutRects[3][j][0], layoutRects[3][j][1], layoutRects[3][j][2], layoutRects[3][j][3],0,layoutRects[3][j][4], layoutRects[3][j][5]);
      }
      int cellX = layoutRects[2][selectedUpgrade][0];
      int cellY = layoutRects[2][selectedUpgrade][1];
      // Ring and highlight are placed at the selected cell's origin from table 2.
      GraphicsUtil.drawRotated(canvas, bitmaps[14], cellX, cellY, rotation);
      GraphicsUtil.drawSpriteDefault(canvas, bitmaps[4], 375, 379, 142, 54, 0, cellX+43, cellY);
      int i = selectedUpgrade;  
  	GraphicsUtil.drawSpriteDefault(canvas, bitmaps[4], layoutRects[3][i][0], layoutRects[3][i][1], layoutRects[3][i][2], layoutRects[3][i][3], 0, 50, 380);
  	// Locked branch: shows the locked description, then the prerequisite skill's name
  	// right-aligned to end 15 pixels left of 553, and the level it needs at 570,416. A name 50
  	// pixels wide starts at x 488.
  	if(GameState.upgrades[i][0] == 0){
  		GraphicsUtil.drawOutlinedText(canvas, upgradeDescriptions[1][i], 50, 404, 0x00ffffff);
  		GraphicsUtil.drawSpriteDefault(canvas, bitmaps[4], 524, 382+3, 44-6,17, 0, 468, 379+1);
  		int skillId = GameState.upgrades[i][2];

  	   
  		GraphicsUtil.drawSpriteDefault(canvas, bitmaps[4], layoutRects[3][skillId][0], layoutRects[3][skillId][1], layoutRects[3][skillId][2], layoutRects[3][skillId][3],0,553-layoutRects[3][skillId][2]-5-10,421);
  		GraphicsUtil.drawSpriteDefault(canvas, bitmaps[4], 592,386,32,33,0,543 , 410 + 2);
  	     GraphicsUtil.drawNumberTight(canvas, this.bitmaps[10], GameState.upgrades[i][3]+"", 570, 416, GameView.textPaint);
  	}else{
  		GraphicsUtil.drawOutlinedText(canvas, upgradeDescriptions[0][i], 50, 404, 0x00ffff00);
  		GraphicsUtil.drawSpriteDefault(canvas, bitmaps[4], 524, 385+18, 38,18,0,50,440);
  		// Current value is skillValues[i][level]; the next value at level + 1 is shown only while
  		// the level differs from view.shopCounterA.
  		GraphicsUtil.drawOutlinedText(canvas, upgradeUnits[0][i]+GameState.skillValues[i][GameState.upgrades[i][1]+0]+upgradeUnits[1][i], 90,440,0x00ffffff);
  		if(GameState.upgrades[i][1] != view.shopCounterA){
  			GraphicsUtil.drawSpriteDefault(canvas, bitmaps[4], 698, 293, 71, 17,0,196,440);
  			GraphicsUtil.drawOutlinedText(canvas, 	upgradeUnits[0][i]+GameState.skillValues[i][GameState.upgrades[i][1]+1+0]+upgradeUnits[1][i], 268,440,0x00ffffff);

  		}
  		if(GameState.upgrades[i][1] != view.shopCounterA){
  			   GraphicsUtil.drawSpriteDefault(canvas, bitmaps[4], 641,400+4,120,37, 0, 508-4, 371+4);
  			 GraphicsUtil.drawSpriteDefault(canvas, bitmaps[4], 642,360+4,123,40, 0, 506-4, 421+4);
  			GraphicsUtil.drawSpriteDefault(canvas, bitmaps[4], 765, 346, 31, 32, 0, 468, 379);
  			GraphicsUtil.drawSpriteDefault(canvas, bitmaps[4], 766, 379, 25, 29, 0, 472, 432);
  			// Prices are right-aligned at 468 using 17 pixels per digit for gold and 16 for the
  			// other currency; at level 3, 1630 starts at 400 and 7 starts at 452.
  			GraphicsUtil.drawNumberTight(canvas, this.bitmaps[11], "" + upgradeCosts[0][GameState.upgrades[i][1]-1], 468 - ((""+upgradeCosts[0][GameState.upgrades[i][1]-1]).length()) * 17, 386, GameView.textPaint);
  			//星星价格
  			GraphicsUtil.drawNumberTight(canvas, this.bitmaps[9], "" + upgradeCosts[1][GameState.upgrades[i][1]-1], 468 - ((""+upgradeCosts[1][GameState.upgrades[i][1]-1]).length()) * 16, 436, GameView.textPaint);
  		}
  	}
	}

	/**
	 * Layers each frame: background, currency header, the body for the current mode, the image at
	 * 784,2, then the two tab sprites at x 84 and 258, whose source rectangles depend on
	 * inStoreMode.
	 */
	public final void draw(Canvas canvas) {
		GraphicsUtil.drawImage(canvas, this.bitmaps[0], 0, 0);
		GraphicsUtil.drawImage(canvas, this.bitmaps[1], 0, 0);
		GraphicsUtil.drawSpriteDefault(canvas, bitmaps[6], 0, 326, 396, 39, 0, 447, 11);
		GraphicsUtil.drawSpriteDefault(canvas, bitmaps[4], 765, 346, 31, 32, 0, 456, 15);
		GraphicsUtil.drawSpriteDefault(canvas, bitmaps[4], 766, 379, 25, 29, 0, 655, 11+5);
		GraphicsUtil.drawNumberTight(canvas, this.bitmaps[11], "" + GameState.gold, 489, 22, GameView.textPaint);
		//金星的数量
		GraphicsUtil.drawNumberTight(canvas, this.bitmaps[9], "" + GameState.diamonds, 682, 21, GameView.textPaint);
		
		if(!inStoreMode){
			drawUpgradeList(canvas);
		}else{
			drawUpgradeDetail(canvas);
			// The overlay reuses one new Paint per frame, holding only the capped alpha.
			if (showingEffect) {
				Paint paint = new Paint();
				paint.setAlpha(effectAlpha>255?255:effectAlpha);
				 GraphicsUtil.drawSprite(canvas, bitmaps[15], 0, 0, 470, 227, 100 + 92,
             		126, paint);
				 GraphicsUtil.drawSprite(canvas, bitmaps[15], 0, 236, 161, 65, effectOffset - 148,
                    212, paint);
				 GraphicsUtil.drawSprite(canvas, bitmaps[15], 216, 236, 162, 65, 759 - effectOffset,
	             			212, paint);
			}

		}
		GraphicsUtil.drawImage(canvas, bitmaps[17], 784, 2);
		// In tutorial stage 4, the tab at x 84 is drawn under a 4 by 4 grid of shadow tiles (214
		// by 120 apart, covering 856 by 480), while the tab at 258 and the hint are drawn above
		// it. The hint has 15 characters, so x = (854 - 600) / 2 + 50 = 177.
		if(view.menuStage == 4){
			GraphicsUtil.drawSpriteDefault(canvas, bitmaps[3], 308, 166, 174, 80, 0, 7+77, 0);
			GraphicsUtil.drawImage(canvas, bitmaps[2], 682, 415);
			for(int x=0;x<4;x++){
				for(int y=0;y<4;y++){
					GraphicsUtil.drawImage(canvas, bitmaps[16], x*214+0, y*120+0);
				
				}
			}
			GraphicsUtil.drawSpriteDefault(canvas, bitmaps[3], 24, inStoreMode?227:387, 174, 80, 0, 256 + 2, 0);
			String text = "挑战更多关卡，解锁强力武器。 ";
			GraphicsUtil.drawOutlinedTextPaint(canvas, text,(854-text.length()*40)/2+50, 200, 0x51F9FF, 0x51F9FF, textPaint);
		}else if(view.menuStage == 5){
			GraphicsUtil.drawSpriteDefault(canvas, bitmaps[3], 24, 227, 174, 80, 0, 256 + 2, 0);
			for(int x=0;x<4;x++){
				for(int y=0;y<4;y++){
					GraphicsUtil.drawImage(canvas, bitmaps[16], x*214+0, y*120+0);
				
				}
			}
			String text = "研发终极技能，提高自身属性。 ";
			GraphicsUtil.drawOutlinedTextPaint(canvas, text,(854-text.length()*40)/2+50, 200, 0x51F9FF, 0x51F9FF, textPaint);
			
			GraphicsUtil.drawSpriteDefault(canvas, bitmaps[3], inStoreMode?24:308, inStoreMode?307:166, 174, 80, 0, 7+77, 0);
			GraphicsUtil.drawImage(canvas, bitmaps[2], 682, 415);
		}else{
			GraphicsUtil.drawSpriteDefault(canvas, bitmaps[3], inStoreMode?24:308, inStoreMode?307:166, 174, 80, 0, 7+77, 0);
			GraphicsUtil.drawSpriteDefault(canvas, bitmaps[3], 24, inStoreMode?227:387, 174, 80, 0, 256 + 2, 0);
			GraphicsUtil.drawImage(canvas, bitmaps[2], 682, 415);
		}
		
	}
	/**
	 * Ignored during the tutorial stages and in store mode. The start point e1 picks the area: the
	 * list rectangle matches the list clip (4,88 to 300,403), and the strip rectangle matches the
	 * strip panel.
	 */
	public final void onScroll(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if(this.isMenuMode() || inStoreMode == true){
			return;
		}
		if(!this.choosingSlot){
			if(GraphicsUtil.containsPoint((int)view.touchX(e1), (int)view.touchY(e1), 4, 88, 296, 315)){
				// Each qualifying callback moves one fixed step of 27 pixels, whatever the swipe
				// length. Swiping up lowers listOffset, which moves the rows up.
				if(e1.getY() - e2.getY() > swipeThreshold && Math.abs(velocityY) > flingThreshold){
					dragging = true;
					listOffset -= 27;
				}
				else if(e2.getY() - e1.getY() > swipeThreshold && Math.abs(velocityY) > flingThreshold){
					dragging = true;
					listOffset += 27;
				}
			}
		}else{
			if(GraphicsUtil.containsPoint((int)view.touchX(e1), (int)view.touchY(e1), 153, 313, 503, 87)){
				// A leftward swipe lowers candidateOffset by 30, which moves the tiles left.
				if(e1.getX() - e2.getX() > swipeThreshold && Math.abs(velocityX) > flingThreshold){
					dragging = true;
					candidateOffset -= 30;
				}
				else if(e2.getX() - e1.getX() > swipeThreshold && Math.abs(velocityX) > flingThreshold){
					dragging = true;
					candidateOffset += 30;
				}
			}
		}
		
	}
	/**
	 * True exactly in stages 4 and 5, the only stages in which draw tiles bitmaps[16].
	 */
	public final boolean isMenuMode() {
		return view.menuStage == 4 || view.menuStage == 5;
	}
	/**
	 * Runs the upgrade achievement check, plays sound 31 and restarts the overlay from alpha 0 and
	 * offset 0; draw shows it only while inStoreMode is true.
	 */
	public final void onUpgraded() {
		GameState.checkUpgradeAchievements();
		this.view.playSound(31);
		this.showingEffect = true;
		this.effectAlpha = 0;
		this.effectPhase = 0;
		this.effectOffset = 0;
	}
}
