/*
 * Reprojects a raw raster between two coordinate systems. It validates the inputs, takes each
 * system's WKT text and passes everything to a native routine. The caller's geotransform and sizes
 * are copied first and handed to the native call as output arrays. The returned object carries the
 * projected bytes together with those copies.
 */
package com.talmetra.coords;

import java.util.Arrays;

public class RasterProjection {

	public final byte[] data;

	public final int[] sizes;

	public final double[] geotransform;

	private RasterProjection(byte[] data, int[] sizes, double[] geotransform) {
		this.data = data;
		this.sizes = sizes;
		this.geotransform = geotransform;
	}

	public static RasterProjection project(CoordSys src, CoordSys dst, byte[] data, double[] geotransform,
			int[] sizes) throws ProjectionException {
		// Passes null as the no-data values.
		return project(src, dst, data, geotransform, sizes, null);
	}

	public static RasterProjection project(CoordSys src, CoordSys dst, byte[] data, double[] geotransform, int[] sizes, double[] nodata) throws ProjectionException {
		validateData(data, geotransform, sizes);
		String inProjection = src.getWKT();
		String outProjection = dst.getWKT();
		// Copying keeps the caller's arrays unchanged, because these copies are the arrays the
		// native call receives for describing the output grid.
		double[] outGeoTransform = Arrays.copyOf(geotransform, geotransform.length);
		int[] outSizes = Arrays.copyOf(sizes, sizes.length);
		byte[] rp = project(inProjection, outProjection, data, outGeoTransform, outSizes, nodata);
		return new RasterProjection(rp, outSizes, outGeoTransform);
	}
	
	/**
	 * Rejects bad input with IllegalArgumentException rather than ProjectionException. For
	 * example, sizes {256, 256, 3, 1} need at least 196608 bytes of data.
	 */
	private static void validateData(byte[] data, double[] geotransform, int[] sizes){
		// Validate that the sizes are of correct length
		if (sizes.length != 4) throw new IllegalArgumentException("Sizes must be of length 4.");

		// Validate that there's enough data for the sizes provided
		int dataSize = sizes[0] * sizes[1] * sizes[2] * sizes[3];
		if (data.length < dataSize) throw new IllegalArgumentException("Data must be at least the size required by sizes given.");

		// Validate that no size is smaller than one
		for (int i = 0; i < 4; i++) {
			if (sizes[i] < 1) throw new IllegalArgumentException("Data cannot be smaller than one.");
		}

		// Validate that the geotransform is of correct length
		if (geotransform.length != 6) throw new IllegalArgumentException("GeoTransform must be of length 6.");		
	}

	/**
	 * This method is implemented natively, so its library has to be loaded before the first
	 * projection.
	 */
	private static native byte[] project(String inProjection, String outProjection,
			byte[] data, double[] outGeoTransform, int[] outSizes, double[] nodata) throws ProjectionException, NullPointerException;
}
