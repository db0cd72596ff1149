/*
 * Adds only a message-and-cause constructor; Exceptions.getRoot reaches the server's exception
 * through that cause.
 */
package com.lorsaza.management.common;

/**
 * Thrown when a remote operation was reached but failed; the server's exception is its cause.
 */
public class InvocationException extends WrapperException {

	private static final long serialVersionUID = 1L;

	public InvocationException(String message, Throwable cause) {
		super(message, cause);
	}
}
