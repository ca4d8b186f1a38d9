package com.talmetra.coords;

import org.corebounce.collections.DoubleList;

/**
 * A list of Lon/Lat coordinates.
 *
 */
public class LonLatList
{
	/**
	 * lons and lats are parallel lists: index i of each forms one point.
	 */
	DoubleList lons = new DoubleList();
	DoubleList lats = new DoubleList();
	
	public void addLonLat(double lon,double lat)
	{
		lons.add(lon);
		lats.add(lat);
	}
	
	public double[] getLons()
	{
		return (double[]) lons.toSimpleArray();
	}

	public double[] getLats()
	{
		return (double[]) lats.toSimpleArray();
	}

	/**
	 * Appends to the existing points and does not replace them; both arrays must have the same
	 * length.
	 */
	public void set(double[] lonrad, double[] latrad)
	{
		lons.addAll(lonrad);
		lats.addAll(latrad);		
	}

	public int size()
	{
		// lons and lats has the same size
		return lons.size();
	}
	
	
}
