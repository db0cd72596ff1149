/*
 * Keeps the interfaces of one MAC layer: upstream and downstream DeviceIfData keyed by ifIndex,
 * and upstream and downstream wideband interfaces (WbInterface) with lookup maps by description,
 * index and channel set. Callers add wideband interfaces first. They then call associateChannels
 * to fill the downstream lookup maps, which getWBChannels, removeWbInterface and
 * getAllChannelsInWb read; getUpWBChannels rebuilds its upstream maps itself on every call.
 * Interfaces whose channel sets overlap, directly or through a chain of other members, are
 * grouped, and each group becomes one row of DeviceWideBandData. Other methods sum PIR and CIR,
 * collect primary channels, and order layers by their interface index.
 */
package com.lanravo.vlink.device;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * Ordered by macLayerIfIdx alone (see compareTo), so two layers with the same index compare as
 * equal.
 */
public class DeviceMacLayerData implements Comparable<DeviceMacLayerData>{

	/**
	 * Every collection starts empty; interfaces are added afterwards through the add methods.
	 */
	public DeviceMacLayerData(int ifIdx, String ifDescription){
		this.macLayerIfIdx = ifIdx;
		this.macLayerDesc = ifDescription;
	}
	/**
	 * Returns true only when the list's contains check finds no equal entry. downwbNameMap is not
	 * touched here, so associateChannels must run before getWBChannels can see the new interface.
	 */
	public boolean addWbInterface(WbInterface wbData){
		if(!this.downwbList.contains(wbData)){
			this.downwbList.add(wbData);
			// getPrimaryChannels reads this map when direction is 1; a second interface with the
			// same description replaces the first here while both stay in the list.
			this.wbDescToWb.put(wbData.getIfDescription(), wbData);
			return true;
		}
		return false;
	}
	
	public boolean addUpWbInterface(WbInterface wbData){
		if(!this.upwbList.contains(wbData)){
			this.upwbList.add(wbData);
			this.upwbDescToWb.put(wbData.getIfDescription(), wbData);
			return true;
		}
		return false;
	}
	public WbInterface getWBInterface(String wbIfdescr){
		return this.wbDescToWb.get(wbIfdescr);
	}
	
	public WbInterface getUpWBInterface(String wbIfdescr){
		return this.upwbDescToWb.get(wbIfdescr);
	}
	
	/**
	 * Builds one entry per downstream interface in list order, or returns null when there are
	 * none. PIR is the sum of the bandwidth of every channel in the interface's channel list,
	 * looked up by channel id; for example, channels "1" and "2" at 6000000 each give 12000000.
	 * Every channel id must be in the map, or getBw is called on null and throws.
	 */
	public DeviceWideBandData[] getWideBandChannels(int macLayerIndex, String description, HashMap chanelIndexToChannelData){
		if(this.downwbList.isEmpty()) return null;
		long pir = 0;
		WbInterface wbInterface = null;
		int lclWbListSize = this.downwbList.size();
		DeviceWideBandData[] wbDatas = new DeviceWideBandData[lclWbListSize];		
		for(int i=0;i<lclWbListSize;i++){
			pir = 0;
			wbInterface = this.downwbList.get(i);
			String[] channelList = wbInterface.getChannelList();
			int channelListLength = channelList.length;
			for(int j=0;j<channelListLength;j++){
				ChannelData tmpChannelData = (ChannelData)chanelIndexToChannelData.get(channelList[j]);
				pir += tmpChannelData.getBw();
			}
						
			DeviceWideBandData wbData = new DeviceWideBandData(wbInterface.getIndex(), macLayerIndex, wbInterface.getIfDescription(), wbInterface.getIfdescnum(),wbInterface.getChannelSetIndex(), wbInterface.getBgType(), wbInterface.getOverlappingMacLayer());
			wbData.setCir(wbInterface.getCir());
			wbData.setPir(pir);
			wbDatas[i] = wbData;
		}
		
		return wbDatas;
	}
	
	/**
	 * Must follow the addWbInterface calls and come before getWBChannels, which resolves group
	 * members through downwbNameMap.
	 */
	public void associateChannels(){
		associateChannelsandWB(this.downwbList, this.downchannelsinWB, this.downwbNameMap, this.downwbIndexMap);
	}
	
