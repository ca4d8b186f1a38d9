package org.corebounce.caf;

/**
 * Stand-in for the host framework's text helper: only the member this plug-in calls.
 */
public class I18Ncaf {

	/**
	 * Marks a key that has no text, so that it shows as missing.
	 */
	public static String flagText(String key) {
		return "!" + key + "!";
	}
}
