/*
 * Returns the named system property, or the given default when it is not set.
 */
package com.lorsaza.management.common;

/**
 * Reads the settings that are passed to the process as system properties.
 */
public final class SystemProperties {

	private SystemProperties() {
	}

	public static String get(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}
}
