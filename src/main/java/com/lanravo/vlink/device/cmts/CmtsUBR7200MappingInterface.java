package com.lanravo.vlink.device.cmts;

import com.lorsaza.management.common.IPUtilities;
import com.lorsaza.management.common.MBeanNames;
import com.lanravo.vlink.DeviceChannel;
import com.lanravo.vlink.DeviceGiaddInfo;
import com.lanravo.vlink.VLinkData;
import com.lanravo.vlink.VLinkData.DeviceVLinks;
import com.lanravo.vlink.VLinkData.Giadder;
import com.lanravo.vlink.VLinkData.MacLayerObject;
import com.lanravo.vlink.VLinkMngrMBean;
import com.lanravo.vlink.device.DeviceData;
import com.lanravo.vlink.device.DeviceMappingInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import javax.management.AttributeNotFoundException;
import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ReflectionException;

import org.apache.log4j.Logger;

public class CmtsUBR7200MappingInterface extends DeviceMappingInterface {

	
	  public CmtsUBR7200MappingInterface(MBeanServer mbeanServer) 
	  {
		    super(mbeanServer);
		    // This runs after super() and after the field initializers have set both leg flags to
		    // false, so the values read here are the ones kept. A read from a superclass
		    // constructor would be overwritten by those initializers. The flags are read only
		    // once, so this instance never sees a leg that starts after construction.
		    checkLegStarted();
	  }
  
  
	private void checkLegStarted()
	{
		// A leg whose lookup throws keeps its flag false and gets no mapping tables; the other
		// leg is looked up all the same.
		try 
		{
			is_rdr_dhcp_leg_started =  ((Boolean)mbeanServer.getAttribute(MBeanNames.RDR_DHCP_LEG,"isStarted")).booleanValue();
		} 
		catch (JMException e) {
			e.printStackTrace();
		}
		try 
		{
			is_ipdr_leg_started =  ((Boolean)mbeanServer.getAttribute(MBeanNames.IPDR_LEG,"isStarted")).booleanValue();
		} 
		catch (InstanceNotFoundException e) {
			e.printStackTrace();
		} catch (MBeanException e) {
			e.printStackTrace();
		} catch (ReflectionException e) {
			e.printStackTrace();
		} catch (AttributeNotFoundException e) {
			e.printStackTrace();
		}		
	}
  
	/**
	 * Builds eight mapping tables from one change set (added or removed, upstream or downstream,
	 * DHCP or IPDR) and sends them. The order is: removed giaddrs first, then the giaddr changes
	 * over the repository, then the vlink changes of each changed mac layer, then dropping
	 * add/remove duplicates, then removes before adds for each leg, and last the completion
	 * notice.
	 */
	@Override
	public void updateMappingsVLinkChanged(DeviceData device, String deviceIp, VLinkData vlinkChangedData, VLinkData newRepositoryVLinkData, boolean isLogAll, boolean isFullSync) 
	{
		// get all removed giaddrs
		Giadder[] removedGiaddr = vlinkChangedData.getAllRemovedGiaddr();
		// Giaddrs go to the legs as Long values parsed from the dotted string, not as text.
		Long[] removedGiaddrAsLong = new Long[removedGiaddr.length];
		for (int i = 0; i < removedGiaddr.length; i++)
		{
			removedGiaddrAsLong[i] = new Long(IPUtilities.parseDottedIpToLong(removedGiaddr[i].getValue())); 
		}
		
		// No call is made when no giaddr was removed.
		if (removedGiaddrAsLong.length > 0)
		{
			sendRemoveGiaddList (removedGiaddrAsLong);
		}
		// get all changed giaddr
		Giadder[] changedGiaddList = vlinkChangedData.getAllGiaddr();

		// get the whole mac layer data from the repository
		MacLayerObject[] currentMacLayerObject = newRepositoryVLinkData.getAllMacObjects();
		// get mac layer that includes vlinks that changed
		MacLayerObject[] changedMacLayerObject = vlinkChangedData.getAllMacObjects();
		
		// Each map is keyed by option string and holds an OptionObject. The IPDR maps below use
		// channel-set strings of the form "parent_set" in place of hex option values.
		HashMap addedUpstreamHashMapValue    = new HashMap();
		HashMap addedDownstreamHashMapValue  = new HashMap();
		HashMap removedUpstreamHashMapValue  = new HashMap();
		HashMap removedDownstreamHashMapValue  = new HashMap ();
		
		HashMap ipdr_addedUpstreamHashMapValue   = new HashMap();
		HashMap ipdr_addedDownstreamHashMapValue = new HashMap();
		HashMap ipdr_removedUpstreamHashMapValue = new HashMap();
		HashMap ipdr_removedDownstreamHashMapValue = new HashMap ();
		
		//check if all the giaddr values were deleted. for all giaddrs deleted remove mapping is sent
		String giaddValue = null;
		// Deleted giaddrs are run twice into the same removed maps, and OptionObject.addEntry
		// drops the repeated giaddr/option pairs.
		for (int giaddCount = 0; giaddCount < changedGiaddList.length; giaddCount++)
		{
			giaddValue = changedGiaddList[giaddCount].getValue();
			
			// A giaddr flagged neither added nor deleted adds no mapping here.
			if (changedGiaddList[giaddCount].isAdded())
			{
				// all mac layers of the repository will be checked
				handleGiaddChange( giaddValue, currentMacLayerObject, addedUpstreamHashMapValue, addedDownstreamHashMapValue, ipdr_addedUpstreamHashMapValue, ipdr_addedDownstreamHashMapValue,false);
			}
			else if (changedGiaddList[giaddCount].isDeleted())
			{
				// all mac layers of the repository will be checked
				handleGiaddChange( giaddValue, currentMacLayerObject, removedUpstreamHashMapValue, removedDownstreamHashMapValue, ipdr_removedUpstreamHashMapValue, ipdr_removedDownstreamHashMapValue,false);
				// only the deleted vlinks of the changed mac layers are checked
				handleGiaddChange(giaddValue, changedMacLayerObject,removedUpstreamHashMapValue, removedDownstreamHashMapValue, ipdr_removedUpstreamHashMapValue, ipdr_removedDownstreamHashMapValue, true);
			}
		}
		
		
		DeviceVLinks[] changedUpVlinks   = null;
		DeviceVLinks[] changedDownVlinks = null;
		
		Giadder[] currentGiaddList = newRepositoryVLinkData.getAllGiaddr();

		// handling vlink change
		MacLayerObject tempMacLayerObj = null;
		for (int macLayerCount = 0; macLayerCount < changedMacLayerObject.length; macLayerCount++)
		{	
			// Only the low 16 bits of the mac layer index form the SNMP ifIndex used in option
			// values, so 0x00120007 gives 7. The previous index is masked the same way for the
			// case where a vlink moved between mac layers.
			int parentID =  changedMacLayerObject[macLayerCount].getIndex() & SNMP_INTERFACE_MASK;
			int prevParentId = changedMacLayerObject[macLayerCount].getPrevIfIndex() & SNMP_INTERFACE_MASK;
			changedUpVlinks = changedMacLayerObject[macLayerCount].getUpStreamVlink(); 
			changedDownVlinks = changedMacLayerObject[macLayerCount].getDownStreamVlink();
			
			// search for mac layer in the repository
			tempMacLayerObj = newRepositoryVLinkData.getMacLayer (new Integer(parentID));
			// A mac layer missing from the repository gets a new MacLayerObject with the same
			// index, so a MacLayerObject is always passed on. Its downstream vlinks are what
			// handleVLinkChange treats as the repository direction B.
			if  (tempMacLayerObj == null)
			{
				tempMacLayerObj = new MacLayerObject(parentID);
			}
	
			// The upstream vlinks of the changed mac layer are direction A and are matched against
			// the repository downstream vlinks. The changed downstream vlinks feed the IPDR
			// downstream entries and the removal of deleted pairs.
			handleVLinkChange( parentID,  prevParentId, currentGiaddList, changedUpVlinks, changedDownVlinks, tempMacLayerObj.getDownStreamVlink(),addedUpstreamHashMapValue, removedUpstreamHashMapValue, addedDownstreamHashMapValue, removedDownstreamHashMapValue,
								ipdr_addedUpstreamHashMapValue, ipdr_removedUpstreamHashMapValue,ipdr_addedDownstreamHashMapValue, ipdr_removedDownstreamHashMapValue,deviceIp);
		}
		
		
		// This must run after every map is filled and before anything is sent. A key whose value
		// is equal in both the added and the removed map is dropped from the removed map only, so
		// the leg gets no remove for a mapping that is added in the same pass.
		checkForMappingDuplications(addedUpstreamHashMapValue,removedUpstreamHashMapValue);
		checkForMappingDuplications(addedDownstreamHashMapValue,removedDownstreamHashMapValue);
		checkForMappingDuplications(ipdr_addedUpstreamHashMapValue,ipdr_removedUpstreamHashMapValue);
		checkForMappingDuplications(ipdr_addedDownstreamHashMapValue,ipdr_removedDownstreamHashMapValue);
		// Under debug the full maps are printed; with isLogAll only the entry counts are logged.
		if (logCat.isDebugEnabled())
		{
			logCat.info("Added up vlink " + addedUpstreamHashMapValue.toString());
			logCat.info("Added down vlink " + addedDownstreamHashMapValue.toString());
			logCat.info("Remove up vlink " + removedUpstreamHashMapValue.toString());
			logCat.info("Remove down vlink " + removedDownstreamHashMapValue.toString());	
			
			logCat.info("Added IPDR up vlink " + ipdr_addedUpstreamHashMapValue.toString());
			logCat.info("Added IPDR down vlink " + ipdr_addedDownstreamHashMapValue.toString());
			logCat.info("Remove IPDR up vlink " + ipdr_removedUpstreamHashMapValue.toString());
			logCat.info("Remove IPDR down vlink " + ipdr_removedDownstreamHashMapValue.toString());			
		}
		else if (isLogAll)
		{
			StringBuffer strBuff = new StringBuffer ();
			String lineSeparator = VLinkMngrMBean.LINE_SEPARATOR;

			strBuff.append(addedUpstreamHashMapValue.size()+" up vlinks were being Added" + lineSeparator);
			strBuff.append(addedDownstreamHashMapValue.size()+" down vlinks were being Added" + lineSeparator);
			strBuff.append(removedUpstreamHashMapValue.size()+" up vlinks were being Removed" + lineSeparator);
			strBuff.append(removedDownstreamHashMapValue.size()+" down vlinks were being Removed." + lineSeparator);
			strBuff.append(ipdr_addedUpstreamHashMapValue.size()+" up vlinks were being Added (IPDR)" + lineSeparator);
			strBuff.append(ipdr_addedDownstreamHashMapValue.size()+" down vlinks were being Added (IPDR)" + lineSeparator);
			strBuff.append(ipdr_removedUpstreamHashMapValue.size()+" up vlinks were being Removed (IPDR)" + lineSeparator);
			strBuff.append(ipdr_removedDownstreamHashMapValue.size()+" down vlinks were being Removed (IPDR)");
			
			logCat.info(strBuff.toString());
		}
		
		
		// A leg gets tables only if its flag was true at construction. With both flags false the
		// maps are built and logged but never sent.
		if (is_rdr_dhcp_leg_started)
		{
			// send remove messages first, then add messages
			sendDataToLeg ("upVlinkId", REMOVE_MAPPING_METHOD, removedUpstreamHashMapValue);
			// sendDataToLeg skips empty maps, so any of these calls may send nothing.
			sendDataToLeg ("downVlinkId", REMOVE_MAPPING_METHOD, removedDownstreamHashMapValue);
			
			sendDataToLeg ("upVlinkId", ADD_MAPPING_METHOD, addedUpstreamHashMapValue);
			sendDataToLeg ("downVlinkId", ADD_MAPPING_METHOD, addedDownstreamHashMapValue);
		}
		
		// The IPDR tables use the same policy names as the DHCP ones; only the operation name
		// tells the leg which table it is.
		if (is_ipdr_leg_started)
		{
			// send remove messages first, then add messages
			sendDataToLeg ("upVlinkId", REMOVE_IPDR_MAPPING_METHOD, ipdr_removedUpstreamHashMapValue);
			sendDataToLeg ("downVlinkId", REMOVE_IPDR_MAPPING_METHOD, ipdr_removedDownstreamHashMapValue);
			
			sendDataToLeg ("upVlinkId", ADD_IPDR_MAPPING_METHOD, ipdr_addedUpstreamHashMapValue);
			sendDataToLeg ("downVlinkId", ADD_IPDR_MAPPING_METHOD, ipdr_addedDownstreamHashMapValue);			
		}
		
		
		// Empties the duplicate set of each OptionObject, then the map itself.
		clear(addedUpstreamHashMapValue);
		clear(removedDownstreamHashMapValue);
		clear(removedUpstreamHashMapValue);
		clear(addedDownstreamHashMapValue);
		
		// The notice carries the repository's full giaddr list, not only the changed giaddrs, and
		// always reports success. Failures of the sends above are logged, not reported here.
		sendUpdateCompletedMessage(device.getName(),newRepositoryVLinkData.getAllGiaddr(), isFullSync, true);
	}


