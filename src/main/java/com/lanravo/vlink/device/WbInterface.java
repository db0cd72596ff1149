package com.lanravo.vlink.device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class WbInterface
{
    @Override
    public boolean equals(Object obj){
	
	WbInterface inWbIf = null;
	if(obj instanceof WbInterface){
	    inWbIf = (WbInterface)obj;
	}else{
	    return false;
	}

	// Equality compares only channel membership and the channel set index. wbIndex, pir, cir,
	// description, type and direction are ignored, so interfaces with different indexes but the
	// same channels are equal.
	if(secChannels.equals(inWbIf.secChannels)
		&& Objects.equals(channelSetIndex, inWbIf.channelSetIndex)
		&& channelIndexToPercentage.equals(inWbIf.channelIndexToPercentage)
		&& channelSet.equals(inWbIf.channelSet)){
	    
	    return true;
	}
	
	return false;
    }

    @Override
    public int hashCode(){
	return Objects.hash(secChannels, channelSetIndex, channelIndexToPercentage, channelSet);
    }
    
	public void addOverlappingMaclayer(int macLayerIndex){
		overlappingMacLayer.add(macLayerIndex);
	}

    public WbInterface(int index){
	wbIndex = index;
    }

    public WbInterface(int index, String ifDescription, short direction,
	    int ifdescnum){
	this.wbIndex = index;
	this.ifDescription = ifDescription;
	this.ifdescnum = ifdescnum;
	this.direction = direction;
    }


    public WbInterface(int index, String ifDescription, int ifdescnum,
	    short bgType){
	this.wbIndex = index;
	this.ifDescription = ifDescription;
	this.ifdescnum = ifdescnum;
	this.bgType = bgType;
    }

    /*************************************************************************
     * This is a constructor that can be used to create dummy Wideband interface
     * to return the pir and cir
     */
    public WbInterface(long _pir, long _cir){
	// Index -1 marks an interface that only carries pir and cir, with no channels.
	this(-1);
	this.pir = _pir;
	this.cir = _cir;
    }

    public final long getPir(){
	return this.pir;
    }

    public final long getCir(){
	return this.cir;
    }

    public final int getIndex(){
	return wbIndex;
    }

    public final String[] getChannelList(){
	// The order follows HashMap iteration, not the order channels were added.
	return channelIndexToPercentage.keySet().toArray(new String[channelIndexToPercentage
		.keySet().size()]);
    }

    /**
     * This is the live set, so changes made through it also change equals results.
     */
    public final Set<Integer> getChannelSet(){
	return channelSet;
    }

    public void addChannelToInterface(String wbcard_channelidx,
	    double channelPercentage, int channelIdx){
	// A repeated key replaces its earlier percentage, while channelSet keeps the integer index on
	// its own.
	channelIndexToPercentage.put(wbcard_channelidx, new Double(channelPercentage));
	channelSet.add(channelIdx);
    }

    /**
     * 
     * @param channelIndexToChannelData
     *            <indexformat,ChannelData>
     */
    public final void getChannelList(HashMap channelIndexToChannelData,
	    ArrayList result, HashSet duplication,boolean onlyPrimary){
	Iterator iter = channelIndexToPercentage.keySet().iterator();
	/*
	 * Iterate over all the channels of a WB interface. With onlyPrimary set,
	 * add the primary channels to the result parameter; otherwise add those
	 * channels whose index is not yet present in the "duplication" parameter.
	 */
	while (iter.hasNext()){
	    String channelIndex = (String) iter.next();
	    ChannelData data = (ChannelData) channelIndexToChannelData
		    .get(channelIndex);
	    // With onlyPrimary the duplication set is neither read nor updated.
	    if(onlyPrimary){
		if (data.isPrimary()){
		    result.add(data);
		}	    
	    }else{
		    // Passing the same set across calls lists a channel once even when several interfaces
		    // carry it.
		    if(duplication.add(channelIndex)){
		    	result.add(data);
		    }
		    
	    }	    

	}
    }

    public final ChannelData[] getPrimaryChannelList(HashMap channelIndexToChannelData){
	Iterator iter = channelIndexToPercentage.keySet().iterator();
	ArrayList result = new ArrayList() ;
	while (iter.hasNext()){
	    String channelIndex = (String) iter.next();
	    ChannelData data = (ChannelData) channelIndexToChannelData.get(channelIndex);
	    if (data.isPrimary()){
		result.add(data);
	    }

	}
	return (ChannelData[])result.toArray(new ChannelData[result.size()]);
    }


    /**
     * Adds the bandwidth of every channel of this interface to pir, and the
     * share of it given by the channel's percentage to cir.
     * 
     * @param channelIndexToChannelData
     */
    public void calculateWB(HashMap channelIndexToChannelData){
	// Sums accumulate onto the current pir and cir, so a second call counts every channel again.
	// The isBwCalculated flag set at the end shows the totals already hold these channels.
	Object channelList[] = channelIndexToPercentage.keySet().toArray();
	double cirSum = this.cir;

	for (int i = 0; i < channelList.length; i++){
	    String channelIdx = (String) channelList[i];
	    double channelPercentage = channelIndexToPercentage.get(channelIdx)
		    .doubleValue();
	    // Every key of channelIndexToPercentage must be in the given map, else channelData is null
	    // and the call throws NullPointerException.
	    ChannelData channelData = (ChannelData) channelIndexToChannelData
		    .get(channelIdx);
	    long tmpBw = channelData.getBw();
	    this.pir = this.pir + tmpBw;
	    // The shares are summed with their fractions and truncated once, at the end.
	    cirSum += tmpBw * channelPercentage;
	}
	this.cir = (long) cirSum;
	setBwCalculated(true);
    }

    /**************************************************************************
     * Add the secondary channel belonging to the WB to the calculation of the
     * pir & cir
     * 
     * @param wbcardchindex
     * @param channelData
     * @param wbFactor
     *                represents how much of the channel is taken by that WB
     *                interface
     */
    public void addWBChannelToInterface(String wbcardchindex,
	    ChannelData channelData, double wbFactor){
	// Secondary channels only reach pir, cir and secChannels. They never enter
	// channelIndexToPercentage, so calculateWB and the channel list methods do not see them.
	this.pir = this.pir + channelData.getBw();
	this.cir = (long) (this.cir + channelData.getBw() * wbFactor);
	secChannels.add(wbcardchindex);
    }

    public String toString(){

	StringBuffer strBuff = new StringBuffer();
	strBuff.append("wbIndex=" + wbIndex);
	strBuff.append(" ,wbIfDescNum=" + ifdescnum);
	strBuff.append(" ,IfDesc=" + ifDescription);
	strBuff.append(" ,cir=" + cir);
	strBuff.append(" ,pir=" + pir);
	strBuff.append(" ,channelIndexToPercentage="
		+ channelIndexToPercentage);
	return strBuff.toString();
    }

    HashMap<String, Double> channelIndexToPercentage = new HashMap<String, Double>();

    Set<Integer> channelSet = new HashSet<Integer>();

    private String channelSetIndex = null;

    private int wbIndex;
    private long pir = 0;
    private long cir = 0;

    public String getChannelSetIndex(){
	return channelSetIndex;
    }

    public void setChannelSetIndex(String channelSetIndex){
	this.channelSetIndex = channelSetIndex;
    }

    private String ifDescription;
    private int ifdescnum = 0;
    private String parent;

    private List<String> secChannels = new ArrayList<String>();

    private short bgType = STATIC_BG;

    private boolean isBwCalculated = false;

    // Bond group types...
    public final static short STATIC_BG = 1;
    public final static short DYNAMIC_BG = 2;
    // We need to differentiate between
    // manually configured dynamic bonding group and
    // automatically created dynamic bonding group
    public final static short DEFAULT_DYNAMIC_BG = 3;
    public final static short OVERLAPPING_BONDING_GROUP = 4;
    

    // To differentiate Interface name for Dynamic Bonding Group
    public final static String DYNAMIC_BG_STRING = "-DBG";
    public final static String DEFAULT_DYNAMIC_BG_STRING = "-DDBG";
    public final static String OVERLAPPING_BG_STRING = "-OLBG";
    
    public short direction = 0; // 0 represent unknown
    
    private List<Integer> overlappingMacLayer = new ArrayList<Integer>();
    public String getIfDescription(){
    	return ifDescription;
    }
    
    public void setIfDescription(String ifDescription){
    	this.ifDescription = ifDescription;
    }
    
    public int getIfdescnum(){
    	return ifdescnum;
    }
    
    public void setIfdescnum(int ifdescnum){
    	this.ifdescnum = ifdescnum;
    }
    
    
    public String getParent(){
    	return parent;
    }
    
    public void setParent(String parent){
    	this.parent = parent;
    }
    
    /**
     * This is the live list, so changes made through it also change equals results.
     */
    public List<String> getSecChannels(){
    	return secChannels;
    }

    
    public void setSecChannels(List<String> secChannels){
    	this.secChannels = secChannels;
    }

    
    public short getBgType(){
    	return bgType;
    }
    
    public void setBgType(short bgType){
    	this.bgType = bgType;
    }
    
    
    public boolean isBwCalculated(){
    	return isBwCalculated;
    }
    
    public void setBwCalculated(boolean isBwCalculated){
    	this.isBwCalculated = isBwCalculated;
    }
    
    public short getDirection(){
    	return direction;
    }

    public void setDirection(short direction){
    	this.direction = direction;
    }

    public boolean isUpstream(){
    	// Direction 2 counts as upstream; 0 means unknown.
    	return (direction == DeviceIfData.UPSTREAM);
    }

	public List<Integer> getOverlappingMacLayer() {
		return overlappingMacLayer;
	}

	public void setOverlappingMacLayer(List<Integer> overlappingMacLayer) {
		this.overlappingMacLayer = overlappingMacLayer;
	}

}
