package com.talmetra.coords;

import org.corebounce.adapters.ICoordsFormatter;

/**
 * Format is converted according to a simple convention. For YUP the values are
 * passed through unaltered. For ZUP the y and z values are swapped in input and
 * output.
 * 
 * It is a 3D converter only.
 * 
 * TODO: need to add flip input value to support when local Z+ is south
 * and associated real Y+;
 */
public class ToFromWorldFloat3D implements IToFromWorld<float[]> {

	/**
	 * A null orientation makes the switches throw NullPointerException.
	 */
	private final ICoordsFormatter.Orientation orientation;

	public ToFromWorldFloat3D(ICoordsFormatter.Orientation orientation) {
		this.orientation = orientation;
	}

	@Override
	public float[] fromWC(double[] locations) {
		float[] result = new float[locations.length];
		// Values are narrowed to float, so large world coordinates lose precision.
		switch (orientation) {
		case RIGHT_HAND_YUP: {
			for (int i = 0; i < locations.length; i++) {
				result[i] = (float) locations[i];
			}
			break;
		}
		case RIGHT_HAND_ZUP: {
			// ZUP input length must be a multiple of 3; (1, 2, 3) becomes (1, -3, 2).
			for (int i = 0; i < locations.length; i += 3) {
				result[i + 0] = (float) locations[i + 0]; // ...x
				result[i + 1] = (float) -locations[i + 2]; // -z ...y
				result[i + 2] = (float) locations[i + 1]; // y ...z
			}
			break;
		}
		default: {
			throw new IllegalArgumentException("Can't convert with " + orientation);
		}
		}
		return result;
	}

	@Override
	public double[] toWC(float[] locations) {
		double[] result = new double[locations.length];
		switch (orientation) {
		case RIGHT_HAND_YUP: {
			for (int i = 0; i < locations.length; i++) {
				result[i] = locations[i];
			}
			break;
		}
		case RIGHT_HAND_ZUP: {
			// Inverse of fromWC: (x, y, z) to (x, z, -y).
			for (int i = 0; i < locations.length; i += 3) {
				result[i + 0] = locations[i + 0]; // ...x
				result[i + 1] = locations[i + 2]; // z ...y
				result[i + 2] = -locations[i + 1]; // -y ...z
			}
			break;
		}
		default: {
			throw new IllegalArgumentException("Can't convert with " + orientation);
		}
		}
		return result;
	}

}
