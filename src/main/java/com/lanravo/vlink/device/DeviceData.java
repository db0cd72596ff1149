/*
 * Mutable record of one managed device that the container and query code keep up to date. Its
 * identity (name, type, static flag) is fixed, while the address, host name, SCE name and settings
 * can be replaced later. Query state and its reason change together under the object's lock. The
 * repository view is created lazily on first request.
 */
package com.lanravo.vlink.device;

import com.lanravo.vlink.sce.SceObject;

import java.util.ArrayList;

/**
 * A device of the manager: its name, host name, address, SCE, settings and the state of its last
 * query. Static devices come from the settings; dynamic ones are created when first seen.
 */
public class DeviceData {

	private final String name;
	private String sysName;
	private final short deviceType;
	private final boolean isStatic;
	private String sceName = null;
	private String deviceIp = null;
	/**
	 * Gives isLogAll and isEnableDynamicBG a config to read before any setDeviceConfig call.
	 */
	private DeviceConfig deviceConfig = new DeviceConfig("cisco", "public", 161, (short) 100, (short) 100, false,
			false, false);
	/**
	 * Index into DeviceQueryObserver.QUERY_STATUS; getQueryStateDescription throws
	 * ArrayIndexOutOfBoundsException on a value outside that array.
	 */
	private short queryState = DeviceQueryObserver.QUERY_NOT_STARTED;
	private String queryStateReason = null;
	/**
	 * The getter returns this list itself, not a copy, so callers change it in place.
	 */
	private final ArrayList mainIpCollection = new ArrayList();
	private boolean importSubsIntoDB = false;
	private DeviceRepositoryData repositoryData = null;

	public DeviceData(String name, String sysName, short deviceType, boolean isStatic) {
		this.name = name;
		this.sysName = sysName;
		this.deviceType = deviceType;
		this.isStatic = isStatic;
	}

	public String getName() {
		return name;
	}

	public String getSysName() {
		return sysName;
	}

	public void setSysName(String sysName) {
		this.sysName = sysName;
	}

	public short getDeviceType() {
		return deviceType;
	}

	public boolean isStaticType() {
		return isStatic;
	}

	public String getSceName() {
		return sceName;
	}

	/**
	 * Only the SCE's name is kept; the SCE itself is found by name in the SCE container.
	 */
	public void setSce(String sceName, SceObject sce) {
		this.sceName = sceName;
	}

	public String getDeviceIp() {
		return deviceIp;
	}

	public void setDeviceIp(String deviceIp) {
		this.deviceIp = deviceIp;
	}

	public DeviceConfig getDeviceConfig() {
		return deviceConfig;
	}

	public void setDeviceConfig(DeviceConfig deviceConfig) {
		this.deviceConfig = deviceConfig;
	}

	public boolean isLogAll() {
		return deviceConfig.isLogAll();
	}

	public boolean isEnableDynamicBG() {
		return deviceConfig.isEnableDynamicBG();
	}

	public ArrayList getMainIpCollection() {
		return mainIpCollection;
	}

	/**
	 * Synchronized so a reader never pairs one query's state with another query's reason.
	 */
	public synchronized void setQueryState(short state, String reason) {
		queryState = state;
		queryStateReason = reason;
	}

	/**
	 * The state's text, with the failure reason when there is one.
	 */
	public synchronized String getQueryStateDescription() {
		String state = DeviceQueryObserver.QUERY_STATUS[queryState];
		// A reason "timeout" turns a state text S into "S (timeout)".
		return queryStateReason == null ? state : state + " (" + queryStateReason + ")";
	}

	public synchronized void resetStatus() {
		setQueryState(DeviceQueryObserver.QUERY_NOT_STARTED, null);
	}

	public void setImportSubsIntoDB(boolean importSubsIntoDB) {
		this.importSubsIntoDB = importSubsIntoDB;
	}

	/**
	 * The repository view of this device.
	 */
	public synchronized DeviceRepositoryData getRepositoryData() {
		// The lock makes concurrent first calls share one instance.
		if (repositoryData == null) {
			repositoryData = new DeviceRepositoryData(org.apache.log4j.Logger.getLogger(DeviceRepositoryData.class), name);
		}
		return repositoryData;
	}

	/**
	 * Takes the object's lock through getQueryStateDescription.
	 */
	public String toString() {
		return "name=" + name + ", ip=" + deviceIp + ", hostName=" + sysName + ", sce=" + sceName + ", status="
				+ getQueryStateDescription();
	}
}
