package org.corebounce.lib3d2.trans;

/**
 * Stand-in for the host framework's 3D origin: render coordinates are floats relative to an
 * origin in world coordinates. Only the members this plug-in calls.
 */
public class C3DOrigin<T> {

	private final double[] origin;

	public C3DOrigin(double x, double y, double z) {
		origin = new double[] { x, y, z };
	}

	/**
	 * Writes the render coordinates into buffer from offset on, or into a new array when buffer
	 * is null.
	 */
	public float[] wc2render(double[] wc, float[] buffer, int offset) {
		if (buffer == null) {
			buffer = new float[wc.length];
			offset = 0;
		}
		for (int i = 0; i < wc.length; i++)
			buffer[offset + i] = (float) (wc[i] - origin[i % 3]);
		return buffer;
	}

	public double[] render2wc(float[] render) {
		double[] wc = new double[render.length];
		for (int i = 0; i < render.length; i++)
			wc[i] = render[i] + origin[i % 3];
		return wc;
	}
}
