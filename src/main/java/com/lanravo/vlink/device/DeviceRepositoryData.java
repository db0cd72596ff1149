/*
 * Reconciles one device's freshly polled interfaces with the vlinks already stored for it, and
 * wraps the other per-device calls to the shared data repository. The device name is fixed at
 * construction and keys every repository call. UpdateDeviceInRepositoryAndReturnUpdated loads the
 * stored vlinks and diffs the giaddr aliases. It then associates channels per MAC layer and runs
 * compareAndMarkUpdatesVLinksData over the upstream and then the downstream interfaces of each MAC
 * layer. Every vlink those passes touch gets its dirty bit, so findRemovedVlinks can report the
 * untouched ones as deleted before a single repository update applies the change set. The nested
 * SceRepositoryData forwards SCE-wide queries to the same repository.
 */
package com.lanravo.vlink.device;

import com.lorsaza.management.smm.database.DBFactory;
import com.lorsaza.management.smm.database.DataRepository;
import com.lanravo.vlink.DeviceChannel;
import com.lanravo.vlink.VLinkConfiguration;
import com.lanravo.vlink.VLinkData;
import com.lanravo.vlink.VLinkMngrMBean;
import com.lanravo.vlink.sce.SceContainer;
import com.lanravo.vlink.sce.SceObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * This entity class contains the DataBase interface (and result) for request of
 * data to/from the DB Repository for a single device.
 *
 */
public class DeviceRepositoryData {
	/**
	 * Logger supplied by the creator; used for error, warning, info and debug output of every
	 * instance method.
	 */
	private Logger logcat = null;
	/**
	 * Device name this instance speaks for; every per-device repository call passes it as the key,
	 * and it also starts every vlink name built in UpdateDeviceInRepositoryAndReturnUpdated.
	 */
	String deviceName = null;
        String sysNameDeviceName = null;
	/**
	 * Repository handle fetched once in the constructor; all instance methods use it, while the
	 * static methods and SceRepositoryData ask DBFactory again on each call.
	 */
	DataRepository db = null;
        /**
         * Divisor that turns a percentage bandwidth factor into a speed, e.g. an interface speed
         * of 1000000 with factor 80 gives 1000000 * 80 / 100 = 800000.
         */
        private static final int INT_VAL_100 = 100;
	/**
	 * Placed between the device name and the interface description in every vlink name, e.g.
	 * device "dev1" gives the prefix "dev1_".
	 */
	private static final char VLINK_NAME_SEPARATOR = '_';

	/**
	 * Constructor for DeviceRepositoryData
	 * 
	 * @param category
	 *            - Logger to write logs
	 * @param name
	 *            - device name
	 */
	protected DeviceRepositoryData(Logger category, String name) {
		this.logcat = category;
		this.deviceName = name;
		// Taken here rather than per call, so the instance keeps the repository it was built with
		// for its whole life.
		this.db = DBFactory.getDataRepository();
	}

	/**
	 * Get a list of all devices Retrieves a map of all the devices from the
	 * database repository
	 * 
	 * @return a map of all devices
	 */
	public static HashMap getAllDevices() {
		// Values of the returned map are VLinkData.DeviceIndices entries, as the cast in
		// getDeviceDataList expects; each call asks DBFactory for the repository again.
		return DBFactory.getDataRepository().getAllDevices();
	}

	/**
	 * Get all the devices from the database
	 * 
	 * @return an array of DeviceData objects
	 */
	public static DeviceData[] getDeviceDataList() {
		HashMap deviceMap = getAllDevices();
		ArrayList devices = new ArrayList();
		Iterator iter = deviceMap.values().iterator();
		VLinkData.DeviceIndices tmpIndices = null;
		DeviceData tmpDeviceData = null;
		while (iter.hasNext()) {
			tmpIndices = (VLinkData.DeviceIndices) iter.next();
			// Only name, system name, type, SCE name and device IP are copied from the stored
			// indices; the false flag and the null second SCE argument are passed as fixed values,
			// not read from the database.
			tmpDeviceData = new DeviceData(tmpIndices.getName(), tmpIndices
				.getSysName(), tmpIndices.getType(), false);
			tmpDeviceData.setSce(tmpIndices.getSceName(), null);
			tmpDeviceData.setDeviceIp(tmpIndices.getDeviceIP());
			devices.add(tmpDeviceData);
		}

		// The array follows the iteration order of the repository's HashMap, which is unspecified,
		// so callers must not rely on any order of devices.
		return (DeviceData[]) devices
			.toArray(new DeviceData[devices.size()]);
	}

	/**
	 * When a device get into the system the protocol might want to verify if
	 * the giaddr can be taken from other device. This method
	 * handle the change of giaddr of device
	 * 
	 * @param giaddr - 
	 * 				a value of giaddr for current device
	 * @param name - 
	 * 				current device name
	 * @param device - 
	 * 				current device data
	 * @param otherDeviceName - 
	 * 				the device name of other device which currently have the giaddr
	 * @param changedVlinks - 
	 * 				[Output parameter] returns the vlinks changes for other device
	 * @return - 
	 * 				true in case of success, false otherwise
	 */
	public boolean takeGiaddrValueFromDevice(String giaddr,
		String name, DeviceData device, String otherDeviceName,
		VLinkData changedVlinks) {
                // Stays null when no device data is given, and the null is then passed on to the
                // repository as the indices of the device taking the giaddr.
                VLinkData.DeviceIndices indiced = null;
                if (device != null) {
                    DeviceConfig config = device.getDeviceConfig();
                    // The given giaddr replaces whatever giaddr the device data holds; the rest
                    // (SCE, names, bandwidth factors, type, IP, log flag) comes from the device
                    // and its config.
                    indiced = new VLinkData.DeviceIndices(device
                            .getSceName(), device.getName(), device
                            .getSysName(), giaddr, config
                            .getUpstreamFactor(), config
                            .getDownstreamFactor(), device.getDeviceType(),
                            device.getDeviceIp(), config.isLogAll());
                }
		// Argument order for the repository: the giaddr, the device that currently holds it, then
		// the device taking it; changedVlinks is filled by the repository call.
		return db.moveGiaddrValueFromDevice(giaddr,otherDeviceName, name, indiced,changedVlinks);
	}

	/**
	 * Create Static device in case dynamic device get to the system (with the
	 * same giaddr value)
	 * 
	 * @param staticDevice - 
	 * 				static device data
	 * @param giaddrValue - 
	 * 				new giaddr value
	 * @param dynamicDeviceName - 
	 * 				dynamic device name
	 * @param changedVlinks - 
	 * 				[Output parameter]added vlinks
	 * @return - 
	 * 				true in case of success, otherwise false
	 */
	public boolean createStaticInsteadOfDynamicDevice(
		DeviceData staticDevice, String giaddrValue,
		String dynamicDeviceName, VLinkData changedVlinks) {
		// The indices pair the static device's own SCE, names, factors, type and IP with the new
		// giaddr value passed in, not the giaddr stored on the device.
		DeviceConfig config = staticDevice
			.getDeviceConfig();
		VLinkData.DeviceIndices deviceIndeces = new VLinkData.DeviceIndices(
			staticDevice.getSceName(), staticDevice.getName(),
			staticDevice.getSysName(), giaddrValue, config
				.getUpstreamFactor(), config.getDownstreamFactor(),staticDevice.getDeviceType(),
                                staticDevice.getDeviceIp(), config.isLogAll());
		// The repository both inserts the static device and removes the dynamic one in this one
		// call; a false result is only logged here and passed back to the caller.
		if (db.createStaticInsteadOfDynamicDevice(deviceIndeces,
			dynamicDeviceName, changedVlinks) == true) {
			return true;
		} else {
			logcat.error("createStaticInsteadOfDynamicDevice: "
				+ "Failed to insert device to repository: "
				+ staticDevice.getName()
				+ ", and to remove dynamic device "
				+ dynamicDeviceName);
			return false;
		}
	}

