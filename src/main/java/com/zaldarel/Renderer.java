/*
 * Plays one animation of a Layer. setAnimation and start reset the frame, update advances it by
 * wall-clock time, and drawAt draws every tile of the current frame shifted by the origin. Because
 * timing uses System.currentTimeMillis, speed does not depend on how often update is called, but
 * each call advances at most one frame.
 */
package com.zaldarel;

import android.graphics.Canvas;

import com.gs.zidan.GraphicsUtil;

// 精灵播放器：按帧间隔（毫秒）播放 sheet 的一个动画并绘制当前帧
public final class Renderer {
    public Layer sheet;
    int transform;  // 整个精灵的变换码，0..7
    private int originX;
    private int originY;
    private int animation;  // 当前动画
    private int frame;  // 当前动画里的帧序号
    private int frameDelay;  // 每帧毫秒数
    /**
     * Left at 0, this stops after one pass, the same as 1.
     */
    private int loopCount;  // -1 一直循环，n 播放 n 遍
    private int plays;  // 已播完的遍数
    private boolean playing;
    private long lastTime;  // 上次换帧的时间

    public Renderer(Layer sheet) {
        this.sheet = sheet;
    }

    // 把图片的源矩形按变换码画到 (dx, dy) 为左上角的位置
    static void drawRegion(Canvas g, SpriteImage img, int sx, int sy, int w, int h, int transform, int dx, int dy) {
        GraphicsUtil.drawSpriteDefault(g, img.getBitmap(), sx, sy, w, h, transform, dx, dy);
    }

    // 当前帧的参考点画在 (x + originX, y + originY)
    public void drawAt(Canvas g, int x, int y) {
        SpriteBlitter[] tiles = sheet.frameTiles[sheet.animFrames[animation][frame]];
        for (int i = 0; i < tiles.length; i++) {
            SpriteBlitter.draw(tiles[i], sheet, this, g, sheet.frames, x + originX, y + originY);
        }
    }

    public void renderTo(Canvas g) {
        drawAt(g, 0, 0);
    }

    public void setOrigin(int x, int y) {
        originX = x;
        originY = y;
    }

    // 选择动画并回到第 0 帧
    public void setAnimation(int id) {
        animation = id;
        // Playback state and lastTime are untouched; only the frame resets.
        frame = 0;
    }

    public void setFrameDelay(int ms) {
        frameDelay = ms;
    }

    public void setLoopCount(int n) {
        loopCount = n;
    }

    public void playOnce() {
        loopCount = 1;
    }

    // 从第 0 帧开始播放
    public void start() {
        frame = 0;
        plays = 0;
        playing = true;
        // Restarting the clock gives frame 0 a full delay.
        lastTime = System.currentTimeMillis();
    }

    // 帧间隔已到时前进一帧；播完最后一遍后停在最后一帧
    public void update() {
        if (!playing) {
            return;
        }
        long now = System.currentTimeMillis();
        // With a 100 ms delay, calls at 40 and 90 ms do nothing.
        if (now - lastTime < frameDelay) {
            return;
        }
        lastTime = now;
        if (frame < sheet.animFrames[animation].length - 1) {
            frame++;
        } else if (loopCount == -1 || ++plays < loopCount) {
            frame = 0;
        } else {
            playing = false;
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public int getFrame() {
        return frame;
    }

    public int getFrameCount() {
        return sheet.animFrames[animation].length;
    }
}
