package org.corebounce.util;

/**
 * Stand-in for the host framework's boolean helpers: only the member this plug-in calls.
 */
public class BooleanUtilities {

	public static boolean isTrue(String value) {
		return Boolean.parseBoolean(value);
	}
}