	/**
	 * On a failed query the notice carries an empty giaddr set, isFullSync false and success
	 * false.
	 */
	@Override
	public void updateQueryOperationFailed(DeviceData currentDevice) {
		sendUpdateCompletedMessage(currentDevice.getName(),null, false, false);
	}	
	
	/**
	 * Check if try to add and remove the same vlink; such duplicates are dropped from the removed container.
	 * @param addedMap
	 * @param removedMap
	 */
	private void checkForMappingDuplications( HashMap addedMap, HashMap removedMap )
	{
		// The loop iterates the added keys only. The removed map is changed through remove(key),
		// not through this iterator, so no ConcurrentModificationException arises.
		Iterator iter = addedMap.keySet ().iterator ();
		int numOfDuplication = 0;
		while (iter.hasNext ())
		{
			String key = iter.next ().toString ();
			
			// check if the removed mapping containers does not contain the same value
			Object removedVal = removedMap.get(key);
			if (removedVal ==null)
			{
				// no such key in the other container, ignore
				continue;
			}
			
			// two containers contain the same key
			// compare the mapping values
			Object addedVal = addedMap.get (key);
			
			// addedVal cannot be null here, because addVlinkToOptionObjectHashMap never stores a
			// null value.
			if (addedVal.equals (removedVal))
			{
				removedMap.remove (key);
				numOfDuplication++;
			}
		}
		if( logCat.isDebugEnabled() )
		{
			logCat.debug(numOfDuplication+" are suplicated between add and remove containers");		
		}
	}
	
	private void clear (HashMap mapToClear)
	{
		Iterator iter = mapToClear.values ().iterator ();
		while (iter.hasNext ())
		{
			((OptionObject)iter.next ()).clear();
		}
		mapToClear.clear ();
	}
	
  /**
   * Sent notification to VLinkMngr MBean on sync done by device Nammed deviceName
   */  
  public void sendUpdateCompletedMessage(String deviceName,Giadder[] giaddArray, boolean isFullSync, boolean isCompletedSuccessfully)
  {
	  // A null giaddArray gives an empty set, as sent by updateQueryOperationFailed. The set drops
	  // repeated giaddrs.
	  HashSet giaddAsLong = new HashSet();
	  if (giaddArray != null)
	  {
		  for (int i=0; i < giaddArray.length; i++)
		  {
			  giaddAsLong.add(new Long(IPUtilities.parseDottedIpToLong(giaddArray[i].getValue())));
		  }
	  }
	  // Every exception is logged and swallowed, so a failed notice never reaches the caller.
	  try
      { 
    	DeviceGiaddInfo deviceGiaddrInfo = new DeviceGiaddInfo(deviceName, giaddAsLong);
          // callLegOperation receives the leg operation name, its arguments and their type names.
          // The booleans are boxed but named as primitive boolean, so the leg method with boolean
          // parameters is matched.
          Object[] params = new Object[] {
              "deviceSyncIsDone", 
              new Object[] {
            	  deviceGiaddrInfo, // device name and giaddrs
            	  isFullSync ? Boolean.TRUE : Boolean.FALSE, // is a full synch
                  isCompletedSuccessfully ? Boolean.TRUE : Boolean.FALSE // is completed successfully 
              },
              new String[] {
            		  DeviceGiaddInfo.class.getName(),
                      boolean.class.getName(), 
                      boolean.class.getName()
              }
          };
          
          if (logCat.isDebugEnabled())
          {
              logCat.debug("Calling deviceSyncIsDone on all registered LEGs.");
          }
          
          mbeanServer.invoke(
              MBeanNames.VLINK_MNGR, 
              "callLegOperation", 
              params, 
              new String[] {
                  String.class.getName(), "java.lang.Object[]", "java.lang.String[]"});
      }
      catch (Exception e)
      {
          logCat.error("Failed to sendRemoveGiaddList to LEG. " + e, e);
      }
  }  	  
	
   
    /**
     * Called only with a non-empty array. The Long[] is wrapped in its own Object[] so that
     * callLegOperation passes it as one argument of type Long[].
     */
    private void sendRemoveGiaddList (Long[] removeGiaddr)
    {
      try
      { 
          if (logCat.isDebugEnabled())
          {
              logCat.debug("Calling updateRemoveGiaddr on all registered LEGs.");
          }
          
          mbeanServer.invoke(
              MBeanNames.VLINK_MNGR, 
              "callLegOperation", 
              new Object[] {
                  "updateRemoveGiaddr", 
                  new Object[] {removeGiaddr}, 
                  new String[] {Long[].class.getName()}}, 
              new String[] {
                  String.class.getName(), "java.lang.Object[]", "java.lang.String[]"});
      }
      catch (Exception e)
      {
          logCat.error("Failed to sendRemoveGiaddList to LEG. " + e, e);
      }
    }	
   
	
	/**
	 * policy is the key name sent to the leg, either "upVlinkId" or "downVlinkId"; operation picks
	 * the leg method. Only the three checked JMX exceptions are caught, so runtime exceptions from
	 * invoke reach the caller.
	 */
	private void sendDataToLeg(String policy, String operation, HashMap hashMapValue)
	{
		if (logCat.isDebugEnabled())
		{
			logCat.debug(operation + " info: "+getHashMapData (hashMapValue));
		}
		
		// prepare the data to be sent to the leg
		int dataLength = hashMapValue.size();
		// The three arrays are parallel: index i holds the giaddrs, the options and the vlink id
		// of one map entry.
		int[] vlinkValue = new int[dataLength];
	
		Object[] ipAddrObject = new Object[dataLength];
		Object[] optionObject = new Object[dataLength];
		
		// fill data for sending to the leg
		if (buildData(hashMapValue,vlinkValue,ipAddrObject, optionObject)==false)
		{
			// An empty map sends nothing to the leg.
			return;
		}
		
		//				send List of Policy name, List of ArrayOf(IP), List of ArrayOf(Option), List of VLinkId
		try
		{
			// The order must match MAPPING_SIGNATURE: String, Object[], Object[], int[].
			Object[] params = new Object[] {
				policy,
				ipAddrObject,
				optionObject,
				vlinkValue
			};
			
			if (logCat.isDebugEnabled())
			{
				logCat.debug("Calling " + operation + " on all registered LEGs.");
			}
			mbeanServer.invoke(
				MBeanNames.VLINK_MNGR,
				"callLegOperation",
				new Object[] {
					operation,
					params,
					MAPPING_SIGNATURE
				},
				new String[] {
					String.class.getName(), "java.lang.Object[]", "java.lang.String[]"});
		} 
		catch (InstanceNotFoundException e) {
			logCat.error("Failed to send data to LEG. " + e, e);
		} catch (MBeanException e) {
			logCat.error("Failed to send data to LEG. " + e, e);
		} catch (ReflectionException e) {
			logCat.error("Failed to send data to LEG. " + e, e);
		}
		
	}
	
	/**
	 * Fills the caller's arrays in place, in the map's iteration order, so they must be sized to
	 * hashMapValue.size(). Returns false only for an empty map. Each element of ipAddrObject and
	 * of optionObject is itself an Object[], both of the same length for one entry.
	 */
	private boolean buildData (HashMap hashMapValue, int[] vlinkValue, Object[] ipAddrObject, Object[] optionObject )
	{
		boolean dataChanged = false;
		Iterator iter = hashMapValue.keySet ().iterator ();
		Object key = null;
		OptionObject optionVal = null;
		
		int position = 0;
		if (iter.hasNext ())
		{
			// at least one mapping exist for the leg, filled by mappings
			dataChanged = true;
		}
			
		// fill data for sending to the leg
				
		while (iter.hasNext ())
		{
			key = iter.next ();
			optionVal = (OptionObject)hashMapValue.get (key);

			ipAddrObject[position] = optionVal.getGiaddrArray ();
			optionObject[position] = optionVal.getOptionArray ();
			vlinkValue[position] = optionVal.getVlinkId();
			position++;
		}
		
		return dataChanged;
	}
	/**
	 * Keys are cast to String, since every key put by addVlinkToOptionObjectHashMap is an option
	 * string.
	 */
	private String getHashMapData (HashMap map)
	{
		Iterator iter = map.keySet ().iterator ();
		String optionValue = null;
		StringBuffer strBuf = new StringBuffer ();
		String lineSeparator = VLinkMngrMBean.LINE_SEPARATOR;
		strBuf.append ("Mapping Table:" + lineSeparator);
		while (iter.hasNext ())
		{
			optionValue = (String)iter.next ();
			strBuf.append (optionValue+"-----> "+ lineSeparator+map.get (optionValue).toString ());
		}
		return strBuf.toString ();

	}


