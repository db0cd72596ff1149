package com.lanravo.vlink.device;

import com.lanravo.vlink.device.cmts.SNMPData;

import org.apache.log4j.Logger;

/**
 * This class is a wrapper. It contains attributes for holding channel data.
 */
public class ChannelData {
    /*
     * index number allocated for the wideband card. This may be same as
     * ifIndex.
     */
    private int wbCardIndex;
    private int channelIndex;
    private String channelSetIndex;
    private boolean isPrimary = false;
    private long bw;
    private Logger logcat = null;
    private boolean isUpstream = false;
    private String ifDescription = "";
    private boolean isBwCalculated = false;
    private String overlapParent = null;

    private double percentageOfDataUsedByWB = 0;

    /**
     * default values to populate the channel information if multiple channels
     * generated from same wideband card.
     */
    private short modulationValue;
    private long widthValue;

    /**
     * Shorter form: the channel set index is an empty string and there is no overlap parent.
     */
    public ChannelData(int channel, int cardIdx, SNMPData snmpData, Logger logger) {
        this(channel, cardIdx, "", snmpData, logger, null);
    }

    /**
     * snmpData must be non-null. Its default modulation and width seed this channel until the
     * setters override them.
     */
    public ChannelData(int channel, int cardIdx, String chnlSetIdx, SNMPData snmpData, Logger logger,
            String overlapParent) {
        this.wbCardIndex = cardIdx;
        this.channelIndex = channel;
        this.channelSetIndex = chnlSetIdx;
        this.modulationValue = snmpData.defaultModulationValue;
        this.widthValue = snmpData.defaultWidthValue;
        this.logcat = logger;
        this.overlapParent = overlapParent;

    }

    public final void setModulationValue(short modulation) {
        this.modulationValue = modulation;
    }

    public final void setWidthValue(long width) {
        if (isUpstream()) {
            this.bw = width;
        }
        this.widthValue = width;
    }

    public final int getChannelIndex() {
        return channelIndex;
    }

    public final int getWbCardIndex() {
        return wbCardIndex;
    }

    public void setAsPrimary() {
        isPrimary = true;
    }

    public final boolean isPrimary() {
        return isPrimary;
    }

    public final long getBw() {
        return bw;
    }

    public String getChannelSetIndex() {
        return channelSetIndex;
    }

    public void setChannelSetIndex(String channelSetIndex) {
        this.channelSetIndex = channelSetIndex;
    }

    public boolean isUpstream() {
        return isUpstream;
    }

    public void setUpstream() {
        this.isUpstream = true;
    }

    /**
     * Arris modulation codes differ from the ones in calculateBW: here 2, 3 and 4 map to qam1024,
     * qam64 and qam256. Keep the two tables separate. Only this method and calculateUpBW mark the
     * bandwidth as calculated.
     */
    public void calculateBWForArris(SNMPData snmpData) {

        // modulation values: 2 -> qam1024, 3 -> qam64, 4 -> qam256
        switch (this.modulationValue) {
            case 2:
                // Widths are compared exactly in Hz. Any width other than 6000000 is priced at the
                // 8 MHz rate.
                if (this.widthValue == WIDTH_VAL_6_MHZ) {
                    this.bw = snmpData.qam1024_6;
                } else {
                    this.bw = snmpData.qam1024_8;
                }
                break;

            case 3:
                if (this.widthValue == WIDTH_VAL_6_MHZ) {
                    this.bw = snmpData.qam64_6;
                } else {
                    this.bw = snmpData.qam64_8;
                }
                break;

            case 4:
                if (this.widthValue == WIDTH_VAL_6_MHZ) {
                    this.bw = snmpData.qam256_6;
                } else {
                    this.bw = snmpData.qam256_8;
                }
                break;

            default:
                // Unknown modulation falls back to the raw width as bandwidth. The flag below is
                // still set, so the channel counts as calculated either way.
                this.bw = widthValue;
                logcat.error("Illegal qam value for channel data (Ignore this error if the device is non Cisco)"
                        + this.toString());
                logcat.warn("Assigning Channel width as BW of the channel.");
                break;
        }
        setBwCalculated(true);
    }

