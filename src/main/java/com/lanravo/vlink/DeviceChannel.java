/*
 * Holds one channel of a vlink: its device index, name and type, which are fixed at construction,
 * and its channel set, pir, cir, assigned channel index and status, which can change later. A new
 * channel has index -1 and status 0, so isDeleted stays false until setStatus gives it
 * VLinkData.STATUS_DELETED. prevChannelSet and the one-way channelsetModified flag let a caller
 * record a channel set change beside the new value. toString prints the index, so a channel that
 * has none shows as id -1.
 */
package com.lanravo.vlink;

import java.io.Serializable;

/**
 * One channel of a vlink: a legacy channel (type 0) or a wideband channel (type 1). Its channel
 * index is the vlink id the repository gave it inside the SCE range, or -1 while it has none.
 */
public class DeviceChannel implements Serializable {

	private static final long serialVersionUID = 1L;

	private final int deviceIndex;
	private final String name;
	private final short type;
	private String channelSetIndex;
	private String prevChannelSet = null;
	/**
	 * Only ever set to true; no method of this class clears it again.
	 */
	private boolean channelsetModified = false;
	private long pir;
	private long cir;
	private int channelIndex = -1;
	/**
	 * Compared with the VLinkData status constants; 0 matches none of them.
	 */
	private short status = 0;

	public DeviceChannel(int deviceIndex, String name, short type, String channelSetIndex, long pir, long cir) {
		this.deviceIndex = deviceIndex;
		this.name = name;
		this.type = type;
		this.channelSetIndex = channelSetIndex;
		this.pir = pir;
		this.cir = cir;
	}

	public String getName() {
		return name;
	}

	public boolean isLegacy() {
		// Any type other than 0 counts as wideband, here and in VLinkData.DeviceVLinks.addChannel.
		return type == 0;
	}

	public int getDeviceIndex() {
		return deviceIndex;
	}

	public int getChannelIndex() {
		return channelIndex;
	}

	public void setChannelIndex(int channelIndex) {
		this.channelIndex = channelIndex;
	}

	public String getChannelSetIndex() {
		return channelSetIndex;
	}

	public void setChannelSetIndex(String channelSetIndex) {
		this.channelSetIndex = channelSetIndex;
	}

	public String getPrevChannelSet() {
		return prevChannelSet;
	}

	public void setPrevChannelSet(String prevChannelSet) {
		this.prevChannelSet = prevChannelSet;
	}

	public boolean isChannelsetModified() {
		return channelsetModified;
	}

	public void setChannelsetModified() {
		channelsetModified = true;
	}

	public long getPir() {
		return pir;
	}

	public void setPir(long pir) {
		this.pir = pir;
	}

	public long getCir() {
		return cir;
	}

	public void setCir(long cir) {
		this.cir = cir;
	}

	public void setStatus(short status) {
		this.status = status;
	}

	public boolean isDeleted() {
		return status == VLinkData.STATUS_DELETED;
	}

	public String toString() {
		return name + " (id " + channelIndex + ", " + (isLegacy() ? "legacy" : "wideband") + ", channel set "
				+ channelSetIndex + ", pir " + pir + ", cir " + cir + ")";
	}
}
