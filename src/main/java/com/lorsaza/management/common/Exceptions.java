/*
 * getRoot follows causes to the innermost exception and stops at one that is its own cause.
 * getExceptionDumpString gives the exception's toString after a space, or a line separator
 * followed by the full stack trace.
 */
package com.lorsaza.management.common;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Helpers for exception chains.
 */
public final class Exceptions {

	private Exceptions() {
	}

	/**
	 * Follows the cause chain to its last exception.
	 */
	public static Throwable getRoot(Throwable e) {
		Throwable root = e;
		while (root.getCause() != null && root.getCause() != root) {
			root = root.getCause();
		}
		return root;
	}

	/**
	 * The exception's text, with its stack trace when withStack is true.
	 */
	public static String getExceptionDumpString(Throwable t, boolean withStack) {
		if (!withStack) {
			return " " + t;
		}
		StringWriter writer = new StringWriter();
		t.printStackTrace(new PrintWriter(writer));
		return System.getProperty("line.separator") + writer;
	}
}