    /**
     * Does nothing for downstream channels: bw and the calculated flag keep their previous values.
     */
    public void calculateUpBW(SNMPData snmpData) {
        // for upstream channels the width value is taken as the bandwidth
        if (isUpstream()) {
            this.bw = widthValue;
            setBwCalculated(true);
        }
    }

    /*
     * This method is used to calculate the bandwidth for DCS Cisco devices.
     */
    public void calculateBW(SNMPData snmpData) {

        // modulation values: 1 -> qam64, 2 -> qam256, 3 -> qam1024
        switch (this.modulationValue) {
            case 1:
                if (this.widthValue == ChannelData.WIDTH_VAL_6_MHZ) {
                    this.bw = snmpData.qam64_6;
                } else {
                    // assumed it is 8 MHz in case of default option.
                    this.bw = snmpData.qam64_8;
                }
                break;

            case 2:
                if (this.widthValue == ChannelData.WIDTH_VAL_6_MHZ) {
                    this.bw = snmpData.qam256_6;
                } else {
                    // assumed it is 8 MHz in case of default option.
                    this.bw = snmpData.qam256_8;
                }
                break;

            case 3:
                if (this.widthValue == ChannelData.WIDTH_VAL_6_MHZ) {
                    this.bw = snmpData.qam1024_6;
                } else {
                    // assumed it is 8 MHz in case of default option.
                    this.bw = snmpData.qam1024_8;
                }
                break;

            default:
                // logcat is dereferenced on this branch, so a channel built with a null logger
                // will throw here for an unknown modulation.
                this.bw = widthValue;
                logcat.error("Illegal qam value for channel data (Ignore this error if the device is non Cisco)"
                        + this.toString());
                logcat.warn("Assigning Channel width as BW of the channel.");
                break;
        }
    }

    /**
     * to allocate the data bandwidth used by a wideband card from this
     * channel, out of the total data bandwidth on this channel.
     * 
     * @param usedBwInPercentage
     */
    public void allocateWbBw(double usedBwInPercentage) {
        percentageOfDataUsedByWB += usedBwInPercentage;
    }

    /**
     * the bandwidth available for normal data (non wideband data) on this
     * channel.
     */
    public long getPrimaryBw() {

        // With no wideband share allocated the whole bw is free for normal data.
        if (percentageOfDataUsedByWB <= 0) {
            return bw;
        } else {
            // Example: bw 38000000 and 0.25 allocated gives 38000000 * 0.75 = 28500000.
            // Allocations summing above 1.0 make the result negative.
            return (long) (bw * (1.0 - percentageOfDataUsedByWB));
        }
    }

    public String toString() {
        StringBuffer strBuff = new StringBuffer();
        strBuff.append("channel=");
        strBuff.append(this.channelIndex);
        strBuff.append(", wbCard=");
        strBuff.append(this.wbCardIndex);
        strBuff.append(", modulation=");
        strBuff.append(this.modulationValue);
        strBuff.append(", width=");
        strBuff.append(this.widthValue);
        strBuff.append(", bw=");
        strBuff.append(this.bw);
        strBuff.append(", wbUsedData=");
        strBuff.append(this.percentageOfDataUsedByWB);
        strBuff.append(", primary=");
        strBuff.append(this.isPrimary);
        return strBuff.toString();
    }

    public String getIfDescription() {
        return ifDescription;
    }

    public void setIfDescription(String ifDescription) {
        this.ifDescription = ifDescription;
    }

    public boolean isBwCalculated() {
        return isBwCalculated;
    }

    public void setBwCalculated(boolean isBwCalculated) {
        this.isBwCalculated = isBwCalculated;
    }

    public String getOverlapParent() {
        return overlapParent;
    }

    public void setOverlapParent(String overlapParent) {
        this.overlapParent = overlapParent;
    }

    /**
     * Width values are in Hz; 6000000 is 6 MHz.
     */
    private static final long WIDTH_VAL_6_MHZ = 6000000L;

}
