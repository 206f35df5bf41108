/*
 * Wraps a Bitmap so that sprite code passes a single image type around.
 */
package com.zaldarel;

import android.graphics.Bitmap;

// 精灵图片
public final class SpriteImage {
    private final Bitmap bitmap;

    SpriteImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }
}
