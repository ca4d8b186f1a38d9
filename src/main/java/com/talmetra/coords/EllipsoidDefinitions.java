/*
 * Look-up tables of ellipsoid radii by PROJ4-style name. getAFromEllipsoid and getBFromEllipsoid
 * return the equatorial and polar radius. The datum methods map a datum name to its ellipsoid and
 * delegate to them. Unknown names yield -1 rather than an exception, so callers must test for it.
 * The a and b of one ellipsoid fix its flattening as (a − b)/a.
 */
package com.talmetra.coords;

public class EllipsoidDefinitions
{
	/**
	 * A null datum counts as WGS84, so this method accepts null.
	 */
	public static double getAFromDatum(String datum)
	{
		if (datum==null || datum.equals("WGS84"))
		{
			return getAFromEllipsoid("WGS84");
		}
		else
		if (datum.equals("OSGB36"))
		{
			return getAFromEllipsoid("airy");
		}
		else
		if (datum.equals("NAD27"))
		{
			return getAFromEllipsoid("clrk66");
		}
		else
		if (datum.equals("NAD83"))
		{
			return getAFromEllipsoid("GRS80");
		}
		else
			return -1;
	}
	
	/**
	 * Unlike getAFromDatum, null is not accepted here: datum.equals throws NullPointerException on
	 * it.
	 */
	public static double getBFromDatum(String datum)
	{
		if (datum.equals("OSGB36"))
		{
			return getBFromEllipsoid("airy");
		}
		else
		if (datum.equals("NAD27"))
		{
			return getBFromEllipsoid("clrk66");
		}
		else
		if (datum.equals("NAD83"))
		{
			return getBFromEllipsoid("GRS80");
		}
		else
		if (datum.equals("WGS84"))
		{
			return getBFromEllipsoid("WGS84");
		}
		else
			return -1;
	}
	
	/**
	 * Null also means WGS84 here, and GRS80 shares the same equatorial radius.
	 */
	public static double getAFromEllipsoid(String ellipsoidName)
	{
		if (ellipsoidName==null || ellipsoidName.equals("WGS84"))
			return 6378137;
		else
		if (ellipsoidName.equals("airy"))
			return 6377563.396;
		else
		if (ellipsoidName.equals("mod_airy"))
			return 6377340.189;
		else
		if (ellipsoidName.equals("bess41"))
			return 6377397.155;
		else
		if (ellipsoidName.equals("bess_nam"))
			return 6377483.865280418;
		else
		if (ellipsoidName.equals("clrk66"))
			return 6378206.4;
		else
		if (ellipsoidName.equals("clrk78"))
			return 6378190.0;
		else
		if (ellipsoidName.equals("clrk80"))
			return 6378249.145;
		else
		if (ellipsoidName.equals("clrk80ign"))
			return 6378249.2;
		else
		if (ellipsoidName.equals("evrst30"))
			return 6377276.345;
		else
		if (ellipsoidName.equals("evrst48"))
			return 6377304.063;
		else
		if (ellipsoidName.equals("evrst69"))
			return 6377295.664;
		else
		if (ellipsoidName.equals("GRS80"))
			return 6378137;
		else
		if (ellipsoidName.equals("IAU76"))
			return 6378140;
		else
		if (ellipsoidName.equals("krass"))
			return 6378245;
		else
		if (ellipsoidName.equals("NWL9D"))
			return 6378145.0;
		else
		if (ellipsoidName.equals("WGS66"))
			return 6378145;
		else
		if (ellipsoidName.equals("WGS72"))
			return 6378135;
		else
			return -1;
	}
	
	/**
	 * Requires a non-null name. Example: clrk66 gives a − b = 6378206.4 − 6356583.8 = 21622.6, so
	 * f ≈ 1/294.98.
	 */
	public static double getBFromEllipsoid(String ellipsoidName)
	{
		if (ellipsoidName.equals("airy"))
		{
			return 6356256.909;
		}
		else
		if (ellipsoidName.equals("mod_airy"))
		{
			return 6356034.447938534;
		}
		else
		if (ellipsoidName.equals("bess41"))
		{
			return 6356078.963;
		}
		else
		if (ellipsoidName.equals("bess_nam"))
		{
			return 6356165.383245806;
		}
		else
		if (ellipsoidName.equals("clrk66"))
			return 6356583.8;
		else
		if (ellipsoidName.equals("clrk78"))
			return 6356456.0;
		else
		if (ellipsoidName.equals("clrk80"))
			return 6356514.87;
		else				
		if (ellipsoidName.equals("clrk80ign"))
			return 6356515;
		else
		if (ellipsoidName.equals("evrst30"))
			return 6356075.41314024;
		else
		if (ellipsoidName.equals("evrst48"))
			return 6356103.038993154;
		else
		if (ellipsoidName.equals("evrst69"))
			return 6356094.667915204;
		else
		if (ellipsoidName.equals("GRS80"))
			return 6356752.3141;
		else
		if (ellipsoidName.equals("IAU76"))
			return 6356755.2882;
		else
		if (ellipsoidName.equals("krass"))
			return 6356863.019;
		else
		if (ellipsoidName.equals("NWL9D"))
			return 6356759.769488684;
		else
		if (ellipsoidName.equals("WGS66"))
			return 6356759.769;
		else
		if (ellipsoidName.equals("WGS72"))
		{
			return 6356750.52;			
		}
		else			
		if (ellipsoidName.equals("WGS84"))
		{
			// GRS80 and WGS84 differ only in the last digit of b, 6356752.3141 against
			// 6356752.3142.
			return 6356752.3142;
		}
		else
			return -1;
	}
}
