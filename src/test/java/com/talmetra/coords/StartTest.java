/*
 * Checks that Host.start has loaded each authority's file into the tree getProjections returns,
 * keyed by authority, then by code.
 */
package com.talmetra.coords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class StartTest {

	@Test
	public void startLoadsEveryInitFile() throws Exception {
		Host.start();
		CoordSysDBNode root = CoordSysFactory.getProjections();
		assertEquals("WGS 84", node(root, "EPSG", "4326").getTitle());
		assertFalse(root.children.get("ESRI").children.isEmpty());
		assertEquals("WORLD:CH1903", node(root, "World", "CH1903").getAuthorityAndCode());
		assertEquals("Meter", node(root, "No_Projection", "Meter").getTitle());
		assertEquals("WGS 84 / UTM zone 32N", Host.code("EPSG:32632").getTitle());
	}

	/**
	 * Walks two levels and casts the leaf to CoordSys; an absent authority makes get return null
	 * and the second step throw.
	 */
	static CoordSys node(CoordSysDBNode root, String auth, String code) {
		return (CoordSys) root.children.get(auth).children.get(code);
	}
}
