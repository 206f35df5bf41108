/*
 * Builds the composition table at load by trying all codes. For each pair it applies b, then a, to
 * a sample point and stores the code c that gives the same point.
 */
package com.zaldarel;

// 变换组合表：combined[a][b] 为先做图块变换 b、再做精灵变换 a 的变换码
// 变换码各位：2 水平翻转，1 垂直翻转，4 交换 x、y 轴（先翻转后交换）
final class TransformTable {
    static final byte[][] combined = new byte[8][8];

    static {
        // The eight codes send (1,2) to eight distinct points, so exactly one c matches.
        int[] point = {1, 2};
        for (int a = 0; a < 8; a++) {
            for (int b = 0; b < 8; b++) {
                int[] target = apply(a, apply(b, point));
                for (int c = 0; c < 8; c++) {
                    int[] result = apply(c, point);
                    if (result[0] == target[0] && result[1] == target[1]) {
                        combined[a][b] = (byte) c;
                    }
                }
            }
        }
    }

    private static int[] apply(int code, int[] p) {
        int x = (code & 2) != 0 ? -p[0] : p[0];
        int y = (code & 1) != 0 ? -p[1] : p[1];
        return (code & 4) != 0 ? new int[] {y, x} : new int[] {x, y};
    }
}
