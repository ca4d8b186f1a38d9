/*
 * Loads bundled coordinate-system tables and a user table, and turns authority codes, PROJ.4
 * strings, ESRI .prj text and WKT into shared CoordSys instances. getProjections lazily parses
 * each resource named in FILES into per-authority maps, adds user entries stored as WKT in an XML
 * properties file, and files every system into a CoordSysDBNode tree by path. getCoordinateSystem
 * dispatches on Format. A definition that matches nothing by code, title or parameter equality is
 * registered as a new user system, which updates the maps, the per-projection cache, the tree and
 * the saved file. Lookups call getProjections first, so the tables load on first use.
 */
package com.talmetra.coords;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;

import org.corebounce.io.IOUtilities;
import org.corebounce.rcp.Log;
import org.corebounce.util.TextUtilities;
import org.gdal.osr.SpatialReference;
import org.proj4.Projections;

/**
 * Bridge to GDAL and PROJ.4
 */
public class CoordSysFactory {

	/**
	 * Authority keys used in PROJECTIONS and in "AUTH:CODE" strings.
	 */
	public static final String SIMPLE = "No_Projection";
	public static final String ESRI = "ESRI";
	public static final String EPSG = "EPSG";
	public static final String USER = "USER";
	public static final String WORLD = "WORLD";

	/**
	 * EPSG codes for WGS84 UTM zones are these bases plus the zone number, e.g. zone 32 north is
	 * 32632.
	 */
	private static final int EPSG_UTM_BASE_NORTH = 32600;
	private static final int EPSG_UTM_BASE_SOUTH = 32700;
	
	private static final Log log;

	static {
		log = Activator.getDefault().log;
	}
	

	/**
	 * Authority to (code to CoordSys); null until getProjections fills it.
	 */
	private static Map<String, Map<String, CoordSys>> PROJECTIONS;

	/**
	 * Projection name to description, built lazily by getDescription and cleared when a user
	 * system is added.
	 */
	private static Map<String, String> PROJ2DESC; 
	
	
	/**
	 * Cache of projection name to every registered system using it, filled on demand by
	 * getProjectionList and appended to by addUserCoordSys.
	 */
	private static Map<String, List<CoordSys>> PROJ2PROJECTION = new HashMap<String, List<CoordSys>>();

	// database root-node
	private static CoordSysDBNode root = new CoordSysDBNode("/");

	/**
	 * Pairs of (resource file, authority); the order also sets which authority wins when a bare
	 * code is looked up.
	 */
	protected static final String FILES[] = { "simple", SIMPLE, "ESRI", ESRI, "EPSG", EPSG, "world", WORLD };

	
	private static final String EPSG_WEBMERCATOR = "EPSG:3857"; 
	private static final String EPSG_WGS84       = "EPSG:4326";
	

	/**
	 * Reader that, after the first comment character on a line, turns any further comment
	 * characters on that line into spaces. The tokenizer uses the same character as a quote, so
	 * each comment becomes one quoted token running to the end of the line.
	 */
	static class CommentReader extends FilterReader {
		boolean inComment;
		int commentChar;

		CommentReader(Reader in, int commentChar) {
			super(in);
			this.commentChar = commentChar;
		}

		/**
		 * A line break always ends the comment state, so the next line starts fresh.
		 */
		@Override
    	public int read() throws IOException {
			int c = super.read();
			if (!inComment && c == commentChar) {
				inComment = true;
				return c;
			}
			if (c == '\r' || c == '\n') {
				inComment = false;
				return c;
			}
			if (inComment) {
				if (c == commentChar)
					return ' ';
				else
					return c;
			}
			return c;
		}

		/**
		 * Filled one character at a time through read() so the comment handling applies; returns
		 * -1 only when nothing was read before end of stream.
		 */
		@Override
    	public int read(char buf[], int off, int len) throws IOException {
			for (int i = 0; i < len; i++) {
				
				int c = read();
				if (c < 0)
					return i == 0 ? -1 : i;
				buf[i + off] = (char) c;
			}

			return len;
		}
	}