	/**
	 * For one giaddr, adds to the given maps the mappings of every upstream with a legacy channel
	 * against every downstream of the same mac layer. With checkDeletedOnly, a pair is skipped
	 * unless the upstream or the downstream is deleted or marked to be deleted; the upstream entry
	 * itself is added either way. The maps are only ever added to here.
	 */
	private void handleGiaddChange (	String giaddValue, 
									MacLayerObject[] macLayerObject, 
									HashMap upstreamHashMapValue, 
									HashMap downstreamHashMapValue, 
									HashMap ipdr_upstreamHashMapValue, 
									HashMap ipdr_downstreamHashMapValue,
									boolean checkDeletedOnly)
	{
		// vlinks in the repository : upstream and downstream
		DeviceVLinks[] upVlinkList   = null;
		DeviceVLinks[] downVlinkList = null;
		
		Integer upstreamLegacyChannelID = null;
		Integer downstreamLegacyChannelID = null;
		Integer downstreamWbChannelID = null;
		
		String upstreamLegacyChannelName = null;
		String downstreamLegacyChannelName = null;

		String  wbChannelSet = null;
		
		String           upStreamIdStr   = null;
		
		String optionValueInHexMask1 = null;
		String optionValueInHexMask2 = null;
		
		String optionValueForUSIPDR = null;
		String optionValueForDSIPDR = null;
		String optionValueForWBIPDR = null;
		
		String optionValueInHexMask1ForWb = null;
		String optionValueInHexMask2ForWb = null;
	
		boolean isUpDeleted = false;
		boolean isDownDeleted = false;
		
			
		HashMap<String, DeviceChannel> wbChannels=new HashMap<String, DeviceChannel>();
		
		Iterator<String> wbKeysIterator=null;
		
		// Searching in the repository for LEG up that needs to be added due to a giaddr Added/Deleted from the MCNS interface.
		for (int macLayerCount=0; macLayerCount< macLayerObject.length; macLayerCount++)
		{
			// get the MacLayerIndex (which is the SNMP interfaces index)
			// strip the 2 leftmost bytes to get the SNMP ifIndex
			int parentId =  macLayerObject[macLayerCount].getIndex() & SNMP_INTERFACE_MASK;

			// Get the UPvlinks and Downvlinks from current Mac layer
			upVlinkList   = macLayerObject[macLayerCount].getUpStreamVlink();
			downVlinkList = macLayerObject[macLayerCount].getDownStreamVlink();
			
			// go all over the upstream vlinks of the repository
			int upVlinkListSize = upVlinkList.length;
			for (int upVlinkCounter=0; upVlinkCounter< upVlinkListSize; upVlinkCounter++)
			{						
				// get the upstream id
				int upstreamId = upVlinkList[upVlinkCounter].getIfIndex();
				upStreamIdStr = new Integer(upstreamId).toString();
					
				// get the all legacy channels
				DeviceChannel[] upPrimaryDeviceChannel = upVlinkList[upVlinkCounter].getLegacyChannels();
				
				// only upstream channels with legacy channels needs mapping
				if (upPrimaryDeviceChannel.length == 0)
				{
					// giaddr will not send data of this leg to the DHCP
					continue;
				} else
				{
					
					// only the first legacy channel of the upstream is used
					upstreamLegacyChannelID   = new Integer (upPrimaryDeviceChannel[0].getChannelIndex());
					upstreamLegacyChannelName = upPrimaryDeviceChannel[0].getName();
					isUpDeleted = (upVlinkList[upVlinkCounter].isDeleted() || upVlinkList[upVlinkCounter].isMarkToBeDeleted());
					/*
					UP_CHANNEL_ID_MASK   = 16711680 binary = (11111111 00000000 00000000)
					DEVICE_TYPE_MASK     = -2147483648 binary = (10000000 00000000 00000000 00000000)
					SNMP_INTERFACE_MASK  = 65535 binary = (11111111 11111111)
					UPSTREAM_CHANNEL_ID_OFFSET = 16
					Initialize a option value to the current upstream.  
					*/
					int optionValue = ( upstreamId + 1 << UPSTREAM_CHANNEL_ID_OFFSET ) & UP_CHANNEL_ID_MASK | parentId;

					// Store the option value in an HexMask1 array variable
					optionValueInHexMask1 = translateOptionValueToString (optionValue);
					// The option key built above is ((upstreamId + 1) << 16 & 0xff0000) |
					// parentId, by Java precedence: the upstream index plus one fills bits 16-23
					// and the mac layer ifIndex the low 16 bits. For upstreamId 2 and parentId 5:
					// 3 << 16 = 0x30000, the mask keeps it, OR 5 gives 0x30005, written
					// "00030005". Only the low 8 bits of upstreamId + 1 survive the mask, so
					// upstreamId 255 puts 0 in that byte.
					optionValueInHexMask1ForWb = optionValueInHexMask1 + WB_STR_SUFFIX;
					
					//IPDR option
					optionValueForUSIPDR = upVlinkList[upVlinkCounter].getParentId() +"_"+upPrimaryDeviceChannel[0].getChannelSetIndex();
					
					// Bit 31 need to be set(to 1) in HexMask2
					optionValue |= DEVICE_TYPE_MASK;
					// Store the option value in an HexMask2 array variable
					optionValueInHexMask2 = translateOptionValueToString (optionValue);
					// With bit 31 set the example above becomes 0x80030005, written "80030005".
					// The wideband keys append "_WB", giving "00030005_WB" and "80030005_WB", so
					// they never share a key with the legacy entry of the same upstream in the
					// same map.
					optionValueInHexMask2ForWb = optionValueInHexMask2 + WB_STR_SUFFIX;
					
					// add the upstream mapping before checking whether the downstreams are deleted/marked
					addVlinkToOptionObjectHashMap (upstreamHashMapValue, upstreamLegacyChannelID, optionValueInHexMask1, optionValueInHexMask2, giaddValue);
					
					//add IPDR mapping
			
					addVlinkToOptionObjectHashMap (ipdr_upstreamHashMapValue, upstreamLegacyChannelID, optionValueForUSIPDR, optionValueForUSIPDR, giaddValue);
					
					// The downstream loop runs inside each upstream, so every upstream/downstream
					// pair adds its own entries. Repeats land on existing keys and addEntry drops
					// them.
					int doneVlinkListSize = downVlinkList.length;
					
					// go all over the downstream vlinks of the repository
					DeviceChannel[] downPrimaryDeviceChannel = null;
					for (int downVlinkcounter=0; downVlinkcounter < doneVlinkListSize; downVlinkcounter++)
					{
						isDownDeleted = (downVlinkList[downVlinkcounter].isDeleted() || downVlinkList[downVlinkcounter].isMarkToBeDeleted());
						if ((checkDeletedOnly)&&(!isUpDeleted)&&(!isDownDeleted))
						{
							// the upstream is not changed and the downstream is not changed : no mapping needs to be updated
							continue;
						}							
						// A downstream without legacy channels adds no legacy entries and no
						// wideband entries, even when it carries wideband channels.
						downPrimaryDeviceChannel = downVlinkList[downVlinkcounter].getLegacyChannels();
						
						
						// go over all legacy channels of every downstream vlink
						if (downPrimaryDeviceChannel.length != 0)
						{
							for (int i=0; i < downPrimaryDeviceChannel.length; i++)
							{
								downstreamLegacyChannelID   = new Integer (downPrimaryDeviceChannel[i].getChannelIndex());
								downstreamLegacyChannelName = downPrimaryDeviceChannel[i].getName();
								
								
                                //Preparing IPDR mapping entries
								
									
									optionValueForDSIPDR = downVlinkList[downVlinkcounter].getParentId() +"_"+downPrimaryDeviceChannel[i].getChannelSetIndex();
									
									
									// First add the downstream channels entries into mapping
									addVlinkToOptionObjectHashMap (downstreamHashMapValue, downstreamLegacyChannelID, optionValueInHexMask1, optionValueInHexMask2, giaddValue);

									// Add the downstream IPDR mapping entries
									
									addMappingToMappingTable (downPrimaryDeviceChannel[i], ipdr_downstreamHashMapValue, giaddValue, downstreamLegacyChannelID, downVlinkList[downVlinkcounter]); 
							
							}
							// For Wideband channels mapping
							if(downVlinkList[downVlinkcounter].getWideBandChannel()!=null){
								String []arr=null;
								wbChannels = downVlinkList[downVlinkcounter].getWideBandChannel();
								if(wbChannels!=null)
								{
								wbKeysIterator = wbChannels.keySet().iterator();								
									while(wbKeysIterator.hasNext())
									{
										DeviceChannel tmpDeviceChannel=wbChannels.get(wbKeysIterator.next());
										downstreamWbChannelID=new Integer(tmpDeviceChannel.getChannelIndex());	
										
										wbChannelSet = tmpDeviceChannel.getChannelSetIndex();
										
										// Each wideband channel adds the upstream's _WB entry and
										// the upstream IPDR entry again. After the first channel
										// these are duplicates that addEntry drops.
										addVlinkToOptionObjectHashMap (upstreamHashMapValue, upstreamLegacyChannelID, optionValueInHexMask1ForWb, optionValueInHexMask2ForWb, giaddValue);	
										addVlinkToOptionObjectHashMap (downstreamHashMapValue, downstreamWbChannelID, optionValueInHexMask1ForWb, optionValueInHexMask2ForWb, giaddValue);
										addVlinkToOptionObjectHashMap (ipdr_upstreamHashMapValue, upstreamLegacyChannelID, optionValueForUSIPDR, optionValueForUSIPDR, giaddValue);
										
										// Wideband IPDR entries are keyed by channel set and built
										// with the downstream's parent id.
										addWBVlinkMappings (ipdr_downstreamHashMapValue, wbChannelSet, downVlinkList[downVlinkcounter].getParentId(),downstreamWbChannelID, giaddValue, true);										
									}
								}
							}							
						}
					}
				}
			}
		}
	}

	
	/**Prepare the mapping entries for downstream list. for channel sets with fiber 
	 * 
	 * @param deviceChannel
	 * @param ipdr_downstreamHashMapValue
	 * @param giaddValue
	 * @param directionBVlinkID
	 * @param downstreamVlink
	 */
	private void addMappingToMappingTable (DeviceChannel deviceChannel, HashMap ipdr_downstreamHashMapValue, String giaddValue, Integer directionBVlinkID, DeviceVLinks downstreamVlink )
	{
		/*
		* In DS case each multi channel sets that are separated by a semicolon(;)
		* needs to be represented by multiple vlink records, 
		* while each vlink having single ChannelSetName in its NAME.
		* For example:  channelSets “82_1345;82_1348” should be represented like 
		* vlink1  ChannelSetName = 82_1345   and  vlink2  ChannelSetName = 82_1348
		*/
		String           optionValueForDSIPDR = null;
		String [] arr = null;
		// lastIndexOf(...) > 0 means a separator at position 0 does not count. In the '&' form
		// each part is "parent_sets", so "82_1345;1348&83_7" gives "82_1345", "82_1348" and
		// "83_7". Each part must contain '_', or channelSet[1] throws
		// ArrayIndexOutOfBoundsException.
		if(deviceChannel.getChannelSetIndex().lastIndexOf("&")>0){
			// then it is a DS channel set with fiber keyword
			String [] chSetArray = deviceChannel.getChannelSetIndex().split("&");
			String [] channelSet = null;
			
			for(int j=0;j<chSetArray.length;j++){
				channelSet = chSetArray[j].split("_");
				
				if(channelSet[1].lastIndexOf(";")>0){
					// has multiple channelsets separated by semicolon
					
					arr = channelSet[1].split(";");
					for(int chSetindex=0;chSetindex<arr.length;chSetindex++){
						optionValueForDSIPDR = channelSet[0]+"_"+arr[chSetindex];
						
						if (logCat.isDebugEnabled()){
							StringBuilder sb=new StringBuilder("Adding mapping for legacy channel ");
							sb.append(giaddValue);
							sb.append("_");
							sb.append(optionValueForDSIPDR);
							sb.append(" with channelid: ");
							sb.append(directionBVlinkID);
							logCat.debug(sb.toString());
						}
						
						addVlinkToOptionObjectHashMap (ipdr_downstreamHashMapValue, directionBVlinkID, optionValueForDSIPDR, optionValueForDSIPDR, giaddValue);
						
					}
				}else{
					optionValueForDSIPDR = chSetArray[j];
					if (logCat.isDebugEnabled()){
						StringBuilder sb=new StringBuilder("Adding mapping for legacy channel ");
						sb.append(giaddValue);
						sb.append("_");
						sb.append(optionValueForDSIPDR);
						sb.append(" with channelid: ");
						sb.append(directionBVlinkID);
						logCat.debug(sb.toString());
					}
					addVlinkToOptionObjectHashMap (ipdr_downstreamHashMapValue, directionBVlinkID, optionValueForDSIPDR, optionValueForDSIPDR, giaddValue);
				}
			}
		}else if(deviceChannel.getChannelSetIndex().lastIndexOf(";")>0){
			// has multiple channelsets separated by semicolon
			arr = deviceChannel.getChannelSetIndex().split(";");
			// In the ';' form without '&', each set gets the vlink's parent id: parent 82 with
			// "1345;1348" gives "82_1345" and "82_1348".
			for(int chSetindex=0;chSetindex<arr.length;chSetindex++){
				optionValueForDSIPDR = downstreamVlink.getParentId() +"_"+arr[chSetindex];
				if (logCat.isDebugEnabled()){
					StringBuilder sb=new StringBuilder("Adding mapping for legacy channel ");
					sb.append(giaddValue);
					sb.append("_");
					sb.append(optionValueForDSIPDR);
					sb.append(" with channelid: ");
					sb.append(directionBVlinkID);
					logCat.debug(sb.toString());
				}
				
				addVlinkToOptionObjectHashMap (ipdr_downstreamHashMapValue, directionBVlinkID, optionValueForDSIPDR, optionValueForDSIPDR, giaddValue);
				
			}
		}else{
			// A single set that already holds '_' after its first character is used as is.
			// Otherwise the parent id is prefixed, so "1345" under parent 82 gives "82_1345".
			if (deviceChannel.getChannelSetIndex().indexOf('_')>0){
				optionValueForDSIPDR = deviceChannel.getChannelSetIndex();
			}else{
				optionValueForDSIPDR = downstreamVlink.getParentId() +"_"+deviceChannel.getChannelSetIndex();
			}
			if (logCat.isDebugEnabled()){
				StringBuilder sb=new StringBuilder("Adding mapping for legacy channel ");
				sb.append(giaddValue);
				sb.append("_");
				sb.append(optionValueForDSIPDR);
				sb.append(" with channelid: ");
				sb.append(directionBVlinkID);
				logCat.debug(sb.toString());
			}
			
			addVlinkToOptionObjectHashMap (ipdr_downstreamHashMapValue, directionBVlinkID, optionValueForDSIPDR, optionValueForDSIPDR, giaddValue);
		}
		
	}
	
	
	/**
	 * This makes three passes over the changes of one mac layer. The first builds the DHCP
	 * mappings of the changed direction A vlinks for every current giaddr. The second builds the
	 * IPDR entries of those same vlinks, with deviceIp as giaddr. The third builds the IPDR
	 * entries of the changed direction B vlinks, also with deviceIp. prevParentId is used only for
	 * vlinks whose mac layer changed.
	 */
	private void handleVLinkChange (int parentID, int prevParentId, 
						Giadder[] currentGiaddList,
						DeviceVLinks[] changedDirectionA_Vlinks,
						DeviceVLinks[] changedDirectionB_Vlinks,
						DeviceVLinks[] repositoryDirectionB_Vlinks,
						HashMap addedDirectionA_HashMapValue,
						HashMap removedDirectionA_HashMapValue,
						HashMap addedDirectionB_HashMapValue,
						HashMap removedDirectionB_HashMapValue,
						HashMap ipdr_addedDirectionA_HashMapValue,
						HashMap ipdr_removedDirectionA_HashMapValue,
						HashMap ipdr_addedDirectionB_HashMapValue,
						HashMap ipdr_removedDirectionB_HashMapValue,
						String deviceIp)
	{
		boolean isDebugEnabled = logCat.isDebugEnabled(); 
		Integer directionAChannelID = null;
				
		String upstreamChanelSetName = null;
		
		String optionValueInHexMask1 = null;
		String optionValueInHexMask2 = null;
		
		String optionValueForUSIPDR = null;
		
		String optionValueInHexMask1ForWb = null;
		String optionValueInHexMask2ForWb = null;

		
		String previousOptionValueInHexMask1 = null;
		String previousOptionValueInHexMask2 = null;
		
		String previousoptionValueForUSIPDR = null;
		
		
		String giaddValue = null;
		
		
		for (int vlinkA_cout = 0; vlinkA_cout < changedDirectionA_Vlinks.length; vlinkA_cout++)
		{
			// get channel id to add to mapping table. this channel id is DownId when dirVlinka is upvlinks and UpId if dirVlinka is downvlink
			int tempChannelId 	  = changedDirectionA_Vlinks[vlinkA_cout].getVlinkIndex ();
			directionAChannelID   = new Integer (tempChannelId);
			
			int tempIfId          = changedDirectionA_Vlinks[vlinkA_cout].getIfIndex();
			
			// Only the set name of the first legacy channel is used; a vlink without one has none.
			upstreamChanelSetName = changedDirectionA_Vlinks[vlinkA_cout].getLegacyChannels().length == 0 ? null : changedDirectionA_Vlinks[vlinkA_cout].getLegacyChannels()[0].getChannelSetIndex(); 
			

			// The option values depend only on the vlink and parentID, so they come out the same
			// for every giaddr; only giaddValue changes from one pass to the next.
			for (int giaddID = 0 ; giaddID < currentGiaddList.length; giaddID++)
			{
				// giaddr as attached to each mac layer in the repository  
				giaddValue = currentGiaddList[giaddID].getValue();
				
				// the ifIndex (which is the upstream channel id) : contain the Mac layer index and the upstreamId as written in the trap
				// tmpOptionValue =  ((upstreamId+1)<<16 & UP_CHANNEL_ID_MASK)|(Mac_LAYER_INDEX & IF_INDEX_MASK[0xffff]);
				int tmpOptionValue =  ((tempIfId + 1 ) << UPSTREAM_CHANNEL_ID_OFFSET & UP_CHANNEL_ID_MASK) | parentID;

				// store the option value in an HexMask1 array variable
				optionValueInHexMask1 = translateOptionValueToString (tmpOptionValue);
				
				
				optionValueInHexMask1ForWb = optionValueInHexMask1+ WB_STR_SUFFIX;

					// Bit 31 need to be set(to 1) in HexMask2
					tmpOptionValue |= DEVICE_TYPE_MASK;
					// Store the option value in an HexMask2 array variable
					optionValueInHexMask2 = translateOptionValueToString (tmpOptionValue);
					
					
					optionValueInHexMask2ForWb = optionValueInHexMask2+WB_STR_SUFFIX;
					
					// This is the per-vlink IPDR key: parent id 5 and channel set "12" give
					// "5_12".
					optionValueForUSIPDR = changedDirectionA_Vlinks[vlinkA_cout].getParentId()+ "_" + upstreamChanelSetName;
					
				if (changedDirectionA_Vlinks[vlinkA_cout].isAdded())
				{
					handleAddingVlink (repositoryDirectionB_Vlinks, addedDirectionA_HashMapValue, addedDirectionB_HashMapValue, directionAChannelID, 
										optionValueInHexMask1, optionValueInHexMask2, giaddValue,optionValueInHexMask1ForWb,optionValueInHexMask2ForWb,optionValueForUSIPDR);												
					
					// IPDR mappings are added in the next loop
					
				}
				else if (changedDirectionA_Vlinks[vlinkA_cout].isDeleted())
				{
					handleRemovingVlink (repositoryDirectionB_Vlinks, removedDirectionA_HashMapValue, removedDirectionB_HashMapValue, directionAChannelID, 
										optionValueInHexMask1, optionValueInHexMask2, giaddValue, changedDirectionB_Vlinks,optionValueInHexMask1ForWb,optionValueInHexMask2ForWb,optionValueForUSIPDR);				
					
					// IPDR mappings are removed in the next loop
				}
				else if (changedDirectionA_Vlinks[vlinkA_cout].isModified())
				{
					/**
					 * vlink was modified may be
					 * 1. only channel set name (set by a trap). (since channel ID and channel name cannot be changed by trap)
					 * 2. a result of updateVlinkFromMacLayer call (/Modified channelName/ set/ channelSet/ MacLayer by the script 
					 */
					
					// option values of the previous mac layer
					tmpOptionValue =  ((tempIfId + 1 ) << UPSTREAM_CHANNEL_ID_OFFSET & UP_CHANNEL_ID_MASK) | prevParentId;

					// store the option value in an HexMask1 array variable
					previousOptionValueInHexMask1 = translateOptionValueToString (tmpOptionValue);
					
					// Bit 31 need to be set(to 1) in HexMask2
					tmpOptionValue |= DEVICE_TYPE_MASK;
					// Store the option value in an HexMask2 array variable
					previousOptionValueInHexMask2 = translateOptionValueToString (tmpOptionValue);
					
					// The previous keys use prevParentId in place of parentID. With tempIfId 2 and
					// prevParentId 4 they are "00030004" and "80030004", and the IPDR key is "4_"
					// followed by the set name.
					previousoptionValueForUSIPDR = prevParentId + "_" + upstreamChanelSetName;
					
					// result of updateVlinkFromMacLayer
					if (changedDirectionA_Vlinks[vlinkA_cout].isMacLayerModified())
					{
						// Updating mapping when its Parent mac-layer changed 
						handleRemovingVlink (repositoryDirectionB_Vlinks, removedDirectionA_HashMapValue, removedDirectionB_HashMapValue, directionAChannelID, 
											previousOptionValueInHexMask1, previousOptionValueInHexMask2, giaddValue, changedDirectionB_Vlinks,previousOptionValueInHexMask1 + WB_STR_SUFFIX,previousOptionValueInHexMask2 + WB_STR_SUFFIX,previousoptionValueForUSIPDR);
											 
						// The add with the current keys and the removal with the previous keys go
						// into separate maps. Their order here does not decide what the leg sees,
						// because removes are always sent first.
						handleAddingVlink (repositoryDirectionB_Vlinks, addedDirectionA_HashMapValue, addedDirectionB_HashMapValue, directionAChannelID, 
											optionValueInHexMask1, optionValueInHexMask2, giaddValue,optionValueInHexMask1ForWb,optionValueInHexMask2ForWb,optionValueForUSIPDR);
						
						// IPDR mappings are updated in the next loop
						
					}else{
						if (isDebugEnabled)
						{
							logCat.debug(changedDirectionA_Vlinks[vlinkA_cout].getName()+" was modified, transparent to the mappings");
						}
					}
				}
				else if(changedDirectionA_Vlinks[vlinkA_cout].isMarkToBeDeleted())
				{
					// nothing is done
				}
				else 
				{
					logCat.error("Changed mac layer data includes vlink which was not added or delete "+changedDirectionA_Vlinks[vlinkA_cout].toString());
				}
			}
		}
		
		
		// Prepare IPDR entries for upstream
		for (int vlinkA_cout = 0; vlinkA_cout < changedDirectionA_Vlinks.length; vlinkA_cout++)
		{
			// get channel id to add to mapping table. this channel id is DownId when dirVlinka is upvlinks and UpId if dirVlinka is downvlink
			int tempChannelId 	  = changedDirectionA_Vlinks[vlinkA_cout].getVlinkIndex ();
			directionAChannelID   = new Integer (tempChannelId);
			
			int tempIfId          = changedDirectionA_Vlinks[vlinkA_cout].getIfIndex();
			
			upstreamChanelSetName = changedDirectionA_Vlinks[vlinkA_cout].getLegacyChannels().length == 0 ? null : changedDirectionA_Vlinks[vlinkA_cout].getLegacyChannels()[0].getChannelSetIndex(); 
			

			{
				
				// the upstream IPDR entries use the ip address of the device
				giaddValue = deviceIp;
				
				tempChannelId 	  = changedDirectionA_Vlinks[vlinkA_cout].getVlinkIndex ();
				tempIfId          = changedDirectionA_Vlinks[vlinkA_cout].getIfIndex();
					
				if (changedDirectionA_Vlinks[vlinkA_cout].isAdded())
				{
				
					// In the IPDR passes a direction A vlink is handled like a direction B one:
					// its own legacy and wideband channels are keyed by channel set.
					handleAddingVlink (changedDirectionA_Vlinks[vlinkA_cout], ipdr_addedDirectionA_HashMapValue,  giaddValue);
					 
				}
				else if (changedDirectionA_Vlinks[vlinkA_cout].isDeleted())
				{
				
						
					// -1 together with false makes handleRemovingVlink use the vlink's own parent
					// id.
					handleRemovingVlink (changedDirectionA_Vlinks[vlinkA_cout], ipdr_removedDirectionA_HashMapValue, giaddValue, -1, false);
						
				}
				else if (changedDirectionA_Vlinks[vlinkA_cout].isModified())
				{
					/**
					 * vlink was modified may be
					 * 1. only channel set name (set by a trap). (since channel ID and channel name cannot be changed by trap)
					 * 2. a result of updateVlinkFromMacLayer call (/Modified channelName/ set/ channelSet/ MacLayer by the script 
					 */
					
					// result of updateVlinkFromMacLayer
					if (changedDirectionA_Vlinks[vlinkA_cout].isMacLayerModified())
					{
						// Updating mapping when its Parent mac-layer changed 
											 
						handleRemovingVlink (changedDirectionA_Vlinks[vlinkA_cout], ipdr_removedDirectionA_HashMapValue, giaddValue, prevParentId, true);
						
						
						handleAddingVlink (changedDirectionA_Vlinks[vlinkA_cout], ipdr_addedDirectionA_HashMapValue, giaddValue);
						
					}
					else if(changedDirectionA_Vlinks[vlinkA_cout].isChannelSetModified()) {
							
					//replace mapping table with new channel set names
					handleRemovingVlink (changedDirectionA_Vlinks[vlinkA_cout], ipdr_removedDirectionA_HashMapValue, giaddValue, -1, false);
					
					
					handleAddingVlink (changedDirectionA_Vlinks[vlinkA_cout], ipdr_addedDirectionA_HashMapValue, giaddValue);
					
					
				}else{
					// Any other modification also replaces the IPDR entries: a removal under the
					// current or previous channel set, then an add under the current one.
					handleRemovingVlink (changedDirectionA_Vlinks[vlinkA_cout], ipdr_removedDirectionA_HashMapValue, giaddValue, -1, false);
					
					handleAddingVlink (changedDirectionA_Vlinks[vlinkA_cout], ipdr_addedDirectionA_HashMapValue, giaddValue);
					
					if (isDebugEnabled)
					{
						logCat.debug(changedDirectionA_Vlinks[vlinkA_cout].getName()+" was modified, transparent to the mappings");
					}
				}
				}
				else if(changedDirectionA_Vlinks[vlinkA_cout].isMarkToBeDeleted())
				{
					// nothing is done
				}
				else 
				{
					logCat.error("Changed mac layer data includes vlink which was not added or delete "+changedDirectionA_Vlinks[vlinkA_cout].toString());
				}
			}
		}	
		
		// Prepare IPDR entries for downstream
		for (int vlinkB_cout=0; vlinkB_cout< changedDirectionB_Vlinks.length; vlinkB_cout++)
		{
			// get channel id to add to mapping table. this channel id is DownId when dirVlinkb is downvlinks and UpId if dirVlinkB is upvlink
			int tempChannelId = changedDirectionB_Vlinks[vlinkB_cout].getVlinkIndex ();
			int tempIfId       = changedDirectionB_Vlinks[vlinkB_cout].getIfIndex();
			
			
			if (logCat.isDebugEnabled())
			{
				logCat.debug("Updating downstream Mapping for Giaddr : " + deviceIp );
			}
			
			// donwstream giaddr changed to the ip address of the device
			giaddValue = deviceIp;
			if (changedDirectionB_Vlinks[vlinkB_cout].isAdded())
			{
				handleAddingVlink (changedDirectionB_Vlinks[vlinkB_cout], ipdr_addedDirectionB_HashMapValue, giaddValue);
			}
			else if (changedDirectionB_Vlinks[vlinkB_cout].isDeleted())
			{
				handleRemovingVlink (changedDirectionB_Vlinks[vlinkB_cout], ipdr_removedDirectionB_HashMapValue, giaddValue, -1, false);
			}
			else if (changedDirectionB_Vlinks[vlinkB_cout].isModified())
			{	
				// vlink was modified: remove the IPDR mappings of the original vlink and add the mappings of the modified one
				if (changedDirectionB_Vlinks[vlinkB_cout].isMacLayerModified())
				{
					// After a mac layer change the removal keys use prevParentId, which is the key
					// the old entries were added under.
					handleRemovingVlink (changedDirectionB_Vlinks[vlinkB_cout], ipdr_removedDirectionB_HashMapValue, giaddValue, prevParentId, true);
					
					handleAddingVlink (changedDirectionB_Vlinks[vlinkB_cout], ipdr_addedDirectionB_HashMapValue, giaddValue);
				}
				else if (changedDirectionB_Vlinks[vlinkB_cout].isChannelSetModified()) 
				{
					handleRemovingVlink (changedDirectionB_Vlinks[vlinkB_cout], ipdr_removedDirectionB_HashMapValue, giaddValue, -1, false);
					
					handleAddingVlink (changedDirectionB_Vlinks[vlinkB_cout], ipdr_addedDirectionB_HashMapValue, giaddValue);
				}
				else
				{
					handleRemovingVlink (changedDirectionB_Vlinks[vlinkB_cout], ipdr_removedDirectionB_HashMapValue, giaddValue, -1, false);
					
					handleAddingVlink (changedDirectionB_Vlinks[vlinkB_cout], ipdr_addedDirectionB_HashMapValue, giaddValue);
					
					if (isDebugEnabled)
					{
						logCat.debug(changedDirectionB_Vlinks[vlinkB_cout].getName()+" was modified, transparent to the mappings");
					}
				}
			}
			else
			{
				if (changedDirectionB_Vlinks[vlinkB_cout].isMarkToBeDeleted())
				{
					// nothing is done
				} else {
					logCat.error("Changed mac layer data includes vlink which was not added or delete "+changedDirectionB_Vlinks[vlinkB_cout].toString());
				}
			}
		}
	}
	
