/*
 * Holds one animated on-screen object: a Renderer sprite with position, movement steps, health,
 * damage, kill score and drawing surfaces. One of the init methods creates and starts the
 * Renderer, then calls setType to fill the per-type fields, then places the unit; setType needs
 * sprite already set for type -1. Types 1 to 24 take health, damage and score from LevelTable
 * through initStats, using the shared GameState area, mode and reward and the host's shopCounterB
 * at that moment. Afterwards update advances the animation, move or descend shift posX/posY by
 * stepX/stepY, and render or draw paint the sprite onto a Canvas.
 */
package com.gs.zidan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import com.zaldarel.Layer;
import com.zaldarel.Renderer;

public final class Unit {
    public boolean alphaRising;
    public Renderer sprite;
    public int type;
    /**
     * Indexed by type 1 to 24 and read by initStats as the step size for that type; index 0 is
     * never written here and stays 0.
     */
    public int[] cooldownTable = new int[25];
    public int hp;
    public int maxHp;
    public Timer stunTimer;
    /**
     * Last animation id handed to the sprite; setFrame compares against it to skip restarting the
     * same animation.
     */
    public int currentId;
    public int state;
    public boolean attacking;
    public int originX;
    public int originY;
    public int width;
    public int height;
    public int posX;
    public int posY;
    /**
     * Read by move: 0 decreases posY, 1 increases posY, 2 decreases posX, 3 increases posX, and
     * any other value leaves the unit still.
     */
    public byte direction;
    public int spriteIndex;
    public int maxRange;
    /**
     * Holds the flags passed to initEffect or the range passed to initOverlay, whichever init ran
     * last.
     */
    public int extra;
    public int frameCounter;
    public float baseSpeed;
    public boolean stunned;
    public boolean frozen;
    /**
     * Starts at 255; the ten-argument init sets it to 0 for types 1 to 12 and leaves it unchanged
     * for others.
     */
    public int alpha;
    public int anchorX;
    public int anchorY;
    public int gridX;
    public int gridY;
    public int frameWidth;
    public int frameHeight;
    public float stepX;
    public float stepY;
    public int damage;
    public int frameDelay;
    public int killScore;
    public int stunFrame;
    public boolean deathHandled;
    public int spread;
    public float scaleX;
    int angle;
    Bitmap bitmap;
    Canvas bitmapCanvas;
    public int resumeState;
    public float scaleY;
    /**
     * Eight (x, y) pairs, four line segments, filled by draw for type -2 and then rotated in
     * place.
     */
    public int[] vertices;
    public boolean attacked;
    public int depthOffset;
    public int attackRoll;
    public boolean hurt;
    /**
     * Gates draw, render and update; setType sets it back to true on every call.
     */
    public boolean drawable = true;
    public boolean locked;

    public Unit() {
        alphaRising = true;
        alpha = 255;
        frameDelay = 80;
        vertices = new int[16];
        baseSpeed = 20.0F;
        locked = false;
        cooldownTable[1] = 5;
        cooldownTable[2] = 2;
        cooldownTable[3] = 3;
        cooldownTable[4] = 4;
        cooldownTable[5] = 2;
        cooldownTable[6] = 6;
        cooldownTable[7] = 3;
        cooldownTable[8] = 5;
        cooldownTable[9] = 3;
        cooldownTable[10] = 2;
        cooldownTable[11] = 4;
        cooldownTable[12] = 5;
        cooldownTable[13] = 5;
        cooldownTable[14] = 2;
        cooldownTable[15] = 3;
        cooldownTable[16] = 2;
        cooldownTable[17] = 5;
        cooldownTable[18] = 4;
        cooldownTable[19] = 6;
        cooldownTable[20] = 1;
        cooldownTable[21] = 1;
        cooldownTable[22] = 13;
        cooldownTable[23] = 13;
        cooldownTable[24] = 13;
    }