	/**
	 * Reads the coordinate systems from a text file resource.
	 * 
	 * @param resource - the name of the file
	 * @param auth - the authority / category
	 * @param projections - the target map to receive the parsed coodinate systems. 
	 * 
	 * @throws IOException
	 */
	protected static void readProjectionFile(String resource, String auth, Map<String, CoordSys> projections) throws IOException {
		BufferedReader in = null;

		try {

			StringBuilder tb = new StringBuilder();
			
			// Resources are read from the /cslib/ folder on the classpath.
			InputStream is = CoordSysFactory.class.getResourceAsStream("/cslib/" + resource);
			
			in = new BufferedReader(new CommentReader(new InputStreamReader(is, StandardCharsets.UTF_8), '#'));
			StreamTokenizer st = new StreamTokenizer(in);
			// '#' quotes a token up to the end of the line, giving the comment text as sval with
			// ttype '#'.
			st.quoteChar('#');

			// Clearing digits, '.', '-' and '+' turns off number parsing, so values like "-0.5"
			// come back as words.
			st.ordinaryChars('0', '9');
			st.ordinaryChars('.', '.');
			st.ordinaryChars('-', '-');
			st.ordinaryChars('+', '+');

			// These characters become word characters so values with paths, brackets, commas and
			// signs stay one token.
			st.wordChars('0', '9');
			st.wordChars('\'', '\'');
			st.wordChars('/', '/');
			st.wordChars('\"', '\"');
			st.wordChars('(', ')');
			st.wordChars('_', '_');
			st.wordChars('.', '.');
			st.wordChars('-', '-');
			st.wordChars('+', '+');
			st.wordChars(',', ',');
			st.wordChars('@', '@');
			

			nextToken(st, tb);
			
			// Each entry has the form "<code> +key=value ... <>"; the loop ends at the first token
			// that is not '<'.
			while (st.ttype == '<') {
				nextToken(st, tb);
				if (st.ttype != StreamTokenizer.TT_WORD)
					throw new IOException(st.lineno() + ": Word expected after '<'");
				String code = st.sval;

				nextToken(st, tb);
				if (st.ttype != '>')
					throw new IOException(st.lineno() + ": '>' expected");
				nextToken(st, tb);
				Map<String, String> m = new LinkedHashMap<String, String>();

				// Reads key/value tokens until the '<' of the closing "<>".
				while (st.ttype != '<') {
					if (st.ttype == '+')
						nextToken(st, tb);
					if (st.ttype != StreamTokenizer.TT_WORD)
						throw new IOException(resource + ':' + st.lineno() + ": Word expected after '+', got "
						        + toString(st));

					String key = st.sval;

					// "+south" is the one flag without a value; it is stored as key "south" with
					// an empty value.
					if (key.equals("+south")) {
						m.put("south", "");
						nextToken(st, tb);
						continue;
					}

					nextToken(st, tb);

					// A key not followed by '=' is dropped, and parsing resumes at the token
					// already read.
					if (st.ttype == '=') { // must be value(s) after key name
						nextToken(st, tb);

						StringBuffer val = new StringBuffer(st.sval);
						
						// Title words are joined with single spaces until a token that starts with
						// '+' or is not a word, e.g. "+title=Swiss Grid +proj" gives "Swiss Grid".
						if (key.equals("+title")) {
							do {
								// a title may consist of several words
								nextToken(st, tb);
								if(st.sval == null || st.sval.startsWith("+"))
									break;
								val.append(' ').append(st.sval);
							} while (st.sval != null && !st.sval.startsWith("+") && !st.sval.startsWith(">"));
						} else {
							nextToken(st, tb);
						}

						// Keys are stored without the leading '+', so "+proj" becomes "proj".
						if (key.startsWith("+"))
							key = key.substring(1);

						m.put(key, val.toString());
					}
				}
				nextToken(st, tb);

				if (st.ttype != '>')
					throw new IOException(resource + ':' + st.lineno() + ": '<>' expected, got " + toString(st));

				try {
					CoordSys.setAuthorityAndCode(m, auth, code);

					// Without a title, the text of the comment lines read before this point is
					// used as the title.
					if (m.get("title") == null || (m.get("title").length() == 0 && tb.length() > 0))
						CoordSys.setTitle(m, tb.toString().trim());
					
					// Any failure while building the entry skips it, and parsing continues with
					// the next entry.
					CoordSys cs = new CoordSys(m);
					projections.put(code, cs);

				} catch (Throwable e) {
				}

				nextToken(st, tb);
			}

		} finally {
			if(in != null)
				in.close();
		}

	}