	/**
	 * Update/insert Device info to the DB Repository
	 * 
	 * @param deviceData - 
	 * 				device data from manual device poll,
	 * @param sceName - 
	 * 				the systems name of sce to which this new device is related,
	 * @param deviceObserver - 
	 * 				the object who observes for changes during discovery proccess,
	 * @param obsGiaddrValue - 
	 * 				Giaddr value for this device
	 * @param newRepositoryData_out - 
	 * 				[Output parameter]when function succeeds it will be filled
	 * 				with all vlinks related to this device
	 * @param deviceType
	 * @throws ReducedNumberOfVlinksInSceException
	 * @return - 
	 * 				vlinks changes occurred, otherwise null is returned
	 * 
	 */
	public VLinkData UpdateDeviceInRepositoryAndReturnUpdated(
		DeviceData deviceData, String sceName,
		DeviceQueryObserver deviceObserver, String obsGiaddrValue,
		VLinkData newRepositoryData_out, short deviceType) throws ReducedNumberOfVlinksInSceException {
		// The SCE is found by name in the shared container; its valid vlink index bounds are read
		// once here and passed unchanged to the final updateDeviceAndVlinks call.
		SceObject sceObject = SceContainer.getInstance().getSceObject(
			sceName);
		int maxValidVlinkIndex = sceObject.getMaxValidVlinkIndexInSce();
		int minValidVlinkIndex = sceObject.getMinValidVlinkIndexInSce();
		DeviceConfig deviceConfig = deviceData.getDeviceConfig();
		// The IP reported by the observer for this poll takes precedence; the configured device IP
		// is used only when the observer has none.
		String deviceUsedIp = deviceObserver.getDeviceUsedIp();

		if (deviceUsedIp == null ){
		    deviceUsedIp = deviceData.getDeviceIp();
		}

		// The indices use this instance's device name and the host name reported by the observer,
		// not the names held in deviceData; giaddr is the observed value, possibly several values
		// joined by ';'.
		VLinkData.DeviceIndices deviceIndeces = new VLinkData.DeviceIndices(
			sceName, deviceName, deviceObserver.getDeviceHostName(),
			obsGiaddrValue,deviceConfig.getUpstreamFactor(), 
                                                deviceConfig.getDownstreamFactor(),
                                                deviceType, deviceUsedIp, deviceConfig.isLogAll());
		// Snapshot of what the repository currently holds for this device; the compare passes look
		// vlinks up in it by name and set dirty bits on the ones they find.
		VLinkData vlinksInDB = new VLinkData();
		db.getAllVlinksRelateToDevice(deviceName, vlinksInDB);

		// Compare and mark devices giaddrs which have been added or removed
		VLinkData.Giadder[] deviceAlises = vlinksInDB.getAllGiaddr();
		VLinkData vlinkChangedData = new VLinkData();
		compareAndMarkDeviceGiaddr(deviceAlises, obsGiaddrValue,
			vlinkChangedData);

		// The array keeps the map's value order for the compare loop below, while the TreeSet
		// sorts the same MAC layer objects for channel association; both hold the same objects, so
		// changes made through the set are seen by the loop.
		Object[] macLayerArray = deviceObserver.getMacLayerCollection()
			.values().toArray();
		Set<DeviceMacLayerData> macLayerSet = new TreeSet<DeviceMacLayerData>();
		macLayerSet.addAll(deviceObserver.getMacLayerCollection().values());
		// For one configured device type string, overlapping wideband interfaces are first
		// resolved across MAC domains (that method also calls associateChannels on every layer);
		// every other type only associates channels per MAC layer.
		if("cisco".equals(deviceData.getDeviceConfig().getDeviceType())){
		    associateOverlappedChannelsAccrossMacdomains(macLayerSet,deviceObserver);
		}
		else{
		DeviceMacLayerData deviceMacLayerData;
		Iterator iterator = macLayerSet.iterator();
		while (iterator.hasNext()) {
			deviceMacLayerData = (DeviceMacLayerData) iterator.next();
			deviceMacLayerData.associateChannels();
		}
		}
		int numberOfCard = macLayerArray.length;
		DeviceMacLayerData macLayerData = null;
		// Shared prefix of every vlink and channel name built below, e.g. "dev1_".
		String deviceNamePrefix = new StringBuilder().append(deviceName)
			.append(VLINK_NAME_SEPARATOR).toString();
		short upstreamFactor = deviceConfig.getUpstreamFactor();
		short downstreamFactor = deviceConfig.getDownstreamFactor();
		// Direction codes used throughout: 0 is upstream and 1 is downstream, matching
		// translateDirectionStrToShort and the counts in getFormatedInfo.
		short lclDirectionUp = 0;
		short lclDirectionDown = 1;
		// For each MAC layer the upstream pass runs before the downstream pass; both write into
		// the same change set and set dirty bits on the same stored vlinks.
		for (int i = 0; i < numberOfCard; i++) {
			macLayerData = (DeviceMacLayerData) macLayerArray[i];
			compareAndMarkUpdatesVLinksData(upstreamFactor,
				macLayerData.getUpstreamIterator(), vlinksInDB,
				sceObject, lclDirectionUp, deviceNamePrefix,
				macLayerData, deviceObserver, vlinkChangedData, deviceData.isLogAll(),deviceData);
			compareAndMarkUpdatesVLinksData(downstreamFactor,
				macLayerData.getDownstreamIterator(), vlinksInDB,
				sceObject, lclDirectionDown, deviceNamePrefix,
				macLayerData, deviceObserver, vlinkChangedData,deviceData.isLogAll(),deviceData);
		}

		// Must run after every compare pass, because a stored vlink counts as removed only if no
		// pass, for any MAC layer or direction, set its dirty bit.
		findRemovedVlinks(vlinksInDB, vlinkChangedData);
		// Result -1 is treated as failure; 1 additionally sets the flag for importing subscribers
		// into the database; any other value is success without that flag.
		int operationResult = db.updateDeviceAndVlinks(deviceIndeces,
			vlinkChangedData, minValidVlinkIndex, maxValidVlinkIndex);
		if (operationResult == -1) {
			logcat
				.error("DeviceRepositoryData: Failed to insert device to repository: "
					+ sceName);
			// On failure the collected changes are dropped and null is returned; the output
			// parameter and the device IP are left unchanged.
			vlinkChangedData.clear();
			vlinkChangedData = null;
		}
		else {
			// The IP chosen at the start is stored on the device only after a successful update,
			// and the output parameter is refilled from the repository so it holds the state after
			// the update.
			deviceData.setDeviceIp(deviceUsedIp);
			db.getAllVlinksRelateToDevice(deviceName,
				newRepositoryData_out);
		}
		if (operationResult == 1) {
			// Any result other than 1, including failure, clears the import flag.
			deviceData.setImportSubsIntoDB(true);
		} else {
			deviceData.setImportSubsIntoDB(false);
		}
		return vlinkChangedData;
	}
        /**
         * Makes each wideband name and its channels belong to one MAC layer. Layers are visited in
         * the TreeSet's sorted order; when another layer has a wideband of the same name, that
         * layer loses it and the visited layer records the other layer's ifIndex as overlapping. A
         * layer visited later no longer holds the name, so the first layer in sorted order keeps a
         * shared wideband. Then every downstream channel of each other layer whose numeric key is
         * among the visited layer's wideband channels is removed from it, and the matching
         * ChannelData gets that other layer's ifIndex as overlap parent.
         */
        private void associateOverlappedChannelsAccrossMacdomains(Collection<DeviceMacLayerData> macLayers,DeviceQueryObserver deviceQueryObserver){
            Set<DeviceMacLayerData> maclayerSet = new TreeSet<DeviceMacLayerData>();
            maclayerSet.addAll(macLayers);
            Map<Integer,String> ifIndexToChannelId = deviceQueryObserver.getIfIndexToChannelId();
            DeviceMacLayerData deviceMacLayerData;
            Iterator iterator = maclayerSet.iterator();
            while (iterator.hasNext()) {
                    deviceMacLayerData = (DeviceMacLayerData) iterator.next();
                    // Channels are associated for every layer before any comparison, so the
                    // wideband name maps and channel sets read below are already filled.
                    deviceMacLayerData.associateChannels();

            }
            DeviceMacLayerData[] maclayerArray = new DeviceMacLayerData[maclayerSet.size()];
            maclayerArray = maclayerSet.toArray(maclayerArray);
            Map<String,WbInterface> macLayerDownwbNameMap = null;
            Set<String> macLayerWbInterfaces = null;
            Map<String,WbInterface> downwbNameMap = null;
            Set<String> wbInterfaceNames = null;
            Map downStreamCollection = null;
            Iterator keyiter = null;
            Iterator wbNameIterator = null;
            Set<Integer> allChannelsInWb = null;
            String key;
            String  wbName = null;
            Set<Integer> channelsPartOfBG = new HashSet<Integer>();
            StringBuilder sb = null;
            List <String> channelToRemove = null;
            iterator = maclayerSet.iterator();
            while (iterator.hasNext()) {
                deviceMacLayerData = (DeviceMacLayerData) iterator.next();
                macLayerDownwbNameMap = deviceMacLayerData.getDownwbNameMap();
                allChannelsInWb = deviceMacLayerData.getAllChannelsInWb();
                // Layers without wideband names have nothing to claim and are skipped entirely,
                // including the channel sweep.
                if(macLayerDownwbNameMap==null || macLayerDownwbNameMap.size()<=0){
                    continue;
                }
                macLayerWbInterfaces = macLayerDownwbNameMap.keySet();
                for(int i=0;i<maclayerArray.length;i++){
                    // A layer is recognised as itself by ifIndex, so two layer objects with the
                    // same ifIndex never touch each other.
                    if(deviceMacLayerData.getIfIndex()==maclayerArray[i].getIfIndex()){
                        continue;
                    }
                    downwbNameMap = maclayerArray[i].getDownwbNameMap();
                    if((downwbNameMap!=null)&&(downwbNameMap.size()>0)){
                        wbInterfaceNames = downwbNameMap.keySet();
                        wbNameIterator = wbInterfaceNames.iterator();
                        while(wbNameIterator.hasNext()){
                            wbName = (String)wbNameIterator.next();
                            if(macLayerWbInterfaces.contains(wbName)){
                                sb = new StringBuilder(" A WB ");
                                sb.append(wbName).append(" in MAC layer ").append(maclayerArray[i].getDescription()).append(" (").append(maclayerArray[i].getIfIndex()).append(") is overlapped in another MAC domain ");
                                sb.append(deviceMacLayerData.getDescription()).append(" (").append(deviceMacLayerData.getIfIndex()).append("), Moving to MAC domain : ").append(deviceMacLayerData.getDescription());
                                logcat.info(sb.toString());
                                // The wideband leaves the other layer's map, so later iterations
                                // and later callers see it only in the layer visited first.
                                maclayerArray[i].removeWbInterface(wbName);
                                channelsPartOfBG.addAll(deviceMacLayerData.getDownchannelsinWB().get(wbName));
                                // The visited layer's own wideband entry records the ifIndex of
                                // the layer it was taken from.
                                deviceMacLayerData.getDownwbNameMap().get(wbName).addOverlappingMaclayer(maclayerArray[i].getIfIndex());
                            }
                        }
                    }
                    // This sweep runs for every other layer, whether or not a wideband name
                    // matched above.
                    downStreamCollection = maclayerArray[i].getDownStreamCollection();
                    // Keys to drop are collected first and removed after the key iteration
                    // finishes, because removing from the map while iterating its key set would
                    // break the iterator.
                    channelToRemove = new ArrayList<String>();
                    if(downStreamCollection!=null){
                         Set keyset = downStreamCollection.keySet();
                         keyiter = keyset.iterator();
                         while(keyiter.hasNext()){
                            key = (String)keyiter.next();
                            try{
                                // Keys are parsed as integers to match the wideband channel
                                // numbers; a non-numeric key is logged and left in place.
                                if(allChannelsInWb.contains(Integer.parseInt(key))){
                                    sb = new StringBuilder(" A channel is been overlapped in another MAC domain BG ");
                                    sb.append(deviceMacLayerData.getDescription()).append(", Removing from mac domain ").append(maclayerArray[i].getDescription()).append(", Channel");
                                    sb.append(downStreamCollection.get(key));
                                    logcat.info(sb.toString());
                                    channelToRemove.add(key);
                                }
                            }catch(NumberFormatException e){
                                logcat.error("Unable to convert "+key+" to Integer.");
                            }

                         }
                         DeviceIfData deviceIfData;
                         ChannelData channelData;
                         if(channelToRemove.size()>0){
                            for(int channelIndex =0;channelIndex<channelToRemove.size();channelIndex++){
                                // Only keys that parsed are in the list, so Integer.valueOf
                                // succeeds here; the ifIndex maps to a channel id, and a channel
                                // found in the observer's list is tagged with the ifIndex of the
                                // layer it was removed from.
                                deviceIfData = (DeviceIfData)downStreamCollection.remove(channelToRemove.get(channelIndex));
                                String channelId = ifIndexToChannelId.get(Integer.valueOf(channelToRemove.get(channelIndex)));
                                channelData = (ChannelData) deviceQueryObserver.getChannelList().get(channelId);
                                if(channelData!=null){
                                    channelData.setOverlapParent(Integer.toString(maclayerArray[i].getIfIndex()));
                                }
                            }
                        }
                    }

                }//End of for
            }

        }
	/**
	 * If the last '/' comes after the last "upstream" (case ignored), the text before that slash
	 * with all digits removed gets "-" and the parent id appended, e.g. "Upstream 1/2" with 7
	 * gives "Upstream -7". Otherwise the text before the last '-' gets "-upstream", e.g.
	 * "Cable3/0-upstream0" gives "Cable3/0-upstream". In that branch a description without '-'
	 * makes substring(0, -1) throw StringIndexOutOfBoundsException.
	 */
	private String getUpIfDescription(String desc, int parentId) {
		if (desc.lastIndexOf('/') > desc.toLowerCase().lastIndexOf("upstream"))
			return desc.substring(0, desc.lastIndexOf('/')).replaceAll("[0-9]","")
				+ "-" + parentId;
		else
			return desc.substring(0, desc.lastIndexOf('-')) + "-upstream";
	}

        /**
         * Same rule as the int variant, with a text parent id; callers pass the MAC domain
         * description with its spaces removed.
         */
        private String getUpIfDescription(String desc, String parentId) {
		if (desc.lastIndexOf('/') > desc.toLowerCase().lastIndexOf("upstream"))
			return desc.substring(0, desc.lastIndexOf('/')).replaceAll("[0-9]","")
				+ "-" + parentId;
		else
			return desc.substring(0, desc.lastIndexOf('-')) + "-upstream";
	}        
        
	/**
	 * If the last '/' comes after the last "downstream" (case ignored), the digit-stripped text
	 * before the slash gets "-" and the parent id, e.g. "Downstream 1/0" with 3 gives "Downstream
	 * -3". Otherwise the description is returned unchanged, e.g. "Cable1/0-downstream", whose
	 * slash precedes "downstream".
	 */
	private String getDownIfDescription(String desc, int parentId) {
		if (desc.lastIndexOf('/') > desc.toLowerCase().lastIndexOf(
			"downstream"))
			return desc.substring(0, desc.lastIndexOf('/')).replaceAll("[0-9]","")
				+ "-" + parentId;
		else
			return desc;
	}
        
