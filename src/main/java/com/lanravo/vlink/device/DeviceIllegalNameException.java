/*
 * Plain checked exception that carries only a caller-supplied message; callers must declare or
 * catch it.
 */
package com.lanravo.vlink.device;

public class DeviceIllegalNameException extends Exception {

	private static final long serialVersionUID = 1L;

	public DeviceIllegalNameException(String message) {
		super(message);
	}
}
