package org.corebounce.collections;

import java.util.Map;
import java.util.function.Predicate;

/**
 * Stand-in for the host framework's collection helpers: only the member this plug-in calls.
 */
public class CollectionUtilities {

	/**
	 * The first entry whose key passes the test, or null.
	 */
	public static <K, V> Map.Entry<K, V> findIf(Map<K, V> map, Predicate<? super K> test) {
		for (Map.Entry<K, V> entry : map.entrySet())
			if (test.test(entry.getKey()))
				return entry;
		return null;
	}
}
