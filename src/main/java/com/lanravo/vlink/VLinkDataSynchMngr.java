/*
 * Runs two flows against the device repository and the mapping interface. After a device query,
 * synchronizeDeviceOperation has the repository store the new state and return the change set,
 * strips removed vlinks from subscribers under each current giaddr, and then sends only the
 * changes to the legs. A query that did not complete, or any failure on the way, goes to
 * updateQueryOperationFailed instead. synchronizeLegOperation and synchronizeDevice instead push
 * the full repository content of each device. setMBeanServer has to be called first, since the
 * mapping interface and the leg checks use that server.
 */
package com.lanravo.vlink;

import com.lorsaza.management.common.IPUtilities;
import com.lorsaza.management.common.MBeanNames;
import com.lorsaza.management.smm.database.DBFactory;
import com.lanravo.vlink.device.DeviceContainer;
import com.lanravo.vlink.device.DeviceData;
import com.lanravo.vlink.device.DeviceMappingInterface;
import com.lanravo.vlink.device.DeviceQueryObserver;
import com.lanravo.vlink.device.DeviceRepositoryData;
import com.lanravo.vlink.device.cmts.CmtsUBR7200MappingInterface;
import com.lanravo.vlink.sce.SceContainer;

import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

/**
 * Brings the repository and the legs' mapping tables in line with a finished device query, and
 * sends an SCE's full mapping tables to the legs.
 */
public final class VLinkDataSynchMngr {

	private static final VLinkDataSynchMngr INSTANCE = new VLinkDataSynchMngr();
	private static final Logger logCat = Logger.getLogger(VLinkDataSynchMngr.class);

	/**
	 * Stays null until setMBeanServer is called; each mapping interface is built with the value
	 * current at that moment.
	 */
	private MBeanServer mbeanServer = null;

	private VLinkDataSynchMngr() {
	}

	public static VLinkDataSynchMngr getInstance() {
		return INSTANCE;
	}

	/**
	 * The MBeanServer in which the manager and the legs are registered.
	 */
	public void setMBeanServer(MBeanServer mbeanServer) {
		this.mbeanServer = mbeanServer;
	}

	private DeviceMappingInterface getMappingInterface() {
		// A new CmtsUBR7200MappingInterface is made on every call, so every device goes through
		// this one implementation whatever its device type.
		return new CmtsUBR7200MappingInterface(mbeanServer);
	}

	/**
	 * Stores what a completed query found and sends the changes to the legs; a failed query only
	 * tells the legs that it failed.
	 */
	public void synchronizeDeviceOperation(DeviceQueryObserver observer, String sceName) {
		DeviceData device = observer.getDeviceData();
		DeviceMappingInterface mapping = getMappingInterface();
		// Any status other than QUERY_COMPLETE is reported as a failure and nothing is stored.
		if (observer.getLastQueryStatusIdx() != DeviceQueryObserver.QUERY_COMPLETE) {
			mapping.updateQueryOperationFailed(device);
			return;
		}
		try {
			DeviceRepositoryData repository = device.getRepositoryData();
			// Passed in empty for the repository call to fill. It then supplies the giaddrs for
			// removeVlinksFromSubs and is sent beside the change set.
			VLinkData newRepositoryData = new VLinkData();
			// The observer's addresses are joined with GIADDR_TOKEN into the single string that
			// the repository call takes, so {a, b} becomes a, the token, then b.
			String giaddrs = String.join(DeviceQueryObserver.GIADDR_TOKEN, observer.getIpArray());
			VLinkData changes = repository.UpdateDeviceInRepositoryAndReturnUpdated(device, sceName, observer, giaddrs,
					newRepositoryData, device.getDeviceType());
			// A null change set is treated the same as a failed query.
			if (changes == null) {
				mapping.updateQueryOperationFailed(device);
				return;
			}
			// Runs before the mapping update, so subscribers have already lost the removed vlinks
			// by the time the legs hear of the change.
			removeVlinksFromSubs(repository, changes, newRepositoryData);
			// Passes false as the last argument, while synchronizeDevice passes true with the full
			// data as both the change set and the new state.
			mapping.updateMappingsVLinkChanged(device, observer.getDeviceUsedIp(), changes, newRepositoryData,
					device.isLogAll(), false);
		} catch (Exception e) {
			logCat.error("Failed to synchronize the query of device " + device.getName(), e);
			mapping.updateQueryOperationFailed(device);
		}
	}

