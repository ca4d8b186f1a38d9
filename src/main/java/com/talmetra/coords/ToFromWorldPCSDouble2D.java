package com.talmetra.coords;

/**
 * Converts x,y pairs in a source system to world triples of a destination system: the pairs are
 * reprojected to the destination, whose x and y times its to_meter become world x and -z, with
 * height 0, as ToFromWorldLonLatList does. A geographic source's values are degrees; the
 * destination's are its own units, radians for a geographic one, as ToFromWorldLonLatList has
 * them.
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
		if (!src.isPCS()) {
			CoordSys.toRad(x);
			CoordSys.toRad(y);
		}
		CoordSys.reproject2D(src, dst, x, y);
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
		CoordSys.reproject2D(dst, src, x, y);
		if (!src.isPCS()) {
			CoordSys.toDeg(x);
			CoordSys.toDeg(y);
		}
		double[] xy = new double[x.length * 2];
		for (int i = 0; i < x.length; i++) {
			xy[i * 2] = x[i];
			xy[i * 2 + 1] = y[i];
		}
		return xy;
	}
}