        /**
         * Same rule as the int variant, with a text parent id such as a MAC domain description
         * with spaces removed.
         */
        private String getDownIfDescription(String desc, String parentId) {
		if (desc.lastIndexOf('/') > desc.toLowerCase().lastIndexOf(
			"downstream"))
			return desc.substring(0, desc.lastIndexOf('/')).replaceAll("[0-9]","")
				+ "-" + parentId;
		else
			return desc;
	}        
	public boolean setDeviceHostName(String _deviceName, String hostName) {
		// The host name is set for the device named by the argument, not necessarily this
		// instance's device.
		return db.setDeviceHostName(_deviceName, hostName);
	}

	public void updateSubsGiaddrValue(long[] oldGiaddValue, long newGiaddValue) {
		// Every subscriber giaddr listed in the old values is replaced by the single new value.
		db.updateSubsGiaddrValue(oldGiaddValue, newGiaddValue);
		return;
	}

	/**
	 * Provide device data
	 * 
	 * @param detail
	 *            whether to include the formatted vlinks of this device
	 * @return
	 * 		formatted info (according to detail option) for this device
	 */
	public Object[] getFormatedInfo(boolean detail) {
		// Result layout: slot 0 holds the stored giaddr, or "" when the device is not stored; slot
		// 1 the formatted vlinks, only when detail is set and null otherwise; slot 2 an Integer
		// pair of upstream and downstream vlink counts.
		Object[] retObject = new Object[REPOSITORY_DATA_SIZE];
		VLinkData.DeviceIndices deviceIndices = db.getDevice(deviceName);
		if (deviceIndices != null) {
			retObject[REPOSITORY_DATA_GIADDR_POS] = deviceIndices.getGiaddr();
		} else {
			retObject[REPOSITORY_DATA_GIADDR_POS] = "";
		}
		if (detail) {
			VLinkData vlinkData = new VLinkData();
			db.getAllVlinksRelateToDevice(deviceName, vlinkData);
			VLinkData.DeviceVLinks[] deviceVlinks = vlinkData
				.getAllVlinks();
			// Keyed by vlink name so the list comes out in name order; two vlinks with the same
			// name would keep only the later one's info.
			TreeMap sortedVlinks = new TreeMap();
			for (int i = 0; i < deviceVlinks.length; i++) {
				sortedVlinks.put(deviceVlinks[i].getName(),
					deviceVlinks[i].getFormatedInfo());
			}
			retObject[REPOSITORY_DATA_VLINK_DATA_POS] = new ArrayList(sortedVlinks.values());
		}
		// Counts are read for direction 0 (up) and 1 (down) whether or not detail was asked for.
		int upCount = db.getNumOfVlinksRelateToDevice(deviceName,
			(short) 0);
		int downCount = db.getNumOfVlinksRelateToDevice(deviceName,
			(short) 1);
		retObject[REPOSITORY_DATA_VLINK_COUNT_POS] = new Integer[] { new Integer(upCount),
			new Integer(downCount) };
		return retObject;
	}

	/**
	 * Get all giaddr values for device
	 * 
	 * @return giaddr values for device (multients for CCAP device)
	 */
	public String[] GetDeviceAliases() {
		// The stored giaddr may hold several aliases joined by ';', e.g. "g1;g2" gives two
		// entries; StringTokenizer skips empty tokens, so "g1;;g2" also gives two. A device not in
		// the repository gives an empty array.
		VLinkData.DeviceIndices deviceIndices = db.getDevice(deviceName);
		if (deviceIndices != null) {
			String alias = deviceIndices.getGiaddr();
			StringTokenizer strToken = new StringTokenizer(alias, ";");
			ArrayList list = new ArrayList();
			while (strToken.hasMoreTokens())
				list.add(strToken.nextToken());
			return (String[]) list
				.toArray(new String[list.size()]);
		}
		return new String[0];
	}

	/**
	 * Get the vlinks related to the device
	 * 
	 * @param direction
	 *            upstream or downstream
	 * @return list of vlinks IDs
	 */
	public Integer[][] getDeviceVlinks(String direction) {
		// Only the exact string "upVlinkId" selects upstream; each list element must be an Integer
		// array, otherwise toArray throws ArrayStoreException.
		ArrayList vlinkArrayList = db.getDeviceVlinkList(deviceName,
			translateDirectionStrToShort(direction));
		return (Integer[][]) vlinkArrayList
			.toArray(new Integer[vlinkArrayList.size()][2]);
	}

	private static short translateDirectionStrToShort(String direction) {
		// Any string other than exactly "upVlinkId", e.g. "up" or "downVlinkId", maps to
		// downstream (1); a null direction throws NullPointerException.
		return direction.equals("upVlinkId") ? (short) 0 : (short) 1;
	}

	/**
	 * This methods retrieve all the data that already exists in the database
	 * and marks every vlink as added.
	 * 
	 * @param sceObj
	 *            the sce related to this vlink
	 * @return the vlinkData result
	 */
	public VLinkData getAllRepositoryInfoToSynch(SceObject sceObj) {
		VLinkData vlinkData = new VLinkData();
		// A device missing from the repository is only reported at debug level; the method goes on
		// and marks whatever was loaded into vlinkData.
		if (db.getAllVlinksRelateToDevice(deviceName, vlinkData) != true) {
			if (this.logcat.isDebugEnabled()) {
				this.logcat
					.debug("getAllRepositoryInfoToSynch: device was not found in DB "
						+ deviceName);
			}
		}
		VLinkData.DeviceVLinks[] vlinks = vlinkData.getAllVlinks();
		for (int i = 0; i < vlinks.length; i++) {
			// Every stored vlink is marked ADDED so a consumer treats the whole stored state as
			// new, e.g. when pushing it to an SCE again.
			vlinks[i].setStatus(VLinkData.STATUS_ADDED);
		}
		return vlinkData;
	}

	/**
	 * Remove vlinks from subscribers configuration
	 * 
	 * @param removedVlinks
	 *            - vlinks which were removed from the device
	 * @param giaddrValue
	 *            - current giaddr
	 * @return list of subscribers who were affected
	 */
	public List removeVlinksFromSubs(VLinkData.DeviceVLinks[] removedVlinks,
		long giaddrValue) {
		return db.removeVlinksFromSubs(removedVlinks, giaddrValue);
	}

	/**
	 * Remove vlinks given list of vlinks from subscribers assigned to specific
	 * giaddr
	 * 
	 * @param giaddrValue
	 *            - current giaddr
	 * @return list of subscribers who were affected
	 */
	public List removeVlinksFromSubsAssignedToGiaddr(long giaddrValue) {
		return db.removeVlinksFromSubsAssignedToGiaddr(giaddrValue);
	}

	/**
	 * Clear device info Remove all vlinks related to this device and clear
	 * device data info.
	 * 
	 * @param isLogAll
	 *            - system logging level
	 * @return return data which contains list of vlink on this repository
	 *         (vlinks and their channels) which need to be removed from subs
	 */
	public VLinkData clearRepository(boolean isLogAll) {
		// The repository removes the device and its vlinks in this one call and hands back what
		// was removed.
		return db.removeDevice(deviceName, isLogAll);
	}
	
	/**
	 * Clears the giaddr properties from the database for the given device ip
	 * 
	 * @param deviceIP
	 * 		the ip address of the device
	 */
	public void clearGiaddrPropertiesFromDB(String deviceIP) {
		// Works by device IP rather than by this instance's device name.
		db.clearGiaddrPropertiesFromDB(deviceIP);
	}
	

	public String toString() {
		StringBuffer strBuff = new StringBuffer();
		// Makes two repository reads on every call; the indices line appears only when the device
		// is stored, while the vlink dump is always appended.
		VLinkData.DeviceIndices deviceIndices = db.getDevice(deviceName);
		if (deviceIndices != null) {
			strBuff.append("DeviceIndicesData: "
				+ deviceIndices.toString() + VLinkMngrMBean.LINE_SEPARATOR);
		}
		VLinkData vlinks = new VLinkData();
		db.getAllVlinksRelateToDevice(deviceName, vlinks);
		strBuff.append(vlinks.toString());
		return strBuff.toString();
	}

	/**
	 * Find removed VLinks and mark them as deleted. The vlinksInDB include data
	 * from the DB, and this function send the changed list to the output
	 * parameter vlinkChanedData
	 * 
	 * @param vlinksInDB - 
	 * 				List of existing vlinks
	 * @param vlinkChanedData - 
	 * 				return data for the delete vlinks
	 */
	private void findRemovedVlinks(VLinkData vlinksInDB,
		VLinkData vlinkChanedData) {
		// Only the stored snapshot is scanned; vlinks created during the compare passes are not in
		// it, so they can never be reported as deleted here.
		VLinkData.DeviceVLinks[] vlinkList = vlinksInDB.getAllVlinks();
		// A vlink that no compare pass marked with its dirty bit was not found on the device.
		for (int i = 0; i < vlinkList.length; i++) {
			if (!vlinkList[i].isDirty()) {
				// Deleted vlinks join the same change set as the added and modified ones, which
				// updateDeviceAndVlinks then applies in one call.
				vlinkChanedData.insertVlink(vlinkList[i], VLinkData.STATUS_DELETED);
			}
		}
	}

	/**
	 * The method compare between the interface values we discovered from the
	 * device and the interface values existing in the database
	 * compareAndMarkUpdatesVLinksData
	 * 
	 * @param bwFactor
	 *            - Percentage of bw from speed
	 * @param obsInterfaceIter
	 *            - list of interfaces given from observer
	 * @param vlinkInRepository
	 *            - interfaces/vlinks structure existing in repository
	 * @param sceObject
	 *            - current SCE object
	 * @param direction
	 *            - up or down
	 * @param deviceNamePrefix
	 *            - device name prefix
	 * @param macLayerData
	 *            - current mac layer data for interface
	 * @param deviceObserver
	 *            - current device observer
	 * @param out_vlinkChangedData
	 *            - list of changes on vlinks (return data)
	 */