	/**
	 * Returns one row per overlap group from getOverLappedChannels. Each row is as long as the
	 * whole downstream list, so slots past the group's size stay null. Returns null when there are
	 * no groups, which happens when the list is empty or no interface has channels. PIR is the
	 * interface's own value, not a bandwidth sum.
	 */
	public DeviceWideBandData[][] getWBChannels(int macLayerIndex, String description, HashMap chanelIndexToChannelData){
		List<List<String>> overlappedWBBGs = getOverLappedChannels(this.downwbList);
		List<String> overlappedBGs = new ArrayList();
		List<String> duplicateoverlappedBGs = new ArrayList();
		int obgchannelSize = overlappedWBBGs.size();
		DeviceWideBandData[][] wbDatas = new DeviceWideBandData[obgchannelSize][this.downwbList.size()];		
		long pir = 0;
		WbInterface wbInterface = null;
		if(obgchannelSize < 1) return null;
		for(int i=0;i<obgchannelSize;i++){
			overlappedBGs = overlappedWBBGs.get(i);
			for(int j = 0;j < overlappedBGs.size();j++){				
				pir = 0;
				// A name missing from downwbNameMap (associateChannels not yet run) gives null and
				// the next line throws.
				wbInterface = this.downwbNameMap.get(overlappedBGs.get(j));					
				String[] channelList = wbInterface.getChannelList();
				int channelListLength = channelList.length;
				String channelSet = "";
				short bgType = wbInterface.getBgType();
				// An interface that also belongs to other MAC layers gets a combined channel set
				// and bgType OVERLAPPING_BONDING_GROUP. For example, MAC layer 3, channel set "7" and
				// overlapping layers [5, 6] give "3_7&5_7&6_7".
				if(wbInterface.getOverlappingMacLayer().size() > 0){
					channelSet += macLayerIndex + "_" + wbInterface.getChannelSetIndex() + "&";
					for(int macLayerNo = 0 ; macLayerNo < wbInterface.getOverlappingMacLayer().size(); macLayerNo++){
						channelSet += wbInterface.getOverlappingMacLayer().get(macLayerNo) + "_" + wbInterface.getChannelSetIndex() + "&";
					}
					// Drops the trailing "&" left by the loop.
					channelSet = channelSet.substring(0, channelSet.length()-1);
					bgType = WbInterface.OVERLAPPING_BONDING_GROUP;					
				}else{
					channelSet = wbInterface.getChannelSetIndex();
				}	
				DeviceWideBandData wbData = new DeviceWideBandData(wbInterface.getIndex(), macLayerIndex, wbInterface.getIfDescription(), wbInterface.getIfdescnum(),channelSet, bgType, wbInterface.getOverlappingMacLayer());
				
				wbData.setCir(wbInterface.getCir());
                wbData.setPir(wbInterface.getPir());				
                // getSecondaryPir later reads these secondary channels from the row entries.
                wbData.setSecChannels( wbInterface.getSecChannels());
				wbDatas[i][j] = wbData;		
			}	
			duplicateoverlappedBGs.clear();
		}
		
		return wbDatas;
	}
	
	/**
	 * Groups downstream wideband interfaces whose channel sets overlap, directly or through a
	 * chain of other members. addedBGs holds the names already placed, so an interface never
	 * starts a second group. An interface with no channels is logged and left out of every group.
	 */
	private List<List<String>> getOverLappedChannels(ArrayList downwbList){
		List<String> overlappedBGs = null;
		List<List<String>> overlappedWBBGs = new ArrayList(); 
		ArrayList lclWbList = downwbList;
		WbInterface currentWb = null;
		Set<Integer> channelSet = new TreeSet(); 
		Set<Integer> channelsInThisBG = null;
		List<WbInterface> missedBGs = null;
		List<String> addedBGs = new ArrayList();
		int wbListSize = lclWbList.size();
		for(int i = 0; i < wbListSize;i++){
			overlappedBGs = new ArrayList();		
			currentWb = (WbInterface)lclWbList.get(i);	
			missedBGs = new ArrayList();
			// An interface already pulled into an earlier group does not start a group of its own.
			if(!addedBGs.contains(currentWb.getIfDescription()))
				channelSet = currentWb.getChannelSet();
			else
				continue;
			Object[] channels = channelSet.toArray();
			// This interface is not put in addedBGs, so it appears in no group.
			if(channels.length < 1){
				logCat.warn("There is no channels found in "+currentWb.getIfDescription()+" for overlapping, skipping this interface.");
				continue;
			}
			overlappedBGs.add(currentWb.getIfDescription());
			addedBGs.add(currentWb.getIfDescription());
			channelsInThisBG = new TreeSet();
			// channelsInThisBG grows as members join; missed interfaces are tested against it, not
			// just against the current interface's channels.
			channelsInThisBG.addAll(currentWb.getChannelSet());
                    
            // Every branch below breaks on the first channel, so only channels[0] is tested
            // directly. An interface that fails goes to missedBGs and is retried against the
            // growing channel set. Example: A{1,2}, B{2,3}, C{3,4}; B lacks 1 and is missed, then
            // joins through 2, and C joins through 3, giving [A,B,C].
            for(int j = 0; j < wbListSize;j++){
            	
				for(int channelNo = 0; channelNo < channels.length;channelNo++){
					
					if(((WbInterface)lclWbList.get(j)).getChannelSet().contains((Integer)channels[channelNo]) && !((WbInterface)lclWbList.get(j)).getIfDescription().equals(currentWb.getIfDescription())){
						channelsInThisBG.addAll(((WbInterface)lclWbList.get(j)).getChannelSet());
						overlappedBGs.add(((WbInterface)lclWbList.get(j)).getIfDescription());
						addedBGs.add(((WbInterface)lclWbList.get(j)).getIfDescription());
						break;
					}else if(!((WbInterface)lclWbList.get(j)).getIfDescription().equals(currentWb.getIfDescription())){
						missedBGs.add(((WbInterface)lclWbList.get(j)));
						checkAndAddMissedBG(overlappedBGs,addedBGs,channelsInThisBG,missedBGs);
						break;
					}	
				}
				// Rerun after each j, so an interface missed early can join once a later member
				// adds the channel it shares.
				checkAndAddMissedBG(overlappedBGs,addedBGs,channelsInThisBG,missedBGs);
			}           
			
            overlappedWBBGs.add(overlappedBGs);           
		}
		return overlappedWBBGs;
	}
	