	/**
	 * DHCP add for one direction A vlink. Each repository direction B vlink with legacy channels
	 * adds the direction A entry again, which addEntry drops after the first time. It also adds
	 * one entry per legacy channel and one per wideband channel under the same option keys, with
	 * "_WB" keys for the wideband ones.
	 */
	private void handleAddingVlink(DeviceVLinks[] repositoryDirectionB_Vlinks, HashMap addedDirectionA_HashMapValue, HashMap addedDirectionB_HashMapValue, Integer directionAVlinkID, String optionValueInHexMask1, String optionValueInHexMask2, String giaddValue, String optionValueInHexMask1ForWb, String optionValueInHexMask2ForWb, String optionValueForUSIPDR)
	{
		Integer directionBVlinkID;
		
		Integer downstreamWbChannelID = null;
				
		
		String optionValueForDSIPDR = null;
		String optionValueForWBIPDR = null;
		
		String downstreamLegacyChannelName = null;
		String wbChannelName = null;
		
		int directionBVlinkSize = repositoryDirectionB_Vlinks.length;

		HashMap<String, DeviceChannel> wbChannels=new HashMap<String, DeviceChannel>();
		
		Iterator<String> wbKeysIterator=null;
		
		for (int vlinkB_count = 0; vlinkB_count <  directionBVlinkSize ; vlinkB_count++)
		{
			/*
				runs over ALL direction B vlinks
				vlinks without legacy channels add no mapping
			*/
			
			DeviceChannel[] primaryDeviceChannelList = repositoryDirectionB_Vlinks[vlinkB_count].getLegacyChannels();
			// A direction B vlink without legacy channels adds nothing, not even its wideband
			// channels.
			if (primaryDeviceChannelList.length ==0)
			{
				continue;
			}
			
			// 1. first add and enter the upstream channels "up_interface" to mapping table
			addVlinkToOptionObjectHashMap (addedDirectionA_HashMapValue, directionAVlinkID, optionValueInHexMask1, optionValueInHexMask2, giaddValue);
			
			
			for (int i = 0; i < primaryDeviceChannelList.length; i++)
			{
				directionBVlinkID            = new Integer(primaryDeviceChannelList[i].getChannelIndex());
				
				downstreamLegacyChannelName  = primaryDeviceChannelList[i].getName();
				
				// prepare the down stream IPDR channel set ID
				optionValueForDSIPDR = repositoryDirectionB_Vlinks[vlinkB_count].getParentId() + "_" + primaryDeviceChannelList[i].getChannelSetIndex();
				
				// In this case IPDR entries will be added after updating mapping table
									
				addVlinkToOptionObjectHashMap(addedDirectionB_HashMapValue, directionBVlinkID, optionValueInHexMask1, optionValueInHexMask2, giaddValue);
			}
			
			if (repositoryDirectionB_Vlinks[vlinkB_count].getWideBandChannel() != null)
			{
				// only the non-IPDR wideband mappings are added here
				wbChannels = repositoryDirectionB_Vlinks[vlinkB_count].getWideBandChannel();
				if(wbChannels!=null)
				{	
				wbKeysIterator = wbChannels.keySet().iterator();
				while(wbKeysIterator.hasNext())
				{
					DeviceChannel tmpDeviceChannel=wbChannels.get(wbKeysIterator.next());					
					downstreamWbChannelID        = new Integer(tmpDeviceChannel.getChannelIndex ());
					wbChannelName                = tmpDeviceChannel.getName();
					
					//Wideband IPDR
					optionValueForWBIPDR = repositoryDirectionB_Vlinks[vlinkB_count].getParentId()+"_"+tmpDeviceChannel.getChannelSetIndex();
					
					addVlinkToOptionObjectHashMap (addedDirectionB_HashMapValue, downstreamWbChannelID , optionValueInHexMask1ForWb, optionValueInHexMask2ForWb, giaddValue);						
				}
				}
			}
		}
	}
	
