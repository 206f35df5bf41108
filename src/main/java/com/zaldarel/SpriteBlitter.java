/*
 * Draws one tile of a sprite layer. The tile's rectangle is mirrored or transposed according to
 * renderer.transform, shifted by the offset, and put back in order so left <= right and top <=
 * bottom. It is then passed with a combined transform code to Renderer.drawRegion. Each
 * SpriteBlitter carries the indices that pick its layer, tile and table entry.
 */
package com.zaldarel;

import android.graphics.Canvas;

// 结构类：SpriteBlitter，描述一个图层瓦片的绘制参数
final class SpriteBlitter {
    short layerIndex;  // 图层索引
    short tileIndex;  // 瓦片索引
    short x;  // x坐标
    short y;  // y坐标
    byte tableIndex;  // 表索引

    // 按 renderer 的变换标志绘制该瓦片，(offsetX, offsetY) 为绘制原点
    static void draw(SpriteBlitter blitter, Layer def, Renderer renderer, Canvas target, SpriteImage[] images, int offsetX, int offsetY) {
        SpriteLayer layer = def.layers[blitter.layerIndex];
        TileRect tile = layer.tiles[blitter.tileIndex];
        SpriteImage image = images[layer.imageIndex];
        // Merges the renderer's flags with this tile's own table entry into the transform given to
        // drawRegion.
        byte transform = TransformTable.combined[renderer.transform][blitter.tableIndex];
        TileRect dest = new TileRect();
        short left = blitter.x;
        short top = blitter.y;
        int right = blitter.x + tile.width();
        int bottom = blitter.y + tile.height();
        dest.left = left;
        dest.top = top;
        dest.right = right;
        dest.bottom = bottom;
        int flags = renderer.transform;
        if (flags != 0) {
            // 水平翻转
            if ((flags & 2) != 0) {
                // Negating both edges mirrors around the origin: left 2 and right 10 become -2 and
                // -10, reordered below.
                dest.left = -dest.left;
                dest.right = -dest.right;
            }
            // 垂直翻转
            if ((flags & 1) != 0) {
                dest.top = -dest.top;
                dest.bottom = -dest.bottom;
            }
            // 交换 x、y 轴
            if ((flags & 4) != 0) {
                // Swaps the x and y edges, so a tile 8 wide and 4 high ends up 4 wide and 8 high.
                int tempLeft = dest.left;
                dest.left = dest.top;
                dest.top = tempLeft;
                int tempRight = dest.right;
                dest.right = dest.bottom;
                dest.bottom = tempRight;
            }
        }
        dest.left += offsetX;
        dest.top += offsetY;
        dest.right += offsetX;
        dest.bottom += offsetY;
        // 保证左上角坐标不大于右下角坐标
        if (dest.left > dest.right) {
            int tempLeft = dest.left;
            dest.left = dest.right;
            dest.right = tempLeft;
        }
        if (dest.top > dest.bottom) {
            int tempTop = dest.top;
            dest.top = dest.bottom;
            dest.bottom = tempTop;
        }
        Renderer.drawRegion(target, image, tile.left, tile.top, tile.width(), tile.height(), transform, dest.left, dest.top);
    }
}
