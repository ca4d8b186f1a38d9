package com.talmetra.coords;

import java.awt.Dimension;
import java.io.File;
import java.util.Map;

import org.corebounce.io.IOUtilitiesWorkspace;
import org.corebounce.util.BooleanUtilities;
import org.corebounce.util.NumberUtilities;
import org.corebounce.util.TextUtilities;
import org.corebounce.video.StillFrameSource;

/**
 * Parses meta data known to be produced by different readers. Meta data can
 * come from different sources, with their own tags to identify e.g. a geo
 * transform in world files and GDAL. Meta data can also be grouped together with
 * a coordinate system making the semantics of the coordinates more obvious. This
 * class makes such grouping for three types of potential data: world files
 * (often with esri .prj file)), GDAL (georeferenced tiffs), and FileGDB
 * geodatabases e.g. from ArcGIS.
 * 
 * Semantics for 3D includes up to two steps:
 * 
 * 1. transform from the original ZERO point location expressed in the source
 * coordinate system, to world coordinates (World Coordinate System). In world
 * coordinates - x and z plane is parallel to ground plane with y-up being
 * positive. Conversion step #1 converts from source CS to world coordinates.
 * 
 * 2. if 3D engine/app uses other coordinates, including render to slippy map
 * for example in lon lat, conversion step #2 from World coordinates to ZERO
 * point in the target CS is required.
 * 
 * Step #1 is computed in the constructor of this class. Step #2 is computed
 * using ToFromWorld^x objects (in this package).
 *
 */

public class MetaDataParser {

	/**
	 * Keys prefixed I_, S_, DA_ and B_ name entries in the metadata map; DA_ keys are read with an
	 * index suffix, e.g. "geoTransform3" or "scale0".
	 */
	public static final String I_WIDTH = "width";
	/** Field is shared with GDAL */
	public static final String I_HEIGHT = "height";
	/** Field is shared with GDAL */
	public static final String I_BYTESPERPIXEL = "bytesPerPixel";

	public static final String S_FORMAT = "format";
	public static final String DA_OFFSET = "offset";
	public static final String DA_SCALE = "scale";
	public static final String DA_NO_DATA = "noDataValue";
	public static final String S_UNIT = "unit";
	public static final String DA_GEO_TRANSFORM = "geoTransform";
	public static final String S_PROJECTION_REF = "projectionRef";
	public static final String B_GDAL = "fromGDAL";

	double wc_tx, wc_ty, wc_tz, wc_tm;
	double wc_sx, wc_sy, wc_sz, wc_sm;
	double wc_rx, wc_ry, wc_rz;
	Dimension rasterDim;
	// TODO consider support for rotation (and translation?)

