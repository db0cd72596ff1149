package com.lanravo.vlink.device;

/**
 * This is a representation of the ifEntry table defined in rfc 1213 (MIB-II).
 */
public class DeviceIfData {

    /**
     * constructor for DeviceIfData.
     * 
     * @param ifIdx
     * @param ifSpd
     * @param ifTyp
     * @param ifDesc
     */

    public DeviceIfData(int ifIdx, long ifSpd, String ifTyp, String ifDesc) {
        // This form leaves channelSetIndex null, so getChannelSetIndex reports "00".
        this.ifType = ifTyp;
        this.ifSpeed = ifSpd;
        this.ifIndex = ifIdx;
        this.ifDescription = ifDesc;
    }

    public DeviceIfData(int ifIdx, long ifSpd, String ifTyp, String ifDesc, String chnlSetIdx) {
        this.ifType = ifTyp;
        this.ifSpeed = ifSpd;
        this.ifIndex = ifIdx;
        this.ifDescription = ifDesc;
        this.channelSetIndex = chnlSetIdx;
    }

    /**
     * @return the ifDescription
     */
    public final String getIfDescription() {
        return ifDescription;
    }

    /**
     * @return the ifIndex
     */
    public final int getIfIndex() {
        return ifIndex;
    }

    /**
     * @return the ifSpeed
     */
    public final long getIfSpeed() {
        return ifSpeed;
    }

    /**
     * @return the interfaceIndex
     */
    public String getInterfaceIndex() {
        return interfaceIndex;
    }

    /**
     * @param interfaceIndex
     *            the interfaceIndex to set
     */
    public void setInterfaceIndex(String interfaceIndex) {
        this.interfaceIndex = interfaceIndex;
    }

    /**
     * @return the channelSetIndex A String containing a list of channel Ids with &(1,0,0,0) &(1,0,1,0)
     */
    public String getChannelSetIndex() {
        // Null is reported as EMPTY_CHANNEL_SET ("00"). addUpstreamLogicalChannel treats that
        // value as empty, so a value read back from here is safe to feed into it.
        if (channelSetIndex == null) {
            return DeviceChannelData.EMPTY_CHANNEL_SET;
        }
        return channelSetIndex;
    }

    /**
     * @param channelSetIndex
     *            the channelSetIndex to set
     */
    public void setChannelSetIndex(String channelSetIndex) {
        this.channelSetIndex = channelSetIndex;
    }

    /**
     * appends the given channel set index to this interface's channel set index.
     */
    public void addUpstreamLogicalChannel(String channelSetIdx) {
        // Null, "00" and "" all count as no channels yet and are replaced. Otherwise the new index
        // is appended, e.g. "1" then "2" gives "1;2".
        if (this.channelSetIndex == null || DeviceChannelData.EMPTY_CHANNEL_SET.equals(this.channelSetIndex) || this.channelSetIndex.length() == 0) {
            this.channelSetIndex = channelSetIdx;
        } else {
            if (this.channelSetIndex != null && this.channelSetIndex.length() > 0) {
                this.channelSetIndex = this.channelSetIndex + CHANNEL_SEPERATOR + channelSetIdx;
            }
        }
    }

    public boolean isLogicalChannel() {
        // Exact string match on ifType. A null ifType is never a logical channel.
        return DeviceIfData.UPSTREAM_LOGICAL_CHANNEL_TYPE.equals(this.ifType);
    }

    public String toString() {
        StringBuffer strBuf = new StringBuffer();
        strBuf.append("ifType=" + ifType);
        strBuf.append("; ifIndex=" + ifIndex);
        strBuf.append("; ifDescription=" + ifDescription);
        strBuf.append("; ifSpeed=" + ifSpeed);
        strBuf.append("; channelSetIndex=" + channelSetIndex);

        return strBuf.toString();
    }

    /**
     * type of this interface. One of the types defined in IANAifType.
     */
    private String ifType = null;

    /**
     * An estimate of the interface's current bandwidth in bits per second. For interfaces which do not vary in bandwidth or
     * for those where no accurate estimation can be made, this object should contain the nominal bandwidth. If the bandwidth
     * of the interface is greater than the maximum value reportable by this object then this object should report its maximum
     * value (4,294,967,295) and ifHighSpeed must be used to report the interace's speed. For a sub-layer which has no
     * concept of bandwidth, this object should be zero.
     */
    private long ifSpeed = -1;

    /**
     * A unique value, greater than zero, for each interface. It is recommended that values are assigned contiguously starting
     * from 1. The value for each interface sub-layer must remain constant at least from one re-initialization of the entity's
     * network management system to the next re-initialization.
     */
    private int ifIndex = -1;

    /**
     * A textual string containing information about the interface. This string should include the name of the manufacturer,
     * the product name and the version of the interface hardware/software.
     */
    private String ifDescription = null;

    /**
     * interface index in XML
     */
    private String interfaceIndex = null;

    /**
     * A ';' separated String of list of channel set indexes
     */
    private String channelSetIndex = null;

    /**
     * Seperation character for interfaces
     */
    public static final String CHANNEL_SEPERATOR = ";";

    public static final String CHANNEL_SET_SEPERATOR = "&";

    /**
     * ifType is held as a string, so the type is compared as text.
     */
    private static final String UPSTREAM_LOGICAL_CHANNEL_TYPE = "205";

    /**
     * Logical channels direction type
     */
    public static final short DOWNSTREAM = 1;
    public static final short UPSTREAM = 2;

}