	/**
	 * Same grouping as getOverLappedChannels, but each interface's channels come from
	 * upchannelsinWB, where logical channels are already expanded. Every interface's description
	 * must be a key there, which associateUpChannelsandWB makes true.
	 */
	private List<List<String>> getUpOverLappedChannels(final ArrayList upwbList, final Map<String, Set<Integer>> upchannelsinWB){
		List<String> overlappedBGs = null;
		List<List<String>> overlappedWBBGs = new ArrayList(); 
		ArrayList lclWbList = upwbList;
		WbInterface currentWb = null;
		Set<Integer> channelSet = new TreeSet(); 
		Set<Integer> channelsInThisBG = null;
		List<WbInterface> missedBGs = null;
		List<String> addedBGs = new ArrayList();
		int wbListSize = lclWbList.size();
		for(int i = 0; i < wbListSize;i++){
			overlappedBGs = new ArrayList();		
			currentWb = (WbInterface)lclWbList.get(i);	
			missedBGs = new ArrayList();
			if(!addedBGs.contains(currentWb.getIfDescription()))
				channelSet = upchannelsinWB.get(currentWb.getIfDescription());
			else
				continue;
			Object[] channels = channelSet.toArray();
			if(channels.length < 1){
				logCat.warn("There is no channels found in "+currentWb.getIfDescription()+" for overlapping, skipping this interface.");
				continue;
			}
			overlappedBGs.add(currentWb.getIfDescription());
			addedBGs.add(currentWb.getIfDescription());
			channelsInThisBG = new TreeSet();
			channelsInThisBG.addAll(channelSet);
                    
            for(int j = 0; j < wbListSize;j++){            	
				for(int channelNo = 0; channelNo < channels.length;channelNo++){					
					if(upchannelsinWB.get(((WbInterface)lclWbList.get(j)).getIfDescription()).contains((Integer)channels[channelNo]) && !((WbInterface)lclWbList.get(j)).getIfDescription().equals(currentWb.getIfDescription())){
						channelsInThisBG.addAll(upchannelsinWB.get(((WbInterface)lclWbList.get(j)).getIfDescription()));
						overlappedBGs.add(((WbInterface)lclWbList.get(j)).getIfDescription());
						addedBGs.add(((WbInterface)lclWbList.get(j)).getIfDescription());
						break;
					}else if(!((WbInterface)lclWbList.get(j)).getIfDescription().equals(currentWb.getIfDescription())){
						missedBGs.add(((WbInterface)lclWbList.get(j)));
						this.checkAndAddMissedUpBG(overlappedBGs,addedBGs,channelsInThisBG,missedBGs, upchannelsinWB);
						break;
					}	
				}
				checkAndAddMissedUpBG(overlappedBGs,addedBGs,channelsInThisBG,missedBGs,upchannelsinWB);      			
			}                  
            overlappedWBBGs.add(overlappedBGs);           
		}
		return overlappedWBBGs;
	}
	
