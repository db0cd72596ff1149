package com.lanravo.vlink.device;

import com.lorsaza.management.common.userlog.UserLogMessages;
import com.lanravo.vlink.UserLog;
import com.lanravo.vlink.VLinkMngrMBean;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * This defines a container for devices and their data. The device container is
 * nothing but a collection of DeviceData objects.
 * 
 */
public final class DeviceContainer {
    /**
     * Get reference to DeviceContainer
     */
    public static DeviceContainer getInstance() {
        // Single instance, created eagerly when the class loads.
        return CONTAINER;
    }

    /**
     * This method removes all the existing devices in the container.
     */
    public void stop() {
        // All three maps are cleared under the deviceMap lock, the lock every multi-map update in
        // this class uses.
        synchronized (deviceMap) {
            deviceMap.clear();
            dynamicDeviceMap.clear();
            nameToAndFromSysName.clear();
        }
        synchronized (this) {
            deviceIpNameMap.clear();
        }
    }

    /**
     * method to get a device from the device container.
     * 
     * @param deviceName
     *            - hostname or IP address of the device.
     * @return - DeviceData object for the device
     */
    public DeviceData getDevice(String deviceName) {
        return getDevice(deviceName, false, (short) 0);
    }

    /**
     * method to get a device from the device container.
     * 
     * @param deviceName
     *            (IN)-hostname or IP address of the device.
     * @param createIfNotExist
     *            (IN) If true, create a device if it does not exist.
     * @param type
     *            (IN) type of the device to create.
     * @return - DeviceData object for the device
     */
    public synchronized DeviceData getDevice(String deviceName, boolean createIfNotExist, short type) {

        // The lookup runs under the container's own lock, the one addDevice takes, so two callers
        // cannot both create the same device.
        DeviceData device = (DeviceData) deviceMap.get(deviceName);
        if (createIfNotExist && device == null) {
            device = new DeviceData(deviceName, null, type, false);
            // addDevice returns null once MAX_NUMBER_OF_DEVICES is reached. The caller then gets
            // null even though createIfNotExist was true.
            if (addDevice(deviceName, device) == null) {
                return null;
            }
        }

        return device;
    }

    /**
     * returns all the devices in the container.
     */
    public DeviceData[] getAllDevices() {
        synchronized (deviceMap) {
            return (DeviceData[]) deviceMap.values().toArray(new DeviceData[deviceMap.size()]);
        }
    }

    /**
     * Returns a set of all the device names for all the dynamic devices.
     */
    public String[] getAllDynamicDeviceNames() {
        return (String[]) dynamicDeviceMap.keySet().toArray(new String[dynamicDeviceMap.size()]);
    }

    /**
     * Returns true, if there is at least one dynamic device.
     */
    public final boolean isAtLeastOneDynamicDeviceExist() {
        return dynamicDeviceMap.isEmpty() ? false : true;
    }

    /**
     * checks if a given device name is a static device or a dynamic device.
     * 
     * @param deviceName
     */
    public final boolean isStaticDevice(String deviceName) {
        // Any name absent from the dynamic map counts as static, including names not in the
        // container at all.
        return dynamicDeviceMap.get(deviceName) == null ? true : false;
    }
    
    public synchronized void addToDeviceIpMap(String deviceIp , String deviceName){
    	logcat.info("Adding deviceIp " + deviceIp + " deviceName " + deviceName);
    	// A later call for the same IP replaces the earlier name.
    	deviceIpNameMap.put(deviceIp , deviceName);
    }

    /**
     * Adds a new device to the container
     * 
     * @param deviceName
     *            - name of the device to be added to the container
     * @param device
     *            - device object to be added.
     * @return - the added device data, or null if the device limit is reached.
     */
    public synchronized DeviceData addDevice(String deviceName, DeviceData device) {

        synchronized (deviceMap) {
            // The limit is checked before the put. At the limit, even re-adding an existing name
            // is rejected.
            if (deviceMap.size() >= MAX_NUMBER_OF_DEVICES) {
                logcat.error("System can not handle more than " + MAX_NUMBER_OF_DEVICES + " devices, failed to add device " + deviceName);
                return null;
            }

            // An existing entry under the same name is replaced, with its dynamic and sysName
            // entries.
            if (deviceMap.put(deviceName, device) != null) {
                dynamicDeviceMap.remove(deviceName);
                Object oldSysName = nameToAndFromSysName.remove(deviceName);
                if (oldSysName != null) {
                    nameToAndFromSysName.remove(oldSysName);
                }
            }

            if (!device.isStaticType()) {
                dynamicDeviceMap.put(deviceName, device);
            }

            String sysName = device.getSysName();
            if (sysName != null) {
                // nameToAndFromSysName keeps both directions in one map, name to sysName and
                // sysName to name. Every removal must drop both keys.
                nameToAndFromSysName.put(deviceName, sysName);
                nameToAndFromSysName.put(sysName, deviceName);
            }

        }
        // Generate the log message.
        String message = UserLogMessages.get(VLinkMngrMBean.getUserLogName() + ".AddDeviceToVLM", new String[] { deviceName });

        // Log the message.
        UserLog.info(VLinkMngrMBean.getCategory(), message);

        return device;
    }

