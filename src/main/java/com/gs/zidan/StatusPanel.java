/*
 * When visible, draws a small overlay at (x, y) in one of two modes. Mode 0 shows a panel with
 * score digits. Mode 1 shows a sprite whose cut changes once frame reaches 3. All art comes from
 * the caller's image array, at entries 0, 3 and 24.
 */
package com.gs.zidan;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public final class StatusPanel {
    public int alpha;
    public int frame;
    public int mode;
    public int score;
    public int x;
    public int y;

    public StatusPanel() {
        this.visible = true;
        this.frame = 0;
        this.alpha = 0xc8;
    }

    public final void draw(Canvas g, Bitmap[] img) {
        if(this.visible) {
            Paint paint = new Paint();
            int alphaValue = 0xff;
            // Alpha is capped at 255, so the default 200 passes through unchanged.
            if(this.alpha <= alphaValue) {
                alphaValue = this.alpha;
            }

            paint.setAlpha(alphaValue);
            if(this.mode == 0) {
                GraphicsUtil.drawSprite(g, img[0], 401f, 132f, 126, 0x65, this.x, this.y, paint);
                GraphicsUtil.drawSprite(g, img[0], 204f, 215f, 63, 24, this.x + 70, this.y + 45, paint);
                // Digits are right-aligned to x+70 at 27 pixels each. Score 123 starts at x+70-81
                // = x-11.
                GraphicsUtil.drawNumberTight(g, img[3], this.score + "", this.x + 70 - String.valueOf(this.score).length() * 27, this.y + 37, paint);
            }

            if(this.mode != 1) {
                return;
            }

            // Frames 0 to 2 use the small cut at the anchor. From frame 3 on, a larger cut is
            // shifted 15 left and 17 up.
            if(this.frame < 3) {
                GraphicsUtil.drawSprite(g, img[24], 2f, 29f, 31, 32, this.x, this.y, paint);
            }
            else {
                GraphicsUtil.drawSprite(g, img[24], 50f, 2f, 69, 0x41, this.x - 15, this.y - 17, paint);
            }

            return;
        }
    }

    public boolean visible;
}
