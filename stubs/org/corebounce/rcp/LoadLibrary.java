package org.corebounce.rcp;

/**
 * Stand-in for the host framework's native-library loader: the constructor calls
 * {@link #load(String)}; a library that cannot load is logged and the caller goes on.
 */
public abstract class LoadLibrary {

	public LoadLibrary(String libraryName) {
		try {
			load(libraryName);
		} catch (Throwable t) {
			Log.get(this).warning("Could not load native library " + libraryName, t);
		}
	}

	protected abstract void load(String libraryName);
}
