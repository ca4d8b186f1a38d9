package com.talmetra.coords;

import com.talmetra.coords.CoordSysFactory.Format;

/**
 * Does the host's part once per test run: constructs the plug-in and waits for its database.
 */
final class Host {

	private static Activator activator;

	static synchronized void start() throws InterruptedException {
		if (activator == null)
			activator = new Activator();
		Activator.awaitCoordinateSystemsLoaded();
	}

	static CoordSys code(String code) throws ProjectionException {
		return CoordSysFactory.getCoordinateSystem(Format.AUTH_CODE, code);
	}
}