	private void compareAndMarkUpdatesVLinksData(short bwFactor,
		Iterator obsInterfaceIter, VLinkData vlinkInRepository,
		SceObject sceObject, short direction, String deviceNamePrefix,
		DeviceMacLayerData macLayerData, DeviceQueryObserver deviceObserver,
		VLinkData out_vlinkChangedData, boolean isLogAll, DeviceData deviceData) {
		// The MAC layer's ifIndex is the parent id given to every vlink of this pass and compared
		// with each stored vlink's parent to detect a move between MAC layers.
		int parentID = macLayerData.getIfIndex();
		boolean debugEnabled = logcat.isDebugEnabled();
		DeviceIfData ifData = null;
		VLinkData.DeviceVLinks vlinkObjInDb = null;
		DeviceChannel legacyChannel = null;
		DeviceChannel wbChannel = null;
		long currentPirSpeed = 0L;
		long newVlinkIfSpeed = 0L;
		long newVlinkPir = 0L;
		// Stored speeds are converted with the factors saved in the repository, while the bwFactor
		// argument comes from the current device config; checkChannelChanged compares the two, so
		// a changed factor alone flags a channel as changed.
		short upFactor = vlinkInRepository.getUpBwFactor();
		short downFactor = vlinkInRepository.getDownBwFactor();

		List<String> vlinkNameList = new ArrayList<String>();
		HashMap<String, DeviceChannel> wbChannels = new HashMap<String, DeviceChannel>();
		DeviceWideBandData tmpDeviceWideBandsDatalist[][] = null;
		DeviceWideBandData tmpDeviceWBDatalist[] = null;
		DeviceWideBandData tmpDeviceWideBandData = null;
		Map<String, DeviceWideBandData[]> vlinkWB = null;
		boolean isWBInterface = false;
		boolean isNoDownStreaminMac = false;
		DeviceChannelData tmpDevicePrimaryChannels[] = null;
		DeviceChannelData tmpDeviceChannelData = null;
		String ifDescription = null;
		// Local codes: direction 1 is downstream, channel type 1 is wideband and 0 is legacy, and
		// "128" is the interface type given to the downstream placeholder.
		short lclDirectionDown = 1;
		short lclChannelTypeWb = 1;
		short lclChannelTypeLegacy = 0;
		String lclDirectionDownIfType = "128";
		// Wideband lookup and naming happen only until the first vlink of this pass has been
		// processed, so later interfaces of the same MAC layer yield only their own legacy vlink
		// name.
		boolean isCheckedforWB = false;
		String vlinkName = null;
		// Both lists live for the whole pass and are filled by getPrimaryChannels: addedChannels
		// holds legacy channel descriptions and is cleared per vlink, while addedIfIdx holds
		// "ifIndex_channelSet" keys of legacy channels already placed in a wideband vlink and is
		// never cleared.
		List<String> addedChannels = new ArrayList<String>();
		List<String> addedIfIdx = new ArrayList<String>();
		// Placeholder interface with index 0, speed 0 and the MAC description plus "-downstream";
		// downstream passes give it to getPrimaryChannels, so the "downstream" wording of its
		// description drives legacy channel naming there.
		DeviceIfData tempIfData = new DeviceIfData(0, 0L,lclDirectionDownIfType,macLayerData.getDescription() + "-downstream");
		// A MAC layer with no downstream interface gets the placeholder added, and the pass
		// restarts on its downstream iterator so wideband vlinks can still be built;
		// isNoDownStreaminMac then stops a legacy vlink being named after the placeholder.
		if (direction == lclDirectionDown && !obsInterfaceIter.hasNext()) {
			macLayerData.addDownStramInterface(tempIfData);
			obsInterfaceIter = macLayerData.getDownstreamIterator();
			isNoDownStreaminMac = true;
			logcat.error("ERROR: Mac Domain "
				+ macLayerData.getDescription()
				+ " found with no downstream.");
		}
		while (obsInterfaceIter.hasNext()) {
                    ifData = (DeviceIfData) obsInterfaceIter.next();
			vlinkNameList.clear();
			// Key format matches what getPrimaryChannels records, e.g. MAC ifIndex 12 with channel
			// set "3" gives "12_3"; an interface whose channel set is already inside a wideband
			// vlink gets no vlink of its own.
			if (addedIfIdx.contains(macLayerData.getIfIndex() + "_"
				+ ifData.getChannelSetIndex())) {
				logcat.warn("If "
					+ ifData.getIfDescription()
					+ " channel set "
					+ ifData.getChannelSetIndex()
					+ " ia already part of WB legacy channel");
				continue;
			}

			tmpDeviceWideBandsDatalist = null;
			// Maps each wideband vlink name to its wideband entries; legacy names are never put
			// here, so a lookup by a legacy name returns null below.
			vlinkWB = new HashMap<String, DeviceWideBandData[]>();
			if (direction == lclDirectionDown) {
                            if (!isCheckedforWB) {
                                // Each non-null inner array returned here becomes one wideband
                                // vlink name in getVlinkName.
                                tmpDeviceWideBandsDatalist = macLayerData
                                        .getWBChannels(macLayerData.getIfIndex(),
                                        macLayerData.getDescription(),
                                        deviceObserver.channelIndexToChannelData);
                                if (tmpDeviceWideBandsDatalist != null) {
                                    if (tmpDeviceWideBandsDatalist.length > 0) {
                                        isWBInterface = true;
                                        // For one configured device type, the name base comes from
                                        // the interface description through getDownIfDescription,
                                        // with either the MAC domain description without spaces or
                                        // the parent id, depending on the show-MAC-domain-name
                                        // setting. Other types use the MAC description plus
                                        // "-downstream" with the parent id, e.g. "Cable1/0" with
                                        // indexes 1 and 2 gives "dev1_Cable1/0-downstream:12".
                                        if ("arris".equals(deviceObserver
                                                .getDeviceData().getDeviceConfig()
                                                .getDeviceType())) {
                                            if (deviceData.getDeviceConfig().isShowMacDomainName()) {
                                                getVlinkName(deviceNamePrefix,
                                                        getDownIfDescription(
                                                        ifData.getIfDescription(),
                                                        macLayerData.getDescription().replace(" ", "")),
                                                        tmpDeviceWideBandsDatalist,
                                                        vlinkNameList, vlinkWB,
                                                        deviceObserver, macLayerData);
                                            } else {
                                                getVlinkName(deviceNamePrefix,
                                                        getDownIfDescription(
                                                        ifData.getIfDescription(),
                                                        parentID),
                                                        tmpDeviceWideBandsDatalist,
                                                        vlinkNameList, vlinkWB,
                                                        deviceObserver,
                                                        macLayerData);
                                            }
                                        } else {
                                            getVlinkName(
                                                    deviceNamePrefix,
                                                    getDownIfDescription(
                                                    macLayerData.getDescription()
                                                    + "-downstream", parentID),
                                                    tmpDeviceWideBandsDatalist,
                                                    vlinkNameList, vlinkWB);
                                        }
                                        logcat.info("Getting VLink name :"
                                                + vlinkNameList.toString());
                                    }
                                }
                            }
				// The interface's own legacy vlink name is added after any wideband names, e.g.
				// "dev1_" plus the interface description.
				if (!isNoDownStreaminMac) {
					vlinkNameList.add(deviceNamePrefix
						+ ifData.getIfDescription());
				}
			} else {
                            if (!isCheckedforWB) {
                                // Upstream counterpart: wideband entries come from
                                // getUpWBChannels, and the name base from getUpIfDescription with
                                // either the MAC domain description without spaces or the parent
                                // id.
                                tmpDeviceWideBandsDatalist = macLayerData
                                        .getUpWBChannels(macLayerData.getIfIndex(),
                                        macLayerData.getDescription(),
                                        deviceObserver.channelIndexToChannelData);
                                if (tmpDeviceWideBandsDatalist != null) {
                                    if (tmpDeviceWideBandsDatalist.length > 0) {
                                        isWBInterface = true;
                                        if(deviceData.getDeviceConfig().isShowMacDomainName()){
                                            getVlinkName(deviceNamePrefix,
                                                    getUpIfDescription(ifData.getIfDescription(),
                                                            macLayerData.getDescription().replace(" ", "")),
                                                            tmpDeviceWideBandsDatalist,
                                                            vlinkNameList, vlinkWB);
                                        }else{
                                            getVlinkName(deviceNamePrefix,
                                                    getUpIfDescription(ifData.getIfDescription(),
                                                            parentID),
                                                            tmpDeviceWideBandsDatalist,
                                                            vlinkNameList, vlinkWB, deviceObserver,macLayerData);
                                        }
                                        logcat.info("Getting VLink name :"
                                                + vlinkNameList.toString());
                                    }
                            }
                        }
				// Upstream always adds the interface's own legacy vlink name, since the
				// placeholder is used only for downstream.
				vlinkNameList.add(deviceNamePrefix
					+ ifData.getIfDescription());
			}

			for (int vlinkNo = 0; vlinkNo < vlinkNameList.size(); vlinkNo++) {

                            // A wideband vlink processed earlier in this list may have claimed
                            // this interface's channel set through getPrimaryChannels; the
                            // interface's own legacy name is then skipped so that channel is not
                            // carried by two vlinks.
                            if (addedIfIdx.contains(macLayerData.getIfIndex() + "_"
					+ ifData.getChannelSetIndex())
					&& vlinkNameList.get(vlinkNo).equals(
					deviceNamePrefix
					+ ifData.getIfDescription())) {

				logcat.warn("If "
					+ ifData.getIfDescription()
					+ " channel set "
					+ ifData.getChannelSetIndex()
					+ " ia already part of WB legacy channel");
				continue;
			} else {
                            boolean isVlinkModified = false;
                            long vlinkIfSpeedValueInDb, vlinkPirValueInDb;
                            // Reset for each vlink so the speed sums below never carry over from
                            // the previous vlink.
                            long newVlinkPirValue = 0L;
                            int wbIndex = -1;//wd_index of  WB in an Mac domain
                            int deviceIdx = -1;
                            vlinkName = vlinkNameList.get(vlinkNo);
                            // Description dedupe in getPrimaryChannels applies within one vlink
                            // only, whereas addedIfIdx keeps blocking channel sets for the rest of
                            // the pass.
                            addedChannels.clear();
                            // Non-null only for wideband names built by getVlinkName; a null here
                            // selects the legacy handling in both the new and the existing branch.
                            tmpDeviceWBDatalist = vlinkWB
                                        .get(vlinkName);
                            vlinkObjInDb = vlinkInRepository
                                    .getVlinkByName(vlinkName);
                            ifDescription = vlinkName;
                            deviceIdx = vlinkInRepository.getDeviceIndex();
                            // A name not found in the stored snapshot is a new vlink: it starts
                            // with the interface speed and ifIndex, this MAC layer as parent, the
                            // device index from the stored data, and -1 as its last value.
                            if (vlinkObjInDb == null) { // New interface card
                                    vlinkObjInDb = new VLinkData.DeviceVLinks(
                                            vlinkName, direction, ifData
                                            .getIfSpeed(), ifData.getIfIndex(),
                                            parentID,
                                            vlinkInRepository.getDeviceIndex(), -1);
                                    // A new legacy vlink gets exactly one legacy channel, named
                                    // like the vlink, with the interface speed as PIR and 0 as
                                    // CIR.
                                    if (tmpDeviceWBDatalist == null) {
                                            tmpDeviceChannelData = null;
                                            legacyChannel = new DeviceChannel(deviceIdx,ifDescription,  lclChannelTypeLegacy,
                                                    ifData.getChannelSetIndex(),ifData.getIfSpeed(),0L);
                                            legacyChannel.setStatus(VLinkData.STATUS_ADDED);
                                            vlinkObjInDb.addChannel(legacyChannel);
                                            wbChannel = null;
                                    } else {
                                            // A new wideband vlink gets one wideband channel per
                                            // non-null entry, named by changeWBVlinkname plus "-W"
                                            // and the wideband index, e.g.
                                            // "dev1_Cable1/0-downstream:12" with index 1 and a
                                            // non-"Wideband" description gives
                                            // "dev1_Cable1/0-downstream-W1".
                                            for (int i = 0; i < tmpDeviceWBDatalist.length; i++) {
                                                    if (tmpDeviceWBDatalist[i] != null) {
                                                            ifDescription = changeWBVlinkname(vlinkName,deviceNamePrefix + tmpDeviceWBDatalist[i].getDescription(),tmpDeviceWBDatalist[i],parentID);
                                                            ifDescription += "-W"+ tmpDeviceWBDatalist[i].getWbIndex();
                                                            tmpDeviceChannelData = new DeviceChannelData(
                                                            -1, tmpDeviceWBDatalist[i].getPir(),
                                                            tmpDeviceWBDatalist[i].getCir(),
                                                            tmpDeviceWBDatalist[i].getDescription(),
                                                            tmpDeviceWBDatalist[i].getWideBandDescNum(),
                                                            tmpDeviceWBDatalist[i].getChannelSetIndex());
                                                            wbChannel = new DeviceChannel(deviceIdx,ifDescription,lclChannelTypeWb,
                                                            tmpDeviceChannelData.getChannelSetIndex(),
                                                            tmpDeviceChannelData.getPir(),tmpDeviceChannelData.getCir());
                                                            wbChannel.setStatus(VLinkData.STATUS_ADDED);
                                                            vlinkObjInDb.addChannel(wbChannel);
                                                            // Then each of that wideband's primary channels
                                                            // becomes a legacy channel of the same vlink;
                                                            // getPrimaryChannels leaves out channels already
                                                            // taken in this pass, so each legacy channel lands
                                                            // in one vlink only.
                                                            tmpDevicePrimaryChannels = getPrimaryChannels(
                                                            deviceObserver, macLayerData,
                                                            direction == lclDirectionDown ? tempIfData : ifData,
                                                            tmpDeviceWBDatalist[i], isLogAll,addedChannels, addedIfIdx,direction);
                                                            for (int channelInd = 0; channelInd < tmpDevicePrimaryChannels.length; channelInd++) {
                                                            String legacyDescription = deviceNamePrefix+ tmpDevicePrimaryChannels[channelInd].getIfDescription();
                                                            currentPirSpeed = tmpDevicePrimaryChannels[channelInd].getPir();
                                                            String channelSet="";
                                                            // Called with isBG false, so the channel set may
                                                            // list this MAC layer and any overlapping ones, as
                                                            // in "12_3&15_3".
                                                            channelSet = getOverlappingChannelSet(tmpDeviceWBDatalist[i],tmpDevicePrimaryChannels[channelInd],parentID,false);
                                                            legacyChannel = new DeviceChannel(deviceIdx,legacyDescription,lclChannelTypeLegacy,
                                                            channelSet ,currentPirSpeed,tmpDevicePrimaryChannels[channelInd].getCir());
                                                            legacyChannel.setStatus(VLinkData.STATUS_ADDED);
                                                            vlinkObjInDb.addChannel(legacyChannel);
                                                            }
                                                    }
                                            }
                                            // Once any wideband was found in this pass, the
                                            // wideband-aware overload is used for every later
                                            // vlink of the pass as well.
                                            ChannelData primaryChannels[] = null;
                                            if(!isWBInterface){
                                                primaryChannels = (ChannelData[]) macLayerData.getPrimaryChannels(deviceObserver.getChannelList(),false);
                                            } else {
                                                primaryChannels = (ChannelData[]) macLayerData.getPrimaryChannels(tmpDeviceWBDatalist, deviceObserver.getChannelList(),false,direction);
                                            }
                                            // The new vlink's speed becomes the sum of its primary
                                            // channel bandwidths, plus the secondary PIR for
                                            // downstream; with no primary channels it keeps the
                                            // interface speed it was created with.
                                            if(primaryChannels.length>0){

                                                    for(int index =0;index<primaryChannels.length;index++){
                                                            newVlinkPirValue += primaryChannels[index].getBw();
                                                    }
                                                    if(direction == lclDirectionDown){
                                                            newVlinkPirValue += macLayerData.getSecondaryPir(tmpDeviceWBDatalist);
                                                    }
                                                    vlinkObjInDb.setSpeed(newVlinkPirValue);
                                            }
                                    }
                                    // Every new vlink enters the change set as ADDED, whether
                                    // legacy or wideband.
                                    out_vlinkChangedData.insertVlink(vlinkObjInDb,VLinkData.STATUS_ADDED);
			} else {
				vlinkIfSpeedValueInDb = vlinkObjInDb.getIfSpeed();
				// Stored PIR derived with the stored factor of the vlink's direction, e.g. speed
				// 1000000 with upstream factor 80 gives 800000.
				vlinkPirValueInDb = vlinkIfSpeedValueInDb
					* (vlinkObjInDb.isUpstreamDirection() ? upFactor
					: downFactor) / INT_VAL_100;
				if (tmpDeviceWBDatalist == null) {
                                    newVlinkIfSpeed = ifData.getIfSpeed();
                                    // Both PIRs use the same stored factor, so the check below
                                    // fires whenever the polled interface speed differs from the
                                    // stored one.
                                    newVlinkPir = newVlinkIfSpeed
                                            * (vlinkObjInDb.isUpstreamDirection() ? upFactor
						: downFactor) / INT_VAL_100;
                                    // A stored legacy vlink is expected to hold a legacy channel;
                                    // with none, reading element 0 throws
                                    // ArrayIndexOutOfBoundsException.
                                    legacyChannel = vlinkObjInDb
                                            .getLegacyChannels()[0];
                                    if (newVlinkIfSpeed != vlinkIfSpeedValueInDb
						|| newVlinkPir != vlinkPirValueInDb) {
                                        printVlinkDataChangedMessage(debugEnabled,
                                                vlinkObjInDb.getName(),
                                                vlinkIfSpeedValueInDb,
                                                newVlinkIfSpeed,
                                                vlinkPirValueInDb, newVlinkPir);
                                        isVlinkModified = true;
                                        // The vlink speed and the channel PIR both take the raw
                                        // interface speed, not the factored value.
                                        vlinkObjInDb.setSpeed(newVlinkIfSpeed);
                                        legacyChannel
						.setPir(newVlinkIfSpeed);
                                    }
                                    // On a channel set change the old set is kept as the previous
                                    // one and both the channel and the vlink are flagged, so the
                                    // change set shows what the channel moved from.
                                    if (!ifData.getChannelSetIndex().equals(
						legacyChannel.getChannelSetIndex())) {
                                        legacyChannel
						.setPrevChannelSet(legacyChannel
						.getChannelSetIndex());
                                        legacyChannel.setChannelSetIndex(ifData
						.getChannelSetIndex());
                                        legacyChannel.setChannelsetModified();
                                        vlinkObjInDb.setChannelSetModified();
                                        isVlinkModified = true;
                                    }
                                    // A vlink now seen as legacy keeps no wideband channels: every
                                    // stored wideband channel on it is marked DELETED.
                                    wbChannels = vlinkObjInDb.getWideBandChannel();
                                    if (wbChannels != null) {
                                        Object keys[] = wbChannels.keySet().toArray();
                                        for (int i = 0; i < keys.length; i++) {
                                            wbChannel = wbChannels.get(keys[i].toString());
                                            wbChannel.setStatus(VLinkData.STATUS_DELETED);
                                            isVlinkModified = true;
					}
                                    }

				} else {
                                    // These start as every stored legacy and wideband channel name
                                    // of the vlink; each one seen below is removed, and what
                                    // remains after the loop is marked DELETED.
                                    Set channelIndexExistsInDb = vlinkObjInDb
						.getLegacyChannelIndexes();
                                    Set<String> wbToRemove = vlinkObjInDb.getWBChannelIndexes();
                                    wbChannels = vlinkObjInDb.getWideBandChannel();
                                    wbIndex = -1;
                                    String channelSet;
                                    boolean isPrimaryNeeded = true;
                                    for (int i = 0; i < tmpDeviceWBDatalist.length; i++) {
                                            if (tmpDeviceWBDatalist[i] != null) {
                                                tmpDeviceWideBandData = tmpDeviceWBDatalist[i];
						wbIndex = tmpDeviceWideBandData.getWbIndex();
						tmpDeviceChannelData = new DeviceChannelData(-1,
							tmpDeviceWideBandData.getPir(),
							tmpDeviceWideBandData.getCir(),
							tmpDeviceWideBandData.getDescription(),
							tmpDeviceWideBandData
							.getWideBandDescNum(),
							tmpDeviceWideBandData
							.getChannelSetIndex());
						wbChannel = null;
                                                if (wbChannels != null) {
                                                    ifDescription = changeWBVlinkname(vlinkName,deviceNamePrefix
                                                        + tmpDeviceWBDatalist[i].getDescription(),tmpDeviceWBDatalist[i],parentID);
						// Lookup key is the changeWBVlinkname result plus "-W" and the wideband
						// index, or plain "-W" when the index is negative; the same form is used
						// when removing from wbToRemove.
						wbChannel = wbChannels
							.get(ifDescription
							+ "-W" + (wbIndex<0?"":Integer.valueOf(wbIndex)));
                                                }
						if (wbChannel != null) {
                                                    // An existing wideband channel is compared with isBG
                                                    // true, so its new channel set is the raw index with
                                                    // no MAC layer prefix.
                                                    if (checkChannelChanged(debugEnabled,tmpDeviceWideBandData,tmpDeviceChannelData,
							wbChannel,ifData,vlinkObjInDb,bwFactor,upFactor,downFactor,parentID,true)){
                                                        isVlinkModified = true;
                                                    }
                                                    tmpDevicePrimaryChannels = getPrimaryChannels(deviceObserver,macLayerData,
							direction == lclDirectionDown ? tempIfData : ifData,
							tmpDeviceWideBandData,isLogAll,addedChannels, addedIfIdx,direction);
                                                    // Fails when a wideband interface with a single
                                                    // wideband entry yields no fresh primary channels
                                                    // (negative index, or all already taken); the
                                                    // exception leaves
                                                    // UpdateDeviceInRepositoryAndReturnUpdated before
                                                    // updateDeviceAndVlinks, so nothing is written.
                                                    if ((tmpDevicePrimaryChannels.length == 0) && (tmpDeviceWBDatalist.length<2) && isWBInterface) {
                                                        logcat.warn(vlinkObjInDb
							+ " does not have a legacy channel");
                                                        throw new IllegalArgumentException(
							vlinkObjInDb
							+ " does not have a legacy channel");
                                                    }
                                                    for (int channelIdx = 0; channelIdx < tmpDevicePrimaryChannels.length; channelIdx++) {
                                                        String legacyDescription = deviceNamePrefix+ tmpDevicePrimaryChannels[channelIdx].getIfDescription();
							// Legacy channels are matched by description; an unknown one is added,
							// a known one is compared and marked MODIFIED when PIR, CIR or channel
							// set changed.
							legacyChannel = vlinkObjInDb.getLegacyChannel(legacyDescription);
							if (legacyChannel == null) {
                                                            channelSet = "";
                                                            channelSet = getOverlappingChannelSet(tmpDeviceWideBandData,tmpDevicePrimaryChannels[channelIdx],parentID,false);
                                                            legacyChannel = new DeviceChannel(deviceIdx, legacyDescription,lclChannelTypeLegacy,
								channelSet,tmpDevicePrimaryChannels[channelIdx].getPir(),
								tmpDevicePrimaryChannels[channelIdx].getCir());
                                                            legacyChannel .setStatus(VLinkData.STATUS_ADDED);
                                                            vlinkObjInDb.addChannel(legacyChannel);
                                                            isVlinkModified = true;
							} else {
                                                            if (checkChannelChanged(debugEnabled,tmpDeviceWideBandData,tmpDevicePrimaryChannels[channelIdx],
								legacyChannel,ifData,vlinkObjInDb,bwFactor,upFactor,downFactor,parentID,false)) {
								legacyChannel.setStatus(VLinkData.STATUS_MODIFIED);
								isVlinkModified = true;
                                                            }
                                                            channelIndexExistsInDb.remove(legacyDescription);
							}
                                                    }
                                                } else {
                                                    // A wideband entry not stored on an existing vlink
                                                    // is added as a new wideband channel together with
                                                    // its legacy channels.
                                                    ifDescription = changeWBVlinkname(vlinkName,deviceNamePrefix
                                                            + tmpDeviceWBDatalist[i].getDescription(),tmpDeviceWBDatalist[i],parentID);
                                                    ifDescription += "-W"+ tmpDeviceWBDatalist[i].getWbIndex();
                                                    wbChannel = new DeviceChannel(vlinkObjInDb.getDeviceIndex(),
                                                                ifDescription,
                                                                lclChannelTypeWb,
                                                                    tmpDeviceChannelData.getChannelSetIndex(),
							tmpDeviceChannelData.getPir(),
							tmpDeviceChannelData.getCir());
                                                    vlinkObjInDb.addChannel(wbChannel);
                                                    wbChannel.setStatus(VLinkData.STATUS_ADDED);
                                                    isVlinkModified = true;
                                                    tmpDevicePrimaryChannels = getPrimaryChannels(deviceObserver,
                                                            macLayerData, direction == lclDirectionDown ? tempIfData : ifData,
							tmpDeviceWideBandData, isLogAll,addedChannels, addedIfIdx,direction);
                                                    channelSet = "";
                                                    for (int channelInd = 0; channelInd < tmpDevicePrimaryChannels.length;channelInd++) {
                                                        String legacyDescription = deviceNamePrefix + tmpDevicePrimaryChannels[channelInd].getIfDescription();
							currentPirSpeed = tmpDevicePrimaryChannels[channelInd].getPir();
							// Here an already stored legacy channel is only kept (removed from the
							// leftover set), not compared for speed or channel set.
							if (vlinkObjInDb.getLegacyChannel(legacyDescription) == null) {
                                                            channelSet = getOverlappingChannelSet(tmpDeviceWideBandData,tmpDevicePrimaryChannels[channelInd],parentID,false);
                                                            legacyChannel = new DeviceChannel(deviceIdx,legacyDescription,lclChannelTypeLegacy,
								channelSet,currentPirSpeed,
								tmpDevicePrimaryChannels[channelInd].getCir());
                                                            legacyChannel.setStatus(VLinkData.STATUS_ADDED);
                                                            vlinkObjInDb.addChannel(legacyChannel);
							} else {
                                                            channelIndexExistsInDb.remove(legacyDescription);
							}
                                                    }

                                                }
                                                // The wideband seen in this entry is taken off the
                                                // removal set, using the same key form as the lookup
                                                // above.
                                                if(wbChannels!=null){
                                                    ifDescription = changeWBVlinkname(vlinkName,deviceNamePrefix+ tmpDeviceWBDatalist[i].getDescription(),tmpDeviceWBDatalist[i],parentID);
                                                    wbToRemove.remove(ifDescription + "-W"+(wbIndex<0?"":Integer.valueOf(wbIndex)));
                                                }
						}
					}
					// Legacy channels still left in the set no longer exist on the device
					Iterator iter = channelIndexExistsInDb.iterator();
					while (iter.hasNext()) {
                                                String channelName = (String) iter.next();
                                                // The vlink itself is marked MODIFIED so the deleted
                                                // legacy channels travel with it.
                                                vlinkObjInDb.getLegacyChannel(channelName).setStatus(VLinkData.STATUS_DELETED);
                                                vlinkObjInDb.setStatus(VLinkData.STATUS_MODIFIED);
                                                isVlinkModified = true;
					}
                                        if(wbChannels!=null){
                                            // Wideband channels stored on the vlink but not seen
                                            // in this poll are marked DELETED.
                                            Object[] deletedWB = wbToRemove.toArray();
                                            for(int i =0;i<deletedWB.length;i++){
                                                wbChannels.get(deletedWB[i].toString()).setStatus(VLinkData.STATUS_DELETED);
                                                isVlinkModified = true;
                                            }
                                        }
                                    // The vlink speed is recomputed as for a new wideband vlink;
                                    // with no primary channels the sum stays 0, and a non-zero
                                    // stored speed then differs and is replaced by 0.
                                    ChannelData primaryChannels[] = null;
                                    if(!isWBInterface){
                                        primaryChannels = (ChannelData[]) macLayerData.getPrimaryChannels(deviceObserver.getChannelList(),false);
                                    } else {
                                        primaryChannels = (ChannelData[]) macLayerData.getPrimaryChannels(tmpDeviceWBDatalist, deviceObserver.getChannelList(),false,direction);
                                    }
                                    if(primaryChannels.length>0){
                                        for(int index =0;index<primaryChannels.length;index++){
                                            newVlinkPirValue += primaryChannels[index].getBw();
                                        }
                                        if(direction == lclDirectionDown){
                                        newVlinkPirValue+= macLayerData.getSecondaryPir(tmpDeviceWBDatalist);
                                        }
                                    }
				    // Raw and factored values are both compared, e.g. primary bandwidths 100 and
				    // 200 plus secondary 50 give 350; a stored speed of 300 with factor 80 gives
				    // 240 against 280, so the speed becomes 350.
				    long newVlinkPirSpeed = newVlinkPirValue* (vlinkObjInDb.isUpstreamDirection() ? upFactor: downFactor) / INT_VAL_100;
				    currentPirSpeed = (vlinkObjInDb.getIfSpeed()) * (vlinkObjInDb.isUpstreamDirection() ? upFactor
						: downFactor) / INT_VAL_100;
					if (vlinkObjInDb.getIfSpeed() != newVlinkPirValue || currentPirSpeed != newVlinkPirSpeed) {
                                            printVlinkDataChangedMessage(
                                                    debugEnabled,vlinkObjInDb.getName(),
                                                    vlinkObjInDb.getIfSpeed(),newVlinkPirValue,
                                                    currentPirSpeed,newVlinkPirSpeed);
                                            vlinkObjInDb.setSpeed(newVlinkPirValue);
                                            if (tmpDeviceWBDatalist == null) {
						printChannelDataChangedMessage(
						debugEnabled,legacyChannel.getName(),
						vlinkObjInDb.getIfSpeed(),newVlinkPirValue,
						currentPirSpeed,newVlinkPirSpeed,
						legacyChannel.getCir(),
						legacyChannel.getCir());
						legacyChannel.setPir(newVlinkPirValue);
						legacyChannel
						.setStatus(VLinkData.STATUS_MODIFIED);
                                            }
                                            isVlinkModified = true;
					}
				}
				// Only existing vlinks reach this point; they enter the change set as MODIFIED
				// when any speed, channel or channel set difference was found.
				if (isVlinkModified) {
                                    out_vlinkChangedData.insertVlink(vlinkObjInDb, VLinkData.STATUS_MODIFIED);
				}
				// If true the mac id of the vlink have been changed.
				int prevParentId = vlinkObjInDb.getParentId();
				// A stored vlink now found under another MAC layer is moved to it, flagged, and
				// the change set's MAC layer entry for the new parent records the previous
				// ifIndex.
				if (prevParentId != parentID) {
					printVlinkMacLayerChangedMessage(debugEnabled, vlinkObjInDb.getName(),vlinkObjInDb.getParentId(), parentID);
					vlinkObjInDb.setParentId(parentID);
					vlinkObjInDb.setMacLayerWasModified();
					out_vlinkChangedData
						.insertVlink(vlinkObjInDb,
						VLinkData.STATUS_MODIFIED);
					VLinkData.MacLayerObject tmpMacLayerObject = out_vlinkChangedData
						.getMacLayer(new Integer(parentID));
				    tmpMacLayerObject.setPrevIfIndex(prevParentId);
				}
			}
			// Set on every processed vlink, new or existing; for stored ones this is what keeps
			// findRemovedVlinks from reporting them as deleted.
			vlinkObjInDb.setDirtyBit();
                        isCheckedforWB = true;
			}
		}

	}
	}