	/**
	 * Renders the current token for error messages.
	 */
	private static String toString(StreamTokenizer st) {
		switch (st.ttype) {
		case StreamTokenizer.TT_WORD:
			return st.sval;
		case StreamTokenizer.TT_NUMBER:
			return Double.toString(st.nval);
		case StreamTokenizer.TT_EOL:
			return "EOL";
		case StreamTokenizer.TT_EOF:
			return "EOF";
		default:
			return Character.toString((char) st.ttype);
		}
	}

	/**
	 * Reads the next token and skips comment tokens, collecting their text in tb; tb is cleared
	 * only when a new run of comments starts, and consecutive comment lines are joined without
	 * separators.
	 */
	private static void nextToken(StreamTokenizer st, StringBuilder tb) throws IOException {
		st.nextToken();

		if(st.ttype == '+') {
			System.out.println(st.sval);
		}
		
		
		if (st.ttype == '#')
			tb.setLength(0);
		
		while (st.ttype == '#') {
			tb.append(st.sval);
			st.nextToken();
		}
	}


	/**
	 * Tries the authority as given, then upper-cased, so "epsg" finds the EPSG table; returns null
	 * for an unknown authority or code.
	 */
	private static CoordSys getProjection(String auth, String code) {

		getProjections();
		
		Map<String, CoordSys> sm = PROJECTIONS.get(auth);
		if (sm == null) {
			sm = PROJECTIONS.get(auth.toUpperCase());
		}
		
		
		if (sm == null)
			return null;
		
		return sm.get(code);
	}


	/**
	 * Synchronized lazy load: the first call parses all resource files, then the user table, then
	 * builds the tree; later calls just return the root.
	 */
	public static synchronized CoordSysDBNode getProjections() {
		if (PROJECTIONS == null) {
			PROJECTIONS = new LinkedHashMap<String, Map<String, CoordSys>>();

			for (int i = 0; i < FILES.length; i += 2) {

				Map<String, CoordSys> sm = PROJECTIONS.get(FILES[i + 1]);

				if (sm == null) {
					sm = new TreeMap<String, CoordSys>(new Comparator<String>() {

						// Numeric codes are left-padded to 20 digits so they sort by value, e.g.
						// "900" before "3857"; padded numbers start with '0' and so sort before
						// names.
						public int compare(String s1, String s2) {

							if (TextUtilities.isNumber(s1))
								s1 = TextUtilities.repeat('0', 20 - s1.length()) + s1;
							if (TextUtilities.isNumber(s2))
								s2 = TextUtilities.repeat('0', 20 - s2.length()) + s2;
							return s1.compareTo(s2);
						}

					});
					
					PROJECTIONS.put(FILES[i + 1], sm);
				}
				
				// A missing or broken resource is only logged; the other files still load.
				try {
					readProjectionFile(FILES[i], FILES[i + 1], sm);
				} catch (IOException e) {
					log.warning(e);
				}
				
			}

			// User entries map "AUTH:CODE" to WKT; each is turned into PROJ.4 parameters through
			// GDAL, and a bad entry is logged and skipped.
			Properties user = getUserDB();
			for (Map.Entry<Object, Object> e : user.entrySet()) {
				
				String[] st = e.getKey().toString().split(":");

				Map<String, CoordSys> sm = PROJECTIONS.get(st[0]);

				if (sm == null) {
					sm = new TreeMap<String, CoordSys>();
					
					PROJECTIONS.put(st[0], sm);
				}

				try {
					SpatialReference sr = new SpatialReference(e.getValue().toString());

					String[] info = { null };
					sr.ExportToProj4(info);

					Map<String, String> m = Projections.mapProjInfo(info[0]);
					CoordSys.setAuthorityAndCode(m, st[0], st[1]);

					setTitleFromSR(sr, m);

					// Frees the native GDAL object once its data has been copied into the map.
					sr.delete();

					CoordSys cs = new CoordSys(m);
					sm.put(st[1], cs);

				} catch (Throwable ex) {
					log.warning(ex);
				}
			}

			// create database
			for (Map<String, CoordSys> sm : PROJECTIONS.values()) {
				// The tree is built only after all tables are complete.
				for (CoordSys cs : sm.values()) {
					insert(cs);
				}
			}

		}

		return root;
	}