	/**
	 * IPDR add for one vlink. Each non-deleted legacy channel is keyed by its channel set, parsed
	 * as in addMappingToMappingTable, and then each wideband channel goes through
	 * addWBVlinkMappings.
	 */
	private void handleAddingVlink(DeviceVLinks vlink, HashMap ipdr_addedHashMapValue, String giaddValue)
	{
		String optionValueForDSIPDR = null;
		
		Integer directionBVlinkID;
		Integer downstreamWbChannelID = null;
		
		String optionValueForWBIPDR = null;
		
		HashMap<String, DeviceChannel> wbChannels=new HashMap<String, DeviceChannel>();
		
		Iterator<String> wbKeysIterator=null;
		
		DeviceChannel[] primaryDeviceChannelList = vlink.getLegacyChannels();
		// A vlink without legacy channels adds no wideband entries either, since the return comes
		// first.
		if (primaryDeviceChannelList.length ==0)
		{
			logCat.warn("No legacy channels found in the vlink to add in Mapping Interface :"+vlink);
			return;
		}
		String [] arr = null;
		for (int i = 0; i < primaryDeviceChannelList.length; i++)
		{
			// Deleted legacy channels are skipped here; handleRemovingVlink does not skip them.
			if(primaryDeviceChannelList[i].isDeleted())continue;
			directionBVlinkID            = new Integer(primaryDeviceChannelList[i].getChannelIndex());
					
			if(primaryDeviceChannelList[i].getChannelSetIndex().lastIndexOf("&")>0){
				// then it is a DS channel set with fiber keyword
				String [] chSetArray = primaryDeviceChannelList[i].getChannelSetIndex().split("&");
				String [] channelSet = null;
				
				for(int j=0;j<chSetArray.length;j++){
					channelSet = chSetArray[j].split("_");
					
					if(channelSet[1].lastIndexOf(";")>0){
						// has multiple channelsets separated by semicolon
						
						arr = channelSet[1].split(";");
						for(int chSetindex=0;chSetindex<arr.length;chSetindex++){
							optionValueForDSIPDR = channelSet[0]+"_"+arr[chSetindex];
							if (logCat.isDebugEnabled()){
								StringBuilder sb=new StringBuilder("Adding mapping for legacy channel ");
								sb.append(giaddValue);
								sb.append("_");
								sb.append(optionValueForDSIPDR);
								sb.append(" with channelid: ");
								sb.append(directionBVlinkID);
								logCat.debug(sb.toString());
							}
							
							addVlinkToOptionObjectHashMap (ipdr_addedHashMapValue, directionBVlinkID, optionValueForDSIPDR, optionValueForDSIPDR, giaddValue);
							
						}
					}else{
						optionValueForDSIPDR = chSetArray[j];
						if (logCat.isDebugEnabled()){
							StringBuilder sb=new StringBuilder("Adding mapping for legacy channel ");
							sb.append(giaddValue);
							sb.append("_");
							sb.append(optionValueForDSIPDR);
							sb.append(" with channelid: ");
							sb.append(directionBVlinkID);
							logCat.debug(sb.toString());
						}
						addVlinkToOptionObjectHashMap (ipdr_addedHashMapValue, directionBVlinkID, optionValueForDSIPDR, optionValueForDSIPDR, giaddValue);
					}
				}
			}else if(primaryDeviceChannelList[i].getChannelSetIndex().lastIndexOf(";")>0){
				// has multiple channelsets separated by semicolon
				arr = primaryDeviceChannelList[i].getChannelSetIndex().split(";");
				for(int chSetindex=0;chSetindex<arr.length;chSetindex++){
					optionValueForDSIPDR = vlink.getParentId() +"_"+arr[chSetindex];
					if (logCat.isDebugEnabled()){
						StringBuilder sb=new StringBuilder("Adding mapping for legacy channel ");
						sb.append(giaddValue);
						sb.append("_");
						sb.append(optionValueForDSIPDR);
						sb.append(" with channelid: ");
						sb.append(directionBVlinkID);
						logCat.debug(sb.toString());
					}
					
					addVlinkToOptionObjectHashMap (ipdr_addedHashMapValue, directionBVlinkID, optionValueForDSIPDR, optionValueForDSIPDR, giaddValue);
					
				}
			}else{
				if (primaryDeviceChannelList[i].getChannelSetIndex().indexOf('_')>0){
					optionValueForDSIPDR = primaryDeviceChannelList[i].getChannelSetIndex();
				}else{
					optionValueForDSIPDR = vlink.getParentId() +"_"+primaryDeviceChannelList[i].getChannelSetIndex();
				}
				if (logCat.isDebugEnabled()){
					StringBuilder sb=new StringBuilder("Adding mapping for legacy channel ");
					sb.append(giaddValue);
					sb.append("_");
					sb.append(optionValueForDSIPDR);
					sb.append(" with channelid: ");
					sb.append(directionBVlinkID);
					logCat.debug(sb.toString());
				}
				addVlinkToOptionObjectHashMap (ipdr_addedHashMapValue, directionBVlinkID, optionValueForDSIPDR, optionValueForDSIPDR, giaddValue);				
			}
		}	
		if (vlink.getWideBandChannel() != null)
		{
			wbChannels = vlink.getWideBandChannel();
			if(wbChannels!=null)
			{
				
			wbKeysIterator = wbChannels.keySet().iterator();
						while(wbKeysIterator.hasNext())
				{
					DeviceChannel tmpDeviceChannel=wbChannels.get(wbKeysIterator.next());

					downstreamWbChannelID = new Integer(tmpDeviceChannel.getChannelIndex());
					
							addWBVlinkMappings(ipdr_addedHashMapValue, tmpDeviceChannel.getChannelSetIndex(),vlink.getParentId(),downstreamWbChannelID, giaddValue, true );

				}
			}
		}
	}
	
