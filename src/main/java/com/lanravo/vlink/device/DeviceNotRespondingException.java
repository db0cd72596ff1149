/*
 * Plain checked exception that carries only a caller-supplied message; callers must declare or
 * catch it.
 */
package com.lanravo.vlink.device;

public class DeviceNotRespondingException extends Exception {

	private static final long serialVersionUID = 1L;

	public DeviceNotRespondingException(String message) {
		super(message);
	}
}