	/**
	 * Builds the channel set string for a legacy channel. With isBG the raw index is returned. If
	 * the wideband has overlapping MAC layers and the channel no overlap parent, this layer and
	 * each overlapping one are joined with '&', e.g. parent 12, set "3", overlapping 15 and 18
	 * gives "12_3&15_3&18_3". A channel with overlap parent 15 gives "12_3&15_3"; otherwise the
	 * raw set, e.g. "3".
	 */
	private String getOverlappingChannelSet(DeviceWideBandData deviceWideBandData,DeviceChannelData primaryChannel,int parentID,boolean isBG) {
            if(isBG)return primaryChannel.getChannelSetIndex();
            String channelSet = "";
            if(deviceWideBandData.getOverlappingMacLayer().size()>0 && primaryChannel.getOverlapParent()==null){
                channelSet+=parentID+"_"+primaryChannel.getChannelSetIndex()+"&";
                for(int channelno = 0;channelno<deviceWideBandData.getOverlappingMacLayer().size();channelno++){
                    channelSet+=deviceWideBandData.getOverlappingMacLayer().get(channelno)+"_"+primaryChannel.getChannelSetIndex()+"&";
                }
                // Drops the trailing '&' left by the loop above.
                channelSet = channelSet.substring(0, channelSet.length()-1);
            }else if(primaryChannel.getOverlapParent()!=null){
                channelSet = parentID+"_"+primaryChannel.getChannelSetIndex()+"&"+primaryChannel.getOverlapParent()+"_"+primaryChannel.getChannelSetIndex();
            }else{
                channelSet = primaryChannel.getChannelSetIndex();
            }
            return channelSet;

    }


