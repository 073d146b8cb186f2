package com.zenrera.common.polygon;

/**
 * A polygon vertex or a point to test, in plain x/y coordinates (the app passes latitude as x and
 * longitude as y).
 */
public class Point {
	/**
	 * Final, so a point cannot move once a polygon holds it.
	 */
	public final float x;
	public final float y;

	public Point(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
