/*
 * Checks that message texts come from the resource bundle when I18N is loaded as the host loads
 * it, and that a missing bundle shows as the key between exclamation marks. HostLoader defines its
 * own copy of I18N whose resource look-ups drop a leading '/', so that copy is reached only by
 * reflection.
 */
package com.talmetra.coords;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class I18NTest {

	@Test
	public void readsTextsThroughTheHostsLoader() throws Exception {
		URL classes = I18N.class.getProtectionDomain().getCodeSource().getLocation();
		// try-with-resources closes the loader and the handles it holds on the class location.
		try (URLClassLoader host = new HostLoader(classes)) {
			Class<?> texts = host.loadClass(I18N.class.getName());
			Object chooseSystem = texts.getField("CHOOSE_COORDINATE_SYSTEM").get(null);
			assertEquals("Choose Coordinate System", texts.getMethod("value").invoke(chooseSystem));
			Object couldNotRead = texts.getField("COULD_NOT_READ_PROJECTION_INFORMATION_FROM_file_getName_t_getMessage").get(null);
			// The cast passes the two arguments as one varargs array instead of spreading them
			// over invoke's parameters.
			assertEquals("Could not read projection information from a.prj: bad",
					texts.getMethod("value", Object[].class).invoke(couldNotRead, (Object) new Object[] { "a.prj", "bad" }));
		}
	}

	@Test
	public void flagsTheKeyWhereNoBundleIsFound() {
		// the application's loader keeps the leading '/', so it finds no bundle
		assertEquals("!SELECT_COORDINATE_SYSTEM!", I18N.SELECT_COORDINATE_SYSTEM.value());
	}

	/**
	 * Like the host's OSGi loader, drops a leading '/' from resource names; loads I18N itself.
	 */
	static class HostLoader extends URLClassLoader {

		HostLoader(URL classes) {
			super(new URL[] { classes }, I18NTest.class.getClassLoader());
		}

		@Override
		protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			// Only I18N and its nested classes are defined here; without this the parent would
			// return the application's copy, whose look-ups keep the '/'.
			if (!name.startsWith(I18N.class.getName()))
				return super.loadClass(name, resolve);
			synchronized (getClassLoadingLock(name)) {
				Class<?> loaded = findLoadedClass(name);
				return loaded != null ? loaded : findClass(name);
			}
		}

		@Override
		public URL getResource(String name) {
			// Strips one leading '/' and leaves other names as they are.
			return super.getResource(name.startsWith("/") ? name.substring(1) : name);
		}
	}
}
