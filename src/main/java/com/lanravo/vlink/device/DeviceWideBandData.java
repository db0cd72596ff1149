package com.lanravo.vlink.device;

import java.util.ArrayList;
import java.util.List;

/**
 * The WideBand representation for store the items which are required in the Wide Band
 */
public class DeviceWideBandData {

    /**
     * constructor for DeviceWideBandData
     * 
     * @param wbindex
     * @param ifIdx
     * @param ifDescription
     * @param ifDecNum
     * @param chSetIndex
     * @param bgType
     * @param overlappingMacLayer
     */

    public DeviceWideBandData(int wbindex, int ifIdx, String ifDescription, int ifDecNum, String chSetIndex, short bgType, List<Integer> overlappingMacLayer) {
        // The list reference is stored as given, so later changes by the caller show through here.
        // Passing null replaces the empty default list.
        this.wbIndex = wbindex;
        this.wideBandIfIndex = ifIdx;
        this.wideBandDesc = ifDescription;
        this.wideBandDescNum = ifDecNum;
        this.channelSetIndex = chSetIndex;
        this.bgType = bgType;
        this.overlappingMacLayer = overlappingMacLayer;

    }

    /**
     * @param _pir
     *            the pir to set
     */
    public final void setPir(long _pir) {
        this.pirValue = _pir;
    }

    /**
     * @param _cir
     *            the cir to set
     */
    public final void setCir(long _cir) {
        this.cirValue = _cir;
    }

    /**
     * @return the wideband description number
     */
    public int getWideBandDescNum() {
        return wideBandDescNum;
    }

    /**
     * @param wideBandDescNum
     */
    public void setWideBandDescNum(int wideBandDescNum) {
        this.wideBandDescNum = wideBandDescNum;
    }

    /**
     * @return the ifDescription
     */
    public final String getDescription() {
        return wideBandDesc;
    }

    /**
     * Return string representation for debugging the Device Wide Band Data
     */
    public String toString() {
        // Omits CIR, channel set index and bgType.
        StringBuffer strBuff = new StringBuffer();
        strBuff.append("Wideband Interface: " + this.wideBandIfIndex + lineSeparator);
        strBuff.append("Wideband Description: " + this.wideBandDesc + lineSeparator);
        strBuff.append("Wideband PIR: " + this.pirValue + lineSeparator);
        strBuff.append("Wideband WB Index: " + this.wbIndex + lineSeparator);
        strBuff.append("Wideband Desc num: " + this.wideBandDescNum + lineSeparator);
        strBuff.append("  ---------------------" + lineSeparator);
        strBuff.append(lineSeparator);

        return strBuff.toString();
    }

    /**
     * @return the ifIndex
     */
    public final int getIfIndex() {
        return wideBandIfIndex;
    }

    /**
     * @return the pir
     */
    public final long getPir() {
        return pirValue;
    }

    /**
     * @return the cir
     */
    public final long getCir() {
        return cirValue;
    }

    public int getWbIndex() {
        return wbIndex;
    }

    public void setWbIndex(int wbIndex) {
        this.wbIndex = wbIndex;
    }

    /**
     * The index of this interface in the interface table.
     */
    private int wideBandIfIndex = -1;

    /**
     * The description of the interface which is obtained from index response. This text is obtained from dcsIfDesc MIB variable
     */
    private String wideBandDesc = null;

    /**
     * The description number which is obtained from index response. This number is used for looking of a wideband with supplied
     * index into the interface container.
     */
    private int wideBandDescNum = 0;

    /**
     * The wbIndex for keeping the value related to loop
     */
    private int wbIndex = 0;

    /**
     * The pir value which is obtained from index response. This value is obtained from dcsIfPIR MIB variable
     */
    private long pirValue = 0;

    /**
     * The cir value which is obtained from index response. This value is obtained from dcsIfCIR MIB variable
     */
    private long cirValue = 0;

    private String channelSetIndex = null;

    /**
     * The secondary channel index under this wideband channel
     */

    private List<String> secChannels = new ArrayList<String>();

    /**
     * Static wideband or dynamic wideband or overlapping frames
     */
    private short bgType = -1;

    /**
     * OverlappingBg mac layer indexes
     */
    private List<Integer> overlappingMacLayer = new ArrayList<Integer>();

    /**
     * A platform independent string for using line separator.
     */
    protected final String lineSeparator = System.getProperty("line.separator");

    /**
     * @return the channelSetIndex A String containing a list of channel Ids with & in between (1,0,0,0) & (1,0,1,0)
     */
    public String getChannelSetIndex() {
        // Null is reported as "000", not the "00" used by DeviceChannelData.EMPTY_CHANNEL_SET.
        // Don't test this value against that constant.
        if (channelSetIndex == null) {
            return "000";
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
     * @return the secondary ChannelsString containing a comma seperated list. (1,0,0,0,) (1,0,1,0)
     */
    public List<String> getSecChannels() {
        // Returns the live list. Changes made by the caller change this object.
        return secChannels;
    }

    /**
     * @param secChannels
     *            the secChannels to set
     */
    public void setSecChannels(List<String> secChannels) {
        // The list reference is stored as given, not copied.
        this.secChannels = secChannels;
    }

    /**
     * @return the bgType
     */
    public short getBgType() {
        return bgType;
    }

    /**
     * @param bgType
     *            the bgType to set
     */
    public void setBgType(short bgType) {
        this.bgType = bgType;
    }

    public boolean isDynamicBg() {
        // Types 2 and 3 are dynamic, and 4 is overlapping. The default -1 is neither.
        return bgType == WbInterface.DYNAMIC_BG || bgType == WbInterface.DEFAULT_DYNAMIC_BG;
    }

    public boolean isOverlappingBg() {
        return bgType == WbInterface.OVERLAPPING_BONDING_GROUP;
    }

    public String getDynamicBgString() {
        // Any type other than 3 yields "-DBG", even non-dynamic ones. Check isDynamicBg before
        // using this suffix.
        if (bgType == WbInterface.DEFAULT_DYNAMIC_BG) {
            return WbInterface.DEFAULT_DYNAMIC_BG_STRING;
        }
        return WbInterface.DYNAMIC_BG_STRING;
    }

    /**
     * @return the overlappingMacLayer
     */
    public List<Integer> getOverlappingMacLayer() {
        // When the stored list is null, each call returns a new empty list, so additions to it are
        // lost.
        if (overlappingMacLayer != null) {
            return overlappingMacLayer;
        }
        // Use setOverlappingMacLayer to attach a list that persists.
        return new ArrayList<Integer>();
    }

    /**
     * @param overlappingMacLayer
     *            the overlappingMacLayer to set
     */
    public void setOverlappingMacLayer(List<Integer> overlappingMacLayer) {
        this.overlappingMacLayer = overlappingMacLayer;
    }

}
