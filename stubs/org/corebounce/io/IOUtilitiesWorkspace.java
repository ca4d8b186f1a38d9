package org.corebounce.io;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the host framework's workspace I/O helpers: only the member this plug-in calls.
 */
public class IOUtilitiesWorkspace {

	public static String readFullyString(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
