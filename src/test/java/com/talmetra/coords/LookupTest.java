/*
 * Exercises CoordSysFactory's look-ups by authority code, by PROJ.4 string, by WKT or .prj text
 * and with the format unknown, along with MetaDataParser.getCS and the UTM zone finder. A spec
 * that matches no entry becomes a USER system. restart clears the factory's static fields by
 * reflection, so the next look-up reads the files and the user file again and the USER systems
 * must come back from there.
 */
package com.talmetra.coords;

import static com.talmetra.coords.Host.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.talmetra.coords.CoordSysFactory.Format;

public class LookupTest {

	/**
	 * Left without its closing bracket, so callers append either an AUTHORITY clause and "]" or
	 * just "]".
	 */
	static final String WGS84_WKT = "GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,298.257223563]],"
			+ "PRIMEM[\"Greenwich\",0],UNIT[\"degree\",0.0174532925199433]";

	@BeforeClass
	public static void start() throws InterruptedException {
		Host.start();
	}

	@Test
	public void looksUpByCode() throws Exception {
		assertEquals("WGS 84", code("EPSG:4326").getTitle());
		// The authority name matches regardless of case.
		assertEquals("EPSG:4326", code("epsg:4326").getAuthorityAndCode());
		// a bare code is looked up in the files' order, where ESRI comes before EPSG
		assertEquals("ESRI:32632", code("32632").getAuthorityAndCode());
		assertEquals("Swiss Coordinate System", code("WORLD:CH1903").getTitle());
		assertEquals("Meter", code("No_Projection:Meter").getTitle());
		assertEquals("EPSG:4326", CoordSysFactory.getWgs84().getAuthorityAndCode());
		assertEquals("EPSG:4326", CoordSysFactory.getWgs84Nullable().getAuthorityAndCode());
		assertEquals("EPSG:3857", CoordSysFactory.getWebmercator().getAuthorityAndCode());
		assertEquals("EPSG:3857", CoordSysFactory.getWebmercatorNullable().getAuthorityAndCode());
		assertEquals("No_Projection:Meter", CoordSysFactory.getNullProjection().getAuthorityAndCode());
		// An unknown code, an unknown authority or a bare code that no file holds each gives null,
		// not an exception.
		assertNull(code("EPSG:99999"));
		assertNull(code("NONE:4326"));
		assertNull(code("99999"));
	}

	@Test
	public void looksUpByProj4() throws Exception {
		// A string with __auth and __code resolves to that entry though it has no zone or datum.
		assertEquals("EPSG:32632", proj4("+proj=utm +__auth=EPSG +__code=32632").getAuthorityAndCode());
		assertEquals("WORLD:CH1903", proj4("+proj=somerc +__code=CH1903").getAuthorityAndCode());
		// A PATH: title also leads to CH1903, here with a lower-case title.
		assertEquals("WORLD:CH1903", proj4("+proj=somerc +title=PATH:Europe/swiss coordinate system").getAuthorityAndCode());
		// Parameters alone may match the ESRI or the EPSG entry for zone 32N, so both are
		// accepted.
		assertTrue(proj4("+proj=utm +zone=32 +datum=WGS84 +units=m +no_defs").getAuthorityAndCode().matches("(EPSG|ESRI):32632"));

		String lcc = "+proj=lcc +lat_1=45 +lat_2=50 +lat_0=47 +lon_0=8 +x_0=0 +y_0=0 +ellps=GRS80 +units=m";
		CoordSys user = proj4(lcc);
		assertEquals("USER", user.getAuthority());
		// A new USER system gets a numeric code of at least 10000, and the same string again
		// returns the same object.
		assertTrue(Integer.parseInt(user.getCode()) >= 10000);
		assertSame(user, proj4(lcc));
		CoordSys geographic = proj4("+proj=longlat +a=6378000 +b=6357000 +title=Own +no_defs");
		assertEquals("USER", geographic.getAuthority());

		// After restart the USER systems are read back with their parameters and filed under the
		// <custom> node by code.
		restart();
		CoordSys read = code(user.getAuthorityAndCode());
		assertEquals("lcc", read.getProjection());
		assertEquals("50", read.getPROJ4Info().get("lat_2"));
		assertSame(read, CoordSysFactory.getProjections().children.get("<custom>").children.get(user.getCode()));
		assertEquals("6357000", code(geographic.getAuthorityAndCode()).getPROJ4Info().get("b"));
	}