	/**
	 * Gives the base name for a wideband channel. A wideband interface name containing "wideband"
	 * in any case is used as is, with "-OLBG" appended when the entry reports isOverlappingBg.
	 * Otherwise the vlink name is cut at its first ':' (only when the ':' is past the first
	 * character) and the dynamic string is appended when the entry isDynamicBg, e.g.
	 * "dev1_Cable1/0-downstream:12" gives "dev1_Cable1/0-downstream".
	 */
	private String changeWBVlinkname(String vlinkname, String wbIfName,DeviceWideBandData wbInterface,int parentId) {
            if(wbIfName!=null && (wbIfName.indexOf("Wideband")>=0 || wbIfName.toLowerCase().indexOf("wideband")>=0 )){
                if(wbInterface.isOverlappingBg()) wbIfName = wbIfName + "-OLBG";
                return wbIfName;
            }
            if (vlinkname.indexOf(':') > 0) {
                vlinkname = vlinkname.substring(0, vlinkname.indexOf(':'));
            }
            if(wbInterface.isDynamicBg()){
                vlinkname = vlinkname + wbInterface.getDynamicBgString();
            }
            return vlinkname ;
    }

	/**
	 * Builds one vlink name per non-null inner array: prefix, description, ':' and then the
	 * wideband indexes of entries whose description number is not negative, appended in ascending
	 * order with no separator, e.g. indexes 2 and 1 give "...:12". With dynamic bonding enabled on
	 * one configured device type, the MAC layer's ifIndex is appended instead. Each name is also
	 * mapped to its inner array in vlinkWB. Two arrays giving the same name add the name twice,
	 * and the map keeps the later array.
	 */
	private void getVlinkName(String deviceNamePrefix, String ifDescription,
		DeviceWideBandData[][] tmpDeviceWideBandDatalist,
		List<String> vlinkNameList,
		Map<String, DeviceWideBandData[]> vlinkWB,DeviceQueryObserver deviceQueryObserver,
                    DeviceMacLayerData deviceMacLayerData) {
        DeviceData deviceData = deviceQueryObserver.getDeviceData();
        StringBuilder _vlinkname = null;
        Set<Integer> wbIndexes = new TreeSet<Integer>();
        DeviceWideBandData deviceWideBandDatalist[] = null;
        for (int i = 0; i < tmpDeviceWideBandDatalist.length; i++) {
            deviceWideBandDatalist = tmpDeviceWideBandDatalist[i];
            wbIndexes.clear();
            if (deviceWideBandDatalist != null) {
                for (int j = 0; j < deviceWideBandDatalist.length; j++) {
                    if (deviceWideBandDatalist[j] != null) {
                        if (deviceWideBandDatalist[j].getWideBandDescNum() >= 0) {
                            wbIndexes.add(deviceWideBandDatalist[j].getWbIndex());
                        }
                    }
                }
                _vlinkname = new StringBuilder(deviceNamePrefix);
                _vlinkname.append(ifDescription).append(":");
                if (deviceData.isEnableDynamicBG() && "arris".equals(deviceData.getDeviceConfig().getDeviceType())) {
                   _vlinkname.append(deviceMacLayerData.getIfIndex());
                } else {
                    Iterator<Integer> wbIndexIter = wbIndexes.iterator();
                    while (wbIndexIter.hasNext()) {
                        _vlinkname.append(wbIndexIter.next());
                    }
                }
                vlinkNameList.add(_vlinkname.toString());
                vlinkWB.put(_vlinkname.toString(), deviceWideBandDatalist);
                if(logcat.isDebugEnabled()){
                    logcat.debug("Getting vlink name for MAC :" +ifDescription +" with vlink name :"+ _vlinkname.toString() +"WB data :"+ Arrays.toString(deviceWideBandDatalist));
                }
            }
        }
    }
        
