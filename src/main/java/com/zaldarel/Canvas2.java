package com.zaldarel;

import android.graphics.Bitmap;
import android.graphics.Canvas;

// 绘制目标
public final class Canvas2 {
    final Canvas canvas;

    public Canvas2(Bitmap bitmap) {
        this.canvas = new Canvas(bitmap);
    }

    // width 和 height 是画布的大小，绘制不按它裁剪
    public Canvas2(Canvas canvas, int width, int height) {
        this.canvas = canvas;
    }
}
