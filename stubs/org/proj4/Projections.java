package org.proj4;

import java.util.LinkedHashMap;
import java.util.Map;

import com.talmetra.coords.ProjectionException;

/**
 * Stand-in for the PROJ.4 bridge: its natives (libproj4jni, stubs/proj4jni.c) hand on to
 * Debian's PROJ. Only the members this plug-in calls.
 */
public class Projections {

	static {
		System.loadLibrary("proj4jni");
	}

	/**
	 * The parameters of a PROJ.4 string in its order. A parameter starts at a '+' at the start or
	 * after white space, so "+title=WGS 84 / UTM zone 32N" keeps its spaces. A bare flag maps to
	 * "defined", but south maps to "". Without to_meter, the factor of units is added, else 1.
	 * A text without a parameter is no PROJ.4 string and throws IllegalArgumentException.
	 */
	public static Map<String, String> mapProjInfo(String proj4) {
		Map<String, String> info = new LinkedHashMap<String, String>();
		String[] params = (" " + proj4).split("\\s\\+");
		if (params.length < 2)
			throw new IllegalArgumentException("No PROJ.4 string: " + proj4);
		// params[0] is the text before the first parameter
		for (int i = 1; i < params.length; i++) {
			String param = params[i].trim();
			int eq = param.indexOf('=');
			if (eq >= 0)
				info.put(param.substring(0, eq), param.substring(eq + 1));
			else
				info.put(param, param.equals("south") ? "" : "defined");
		}
		if (!info.containsKey("to_meter")) {
			double toMeter = info.containsKey("units") ? getUnitToMeter(info.get("units")) : Double.NaN;
			info.put("to_meter", Double.toString(Double.isNaN(toMeter) ? 1 : toMeter));
		}
		return info;
	}

	/**
	 * Transforms the first count points in place from one PROJ.4 system to another; null is
	 * longitude/latitude on the other side's datum. Geographic values are radians.
	 */
	public static native void transform(double[] x, double[] y, double[] z, String from, String to, int count)
			throws ProjectionException;

	/**
	 * PROJ's operations as "id:description;id:description...".
	 */
	public static native String getProjectionList();

	/**
	 * The factor of a unit in PROJ's unit list, NaN for an unknown one.
	 */
	private static native double getUnitToMeter(String units);
}