	/**
	 * Subscribers lose the vlinks that the query found removed.
	 */
	private void removeVlinksFromSubs(DeviceRepositoryData repository, VLinkData changes, VLinkData newRepositoryData) {
		List<VLinkData.DeviceVLinks> removed = new ArrayList<VLinkData.DeviceVLinks>();
		for (VLinkData.DeviceVLinks vlink : changes.getAllVlinks()) {
			if (vlink.isDeleted()) {
				removed.add(vlink);
			}
		}
		if (removed.isEmpty()) {
			return;
		}
		VLinkData.DeviceVLinks[] removedArray = removed.toArray(new VLinkData.DeviceVLinks[removed.size()]);
		// Only giaddrs of the new state are visited, so a giaddr that the query dropped is not
		// passed here.
		for (VLinkData.Giadder giaddr : newRepositoryData.getAllGiaddr()) {
			repository.removeVlinksFromSubs(removedArray, IPUtilities.parseDottedIpToLong(giaddr.getValue()));
		}
	}

	/**
	 * Sends the full mapping tables of every device of the SCE to the legs, then reports the SCE
	 * done to status; with no leg started nothing is delivered and nothing is reported.
	 */
	public void synchronizeLegOperation(String sceName, VlinkMappingSyncStatus status) {
		DeviceData[] devices = DeviceRepositoryData.getDeviceDataList();
		for (int i = 0; i < devices.length; i++) {
			// sceName must not be null, because equals is called on it. Devices are matched by the
			// SCE recorded in the repository list.
			if (sceName.equals(devices[i].getSceName())) {
				// The container's live device is preferred; the repository list entry is used when
				// the container has no device of that name.
				DeviceData device = DeviceContainer.getInstance().getDevice(devices[i].getName());
				synchronizeDevice(device == null ? devices[i] : device);
			}
		}
		// The check comes after every device has been sent, so the updates are tried even with no
		// leg started; only the completion report depends on a started leg.
		if (isLegStarted(mbeanServer, MBeanNames.RDR_DHCP_LEG) || isLegStarted(mbeanServer, MBeanNames.IPDR_LEG)) {
			status.sceSynchronizationCompletion(sceName);
		} else {
			logCat.warn("No leg is started, the mapping tables of SCE " + sceName + " were not delivered");
		}
	}

	/**
	 * Whether the leg is registered in the MBeanServer and started.
	 */
	static boolean isLegStarted(MBeanServer mbeanServer, ObjectName leg) {
		try {
			// A missing registration or any value other than Boolean.TRUE gives false; an
			// exception while reading is logged and also gives false.
			return mbeanServer.isRegistered(leg) && Boolean.TRUE.equals(mbeanServer.getAttribute(leg, "isStarted"));
		} catch (Exception e) {
			logCat.error("Failed to read isStarted of " + leg, e);
			return false;
		}
	}

	/**
	 * Sends the device's full mapping tables, as the repository holds them, to the legs.
	 */
	public void synchronizeDevice(DeviceData device) {
		VLinkData.DeviceIndices indices = DBFactory.getDataRepository().getDevice(device.getName());
		// A device that the data repository does not know is skipped and nothing is sent for it.
		if (indices == null) {
			return;
		}
		VLinkData fullData = device.getRepositoryData().getAllRepositoryInfoToSynch(
				SceContainer.getInstance().getSceObject(device.getSceName()));
		// fullData goes in as both the change set and the new state, with the address taken from
		// the repository record rather than from the device object.
		getMappingInterface().updateMappingsVLinkChanged(device, indices.getDeviceIP(), fullData, fullData,
				device.isLogAll(), true);
	}
}
