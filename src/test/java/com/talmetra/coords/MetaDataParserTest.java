/*
 * Checks how MetaDataParser turns image metadata, given as a world file, GDAL keys or FileGDB
 * origins, into bounds and heights in the destination system. Each test builds a map with sizeX
 * and sizeZ, adds keys and reads five bounds values through setBounds; meter, a No_Projection
 * system, is used where nothing is reprojected.
 */
package com.talmetra.coords;

import static com.talmetra.coords.Host.code;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.corebounce.video.StillFrameSource;
import org.junit.BeforeClass;
import org.junit.Test;

public class MetaDataParserTest {

	private static CoordSys meter;

	@BeforeClass
	public static void start() throws Exception {
		Host.start();
		meter = code("No_Projection:Meter");
	}

	@Test
	public void readsAWorldFile() throws Exception {
		Map<String, String> m = map(10, 10);
		// Pixel sizes 1 and -1 with the top-left pixel centre at 1000.5, 2000.5 put its edge at
		// 1000, 2001; y becomes world -z, so the bounds start at 1000, -2001 and span 10 by 10.
		String[] params = { "1", "0", "0", "-1", "1000.5", "2000.5" };
		for (int i = 0; i < params.length; i++)
			m.put(StillFrameSource.WORLD_FILE_PARAMS[i], params[i]);
		assertTrue(MetaDataParser.isGeoreferenced(m));
		assertTrue(MetaDataParser.hasCS(m));
		// the world file's origin is the pixel centre, the bounds start at its edge
		assertArrayEquals(new double[] { 1000, -2001, 10, 10, 0 }, bounds(new MetaDataParser(m, meter, meter)), 1e-9);
	}

	@Test
	public void readsGdalMetadataInAnotherSystem() throws Exception {
		// Origin 8, 48 and pixels of 0.05 by -0.05 on a 20 by 20 image cover 8 to 9 E and 47 to 48
		// N; the test reprojects those corners itself and expects the bounds to be their UTM span.
		Map<String, String> m = map(10, 10);
		m.put(MetaDataParser.B_GDAL, "true");
		m.put(MetaDataParser.I_WIDTH, "20");
		m.put(MetaDataParser.I_HEIGHT, "20");
		m.put(MetaDataParser.DA_GEO_TRANSFORM + 0, "8");
		m.put(MetaDataParser.DA_GEO_TRANSFORM + 1, "0.05");
		m.put(MetaDataParser.DA_GEO_TRANSFORM + 3, "48");
		m.put(MetaDataParser.DA_GEO_TRANSFORM + 5, "-0.05");
		m.put(MetaDataParser.DA_SCALE + 0, "0.1");
		m.put(MetaDataParser.DA_OFFSET, "100");
		m.put(MetaDataParser.DA_NO_DATA + 0, "-9999");
		assertTrue(MetaDataParser.isGeoreferenced(m));
		// GDAL keys give a transform but no system; hasCS turns true only once S_PROJECTION_REF is
		// set, at the end.
		assertFalse(MetaDataParser.hasCS(m));
		MetaDataParser parser = new MetaDataParser(m, code("EPSG:4326"), code("EPSG:32632"));

		double[] x = CoordSys.toRad(new double[] { 8, 9 });
		double[] y = CoordSys.toRad(new double[] { 48, 47 });
		CoordSys.reproject2D(code("EPSG:4326"), code("EPSG:32632"), x, y);
		double[] b = bounds(parser);
		assertEquals(x[0], b[0], 1e-6);
		assertEquals(-y[0], b[1], 1e-6);
		assertEquals(x[1] - x[0], b[2], 1e-6);
		assertEquals(y[0] - y[1], b[3], 1e-6);
		// A height of 50 times scale 0.1 plus offset 100 gives 105; band 0's no-data value is the
		// alpha value.
		assertEquals(105, parser.convertHeight(50), 1e-4);
		assertEquals(-9999, MetaDataParser.getAlphaValue(m), 0);

		m.put(MetaDataParser.S_PROJECTION_REF, code("EPSG:4326").getWKT());
		assertTrue(MetaDataParser.hasCS(m));
	}

	@Test
	public void readsFileGdbOrigins() throws Exception {
		// Origin 100, 50 and XYScale 2 on 4 by 2 cells give bounds from 100, -(50 + 2×2) = -54,
		// spanning 8 by 4; heights are multiplied by ZScale, 10 × 0.5 = 5, and with no no-data key
		// the alpha value is NaN.
		Map<String, String> m = map(4, 2);
		m.put("XOrigin", "100");
		m.put("YOrigin", "50");
		m.put("XYScale", "2");
		m.put("ZScale", "0.5");
		// These keys do not count as georeferencing for isGeoreferenced, yet the constructor reads
		// them.
		assertFalse(MetaDataParser.isGeoreferenced(m));
		MetaDataParser parser = new MetaDataParser(m, meter, meter);
		assertArrayEquals(new double[] { 100, -54, 8, 4, 0 }, bounds(parser), 1e-9);
		assertEquals(5, parser.convertHeight(10), 0);
		assertEquals(Double.NaN, MetaDataParser.getAlphaValue(m), 0);
	}

	@Test(expected = ProjectionException.class)
	public void metadataWithoutATransformThrows() throws Exception {
		// Only sizes and no transform, so the constructor throws ProjectionException.
		new MetaDataParser(map(1, 1), meter, meter);
	}

	private static Map<String, String> map(int sizeX, int sizeZ) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("sizeX", Integer.toString(sizeX));
		m.put("sizeZ", Integer.toString(sizeZ));
		return m;
	}

	/**
	 * setBounds fills the array it is given.
	 */
	private static double[] bounds(MetaDataParser parser) {
		double[] bounds = new double[5];
		parser.setBounds(bounds);
		return bounds;
	}
}
