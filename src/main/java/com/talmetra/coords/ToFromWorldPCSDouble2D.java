package com.talmetra.coords;

/**
 * Converts x,y pairs in a source system to world triples of a destination system: the pairs are
 * reprojected to the destination, whose x and y become world x and -z in metres, with height 0,
 * as ToFromWorldLonLatList does. A geographic system's values are degrees.
 */
public class ToFromWorldPCSDouble2D implements IToFromWorld<double[]> {

	private final CoordSys src;
	private final CoordSys dst;

	public ToFromWorldPCSDouble2D(CoordSys src, CoordSys dst) {
		this.src = src;
		this.dst = dst;
	}

	@Override
	public double[] toWC(double[] xy) throws ProjectionException {
		double[] x = new double[xy.length / 2];
		double[] y = new double[xy.length / 2];
		for (int i = 0; i < x.length; i++) {
			x[i] = xy[i * 2];
			y[i] = xy[i * 2 + 1];
		}
		reproject(src, dst, x, y);
		double toMeter = dst.getToMeter();
		double[] wc = new double[x.length * 3];
		for (int i = 0; i < x.length; i++) {
			wc[i * 3] = x[i] * toMeter;
			wc[i * 3 + 1] = 0;
			wc[i * 3 + 2] = y[i] * -toMeter;
		}
		return wc;
	}

	@Override
	public double[] fromWC(double[] wc) throws ProjectionException {
		double[] x = new double[wc.length / 3];
		double[] y = new double[wc.length / 3];
		double toMeter = dst.getToMeter();
		for (int i = 0; i < x.length; i++) {
			x[i] = wc[i * 3] / toMeter;
			y[i] = wc[i * 3 + 2] / -toMeter;
		}
		reproject(dst, src, x, y);
		double[] xy = new double[x.length * 2];
		for (int i = 0; i < x.length; i++) {
			xy[i * 2] = x[i];
			xy[i * 2 + 1] = y[i];
		}
		return xy;
	}

	/**
	 * Reprojects in place; geographic values are degrees outside and radians around reproject2D.
	 */
	private static void reproject(CoordSys from, CoordSys to, double[] x, double[] y) throws ProjectionException {
		if (!from.isPCS()) {
			CoordSys.toRad(x);
			CoordSys.toRad(y);
		}
		CoordSys.reproject2D(from, to, x, y);
		if (!to.isPCS()) {
			CoordSys.toDeg(x);
			CoordSys.toDeg(y);
		}
	}
}
