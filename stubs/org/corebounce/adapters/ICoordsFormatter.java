package org.corebounce.adapters;

/**
 * Stand-in for the host framework's coordinate formatter: only the orientation this plug-in
 * uses.
 */
public interface ICoordsFormatter {

	enum Orientation {
		/** World coordinates as they are: y up, -z north. */
		RIGHT_HAND_YUP,
		/** z up, y north. */
		RIGHT_HAND_ZUP
	}
}