	private static void insert(CoordSys cs) {

		// A title starting with "PATH:" gives the tree path; otherwise the path is
		// "/authority/code", e.g. "/EPSG/4326".
		String title = cs.getRawTitle();

		if (title == null || !title.startsWith("PATH:"))
			title = "/" + format(cs.getAuthority()) + "/" + cs.getCode();

		String[] s = TextUtilities.split(title, '/');
		// Insertion starts at index 1, skipping the segment before the first '/'.
		insert(root, 1, s, cs);
	}

	/**
	 * Display names for the World and user authorities in the tree.
	 */
	private static String format(String auth) {
		if (WORLD.equals(auth)) return "World";
		if (USER.equals(auth)) return "<custom>";
		return auth;
	}

	/**
	 * Walks or creates one node per path segment; the last segment becomes the leaf holding cs,
	 * and a repeated path replaces the earlier leaf.
	 */
	private static void insert(CoordSysDBNode parent, int index, String[] s, CoordSys cs) {

		if (index == s.length - 1) {
			parent.children.put(s[index], cs);
			cs.parent = parent;
		} else {
			CoordSysDBNode node = parent.children.get(s[index]);

			if (node == null) {
				node = new CoordSysDBNode(s[index]);
				parent.children.put(s[index], node);
				node.parent = parent;
			}

			insert(node, index + 1, s, cs);
		}
	}

	/**
	 * "AUTH:CODE" is split at the first ':', e.g. "No_Projection:Meter"; a bare code is tried
	 * against each authority in FILES order, returning the first match or null.
	 */
	private static CoordSys getCS_CODE(String code) {
		int divider = code.indexOf(':');
		if (divider >= 0)
			return getProjection(code.substring(0, divider), code.substring(divider + 1));

		for (int i = 0; i < FILES.length; i += 2) {
			CoordSys cs = getProjection(FILES[i + 1], code);
			if(cs != null) {
				return cs;
			}
		}
		return null;
	}

	/**
	 * Descriptions come from PROJ.4's projection list in the form "name:desc;name:desc"; items
	 * without ':' are ignored.
	 */
	public static synchronized String getDescription(String proj) {
		
		if(PROJ2DESC == null) {
			PROJ2DESC = new HashMap<String, String>();
			for(String p : TextUtilities.split(Projections.getProjectionList(), ';')) {
				int idx = p.indexOf(':');
				if(idx >= 0) {
					PROJ2DESC.put(p.substring(0, idx), p.substring(idx + 1));
				}
			}
		}
		
		return PROJ2DESC.get(proj);
	}
	
