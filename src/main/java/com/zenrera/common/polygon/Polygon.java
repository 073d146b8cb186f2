package com.zenrera.common.polygon;

import java.util.ArrayList;

/**
 * Closed polygon through its vertices in the order they were added (the last joins the first).
 */
public class Polygon {

	private final Point[] mVertices;

	private Polygon(ArrayList<Point> vertices) {
		// Copies the builder's list, so vertices added to the builder later do not change this
		// polygon.
		mVertices = vertices.toArray(new Point[vertices.size()]);
	}

	/**
	 * Even-odd rule: a ray from the point crosses the edges an odd number of times when the point
	 * is inside. Fewer than three vertices enclose nothing.
	 */
	public boolean contains(Point point) {
		boolean inside = false;
		// j trails i by one and starts at the last vertex, so every edge is tested once, including
		// the closing edge from last to first.
		for (int i = 0, j = mVertices.length - 1; i < mVertices.length; j = i++) {
			Point a = mVertices[i], b = mVertices[j];
			// The first test leaves out horizontal edges, so the division below never divides by
			// zero. The second test asks whether the crossing lies right of the point.
			if ((a.y > point.y) != (b.y > point.y)
					&& point.x < (b.x - a.x) * (point.y - a.y) / (b.y - a.y) + a.x) {
				inside = !inside;
			}
		}
		return inside;
	}

	public static class Builder {
		private final ArrayList<Point> mVertices = new ArrayList<Point>();

		public Builder addVertex(Point point) {
			mVertices.add(point);
			return this;
		}

		public Polygon build() {
			return new Polygon(mVertices);
		}
	}
}
