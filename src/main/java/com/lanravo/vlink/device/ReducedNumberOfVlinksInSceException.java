/*
 * A checked exception that carries only a message and holds no other state.
 */
package com.lanravo.vlink.device;

public class ReducedNumberOfVlinksInSceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ReducedNumberOfVlinksInSceException(String message) {
		super(message);
	}
}