	/**
	 * Builds wideband IPDR keys for both adds and removes. isAdd only changes the log text; the
	 * entries go to the given map either way. The parsing matches the legacy channels, except that
	 * a single set is always prefixed with parentId, even when it already holds '_'.
	 */
	private void addWBVlinkMappings(HashMap addedOrRemovedMap, String wbChannelSet, int parentId, Integer wbChannelId, String giaddValue, boolean isAdd)
	{
		String [] arr = null;
		String optionValueForWBIPDR = null;
		String logOperationString =isAdd?"Adding":"Removing";
		// Each '&' part must contain '_', or channelSet[1] throws ArrayIndexOutOfBoundsException.
		if (wbChannelSet.lastIndexOf("&")>0)
		{
			String [] chSetArray = wbChannelSet.split("&");
			String [] channelSet = null;
			
			for(int j=0;j<chSetArray.length;j++){
				channelSet = chSetArray[j].split("_");
				
				if(channelSet[1].lastIndexOf(";")>0){
					// has multiple channelsets separated by semicolon
					
					arr = channelSet[1].split(";");
					for(int chSetindex=0;chSetindex<arr.length;chSetindex++){
						optionValueForWBIPDR = channelSet[0]+"_"+arr[chSetindex];
						
						if (logCat.isDebugEnabled()){
							StringBuilder sb=new StringBuilder(logOperationString);
							sb.append(" mapping for WB channel ");
							sb.append(giaddValue);
							sb.append("_");
							sb.append(optionValueForWBIPDR);
							sb.append(" with channelid: ");
							sb.append(wbChannelId);
							logCat.debug(sb.toString());
						}
						
						addVlinkToOptionObjectHashMap (addedOrRemovedMap, wbChannelId, optionValueForWBIPDR, optionValueForWBIPDR, giaddValue);
						
					}
				}else{
					optionValueForWBIPDR = chSetArray[j];
					if (logCat.isDebugEnabled()){
						StringBuilder sb=new StringBuilder(logOperationString);
						sb.append(" mapping for WB channel ");
						sb.append(giaddValue);
						sb.append("_");
						sb.append(optionValueForWBIPDR);
						sb.append(" with channelid: ");
						sb.append(wbChannelId);
						logCat.debug(sb.toString());
					}
					addVlinkToOptionObjectHashMap (addedOrRemovedMap, wbChannelId, optionValueForWBIPDR, optionValueForWBIPDR, giaddValue);
				}
			}
		}else if(wbChannelSet.lastIndexOf(";")>0)
		{
			// has multiple channelsets separated by semicolon
			arr = wbChannelSet.split(";");
			for(int chSetindex=0;chSetindex<arr.length;chSetindex++){
				optionValueForWBIPDR = parentId +"_"+arr[chSetindex];
				if (logCat.isDebugEnabled()){
					StringBuilder sb=new StringBuilder(logOperationString);
					sb.append(" mapping for WB channel ");
					sb.append(giaddValue);
					sb.append("_");
					sb.append(optionValueForWBIPDR);
					sb.append(" with channelid: ");
					sb.append(wbChannelId);
					logCat.debug(sb.toString());
				}
				addVlinkToOptionObjectHashMap(addedOrRemovedMap, wbChannelId, optionValueForWBIPDR, optionValueForWBIPDR, giaddValue);	
			}
		}else
		{
			// single channelset
						optionValueForWBIPDR = parentId +"_"+wbChannelSet;
				
				if (logCat.isDebugEnabled()){
					StringBuilder sb=new StringBuilder(logOperationString);
					sb.append(" mapping for WB channel ");
					sb.append(giaddValue);
					sb.append("_");
					sb.append(optionValueForWBIPDR);
					sb.append(" with channelid: ");
					sb.append(wbChannelId);
					logCat.debug(sb.toString());
				}
				addVlinkToOptionObjectHashMap(addedOrRemovedMap, wbChannelId, optionValueForWBIPDR, optionValueForWBIPDR, giaddValue);					
		}
	}

	
	/**
	 * DHCP removal mirrors the add: each repository direction B vlink with legacy channels puts
	 * the direction A entry and one entry per legacy and wideband channel into the removed maps.
	 */
	private void handleRemovingVlink(DeviceVLinks[] repositoryDirectionB_Vlinks, HashMap removedDirectionA_HashMapValue, HashMap removedDirectionB_HashMapValue,  Integer directionAVlinkID, String optionValueInHexMask1, String optionValueInHexMask2, String giaddValue, DeviceVLinks[] changedDirectionB_Vlinks,String optionValueInHexMask1ForWb, String optionValueInHexMask2ForWb,  String optionValueForUSIPDR)
	{

		Integer directionBVlinkID;
		
		Integer downstreamWbChannelID = null;

		String optionValueForDSIPDR = null;
		String downstreamLegacyChannelName = null;
		String optionValueForWBIPDR = null;
		String wbChannelName = null;
		
		int directionBVlinkSize = repositoryDirectionB_Vlinks.length;

		
		HashMap<String, DeviceChannel> wbChannels=new HashMap<String, DeviceChannel>();
		
		Iterator<String> wbKeysIterator=null;
		
		for (int vlinkB_count = 0; vlinkB_count <  directionBVlinkSize ; vlinkB_count++)
		{
			/*
				runs over direction B vlinks (can be UP or DOWN)
				vlinks without legacy channels remove no mapping
			*/
			
			DeviceChannel[] primaryDeviceChannelList = repositoryDirectionB_Vlinks[vlinkB_count].getLegacyChannels();
			if (primaryDeviceChannelList.length ==0)
			{
				continue;
			}
		
			
			// 1. first remove and ENTER the upstream channels "up_interface" to mapping table
			addVlinkToOptionObjectHashMap (removedDirectionA_HashMapValue, directionAVlinkID, optionValueInHexMask1, optionValueInHexMask2, giaddValue);
			
			for (int i = 0; i < primaryDeviceChannelList.length; i++)
			{
				directionBVlinkID            = new Integer(primaryDeviceChannelList[i].getChannelIndex());
				
				downstreamLegacyChannelName  = primaryDeviceChannelList[i].getName();
				
		
				
				addVlinkToOptionObjectHashMap (removedDirectionB_HashMapValue, directionBVlinkID, optionValueInHexMask1, optionValueInHexMask2, giaddValue);
								
			}
			
			// WB Vlinks
			if (repositoryDirectionB_Vlinks[vlinkB_count].getWideBandChannel() != null)
			{ 
				wbChannels = repositoryDirectionB_Vlinks[vlinkB_count].getWideBandChannel();
				if(wbChannels!=null)
				{
				
				wbKeysIterator = wbChannels.keySet().iterator();
										while(wbKeysIterator.hasNext())
				{
					DeviceChannel tmpDeviceChannel=wbChannels.get(wbKeysIterator.next());
					downstreamWbChannelID=new Integer(tmpDeviceChannel.getChannelIndex());
					wbChannelName = tmpDeviceChannel.getName();
								
					optionValueForWBIPDR = repositoryDirectionB_Vlinks[vlinkB_count].getParentId() +"_"+tmpDeviceChannel.getChannelSetIndex();
					
					addVlinkToOptionObjectHashMap (removedDirectionB_HashMapValue, downstreamWbChannelID, optionValueInHexMask1ForWb, optionValueInHexMask2ForWb, giaddValue);
				}
			}	
		}		
	}	
		// changedDirectionB_Vlinks is vlinks that recieved trap about deletion, so they can be in the repository
		for (int vlinkB_count = 0; vlinkB_count < changedDirectionB_Vlinks.length; vlinkB_count++)
		{
			if(changedDirectionB_Vlinks[vlinkB_count].isDeleted())
			{
				directionBVlinkID = new Integer(changedDirectionB_Vlinks[vlinkB_count].getVlinkIndex());
				
				// 1. first remove and ENTER the upstream channels "up_interface" to mapping table
				addVlinkToOptionObjectHashMap (removedDirectionA_HashMapValue, directionAVlinkID, optionValueInHexMask1, optionValueInHexMask2, giaddValue);
				
				DeviceChannel[] primaryDeviceChannelList = changedDirectionB_Vlinks[vlinkB_count].getLegacyChannels();
				for (int i = 0; i < changedDirectionB_Vlinks[vlinkB_count].getLegacyChannels().length ; i++){
					directionBVlinkID            = new Integer(primaryDeviceChannelList[i].getChannelIndex());
					downstreamLegacyChannelName  = primaryDeviceChannelList[i].getName();			
					addVlinkToOptionObjectHashMap (removedDirectionB_HashMapValue, directionBVlinkID, optionValueInHexMask1, optionValueInHexMask2, giaddValue);
				}
			}
		}
	}
	
	


