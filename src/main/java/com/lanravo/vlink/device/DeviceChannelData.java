/*
 * Holds one channel's PIR, CIR, interface description, description number, channel set index and
 * overlap parent, filled in by one of two constructors and read back through getters. Only the
 * description number, channel set index and overlap parent can be changed later. A null channel
 * set index reads as EMPTY_CHANNEL_SET.
 */
package com.lanravo.vlink.device;

/**
 * Holds the data of a device channel.
 */
public class DeviceChannelData {

	private int ifDescNum = 0;
	private String overlapParent = null;
	public static final String CHANNEL_LEGACY_DESCR_EXTENTION = "-L";
	public static final String CHANNEL_WB_DESCR_EXTENTION = "-W";
	public static final String EMPTY_CHANNEL_SET = "00";

	public DeviceChannelData(int channelIndex, long pir, long cir, String ifDesc, int ifdescnum, String chnlSetIdx) {
		this.ifDescription = ifDesc;
		this.channelPir = pir;
		this.channelCir = cir;
		this.channelIdx = channelIndex;
		this.ifDescNum = ifdescnum;
		channelSetIndex = chnlSetIdx;
	}

	/**
	 * Unlike the first constructor, this one sets the overlap parent and leaves ifDescNum at 0.
	 */
	public DeviceChannelData(int channelIndex, long pir, long cir, String ifDesc, String chnlSetIdx, String overlappingParent) {
		this.ifDescription = ifDesc;
		this.channelPir = pir;
		this.channelCir = cir;
		this.channelIdx = channelIndex;
		this.channelSetIndex = chnlSetIdx;
		this.overlapParent = overlappingParent;

	}

	public final String getIfDescription() {
		return ifDescription;
	}

	public final long getPir() {
		return channelPir;
	}

	/**
	 * @return the channel cir
	 */
	public final long getCir() {
		return channelCir;
	}

	/**
	 * @return the channel index
	 */
	public final int getChannelIndex() {
		return channelIdx;
	}

	public static final boolean isLegacyChannel(short type) {
		// Only type 0 counts as legacy; every other value gives false.
		return (type == 0) ? true : false;
	}

	public int getIfDescNum() {
		return ifDescNum;
	}

	public void setIfDescNum(int ifDescNum) {
		this.ifDescNum = ifDescNum;
	}

	public String getChannelSetIndex() {
		// A null index comes back as "00", but an empty string is returned unchanged.
		if (channelSetIndex == null)
			return EMPTY_CHANNEL_SET;
		return channelSetIndex;
	}

	public void setChannelSetIndex(String channelSetIndex) {
		this.channelSetIndex = channelSetIndex;
	}

	/**
	 * Channel index, channel set index and overlap parent are left out of this text.
	 */
	public String toString() {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("ifDescription=" + ifDescription);
		strBuf.append("; ifPir=" + channelPir);
		strBuf.append("; ifCir=" + channelCir);
		strBuf.append("; ifDescNum=" + ifDescNum);

		return strBuf.toString();
	}

	/**
	 * Both constructors overwrite these initial values.
	 */
	private long channelPir = -1;
	private long channelCir = 0;
	private int channelIdx = -1;
	private String channelSetIndex = null;
	private String ifDescription = null;

	public String getOverlapParent() {
		return overlapParent;
	}

	public void setOverlapParent(String overlapParent) {
		this.overlapParent = overlapParent;
	}

}
