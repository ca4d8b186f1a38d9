/*
 * Wraps another converter. Going to world coordinates it adds a per-axis offset and then applies a
 * uniform scale, and coming back it undoes both in reverse order.
 */
package com.talmetra.coords;

public class ToFromWorldOffsetScale<T> implements IToFromWorld<T> {

	private IToFromWorld<T> toFromWorld;
	private double[] offset = new double[3];
	private double scale;

	public ToFromWorldOffsetScale(IToFromWorld<T> toFromWorld, double offsetX, double offsetY, double offsetZ,
			double scale) {
		this.toFromWorld = toFromWorld;
		offset[0] = offsetX;
		offset[1] = offsetY;
		offset[2] = offsetZ;
		this.scale = scale;
	}

	@Override
	public double[] toWC(T input) throws ProjectionException {
		double[] array = toFromWorld.toWC(input);
		for (int i = 0; i < array.length; i++) {
			// i % 3 selects the x, y or z offset. The wrapped converter's array is changed in
			// place. With offset (10, 0, 0) and scale 2, x = 5 becomes 30, and fromWC turns 30
			// back into 5.
			array[i] = (array[i] + offset[i % 3]) * scale;
		}
		return array;
	}

	@Override
	public T fromWC(double[] locations) throws ProjectionException {
		double array[] = new double[locations.length];
		for (int i = 0; i < locations.length; i++) {
			array[i] = locations[i] / scale - offset[i % 3];
		}
		return toFromWorld.fromWC(array);
	}
}