	/**
	 * IPDR removal for one vlink. With isMacLayerModified the keys use prevParentId; otherwise
	 * they use the vlink's own parent id and prevParentId is ignored, as callers pass -1. A
	 * channel whose set was modified is removed under its previous set name, the key its entry was
	 * added with.
	 */
	private void handleRemovingVlink(DeviceVLinks vlink, HashMap ipdr_removedHashMapValue, String giaddValue, Integer prevParentId, boolean isMacLayerModified)
	{
		String optionValueForDSIPDR = null;
		Integer directionBVlinkID;
		Integer downstreamWbChannelID = null;
		
		Integer parentId = isMacLayerModified?prevParentId:new Integer(vlink.getParentId());
		String optionValueForWBIPDR = null;
		
	
		HashMap<String, DeviceChannel> wbChannels=new HashMap<String, DeviceChannel>();
		
		Iterator<String> wbKeysIterator=null;
		
		if (logCat.isDebugEnabled())
		{
			logCat.debug("Handling removing vlink for "+vlink);
		}
		
	
		DeviceChannel[] primaryDeviceChannelList = vlink.getLegacyChannels();
		
		if (primaryDeviceChannelList.length ==0)
		{
			logCat.warn("No legacy channels found in the vlink to remove from Mapping Interface :"+vlink);
			return;
		}
		
		/* get the legacy channels */
		String [] arr = null;
		String channelSet = null;
		for (int i = 0; i < primaryDeviceChannelList.length; i++)
		{
			directionBVlinkID            = new Integer(primaryDeviceChannelList[i].getChannelIndex());
				
			/*
			 * If the vlink's channelset name changed on Trap time, the previous channelset
			 * is the value of the existing mapping entry to remove
			 */
			if(primaryDeviceChannelList[i].isChannelsetModified()){
					channelSet = primaryDeviceChannelList[i].getPrevChannelSet();
					if (logCat.isDebugEnabled()){
						StringBuilder sb=new StringBuilder("Channelset for ");
						sb.append(primaryDeviceChannelList[i].getName());
						sb.append(" has been modified from");
						sb.append(vlink.getParentId());
						sb.append("_");
						sb.append(primaryDeviceChannelList[i].getPrevChannelSet());
						sb.append(" to ");
						sb.append(vlink.getParentId());
						sb.append("_");
						sb.append(primaryDeviceChannelList[i].getChannelSetIndex());
						logCat.debug(sb.toString());
					}
			}else{
					channelSet = primaryDeviceChannelList[i].getChannelSetIndex();
			}
			// The parsing matches the add side and is applied to the set chosen above, so each
			// legacy removal key equals the key its entry was added with.
			if(channelSet.lastIndexOf("&")>0){
				// then it is a DS channel set with fiber keyword
				String [] chSetArray = channelSet.split("&");
				String [] channelSetArr = null;
				
				for(int j=0;j<chSetArray.length;j++){
						channelSetArr = chSetArray[j].split("_");
					
						if(channelSetArr[1].lastIndexOf(";")>0){
							// has multiple channelsets separated by semicolon
							
							arr = channelSetArr[1].split(";");
							for(int chSetindex=0;chSetindex<arr.length;chSetindex++){
								optionValueForDSIPDR = channelSetArr[0]+"_"+arr[chSetindex];
								if (logCat.isDebugEnabled()){
									StringBuilder sb=new StringBuilder("Removing mapping for legacy channel ");
									sb.append(giaddValue);
									sb.append("_");
									sb.append(optionValueForDSIPDR);
									sb.append(" with channelid: ");
									sb.append(directionBVlinkID);
									logCat.debug(sb.toString());
								}								
								addVlinkToOptionObjectHashMap (ipdr_removedHashMapValue, directionBVlinkID, optionValueForDSIPDR, optionValueForDSIPDR, giaddValue);
								
							}
						}else{
								optionValueForDSIPDR = chSetArray[j];
								if (logCat.isDebugEnabled()){
									StringBuilder sb=new StringBuilder("Adding mapping for legacy channel ");
									sb.append(giaddValue);
									sb.append("_");
									sb.append(optionValueForDSIPDR);
									sb.append(" with channelid: ");
									sb.append(directionBVlinkID);
									logCat.debug(sb.toString());
								}
								addVlinkToOptionObjectHashMap (ipdr_removedHashMapValue, directionBVlinkID, optionValueForDSIPDR, optionValueForDSIPDR, giaddValue);
						}
				}
			}else if(channelSet.lastIndexOf(";")>0){
				// has multiple channelsets separated by semicolon
				arr = channelSet.split(";");
				for(int chSetindex=0;chSetindex<arr.length;chSetindex++){
					optionValueForDSIPDR = parentId +"_"+arr[chSetindex];
					if (logCat.isDebugEnabled()){
						StringBuilder sb=new StringBuilder("Removing mapping for legacy channel ");
						sb.append(giaddValue);
						sb.append("_");
						sb.append(optionValueForDSIPDR);
						sb.append(" with channelid: ");
						sb.append(directionBVlinkID);
						logCat.debug(sb.toString());
					}
					addVlinkToOptionObjectHashMap (ipdr_removedHashMapValue, directionBVlinkID, optionValueForDSIPDR, optionValueForDSIPDR, giaddValue);
				}
			}else if (channelSet.indexOf('_')>0){
				optionValueForDSIPDR = channelSet;
			}else{
				optionValueForDSIPDR = parentId+"_"+channelSet;
			}
			if (logCat.isDebugEnabled()){
				StringBuilder sb=new StringBuilder("Removing mapping for legacy channel ");
				sb.append(giaddValue);
				sb.append("_");
				sb.append(optionValueForDSIPDR);
				sb.append(" with channelid: ");
				sb.append(directionBVlinkID);
				logCat.debug(sb.toString());
			}
			addVlinkToOptionObjectHashMap (ipdr_removedHashMapValue, directionBVlinkID, optionValueForDSIPDR, optionValueForDSIPDR, giaddValue);
		}
		
		if (vlink.getWideBandChannel() != null)
		{
			
			wbChannels = vlink.getWideBandChannel();
			if(wbChannels!=null)
			{
			
			wbKeysIterator = wbChannels.keySet().iterator();
									while(wbKeysIterator.hasNext())
			{
				DeviceChannel tmpDeviceChannel=wbChannels.get(wbKeysIterator.next());
				downstreamWbChannelID=new Integer(tmpDeviceChannel.getChannelIndex());
				
				/*
				 * If the vlink's channelset name changed on Trap time, the previous channelset
				 * is the value of the existing mapping entry to remove
				 */
				if(tmpDeviceChannel.isChannelsetModified()){
					// Wideband removals follow the same rules: the previous set when it was
					// modified, and the parentId chosen above.
					addWBVlinkMappings(ipdr_removedHashMapValue,tmpDeviceChannel.getPrevChannelSet(),parentId,downstreamWbChannelID, giaddValue, false );
				}else{
					addWBVlinkMappings(ipdr_removedHashMapValue,tmpDeviceChannel.getChannelSetIndex(),parentId,downstreamWbChannelID, giaddValue, false );
				}
			}
			}
		}	
	}
	
