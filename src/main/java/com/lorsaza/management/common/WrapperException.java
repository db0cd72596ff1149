/*
 * A checked exception whose two constructors both keep a cause, with or without a message of its
 * own.
 */
package com.lorsaza.management.common;

/**
 * Wraps any failure of a management call, keeping the original exception as its cause.
 */
public class WrapperException extends Exception {

	private static final long serialVersionUID = 1L;

	public WrapperException(String message, Throwable cause) {
		super(message, cause);
	}

	public WrapperException(Throwable cause) {
		super(cause);
	}
}