	/**
	 * Return UTM system for a position given in the supplied coordinate system. 
	 * @param cs - coordinate system of the position
	 * @param lon - x / longitude
	 * @param lat - y / latitude
	 * @return UTM CoordSys
	 */
	public static CoordSys getUTM_CSforLonLat(CoordSys cs, double lon, double lat) throws ProjectionException {
		
		// Single-element arrays because the projection calls work on arrays in place; geographic
		// inputs are converted to radians before being unprojected to lon/lat degrees.
		double[] x = new double[] {lon};
		double[] y = new double[] {lat};
		if(! cs.isPCS()) {
			CoordSys.toRad(x);
			CoordSys.toRad(y);
		}
		
		cs.unproject2DLonLatDeg(x, y);
		
		return getUTM_CSforLonLat(x[0], y[0]);
	}


	/**
	 * Return UTM system for the supplied lon/lat position.  
	 * @param lon - longitude
	 * @param lat - latitude
	 * @return suitable EPSG UTM CoordSys (WGS84)
	 */
	public static CoordSys getUTM_CSforLonLat(double lon, double lat) {

		// Latitude 0 counts as north. Example: lon 8.5, lat 47 gives zone 32 and code "32632"; the
		// same lon at lat -10 gives "32732".
		getProjections();

		int zone = getLongZone(lon);
		if (lat >= 0)
			zone += EPSG_UTM_BASE_NORTH; 
		else 
			zone += EPSG_UTM_BASE_SOUTH; 
		

		return getProjection(EPSG, Integer.toString(zone));
	}
	
	
	/**
	 * 
	 * @param lon
	 * @return UTM zone number for the longitude
	 */
	private static int getLongZone(double lon) {
		// Six-degree zones counted from -180, e.g. lon 8.5: (188.5 / 6) = 31.4, truncated to 31,
		// plus 1 is 32.
		return (int) ((lon + 180.0) / 6.0) + 1;
	}

	
	private static CoordSys getCS_PROJ4(String proj4) throws ProjectionException {

		getProjections();

		CoordSys cs = null;

		// Matching order: authority and code from the string, the code alone, the title, parameter
		// equality, and finally registration as a new user system.
		Map<String, String> map = Projections.mapProjInfo(proj4);

		if (map.containsKey("__auth") && map.containsKey("__code")) {
			cs = getCS_CODE(map.get("__auth") + ':' + map.get("__code"));
			if (cs != null)
				return cs;
		}

		if (map.containsKey("__code")) {
			cs = getCS_CODE(map.get("__code"));
			if (cs != null)
				return cs;
		}

		// The title is upper-cased and reduced to its last path segment, then compared
		// case-insensitively with every registered title.
		if (map.containsKey("title")) {
			String title = map.get("title").toUpperCase();

			if (title != null && title.startsWith("PATH:"))
				title = title.substring(title.lastIndexOf('/') + 1, title.length());

			for (Map<String, CoordSys> sm : PROJECTIONS.values())
				for (CoordSys pcs : sm.values())
					if (pcs.getTitle() != null && pcs.getTitle().toUpperCase().equals(title)) {
							return pcs;
					}
		}

		cs = new CoordSys(map);

		CoordSys css = resolve(cs);
		if (css != null)
			return css;

		log.warning("Custom coordinate system '" + cs.getAuthorityAndCode() + "' in use"); //$NON-NLS-1$ //$NON-NLS-2$

		return addUserCoordSys(cs, null);
	}
	
	
	/**
	 * With AUTH_CODE a missing entry gives null rather than an exception.
	 */
	public static CoordSys getWebmercator() throws ProjectionException {
		return getCoordinateSystem(Format.AUTH_CODE, EPSG_WEBMERCATOR);
	}
	
	
	/**
	 * Same as getWebmercator, but a ProjectionException becomes null.
	 */
	public static CoordSys getWebmercatorNullable() {
		try {
			return getCoordinateSystem(Format.AUTH_CODE, EPSG_WEBMERCATOR);
		} catch (ProjectionException e) {
			return null;
		}
	}
	
	
	public static CoordSys getWgs84() throws ProjectionException {
		return getCoordinateSystem(Format.AUTH_CODE, EPSG_WGS84);
	}
	
	
	/**
	 * Same as getWgs84, but a ProjectionException becomes null.
	 */
	public static CoordSys getWgs84Nullable() {
		try {
			return getCoordinateSystem(Format.AUTH_CODE, EPSG_WGS84);
		} catch (ProjectionException e) {
			return null;
		}
	}
	
	
	public static CoordSys getCoordinateSystem(Format format, String spec) throws ProjectionException {


		// A null spec gives null for every format.
		if (spec == null)
			return null;

		switch (format) {
			// UNKNOWN tries code, ESRI .prj and PROJ.4 in turn, ignoring each failure, and returns
			// null if none matches.
			case UNKNOWN:
				CoordSys cs = null;
				try {
					cs = getCS_CODE(spec);
				} catch (Throwable e) {
				}
				if (cs != null)
					return cs;
				try {
					cs = getCS_ESRI_PRJ(spec);
				} catch (Throwable e) {
				}
				if (cs != null)
					return cs;
				try {
					cs = getCS_PROJ4(spec);
				} catch (Throwable e) {
				}
				return cs;
			case AUTH_CODE:
				return getCS_CODE(spec);
			case PROJ4:
				return getCS_PROJ4(spec);
			case ESRI_PRJ:
				return getCS_ESRI_PRJ(spec);
			case WKT:
				return getCS_WKT(spec);
		}

		// Reached only for a format without a case above.
		throw new ProjectionException("Unable to create Coordinate System from '" + spec + "'");
	}