	@Test
	public void geographicSpecsFindTheExistingSystem() throws Exception {
		String longlat = "+proj=longlat +datum=WGS84 +no_defs";
		// A WGS 84 spec in any of the three forms finds the existing 4326 entry rather than making
		// a USER one.
		assertTrue(proj4(longlat).getAuthorityAndCode().matches("(EPSG|ESRI):4326"));
		assertTrue(unknown(longlat).getAuthorityAndCode().matches("(EPSG|ESRI):4326"));
		assertTrue(wkt(WGS84_WKT + "]").getAuthorityAndCode().matches("(EPSG|ESRI):4326"));
	}

	@Test
	public void utmAndTmercMatchOnlyWithTheZonesValues() throws Exception {
		// tmerc with lon_0=11 and scale 1 matches no zone, so it becomes a USER system.
		CoordSys other = proj4("+proj=tmerc +lat_0=0 +lon_0=11 +k=1 +x_0=0 +y_0=0 +ellps=GRS80 +units=m");
		assertEquals("USER", other.getAuthority());
		String zone32 = "+proj=tmerc +lat_0=0 +lon_0=9 +k_0=0.9996 +x_0=500000 +y_0=0 +datum=WGS84 +units=m";
		assertEquals("WGS 84 / UTM zone 32N", proj4(zone32).getTitle());
		// The scale matches whether it is given as k_0 or as k.
		assertEquals("WGS 84 / UTM zone 32N", proj4(zone32.replace("+k_0=", "+k=")).getTitle());
		String zone19S = "+proj=tmerc +lat_0=0 +lon_0=-69 +k=0.9996 +x_0=500000 +y_0=10000000 +datum=WGS84 +units=m";
		assertEquals("WGS 84 / UTM zone 19S", proj4(zone19S).getTitle());
		// With central meridian -69, y_0 tells the hemispheres apart: 10000000 gives zone 19S and
		// 0 gives 19N.
		assertEquals("WGS 84 / UTM zone 19N", proj4(zone19S.replace("+y_0=10000000", "+y_0=0")).getTitle());
	}

	@Test
	public void looksUpByWktAndPrj() throws Exception {
		// With an AUTHORITY clause the WKT resolves to the code it names.
		assertEquals("EPSG:4326", wkt(WGS84_WKT + ",AUTHORITY[\"EPSG\",\"4326\"]]").getAuthorityAndCode());
		String utm = "PROJCS[\"WGS 84 / UTM zone 32N\"," + WGS84_WKT + "],PROJECTION[\"Transverse_Mercator\"],"
				+ "PARAMETER[\"latitude_of_origin\",0],PARAMETER[\"central_meridian\",9],PARAMETER[\"scale_factor\",0.9996],"
				+ "PARAMETER[\"false_easting\",500000],PARAMETER[\"false_northing\",0],UNIT[\"metre\",1]]";
		assertEquals("EPSG:32632", wkt(utm).getAuthorityAndCode());
		String albers = "PROJCS[\"Own Albers\"," + WGS84_WKT + "],PROJECTION[\"Albers_Conic_Equal_Area\"],"
				+ "PARAMETER[\"standard_parallel_1\",44],PARAMETER[\"standard_parallel_2\",49],PARAMETER[\"latitude_of_center\",46],"
				+ "PARAMETER[\"longitude_of_center\",7],PARAMETER[\"false_easting\",0],PARAMETER[\"false_northing\",0],UNIT[\"metre\",1]]";
		CoordSys own = wkt(albers);
		// An unmatched WKT gives a USER system titled with the PROJCS name.
		assertEquals("USER", own.getAuthority());
		assertEquals("Own Albers", own.getTitle());

		// Web mercator's PE WKT serves as .prj text, read back with Format.ESRI_PRJ.
		String prj = CoordSysFactory.getWebmercator().getPeWkt();
		assertEquals("EPSG:3857", CoordSysFactory.getCoordinateSystem(Format.ESRI_PRJ, prj).getAuthorityAndCode());

		// With Format.UNKNOWN a code, a .prj text and a PROJ.4 description each resolve, the last
		// to the same USER entry; text that is none of them gives null.
		assertEquals("EPSG:4326", unknown("EPSG:4326").getAuthorityAndCode());
		assertEquals("EPSG:3857", unknown(prj).getAuthorityAndCode());
		assertEquals(own.getAuthorityAndCode(), unknown(own.getPROJ4Description()).getAuthorityAndCode());
		assertNull(unknown("no coordinate system"));
	}

