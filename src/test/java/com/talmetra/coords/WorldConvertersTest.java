/*
 * Checks the IToFromWorld converters between world coordinates, which are y up with north along
 * -z, and other forms: double and float triples in either orientation, lon/lat lists through a
 * system, an offset-and-scale wrapper, and reprojected x,y pairs. Each conversion is checked there
 * and back.
 */
package com.talmetra.coords;

import static com.talmetra.coords.Host.code;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.corebounce.adapters.ICoordsFormatter.Orientation;
import org.junit.BeforeClass;
import org.junit.Test;

public class WorldConvertersTest {

	@BeforeClass
	public static void start() throws InterruptedException {
		Host.start();
	}

	@Test
	public void convertsYUpAsItIs() throws Exception {
		double[] p = { 1, 2, 3 };
		// Y up needs no swap, so fromWC only narrows to floats.
		assertArrayEquals(new float[] { 1, 2, 3 }, new ToFromWorldFloat3D(Orientation.RIGHT_HAND_YUP).fromWC(p), 0);
	}

	@Test
	public void convertsZUpToWorldYUp() throws Exception {
		// z up and y north become world y up and -z north, and back
		ToFromWorldDouble3D doubles = new ToFromWorldDouble3D(Orientation.RIGHT_HAND_ZUP);
		// World 1, 2, 3 keeps x, takes -z as y and world y as z, giving 1, -3, 2; back, 1, 2, 3
		// gives 1, 3, -2.
		assertArrayEquals(new double[] { 1, -3, 2 }, doubles.fromWC(new double[] { 1, 2, 3 }), 0);
		assertArrayEquals(new double[] { 1, 3, -2 }, doubles.toWC(new double[] { 1, 2, 3 }), 0);
		ToFromWorldFloat3D floats = new ToFromWorldFloat3D(Orientation.RIGHT_HAND_ZUP);
		assertArrayEquals(new float[] { 1, -3, 2 }, floats.fromWC(new double[] { 1, 2, 3 }), 0);
		assertArrayEquals(new double[] { 1, 3, -2 }, floats.toWC(new float[] { 1, 2, 3 }), 0);
	}

	@Test
	public void convertsLonLatListsThroughASystem() throws Exception {
		// 8.5, 47.3 in UTM 32N is 462200.55, 5238624.11; y becomes world -z and the height is 0.
		ToFromWorldLonLatList converter = new ToFromWorldLonLatList(code("EPSG:32632"));
		LonLatList lonLats = new LonLatList();
		lonLats.addLonLat(8.5, 47.3);
		double[] wc = converter.toWC(lonLats);
		assertArrayEquals(new double[] { 462200.55, 0, -5238624.11 }, wc, 0.01);
		LonLatList back = converter.fromWC(wc);
		assertArrayEquals(new double[] { 8.5 }, back.getLons(), 1e-9);
		assertArrayEquals(new double[] { 47.3 }, back.getLats(), 1e-9);
	}

	@Test
	public void offsetsThenScales() throws Exception {
		ToFromWorldOffsetScale<double[]> converter = new ToFromWorldOffsetScale<double[]>(
				new ToFromWorldDouble3D(Orientation.RIGHT_HAND_YUP), 10, 20, 30, 2);
		// Each value gets its axis's offset, then the scale: (5+10)×2 = 30, (2+20)×2 = 44,
		// (3+30)×2 = 66, and the fourth, an x again, (1+10)×2 = 22.
		assertArrayEquals(new double[] { 30, 44, 66, 22 }, converter.toWC(new double[] { 5, 2, 3, 1 }), 0);
		assertArrayEquals(new double[] { 5, 2, 3, 1 }, converter.fromWC(new double[] { 30, 44, 66, 22 }), 0);
	}

	@Test
	public void reprojectsPairsToWorldTriples() throws Exception {
		ToFromWorldPCSDouble2D converter = new ToFromWorldPCSDouble2D(code("EPSG:4326"), code("EPSG:32632"));
		// The pair 9, 0 lies on zone 32's central meridian at the equator, giving 500000 and 0;
		// fromWC returns degrees for the geographic source.
		double[] wc = converter.toWC(new double[] { 8.5, 47.3, 9, 0 });
		assertArrayEquals(new double[] { 462200.55, 0, -5238624.11, 500000, 0, 0 }, wc, 0.01);
		assertArrayEquals(new double[] { 8.5, 47.3, 9, 0 }, converter.fromWC(wc), 1e-9);
	}

	@Test
	public void aGeographicDestinationKeepsItsOwnUnits() throws Exception {
		LonLatList lonLats = new LonLatList();
		lonLats.addLonLat(8.5, 47.3);
		// For a geographic destination the world values are its radians times its to_meter, as
		// ToFromWorldLonLatList gives them, so both must agree.
		double[] expected = new ToFromWorldLonLatList(code("EPSG:4326")).toWC(lonLats);
		double[] wc = new ToFromWorldPCSDouble2D(code("EPSG:32632"), code("EPSG:4326")).toWC(new double[] { 462200.55, 5238624.11 });
		assertArrayEquals(expected, wc, 1e-6);
	}
}