	private void checkAndAddMissedUpBG(final List<String> overlappedBGs, final List<String> addedBGs, final Set<Integer> channelsInThisBG, final List<WbInterface> missedBGs, final Map<String, Set<Integer>> upchannelsinWB){
		// The array is a snapshot; channels merged during this pass are only tested on the next
		// call.
		Integer[] channelsInBg = channelsInThisBG.toArray(new Integer[0]);
		for(int i=0;i<channelsInBg.length;i++){
			for(int j=0;j<missedBGs.size();j++){				
				if(missedBGs.get(j) != null && upchannelsinWB.get(missedBGs.get(j).getIfDescription()).contains(channelsInBg[i])){
					overlappedBGs.add(missedBGs.get(j).getIfDescription());
					addedBGs.add(missedBGs.get(j).getIfDescription());
					channelsInThisBG.addAll(upchannelsinWB.get(missedBGs.get(j).getIfDescription()));
					// Decrementing j after the removal makes the loop visit the element that moved
					// into slot j.
					missedBGs.remove(j--);
				}
			}
		}
	}
	/**
	 * Any missed interface that shares a channel with the group joins it: its name goes into both
	 * lists, its channels are merged, and it leaves missedBGs. Example: group {1,2} and missed
	 * B{2,3} give group {1,2,3} with B added.
	 */
	private void checkAndAddMissedBG(List<String> overlappedBGs,List<String> addedBGs, Set<Integer> channelsInThisBG, List<WbInterface> missedBGs){
		Integer[] channelsInBg = channelsInThisBG.toArray(new Integer[0]);
		for(int i=0;i<channelsInBg.length;i++){
			for(int j=0;j<missedBGs.size();j++){				
				if(missedBGs.get(j) != null && missedBGs.get(j).getChannelSet().contains(channelsInBg[i])){
					overlappedBGs.add(missedBGs.get(j).getIfDescription());
					addedBGs.add(missedBGs.get(j).getIfDescription());
					channelsInThisBG.addAll(missedBGs.get(j).getChannelSet());
					missedBGs.remove(j--);
				}
			}
		}
	}
	/**
	 * Rebuilds the three lookup maps from the list. Each channel set is copied into a new TreeSet,
	 * so later changes to an interface's own set are not seen. When descriptions repeat, the later
	 * interface wins in the name and channel maps.
	 */
	private void associateChannelsandWB(ArrayList downwbList, Map<String, Set<Integer>> downchannelsinWB, Map<String, WbInterface> downwbNameMap, Map<Integer, WbInterface> downwbIndexMap){
		WbInterface currentWb = null;
		Set<Integer> channelList = null;
		int wbListSize = downwbList.size();

		for(int i = 0; i < wbListSize;i++){
			channelList = new TreeSet();
			currentWb = (WbInterface)downwbList.get(i);
			channelList.addAll(currentWb.getChannelSet());
			downchannelsinWB.put(currentWb.getIfDescription(), channelList);
			downwbNameMap.put(currentWb.getIfDescription(), currentWb);
			downwbIndexMap.put(currentWb.getIndex(), currentWb);;			
		}
	}
	
	public void removeWbInterface(String wbName){
		// Rebuilding first makes sure the name map holds the interface before the removals below.
		this.associateChannelsandWB(this.downwbList, this.downchannelsinWB,this.downwbNameMap, this.downwbIndexMap);
		this.downchannelsinWB.remove(wbName);
		WbInterface removedWbInterface = this.downwbNameMap.remove(wbName);
		this.downwbList.remove(removedWbInterface);
		// An unknown name gives null here, and the index map is left as it is.
		if(removedWbInterface != null){
			this.downwbIndexMap.remove(removedWbInterface.getIndex());
		}
	}
	