	/**
	 * Entries are grouped by the mask1 option string. The first call for a key creates the
	 * OptionObject with that channel id; later calls with the same key append to it, and the first
	 * channel id stays. Mask1 and mask2 go in as two entries with the same giaddr. IPDR callers
	 * pass the same string twice, so addEntry drops the second. A negative channel id adds
	 * nothing.
	 */
	private void addVlinkToOptionObjectHashMap(HashMap optionHashMap, Integer channelID, String optionValueInHexMask1, String optionValueInHexMask2, String giaddValue)
	{
		/*
		1) IF NO OPTION OBJECT EXIST 	-> CREATE NEW OPTION -> ADD HASHMAP CELL
		2) OTHERWISE 					-> ADD COUPLE TO THE EXISTING OBJECT
		*/
		
		int vlinkIdIntVal = channelID.intValue();
		
		// negative channel ids are not mapped
		if( vlinkIdIntVal < 0)
				return;
			
		OptionObject optionObj = null;
		if (optionHashMap.containsKey (optionValueInHexMask1))
		{
			optionObj = (OptionObject)optionHashMap.get(optionValueInHexMask1);
		} else
		{			
			optionObj = new OptionObject (this.logCat, vlinkIdIntVal);
			optionHashMap.put(optionValueInHexMask1, optionObj);
		}		
		optionObj.addEntry (giaddValue, optionValueInHexMask1);
		optionObj.addEntry (giaddValue, optionValueInHexMask2);				
	}
	
	/**
	 * Pads Integer.toHexString to 8 lowercase hex digits, so 0x30005 gives "00030005". Negative
	 * values, such as those with bit 31 set, already have 8 digits and get no padding.
	 */
	private String translateOptionValueToString(int value)
	{
		 // left-pad the hex value with zeros up to 8 characters
		 StringBuffer strBuf = new StringBuffer ();
		 String option = Integer.toHexString(value);
		 for (int i = option.length(); i < OPTIONLENGTH_CONST; i++)
		 {
			 strBuf.append ("0");
		 }
		 strBuf.append (option);
		 return strBuf.toString ();
	}
	

    @Override
    public String toString()
    {
        return super.toString ();
    }

	/**
	 * One mapping table row: a vlink id plus parallel lists of giaddr and option strings.
	 */
	private static class OptionObject
	{
		
		public OptionObject (Logger category, int id)
		{
			logcat = category;
			vlinkId = id;
		}
		@Override
		public String toString ()
		{
			StringBuffer strBuff = new StringBuffer ();
			int giaddrSize = giaddr.size();
			String lineSeparator = VLinkMngrMBean.LINE_SEPARATOR;
			strBuff.append ("Vlink: " + vlinkId + lineSeparator);
			for (int i = 0; i < giaddrSize; i++)
			{
				strBuff.append (giaddr.get (i) + "," + option.get (i) + lineSeparator);
			}			
			return strBuff.toString ();
		}
		/*
		add the giaddr/option couple unless it already exists
		*/		
		public void addEntry(String giaddrVal, String optionVal)
		{
			// The key is the giaddr and the option joined with nothing between them. The two lists
			// only ever grow together, so index i of one stays paired with index i of the other.
			String keyValue = giaddrVal + optionVal;				
			if (optionDuplicationChecker.contains (keyValue))
			{
				// already added to the mapping table : the same vlink was already 
				// handled by a previous giaddr
				logcat.debug (giaddrVal+','+optionVal+", couple already exist");
				return;
			}				
			giaddr.add(giaddrVal);
			option.add(optionVal);
			optionDuplicationChecker.add (keyValue);
		}
		
		public Object[] getGiaddrArray()
		{
			return giaddr.toArray();
		}
		
		public Object[] getOptionArray()
		{
			return option.toArray();
		}
		
		public final int getVlinkId()
		{
			return vlinkId;
		}
		
		/**
		 * Empties only the duplicate set; the giaddr and option lists keep their contents.
		 */
		public void clear()
		{
			optionDuplicationChecker.clear ();
		}
		
		private ArrayList giaddr =  new ArrayList ();
		private ArrayList option =  new ArrayList ();
		private int vlinkId = -1;
		private HashSet optionDuplicationChecker = new HashSet ();
		//private logging
		private Logger logcat =null;	
	}
	// parameters for adding mapping
	private static final String ADD_MAPPING_METHOD = "addMappingTableData";
	private static final String REMOVE_MAPPING_METHOD = "removeMappingTableData";
	private static final String ADD_IPDR_MAPPING_METHOD ="addIPDRMappingTableData";
	private static final String REMOVE_IPDR_MAPPING_METHOD ="removeIPDRMappingTableData";
	
	/**
	 * Type names of the four values that sendDataToLeg passes: the policy, the giaddr arrays, the
	 * option arrays and the vlink ids.
	 */
	private static final String[] MAPPING_SIGNATURE = {
		String.class.getName(), Object[].class.getName(), Object[].class.getName(), int[].class.getName()
	};
	
	// true if the DHCP leg registered on start
	private boolean is_rdr_dhcp_leg_started = false; 
	// true if the ipdr leg registered on start
	private boolean is_ipdr_leg_started = false;
	
	private boolean isDebugEnabled = logCat.isDebugEnabled();      	
	
	/**
	 * Bit 31 of the 32-bit value, set in the mask2 form of each option value.
	 */
	private static final  int DEVICE_TYPE_MASK = 0x80000000;
	/**
	 * The low 16 bits: the SNMP ifIndex of the mac layer.
	 */
	private static final int SNMP_INTERFACE_MASK  = 0xffff;
	/**
	 * Bits 16-23: the upstream index plus one, shifted by UPSTREAM_CHANNEL_ID_OFFSET.
	 */
	private static final int UP_CHANNEL_ID_MASK   = 0xff0000;
	/**
	 * Eight hex digits cover a 32-bit int.
	 */
	private static final short OPTIONLENGTH_CONST = 8;
	private static final short UPSTREAM_CHANNEL_ID_OFFSET = 16;
	/**
	 * Appended to wideband option keys so they never share an OptionObject with the legacy key of
	 * the same upstream.
	 */
	private static final String WB_STR_SUFFIX = "_WB";
	
	
}
