package com.talmetra.coords;

import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.corebounce.collections.CollectionUtilities;
import org.corebounce.math.MathUtilities;
import org.corebounce.util.TextUtilities;
import org.gdal.osr.SpatialReference;
import org.proj4.Projections;

/**
 * Representation of a coordinate system.
 */
public class CoordSys extends CoordSysDBNode {
	/**
	 * Describes how to convert value in units of the coordinate system to meter.
	 */
	private static final String TO_METER = "to_meter";
	
	/**
	 * Maximum relative difference between units of two coordinate system for
	 * them to be considered the same.
	 */
	private static final double MAX_REL_UNIT_DIFF = 20.0e-06;
	
	private static final String PROJECTION = "proj";

	/**
	 * {@link String} values for which a coordinate system can be considered geographic.
	 */
	private static final String[] GEOGRAPHIC_COORDSYS = {
		"longlat",
		"lonlat"
	};
	
	/**
	 * Code for the CoordSys.
	 */
	public static final String CODE = "__code";

	/**
	 * Authority for the CoordSys.
	 */
	public static final String AUTHORITY = "__auth";

	/**
	 * Name for the CoordSys.
	 */
	public static final String TITLE = "title";

	/**
	 * Prefix for a path-like title.
	 */
	public static final String PATH_PREFIX = "PATH:";
	
	/**
	 * Key of the "no_defs" directive in the proj4 strings.
	 */
	public static final String NO_DEFS = "no_defs";
	
	/**
	 * Key in the proj4 strings indicating that the P4 string was specified with +south.
	 */
	public static final String SOUTH = "south";

	/**
	 * {@link Pattern} used to determine if a string can be understood as parsable double
	 * value by the default {@link Double} parsing functions.
	 */
	private static final Pattern NUMBER_REGEX = Pattern.compile("-?\\d+(\\.\\d+)?(e-?\\d+)?");

	/**
	 * Units known by default table.
	 * The keys are the numeric values describing the unit and the values are a corresponding descriptions.
	 */
	private static final HashMap<Double, String> UNITS;

	static {
		UNITS = new HashMap<Double, String>();
		UNITS.put(0.001, "mm");
		UNITS.put(0.01, "cm");
		UNITS.put(1.0, "m");
		UNITS.put(1000.0, "km");
		UNITS.put(0.3048, "ft");
		UNITS.put(20.1168, "chain");
		UNITS.put(0.201168, "link");
		UNITS.put(0.9144, "yard");
		UNITS.put(1852.0, "naut. mile");
		UNITS.put(1609.344, "stat. mile");
		UNITS.put(1.8288, "fathom");
	}
	
	/**
	 * Resource path of a file that holds the names and WKTs of the projections.
	 */
	private static final String NAMES_AND_WKTS_FILE = "/cslib/names.csv";
	
	/**
	 * {@link HashMap} mapping EPSG codes to a {@link NameAndWkt} info about the particular projection.
	 */
	private static final HashMap<Integer, NameAndWkt> NAMES_AND_WKTS;
	
	static {
		NAMES_AND_WKTS = new HashMap<Integer, NameAndWkt>();
		
		Scanner scanner = null;
		try {
			InputStream is = CoordSys.class.getResourceAsStream(NAMES_AND_WKTS_FILE);
			scanner = new Scanner(is);
			// Each record is "code;name;wkt" on one line, so either ';' or a newline ends a field.
			scanner.useDelimiter("(;|\n)");
			// skip the header
			scanner.nextLine();
			while (scanner.hasNext()) {
				int code = scanner.nextInt();
				String name = handleEscapedQuotes(scanner.next());
				String wkt = handleEscapedQuotes(scanner.next());
				NAMES_AND_WKTS.put(code, new NameAndWkt(name, wkt));
			}
		} catch (Throwable t) {
			Activator.getDefault().log.warning("Couldn't load projection names and WKTs.", t);
		} finally {
			if (scanner != null) {
				scanner.close();
			}
		}
	}
	
	/**
	 * Unwraps a CSV-style quoted field and turns doubled quotes into single ones: "a ""b"" c" in
	 * quotes becomes a "b" c. Anything after the last quote is dropped; unquoted fields are
	 * returned unchanged.
	 */
	private static String handleEscapedQuotes(String string) {
		if (!string.startsWith("\"")) {
			return string;
		}
		String quoteFreeString = string.substring(1, string.lastIndexOf("\""));
		return quoteFreeString.replace("\"\"", "\"");
	}
	
	/**
	 * Description of the projection in the proj.4 format.
	 */
	private final LinkedHashMap<String, String> info = new LinkedHashMap<String, String>();

	/**
	 * {@link String} holding the proj.4 description of the projection.
	 */
	private final String proj4desc;
	
	/**
	 * Coordinate system of WGS84.
	 */
	private static CoordSys coordSysWgs84 = null;
	
