/*
 * A checked exception that stops a device query and carries the short state code it stopped under,
 * with a message; getStopReason returns that code unchanged.
 */
package com.lanravo.vlink.device;

/**
 * Ends a device query early; the stop reason is one of the DeviceQueryObserver QUERY_ states.
 */
public class QueryStoppedException extends Exception {

	private static final long serialVersionUID = 1L;

	private final short stopReason;

	public QueryStoppedException(short stopReason, String message) {
		super(message);
		this.stopReason = stopReason;
	}

	public short getStopReason() {
		return stopReason;
	}
}