	public MetaDataParser(Map<String, String> m, CoordSys src, CoordSys dst) throws ProjectionException {

		// sizeX and sizeZ are required: unlike the getDouble lookups, a missing or non-numeric
		// value throws here instead of defaulting. Dimension keeps ints, so fractional sizes are
		// rounded up.
		if (m == null)
			throw new ProjectionException("No metadata");
		rasterDim = new Dimension();
		rasterDim.setSize(Double.parseDouble(m.get("sizeX")), Double.parseDouble(m.get("sizeZ")));
		// Identity defaults: any value a branch does not set leaves a zero offset or unit scale.
		double r_tx = 0, r_ty = 0, r_tz = 0;
		double r_sx = 1, r_sy = 1, r_sz = 1;

		// World file parameters win over GDAL ones when both are present; FileGDB keys are only
		// looked at when neither set exists.
		if (isGeoreferenced(m)) {
			if (hasWorldFileParams(m)) {
				// Index 0 and 3 are taken as the per-sample step along x and y.
				r_sx = getDouble(m, StillFrameSource.WORLD_FILE_PARAMS[0], 1);
				r_sy = getDouble(m, StillFrameSource.WORLD_FILE_PARAMS[3], 1);
				double rsx_2 = getDouble(m, StillFrameSource.WORLD_FILE_PARAMS[2], 0);
				double rsy_2 = getDouble(m, StillFrameSource.WORLD_FILE_PARAMS[1], 0);

				// world file origin is the pixel center, shift to the pixel edge
				r_tx = getDouble(m, StillFrameSource.WORLD_FILE_PARAMS[4], 0) - r_sx / 2;
				// Example: centre 1000.5, 2000.5 with steps 1 and -1 gives edge origin 1000.0,
				// 2001.0.
				r_ty = getDouble(m, StillFrameSource.WORLD_FILE_PARAMS[5], 0) - r_sy / 2;

			} else if (hasGDALParams(m)) {
				int bytesPerPixel = getInteger(m, I_BYTESPERPIXEL, 1);
				// TODO ensure we don't need to need 0.5 or 1.5 as offset
				// GDAL: upper left corner of the upper left pixel
				// metadata -- example is -0.000129395 0 0 0.000129395
				// -97.338871293065202 33.37038161129294 (upper left)
				r_sx = getDouble(m, I_WIDTH, 1) * getDouble(m, DA_GEO_TRANSFORM + 1, 1) / getDouble(m, "sizeX", 1);
				// Rescales the GDAL pixel size to the sizeX by sizeZ sample grid so the total
				// extent stays the same: width 1000 at 0.5 over sizeX 500 gives 1.0 per sample.
				r_sy = getDouble(m, I_HEIGHT, 1) * getDouble(m, DA_GEO_TRANSFORM + 5, 1) / getDouble(m, "sizeZ", 1);

				// GDAL origins already sit on the pixel corner, so no half-step shift is applied
				// as for world files.
				r_tx = getDouble(m, DA_GEO_TRANSFORM + 0, 0); // x_ul
				r_ty = getDouble(m, DA_GEO_TRANSFORM + 3, 0); // y_ul
 
				// Heights become metres: band scale or offset, times the unit factor, times the
				// source CS metre factor.
				r_sz = getGDALDouble(m, DA_SCALE, 1, bytesPerPixel) * getGDALMeters(m) * src.getToMeter();
				r_tz = getGDALDouble(m, DA_OFFSET, 0, bytesPerPixel) * getGDALMeters(m) * src.getToMeter();

				// rotation
				double rsy_2 = getDouble(m, DA_GEO_TRANSFORM + 2, 0); // source
																	// r-x
				double rsx_2 = getDouble(m, DA_GEO_TRANSFORM + 4, 0); // source
																	// r-y
				if (rsx_2 != 0 || rsy_2 != 0) {
					// Rotation is only reported; the transform stays axis-aligned.
					System.err.println("Rotated terrains not supported in " + getClass().getSimpleName());
				}
			}
		} else if (hasFileGDBParams(m)) {
			// FileGDB uses one XYScale for both ground axes and, per the note below, no half-step
			// shift.
			r_sx = getDouble(m, "XYScale", 1);
			r_sy = getDouble(m, "XYScale", 1);
			r_sz = getDouble(m, "ZScale", 1);
			double r_sm = getDouble(m, "MScale", 1);

			// ArcGIS XOrigin is the upper left pixel corner in grid coords its
			// is also exactly 0.5 * pixel size off from the world file 'center'
			// based origin
			r_tx = getDouble(m, "XOrigin", 0);
			r_ty = getDouble(m, "YOrigin", 0);
			r_tz = getDouble(m, "ZOrigin", 0);
			double r_tm = getDouble(m, "MOrigin", 0);

		} else {
			// A map with none of the three parameter sets cannot give a transform.
			throw new ProjectionException("Can not create transform with " + m);
		}

		// 1. convert corners of world file space to WC
		// check to see which direction up of CS
		// upper left + width,height, convert to WC
		// 2. idenitfy world space rect.
		// 3. map world point space to sampelgrid.
		double src_ulx = r_tx;
		double src_uly = r_ty;
		// The signed step carries direction: a negative r_sy puts lry below uly.
		double src_lrx = r_tx + r_sx * rasterDim.width;
		double src_lry = r_ty + r_sy * rasterDim.height;

		double cs_pts[] = new double[] { src_ulx, src_uly, src_lrx, src_lry };
		ToFromWorldPCSDouble2D tfPCS = new ToFromWorldPCSDouble2D(src, dst);
		// Two 2D corners go in as four values and come back as two xyz triples; indices 0, 2 and
		// 3, 5 are the ground x and z of each corner.
		cs_pts = tfPCS.toWC(cs_pts);
		// compute the info need for wc bounds and terrain pixel m_res
		wc_tx = cs_pts[0];
		// Height becomes world y: the raster z offset and scale feed the y-up axis.
		wc_ty = r_tz;
		wc_tz = cs_pts[2];
		// Per-sample world step; may be negative, which setBounds normalises.
		wc_sx = (cs_pts[3] - wc_tx) / rasterDim.width;
		wc_sy = r_sz;
		wc_sz = (cs_pts[5] - wc_tz) / rasterDim.height;
		wc_rx = 0;
		wc_ry = 0;
		wc_rz = 0;

		double[] arr = new double[] { wc_tx, wc_ty, wc_tz, wc_sx, wc_sy, wc_sz, wc_rx, wc_ry, wc_rz };
		// Invalid values are only logged once; the constructor still completes with them.
		for (double v : arr) {
			if (!isValid(v)) {
				System.err.println("Invalid location in coordinate system in  " + getClass().getSimpleName());
				break;
			}
		}
	}