	private static CoordSys getCS_WKT(String wkt) throws ProjectionException {
		// The native object is freed in finally even when conversion throws; fromSpatialReference
		// does not free it.
		SpatialReference sref = new SpatialReference(wkt);
		
		try {
			return fromSpatialReference(sref);
		} finally {
			sref.delete();
		}
	}

	private static CoordSys getCS_ESRI_PRJ(String prj) throws ProjectionException {

		// ESRI text is passed as a single element of the line vector GDAL expects.
		SpatialReference sref = new SpatialReference("");

		Vector<String> esri = new Vector<String>();
		esri.add(prj);

		sref.ImportFromESRI(esri);

		try {
			return fromSpatialReference(sref);
		} finally {
			sref.delete();
		}
	}

	/**
	 * Nodes searched for authority name and code; null means the root node. The first non-null
	 * name and code found are kept, so they may come from different nodes.
	 */
	private static final String NODES[] = { null, "AUTHORITY", "PROJCS", "GEOGCS", "GEOGCS|UNIT" };
	private static final String PRJNODES[] = { null, "AUTHORITY", "PROJCS" };

	private static final String AUTHS[] = { EPSG, ESRI, WORLD };

	private static final String FEET[] = { "(US Feet)", "(Intl Feet)" };

	private static final String METER[] = { "(Meter)" };

	private static final String NONE[] = { "" };

