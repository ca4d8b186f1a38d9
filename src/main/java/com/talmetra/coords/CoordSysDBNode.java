/*
 * Tree node with a label, a parent link and string-keyed children; toString returns the label.
 */
package com.talmetra.coords;

import java.util.LinkedHashMap;
import java.util.Map;

public class CoordSysDBNode {
	public CoordSysDBNode parent;
	public Map<String, CoordSysDBNode> children;
	public String label;

	public CoordSysDBNode(String label) {
		this.label = label;
		// LinkedHashMap keeps children in insertion order.
		this.children = new LinkedHashMap<String, CoordSysDBNode>();
	}

	/**
	 * Leaves label and children null; CoordSys uses this constructor implicitly.
	 */
	public CoordSysDBNode() {}
	
	@Override
	public String toString() {
		return label;
	}
}