	private static boolean isValid(double d) {
		return !(Double.isInfinite(d) || Double.isNaN(d));
	}

	/**
	 * get multiply factor to make sure raster IGPoint is in meter aligned with
	 * CS axes and LC meaning +x is targetEast and +y is North
	 * @param m a metadata map
	 * @return the inter conversion factor
	 */
	private static double getGDALMeters(Map<String, String> m) {
		// A missing unit counts as metres; a unit starting with ";" is also taken as metres.
		String unit = getString(m, S_UNIT, "m");

		if (unit.compareToIgnoreCase("m") == 0 || unit.startsWith(";")) {
			// TODO can not deal with unit given in ; seperated list
			return 1;
		}
		if (unit.compareToIgnoreCase("ft") == 0) {
			return 0.304799735;
		}
		// Unknown units are logged and treated as metres.
		System.err.println("Unrecognized unit " + unit + " in " + MetaDataParser.class.getSimpleName());
		return 1;
	}

	/**
	 * FileGDB parameters do not count as georeferenced here.
	 */
	public static boolean isGeoreferenced(Map<String, String> m) {
		if (hasWorldFileParams(m) || hasGDALParams(m))
			return true;
		return false;
	}

	/**
	 * World files count as having a CS without a projectionRef; GDAL data needs a non-empty one.
	 */
	public static boolean hasCS(Map<String, String> m) {
		if (hasWorldFileParams(m) || (hasGDALParams(m) && hasGDALCS(m)))
			return true;
		return false;
	}

	/**
	 * Any single FileGDB key is enough to choose that branch.
	 */
	private static boolean hasFileGDBParams(Map<String, String> m) {
		for (String f : new String[] { "XOrigin", "YOrigin", "ZOrigin", "MOrigin", "XYScale", "ZScale", "MScale" }) {
			if (m.containsKey(f)) {
				return true;
			}
		}
		return false;
	}

	private static String getString(Map<String, String> m, String key, String alt) {
		String s = m.get(key);
		return s == null ? alt : s;
	}

	/**
	 * Any parse failure returns alt, so malformed values fall back silently.
	 */
	private static double getDouble(Map<String, String> m, String key, double alt) {
		try {
			String s = m.get(key);
			return s == null ? alt : Double.parseDouble(s);
		} catch (Throwable t) {
			return alt;
		}
	}
	private static int getInteger(Map<String, String> m, String key, int alt) {
		try {
			String s = m.get(key);
			return s == null ? alt : Integer.parseInt(s);
		} catch (Throwable t) {
			return alt;
		}
	}
	