	/**
	 * For an interface with more than one channel, each channel that belongs to a logical group
	 * registered by addUpLogicalChannels is replaced by all of that group's channels. Example:
	 * "3;4" registered and channels {3,5} give {3,4,5}. An interface with a single channel keeps
	 * its set as it is.
	 */
	private void associateUpChannelsandWB(ArrayList upwbList, Map<String, Set<Integer>> upchannelsinWB, Map<String, WbInterface> upwbNameMap, Map<Integer, WbInterface> upwbIndexMap){
		WbInterface currentWb = null;
		Set<Integer> channelList = null;
		List<Integer> channelsInWb = null;
		int wbListSize = upwbList.size();

		for(int i = 0; i < wbListSize;i++){
			channelsInWb = new ArrayList();
			channelList = new TreeSet();
			currentWb = (WbInterface)upwbList.get(i);
			channelsInWb.addAll(currentWb.getChannelSet());
			if(channelsInWb.size() > 1){
				for(int channelIndex=0;channelIndex<channelsInWb.size();channelIndex++){
					if(this.upLogicalChannels.get(Integer.toString(channelsInWb.get(channelIndex))) != null){
						channelList.addAll(this.upLogicalChannels.get(Integer.toString(channelsInWb.get(channelIndex))));
					}else{
						channelList.add(channelsInWb.get(channelIndex));
					}
				}
			}else{
				channelList.addAll(currentWb.getChannelSet());
			}
						
			upchannelsinWB.put(currentWb.getIfDescription(), channelList);
			upwbNameMap.put(currentWb.getIfDescription(), currentWb);
			upwbIndexMap.put(currentWb.getIndex(), currentWb);;			
		}
	}
	
	/**
	 * Because the upstream maps are rebuilt on each call, upstream interfaces added since the last
	 * call are included. Rows are shaped like those of getWBChannels, but each entry keeps its
	 * interface's own channel set and bgType, and null is returned when there are no groups.
	 */
	public DeviceWideBandData[][] getUpWBChannels(int macLayerIndex, String description, HashMap chanelIndexToChannelData){
		associateUpChannelsandWB(this.upwbList,this.upchannelsinWB,this.upwbNameMap,this.upwbIndexMap);
		List<List<String>> overlappedWBBGs = this.getUpOverLappedChannels(upwbList, upchannelsinWB);
		List<String> overlappedBGs = new ArrayList();
		int obgchannelSize = overlappedWBBGs.size();
		DeviceWideBandData[][] wbDatas = new DeviceWideBandData[obgchannelSize][this.upwbList.size()];		
		WbInterface wbInterface = null;
		if(obgchannelSize < 1) return null;
		for(int i=0;i<obgchannelSize;i++){
			overlappedBGs = overlappedWBBGs.get(i);
			for(int j = 0;j < overlappedBGs.size();j++){				
				wbInterface = this.upwbNameMap.get(overlappedBGs.get(j));			
				DeviceWideBandData wbData = new DeviceWideBandData(wbInterface.getIndex(), macLayerIndex, wbInterface.getIfDescription(), wbInterface.getIfdescnum(),wbInterface.getChannelSetIndex(), wbInterface.getBgType(), wbInterface.getOverlappingMacLayer());
				wbData.setCir(wbInterface.getCir());
                wbData.setPir(wbInterface.getPir());
				wbDatas[i][j] = wbData;
			}
		}
		return wbDatas;
	}
   
	/**
	 * Folds all downstream interfaces into one entry with index -1 and ifdescnum -1. PIR counts
	 * the bandwidth of each distinct channel id once; CIR adds every interface's CIR. Example:
	 * A{"1","2"} and B{"2","3"} at 6 each give PIR 18, not 24. The channel set, bgType and
	 * overlapping layers come from the last interface in the list.
	 */
	public DeviceWideBandData getUnifiedWideBand_patch(int macLayerIndex, String description, HashMap chanelIndexToChannelData){
		if(this.downwbList.isEmpty()) return null;
		long pir = 0;
		long cir = 0;
		WbInterface wbInterface = null;
        HashSet calculatedChannels = new HashSet();
		int lclWbListSize = this.downwbList.size();
		
		for(int i=0;i<lclWbListSize;i++){
			wbInterface = this.downwbList.get(i);
			String[] channelList = wbInterface.getChannelList();
			int channelListLength = channelList.length;
			for(int j=0;j<channelListLength;j++){
                // HashSet.add returns false for an id already counted, so that channel is skipped.
                if(!calculatedChannels.add(channelList[j])) continue;
				ChannelData tmpChannelData = (ChannelData)chanelIndexToChannelData.get(channelList[j]);
				pir += tmpChannelData.getBw();
			}
			cir += wbInterface.getCir();
		}
		
		DeviceWideBandData wbData = new DeviceWideBandData(-1, macLayerIndex, description, -1,wbInterface.getChannelSetIndex(), wbInterface.getBgType(), wbInterface.getOverlappingMacLayer());
		wbData.setCir(cir);
		wbData.setPir(pir);
		
		return wbData;
	}
	
