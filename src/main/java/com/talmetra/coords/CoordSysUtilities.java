/*
 * Moves values between a caller type, world coordinates and render coordinates, and derives
 * ellipsoid and UTM figures from projection settings. toRender and fromRender chain an
 * IToFromWorld adapter with a C3DOrigin. calculateBFromArgs resolves a polar radius through
 * EllipsoidDefinitions. readDegree parses degree/minute/second text.
 */
package com.talmetra.coords;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.corebounce.lib3d2.trans.C3DOrigin;
import org.corebounce.math.MathUtilities;

public class CoordSysUtilities
{
	/**
	 * Converts a world coordinate into a render coordinate.
	 */
	public static <T> float[] toRender(IToFromWorld<T> w, C3DOrigin<?> origin,T value) throws ProjectionException
	{
		return toRender(w,origin,value,null,0);
	}

	/**
	 * Converts a world coordinate into a render coordinate.
	 */
	public static <T> float[] toRender(IToFromWorld<T> w, C3DOrigin<?> origin,T value,float[] buffer,int offset) throws ProjectionException
	{
		// The adapter turns value into world coordinates first, then the origin maps them into
		// render space, with the caller's buffer and offset passed along.
		return origin.wc2render(w.toWC(value), buffer, offset);
	}



	public static <T> T fromRender(IToFromWorld<T> w, C3DOrigin<?> origin, float[] buffer) throws ProjectionException
	{
		// Reverse path: the origin maps render to world, then the adapter maps world to T.
		return w.fromWC(origin.render2wc(buffer));
	}


	/**
	 * Gives the class name, plus a slash and the string form of the PROJ4 info when sys is
	 * non-null.
	 */
	public static String toString(Class<?> clazz,CoordSys sys)
	{
		return clazz.getName()+(sys==null?"":"/"+sys.getPROJ4Info());
	}

	
	/**
	 * Keys are tried in a fixed order (b, then ellps, then datum), so an explicit b wins;
	 * otherwise b = a·(1 − f) from f or rf.
	 */
	public static double calculateBFromArgs(Map<String,String> args)
	{
		// Checked only when assertions are enabled; without them, missing keys end in -1 or in the
		// WGS84 a.
		assert(args.containsKey("b") || args.containsKey("f") || args.containsKey("rf") || args.containsKey("ellps") || args.containsKey("datum")); 

		if (args.containsKey("b"))
			return Double.parseDouble(args.get( "b"));

		if (args.containsKey("ellps"))
			return EllipsoidDefinitions.getBFromEllipsoid(args.get("ellps"));
		if (args.containsKey("datum"))
			return EllipsoidDefinitions.getBFromDatum(args.get("datum"));

		double a;
		// ellps and datum have already returned above, so without a this falls through to
		// getAFromDatum(null), which yields the WGS84 a.
		if (args.containsKey("a"))
			a = Double.parseDouble(args.get("a"));
		else
			if (args.containsKey("ellps"))
				a = EllipsoidDefinitions.getAFromEllipsoid(args.get("ellps"));
			else
				a = EllipsoidDefinitions.getAFromDatum(args.get("datum"));

			// Example: a = 6378137 and rf = 298.257223563 give b ≈ 6378137 − 21384.686 =
			// 6356752.314.
			if (args.containsKey("f"))
				return a*(1-Double.parseDouble(args.get("f")));
			else
				if (args.containsKey("rf"))
					return a*(1-1/Double.parseDouble(args.get("rf")));

		return -1;

	}


	public static double readDegree(String degreeString)
	{
		// Matches degrees, an optional d, optional minutes with ', optional seconds with ", then a
		// required hemisphere letter; find accepts the match anywhere in the string.
		Matcher m = Pattern.compile("([0-9.]+)d?(([0-9]+)'(([0-9\\.e-]+)\")?)?[nNeEsSwW]").matcher(degreeString);
		if (m.find())
		{
			double result = 0;
			// groupCount is 5, and groups 5, 3 and 1 hold seconds, minutes and degrees, so
			// dividing by 60 before each add folds them: 12d30'36"N gives 36, then 36/60 + 30 =
			// 30.6, then 30.6/60 + 12 = 12.51.
			for (int i=m.groupCount();i>=1;i-=2)
			{
				result/=60;
				if (m.group(i)!=null && !m.group(i).equals(""))
					result+=Double.parseDouble(m.group(i));
			}
			return result;
		}
		throw new NumberFormatException("The string provided does not contain a degree definition: "+degreeString);
	}


	public static double caclulateUTMDistortionFactor(CoordSys sys,C3DOrigin<?> o,float[] renderCoordinates) throws ProjectionException
	{
		if ("utm".equals(sys.getProjection()))
		{
			double[] originalWC = o.render2wc(renderCoordinates);

			String utmZoneNumberString = sys.getPROJ4Info().get("zone");

			try
			{
				int utmZoneNumber = Integer.parseInt(utmZoneNumberString);

				// Central meridian of the zone: zone 32 gives 32·6 − 183 = 9 degrees.
				double lam0 = MathUtilities.deg2rad((utmZoneNumber*6)-183);

				double toMeter = sys.getToMeter();
				// World x and negated world z, divided by toMeter, are the projected easting and
				// northing; the arrays are read back after unproject2DLonLatRad as radians.
				double[] lonrad = new double[]{originalWC[0]/toMeter};
				double[] latrad = new double[]{originalWC[2]/-toMeter};
				sys.unproject2DLonLatRad(lonrad, latrad);
				double lon = lonrad[0];
				double lat = latrad[0];
				// UTM_SCALE is the scale on the central meridian; k grows with distance east or
				// west of lam0.
				double k = CoordSys.Proj4AttributesChecks.UTM_SCALE / Math.cos(Math.asin(Math.sin(lon-lam0)*Math.cos(lat)));
				return k;
			}
			catch (NumberFormatException nfe)
			{
				// A null or non-numeric zone reaches this point through Integer.parseInt.
				throw new ProjectionException("Failed to get the UTM zone number: "+utmZoneNumberString);
			}
		}

		return 1; // No distortion if not in UTM coordinates.
	}
}
