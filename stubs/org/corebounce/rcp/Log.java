package org.corebounce.rcp;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stand-in for the host framework's log: only the members this plug-in calls, handed on to
 * java.util.logging under the owner's class name.
 */
public class Log {

	private final Logger logger;

	private Log(Logger logger) {
		this.logger = logger;
	}

	public static Log get(Object owner) {
		return new Log(Logger.getLogger(owner.getClass().getName()));
	}

	public void warning(String message) {
		logger.log(Level.WARNING, message);
	}

	public void warning(Throwable t) {
		logger.log(Level.WARNING, String.valueOf(t), t);
	}

	public void warning(String message, Throwable t) {
		logger.log(Level.WARNING, message, t);
	}

	public void severe(String message, Throwable t) {
		logger.log(Level.SEVERE, message, t);
	}
}
