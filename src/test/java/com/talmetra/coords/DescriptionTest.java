/*
 * Checks how a coordinate system describes itself once Host has loaded the plug-in's database: its
 * WKT in two dialects with and without an authority clause, its names from the names file, its
 * unit, label and code, and its equality. UTM zone 32N on WGS 84 is fetched once as a shared
 * fixture, and the last test drives CoordSys.attributeEquals directly through maps built by map.
 */
package com.talmetra.coords;

import static com.talmetra.coords.Host.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class DescriptionTest {

	private static CoordSys utm32;

	@BeforeClass
	public static void start() throws Exception {
		Host.start();
		// Every test reads this static fixture, so start must finish loading first; @BeforeClass
		// has JUnit run it before any test.
		utm32 = code("EPSG:32632");
	}

	@Test
	public void writesWkt() throws Exception {
		assertTrue(utm32.getWKT().contains("PARAMETER[\"central_meridian\",9]"));
		String esri = utm32.getEsriWKT();
		assertTrue(esri.contains("PARAMETER[\"Central_Meridian\",9.0]"));
		// The authority clause goes in before the closing bracket: dropping the last character,
		// then appending the clause and a new bracket, gives the expected text.
		assertEquals(esri.substring(0, esri.length() - 1) + ",AUTHORITY[\"EPSG\",32632]]", utm32.getEsriWktWithAuth());
		CoordSys world = code("WORLD:CH1903");
		// For this WORLD system both ESRI texts are equal, so no authority clause is added.
		assertEquals(world.getEsriWKT(), world.getEsriWktWithAuth());
	}

	@Test
	public void takesPeNamesFromTheNamesFile() throws Exception {
		CoordSys wgs84 = code("EPSG:4326");
		assertEquals("GCS_WGS_1984", wgs84.getPeTitle());
		assertTrue(wgs84.getPeWkt().startsWith("GEOGCS[\"GCS_WGS_1984\",DATUM[\"D_WGS_1984\""));
		assertEquals("WGS 84 / UTM zone 32N", utm32.getPeTitle());
		assertEquals(utm32.getEsriWKT(), utm32.getPeWkt());
	}

	@Test
	public void describesASystem() throws Exception {
		assertEquals("Universal Transverse Mercator (UTM)", utm32.getProjectionDescription());
		assertEquals(1, utm32.getToMeter(), 0);
		assertEquals("m", utm32.getUnit());
		// A to_meter of 1.5 names no unit, so the result is null.
		assertNull(CoordSys.getUnit(1.5));
		assertEquals("WGS 84 / UTM zone 32N", utm32.getLabel());
		assertEquals("WGS 84 / UTM zone 32N (EPSG:32632)", utm32.getLabelAndCode());
		assertTrue(utm32.isPCS());
		assertFalse(code("EPSG:4326").isPCS());
		assertEquals("EPSG:32632", utm32.getAuthorityAndCode());
	}

	@Test
	public void equalSystemsAgreeInEveryParameter() throws Exception {
		assertEquals(utm32, code("ESRI:32632"));
		assertEquals(utm32.hashCode(), code("ESRI:32632").hashCode());
		assertNotEquals(utm32, code("EPSG:32633"));
		assertNotEquals(utm32, code("EPSG:4326"));
		// the default scale of utm is 0.9996, of other projections 1
		assertTrue(CoordSys.attributeEquals(map("proj=utm", "k=0.9996"), map("proj=utm"), "k"));
		assertFalse(CoordSys.attributeEquals(map("proj=tmerc", "k=0.9"), map("proj=tmerc"), "k"));
		assertTrue(CoordSys.attributeEquals(map("towgs84=0,0,0,0,0,0,0"), map(), "towgs84"));
		assertFalse(CoordSys.attributeEquals(map("units=ft"), map(), "units"));
		// Values in d' notation compare by their value: 9d30'E reads as 9.5, but 9d30'W does not
		// equal 9.5.
		assertTrue(CoordSys.attributeEquals(map("lon_0=9d30'E"), map("lon_0=9.5"), "lon_0"));
		assertFalse(CoordSys.attributeEquals(map("lon_0=9d30'W"), map("lon_0=9.5"), "lon_0"));
		// A missing a or ellps is taken from the other key: a=6378137 matches the WGS84 ellipsoid,
		// GRS80 matches the ellipsoid NAD83 brings, and clrk66 does not.
		assertTrue(CoordSys.attributeEquals(map("a=6378137"), map("ellps=WGS84"), "a"));
		assertTrue(CoordSys.attributeEquals(map("ellps=GRS80"), map("datum=NAD83"), "ellps"));
		assertFalse(CoordSys.attributeEquals(map("ellps=clrk66"), map("datum=NAD83"), "ellps"));
	}

	/**
	 * Builds an insertion-ordered map from "key=value" strings, splitting at the first '='; a
	 * string without '=' makes substring throw.
	 */
	static Map<String, String> map(String... entries) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String entry : entries)
			map.put(entry.substring(0, entry.indexOf('=')), entry.substring(entry.indexOf('=') + 1));
		return map;
	}
}
