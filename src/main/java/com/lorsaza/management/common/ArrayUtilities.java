/*
 * Joins the elements into one text separated by ", "; a null or empty array gives an empty string
 * and null elements print as "null".
 */
package com.lorsaza.management.common;

/**
 * Array helpers for log texts.
 */
public final class ArrayUtilities {

	private ArrayUtilities() {
	}

	public static String appendToString(Object[] array) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; array != null && i < array.length; i++) {
			if (i > 0) {
				builder.append(", ");
			}
			builder.append(array[i]);
		}
		return builder.toString();
	}
}