    /**
     * Stats row columns are health (0), damage (1) and base kill score (2). Modes 1 and 2 scale
     * health and score by 1.5 and 2, and reward 3 multiplies the score again by 2, 3 or 4. Example
     * in mode 1 with health 40, score 5, shopCounterB 1: health 60, score 5 * 3 / 2 = 7 after
     * truncation, 21 at reward 3. Any other mode leaves health and score unchanged.
     */
    private void initStats(int index) {
        // Damage is read before the mode branch, so it is set in every mode, including modes the
        // branches below skip.
        damage = LevelTable.levelStats[GameState.currentArea][index][1];
        if (GameState.currentMode == 0) {
            hp = maxHp = LevelTable.levelStats[GameState.currentArea][index][0];
            // shopCounterB multiplies the score in all three modes, so a value of 0 gives a score
            // of 0.
            killScore = LevelTable.levelStats[GameState.currentArea][index][2] * GraphicsUtil.host.shopCounterB
                    * (GameState.getReward() == 3 ? 2 : 1);
        } else if (GameState.currentMode == 1) {
            // Half the health is added with integer division, so a health of 41 becomes 41 + 20 =
            // 61.
            hp = maxHp = LevelTable.levelStats[GameState.currentArea][index][0] + LevelTable.levelStats[GameState.currentArea][index][0] / 2;
            killScore = LevelTable.levelStats[GameState.currentArea][index][2] * 3 / 2 * GraphicsUtil.host.shopCounterB
                    * (GameState.getReward() == 3 ? 3 : 1);
        } else if (GameState.currentMode == 2) {
            hp = maxHp = LevelTable.levelStats[GameState.currentArea][index][0] * 2;
            killScore = LevelTable.levelStats[GameState.currentArea][index][2] * 2 * GraphicsUtil.host.shopCounterB
                    * (GameState.getReward() == 3 ? 4 : 1);
        }
        // 移动步长
        int cd = cooldownTable[index];
        // The arithmetic is done in int, so cd * 14 / 14 is exactly cd; index 6 gives stepX =
        // stepY = 6.0.
        stepX = cd * 14 / 14;
        stepY = cd * 16 / 16;
    }

    /**
     * Replaces both the bitmap and its canvas with new ones sized originX by originY (not width by
     * height); draw relies on this running before it renders.
     */
    private void loadBitmap() {
        bitmap = GraphicsUtil.createBlankBitmap(originX, originY);
        bitmapCanvas = new Canvas(bitmap);
    }

    public final void descend() {
        // The compound assignment casts back to int, so the fraction is dropped: posY 10 with
        // stepY 2.5 becomes 12.
        posY += stepY;
    }

    /**
     * Only bitmap, drawable and type are reset. Fields a type does not set, such as locked, keep
     * their earlier values.
     */
    public final void setType(int type) {

        this.bitmap = null;
        this.drawable = true;
        this.type = type;
        // Types not listed, such as -3 used by initEffect and -2 used for the rectangle in draw,
        // only get the three resets above.
        switch (type) {
            // Types -5 and -4 receive identical values.
            case -5:
                this.damage = 100;
                this.frameWidth = 150;
                this.frameHeight = 80;
                this.stepY = 50;
                break;
            case -4:
                this.damage = 100;
                this.frameWidth = 150;
                this.frameHeight = 80;
                this.stepY = 50;
                break;
            case -1:
                // Uses sprite, so it must already exist; both init methods and initOverlay create
                // it before calling setType.
                this.sprite.setOrigin(GameState.previewOrigins[GameState.currentWeapon][0], GameState.previewOrigins[GameState.currentWeapon][1]);
                this.setBounds(GameState.getWeaponStat(0), GameState.getWeaponStat(1), GameState.getWeaponStat(4), GameState.getWeaponStat(5));
                break;
            case 0:
                // setBounds also rebuilds the bitmap, here at 115 by 106.
                this.setBounds(115, 106, 80, 106);
                break;
            case 1:
                // Types 1 to 21 share this pattern: stats and steps from initStats, then a 14 by
                // 16 frame box used by render.
                initStats(1);
                this.frameWidth = 14;
                this.frameHeight = 16;
                break;
            case 2:
                initStats(2);
                this.frameWidth = 14;
                this.frameHeight = 16;
                break;
            case 3:
                initStats(3);
                this.frameWidth = 14;
                this.frameHeight = 16;
                break;
            case 4:
                initStats(4);
                this.frameWidth = 14;
                this.frameHeight = 16;
                break;
            case 5:
                initStats(5);
                this.frameWidth = 14;
                this.frameHeight = 16;
                break;
            case 6:
                initStats(6);
                this.frameWidth = 14;
                this.frameHeight = 16;
                break;
            case 7:
                initStats(7);
                this.frameWidth = 14;
                this.frameHeight = 16;
                break;
            case 8:
                initStats(8);
                this.frameWidth = 14;
                this.frameHeight = 16;
                break;
            case 9:
                initStats(9);
                this.frameWidth = 14;
                this.frameHeight = 16;
                break;
            case 10:
                initStats(10);
                this.frameWidth = 14;
                this.frameHeight = 16;
                break;
            case 11:
                initStats(11);
                this.frameWidth = 14;
                this.frameHeight = 16;
                break;
            case 12:
                initStats(12);
                this.frameWidth = 14;
                this.frameHeight = 16;
                break;
            case 13:
                initStats(13);
                this.frameWidth = 14;
                this.frameHeight = 16;
                break;
            case 14:
                initStats(14);
                this.frameWidth = 14;
                this.frameHeight = 16;
                break;
            case 15:
                initStats(15);
                this.frameWidth = 14;
                this.frameHeight = 16;
                break;
            case 16:
                initStats(16);
                this.frameWidth = 14;
                this.frameHeight = 16;
                break;
            case 17:
                initStats(17);
                this.frameWidth = 14;
                this.frameHeight = 16;
                break;
            case 18:
                initStats(18);
                this.frameWidth = 14;
                this.frameHeight = 16;
                break;
            case 19:
                initStats(19);
                this.frameWidth = 14;
                this.frameHeight = 16;
                break;
            case 20:
                // locked is set here and never cleared in this class.
                this.locked = true;
                initStats(20);
                this.frameWidth = 14;
                this.frameHeight = 16;
                break;
            case 21:
                initStats(21);
                this.frameWidth = 14;
                this.frameHeight = 16;
                break;
            case 22:
                this.initStats(22);
                this.frameWidth = 14;
                this.frameHeight = 16;
                // Overrides the steps initStats just derived from cooldownTable (13 for types 22
                // to 24), making horizontal moves 14 and vertical moves 5.
                this.stepX = 14;
                this.stepY = 5;
                break;
            case 23:
                this.initStats(23);
                this.frameWidth = 14;
                this.frameHeight = 16;
                this.stepX = 14;
                this.stepY = 5;
                break;
            case 24:
                initStats(24);
                this.frameWidth = 14;
                this.frameHeight = 16;
                this.stepX = 14;
                this.stepY = 5;
                break;
            case 25:
                // Type 25 skips initStats, so health, damage, kill score and steps keep their previous
                // values.
                this.depthOffset = 20;
                this.frameWidth = 14;
                this.frameHeight = 16;
                break;
        }
    }