	/**
	 * Any other direction keeps the empty map created above.
	 */
	public Object getPrimaryChannels(DeviceWideBandData[] deviceWb, HashMap channelIndexToChannelData, boolean onlyPrimary,short direction){
		WbInterface currentWb = null;
		ArrayList result = new ArrayList();
		Map<String, WbInterface> lclwbDescMap = new HashMap();
		// 1 selects the downstream wideband map, 0 the upstream one
		if(direction == 1) {
			lclwbDescMap = this.wbDescToWb;
		}else if(direction == 0){
			lclwbDescMap =this.upwbDescToWb;
		}
		int lcldeviceWbLength = deviceWb.length;
        HashSet duplication = new HashSet();
		for(int i = 0;i < lcldeviceWbLength;i++){
			if(deviceWb[i] != null){
				// An entry with a negative index (the entry made by getUnifiedWideBand_patch)
				// drops the results so far and returns the primary channels of all downstream
				// interfaces.
				if(deviceWb[i].getWbIndex() < 0) return getPrimaryChannels(channelIndexToChannelData,onlyPrimary);
				currentWb = lclwbDescMap.get(deviceWb[i].getDescription());
				// Appends into result; one duplication set is shared by all interfaces in this
				// call.
				currentWb.getChannelList(channelIndexToChannelData,result,duplication, onlyPrimary);
			}
		}
		return (ChannelData[])result.toArray(new ChannelData[result.size()]);
	}
	
	/**
	 * Walks every downstream interface in list order, sharing one result list and one duplication
	 * set.
	 */
	public Object getPrimaryChannels(HashMap channelIndexToChannelData, boolean onlyPrimary){
		WbInterface currentWb = null;
		ArrayList result = new ArrayList();
		int lclWbListSize = this.downwbList.size();
        HashSet duplication = new HashSet();
		for(int i = 0;i < lclWbListSize;i++){
			currentWb = this.downwbList.get(i);
		    currentWb.getChannelList(channelIndexToChannelData,result,duplication,onlyPrimary);
		}
		return (ChannelData[])result.toArray(new ChannelData[result.size()]);
	}
	/**
	 * Adds the given upstream <code>DeviceIfData</code> object. 
	 */
	public void addUpStreamInterface(DeviceIfData ifData){
		// Throws IllegalArgumentException on null before any map is changed.
		this.internalValidateDeviceInfo(ifData.getIfIndex(), ifData);
		// Keyed by the ifIndex as a string, so a later interface with the same index replaces the
		// earlier one.
		this.upStreamCollection.put(Integer.toString(ifData.getIfIndex()), ifData);
		this.addUpLogicalChannels(ifData.getChannelSetIndex());
		String channelId = ifData.getChannelSetIndex();
		if(channelId != null) {
			try{
				// A logical channel "3;4" is recorded under its first member, "3", keyed by
				// interface description in insertion order.
				if(channelId.contains(";")){
					channelId = channelId.split(";")[0];
				}	
				upChannelIdsInMac.put(ifData.getIfDescription(),channelId);
			}catch (NumberFormatException e){
				logCat.error(" Unable to convert upchannelId from ifdata to integer : "+channelId);
			}
		}else{
			logCat.warn(" No up channelId found in ifdata");;
		}
	}

	/**
	 * Adds the given <code>DeviceIfData</code> object. 
	 */
	public void addDownStramInterface(DeviceIfData ifData){
		this.internalValidateDeviceInfo(ifData.getIfIndex(), ifData);
		// A non-numeric channel set index is logged, but the interface is still stored above.
		this.downStreamCollection.put(Integer.toString(ifData.getIfIndex()), ifData);
		String channelId = ifData.getChannelSetIndex();
		if(channelId != null) {
			try{				
				downChannelIdsInMac.add(Integer.parseInt(channelId));
			}catch (NumberFormatException e){
				logCat.error(" Unable to convert downchannelId from ifdata to integer : "+channelId);
			}
		}else{
			logCat.warn(" No down channelId found in ifdata");;
		}
	}
	
	/**
	 * Only a string with ";" after its first character is a logical group. Each member maps to the
	 * whole integer list and to the original string. Example: "3;4" gives "3" and "4" both mapping
	 * to [3,4] and to "3;4". A non-numeric member makes getChannelsAsInteger throw
	 * NumberFormatException.
	 */
	private void addUpLogicalChannels(String channelSetIndex){
		if(channelSetIndex.indexOf(";") > 0){			
			String[] arr = channelSetIndex.split(";");
			List<Integer> channels = this.getChannelsAsInteger(arr);
			for(int i=0;i<arr.length;i++){
				this.upLogicalChannels.put(arr[i], channels);
				this.upChannelsMapping.put(arr[i], channelSetIndex);
			}
		}
	}
	
