package com.talmetra.coords.example;

import com.talmetra.coords.Activator;
import com.talmetra.coords.CoordSys;
import com.talmetra.coords.CoordSysFactory;

/**
 * Example: does the host's part (starts the plug-in), then reprojects one point.
 * Arguments: from-system to-system x y, each system as a code, PROJ.4 string, WKT or .prj text;
 * a geographic system's values are degrees.
 */
public class Reproject {

	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("Usage: Reproject <from> <to> <x> <y>");
			System.exit(2);
		}
		// the host constructs the plug-in, which loads its database on its own thread
		new Activator();
		Activator.awaitCoordinateSystemsLoaded();

		CoordSys from = find(args[0]);
		CoordSys to = find(args[1]);
		if (from == null || to == null)
			System.exit(1);
		double[] x = { Double.parseDouble(args[2]) };
		double[] y = { Double.parseDouble(args[3]) };
		if (!from.isPCS()) {
			CoordSys.toRad(x);
			CoordSys.toRad(y);
		}
		CoordSys.reproject2D(from, to, x, y);
		if (!to.isPCS()) {
			CoordSys.toDeg(x);
			CoordSys.toDeg(y);
		}
		System.out.println(from.getLabelAndCode() + " -> " + to.getLabelAndCode());
		System.out.printf("%.2f %.2f%n", x[0], y[0]);
	}

	private static CoordSys find(String spec) throws Exception {
		CoordSys cs = CoordSysFactory.getCoordinateSystem(CoordSysFactory.Format.UNKNOWN, spec);
		if (cs == null)
			System.err.println("No coordinate system matches '" + spec + "'");
		return cs;
	}
}
