/*
 * Checked exception for metadata or coordinate conversions that cannot be performed.
 */
package com.talmetra.coords;

public class ProjectionException extends Exception {

	private static final long serialVersionUID = -1638657891513299627L;

	public ProjectionException(String message) {
		super(message);
	}

}
