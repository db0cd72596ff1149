/*
 * Keeps a device's vlinks in three views at once: a map by name in insertion order, MacLayerObject
 * lists keyed and sorted by mac layer ifIndex, and a flat list of Giadder values. insertVlink is
 * the one way in that keeps the name map and the mac layer lists consistent, and it stamps the
 * status on each vlink as it goes. Status shorts 1 to 4 are shared by vlinks, channels and
 * giaddrs, and 0 marks an unchanged repository entry. The nested classes carry the device record,
 * the vlink with its channels, a giaddr and a mac layer. clear() leaves deviceIndex and the
 * bandwidth factors untouched.
 */
package com.lanravo.vlink;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

/**
 * The vlinks of one device grouped by mac layer, with the device's giaddrs. The same class holds
 * a device's repository content and a set of changes; in a change set every vlink and giaddr
 * carries its status.
 */
public class VLinkData implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final short STATUS_ADDED = 1;
	public static final short STATUS_DELETED = 2;
	public static final short STATUS_MODIFIED = 3;
	public static final short STATUS_MARK_TO_BE_DELETED = 4;

	/**
	 * A TreeMap, so getAllMacObjects returns the mac layers in ascending ifIndex order.
	 */
	private final TreeMap<Integer, MacLayerObject> macLayers = new TreeMap<Integer, MacLayerObject>();
	/**
	 * A LinkedHashMap, so getAllVlinks and toString follow insertion order; replacing a name
	 * through insertVlink removes the entry and puts it again, so that vlink moves to the end.
	 */
	private final LinkedHashMap<String, DeviceVLinks> vlinks = new LinkedHashMap<String, DeviceVLinks>();
	private final List<Giadder> giaddrs = new ArrayList<Giadder>();
	/**
	 * Stays -1 until setDeviceIndex is called.
	 */
	private int deviceIndex = -1;
	private short upBwFactor = 100;
	private short downBwFactor = 100;

	/**
	 * Adds the vlink with the given status under its current mac layer; a vlink already held under
	 * the same name is replaced.
	 */
	public void insertVlink(DeviceVLinks vlink, short status) {
		vlink.setStatus(status);
		// The old entry is removed from every mac layer, not only from the one it is filed under
		// now, because its parentId may have changed since it was inserted. The same object can
		// also come back with a new parentId; it is then taken out everywhere and added again
		// under its new mac layer. Without this step it would stay listed under its former mac
		// layer.
		DeviceVLinks old = vlinks.remove(vlink.getName());
		if (old != null) {
			for (MacLayerObject macLayer : macLayers.values()) {
				macLayer.vlinks.remove(old);
			}
		}
		vlinks.put(vlink.getName(), vlink);
		// Mac layers are created on demand from the vlink's parentId; a mac layer left empty by a
		// replacement stays in the map.
		MacLayerObject macLayer = macLayers.get(vlink.getParentId());
		if (macLayer == null) {
			macLayer = new MacLayerObject(vlink.getParentId());
			macLayers.put(vlink.getParentId(), macLayer);
		}
		macLayer.vlinks.add(vlink);
	}

	public DeviceVLinks getVlinkByName(String name) {
		return vlinks.get(name);
	}

	public DeviceVLinks[] getAllVlinks() {
		return vlinks.values().toArray(new DeviceVLinks[vlinks.size()]);
	}

	public MacLayerObject[] getAllMacObjects() {
		return macLayers.values().toArray(new MacLayerObject[macLayers.size()]);
	}

	public MacLayerObject getMacLayer(Integer index) {
		return macLayers.get(index);
	}

	public void addGiaddr(String value) {
		// Status 0 marks a plain repository giaddr, so both isAdded and isDeleted are false for
		// it.
		giaddrs.add(new Giadder(value, (short) 0));
	}

	public void addAddGiaddrChange(String value) {
		giaddrs.add(new Giadder(value, STATUS_ADDED));
	}

	public void addRemovedGiaddrChange(String value) {
		giaddrs.add(new Giadder(value, STATUS_DELETED));
	}

	public Giadder[] getAllGiaddr() {
		return giaddrs.toArray(new Giadder[giaddrs.size()]);
	}

	/**
	 * Returns only the STATUS_DELETED entries. The list does not check for duplicates, so a value
	 * recorded twice is returned twice.
	 */
	public Giadder[] getAllRemovedGiaddr() {
		List<Giadder> removed = new ArrayList<Giadder>();
		for (Giadder giaddr : giaddrs) {
			if (giaddr.isDeleted()) {
				removed.add(giaddr);
			}
		}
		return removed.toArray(new Giadder[removed.size()]);
	}

	public int getDeviceIndex() {
		return deviceIndex;
	}

	public void setDeviceIndex(int deviceIndex) {
		this.deviceIndex = deviceIndex;
	}

	public short getUpBwFactor() {
		return upBwFactor;
	}

	public short getDownBwFactor() {
		return downBwFactor;
	}

	/**
	 * Both factors start at 100 and change only through this call.
	 */
	public void setBwFactors(short up, short down) {
		upBwFactor = up;
		downBwFactor = down;
	}

	/**
	 * deviceIndex and the bandwidth factors keep their values.
	 */
	public void clear() {
		macLayers.clear();
		vlinks.clear();
		giaddrs.clear();
	}

	public String toString() {
		// LINE_SEPARATOR is VLinkMngrMBean's copy of the platform line separator.
		StringBuilder builder = new StringBuilder("giaddrs=" + giaddrs + VLinkMngrMBean.LINE_SEPARATOR);
		for (DeviceVLinks vlink : vlinks.values()) {
			builder.append(vlink).append(VLinkMngrMBean.LINE_SEPARATOR);
		}
		return builder.toString();
	}

	/**
	 * The device record of the repository: its SCE, names, giaddrs (';' separated), bandwidth
	 * factors, type and address.
	 */
	public static class DeviceIndices implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String sceName;
		private final String name;
		private String sysName;
		private String giaddr;
		private final short upFactor;
		private final short downFactor;
		private final short type;
		private final String deviceIP;
		private final boolean logAll;

		public DeviceIndices(String sceName, String name, String sysName, String giaddr, short upFactor,
				short downFactor, short type, String deviceIP, boolean logAll) {
			this.sceName = sceName;
			this.name = name;
			this.sysName = sysName;
			// A null giaddr list becomes the empty string, so getGiaddr returns no null right
			// after construction.
			this.giaddr = giaddr == null ? "" : giaddr;
			this.upFactor = upFactor;
			this.downFactor = downFactor;
			this.type = type;
			this.deviceIP = deviceIP;
			this.logAll = logAll;
		}

		public String getSceName() {
			return sceName;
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

		public String getGiaddr() {
			return giaddr;
		}

		public void setGiaddr(String giaddr) {
			this.giaddr = giaddr;
		}

		public short getUpFactor() {
			return upFactor;
		}

		public short getDownFactor() {
			return downFactor;
		}

		public short getType() {
			return type;
		}

		public String getDeviceIP() {
			return deviceIP;
		}

		public boolean isLogAll() {
			return logAll;
		}

		public String toString() {
			return "name=" + name + ", sysName=" + sysName + ", sce=" + sceName + ", ip=" + deviceIP + ", giaddr="
					+ giaddr + ", upFactor=" + upFactor + ", downFactor=" + downFactor;
		}
	}

	/**
	 * One vlink: an upstream (direction 0) or downstream (direction 1) interface of a mac layer
	 * with its legacy and wideband channels.
	 */
	public static class DeviceVLinks implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String name;
		private final short direction;
		private long ifSpeed;
		private final int ifIndex;
		private int parentId;
		private final int deviceIndex;
		private int vlinkIndex;
		private short status = 0;
		/**
		 * Set only by setDirtyBit; nothing here clears it.
		 */
		private boolean dirty = false;
		private boolean macLayerModified = false;
		private boolean channelSetModified = false;
		/**
		 * Insertion order is kept, so getAllChannels lists the legacy channels first in the order
		 * they were added.
		 */
		private final LinkedHashMap<String, DeviceChannel> legacyChannels = new LinkedHashMap<String, DeviceChannel>();
		/**
		 * Created by the first wideband addChannel and null until then; getWBChannelIndexes and
		 * getAllChannels both handle the null.
		 */
		private HashMap<String, DeviceChannel> wideBandChannels = null;

		public DeviceVLinks(String name, short direction, long ifSpeed, int ifIndex, int parentId, int deviceIndex,
				int vlinkIndex) {
			this.name = name;
			this.direction = direction;
			this.ifSpeed = ifSpeed;
			this.ifIndex = ifIndex;
			this.parentId = parentId;
			this.deviceIndex = deviceIndex;
			this.vlinkIndex = vlinkIndex;
		}

		public String getName() {
			return name;
		}

		public short getDirection() {
			return direction;
		}

		public boolean isUpstreamDirection() {
			// Any direction other than 0 counts as downstream.
			return direction == 0;
		}

		public long getIfSpeed() {
			return ifSpeed;
		}

		public void setSpeed(long speed) {
			ifSpeed = speed;
		}

		public int getIfIndex() {
			return ifIndex;
		}

		public int getParentId() {
			return parentId;
		}

		public void setParentId(int parentId) {
			this.parentId = parentId;
		}

		public int getDeviceIndex() {
			return deviceIndex;
		}

		public int getVlinkIndex() {
			return vlinkIndex;
		}

		public void setVlinkIndex(int vlinkIndex) {
			this.vlinkIndex = vlinkIndex;
		}

		/**
		 * Channels are keyed by name within their kind, so a second channel with the same name and
		 * kind replaces the first.
		 */
		public void addChannel(DeviceChannel channel) {
			if (channel.isLegacy()) {
				legacyChannels.put(channel.getName(), channel);
			} else {
				if (wideBandChannels == null) {
					wideBandChannels = new HashMap<String, DeviceChannel>();
				}
				wideBandChannels.put(channel.getName(), channel);
			}
		}

		public DeviceChannel[] getLegacyChannels() {
			return legacyChannels.values().toArray(new DeviceChannel[legacyChannels.size()]);
		}

		public DeviceChannel getLegacyChannel(String channelName) {
			return legacyChannels.get(channelName);
		}

		/**
		 * A copy of the legacy channel names, for the caller to remove from.
		 */
		public Set<String> getLegacyChannelIndexes() {
			return new HashSet<String>(legacyChannels.keySet());
		}

		/**
		 * A copy of the wideband channel names, for the caller to remove from.
		 */
		public Set<String> getWBChannelIndexes() {
			return wideBandChannels == null ? new HashSet<String>() : new HashSet<String>(wideBandChannels.keySet());
		}

		/**
		 * The wideband channels by name, or null when the vlink has none.
		 */
		public HashMap<String, DeviceChannel> getWideBandChannel() {
			return wideBandChannels;
		}

		/**
		 * Every channel, legacy ones first.
		 */
		public List<DeviceChannel> getAllChannels() {
			List<DeviceChannel> channels = new ArrayList<DeviceChannel>(legacyChannels.values());
			if (wideBandChannels != null) {
				// Wideband channels follow in HashMap order, which is unspecified.
				channels.addAll(wideBandChannels.values());
			}
			return channels;
		}

		public void setStatus(short status) {
			this.status = status;
		}

		public boolean isAdded() {
			return status == STATUS_ADDED;
		}

		public boolean isDeleted() {
			return status == STATUS_DELETED;
		}

		public boolean isModified() {
			return status == STATUS_MODIFIED;
		}

		public boolean isMarkToBeDeleted() {
			return status == STATUS_MARK_TO_BE_DELETED;
		}

		public boolean isMacLayerModified() {
			return macLayerModified;
		}

		public void setMacLayerWasModified() {
			macLayerModified = true;
		}

		public boolean isChannelSetModified() {
			return channelSetModified;
		}

		public void setChannelSetModified() {
			channelSetModified = true;
		}

		/**
		 * Marks the vlink as found again on the device by the running query.
		 */
		public void setDirtyBit() {
			dirty = true;
		}

		public boolean isDirty() {
			return dirty;
		}

		/**
		 * One line: name, id, direction, mac layer, speed and channels.
		 */
		public String getFormatedInfo() {
			StringBuilder builder = new StringBuilder();
			builder.append(name).append(": id=").append(vlinkIndex).append(", direction=")
					.append(isUpstreamDirection() ? "up" : "down").append(", mac layer=").append(parentId)
					.append(", speed=").append(ifSpeed).append(", channels=").append(getAllChannels());
			return builder.toString();
		}

		public String toString() {
			return getFormatedInfo();
		}
	}

	/**
	 * A giaddr value; in a change set it is marked added or deleted.
	 */
	public static class Giadder implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String value;
		private final short status;

		public Giadder(String value, short status) {
			this.value = value;
			this.status = status;
		}

		public String getValue() {
			return value;
		}

		public boolean isAdded() {
			return status == STATUS_ADDED;
		}

		public boolean isDeleted() {
			return status == STATUS_DELETED;
		}

		public String toString() {
			return value;
		}
	}

	/**
	 * The vlinks of one mac layer, by its ifIndex.
	 */
	public static class MacLayerObject implements Serializable {

		private static final long serialVersionUID = 1L;

		private final int index;
		/**
		 * Starts equal to index; setPrevIfIndex lets a caller record an earlier ifIndex of the mac
		 * layer.
		 */
		private int prevIfIndex;
		/**
		 * Filled only by VLinkData.insertVlink, which as the enclosing class reaches this private
		 * list directly.
		 */
		private final List<DeviceVLinks> vlinks = new ArrayList<DeviceVLinks>();

		public MacLayerObject(int index) {
			this.index = index;
			this.prevIfIndex = index;
		}

		public int getIndex() {
			return index;
		}

		public int getPrevIfIndex() {
			return prevIfIndex;
		}

		public void setPrevIfIndex(int prevIfIndex) {
			this.prevIfIndex = prevIfIndex;
		}

		public DeviceVLinks[] getUpStreamVlink() {
			return getVlinks(true);
		}

		public DeviceVLinks[] getDownStreamVlink() {
			return getVlinks(false);
		}

		/**
		 * Filters on isUpstreamDirection, so every direction other than 0 goes into the downstream
		 * array; both arrays keep insertion order.
		 */
		private DeviceVLinks[] getVlinks(boolean up) {
			List<DeviceVLinks> result = new ArrayList<DeviceVLinks>();
			for (DeviceVLinks vlink : vlinks) {
				if (vlink.isUpstreamDirection() == up) {
					result.add(vlink);
				}
			}
			return result.toArray(new DeviceVLinks[result.size()]);
		}
	}
}
