/*
 * Loads the native coordinate library once and starts a background thread that initialises
 * projections through CoordSysFactory. Callers of awaitCoordinateSystemsLoaded block on a one-shot
 * latch until that thread finishes, even if it failed.
 */
package com.talmetra.coords;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.corebounce.rcp.IDUtilities;
import org.corebounce.rcp.LoadLibrary;
import org.corebounce.rcp.Log;
import org.eclipse.core.runtime.Plugin;

public final class Activator extends Plugin implements Runnable {
	
	/** Plugin's ID */
	public static final String ID = IDUtilities.id(Activator.class);
	
	/** Static singleton instance */
	private static Activator plugin;
	
	/** Library-load lock */
	private static AtomicBoolean loadedNativeLibrary = new AtomicBoolean(false);
	
	/** Coordinates loaded? **/
	private static CountDownLatch loadedCoordinateSystems = new CountDownLatch(1);
	
	public Log log = Log.get(this);
	
	public Activator() {
		setPlugin(this);
		loadLibraries();
		// Projections load off the constructing thread, and run() opens the latch when done.
		new Thread(this).start();
	}
	
	private static void setPlugin(Activator plugin) {
		Activator.plugin = plugin;
	}
	
	public static Activator getDefault() {
		if (plugin == null) {			
			System.err.println(
				Activator.class.getName() + ".getDefault called before plugin initialization."
			);
			// The constructor already assigns plugin, so this call only repeats it.
			setPlugin(new Activator());
        }
		return plugin;
	}

	@Override
	public void run() {
		try {
			CoordSysFactory.getProjections();
		} finally {
			// This is in finally so that waiting callers are released even if getProjections
			// throws.
			loadedCoordinateSystems.countDown();
		}
	}
	
	public static synchronized void loadLibraries() {
		// getAndSet lets only the first call create the LoadLibrary, even if several instances are
		// built.
		if (loadedNativeLibrary.getAndSet(true) == false) {
			new LoadLibrary("com_talmetra_coords") {
				@Override
				protected void load(String libraryName) {
					System.loadLibrary(libraryName);
				}
			};
		}
	}
	
	public static void awaitCoordinateSystemsLoaded() throws InterruptedException {
		// This makes sure an Activator exists, since only its constructor starts the thread that
		// opens the latch.
		getDefault();
		loadedCoordinateSystems.await();
	}
}
