package org.corebounce.util;

/**
 * Stand-in for the host framework's number helpers: only the member this plug-in calls.
 */
public class NumberUtilities {

	public static boolean isNaNorInf(double value) {
		return Double.isNaN(value) || Double.isInfinite(value);
	}
}