    public final void setFrame(int id, int loop) {
        // Requesting the animation already playing does nothing, so a repeated call never restarts
        // it; it is also a no-op while sprite is null.
        if (sprite != null && currentId != id) {
            currentId = id;
            sprite.setAnimation(id);
            sprite.setFrameDelay(frameDelay);
            // A loop value of 1 plays the animation once; any other value calls setLoopCount(-1).
            if (loop == 1) {
                sprite.playOnce();
            } else {
                sprite.setLoopCount(-1);
            }
            sprite.start();
        }
    }

    public final void setBounds(int originX, int originY, int width, int height) {
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.height = height;
        // Runs after the fields are stored, so the new bitmap uses the new originX and originY.
        loadBitmap();
    }

    public final void draw(Canvas canvas, int x, int y) {
        if (drawable) {
            // The bitmap and canvas are rebuilt on every call before the sprite is rendered into
            // them, then drawn at scale 1 with the current angle.
            loadBitmap();
            sprite.renderTo(bitmapCanvas);
            GraphicsUtil.drawTransformed(canvas, bitmap, x, y, width, height, 1.0F, 1.0F, angle);
            if (type == -2) {
                // 矩形四条边的端点，随后按同样的方式变换
                int left = x - width;
                int top = y - height;
                // The shotBoxes row gives the rectangle's offset from (x - width, y - height) in
                // columns 0 and 1, and its size in columns 2 and 3. Example: x 100, width 20,
                // column 0 = 5 and column 2 = 10 give a left edge of 85 and a right edge of 95.
                int rectWidth = GameState.shotBoxes[spriteIndex][2];
                int rectHeight = GameState.shotBoxes[spriteIndex][3];
                int[] points = vertices;
                int rectX = GameState.shotBoxes[spriteIndex][0] + left;
                int rectY = GameState.shotBoxes[spriteIndex][1] + top;
                // Pairs 0-3 hold the left edge, 4-7 the top edge, 8-11 the right edge and 12-15
                // the bottom edge, each as start and end points.
                points[0] = rectX;
                points[1] = rectY;
                int leftX = rectX;
                points[2] = leftX;
                int bottomY = rectY + rectHeight;
                points[3] = bottomY;
                points[4] = leftX;
                points[5] = rectY;
                int topRightX = leftX + rectWidth;
                points[6] = topRightX;
                points[7] = rectY;
                int rightX = leftX + rectWidth;
                points[8] = rightX;
                points[9] = rectY;
                points[10] = rightX;
                points[11] = bottomY;
                points[12] = leftX;
                points[13] = bottomY;
                points[14] = rectWidth + leftX;
                points[15] = rectHeight + rectY;
                // left + width and top + height simplify back to x and y, so the outline rotates
                // about the draw position by the same angle as the bitmap.
                int offsetX = left + width;
                int offsetY = top + height;
                GraphicsUtil.rotatePoints(vertices, vertices.length, offsetX, offsetY, angle);
            }
        }
    }

