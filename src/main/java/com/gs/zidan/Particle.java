/*
 * Mutable record for one particle or floating effect. The constructor only sets defaults (alive,
 * alpha 255, scale 0.5, radius 50, step 5, a fresh Paint, zeroed counters and flags), and the
 * class has no behaviour of its own.
 */
package com.gs.zidan;

import android.graphics.Paint;

public final class Particle {
    public boolean alive;
    int alpha;
    int age;
    public int flags;
    public float scale;
    public double speed;
    public int kind;
    public int lifetime;
    public int radius;
    public int step;
    public String text;
    public double velocityX;
    public double velocityY;
    Paint paint;
    public int width;
    public int height;
    public int hitCount;
    public int bounceCount;
    int x;
    int y;

    public Particle() {
        this.alive = true;
        this.age = 0;
        this.radius = 50;
        this.step = 5;
        this.paint = new Paint();
        this.alpha = 0xff;
        this.scale = 0.5f;
        this.hitCount = 0;
        this.bounceCount = 0;
        this.flags = 0;
    }
}
