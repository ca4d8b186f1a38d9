/*
 * Checks RasterProjection.project and ProjectedFrame.project, which carry a raster and its
 * GDAL-style geotransform from one system to another and return the new sizes, geotransform and
 * pixels. The data must match the four sizes, and a size below one is refused.
 */
package com.talmetra.coords;

import static com.talmetra.coords.Host.code;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.corebounce.video.Frame;
import org.junit.BeforeClass;
import org.junit.Test;

public class RasterProjectionTest {

	/**
	 * GDAL order: origin x, pixel width, rotation, origin y, rotation, pixel height; here 8 E, 48
	 * N with half-degree pixels going south.
	 */
	private static final double[] GEOTRANSFORM = { 8, 0.5, 0, 48, 0, -0.5 };

	private static CoordSys wgs84;
	private static CoordSys utm32;

	@BeforeClass
	public static void start() throws Exception {
		Host.start();
		wgs84 = code("EPSG:4326");
		utm32 = code("EPSG:32632");
	}

	@Test
	public void reprojectsARaster() throws Exception {
		// For sizes 2, 2, 1, 1 the four bytes given suffice, while three are too few, as
		// tooFewBytesThrow shows.
		int[] sizes = { 2, 2, 1, 1 };
		RasterProjection result = RasterProjection.project(wgs84, utm32, new byte[] { 10, 20, 30, 40 }, GEOTRANSFORM, sizes);
		assertArrayEquals(new int[] { 2, 2, 1, 1 }, result.sizes);
		double[] gt = result.geotransform;
		// The new origin is the projected top-left corner and the pixels stay square; the 2 by 2
		// grid keeps its size and its bytes in order.
		assertEquals(423974.7, gt[0], 0.1);
		assertEquals(5316784.0, gt[3], 0.1);
		assertEquals(47465.0, gt[1], 0.1);
		assertEquals(-47465.0, gt[5], 0.1);
		assertArrayEquals(new byte[] { 10, 20, 30, 40 }, result.data);
	}

	@Test
	public void aNewGridGetsItsSizesAndNoDataOutsideTheSource() throws Exception {
		byte[] data = { 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		double[] gt = { 0, 300000, 0, 8000000, 0, -300000 };
		// The last argument, 99, is the value given to cells that the source does not cover.
		RasterProjection result = RasterProjection.project(utm32, wgs84, data, gt, new int[] { 3, 3, 1, 1 }, new double[] { 99 });
		// project chooses the new grid, here 5 by 2 from a 3 by 3 source, and the data length
		// follows it.
		assertArrayEquals(new int[] { 5, 2, 1, 1 }, result.sizes);
		assertEquals(5 * 2, result.data.length);
		// the south-east corner lies east of the source's footprint
		assertEquals(99, result.data[9]);
	}

	@Test
	public void reprojectsAFrame() throws Exception {
		Frame frame = new Frame(2, 4, new double[] { 0, 0 });
		frame.init(2, 2, 1);
		// The frame is filled with the shorts 1 to 8, which must come back unchanged and in order.
		for (short value = 1; value <= 8; value++)
			frame.pixels.putShort(value);
		ProjectedFrame projected = ProjectedFrame.project(wgs84, utm32, frame, GEOTRANSFORM);
		assertEquals(2, projected.frame.dimI);
		assertEquals(2, projected.frame.dimJ);
		assertEquals(423974.7, projected.geotransform[0], 0.1);
		// rewind resets the buffer's position so reading starts at the first short.
		projected.frame.pixels.rewind();
		for (short value = 1; value <= 8; value++)
			assertEquals(value, projected.frame.pixels.getShort());
	}

	@Test(expected = IllegalArgumentException.class)
	public void tooFewBytesThrow() throws Exception {
		// Three bytes for sizes 2, 2, 1, 1 are too few, so project throws
		// IllegalArgumentException.
		RasterProjection.project(wgs84, utm32, new byte[3], GEOTRANSFORM, new int[] { 2, 2, 1, 1 });
	}

	@Test(expected = IllegalArgumentException.class)
	public void aSizeBelowOneThrows() throws Exception {
		// A size of 0 is below one and also throws.
		RasterProjection.project(wgs84, utm32, new byte[4], GEOTRANSFORM, new int[] { 2, 2, 1, 0 });
	}
}