	/**
	 * Same naming as the seven-argument variant but always appends the sorted wideband indexes,
	 * never the MAC ifIndex.
	 */
	private void getVlinkName(String deviceNamePrefix, String ifDescription,
		DeviceWideBandData[][] tmpDeviceWideBandDatalist,
		List<String> vlinkNameList,
		Map<String, DeviceWideBandData[]> vlinkWB) {

          StringBuilder _vlinkname = null;
          Set<Integer> wbIndexes = new TreeSet<Integer>();
          DeviceWideBandData deviceWideBandDatalist[] = null;
          for (int i = 0; i < tmpDeviceWideBandDatalist.length; i++) {
            deviceWideBandDatalist = tmpDeviceWideBandDatalist[i];
            wbIndexes.clear();
            if (deviceWideBandDatalist != null) {
                for (int j = 0; j < deviceWideBandDatalist.length; j++) {
                    if (deviceWideBandDatalist[j] != null) {
                        if (deviceWideBandDatalist[j].getWideBandDescNum() >= 0) {
                            wbIndexes.add(deviceWideBandDatalist[j].getWbIndex());
                        }
                    }
                }
                _vlinkname = new StringBuilder(deviceNamePrefix);
                _vlinkname.append(ifDescription).append(":");
                Iterator<Integer> wbIndexIter = wbIndexes.iterator();
                while (wbIndexIter.hasNext()) {
                        _vlinkname.append(wbIndexIter.next());
                }
        	vlinkNameList.add(_vlinkname.toString());
		vlinkWB.put(_vlinkname.toString(), deviceWideBandDatalist);
                if(logcat.isDebugEnabled()){
                    logcat.debug("Getting vlink name for MAC :" +ifDescription +" with vlink name :"+ _vlinkname.toString() +"WB data :"+ Arrays.toString(deviceWideBandDatalist));
                }
                }
            }
        }

	/**
	 * Returns the legacy channels behind one wideband entry, ready to be added to a vlink. A
	 * negative wideband index yields an empty array without any lookup. Direction 1 reads the
	 * downstream wideband interface and 0 the upstream one; any other direction, or no primary
	 * channels, throws IllegalArgumentException. Channels already taken in this pass are left out,
	 * and the ones returned are recorded in addedChannels and addedIfIdx.
	 */
	private DeviceChannelData[] getPrimaryChannels(
	    DeviceQueryObserver observer, DeviceMacLayerData macLayerData,DeviceIfData ifData,
		DeviceWideBandData wbInterface, boolean isLogAll,List<String> addedChannels,List<String> addedIfIdx,short direction) {

		String ifDesc = ifData.getIfDescription();
		int wbIndex = wbInterface.getWbIndex();
		if(wbIndex<0) return new DeviceChannelData[0];

		ChannelData primaryChannelsRelatedToWB[] = null;
		if(1 == direction){
			primaryChannelsRelatedToWB =macLayerData.getWBInterface(wbInterface.getDescription())
				.getPrimaryChannelList(observer.getChannelList());
		}else if(0 == direction){
			primaryChannelsRelatedToWB =macLayerData.getUpWBInterface(wbInterface.getDescription())
				.getPrimaryChannelList(observer.getChannelList());
		}

		if (primaryChannelsRelatedToWB == null ||primaryChannelsRelatedToWB.length == 0) {
			logcat.error("No primary channel for mac layer "
				+ macLayerData.getDescription());
			throw new IllegalArgumentException(
				"No primary channel for mac layer "
				+ macLayerData.getDescription());
		}
		String channelSetIndex;
		Set<String> channelIndices = new HashSet<String>();
		boolean isUpstream = true;
		ArrayList deviceChannelResult = new ArrayList();
		for (int i = 0; i < primaryChannelsRelatedToWB.length; i++) {
			ifDesc = ifData.getIfDescription();
			int channelIndex = primaryChannelsRelatedToWB[i]
				.getChannelIndex();
			// Naming rules in order: a downstream description with a non-empty primary description
			// gives that description plus "-L" and the channel set, e.g. "Downstream 1/0/2-L5". A
			// downstream one whose last '/' follows "downstream" keeps the text up to the slash,
			// then the set, "-L" and the set. Upstream descriptions use the primary description
			// plus "-L" and the set. Anything else appends "-L" and the set to the interface
			// description, e.g. "Cable1/0-downstream-L5" when the primary description is empty.
			if (ifDesc.toLowerCase().lastIndexOf("downstream") > 0
				&& primaryChannelsRelatedToWB[i].getIfDescription() != null
				&& primaryChannelsRelatedToWB[i].getIfDescription()
				.length() > 0){
                                isUpstream = false;
                                ifDesc = primaryChannelsRelatedToWB[i].getIfDescription() + "-L"+primaryChannelsRelatedToWB[i].getChannelSetIndex();
			} else if (ifDesc.toLowerCase().lastIndexOf("downstream") > 0
				&& ifDesc.lastIndexOf('/') > ifDesc
				.toLowerCase().lastIndexOf("downstream")) {
                                isUpstream = false;
				ifDesc = ifDesc.substring(0, ifDesc.lastIndexOf('/')+1)+ primaryChannelsRelatedToWB[i].getChannelSetIndex()+"-L"+primaryChannelsRelatedToWB[i].getChannelSetIndex();
			} else if (ifDesc.toLowerCase().lastIndexOf("upstream") > 0
				&& ifDesc.lastIndexOf('/') > ifDesc
				.toLowerCase().lastIndexOf("upstream")) {
                                isUpstream = true;
				ifDesc = primaryChannelsRelatedToWB[i].getIfDescription() + "-L"+primaryChannelsRelatedToWB[i].getChannelSetIndex();
			} else if ((ifDesc.toLowerCase().lastIndexOf("upstream") > 0)) {
                                isUpstream = true;
				ifDesc = primaryChannelsRelatedToWB[i].getIfDescription() + "-L"+primaryChannelsRelatedToWB[i].getChannelSetIndex();
			} else {
                                ifDesc = ifDesc + "-L"+primaryChannelsRelatedToWB[i].getChannelSetIndex();
                        }
                        // The upstream channel mapping replaces the channel set only in the
                        // upstream cases; the last naming case does not touch isUpstream, so it
                        // keeps the previous channel's value (true on the first).
                        if(isUpstream && macLayerData.getUpChannelMapping(primaryChannelsRelatedToWB[i].getChannelSetIndex())!=null){
                            channelSetIndex = macLayerData.getUpChannelMapping(primaryChannelsRelatedToWB[i].getChannelSetIndex());
                        }else {
                           channelSetIndex = primaryChannelsRelatedToWB[i].getChannelSetIndex();
                        }
                        DeviceChannelData primaryChannel = new DeviceChannelData(primaryChannelsRelatedToWB[i].getChannelIndex(),
                                primaryChannelsRelatedToWB[i].getBw(),
					primaryChannelsRelatedToWB[i].getPrimaryBw(),ifDesc,channelSetIndex,primaryChannelsRelatedToWB[i].getOverlapParent());
			if (isLogAll) {
				logcat
					.info("New primary channel was found with data '"
					+ primaryChannel.toString()
					+"' for mac layer "
					+ macLayerData.getDescription());
			}

			// A channel is returned only if neither its description nor its "ifIndex_channelSet"
			// key was seen before; repeats are silently left out rather than reported.
			if (!addedChannels.contains(primaryChannel.getIfDescription())&& !addedIfIdx.contains(macLayerData.getIfIndex()+"_"+channelSetIndex)) {
				addedIfIdx.add(macLayerData.getIfIndex()+"_"+channelSetIndex);
				addedChannels.add(primaryChannel.getIfDescription());
				deviceChannelResult.add(primaryChannel);
			}
		}

		return (DeviceChannelData[]) deviceChannelResult
			.toArray(new DeviceChannelData[deviceChannelResult.size()]);
	}

	/**
	 * Compares a polled channel with its stored one and updates the stored one in place. New
	 * speeds use bwFactor from the device config, current speeds the stored factor of the vlink's
	 * direction. So PIR 1000 with bwFactor 90 against stored factor 80 gives 900 against 800 and
	 * counts as changed although the raw PIR is equal. The stored PIR and CIR take the raw new
	 * values. A differing channel set, built by getOverlappingChannelSet with isBG, replaces the
	 * stored one, keeps the old as previous and flags channel and vlink.
	 */
	private boolean checkChannelChanged(boolean debugEnabled,
		DeviceWideBandData deviceWideBandData,
		DeviceChannelData tmpDeviceChannelData,
		DeviceChannel channelInDb,
		DeviceIfData ifData, VLinkData.DeviceVLinks vlinkObjInDb, short bwFactor,
		short upFactor, short downFactor, int parentID,boolean isBG) {

		boolean channel_changed = false;

		long newPir = tmpDeviceChannelData.getPir();
		long newPirSpeed = (newPir * bwFactor / 100L);

		long newCir = tmpDeviceChannelData.getCir();
		long newCirSpeed = (newCir * bwFactor / 100L);

		long currentPir = channelInDb.getPir();
		long currentPirSpeed = (currentPir * (vlinkObjInDb
			.isUpstreamDirection() ? upFactor : downFactor) / 100L);

		long currentCir = channelInDb.getCir();
		long currentCirSpeed = (currentCir * (vlinkObjInDb
			.isUpstreamDirection() ? upFactor : downFactor) / 100L);

		String newChannelSetIndex = getOverlappingChannelSet(deviceWideBandData,tmpDeviceChannelData,parentID,isBG);
		String currChannelSetIndex = channelInDb.getChannelSetIndex();

		if ((newPir != currentPir) || (newPirSpeed != currentPirSpeed) || // PIR
			// changed?
			(newCir != currentCir) || (newCirSpeed != currentCirSpeed)) { // CIR
			// changed?

			printChannelDataChangedMessage(debugEnabled, channelInDb
				.getName(), currentPir, newPir, currentPirSpeed,
				newPirSpeed, channelInDb.getCir(), newCir,
				newChannelSetIndex, currChannelSetIndex);

			channelInDb.setPir(newPir);
			channelInDb.setCir(newCir);
			channel_changed = true;
		}

		if (!currChannelSetIndex.equals(newChannelSetIndex)) {
			printChannelDataChangedMessage(debugEnabled, channelInDb
				.getName(), currentPir, newPir, currentPirSpeed,
				newPirSpeed, channelInDb.getCir(), newCir,
				newChannelSetIndex, currChannelSetIndex);

			// The old set is kept as the previous one before the channel and its vlink are
			// flagged, so the change set shows both values.
			channelInDb.setChannelSetIndex(newChannelSetIndex);
			channelInDb.setPrevChannelSet(currChannelSetIndex);
			channelInDb.setChannelsetModified();
			vlinkObjInDb.setChannelSetModified();
			channel_changed = true;
		}
		return channel_changed;
	}

