package org.corebounce.collections;

import java.util.Arrays;

/**
 * Stand-in for the host framework's growable list of doubles: only the members this plug-in
 * calls.
 */
public class DoubleList {

	private double[] values = new double[8];
	private int size;

	public void add(double value) {
		if (size == values.length)
			values = Arrays.copyOf(values, size * 2);
		values[size++] = value;
	}

	public void addAll(double[] toAdd) {
		for (double value : toAdd)
			add(value);
	}

	public int size() {
		return size;
	}

	/**
	 * A copy of the values as a double[].
	 */
	public Object toSimpleArray() {
		return Arrays.copyOf(values, size);
	}
}