	private static CoordSys fromSpatialReference(SpatialReference sr) throws ProjectionException {

		getProjections();

		String name = null;

		String auth = null;
		String code = null;

		// Projected systems are searched only at the root, AUTHORITY and PROJCS; geographic ones
		// also at GEOGCS and its unit.
		if (sr.IsProjected() != 0) {
			name = sr.GetAttrValue("PROJCS", 0);

			for (String s : PRJNODES) {
				if (auth == null)
					auth = sr.GetAuthorityName(s);
				if (code == null)
					code = sr.GetAuthorityCode(s);
			}

		} else {
			name = sr.GetAttrValue("GEOGCS", 0);

			for (String s : NODES) {
				if (auth == null)
					auth = sr.GetAuthorityName(s);
				if (code == null)
					code = sr.GetAuthorityCode(s);
			}
		}

		// Check whether AUTH & CODE match a projection from our table.
		if (code != null) {
			// Without an authority the bare code is searched across all tables.
			CoordSys cs = getCS_CODE((auth == null ? "" : auth + ':') + code);
			if (cs != null)
				return cs;
		}

		if (name != null) {
			name = name.replace('_', ' ');

			if (name != null && name.startsWith("PATH:"))
				name = name.substring(name.lastIndexOf('/') + 1, name.length());

			// A trailing unit word is cut, keeping the space, and tried as a bracketed suffix,
			// e.g. "X Feet" matches "X (US Feet)" or "X (Intl Feet)"; with no unit word the title
			// must match exactly.
			String[] suffix = NONE;

			if (name.endsWith(" Feet")) {
				suffix = FEET;
				name = name.substring(0, name.length() - 4);
			} else if (name.endsWith(" Meter")) {
				suffix = METER;
				name = name.substring(0, name.length() - 5);
			}

			// Titles are searched in the EPSG, ESRI and World tables, in that order.
			for (String a : AUTHS) {
				Collection<CoordSys> map =PROJECTIONS.get(a).values();

				for (CoordSys cs : map)
					if (cs.getTitle().startsWith(name)) {
						for (String s : suffix) {
							if (cs.getTitle().equals(name + s))
								return cs;
						}
					}
			}
		}

		// Unmatched systems are rebuilt from PROJ.4 output, compared by parameters, and otherwise
		// registered with this spatial reference.
		String[] proj4 = { null };

		sr.ExportToProj4(proj4);

		Map<String, String> m = Projections.mapProjInfo(proj4[0]);
		setTitleFromSR(sr, m);

		CoordSys.setAuthorityAndCode(m, auth, code);

		CoordSys cs = new CoordSys(m);

		CoordSys css = resolve(cs);
		if (css != null)
			return css;

		return addUserCoordSys(cs, sr);
	}

	private static void setTitleFromSR(SpatialReference sr, Map<String, String> m) {

		// Sets the PROJCS or GEOGCS name as title, with '_' as spaces, only if the map has no
		// non-empty title.
		String title = sr.IsProjected() != 0 ? sr.GetAttrValue("PROJCS", 0) : sr.GetAttrValue("GEOGCS", 0);

		if (title != null && (m.get("title") == null || m.get("title").length() == 0))
			CoordSys.setTitle(m, title.replace('_', ' '));
	}

	private static CoordSys resolve(CoordSys cs) {

		// Returns the first registered system with the same projection name that equals cs, or
		// null.
		List<CoordSys> projections = getProjectionList(cs.getProjection());

		for (CoordSys pcs : projections) {
			if (pcs.equals(cs)) {
				return pcs;
			}
		}

		// utm and tmerc systems may match each other
		List<CoordSys> pl = null;
		// A tmerc definition may equal a registered utm entry and the reverse, so the other list
		// is searched too.
		if (cs.getProjection().equals("utm"))
			pl = getProjectionList("tmerc");

		if (cs.getProjection().equals("tmerc"))
			pl = getProjectionList("utm");

		if (pl != null) {
			for (CoordSys pcs : pl) {
				if (pcs.equals(cs)) {
					return pcs;
				}
			}
		}

		return null;
	}

	private static final String USERDB = "CityEngine_User_Projections.xml";
	private static Properties userDB = null;
	private static boolean userDbUnreadable = false;
	
	/**
	 * The user table lives in the temp directory returned by IOUtilities.
	 */
	private static File getUserDbPath() {
		return new File(IOUtilities.getTempDir(), USERDB);
	}

