package org.corebounce.io;

import java.io.Closeable;
import java.io.File;

/**
 * Stand-in for the host framework's I/O helpers: only the members this plug-in calls.
 */
public class IOUtilities {

	/**
	 * The folder that java.io.tmpdir names.
	 */
	public static File getTempDir() {
		return new File(System.getProperty("java.io.tmpdir"));
	}

	public static void closeWithoutException(Closeable closeable) {
		try {
			if (closeable != null)
				closeable.close();
		} catch (Throwable t) {
		}
	}
}