    /**
     * it is used when a new device is discovered and it has a dns name entry
     * which is different from its IP address.
     * 
     * @param deviceName
     *            - IP address of the device
     * @param hostName
     *            - discovered host name of the device
     * @return - false if the device is unknown or the host name is already in use
     */
    public final boolean setDeviceHostName(String deviceName, String hostName) {

        synchronized (deviceMap) {
            Object deviceObj = deviceMap.get(deviceName);

            if (deviceObj == null) {
                // Generate the log message.
                String message = UserLogMessages.get(VLinkMngrMBean.getUserLogName() + ".hostNameFailure", new String[] { hostName, deviceName });

                // Log the message.
                UserLog.warn(VLinkMngrMBean.getCategory(), message);

                return false;
            }

            String lclSysName = hostName;
            boolean retVal = true;

            // check if sysName already assigned for this device
            Object hostNameOwner = nameToAndFromSysName.get(hostName);
            // The host name already maps to a different device. This device then falls back to its
            // own IP as sysName and the call returns false.
            if (hostNameOwner != null && !hostNameOwner.equals(deviceName)) {

                // Generate the log message.
                String message = UserLogMessages.get(VLinkMngrMBean.getUserLogName() + ".hostNameDuplication", new String[] { hostName,
                // this is the IP
                        translateToSysName(deviceName),
                        // this is the new selected IP
                        translateToSysName(hostNameOwner.toString()) });

                // Log the message.
                UserLog.error(VLinkMngrMBean.getCategory(), message);

                // keeping the IP address as the sysName when duplicate
                // name found
                lclSysName = deviceName;
                Object oldSysName = nameToAndFromSysName.remove(deviceName);
                if (oldSysName != null) {
                    nameToAndFromSysName.remove(oldSysName);
                }
                nameToAndFromSysName.put(deviceName, lclSysName);
                retVal = false;
            } else {
                // if sysName - name mapping exits, remove it.
                Object oldSysName = nameToAndFromSysName.remove(deviceName);
                if (oldSysName != null) {
                    nameToAndFromSysName.remove(oldSysName);
                }
                nameToAndFromSysName.put(deviceName, lclSysName);
                nameToAndFromSysName.put(lclSysName, deviceName);
            }

            ((DeviceData) deviceObj).setSysName(lclSysName);
            
            return retVal;

        }
    }

    /**
     * removes a device from the container.
     * 
     * @param deviceName
     * @return - deviceData object of the removed device.
     */
    public DeviceData removeDevice(String deviceName) {

        DeviceData data = null;
        synchronized (deviceMap) {
            data = (DeviceData) deviceMap.remove(deviceName);
            if (data == null) {
                logcat.info("Device was already removed from container " + deviceName);
                return null;
            }

            Object objValue = null;
            if (!data.isStaticType()) {
                objValue = dynamicDeviceMap.remove(deviceName);
                if (objValue != null) {
                    dynamicDeviceMap.remove(objValue);
                }
            }

            // Remove the forward entry, then its reverse entry found through the value.
            objValue = nameToAndFromSysName.remove(deviceName);
            if (objValue != null) {
                nameToAndFromSysName.remove(objValue);
            }

            // The device's own sysName is removed as a key too, in case the map held it under a
            // different pairing.
            String sysName = data.getSysName();
            if (sysName != null) {
                nameToAndFromSysName.remove(sysName);
            }
        }
        synchronized (this) {
            deviceIpNameMap.values().remove(deviceName);
        }
        // Generate the log message.
        String message = UserLogMessages.get(VLinkMngrMBean.getUserLogName() + ".RemoveDeviceFromVLM", new String[] { deviceName });

        // Log the message.
        UserLog.info(VLinkMngrMBean.getCategory(), message);

        return data;
    }

    /**
     * returns device name for the device ip address passed.
     * 
     * @param deviceIp
     * @return - returns an empty string if the device does not exist in the container.
     */
    public String getDeviceName(String deviceIp) {
        // Linear scan over all devices. deviceIp must be non-null.
        synchronized (deviceMap) {
            Iterator it = deviceMap.keySet().iterator();
            DeviceData deviceData = null;
            while (it.hasNext()) {
                String deviceName = (String) it.next();
                deviceData = (DeviceData) deviceMap.get(deviceName);
                if (deviceIp.equals(deviceData.getDeviceIp())) {
                    return deviceName;
                }
            }
        }
        return "";
    }
    