    public final void render(Canvas canvas, int x, int y) {
        if (drawable) {
            // Adds half the frame width and the full frame height to the position; with the 14 by
            // 16 box, posX 30 and posY 40 at offset 0, 0 draw at (37, 56).
            sprite.drawAt(canvas, posX + x + (frameWidth >> 1), posY + y + frameHeight);
        }
    }

    public final void init(Layer layer, int type, int id, int x, int y) {
        // The sprite is created and started before setType because type -1 calls sprite.setOrigin
        // inside setType.
        this.sprite = new Renderer(layer);
        sprite.setOrigin(0, 0);
        sprite.setAnimation(id);
        sprite.setFrameDelay(frameDelay);
        sprite.setLoopCount(-1);
        sprite.start();
        setType(type);
        setPosition(x, y);
        // Set last so a following setFrame with the same id does not restart the animation that
        // just started.
        currentId = id;
    }

    public final void init(Layer layer, int type, int id, int x, int y, byte direction, int anchorX, int anchorY, int gridX, int gridY) {
        sprite = new Renderer(layer);
        sprite.setOrigin(0, 0);
        sprite.setAnimation(id);
        sprite.setFrameDelay(frameDelay);
        sprite.setLoopCount(-1);
        sprite.start();

        // Types 1 to 12 start at alpha 0; other types keep whatever alpha the unit already had.
        if (type >= 1 && type <= 12) {
            this.alpha = 0;
        }

        setType(type);
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        this.gridX = gridX;
        this.gridY = gridY;
        setPosition(x, y);

        // 设置当前动画帧和朝向
        currentId = id;
        // Stored after setPosition; move reads it to choose the axis and sign.
        this.direction = direction;
    }

    public final void initEffect(Layer layer, int frameId, int x, int y, int delay, int flags) {
        frameDelay = delay;
        extra = flags;
        sprite = new Renderer(layer);
        sprite.setOrigin(0, 0);
        sprite.setAnimation(frameId);
        // With flags 1 or 2 the sprite is not given frameDelay, so it runs at whatever delay the
        // Renderer uses by default.
        if (flags != 1 && flags != 2) {
            sprite.setFrameDelay(frameDelay);
        }
        // The effect animation is set to play one time.
        sprite.setLoopCount(1);
        sprite.start();
        // Type -3 has no case in setType, so only bitmap, drawable and type change.
        setType(-3);
        setPosition(x, y);
        currentId = frameId;
    }

    public final void initOverlay(Layer layer, int frameId, int x, int y, int delay, int repeatFlag, int type, int range) {
        frameDelay = delay;
        sprite = new Renderer(layer);
        sprite.setOrigin(0, 0);
        sprite.setAnimation(frameId);
        sprite.setFrameDelay(frameDelay);
        // repeatFlag goes straight to setLoopCount, unlike setFrame's choice between once and -1.
        sprite.setLoopCount(repeatFlag);
        sprite.start();
        setType(type);
        setPosition(x, y);
        // Set after setType, so they keep the passed range whatever type is chosen; both fields
        // start equal.
        maxRange = range;
        extra = range;
        currentId = frameId;
    }

    public final void move() {
        // Like descend, each step is truncated back to int, so fractional steps lose their
        // fraction on every move.
        switch (direction) {
            case 0:
                posY -= stepY;
                break;
            case 1:
                posY += stepY;
                break;
            case 2:
                posX -= stepX;
                break;
            case 3:
                posX += stepX;
        }
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public final void update() {
        // Skips hidden units and units whose sprite was never created, so update may be called
        // before any init.
        if (drawable && sprite != null) {
            sprite.update();
        }
    }

    public final void setAnchor(int x, int y) {
        anchorX = x;
        anchorY = y;
    }

    public final float getSpeed() {
        // Example: a level value of 5 gives 20 + 5 = 25.0 with the default baseSpeed.
        return baseSpeed + GameState.getUpgradeLevel(7);
    }
}
