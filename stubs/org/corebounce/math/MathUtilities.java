package org.corebounce.math;

/**
 * Stand-in for the host framework's math helpers: only the members this plug-in calls.
 */
public class MathUtilities {

	public static int min(int... values) {
		int result = Integer.MAX_VALUE;
		for (int value : values)
			result = Math.min(result, value);
		return result;
	}

	/**
	 * True when a and b differ by at most the relative tolerance of the larger one.
	 */
	public static boolean isClose(double a, double b, double relativeTolerance) {
		return Math.abs(a - b) <= relativeTolerance * Math.max(Math.abs(a), Math.abs(b));
	}

	public static double rad2deg(double radians) {
		return Math.toDegrees(radians);
	}

	public static double deg2rad(double degrees) {
		return Math.toRadians(degrees);
	}
}
