/*
 * Holds one process-wide logAll switch in an eagerly created singleton, reached through
 * getInstanace.
 */
package com.lanravo.vlink;

/**
 * The manager's general settings that the device code reads.
 */
public final class VLinkConfiguration {

	private static final VLinkConfiguration INSTANCE = new VLinkConfiguration();

	/**
	 * Volatile, so a change made by one thread is seen by threads that read it later.
	 */
	private volatile boolean logAll = false;

	private VLinkConfiguration() {
	}

	public static VLinkConfiguration getInstanace() {
		return INSTANCE;
	}

	public boolean isLogAll() {
		return logAll;
	}

	public void setLogAll(boolean logAll) {
		this.logAll = logAll;
	}
}