	/**
	 * Name of the {@value}.
	 */
	private static final String AUTHORITY_STRING = "AUTHORITY";
	
	/**
	 * Classes which encapsulates all functions checking changes to the parameters.
	 * 
	 */
	protected static class Proj4AttributesChecks {
		/**
		 * Absolute tolerance used for all numeric attribute comparisons: metres, degrees or scale
		 * factors alike.
		 */
		protected static double MAX_DEVIATION = 0.001;
		protected static double UTM_SCALE = 0.9996;

		private Proj4AttributesChecks() {
			// no use
		}

		/**
		 * Numeric values equal within MAX_DEVIATION count as unchanged, e.g. "500000" against
		 * "500000.0005". Values that do not parse as numbers are compared as strings.
		 */
		protected static boolean hasSingleArgumentChanged(Map<String, String> args, Map<String, String> newArgs,
				String key) {
			String val1 = args.get(key);
			String val2 = newArgs.get(key);
			if (key.startsWith("lon_") || key.startsWith("lat_")) {
				return hasLonLatChanged(val1, val2);
			} else if (key.equals("proj")) {
				return hasProjectionChanged(args, newArgs, val1, val2);
			} else {
				try {
					if (Math.abs(Double.parseDouble(val2) - Double.parseDouble(val1)) > MAX_DEVIATION) {
						return true;
					}
				} catch (NumberFormatException e) {
					if (val2.compareTo(val1) != 0) {
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * Decides whether a key found only in args carries information that the absence of the key
		 * in newArgs does not. Keys not listed here always count as new; no_defs never does.
		 */
		protected static boolean isSingleArgumentNew(Map<String, String> args, Map<String, String> newArgs, String key) {
			String val1 = args.get(key);
			if (key.equals("ellps")) {
				return isEllipsoidNew(newArgs, args, val1);
			} else if (key.equals("a")) {
				return isANew(newArgs, val1);
			} else if (key.equals("b") || key.equals("f") || key.equals("rf")) {
				return isBNew(newArgs, args);
			} else if (key.startsWith("lon_") || key.startsWith("lat_")) {
				return isLonLatNew(args, newArgs, key, val1);
			} else if (key.equals("k") || key.equals("k_0")) {
				return isScaleNew(args, newArgs, val1);
			} else if (key.equals("x_0") || key.equals("y_0")) {
				return isFalseNorthEastingNew(args, newArgs);
			} else if (key.equals("zone") || key.equals("south")) {
				return hasUtmChanged(args, newArgs);
			} else if (key.equals("units")) {
				// Only a metre unit is the implied default.
				return !(val1.equals("meter") || val1.equals("m"));
			} else if (key.equals("towgs84")) {
				return isToWgs84New(val1);
			} else if (key.equals("no_defs")) {
				return false;
			} else {
				return true;
			}
		}

		/**
		 * A towgs84 list whose components are all within MAX_DEVIATION of zero adds nothing, e.g.
		 * "0,0,0,0,0,0,0".
		 */
		private static boolean isToWgs84New(String toWgs84Value) {
			String[] args = toWgs84Value.split(",");
			for (int i = 0; i < args.length; i++) {
				if (Math.abs(Double.parseDouble(args[i])) > MAX_DEVIATION) {
					return true;
				}
			}

			return false;
		}

		/**
		 * A W or S in a value negates it. Plain decimal strings matching NUMBER_REGEX are parsed
		 * directly; other forms go through readDegree.
		 */
		private static boolean hasLonLatChanged(String value1, String value2) {
			double sign1 = 1;
			double sign2 = 1;
			if (value2.contains("W") || value2.contains("S")) {
				sign1 = -1;
			}
			if (value1.contains("W") || value1.contains("S")) {
				sign2 = -1;
			}
			double val1 = sign1
					* (NUMBER_REGEX.matcher(value2).matches() ? Double.parseDouble(value2) : CoordSysUtilities
							.readDegree(value2));
			double val2 = sign2
					* (NUMBER_REGEX.matcher(value1).matches() ? Double.parseDouble(value1) : CoordSysUtilities
							.readDegree(value1));
			if (Math.abs(val1 - val2) > MAX_DEVIATION) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * lonlat and longlat are synonyms. utm and tmerc are compared through the zone-derived
		 * parameters rather than by name.
		 */
		private static boolean hasProjectionChanged(Map<String, String> args, Map<String, String> newArgs,
				String value1, String value2) {
			if ((value1.equals("lonlat") || value1.equals("longlat")) && (value2.equals("lonlat") || value2.equals("longlat"))) {
				return false;
			} else if (value1.equals("utm") && value2.equals("tmerc")) {
				return hasUtmChanged(args, newArgs);
			} else if (value1.equals("tmerc") && value2.equals("utm")) {
				return hasUtmChanged(newArgs, args);
			} else if (value2.compareTo(value1) != 0) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * The first map holds the ellipsoid key and the second the other description; the assert
		 * states that the second must define the minor axis or a datum.
		 */
		private static boolean isEllipsoidNew(Map<String, String> args, Map<String, String> newArgs, String value) {
			assert args.containsKey("b") || args.containsKey("f") || args.containsKey("rf")
					|| args.containsKey("datum");
			double a1 = EllipsoidDefinitions.getAFromEllipsoid(value);
			double a2 = args.containsKey("a") ? Double.parseDouble(args.get("a")) : EllipsoidDefinitions
					.getAFromDatum(args.get("datum"));
			double b1 = CoordSysUtilities.calculateBFromArgs(newArgs);
			double b2 = CoordSysUtilities.calculateBFromArgs(args);
			if (Math.abs(a1 - a2) > MAX_DEVIATION || (Math.abs(b1 - b2) > MAX_DEVIATION)) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * With neither ellps nor datum in the other map, there is no semi-major axis to compare
		 * against, so an explicit a is always new.
		 */
		private static boolean isANew(Map<String, String> args, String value) {
			if (args.containsKey("ellps")) {
				if (Math.abs(Double.parseDouble(value) - EllipsoidDefinitions.getAFromEllipsoid(args.get("ellps"))) > MAX_DEVIATION) {
					return true;
				} else {
					return false;
				}
			} else if (args.containsKey("datum")) {
				if (Math.abs(Double.parseDouble(value) - EllipsoidDefinitions.getAFromDatum(args.get("datum"))) > MAX_DEVIATION) {
					return true;
				} else {
					return false;
				}
			} else {
				return true;
			}
		}

		private static boolean isBNew(Map<String, String> args, Map<String, String> newArgs) {
			if (!(args.containsKey("b") || args.containsKey("f") || args.containsKey("rf") || args
					.containsKey("ellps") || args.containsKey("datum"))) {
				return true;
			} else if (Math.abs(CoordSysUtilities.calculateBFromArgs(newArgs) - CoordSysUtilities.calculateBFromArgs(args)) > MAX_DEVIATION) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Looks for a matching key of the same kind in newArgs: for "lat_ts" it tries lat_0, then
		 * lat_1, then latc. Without one, any non-zero angle counts as new.
		 */
		private static boolean isLonLatNew(Map<String, String> args, Map<String, String> newArgs, String key,
				String value) {
			String coreString = key.substring(0, 4);
			String key2;
			if (newArgs.containsKey(coreString + "0")) {
				key2 = coreString + "0";
			} else if (newArgs.containsKey(coreString + "1")) {
				key2 = coreString + "1";
			} else {
				key2 = coreString.substring(0, 3) + "c";
			}
			if (newArgs.containsKey(key2)) {
				return hasLonLatChanged(value, newArgs.get(key2));
			} else if (args.containsKey("proj") && args.get("proj").equals("tmerc") && newArgs.containsKey("proj")
					&& newArgs.get("proj").equals("utm")) {
				return hasUtmChanged(newArgs, args);
			} else {
				double sign1 = 1;
				double val1;
				if (value.contains("W") || value.contains("S")) {
					sign1 = -1;
				}
				val1 = sign1
						* (NUMBER_REGEX.matcher(value).matches() ? Double.parseDouble(value) : CoordSysUtilities
								.readDegree(value));
				if (val1 != 0) {
					return true;
				} else {
					return false;
				}
			}
		}

		/**
		 * k_0 wins over k when the other map has both. With no scale there, the implied default is
		 * 0.9996 for utm and 1 otherwise.
		 */
		private static boolean isScaleNew(Map<String, String> args, Map<String, String> newArgs, String value) {
			String scaleKey = null;
			if (newArgs.containsKey("k")) {
				scaleKey = "k";
			}
			if (newArgs.containsKey("k_0")) {
				scaleKey = "k_0";
			}
			if (scaleKey != null) {
				if (Math.abs(Double.parseDouble(newArgs.get(scaleKey)) - Double.parseDouble(value)) > MAX_DEVIATION) {
					return true;
				} else {
					return false;
				}
			} else if (args.containsKey("proj") && args.get("proj").equals("tmerc") && newArgs.containsKey("proj")
					&& newArgs.get("proj").equals("utm")) {
				return hasUtmChanged(newArgs, args);
			} else {
				double val = Double.parseDouble(value);
				if (args.containsKey("proj") && args.get("proj").equals("utm")) {
					if (Math.abs(val - UTM_SCALE) > MAX_DEVIATION) {
						return true;
					} else {
						return false;
					}
				} else if (Math.abs(val - 1) > MAX_DEVIATION) {
					return true;
				}
			}
			return false;
		}

		/**
		 * A false easting or northing missing from the other map always counts as new, except when
		 * utm parameters are compared with tmerc ones.
		 */
		private static boolean isFalseNorthEastingNew(Map<String, String> args, Map<String, String> newArgs) {
			if (args.containsKey("proj") && args.get("proj").equals("tmerc") && newArgs.containsKey("proj")
					&& newArgs.get("proj").equals("utm")) {
				return hasUtmChanged(newArgs, args);
			} else {
				return true;
			}
		}

		/**
		 * The first map must hold the utm parameters with zone and the second the tmerc
		 * parameters. Returns true straight away unless the first has zone and the second has
		 * k_0 or k, lon_0, lat_0, x_0 and y_0; otherwise false only when every tmerc value lies
		 * within MAX_DEVIATION of the value derived from the zone.
		 */
		private static boolean hasUtmChanged(Map<String, String> args, Map<String, String> newArgs) {
			String scale = newArgs.containsKey("k_0") ? newArgs.get("k_0") : newArgs.get("k");
			boolean hasZoneAndScale = (args.containsKey("zone") && scale != null);
			boolean hasOrigin = newArgs.containsKey("lon_0") & newArgs.containsKey("lat_0");
			boolean hasFalseOrigin = newArgs.containsKey("x_0") & newArgs.containsKey("y_0");
			if (!(hasZoneAndScale & hasOrigin & hasFalseOrigin)) {
				return true;
			}
			// central meridian of the UTM zone
			double zone = 6 * Integer.parseInt(args.get("zone")) - 183;

			// The multiplier is 1 when the first map has south and 0 otherwise; it scales
			// 10000000 to give the expected y_0.
			int multiplier = args.containsKey("south") ? 1 : 0;
			boolean result = hasLonLatChanged(Double.toString(zone), newArgs.get("lon_0"));
			result |= hasLonLatChanged("0", newArgs.get("lat_0"));
			result |= Math.abs(Double.parseDouble(newArgs.get("x_0")) - 500000) > MAX_DEVIATION;
			result |= Math.abs(Double.parseDouble(newArgs.get("y_0")) - multiplier * 10000000) > MAX_DEVIATION;
			result |= Math.abs(Double.parseDouble(scale) - UTM_SCALE) > MAX_DEVIATION;
			return result;
		}
	}
	
	/**
	 * Struct like class holding a name along with an WKT.
	 */
	private static final class NameAndWkt {
		/**
		 * The name.
		 */
		public final String name;
		
		/**
		 * A WKT representation.
		 */
		public final String wkt;
		
		/**
		 * Initialize the {@link NameAndWkt} with a {@code name} and an associated {@code wkt} value.
		 * @param name {@link #name} value.
		 * @param wkt {@link #wkt} value.
		 */
		public NameAndWkt(String name, String wkt) {
			super();
			this.name = name;
			this.wkt = wkt;
		}
	}
	
	/**
	 * Initialize the coordinate system description with {@code info} describing the coordinate system
	 * in the proj.4 format.
	 * @param info description of the projection in the proj.4 format.
	 * @throws ProjectionException when a {@link ProjectionException} error occurs.
	 */
	public CoordSys(Map<String, String> info) throws ProjectionException {
		this.info.putAll(info);

		if (!this.info.containsKey(PROJECTION)) {
			// A description without proj is treated as geographic ("longlat"); the entry is
			// appended last, so it comes last in proj4desc.
			this.info.put(PROJECTION, GEOGRAPHIC_COORDSYS[0]);
		}
		String unmarkedProj4desc = TextUtilities.toString("+", " +", "", this.info, 0);
		// Keys whose value is a marker are rewritten to bare proj.4 flags, so "+no_defs=defined"
		// becomes "+no_defs" and "+south=" becomes "+south".
		this.proj4desc = unmarkedProj4desc.replace("+" + NO_DEFS + "=defined", "+" + NO_DEFS).replace("+" + SOUTH + "=", "+" + SOUTH);
		// The description string is built before this merge, so entries added by mapProjInfo
		// appear in info and in equality checks but not in proj4desc.
		this.info.putAll(Projections.mapProjInfo(proj4desc));
		
	}

	/**
	 * Get the proj.4 description of the coordinate system.
	 * @return {@link String} representation of the coordinate system in proj.4 format.
	 * @throws ProjectionException when a {@link ProjectionException} occur.
	 */
	public String getPROJ4Description() throws ProjectionException {
		return proj4desc;
	}
	
	/**
	 * Get the description of the projection as stored in the {@link CoordSysFactory}.
	 * @return {@link String} holding the description of the projection.
	 */
	public String getProjectionDescription() {
		return CoordSysFactory.getDescription(info.get(PROJECTION));
	}
	
	/**
	 * Get the code of the coordinate system.
	 * @return {@link String} containing the code for the coordinate system.
	 */
	public String getCode() {
		return info.get(CODE);
	}
	
	/**
	 * Get the string representing the authority that defined the coordinate system.
	 * @return {@link String} containing the authority name for the coordinate system.
	 */
	public String getAuthority() {
		return info.get(AUTHORITY);
	}
	
	/**
	 * Set results of {@link #getCode()} and {@link #getAuthority()}.
	 * @param info {@link Map} with description of the coordinate system in the proj.4 format.
	 * @param authority value that {@link #getAuthority()} should return given {@code info} map.
	 * @param code value that {@link #getCode()} should return given {@code info} map. 
	 */
	public static void setAuthorityAndCode(Map<String, String> info, String authority, String code) {
		// A null authority or code removes the key instead of storing null.
		if (authority != null) {
			info.put(AUTHORITY, authority);
		} else {
			info.remove(AUTHORITY);
		}
		if (code != null) {
			info.put(CODE, code);
		} else {
			info.remove(CODE);
		}
	}

	/**
	 * Get the title of the coordinate system (that usually is readable).
	 * @return {@link String} containing the title of the coordinate system.
	 */
	public String getTitle() {
		// A "PATH:" title yields its last segment, e.g. "PATH:Europe/Alps/Zone" gives "Zone";
		// without a slash the whole title, prefix included, is returned.
		String title = info.get(TITLE);
		if (title != null && title.startsWith(PATH_PREFIX)) {
			title = title.substring(title.lastIndexOf('/') + 1, title.length());
		}
		return title;
	}

	public String getRawTitle() {
		return info.get(TITLE);
	}
	
	public String getPeTitle() {
		// Throws NumberFormatException when the code is absent or not an integer.
		int code = Integer.parseInt(getCode());
		if (NAMES_AND_WKTS.containsKey(code)) {
			return NAMES_AND_WKTS.get(code).name;
		}
		return getTitle();
	}
	
	public String getPeWkt() throws ProjectionException {
		int code = Integer.parseInt(getCode());
		if (NAMES_AND_WKTS.containsKey(code)) {
			return NAMES_AND_WKTS.get(code).wkt;
		}
		return getEsriWKT();
	}
	
	/**
	 * Set the title of the coordinate system.
	 * @param info {@link Map} with description of the coordinate system in the proj.4 format.
	 * @param title {@link String} holding the new value of the title.
	 */
	public static void setTitle(Map<String, String> info, String title) {
		info.put(TITLE, title);
	}
	
	/**
	 * Reproject {@code x, y}-coordinates from the coordinate system {@code from} to the coordinate system {@code to}.
	 * @param from {@link CoordSys} providing the origin coordinate system.
	 * @param to {@link CoordSys} providing the target coordinate system.
	 * @param x {@code double[]} of coordinates corresponding to {@code x} from the {@code from} coordinate system in input and to the {@code to} coordinate system in output.
	 * @param y {@code double[]} of coordinates corresponding to {@code y} from the {@code from} coordinate system in input and to the {@code to} coordinate system in output.
	 * @throws ProjectionException when the reprojection fails.
	 */
	public static void reproject2D(CoordSys from, CoordSys to, double[] x, double[] y) throws ProjectionException {
		// The zero-filled z array lets 2D input use the 3D transform; only the shortest array
		// length is processed.
		reproject3D(from, to, x, y, new double[Math.max(x.length, y.length)]);
	}
	
	/**
	 * Reproject {@code x, y, z}-coordinates from the coordinate system {@code from} to the coordinate system {@code to}.
	 * @param from {@link CoordSys} providing the origin coordinate system.
	 * @param to {@link CoordSys} providing the target coordinate system.
	 * @param x {@code double[]} of coordinates corresponding to {@code x} from the {@code from} coordinate system in input and to the {@code to} coordinate system in output.
	 * @param y {@code double[]} of coordinates corresponding to {@code y} from the {@code from} coordinate system in input and to the {@code to} coordinate system in output.
	 * @param z {@code double[]} of coordinates corresponding to {@code z} from the {@code from} coordinate system in input and to the {@code to} coordinate system in output.
	 * @throws ProjectionException when the reprojection fails.
	 */
	public static void reproject3D(CoordSys from, CoordSys to, double[] x, double[] y, double[] z) throws ProjectionException {
		// Only the same instance short-cuts; equal but distinct systems still go through the
		// transform.
		if (from == to) {
			return;
		} else if ("No_Projection".equals(from.getAuthority())) {
			// unprojected systems are only rescaled
			double scaleFactor = from.getToMeter() / to.getToMeter();
			for (int i = MathUtilities.min(x.length, y.length, z.length); --i >= 0;) {
				x[i] *= scaleFactor;
				y[i] *= scaleFactor;
				z[i] *= scaleFactor;
			}
		} else {
			Projections.transform(x, y, z, from.getPROJ4Description(), to.getPROJ4Description(), MathUtilities.min(x.length, y.length, z.length));
		}
	}
	
	/**
	 * Get the {@link CoordSys} for WGS84.
	 * @return the {@link CoordSys} for WGS84.
	 * @throws ProjectionException when creating the {@link CoordSys} wgs84 fails.
	 */
	private synchronized static CoordSys getCoordSysWGS84() throws ProjectionException {
		// Created lazily on first use and shared; synchronized so concurrent callers get the same
		// instance.
		if (coordSysWgs84 == null) {
			coordSysWgs84 = CoordSysFactory.getCoordinateSystem(CoordSysFactory.Format.AUTH_CODE, "EPSG:4326");
		}
		return coordSysWgs84;
	}

	/**
	 * Get a clone of the {@link Map} containing the description of this {@link CoordSys} in
	 * the proj.4 format.
	 * @return a clone of the {@link Map} containing the description of this {@link CoordSys}.
	 */
	public Map<String, String> getPROJ4Info() {
		return new LinkedHashMap<String, String>(this.info);
	}
	
	/**
	 * Return how to convert one unit of geometry to meter.
	 * @return how to convert one unit of geometry to meter.
	 */
	public double getToMeter() {
		// Throws when to_meter is absent from the description.
		return Double.parseDouble(this.info.get(TO_METER));
	}

	/**
	 * Return unit if one of the known units matches the coordinate system.
	 * @return unit if one exists or <code>null</code> otherwise.
	 */
	public String getUnit() {
		return getUnit(getToMeter());
	}
	
	/**
	 * Return unit if one of the known units matches the number of meters per unit.
	 * @return unit if one exists or <code>null</code> otherwise.
	 */
	public static String getUnit(final double toMeter) {
		final Predicate<Double> isUnit = new Predicate<Double>() {
			@Override
			public boolean test(Double value) {
				return MathUtilities.isClose(toMeter, value, MAX_REL_UNIT_DIFF);
			}
		};
		Map.Entry<Double, String> entry = CollectionUtilities.findIf(UNITS, isUnit);
		return entry != null ? entry.getValue() : null;
	}

	/**
	 * Given <code>x</code> and <code>y</code> coordinates of this coordinate system, return the coordinates in longitude/latitudes decimal radians. The
	 * results are stored in the input arrays as well.
	 * @param x {@code double[]} of coordinates for input and output.
	 * @param y {@code double[]} of coordinates for input and output.
	 * @throws ProjectionException thrown in case of invalid {@code x, y} pairs.
	 */
	public void unproject2DLonLatRad(double[] x, double[] y) throws ProjectionException {
		unproject3DLonLatRadHeight(x, y, new double[Math.max(x.length, y.length)]);
	}
	
	/**
	 * Given <code>x</code>, <code>y</code> and <code>z</code> coordinates of this coordinate system, return the coordinates in longitude/latitudes/height decimal radians. The
	 * results are stored in the input arrays as well.
	 * @param x {@code double[]} of coordinates for input and output.
	 * @param y {@code double[]} of coordinates for input and output.
	 * @param z {@code double[]} of coordinates for input and output.
	 * @throws ProjectionException thrown in case of invalid {@code x, y, z} triples.
	 */
	public void unproject3DLonLatRadHeight(double[] x, double[] y, double[] z) throws ProjectionException {
		Projections.transform(x, y, z, getPROJ4Description(), null, MathUtilities.min(x.length, y.length, z.length));
	}
	
	/**
	 * Given <code>x</code> and <code>y</code> coordinates of this coordinate system, return the coordinates in decimal longitude/latitudes. The
	 * results are stored in the input arrays as well.
	 * @param x {@code double[]} of coordinates for input and output.
	 * @param y {@code double[]} of coordinates for input and output.
	 * @throws ProjectionException thrown in case of invalid {@code x, y} pairs.
	 */
	public void unproject2DLonLatDeg(double[] x, double[] y) throws ProjectionException {
		unproject3DLonLatDegHeight(x, y, new double[Math.max(x.length, y.length)]);
	}

	/**
	 * Given <code>x</code>, <code>y</code> and <code>z</code> coordinates of this coordinate system, return the coordinates in decimal longitude/latitude/height. The
	 * results are stored in the input arrays as well.
	 * @param x {@code double[]} of coordinates for input and output.
	 * @param y {@code double[]} of coordinates for input and output.
	 * @param z {@code double[]} of coordinates for input and output.
	 * @throws ProjectionException thrown in case of invalid {@code x, y, z} triples.
	 */
	public void unproject3DLonLatDegHeight(double[] x, double[] y, double[] z) throws ProjectionException {
		// The transform yields radians, so only x and y are converted afterwards; z stays in
		// height units.
		Projections.transform(x, y, z, getPROJ4Description(), getCoordSysWGS84().getPROJ4Description(), MathUtilities.min(x.length, y.length, z.length));
		toDeg(x);
		toDeg(y);
	}

	/**
	 * Turn all values of {@code values} from radian to degree and return it.
	 * @param values {@code double[]} in radian.
	 * @return {@code double[]} in degree.
	 */
	public static double[] toDeg(double[] values) {
		for (int i = 0; i < values.length; ++i) {
			values[i] = MathUtilities.rad2deg(values[i]);
		}
		return values;
	}

	/**
	 * Turn all values of {@code values} from degree to radian and return it.
	 * @param values {@code double[]} in degree.
	 * @return {@code double[]} in radian.
	 */
	public static double[] toRad(double[] values) {
		for (int i = 0; i < values.length; ++i) {
			values[i] = MathUtilities.deg2rad(values[i]);
		}
		return values;
	}

	/**
	 * Given longitude/latitude/height coordinates in decimal radians, return the coordinates of this coordinate system. The
	 * results are stored in the input arrays as well.
	 * @param x {@code double[]} of coordinates for input and output.
	 * @param y {@code double[]} of coordinates for input and output.
	 * @param z {@code double[]} of coordinates for input and output.
	 * @throws ProjectionException thrown in case of invalid {@code x, y, z} triples.
	 */
	public void projectLonLatRadHeight(double[] x, double[] y, double[] z) throws ProjectionException {
		Projections.transform(x, y, z, null, getPROJ4Description(), MathUtilities.min(x.length, y.length, z.length));
	}
	
	/**
	 * Given longitude/latitude coordinates in decimal radians, return the coordinates of this coordinate system. The
	 * results are stored in the input arrays as well.
	 * @param x {@code double[]} of coordinates for input and output.
	 * @param y {@code double[]} of coordinates for input and output.
	 * @throws ProjectionException thrown in case of invalid {@code x, y} pairs.
	 */
	public void projectLonLatRad(double[] x, double[] y) throws ProjectionException {
		projectLonLatRadHeight(x, y, new double[Math.max(x.length, y.length)]);
	}

	/**
	 * Given WGS84 longitude/latitude coordinates in decimal degrees and heights, return the coordinates of this coordinate system. The
	 * results are stored in the input arrays as well.
	 * @param x {@code double[]} of coordinates for input and output.
	 * @param y {@code double[]} of coordinates for input and output.
	 * @param z {@code double[]} of coordinates for input and output.
	 * @throws ProjectionException thrown in case of invalid WGS84 {@code x, y, z} triples.
	 */
	public void projectLonLatDegHeight(double[] x, double[] y, double[] z) throws ProjectionException {
		// toRad converts the caller's x and y in place, so the arrays hold radians before the
		// transform writes the projected values.
		Projections.transform(toRad(x), toRad(y), z, getCoordSysWGS84().getPROJ4Description(), getPROJ4Description(), MathUtilities.min(x.length, y.length, z.length));
	}

	/**
	 * Given WGS84 longitude/latitude coordinates in decimal degrees, return the coordinates of this coordinate system. The
	 * results are stored in the input arrays as well.
	 * @param x {@code double[]} of coordinates for input and output.
	 * @param y {@code double[]} of coordinates for input and output.
	 * @throws ProjectionException thrown in case of invalid WGS84 {@code x, y} pairs.
	 */
	public void projectLonLatDeg(double[] x, double[] y) throws ProjectionException {
		projectLonLatDegHeight(x, y, new double[Math.max(x.length, y.length)]);
	}

	@Override
	public String toString() {
		return info.toString();
	}

	/**
	 * Return authority and code as <code>&lt;Authority&gt;:&lt;Code&gt;</code>.
	 * @return authority and code.
	 */
	public String getAuthorityAndCode() {
		// A missing authority or code appears as "null" in the result.
		return getAuthority() + ':' + getCode();
	}

	/**
	 * Return the value of the <code>proj</code> argument in the proj4 description.
	 * @return the value of the <code>proj</code> argument in the proj4 description or <code>null</code>.
	 */
	public String getProjection() {
		return info.get(PROJECTION);
	}
	
	/**
	 * Two systems are equal when authority and code match, or else when every proj.4 attribute
	 * agrees within the tolerances of Proj4AttributesChecks. AUTHORITY, CODE and TITLE are ignored
	 * in the attribute comparison.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof CoordSys) {
			CoordSys cs = (CoordSys) obj;
			if (getAuthority() != null && getCode() != null && getAuthorityAndCode().equals(cs.getAuthorityAndCode())) {
				return true;
			} else {
				Map<String, String> args1 = getPROJ4Info();
				Map<String, String> args2 = cs.getPROJ4Info();
				Set<String> keys1 = args1.keySet();
				Set<String> keys2 = new HashSet<String>(args2.keySet());
				// keys2 keeps only the keys missing from args1, so keys present in both maps are
				// compared once.
				keys2.removeAll(keys1);
				for (String key : keys1) {
					if (key.equals(AUTHORITY) || key.equals(CODE) || key.equals(TITLE)) {
						continue;
					} else if (!attributeEquals(args1, args2, key)) {
						return false;
					}
				}
				for (String key : keys2) {
					if (key.equals(AUTHORITY) || key.equals(CODE) || key.equals(TITLE)) {
						continue;
					} else if (!attributeEquals(args2, args1, key)) {
						return false;
					}
				}
				return true;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * A key present in both maps is compared with a tolerance; a key present only in args1 is
	 * checked for whether its value differs from what its absence implies.
	 */
	public static boolean attributeEquals(Map<String, String> args1, Map<String, String> args2, String key) {
		if (args2.containsKey(key)) {
			return !Proj4AttributesChecks.hasSingleArgumentChanged(args1, args2, key);
		} else {
			return !Proj4AttributesChecks.isSingleArgumentNew(args1, args2, key);
		}
	}

	@Override
	public int hashCode() {
		// equals matches systems of other codes and of synonym projections (lonlat and longlat,
		// utm and tmerc), which agree only in whether they are projected.
		return Boolean.hashCode(isPCS());
	}

	/**
	 * Get a {@link String} that can be used as label. The {@link #getTitle() title} if it can be retrieved, the
	 * {@link #getAuthorityAndCode() Authority and Code} otherwise.
	 * @return {@link String} that can be used as label.
	 */
	public String getLabel() {
		String title = getTitle();
		return title == null ? getAuthorityAndCode() : title;
	}
	
	/**
	 * Get a {@link String} that can be used as label. The {@link #getTitle() title} if it can be retrieved, the
	 * {@link #getAuthorityAndCode() Authority and Code} otherwise. The {@link #getAuthorityAndCode() Authority and Code} is
	 * added to the label if the {@link #getTitle()} can be retrieved.
	 * @return {@link String} that can be used as label.
	 */
	public String getLabelAndCode() {
		String title = getTitle();
		return title == null ? getAuthorityAndCode() : title + " (" + getAuthorityAndCode() + ')';
	}

	/**
	 * Returns if the coordinate system is projected.
	 * @return <code>true</code> if the coordinate system is projected otherwise <code>false</code>.
	 */
	public boolean isPCS() {
		// Projected unless proj is one of the geographic names.
		boolean result = true;
		String projection = getProjection();
		for (String val : GEOGRAPHIC_COORDSYS) {
			result &= !val.equals(projection);
		}

		return result;
	}
	
	/**
	 * Get the Well Known Text-compatible string representation of the projection.
	 * @return the Well Known Text-compatible string representation of the projection.
	 * @throws ProjectionException thrown when failing to retrieve the description of the {@link CoordSys}.
	 */
	public String getWKT() throws ProjectionException {
		return getSpatialReference().ExportToWkt(); 
	}
	
	/**
	 * Get the Well Known Text-compatible string representation of the projection that is ESRI-Compatible.
	 * @return the ESRI WKT-compatible {@link String}.
	 * @throws ProjectionException thrown when failing to retrieve the description of the {@link CoordSys}.
	 */
	public String getEsriWKT() throws ProjectionException {
		// getSpatialReference builds a new object each call, so MorphToESRI here does not affect
		// getWKT.
		SpatialReference sr = getSpatialReference();
		sr.MorphToESRI();
		return sr.ExportToWkt();
	}
	
	/**
	 * Get the ESRI-compatible Well Known Text representation of the projection with authority and code appended.
	 * @return the ESRI WKT-compatible {@link String} with authority and code.
	 * @throws ProjectionException thrown when failing to retrieve the description of the {@link CoordSys}.
	 */
	public String getEsriWktWithAuth() throws ProjectionException {
		return addAuthorityAndCodeToWkt(getEsriWKT(), this);
	}
	
	/**
	 * Inserts the authority clause before the final closing character: a WKT ending in "]" becomes
	 * "...,AUTHORITY[\"EPSG\",4326]]". USER and WORLD systems are returned unchanged.
	 */
	private static String addAuthorityAndCodeToWkt(String wkt, CoordSys coordSys) {
		if (!"USER".equals(coordSys.getAuthority()) && !"WORLD".equals(coordSys.getAuthority())) {
			StringBuilder outWkt = new StringBuilder(wkt.substring(0, wkt.length() - 1));
			outWkt.append(',');
			outWkt.append(AUTHORITY_STRING);
			outWkt.append('[');
			outWkt.append('\"').append(coordSys.getAuthority()).append("\",");
			outWkt.append(coordSys.getCode());
			outWkt.append(']');
			outWkt.append(wkt.charAt(wkt.length() - 1));
			
			return outWkt.toString();
		}
		
		return wkt;
	}

		
	/**
	 * Get the Spatial Reference associated with this projection.
	 * @return {@link SpatialReference}.
	 * @throws ProjectionException when creation fails.
	 */
	private SpatialReference getSpatialReference() throws ProjectionException {
		// Created empty and then filled from the proj.4 description.
		SpatialReference result = new SpatialReference("");

		result.ImportFromProj4(getPROJ4Description());
		
		return result;
	}
}
