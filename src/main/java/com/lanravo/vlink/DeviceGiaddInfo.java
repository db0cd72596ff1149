/*
 * Pairs a device name with a raw HashSet of giaddrs; VLinkMngrMBean.missingVlinkAssicoation fills
 * the set with Long values parsed from dotted addresses.
 */
package com.lanravo.vlink;

import java.io.Serializable;
import java.util.HashSet;

/**
 * A device name with the giaddrs (as Long values) that the legs hold for it.
 */
public class DeviceGiaddInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String deviceName;
	private final HashSet giaddrs;

	public DeviceGiaddInfo(String deviceName, HashSet giaddrs) {
		this.deviceName = deviceName;
		// The set is kept as given, not copied, and getGiaddrs hands out that same set.
		this.giaddrs = giaddrs;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public HashSet getGiaddrs() {
		return giaddrs;
	}

	public String toString() {
		return deviceName + " " + giaddrs;
	}
}
