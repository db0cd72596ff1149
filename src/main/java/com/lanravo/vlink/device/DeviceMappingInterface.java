/*
 * Abstract base whose subclasses handle two callbacks, a vlink change and a failed device query.
 * Subclasses share the protected MBeanServer given at construction and the class logger.
 */
package com.lanravo.vlink.device;

import com.lanravo.vlink.VLinkData;

import javax.management.MBeanServer;

import org.apache.log4j.Logger;

/**
 * Builds a device's mapping tables from its vlink changes and sends them to the legs through the
 * manager MBean of the given MBeanServer.
 */
public abstract class DeviceMappingInterface {

	/**
	 * Static and keyed to this base class, so all subclasses log under one category.
	 */
	protected static final Logger logCat = Logger.getLogger(DeviceMappingInterface.class);

	protected final MBeanServer mbeanServer;

	protected DeviceMappingInterface(MBeanServer mbeanServer) {
		this.mbeanServer = mbeanServer;
	}

	public abstract void updateMappingsVLinkChanged(DeviceData device, String deviceIp, VLinkData vlinkChangedData,
			VLinkData newRepositoryVLinkData, boolean isLogAll, boolean isFullSync);

	public abstract void updateQueryOperationFailed(DeviceData currentDevice);
}
