package com.zaldarel;

// 图块集：图片索引和其中的图块矩形
final class SpriteLayer {
    int imageIndex;  // 图片索引
    TileRect[] tiles;  // 图块矩形
}
