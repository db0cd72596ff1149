/*
 * Single shared starter for device queries. startQuery gives each device a fresh
 * CmtsDeviceQueryObserver on a new thread, and the observer reports back through queryCompleted,
 * which copies the observer's result into the device. A set of running names, guarded by this
 * object's lock, allows only one query per device at a time. The stop flag blocks new queries.
 */
package com.lanravo.vlink.device;

import com.lanravo.vlink.device.cmts.CmtsDeviceQueryObserver;

import java.util.HashMap;
import java.util.HashSet;

import org.apache.log4j.Logger;

/**
 * Runs one query thread per device and keeps each device's last query observer.
 */
public final class DeviceQueryMngr {

	private static final DeviceQueryMngr INSTANCE = new DeviceQueryMngr();
	private static final Logger logCat = Logger.getLogger(DeviceQueryMngr.class);

	/**
	 * Keeps each device's latest observer after its query ends; only removeDevice drops an entry.
	 */
	private final HashMap<String, DeviceQueryObserver> observers = new HashMap<String, DeviceQueryObserver>();
	private final HashSet<String> inQuery = new HashSet<String>();
	/**
	 * Volatile because isToStop reads it without the lock.
	 */
	private volatile boolean toStop = false;

	private DeviceQueryMngr() {
	}

	public static DeviceQueryMngr getInstance() {
		return INSTANCE;
	}

	/**
	 * Starts a query of the device in its own thread, and waits for its end when asked. Returns
	 * false for an unknown device or one whose query is still running.
	 */
	public boolean startQuery(String deviceName, boolean waitForCompletion) {
		DeviceData device = DeviceContainer.getInstance().getDevice(deviceName);
		if (device == null) {
			return false;
		}
		DeviceQueryObserver observer;
		synchronized (this) {
			// Checked under the lock together with the add, so two concurrent calls for one device
			// start only one query; the second call sees add return false.
			if (toStop || !inQuery.add(deviceName)) {
				return false;
			}
			// Always the CMTS observer, whatever vendor the device is configured with.
			observer = new CmtsDeviceQueryObserver(device);
			observers.put(deviceName, observer);
		}
		device.setQueryState(DeviceQueryObserver.QUERY_WAITING_FOR_PROCESS, null);
		Thread thread = new Thread(observer, "query " + deviceName);
		observer.startQuery(thread);
		if (waitForCompletion) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				// Restores the interrupt flag; the query thread keeps running and true is still
				// returned.
				Thread.currentThread().interrupt();
			}
		}
		return true;
	}

	public boolean isToStop() {
		return toStop;
	}

	public void setToStop(boolean toStop) {
		this.toStop = toStop;
	}

	/**
	 * Called by an observer at its end: the device takes the query's final state.
	 */
	public void queryCompleted(String deviceName) {
		DeviceQueryObserver observer;
		synchronized (this) {
			inQuery.remove(deviceName);
			observer = observers.get(deviceName);
		}
		DeviceData device = DeviceContainer.getInstance().getDevice(deviceName);
		// The device may have been removed while its query ran, which leaves nothing to update.
		if (device != null && observer != null) {
			device.setQueryState(observer.getLastQueryStatusIdx(), observer.getLastQueryFailureDesc());
		}
		logCat.info("Query of device " + deviceName + " ended: "
				+ (observer == null ? "" : observer.getLastQueryStatus()));
	}

	public synchronized DeviceQueryObserver getObserver(String deviceName) {
		return observers.get(deviceName);
	}

	public synchronized void removeDevice(String deviceName) {
		observers.remove(deviceName);
	}
}
