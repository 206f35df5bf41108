package com.zaldarel;

import com.gs.zidan.GraphicsUtil;

import java.io.DataInputStream;
import java.io.IOException;

// 精灵定义：.sprite 文件里的图块集、帧、动画，以及 setImage 载入的图片
public final class Layer {
    public SpriteImage[] frames;  // 图片，setImage 载入到 frames[0]
    SpriteLayer[] layers;  // 图块集
    SpriteBlitter[][] frameTiles;  // 每一帧放置的图块
    short[][] animFrames;  // 每个动画依次播放的帧号

    /*
     * .sprite layout, all big-endian (DataInputStream):
     *   short setCount;   per tile set:  short imageIndex (0, the image setImage loads), short tileCount,
     *                     per tile: short left, top, right, bottom (pixels in the image)
     *   short frameCount; per frame:     short tileCount,
     *                     per placed tile: short setIndex, short tileIndex, short x, short y, byte transform (0..7)
     *                     (x, y is the tile's top-left relative to the frame's reference point)
     *   short animCount;  per animation: short length, per step: short frameIndex
     * Paths start with '/', which the asset names do not.
     */
    public static Layer load(String path) {
        Layer layer = new Layer();
        try {
            DataInputStream in = new DataInputStream(GraphicsUtil.host.getContext().getAssets().open(assetName(path)));
            layer.layers = new SpriteLayer[in.readShort()];
            for (int i = 0; i < layer.layers.length; i++) {
                SpriteLayer set = new SpriteLayer();
                set.imageIndex = in.readShort();
                set.tiles = new TileRect[in.readShort()];
                for (int t = 0; t < set.tiles.length; t++) {
                    TileRect rect = new TileRect();
                    rect.left = in.readShort();
                    rect.top = in.readShort();
                    rect.right = in.readShort();
                    rect.bottom = in.readShort();
                    set.tiles[t] = rect;
                }
                layer.layers[i] = set;
            }
            layer.frameTiles = new SpriteBlitter[in.readShort()][];
            for (int f = 0; f < layer.frameTiles.length; f++) {
                SpriteBlitter[] tiles = new SpriteBlitter[in.readShort()];
                for (int t = 0; t < tiles.length; t++) {
                    SpriteBlitter tile = new SpriteBlitter();
                    tile.layerIndex = in.readShort();
                    tile.tileIndex = in.readShort();
                    tile.x = in.readShort();
                    tile.y = in.readShort();
                    tile.tableIndex = in.readByte();
                    tiles[t] = tile;
                }
                layer.frameTiles[f] = tiles;
            }
            layer.animFrames = new short[in.readShort()][];
            for (int a = 0; a < layer.animFrames.length; a++) {
                int length = in.readShort();
                layer.animFrames[a] = new short[length];
                for (int k = 0; k < length; k++) {
                    layer.animFrames[a][k] = in.readShort();
                }
            }
            in.close();
        } catch (IOException e) {
            throw new RuntimeException("cannot read " + path, e);
        }
        return layer;
    }

    // 载入图片到 frames[0]
    public void setImage(String path) {
        frames = new SpriteImage[] {new SpriteImage(GraphicsUtil.loadBitmap(assetName(path)))};
    }

    private static String assetName(String path) {
        return path.startsWith("/") ? path.substring(1) : path;
    }
}