	/**
	 * Returns null for a channel that was never part of a logical group.
	 */
	public String getUpChannelMapping(String channelSet){
		return this.upChannelsMapping.get(channelSet);
	}
	
	private List<Integer> getChannelsAsInteger(String[] arr){
		List<Integer> channels = new ArrayList();
		for(int i=0;i< arr.length;i++){
			channels.add(Integer.parseInt(arr[i]));
		}
		return channels;
	}

	public final String getDescription(){
		return this.macLayerDesc;
	}

	/**
	 * @return number (int) of interfaces between the upstream and downstream collection.
	 */
	public final int getNumIfInterfaces(){
		return (this.upStreamCollection.size() + this.downStreamCollection.size());
	}

	/**
	 * Upstream and downstream entries are listed in HashMap order, which is not insertion order.
	 */
	public String toString(){
		String lclLineSeparator = this.lineSeparator;
		Iterator iter = null;
		StringBuffer strBuff = new StringBuffer();

		strBuff.append("Mac Layer Interface: " + this.macLayerIfIdx + lclLineSeparator);
		strBuff.append("Mac Layer Description: " + this.macLayerDesc + lclLineSeparator);

		strBuff.append("Upstream Interfaces:" + lclLineSeparator);
		iter = this.upStreamCollection.values().iterator();
		while(iter.hasNext()){
			strBuff.append('-' + ((DeviceIfData) iter.next()).toString() + lclLineSeparator);
		}

		strBuff.append("Downstream Interfaces" + lclLineSeparator);
		iter = this.downStreamCollection.values().iterator();
		while(iter.hasNext()){
			strBuff.append('-' + ((DeviceIfData) iter.next()).toString() + lclLineSeparator);
		}

		strBuff.append("  ---------------------" + lineSeparator);
		strBuff.append(lclLineSeparator);

		return strBuff.toString();
	}

	/**
	 * Returns an iterator for DeviceIfData objects
	 * that represent upstream interfaces.
	 */
	public Iterator getUpstreamIterator(){
		return this.upStreamCollection.values().iterator();
	}

	/**
	 * Array order follows the HashMap and is not sorted by ifIndex.
	 */
	public DeviceIfData[] getUpstreamDeviceIfData(){
		return (DeviceIfData[])this.upStreamCollection.values().toArray(new DeviceIfData[this.upStreamCollection.size()]);
	}
	
	public DeviceIfData[] getDownstreamDeviceIfData(){
		return (DeviceIfData[])this.downStreamCollection.values().toArray(new DeviceIfData[this.downStreamCollection.size()]);
	}
	/**
	 * Returns an iterator for DeviceIfData objects
	 * that represent downstream interfaces.
	 */
	public Iterator getDownstreamIterator(){
		return this.downStreamCollection.values().iterator();
	}

	public final int getIfIndex(){
		return this.macLayerIfIdx;
	}

	private void internalValidateDeviceInfo(int ifIndex, DeviceIfData ifData){
		if(ifData == null){
			throw new IllegalArgumentException("DeviceIfData is null");
		}
	}	
	
	public void addSecondaryPir(String channel,long pir){
		this.secondarychannelsPir.put(channel, pir);	
	}
	
	/**
	 * Collects the secondary channel names of all non-null entries into a set, so a name shared by
	 * several entries counts once. Example: {"a","b"} and {"b"} with PIR 10 and 20 give 30. Every
	 * name must have been given to addSecondaryPir first, or null is unboxed and this throws.
	 */
	public long getSecondaryPir(DeviceWideBandData[] tmpDeviceWBDatalist){
		Set<String> secChannels = new TreeSet();
		for(int i=0;i<tmpDeviceWBDatalist.length;i++){
			if(tmpDeviceWBDatalist[i] != null){
				secChannels.addAll(tmpDeviceWBDatalist[i].getSecChannels());
			}
		}
		Iterator<String> chIterator = secChannels.iterator();
		long pir = 0;
		while(chIterator.hasNext()){
			pir += this.secondarychannelsPir.get(chIterator.next());
		}
		return pir;
	}
	
