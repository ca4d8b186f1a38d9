package org.corebounce.math;

/**
 * Stand-in for the host framework's 2D vector: only the members this plug-in calls.
 */
public class Vector2D {

	private final double x;
	private final double y;

	public Vector2D(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double x() {
		return x;
	}

	public double y() {
		return y;
	}
}