	@Test
	public void metaDataParserFindsEmbeddedWktOrSidecarPrj() throws Exception {
		CoordSys nullSys = CoordSysFactory.getNullProjection();
		Map<String, String> m = new HashMap<String, String>();
		// A fresh directory holds no dem.prj yet, so with no metadata getCS returns the default
		// passed in.
		File dir = Files.createTempDirectory("prj").toFile();
		File tif = new File(dir, "dem.tif");
		assertSame(nullSys, MetaDataParser.getCS(tif, m, nullSys));
		// A dem.prj written next to dem.tif is then found for the image.
		Files.writeString(new File(dir, "dem.prj").toPath(), code("EPSG:4326").getPeWkt());
		assertEquals("EPSG:4326", MetaDataParser.getCS(tif, m, nullSys).getAuthorityAndCode());
		// S_PROJECTION_REF in the metadata is enough with no file at all.
		m.put(MetaDataParser.S_PROJECTION_REF, WGS84_WKT + ",AUTHORITY[\"EPSG\",\"4326\"]]");
		assertEquals("EPSG:4326", MetaDataParser.getCS(null, m, nullSys).getAuthorityAndCode());
	}

	@Test
	public void findsTheUtmZoneOfAPosition() throws Exception {
		// In the standard UTM numbering, 8.5 E is zone 32 north (floor((8.5+180)/6)+1 = 32) and
		// -70, -33 is zone 19 south, EPSG:32719.
		assertEquals("EPSG:32632", CoordSysFactory.getUTM_CSforLonLat(8.5, 47.3).getAuthorityAndCode());
		assertEquals("EPSG:32719", CoordSysFactory.getUTM_CSforLonLat(-70, -33).getAuthorityAndCode());
		CoordSys webmercator = CoordSysFactory.getWebmercator();
		// With a system given first, the position is in that system's units; this web mercator
		// pair is the one ReprojectionTest reaches from 8.5, 47.3, so it also lands in zone 32.
		assertEquals("EPSG:32632", CoordSysFactory.getUTM_CSforLonLat(webmercator, 946215.67, 5991179.92).getAuthorityAndCode());
		assertEquals("EPSG:32719", CoordSysFactory.getUTM_CSforLonLat(CoordSysFactory.getWgs84(), -70, -33).getAuthorityAndCode());
	}

	/**
	 * proj4, wkt and unknown are shorthands for getCoordinateSystem with one fixed format each.
	 */
	static CoordSys proj4(String proj4) throws ProjectionException {
		return CoordSysFactory.getCoordinateSystem(Format.PROJ4, proj4);
	}

	static CoordSys wkt(String wkt) throws ProjectionException {
		return CoordSysFactory.getCoordinateSystem(Format.WKT, wkt);
	}

	static CoordSys unknown(String spec) throws ProjectionException {
		return CoordSysFactory.getCoordinateSystem(Format.UNKNOWN, spec);
	}

	/**
	 * Forgets the database, as a new start of the host does; the next look-up reads the files
	 * and the user file again.
	 */
	static void restart() throws Exception {
		set("PROJECTIONS", null);
		set("userDB", null);
		set("root", new CoordSysDBNode("/"));
		((Map<?, ?>) field("PROJ2PROJECTION").get(null)).clear();
	}

	/**
	 * set and field reach CoordSysFactory's static fields by name; setAccessible lets them be read
	 * and written whatever their access.
	 */
	private static void set(String name, Object value) throws Exception {
		field(name).set(null, value);
	}

	private static Field field(String name) throws Exception {
		Field field = CoordSysFactory.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
