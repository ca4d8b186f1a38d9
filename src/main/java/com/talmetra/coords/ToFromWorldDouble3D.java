/*
 * Converts flat arrays of xyz triples between world coordinates, where y is up, and a target
 * orientation. Y-up passes through as a copy, so callers can change the result without touching
 * the input. Z-up rotates each triple.
 */
package com.talmetra.coords;

import org.corebounce.adapters.ICoordsFormatter;

public class ToFromWorldDouble3D implements IToFromWorld<double[]> {

	private final ICoordsFormatter.Orientation orientation;

	public ToFromWorldDouble3D(ICoordsFormatter.Orientation orientation) {
		this.orientation = orientation;
	}

	@Override
	public double[] fromWC(double[] locations) {
		// Z-up maps world (x, y, z) to (x, -z, y), so (1, 2, 3) becomes (1, -3, 2). The array
		// length must be a multiple of three.
		switch (orientation) {
		case RIGHT_HAND_YUP:
			return locations.clone();
		case RIGHT_HAND_ZUP:
			double[] result = new double[locations.length];
			for (int i = 0; i < locations.length; i += 3) {
				result[i + 0] = locations[i + 0]; // ...x
				result[i + 1] = -locations[i + 2]; // -z ...y
				result[i + 2] = locations[i + 1]; // y ...z
			}
			return result;
		}
		// Any orientation other than the two cases handled above ends here.
		throw new IllegalArgumentException("Can't convert with " + orientation);
	}

	@Override
	public double[] toWC(double[] locations) {
		switch (orientation) {
		case RIGHT_HAND_YUP:
			return locations.clone();
		// Inverse of fromWC: (x, y, z) to (x, z, -y).
		case RIGHT_HAND_ZUP:
			double[] result = new double[locations.length];
			for (int i = 0; i < locations.length; i += 3) {
				result[i + 0] = locations[i + 0]; // ...x
				result[i + 1] = locations[i + 2]; // z ...y
				result[i + 2] = -locations[i + 1]; // -y ...z
			}
			return result;
		}
		throw new IllegalArgumentException("Can't convert with " + orientation);
	}

}
