package org.corebounce.rcp;

/**
 * Stand-in for the host framework's plug-in IDs: only the member this plug-in calls.
 */
public class IDUtilities {

	/**
	 * The ID of the plug-in that holds the class: its package name.
	 */
	public static String id(Class<?> clazz) {
		return clazz.getPackage().getName();
	}
}
