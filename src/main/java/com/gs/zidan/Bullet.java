/*
 * Projectile state; move derives a step from angle and speed and adds it to x and y.
 */
package com.gs.zidan;

public final class Bullet {
	
	int x;
	int y;
	public int startX;
	public float dx;	
	public float dy;	
	public boolean active = true;
	public int angle;
	public float speed = 15f;
	public int damage;
	public int width;
	public int height;
	public int frames;
	
	public final void move() {
		dx = (float)(speed * Math.sin(GraphicsUtil.degToRad(angle)));
		dy = (float)(speed * Math.cos(GraphicsUtil.degToRad(angle)));

		// int += float truncates the sum: 3 + 10.6 gives 13.
		x += dx;
		y += dy;
	}	
}
