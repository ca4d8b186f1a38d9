package org.corebounce.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Stand-in for the host framework's text helpers: only the members this plug-in calls.
 */
public class TextUtilities {

	private static final Pattern NUMBER = Pattern.compile("-?\\d+(\\.\\d+)?");

	/**
	 * Joins the map's entries from index from on as key=value: prefix, the entries divided by
	 * separator, then suffix. ("+", " +", "", {a=1, b=2}, 0) gives "+a=1 +b=2".
	 */
	public static String toString(String prefix, String separator, String suffix, Map<?, ?> map, int from) {
		StringBuilder result = new StringBuilder(prefix);
		int index = 0;
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			if (index++ < from)
				continue;
			if (index > from + 1)
				result.append(separator);
			result.append(entry.getKey()).append('=').append(entry.getValue());
		}
		return result.append(suffix).toString();
	}

	public static boolean isNumber(String s) {
		return s != null && NUMBER.matcher(s).matches();
	}

	public static String repeat(char c, int count) {
		return count <= 0 ? "" : String.valueOf(c).repeat(count);
	}

	/**
	 * Splits at every separator and keeps empty parts: "/a/b" gives "", "a", "b".
	 */
	public static String[] split(String s, char separator) {
		List<String> parts = new ArrayList<String>();
		int start = 0;
		for (int i = s.indexOf(separator); i >= 0; i = s.indexOf(separator, start)) {
			parts.add(s.substring(start, i));
			start = i + 1;
		}
		parts.add(s.substring(start));
		return parts.toArray(new String[0]);
	}

	/**
	 * "dem.tif" gives "dem"; a name without a dot is returned unchanged.
	 */
	public static String stripFileExtension(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}
}
