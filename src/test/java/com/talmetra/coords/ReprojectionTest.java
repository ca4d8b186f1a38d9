/*
 * Checks point reprojection between systems and the CoordSys methods that project and unproject in
 * place, using 8.5 E, 47.3 N in WGS 84 and UTM zone 32N. Geographic values are radians except in
 * the methods named Deg.
 */
package com.talmetra.coords;

import static com.talmetra.coords.Host.code;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class ReprojectionTest {

	private static CoordSys wgs84;
	private static CoordSys utm32;

	@BeforeClass
	public static void start() throws Exception {
		Host.start();
		wgs84 = code("EPSG:4326");
		utm32 = code("EPSG:32632");
	}

	@Test
	public void reprojectsBetweenSystems() throws Exception {
		// reproject2D overwrites the arrays, so x and y carry each step's result into the next.
		double[] x = CoordSys.toRad(new double[] { 8.5 });
		double[] y = CoordSys.toRad(new double[] { 47.3 });
		CoordSys.reproject2D(wgs84, utm32, x, y);
		assertEquals(462200.55, x[0], 0.01);
		assertEquals(5238624.11, y[0], 0.01);
		CoordSys.reproject2D(utm32, code("EPSG:3857"), x, y);
		assertEquals(946215.67, x[0], 0.01);
		assertEquals(5991179.92, y[0], 0.01);
	}

	@Test
	public void projectsAndUnprojects() throws Exception {
		// The height passes through projection unchanged.
		double[] x = { 8.5 }, y = { 47.3 }, z = { 400 };
		utm32.projectLonLatDegHeight(x, y, z);
		assertEquals(462200.55, x[0], 0.01);
		assertEquals(400, z[0], 1e-6);
		utm32.unproject3DLonLatDegHeight(x, y, z);
		assertArrayEquals(new double[] { 8.5, 47.3, 400 }, new double[] { x[0], y[0], z[0] }, 1e-9);
		// toRad converts in place and returns the same arrays, so x and y hold the projected
		// values after the call.
		utm32.projectLonLatRad(CoordSys.toRad(x), CoordSys.toRad(y));
		assertEquals(5238624.11, y[0], 0.01);
		utm32.unproject2DLonLatRad(x, y);
		// The 2D unproject gives radians back.
		assertEquals(Math.toRadians(47.3), y[0], 1e-12);
	}

	@Test
	public void noProjectionSystemsAreOnlyRescaled() throws Exception {
		double[] x = { 10 }, y = { 20 }, z = { 30 };
		// No_Projection systems are only rescaled, z as well: 10 feet × 0.3048 = 3.048 m.
		CoordSys.reproject3D(code("No_Projection:Feet"), code("No_Projection:Meter"), x, y, z);
		assertArrayEquals(new double[] { 3.048, 6.096, 9.144 }, new double[] { x[0], y[0], z[0] }, 1e-9);
	}
}
