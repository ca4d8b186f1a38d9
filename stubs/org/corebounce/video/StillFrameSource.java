package org.corebounce.video;

/**
 * Stand-in for the host framework's still-image source: only the world-file keys this plug-in
 * reads.
 */
public class StillFrameSource {

	/**
	 * The six world-file parameters in file order: x pixel size, y rotation, x rotation, y pixel
	 * size, x and y of the upper left pixel's centre.
	 */
	public static final String[] WORLD_FILE_PARAMS = { "A", "D", "B", "E", "C", "F" };
}