	private static CoordSys addUserCoordSys(CoordSys css, SpatialReference sref) throws ProjectionException {

		// Cleared so getDescription rebuilds its table on the next call.
		PROJ2DESC = null;
		
		boolean dispose = false;

		// Without a spatial reference, one is built from the PROJ.4 text and named after the
		// title, then freed below.
		if (sref == null) {
			sref = new SpatialReference("");
			dispose = true;
			sref.ImportFromProj4(css.getPROJ4Description());
			sref.SetAttrValue(sref.IsProjected() != 0 ? "PROJCS" : "GEOGCS", css.getTitle());
		}

		Map<String, String> m = Projections.mapProjInfo(css.getPROJ4Description());

		String auth = css.getAuthority();
		if (auth == null)
			auth = USER;
		
		String code = css.getCode();
		// New codes are 10000 plus the user table size, e.g. 3 saved entries give "10003".
		if (code == null)
			code = Integer.toString(10000 + getUserDB().size());

		CoordSys.setAuthorityAndCode(m, auth, code);

		CoordSys cs = new CoordSys(m);

		// The new system joins the cached projection list, its authority map and the tree, so
		// later resolve calls and lookups find it.
		List<CoordSys> cl = getProjectionList(css.getProjection());
		cl.add(cs);

		Map<String, CoordSys> sm = PROJECTIONS.get(auth);

		if (sm == null) {
			sm = new TreeMap<String, CoordSys>();
			PROJECTIONS.put(auth, sm);
		}
		
		sm.put(code, cs);

		insert(cs);

		// The user table stores WKT under "auth:code", the same form getProjections reads back.
		String[] info = { null };
		sref.ExportToWkt(info);

		if (dispose)
			sref.delete();

		getUserDB().put(auth + ':' + code, info[0]);

		// The whole user table is rewritten on each addition, unless its file could not be read. A
		// failed write is only logged, and the system stays registered for this session.
		if (userDbUnreadable)
			return cs;
		FileOutputStream os = null;
		try {
			os = new FileOutputStream(getUserDbPath());
			getUserDB().storeToXML(os, USERDB + ' ' + new Date());
		} catch (Throwable e) {
			log.warning(e);
		} finally {
			IOUtilities.closeWithoutException(os);
		}

		return cs;
	}

	private static synchronized Properties getUserDB() {
		if (userDB == null) {
			userDB = new Properties();

			// A missing or unreadable file leaves an empty table; it is loaded only once. A file
			// that exists but can't be read is kept: the table is not written over it.
			try (FileInputStream in = new FileInputStream(getUserDbPath())) {
				userDB.loadFromXML(in);
			} catch (Throwable e) {
				if (getUserDbPath().exists()) {
					userDbUnreadable = true;
					log.warning(e);
				}
			}
		}
		return userDB;
	}

	
	/**
	 * "longlat" and "lonlat" share one cache entry under "lonlat". The list is built once from all
	 * registered systems and then kept.
	 */
	private static List<CoordSys> getProjectionList(String proj) {

		getProjections();

		if (proj.equals("longlat"))
			proj = "lonlat";
		
		List<CoordSys> pl = PROJ2PROJECTION.get(proj);

		if (pl == null) {
			pl = new ArrayList<CoordSys>();

			for (Map<String, CoordSys> sm : PROJECTIONS.values())
				for (CoordSys cs : sm.values())
					if (cs.getProjection().equals(proj) || proj.equals("lonlat") && cs.getProjection().equals("longlat"))
							pl.add(cs);

			PROJ2PROJECTION.put(proj, pl);
		}

		return pl;
	}

	/**
	 * Set on the first successful getNullProjection call.
	 */
	private static CoordSys NULL_PROJECTION;
	
	/**
	 * How getCoordinateSystem parses its spec; UNKNOWN tries several parsers.
	 */
	public enum Format {
		UNKNOWN,
		AUTH_CODE,
		PROJ4,
		ESRI_PRJ,
		WKT
	}

	public static synchronized CoordSys getNullProjection() {
		// If loading fails the failure is logged and null returned; the next call tries again.
		if (NULL_PROJECTION == null) {
			
			try {
				NULL_PROJECTION = getCoordinateSystem(Format.AUTH_CODE, "No_Projection:Meter");
			} catch (Throwable t) {
				log.severe("Could not initilize projection engine.", t);
			}
		}
		return NULL_PROJECTION;
	}

}
