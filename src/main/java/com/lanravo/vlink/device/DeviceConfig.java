/*
 * Holds one device's settings as a value fixed at construction, except for the logging flag, which
 * setLogAll can change afterwards.
 */
package com.lanravo.vlink.device;

import java.io.Serializable;

/**
 * The configured settings of a device: how to reach it over SNMP, its vendor type and the share
 * (in percent) of the interface speed given to its up and down vlinks.
 */
public class DeviceConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Vendor name as given, e.g. "cisco" when the settings leave it out.
	 */
	private final String deviceType;
	private final String community;
	private final int snmpPort;
	private final short upstreamFactor;
	private final short downstreamFactor;
	private boolean logAll;
	private final boolean showMacDomainName;
	private final boolean enableDynamicBG;

	/**
	 * Values are stored unchecked; nothing here keeps the factors in 0..100 or the port in a valid
	 * range.
	 */
	public DeviceConfig(String deviceType, String community, int snmpPort, short upstreamFactor,
			short downstreamFactor, boolean logAll, boolean showMacDomainName, boolean enableDynamicBG) {
		this.deviceType = deviceType;
		this.community = community;
		this.snmpPort = snmpPort;
		this.upstreamFactor = upstreamFactor;
		this.downstreamFactor = downstreamFactor;
		this.logAll = logAll;
		this.showMacDomainName = showMacDomainName;
		this.enableDynamicBG = enableDynamicBG;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getCommunity() {
		return community;
	}

	public int getSnmpPort() {
		return snmpPort;
	}

	public short getUpstreamFactor() {
		return upstreamFactor;
	}

	public short getDownstreamFactor() {
		return downstreamFactor;
	}

	public boolean isLogAll() {
		return logAll;
	}

	/**
	 * DeviceData.isLogAll reads through to this field, so a change here shows there at once.
	 */
	public void setLogAll(boolean logAll) {
		this.logAll = logAll;
	}

	public boolean isShowMacDomainName() {
		return showMacDomainName;
	}

	public boolean isEnableDynamicBG() {
		return enableDynamicBG;
	}
}
