/*
 * Checks the helpers in CoordSysUtilities and EllipsoidDefinitions: degree parsing, the semi-minor
 * axis from PROJ.4 parameters, ellipsoid look-ups, moves between world doubles and render floats
 * around an origin, and the UTM scale factor at a render position.
 */
package com.talmetra.coords;

import static com.talmetra.coords.DescriptionTest.map;
import static com.talmetra.coords.Host.code;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.corebounce.adapters.ICoordsFormatter.Orientation;
import org.corebounce.lib3d2.trans.C3DOrigin;
import org.junit.BeforeClass;
import org.junit.Test;

public class UtilitiesTest {

	@BeforeClass
	public static void start() throws InterruptedException {
		Host.start();
	}

	@Test
	public void readsDegrees() {
		// 10 + 30/60 + 36/3600 = 10.51.
		assertEquals(10.51, CoordSysUtilities.readDegree("10d30'36\"N"), 1e-12);
		assertEquals(46.5, CoordSysUtilities.readDegree("46d30'E"), 1e-12);
	}

	@Test(expected = NumberFormatException.class)
	public void aDegreeWithoutHemisphereThrows() {
		// A value with no hemisphere letter throws NumberFormatException.
		CoordSysUtilities.readDegree("9");
	}

	@Test
	public void calculatesTheMinorAxis() {
		// An explicit b wins; then ellps beats datum, as clrk66 with NAD83 shows; then the datum
		// alone; a with rf gives a(1 - 1/rf) and a with f gives a(1 - f), both 6378137 × 0.5 =
		// 3189068.5.
		assertEquals(6356000, CoordSysUtilities.calculateBFromArgs(map("a=6378137", "b=6356000", "ellps=GRS80")), 0);
		assertEquals(6356583.8, CoordSysUtilities.calculateBFromArgs(map("ellps=clrk66", "datum=NAD83")), 0);
		assertEquals(6356256.909, CoordSysUtilities.calculateBFromArgs(map("datum=OSGB36")), 0);
		assertEquals(3189068.5, CoordSysUtilities.calculateBFromArgs(map("a=6378137", "rf=2")), 1e-9);
		assertEquals(3189068.5, CoordSysUtilities.calculateBFromArgs(map("a=6378137", "f=0.5")), 1e-9);
	}

	@Test
	public void looksUpEllipsoids() {
		assertEquals(6378206.4, EllipsoidDefinitions.getAFromDatum("NAD27"), 0);
		// A null datum gives the WGS 84 semi-major axis, and an unknown name gives -1.
		assertEquals(6378137, EllipsoidDefinitions.getAFromDatum(null), 0);
		assertEquals(-1, EllipsoidDefinitions.getAFromDatum("none"), 0);
		assertEquals(6356752.3141, EllipsoidDefinitions.getBFromDatum("NAD83"), 0);
		assertEquals(6377397.155, EllipsoidDefinitions.getAFromEllipsoid("bess41"), 0);
		assertEquals(-1, EllipsoidDefinitions.getBFromEllipsoid("none"), 0);
		// b = a (1 - 1/rf) with bess_nam's rf 299.1528128
		assertEquals(6356165.383245806, CoordSysUtilities.calculateBFromArgs(map("ellps=bess_nam")), 1e-6);
	}

	@Test
	public void movesBetweenWorldAndRenderCoordinates() throws Exception {
		C3DOrigin<Object> origin = new C3DOrigin<Object>(462000, 0, -5238000);
		ToFromWorldDouble3D yUp = new ToFromWorldDouble3D(Orientation.RIGHT_HAND_YUP);
		// toRender subtracts the origin and narrows to floats: 462200.5 - 462000 = 200.5, 10,
		// -5238624 + 5238000 = -624; fromRender adds it back.
		float[] render = CoordSysUtilities.toRender(yUp, origin, new double[] { 462200.5, 10, -5238624 });
		assertArrayEquals(new float[] { 200.5f, 10, -624 }, render, 0);
		assertArrayEquals(new double[] { 462200.5, 10, -5238624 }, CoordSysUtilities.fromRender(yUp, origin, render), 0);
		float[] buffer = new float[4];
		// This variant writes at offset 1 of the buffer and leaves buffer[0] alone: 1, 2, -3.
		CoordSysUtilities.toRender(yUp, origin, new double[] { 462001, 2, -5238003 }, buffer, 1);
		assertArrayEquals(new float[] { 0, 1, 2, -3 }, buffer, 0);
	}

	@Test
	public void utmDistortionGrowsAwayFromTheCentralMeridian() throws Exception {
		C3DOrigin<Object> origin = new C3DOrigin<Object>(500000, 0, -5238000);
		CoordSys utm32 = code("EPSG:32632");
		// At the origin, on zone 32's false easting of 500000, the factor is the central scale
		// 0.9996; 200 km east it is about 1.00009; a system that is not UTM gives 1.
		assertEquals(0.9996, CoordSysUtilities.caclulateUTMDistortionFactor(utm32, origin, new float[] { 0, 0, 0 }), 1e-9);
		double k = CoordSysUtilities.caclulateUTMDistortionFactor(utm32, origin, new float[] { 200000, 0, 0 });
		assertEquals(1.00009, k, 1e-5);
		assertEquals(1, CoordSysUtilities.caclulateUTMDistortionFactor(code("EPSG:3857"), origin, new float[3]), 0);
	}
}