	/**
	 * The cache is built on the first call from each upstream interface's unexpanded channelSet.
	 * Upstream interfaces added after that are not included.
	 */
	public boolean isPartOfWB(int channel){
		if(allUpChannelsInWb == null){
			 allUpChannelsInWb = new ArrayList();
			 for(int i=0;i<this.upwbList.size();i++){
				 allUpChannelsInWb.addAll(this.upwbList.get(i).channelSet);
			 }
		}
		return allUpChannelsInWb.contains(channel);
	}
	private static Logger logCat = Logger.getLogger(DeviceMacLayerData.class);
	private int macLayerIfIdx = -1;
	private String macLayerDesc = null;
	/**
	 * Keyed by ifIndex as a string; getUpstreamIterator and getUpstreamDeviceIfData read it.
	 */
	protected HashMap upStreamCollection = new HashMap();
	private HashMap downStreamCollection = new HashMap();
	protected final String lineSeparator = System.getProperty("line.separator");
	/**
	 * The list of downstream interfaces; the name, index and channel maps below are derived from
	 * it by associateChannelsandWB.
	 */
	ArrayList<WbInterface> downwbList = new ArrayList<WbInterface>();
	private Map<String, WbInterface> wbDescToWb = new HashMap<String, WbInterface>();
	private Map<String, WbInterface> upwbDescToWb = new HashMap<String, WbInterface>();
	Map<String, WbInterface> downwbNameMap = new HashMap<String, WbInterface>();
	Map<Integer, WbInterface> downwbIndexMap = new HashMap<Integer, WbInterface>();
	/**
	 * Maps a description to a copy of that interface's channel set; it stays empty until
	 * associateChannels or removeWbInterface runs.
	 */
	Map<String, Set<Integer>> downchannelsinWB = new HashMap<String, Set<Integer>>();
	Map<String, Long> secondarychannelsPir = new HashMap<String, Long>();
	/**
	 * Maps each member of a logical upstream channel group to the group's full channel list.
	 */
	Map<String, List<Integer>> upLogicalChannels = new HashMap<String, List<Integer>>();
	Map<String, String> upChannelsMapping = new HashMap<String, String>();
	ArrayList<WbInterface> upwbList = new ArrayList<WbInterface>();
	Map<String, WbInterface> upwbNameMap = new HashMap<String, WbInterface>();
	Map<Integer, WbInterface> upwbIndexMap = new HashMap<Integer, WbInterface>();
	Map<String, Set<Integer>> upchannelsinWB = new HashMap<String, Set<Integer>>();
	/**
	 * Null until the first isPartOfWB call.
	 */
	private List<Integer> allUpChannelsInWb = null;
	private Set<Integer> downChannelIdsInMac = new TreeSet<Integer>();
	private LinkedHashMap<String, String> upChannelIdsInMac = new LinkedHashMap<String, String>();
	
	/**
	 * Returns the live set, so a caller's changes show up in this object.
	 */
	public Set<Integer> getDownChannelIdsInMac() {
		return downChannelIdsInMac;
	}
	public void setDownChannelIdsInMac(Set<Integer> downChannelIdsInMac) {
		this.downChannelIdsInMac = downChannelIdsInMac;
	}


	public LinkedHashMap<String, String> getUpChannelIdsInMac() {
		return upChannelIdsInMac;
	}
	public void setUpChannelIdsInMac(
			LinkedHashMap<String, String> upChannelIdsInMac) {
		this.upChannelIdsInMac = upChannelIdsInMac;
	}
	/**
	 * Ascending by macLayerIfIdx; for example, 3 sorts before 5.
	 */
	public int compareTo(DeviceMacLayerData o) {
		if(macLayerIfIdx > o.macLayerIfIdx)
			return 1;
		else if(macLayerIfIdx < o.macLayerIfIdx)
			return -1;
		else
			return 0;
	}

	/**
	 * Union of the copied downstream channel sets, so it is empty until associateChannels has run.
	 */
	public Set<Integer> getAllChannelsInWb() {
		Set<Integer> channels = new HashSet();
		Collection<Set<Integer>> downChannelList = downchannelsinWB.values();
		
		Iterator iterator = downChannelList.iterator();
		while(iterator.hasNext()){
			Set<Integer> set = (Set)iterator.next();
			channels.addAll(set);
		}
		return channels;
	}
	public Map<String, WbInterface> getDownwbNameMap() {
		return downwbNameMap;
	}
	public void setDownwbNameMap(Map<String, WbInterface> downwbNameMap) {
		this.downwbNameMap = downwbNameMap;
	}
	public HashMap getDownStreamCollection() {
		return downStreamCollection;
	}
	public void setDownStreamCollection(HashMap downStreamCollection) {
		this.downStreamCollection = downStreamCollection;
	}
	public Map<String, Set<Integer>> getDownchannelsinWB() {
		return downchannelsinWB;
	}
	public void setDownchannelsinWB(Map<String, Set<Integer>> downchannelsinWB) {
		this.downchannelsinWB = downchannelsinWB;
	}
}