	private void printVlinkDataChangedMessage(boolean debugEnabled,
		String vlinkName, long currentIfSpeed, long newIfSpeed,
		long currentPirSpeed, long newPirSpeed) {
		// The debug flag is read once per compare pass and passed in, so no message text is built
		// when debug output is off.
		if (debugEnabled) {
			StringBuffer logStrBuff = new StringBuffer();
			logStrBuff.append(vlinkName);
			logStrBuff
				.append(" VlinkData speed was changed!!! currentIfSpeed=");
			logStrBuff.append(currentIfSpeed);
			logStrBuff.append(", new ifSpeed=");
			logStrBuff.append(newIfSpeed);
			logStrBuff.append(", current PIR=");
			logStrBuff.append(currentPirSpeed);
			logStrBuff.append(", new PIR=");
			logStrBuff.append(newPirSpeed);
			logcat.debug(logStrBuff.toString());
		}
	}

	private void printChannelDataChangedMessage(boolean debugEnabled,
		String channelName, long currentIfSpeed, long newIfSpeed,
		long currentPirSpeed, long newPirSpeed, long currentCir,
		long newCir, String newChSet, String curChSet) {
		// Variant that also reports the current and new channel set index.
		if (debugEnabled) {
			StringBuffer logStrBuff = new StringBuffer();
			logStrBuff.append(channelName);
			logStrBuff
				.append(" Channel speed/ChSetIndex was changed!!! currentIfSpeed=");
			logStrBuff.append(currentIfSpeed);
			logStrBuff.append(", new ifSpeed=");
			logStrBuff.append(newIfSpeed);
			logStrBuff.append(", current PIR=");
			logStrBuff.append(currentPirSpeed);
			logStrBuff.append(", new PIR=");
			logStrBuff.append(newPirSpeed);
			logStrBuff.append(", current CIR=");
			logStrBuff.append(currentCir);
			logStrBuff.append(", new CIR=");
			logStrBuff.append(newCir);
			logStrBuff.append(", current ChSetIndex=");
			logStrBuff.append(curChSet);
			logStrBuff.append(", new ChSetIndex=");
			logStrBuff.append(newChSet);
			logcat.debug(logStrBuff.toString());
		}
	}

	private void printChannelDataChangedMessage(boolean debugEnabled,
		String channelName, long currentIfSpeed, long newIfSpeed,
		long currentPirSpeed, long newPirSpeed, long currentCir,
		long newCir) {
		// Variant without channel set indexes.
		if (debugEnabled) {
			StringBuffer logStrBuff = new StringBuffer();
			logStrBuff.append(channelName);
			logStrBuff
				.append(" Channel speed/ChSetIndex was changed!!! currentIfSpeed=");
			logStrBuff.append(currentIfSpeed);
			logStrBuff.append(", new ifSpeed=");
			logStrBuff.append(newIfSpeed);
			logStrBuff.append(", current PIR=");
			logStrBuff.append(currentPirSpeed);
			logStrBuff.append(", new PIR=");
			logStrBuff.append(newPirSpeed);
			logStrBuff.append(", current CIR=");
			logStrBuff.append(currentCir);
			logStrBuff.append(", new CIR=");
			logStrBuff.append(newCir);
			logcat.debug(logStrBuff.toString());
		}
	}

	private void printVlinkMacLayerChangedMessage(boolean debugEnabled,
		String vlinkName, int currentParentId, int newParentId) {
		// Reports a vlink's move from one MAC layer ifIndex to another.
		if (debugEnabled) {
			StringBuffer logStrBuff = new StringBuffer();
			logStrBuff.append(vlinkName);
			logStrBuff.append(" VlinkData mac layer IF id was changed!!!"
				+ " current mac if=");
			logStrBuff.append(currentParentId);
			logStrBuff.append(", new if id=");
			logStrBuff.append(newParentId);
			logcat.debug(logStrBuff.toString());
		}
	}

	/**
	 * Compare and mark device giaddrs changes
	 * 
	 * 
	 * @param deviceAlias
	 *            - old giaddr from repository
	 * @param obsGiaddrValue
	 *            - new giaddr discovered from device
	 * @param vlinkData
	 *            - [Output parameter]notify added giaddrs
	 */
	public void compareAndMarkDeviceGiaddr(VLinkData.Giadder[] deviceAlias,
		String obsGiaddrValue, VLinkData vlinkData) {
		// Marks observed aliases missing from the stored ones as added, and stored ones no longer
		// observed as removed, e.g. stored g1 and g2 with observed "g2;g3" adds g3 and removes g1.
		// A stored alias is taken off the map at its first match, so an observed repeat of it
		// counts as added; an unknown repeat such as "g3;g3" is added twice.
		HashMap giaddrMap = new HashMap();
		String aliasVal = null;
		for (int i = 0; i < deviceAlias.length; i++) {
			giaddrMap.put(deviceAlias[i].getValue(), deviceAlias[i]
				.getValue());
		}

		StringTokenizer strToken = new StringTokenizer(obsGiaddrValue, ";");

		while (strToken.hasMoreTokens()) {
			aliasVal = strToken.nextToken();
			if (giaddrMap.get(aliasVal) != null) {
				giaddrMap.remove(aliasVal);
			} else {
				vlinkData.addAddGiaddrChange(aliasVal);
			}
		}

		// Those left in the giaddr Map were removed!
		Iterator iter = giaddrMap.values().iterator();
		while (iter.hasNext()) {
			vlinkData.addRemovedGiaddrChange(iter.next().toString());
		}
	}

	/**
	 * Provide Sce repository data
	 * 
	 * 
	 */
	public static class SceRepositoryData {

		public String toString() {
			return super.toString();
		}

		/**
		 * get the list of free Vlinks - Vlinks created but not used by any
		 * device
		 */
		public VLinkData getNonExistingVlinks(SceObject sceObj) {
			// Free vlinks are searched only within the SCE's valid index range, and the log flag
			// is taken from the global configuration.
			VLinkData vlinkData = new VLinkData();
			DBFactory.getDataRepository()
				.getAllFreeVlinksRelatedToSce(
				sceObj.getSceName(),
				vlinkData,
				sceObj.getMinValidVlinkIndexInSce(),
				sceObj.getMaxValidVlinkIndexInSce(),
				VLinkConfiguration.getInstanace()
				.isLogAll());
			return vlinkData;
		}

		/**
		 * Get Vlinks between range (without prefix)
		 * 
		 * @param sceName
		 *            - current SCE name
		 * @param lastBulkIndex
		 *            - next boundary of first vlink
		 * @param bulkNumOfVlinks
		 *            - number of vlinks to return
		 * @return - vlinks
		 */
		public VLinkData.DeviceVLinks[] getVLinksInRange(String sceName,String lastBulkIndex, int bulkNumOfVlinks) {
			// Paging: the repository returns up to the bulk count of vlinks after the given
			// boundary.
			return DBFactory.getDataRepository().getVlinksInRange(sceName, lastBulkIndex,bulkNumOfVlinks);
		}

		/**
		 * Get Vlinks between range (With prefix)
		 * 
		 * @param sceName
		 *            - current SCE name
		 * @param lastBulkIndex
		 *            - next boundary of first vlink
		 * @param bulkNumOfVlinks
		 *            - number of vlinks to return
		 * @param prefix
		 *            - search string
		 * @return - vlink records
		 */
		public VLinkData.DeviceVLinks[] getVLinksInRangeWithPrefix(String sceName,String lastBulkIndex,int bulkNumOfVlinks,String prefix) {
			// Same paging as getVLinksInRange, restricted by the prefix search string.
			return DBFactory.getDataRepository().getVlinksPrefix(sceName, lastBulkIndex,bulkNumOfVlinks, prefix);
		}

		/**
		 * Get Subscribers relate to vlink (with/without prefix)
		 * 
		 * @param vlinkId
		 *            - Vlink ID
		 * @param direction
		 *            - up or down
		 * @param customProperty
		 *            - v6
		 * @param lastBulkIndex
		 *            - first boundary
		 * @param bulkNumOfVlinks
		 *            - number of subscribers
		 * @param prefix
		 *            - search string
		 * @return - subscribers
		 */
		public String[] getSubscribersRelatedToVlink(int vlinkId,
			String direction, long customProperty, String lastBulkIndex,int bulkNumOfVlinks, String prefix) {
			// Delegates directly; the direction is passed as text and the paging arguments as in
			// the vlink queries.
			return DBFactory
				.getDataRepository()
				.getSubscribersRelatedToVlinks(vlinkId, direction,customProperty, lastBulkIndex,bulkNumOfVlinks, prefix);
		}

		/**
		 * get subscribers related to device
		 * 
		 * @param customProperty
		 *            - v4 or v6
		 * @param directionAsString
		 *            - up , down
		 * @param isIntroducedSubscribers
		 *            - subscribers need to be introduced to SCM/CM
		 * @return subscribers
		 */
		public String[] getSubsRelatedToDevice(long customProperty,
			String[] directionAsString, boolean isIntroducedSubscribers) {
			return DBFactory.getDataRepository()
				.getSubsRelatedToDevice(customProperty,
				directionAsString, isIntroducedSubscribers);
		}

		/**
		 * Get subscriber on some device
		 * 
		 * @param customProperty
		 *            - giaddr value
		 * @param directionAsString
		 *            - up,down
		 * @param queryMode
		 *            - mode
		 * @param subscriberMode
		 *            - IP/MAC
		 * @return The subscribers
		 */
		public String[] getSubscriberOnDevice(long customProperty,
			String[] directionAsString, String queryMode,
			String subscriberMode, boolean isIntroducedSubscribers) {
			return DBFactory.getDataRepository()
				.getSubscriberOnDevice(customProperty,
				directionAsString, queryMode, subscriberMode,
				isIntroducedSubscribers);
		}

    /**
     * 
     * @param sceName
     * @return 
     */
		public VLinkData[] removeSceFromVLM(String sceName) {
			// The repository removes the SCE and returns the VLinkData it produces.
			return DBFactory.getDataRepository().removeSceFromVLM(sceName);
		}

		/**
		 * 
		 * @param sceName
		 * @return SCE max possible vlinks
		 */
		public int getSceMaxPossibleVlinks(String sceName) {
			return DBFactory.getDataRepository().getSceMaxPossibleVlinks(
				sceName);
		}

		/**
		 * return number of free vlink ID
		 * 
		 * @param sceName
		 * @param direction
		 * @return
		 */
		public int getSceNumFreeVlinkId(String sceName, short direction) {
			// Direction uses the same codes as the rest of this class: 0 is up and 1 is down.
			return DBFactory.getDataRepository()
                                .countFreeVlinksRelatedToSce(sceName, direction);
		}

		/**
		 * Returns an array list with all the channelIndices associated with the SCE
		 * @param sceName
		 */
		public ArrayList[] getChannelIndicesAssociatedWithSCE(String sceName) {
			return DBFactory.getDataRepository().getAllChannelsAssociatedToSCE(
				sceName);
		}
	}

	/**
	 * Indexed by the direction codes used here: 0 gives "up" and 1 gives "down".
	 */
	public static final String[] DIRECTION_DESCRIPTION = { "up", "down" };
	/**
	 * Size and slot positions of the array returned by getFormatedInfo.
	 */
	public static final int REPOSITORY_DATA_SIZE = 3;
	public static final int REPOSITORY_DATA_GIADDR_POS = 0;
	public static final int REPOSITORY_DATA_VLINK_DATA_POS = 1;
	public static final int REPOSITORY_DATA_VLINK_COUNT_POS = 2;

}