    public String getDeviceNameSimplified (String deviceIp){
    	// Returns null for an unknown IP, unlike getDeviceName, which returns "".
    	return deviceIpNameMap.get(deviceIp);
    }

    /**
     * finds out the device name for a given host name of a device.
     * 
     * @param hostName
     * @return - the passed name if no mapping is found.
     */
    public String translateSysNameToDeviceName(String hostName) {
        // fast check to see if the passed string name itself is the IP
        // address
        // of a device.
        Object obj = deviceMap.get(hostName);
        // A direct device-name hit resolves only for static devices. Dynamic devices get the input
        // back untranslated.
        if (obj != null) {
            DeviceData device = (DeviceData) obj;
            if (device.isStaticType()) {
                return device.getName();
            }

            if (logcat.isDebugEnabled()) {
                logcat.debug("Skipping translating sysName for '" + hostName + "' as it is a dynamic device");
            }

            return hostName;
        }

        // Because the map holds both directions, this reverse lookup also resolves a sysName to
        // its device name.
        obj = nameToAndFromSysName.get(hostName);
        if (obj == null) {
            return hostName;
        }

        return obj.toString();
    }

    /**
     * returns the host name for a given node in the network. This method does
     * not do DNS lookup.
     * 
     * @param hostName
     */
    public String translateToSysName(String hostName) {

        Object obj = deviceMap.get(hostName);
        if (obj != null) {
            DeviceData device = (DeviceData) obj;
            // A known device without a sysName yields the passed name unchanged.
            if (device.getSysName() != null) {
                return device.getSysName();
            } else {
                logcat.info("Could not find device name for sysName '" + hostName + "' using sysName, '" + hostName + "' as for the deviceName");
                return hostName;
            }
        }

        // A sysName maps back to its device name: it is already the host name.
        obj = nameToAndFromSysName.get(hostName);
        if (obj == null || deviceMap.containsKey(obj)) {
            return hostName;
        }

        return obj.toString();
    }

    /**
     * resets the status of all static devices in the container.
     */
    public void resetDirtyBIT() {
        synchronized (deviceMap) {
            Iterator iter = deviceMap.values().iterator();
            DeviceData device = null;
            while (iter.hasNext()) {
                device = (DeviceData) iter.next();
                // Dynamic devices keep their status.
                if (device.isStaticType()) {
                    device.resetStatus();
                }
            }
        }
    }

    /**
     * returns string representation of all the data objects in the container.
     * This method is designed for debugging purpose only. Don't think of using
     * this inside any logic, as it can take various forms.
     */
    public String toString() {
        StringBuffer str = new StringBuffer();
        synchronized (deviceMap) {
            Iterator iter = deviceMap.values().iterator();
            while (iter.hasNext()) {
                // The list ends with a trailing ", " before the separator.
                str.append(((DeviceData) iter.next()).getName() + ", ");
            }
            str.append(VLinkMngrMBean.LINE_SEPARATOR);
            str.append("nameToAndFromSysName=" + nameToAndFromSysName);
        }
        return str.toString();
    }

    /**
     * returns the information contained in the devices managed by the system.
     */
    public String getExtractedInfo() {
        String lineSeparator = System.getProperty("line.separator");
        StringBuffer str = new StringBuffer();

        synchronized (deviceMap) {
            Iterator iter = deviceMap.values().iterator();
            while (iter.hasNext()) {

                str.append(((DeviceData) iter.next()).toString() + lineSeparator);
            }
        }
        return str.toString();
    }

    /** do not permit default constructor usage */
    private DeviceContainer() {
    }

    /**
     * holds the device names by key and instance of device data as value.
     */
    private HashMap deviceMap = new HashMap();
    private HashMap<String, String> deviceIpNameMap = new HashMap();
    /**
     * Holds the dynamic devices by device name as key and instance of device
     * data as values.
     */
    private HashMap dynamicDeviceMap = new HashMap();

    /**
     * holds the IP - Dns name mapping for all the devices.
     */
    private HashMap nameToAndFromSysName = new HashMap();
    
  
    private static final DeviceContainer CONTAINER = new DeviceContainer();

    /**
     * determines the maximum number of devices that can be supported within the
     * system.
     */
    private static final int MAX_NUMBER_OF_DEVICES = 10000;

    /**
     * Log4j logger object for logging any messages from the DeviceDataContainer
     * class.
     */
    private final Logger logcat = Logger.getLogger(DeviceContainer.class);

}
