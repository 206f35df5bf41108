package com.zaldarel;

// 矩形，left/top 含，right/bottom 不含
final class TileRect {
    int left;
    int top;
    int right;
    int bottom;

    /**
     * Exclusive right and bottom make sizes plain differences: 10..42 is 32 wide.
     */
    int width() {
        return right - left;
    }

    int height() {
        return bottom - top;
    }
}