	/**
	 * Tries key0 up to key(bytesPerPixel-1), then the bare key; the first present wins, and a
	 * malformed one returns alt without trying the rest.
	 */
	private static double getGDALDouble(Map<String, String> m, String key, double alt, int bytesPerPixel) {
		try {
			for (int i = 0; i < bytesPerPixel; i++) {
				String s = m.get(key + i);
				if (s != null) {
					return Double.parseDouble(s);
				}
			}
			return getDouble(m, key, alt);
		} catch (Throwable t) {
			return alt;
		}
	}

	/**
	 * Every world file parameter must be present; one missing key disables the branch.
	 */
	private static boolean hasWorldFileParams(Map<String, String> m) {
		for (String f : StillFrameSource.WORLD_FILE_PARAMS) {
			if (!m.containsKey(f)) {
				return false;
			}
		}
		return true;
	}

	private static boolean hasGDALParams(Map<String, String> m) {
		// Only the fromGDAL flag decides; geoTransform keys alone do not select GDAL.
		return BooleanUtilities.isTrue(m.get(B_GDAL));
	}

	private static boolean hasGDALCS(Map<String, String> m) {
		String ref = m.get(S_PROJECTION_REF);
		return !(ref == null || ref.isEmpty());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("t(").append(wc_tx).append(",").append(wc_ty).append(",").append(wc_tz).append(",").append(wc_tm)
				.append(")");
		sb.append(" r(").append(wc_rx).append(",").append(wc_ry).append(")");
		sb.append(" s(").append(wc_sx).append(",").append(wc_sy).append(",").append(wc_sz).append(",").append(wc_sm)
				.append(")");
		return sb.toString();
	}

	/**
	 * Writes bounds[0..4] as min x, min z, x extent, z extent, 0. Example: wc_tx 100, wc_sx -2,
	 * width 10 gives extent 20 and min x 80. Only the origins are guarded against NaN or infinity.
	 */
	public void setBounds(double[] bounds) {
		bounds[0] = NumberUtilities.isNaNorInf(wc_tx) ? 0 : wc_tx;
		bounds[1] = NumberUtilities.isNaNorInf(wc_tz) ? 0 : wc_tz;
		bounds[2] = wc_sx * rasterDim.width;
		if (bounds[2] < 0) {
			bounds[2] = -wc_sx * rasterDim.width;
			bounds[0] -= bounds[2];
		}
		bounds[3] = wc_sz * rasterDim.height;
		if (bounds[3] < 0) {
			bounds[3] = -wc_sz * rasterDim.height;
			bounds[1] -= bounds[3];
		}
		bounds[4] = 0;
	}

	/**
	 * An embedded projectionRef WKT takes precedence over a sidecar file, e.g. "dem.tif" looks for
	 * "dem.prj" alongside. Any failure returns nullSys.
	 */
	public static CoordSys getCS(File file, Map<String, String> m, CoordSys nullSys) {
		try {
			String prjWKT = m.get(S_PROJECTION_REF);
			if (prjWKT != null && prjWKT.length() > 0) {
				return CoordSysFactory.getCoordinateSystem(CoordSysFactory.Format.WKT, prjWKT);
			}
			if (file == null)
				return nullSys;
			File prjFile = new File(file.getParentFile(), TextUtilities.stripFileExtension(file.getName()) + ".prj");
			if (!prjFile.exists()) {
				return nullSys;
			}
			return CoordSysFactory.getCoordinateSystem(CoordSysFactory.Format.ESRI_PRJ,
					IOUtilitiesWorkspace.readFullyString(prjFile));
		} catch (Throwable t) {
			return nullSys;
		}
	}

	public static double getAlphaValue(Map<String, String> m) {
		// NaN when no noDataValue key, indexed or bare, is present.
		return getGDALDouble(m, DA_NO_DATA, Double.NaN, getInteger(m, I_BYTESPERPIXEL, 1));
	}

	/**
	 * Raw sample to world height: sample 50 with wc_sy 0.1 and wc_ty 100 gives 105.
	 */
	public float convertHeight(float mapHeight) {
		return (float) (mapHeight * wc_sy + wc_ty);
	}	
	
}
