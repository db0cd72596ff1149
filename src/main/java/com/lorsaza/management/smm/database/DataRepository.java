/*
 * Every public method is synchronized on the repository, so calls never interleave over the three
 * maps. updateDeviceAndVlinks is the write path: it creates device records and takes vlink ids
 * from a per-SCE SceIds, while removeDevice and removeSceFromVLM give ids back. Lookups return
 * fresh copies of stored vlinks, so callers cannot change stored vlinks through them. Subscribers
 * are kept apart and keyed by IP address; they refer to devices and vlinks only by name, giaddr
 * value and vlink id, and checkStaleEntries reconciles them with the devices.
 */
package com.lorsaza.management.smm.database;

import com.lanravo.vlink.DeviceChannel;
import com.lanravo.vlink.VLinkData;
import com.lanravo.vlink.VLinkData.DeviceIndices;
import com.lanravo.vlink.VLinkData.DeviceVLinks;
import com.lanravo.vlink.device.DeviceContainer;
import com.lanravo.vlink.sce.SceContainer;
import com.lanravo.vlink.sce.SceObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Logger;

/**
 * The in-memory store of the manager: devices with their giaddrs, their vlinks with channels, the
 * vlink ids taken in each SCE and direction, and the subscribers placed on vlinks. Each channel
 * gets its own vlink id inside the SCE's valid range; a vlink's id is the id of its first channel.
 * A channel that finds no free id keeps id -1 and is listed as an ignored channel of its SCE.
 * Direction 0 is up, 1 is down.
 */
public class DataRepository {

	private static final Logger logcat = Logger.getLogger(DataRepository.class);
	/**
	 * Indexed by direction number to label channel lines: 0 gives "up" and 1 gives "down".
	 */
	private static final String[] DIRECTIONS = { "up", "down" };

	/**
	 * Sorted by device name, so listings and searches visit devices in name order.
	 */
	private final TreeMap<String, DeviceRecord> devices = new TreeMap<String, DeviceRecord>();
	/**
	 * Filled by getSceIds; the range given when an SCE first appears stays, and later ranges are
	 * not used.
	 */
	private final HashMap<String, SceIds> sces = new HashMap<String, SceIds>();
	/**
	 * Sorted by IP so getSubscribersRelatedToVlinks can page after a given name.
	 */
	private final TreeMap<String, Subscriber> subscribers = new TreeMap<String, Subscriber>();
	/**
	 * Numbers given to new records; a removed device's number is not handed out again.
	 */
	private int nextDeviceIndex = 1;

	DataRepository() {
	}

	/**
	 * Stores the device record and the vlink changes, giving ids to new channels (written back
	 * into the change set too, so the mapping tables see them) and taking back the ids of deleted
	 * ones. Returns 1 when the device was new, 0 otherwise.
	 */
	public synchronized int updateDeviceAndVlinks(DeviceIndices indices, VLinkData changes, int minIndex, int maxIndex) {
		// An unknown name gets a new record with the next device number; a known one keeps its
		// number and takes the new indices.
		DeviceRecord record = devices.get(indices.getName());
		boolean isNew = record == null;
		if (isNew) {
			record = new DeviceRecord(nextDeviceIndex++);
			devices.put(indices.getName(), record);
		}
		record.indices = indices;
		SceIds ids = getSceIds(indices.getSceName(), minIndex, maxIndex);
		DeviceVLinks[] vlinks = changes.getAllVlinks();
		for (int i = 0; i < vlinks.length; i++) {
			DeviceVLinks vlink = vlinks[i];
			int direction = vlink.getDirection();
			// A deleted vlink frees the ids of its stored channels, which hold the allocated ids.
			// Deleting an unknown vlink changes nothing.
			if (vlink.isDeleted()) {
				DeviceVLinks stored = record.vlinks.remove(vlink.getName());
				if (stored != null) {
					for (DeviceChannel channel : stored.getAllChannels()) {
						ids.release(direction, channel);
					}
				}
				continue;
			}
			// A channel with a negative index is new and gets an id; one with an id keeps it. For
			// example, in range 1..3 with ids 1 and 2 taken, a new channel gets 3, and the next
			// one keeps its negative index and is listed as ignored.
			for (DeviceChannel channel : vlink.getAllChannels()) {
				if (channel.isDeleted()) {
					ids.release(direction, channel);
				} else if (channel.getChannelIndex() < 0) {
					ids.allocate(direction, channel);
				}
			}
			List<DeviceChannel> channels = vlink.getAllChannels();
			// Written into the caller's change set as well. A vlink without channels gets -1, and
			// one whose first channel found no id gets that channel's negative index.
			vlink.setVlinkIndex(channels.isEmpty() ? -1 : channels.get(0).getChannelIndex());
			// A copy is stored, so deleted channels are dropped and later changes to the caller's
			// object do not reach the store.
			record.vlinks.put(vlink.getName(), copy(vlink));
		}
		return isNew ? 1 : 0;
	}

	/**
	 * Fills data with copies of the device's vlinks and its giaddrs; false for an unknown device.
	 */
	public synchronized boolean getAllVlinksRelateToDevice(String deviceName, VLinkData data) {
		DeviceRecord record = devices.get(deviceName);
		if (record == null) {
			return false;
		}
		// The device number is the record's index. Vlinks are added as copies with status 0, and
		// the giaddr string is split on ';' with empty pieces skipped.
		data.setDeviceIndex(record.index);
		data.setBwFactors(record.indices.getUpFactor(), record.indices.getDownFactor());
		for (DeviceVLinks vlink : record.vlinks.values()) {
			data.insertVlink(copy(vlink), (short) 0);
		}
		StringTokenizer giaddrs = new StringTokenizer(record.indices.getGiaddr(), ";");
		while (giaddrs.hasMoreTokens()) {
			data.addGiaddr(giaddrs.nextToken());
		}
		return true;
	}

	public synchronized DeviceIndices getDevice(String deviceName) {
		DeviceRecord record = devices.get(deviceName);
		return record == null ? null : record.indices;
	}

	/**
	 * A new map on every call, but its values are the stored DeviceIndices objects.
	 */
	public synchronized HashMap getAllDevices() {
		HashMap result = new HashMap();
		for (Map.Entry<String, DeviceRecord> entry : devices.entrySet()) {
			result.put(entry.getKey(), entry.getValue().indices);
		}
		return result;
	}

	public synchronized int getNumOfVlinksRelateToDevice(String deviceName, short direction) {
		return getDeviceVlinkList(deviceName, direction).size();
	}

	/**
	 * One {vlink id, mac layer ifIndex} pair a vlink of the direction.
	 */
	public synchronized ArrayList getDeviceVlinkList(String deviceName, short direction) {
		// An unknown device gives an empty list, so getNumOfVlinksRelateToDevice counts 0 for it.
		ArrayList result = new ArrayList();
		DeviceRecord record = devices.get(deviceName);
		if (record != null) {
			for (DeviceVLinks vlink : record.vlinks.values()) {
				if (vlink.getDirection() == direction) {
					result.add(new Integer[] { Integer.valueOf(vlink.getVlinkIndex()), Integer.valueOf(vlink.getParentId()) });
				}
			}
		}
		return result;
	}

	public synchronized boolean setDeviceHostName(String deviceName, String hostName) {
		DeviceRecord record = devices.get(deviceName);
		if (record == null) {
			return false;
		}
		// Changes the stored indices in place.
		record.indices.setSysName(hostName);
		return true;
	}

	/**
	 * Removes the device and gives back its vlinks marked deleted and its giaddrs marked removed.
	 */
	public synchronized VLinkData removeDevice(String deviceName, boolean isLogAll) {
		VLinkData removed = new VLinkData();
		// An unknown device gives an empty VLinkData, not null.
		DeviceRecord record = devices.remove(deviceName);
		if (record == null) {
			return removed;
		}
		SceIds ids = sces.get(record.indices.getSceName());
		for (DeviceVLinks vlink : record.vlinks.values()) {
			for (DeviceChannel channel : vlink.getAllChannels()) {
				// Freed ids can be taken by the next allocate in this SCE and direction.
				ids.release(vlink.getDirection(), channel);
			}
			// The stored vlink objects themselves go into the result, since the record is dropped.
			removed.insertVlink(vlink, VLinkData.STATUS_DELETED);
			if (isLogAll) {
				logcat.info("Removed vlink " + vlink.getName() + " of device " + deviceName);
			}
		}
		StringTokenizer giaddrs = new StringTokenizer(record.indices.getGiaddr(), ";");
		while (giaddrs.hasMoreTokens()) {
			removed.addRemovedGiaddrChange(giaddrs.nextToken());
		}
		return removed;
	}

	public synchronized VLinkData[] removeSceFromVLM(String sceName) {
		List<VLinkData> result = new ArrayList<VLinkData>();
		// The names are copied first because removeDevice removes entries from devices inside this
		// loop.
		for (String deviceName : new ArrayList<String>(devices.keySet())) {
			if (sceName.equals(devices.get(deviceName).indices.getSceName())) {
				result.add(removeDevice(deviceName, false));
			}
		}
		// Drops the SCE's ids, so a later update for it starts a new SceIds with the range given
		// then.
		sces.remove(sceName);
		return result.toArray(new VLinkData[result.size()]);
	}

	/**
	 * Moves a giaddr from one device's record to another's; the other device's loss is noted in
	 * changedVlinks. The target record is created from indices when it does not exist yet.
	 */
	public synchronized boolean moveGiaddrValueFromDevice(String giaddr, String fromDevice, String toDevice,
			DeviceIndices indices, VLinkData changedVlinks) {
		DeviceRecord from = devices.get(fromDevice);
		// Changes nothing when the source device is unknown or lacks the giaddr.
		if (from == null || !removeGiaddr(from.indices, giaddr)) {
			return false;
		}
		changedVlinks.addRemovedGiaddrChange(giaddr);
		DeviceRecord to = devices.get(toDevice);
		// The target record is created only when indices are given. With no target and no indices,
		// the giaddr is just taken from the source and true is still returned.
		if (to == null && indices != null) {
			to = new DeviceRecord(nextDeviceIndex++);
			to.indices = indices;
			devices.put(toDevice, to);
		}
		// The hasGiaddr test keeps the target free of duplicates; "a;b" plus "c" gives "a;b;c",
		// and "" plus "c" gives "c".
		if (to != null && !hasGiaddr(to.indices, giaddr)) {
			String current = to.indices.getGiaddr();
			to.indices.setGiaddr(current.length() == 0 ? giaddr : current + ";" + giaddr);
		}
		return true;
	}

	/**
	 * Replaces a dynamic device by the static device of indices; the dynamic device's vlinks and
	 * giaddrs go to changedVlinks as removed.
	 */
	public synchronized boolean createStaticInsteadOfDynamicDevice(DeviceIndices indices, String dynamicDeviceName,
			VLinkData changedVlinks) {
		// Removing the dynamic device first frees its vlink ids in its SCE.
		VLinkData removed = removeDevice(dynamicDeviceName, false);
		for (DeviceVLinks vlink : removed.getAllVlinks()) {
			changedVlinks.insertVlink(vlink, VLinkData.STATUS_DELETED);
		}
		for (VLinkData.Giadder giaddr : removed.getAllRemovedGiaddr()) {
			changedVlinks.addRemovedGiaddrChange(giaddr.getValue());
		}
		// An existing static record keeps its number and its vlinks; only its indices are
		// replaced.
		DeviceRecord record = devices.get(indices.getName());
		if (record == null) {
			record = new DeviceRecord(nextDeviceIndex++);
			devices.put(indices.getName(), record);
		}
		record.indices = indices;
		return true;
	}

	public synchronized void clearGiaddrPropertiesFromDB(String deviceIP) {
		for (DeviceRecord record : devices.values()) {
			if (deviceIP.equals(record.indices.getDeviceIP())) {
				// Every record with that device IP loses all its giaddrs, and nothing is noted in
				// a change set.
				record.indices.setGiaddr("");
			}
		}
	}

	/**
	 * The vlinks of the SCE sorted by name, the first bulkNumOfVlinks after lastBulkIndex.
	 */
	public synchronized DeviceVLinks[] getVlinksInRange(String sceName, String lastBulkIndex, int bulkNumOfVlinks) {
		// The empty prefix matches every name.
		return getVlinksPrefix(sceName, lastBulkIndex, bulkNumOfVlinks, "");
	}

	public synchronized DeviceVLinks[] getVlinksPrefix(String sceName, String lastBulkIndex, int bulkNumOfVlinks,
			String prefix) {
		// Vlinks of all devices in the SCE are merged into one name-sorted map; a null prefix also
		// matches all. Of two vlinks with the same name, the one from the device later in name
		// order is kept.
		TreeMap<String, DeviceVLinks> sorted = new TreeMap<String, DeviceVLinks>();
		for (DeviceRecord record : devices.values()) {
			if (sceName.equals(record.indices.getSceName())) {
				for (DeviceVLinks vlink : record.vlinks.values()) {
					if (prefix == null || vlink.getName().startsWith(prefix)) {
						sorted.put(vlink.getName(), vlink);
					}
				}
			}
		}
		// The start name is exclusive: with names a, b, c, d, start "b" and bulk size 1, only c is
		// returned.
		String from = lastBulkIndex == null ? "" : lastBulkIndex;
		List<DeviceVLinks> result = new ArrayList<DeviceVLinks>();
		for (DeviceVLinks vlink : sorted.tailMap(from, false).values()) {
			if (result.size() >= bulkNumOfVlinks) {
				break;
			}
			result.add(copy(vlink));
		}
		return result.toArray(new DeviceVLinks[result.size()]);
	}

	/**
	 * Finds a vlink of any device by its name, or the vlink holding a channel of that name.
	 */
	public synchronized DeviceVLinks findVlink(String name, boolean byChannelName) {
		for (DeviceRecord record : devices.values()) {
			for (DeviceVLinks vlink : record.vlinks.values()) {
				// Returns the first match in device-name order, then vlink-name order.
				if (byChannelName ? hasChannel(vlink, name, -1) : vlink.getName().equals(name)) {
					return copy(vlink);
				}
			}
		}
		return null;
	}

	/**
	 * The vlink of the SCE (or of the device, when deviceName is given) holding a channel with this
	 * vlink id in this direction.
	 */
	public synchronized DeviceVLinks findVlinkById(String sceName, String deviceName, int vlinkId, short direction) {
		for (Map.Entry<String, DeviceRecord> entry : devices.entrySet()) {
			if ((deviceName == null || deviceName.equals(entry.getKey()))
					&& (sceName == null || sceName.equals(entry.getValue().indices.getSceName()))) {
				for (DeviceVLinks vlink : entry.getValue().vlinks.values()) {
					// hasChannel never matches a negative id, so vlinkId -1 finds nothing.
					if (vlink.getDirection() == direction && hasChannel(vlink, null, vlinkId)) {
						return copy(vlink);
					}
				}
			}
		}
		return null;
	}

	/**
	 * The name of the device that holds the vlink, or null.
	 */
	public synchronized String getVlinkDeviceName(String vlinkName) {
		for (Map.Entry<String, DeviceRecord> entry : devices.entrySet()) {
			if (entry.getValue().vlinks.containsKey(vlinkName)) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * Vlinks not used by any device: those whose device is no longer in the device container.
	 */
	public synchronized void getAllFreeVlinksRelatedToSce(String sceName, VLinkData vlinkData, int minIndex,
			int maxIndex, boolean isLogAll) {
		for (Map.Entry<String, DeviceRecord> entry : devices.entrySet()) {
			if (sceName.equals(entry.getValue().indices.getSceName())
					&& DeviceContainer.getInstance().getDevice(entry.getKey()) == null) {
				for (DeviceVLinks vlink : entry.getValue().vlinks.values()) {
					// Only vlinks whose index lies in minIndex..maxIndex are given; with a range
					// starting at 0 or above, a vlink with index -1 is left out.
					if (vlink.getVlinkIndex() >= minIndex && vlink.getVlinkIndex() <= maxIndex) {
						vlinkData.insertVlink(copy(vlink), (short) 0);
						if (isLogAll) {
							logcat.info("Free vlink " + vlink.getName() + " of removed device " + entry.getKey());
						}
					}
				}
			}
		}
	}

	public synchronized int getSceMaxPossibleVlinks(String sceName) {
		SceObject sce = SceContainer.getInstance().getSceObject(sceName);
		// 0 when SceContainer does not know the SCE.
		return sce == null ? 0 : sce.getVlinkMaxValue();
	}

	public synchronized int countFreeVlinksRelatedToSce(String sceName, short direction) {
		SceObject sce = SceContainer.getInstance().getSceObject(sceName);
		if (sce == null) {
			return 0;
		}
		// Creates the SceIds with the SCE's valid range if it is missing; an existing one keeps
		// its own range. With range 1..100 and 30 up ids taken, the up count is 100 - 1 + 1 - 30 =
		// 70.
		SceIds ids = getSceIds(sceName, sce.getMinValidVlinkIndexInSce(), sce.getMaxValidVlinkIndexInSce());
		return ids.max - ids.min + 1 - ids.used[direction].size();
	}

	/**
	 * Two lists, up then down, of "direction id name" for every channel of the SCE.
	 */
	public synchronized ArrayList[] getAllChannelsAssociatedToSCE(String sceName) {
		ArrayList[] result = { new ArrayList(), new ArrayList() };
		for (DeviceRecord record : devices.values()) {
			if (sceName.equals(record.indices.getSceName())) {
				for (DeviceVLinks vlink : record.vlinks.values()) {
					for (DeviceChannel channel : vlink.getAllChannels()) {
						// The direction number indexes both the result array and the label, so
						// only 0 and 1 work. A channel without an id shows as its negative index.
						result[vlink.getDirection()].add(DIRECTIONS[vlink.getDirection()] + " " + channel.getChannelIndex() + " "
								+ channel.getName());
					}
				}
			}
		}
		return result;
	}

	/**
	 * The names of the channels of the SCE that found no free vlink id in the direction.
	 */
	public synchronized HashSet getIgnoredChannels(String sceName, short direction) {
		SceIds ids = sces.get(sceName);
		// A new set each call; an SCE with no ids yet gives an empty one.
		return ids == null ? new HashSet() : new HashSet(ids.ignored[direction]);
	}

	// ------------------------------------------------------------------ subscribers

	/**
	 * Stores or replaces a subscriber, named by its IP address, placed on the device's vlink ids
	 * (-1 for an unknown one) behind the giaddr.
	 */
	public synchronized void addSubscriber(String ip, String mac, String deviceName, long giaddr, int upVlinkId,
			int downVlinkId) {
		// The same IP replaces the earlier entry, which also clears its lost-vlink flag.
		subscribers.put(ip, new Subscriber(ip, mac, deviceName, giaddr, new int[] { upVlinkId, downVlinkId }));
	}

	public synchronized String getSubscriberDevice(String name) {
		Subscriber sub = subscribers.get(name);
		return sub == null ? null : sub.deviceName;
	}

	/**
	 * The vlink id of the device's legacy channel with this channel set in the mac layer and
	 * direction, or -1.
	 */
	public synchronized int findChannelId(String deviceName, short direction, int parentId, String channelSet) {
		DeviceRecord record = devices.get(deviceName);
		// An unknown device is searched as an empty list and gives -1.
		for (DeviceVLinks vlink : record == null ? new ArrayList<DeviceVLinks>() : record.vlinks.values()) {
			if (vlink.getDirection() == direction && vlink.getParentId() == parentId) {
				for (DeviceChannel channel : vlink.getLegacyChannels()) {
					if (channel.getChannelSetIndex().equals(channelSet)) {
						return channel.getChannelIndex();
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Names of the subscribers on the vlink id in the direction ("up" or "down"), sorted, after
	 * lastBulkIndex, starting with prefix, at most bulkNumOfSubs.
	 */
	public synchronized String[] getSubscribersRelatedToVlinks(int vlinkId, String direction, long customProperty,
			String lastBulkIndex, int bulkNumOfSubs, String prefix) {
		// Any direction text but "up" in any case or "upVlinkId" counts as down.
		int dir = directionIndex(direction);
		List<String> result = new ArrayList<String>();
		String from = lastBulkIndex == null ? "" : lastBulkIndex;
		// The limit counts matches only; the scan goes on until that many match or the subscribers
		// run out.
		for (Subscriber sub : subscribers.tailMap(from, false).values()) {
			if (result.size() >= bulkNumOfSubs) {
				break;
			}
			if (sub.vlinkIds[dir] == vlinkId && (prefix == null || sub.ip.startsWith(prefix) || sub.mac.startsWith(prefix))) {
				result.add(sub.ip);
			}
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Lines "name direction id..." of the subscribers behind the giaddr; with isIntroducedSubscribers
	 * only those placed on both directions.
	 */
	public synchronized String[] getSubsRelatedToDevice(long customProperty, String[] directionAsString,
			boolean isIntroducedSubscribers) {
		return getSubscriberOnDevice(customProperty, directionAsString, "all", "ip", isIntroducedSubscribers);
	}

	/**
	 * As getSubsRelatedToDevice; queryMode "partial" keeps the subscribers with only one vlink
	 * known, subscriberMode "mac" names them by MAC address instead of IP address.
	 */
	public synchronized String[] getSubscriberOnDevice(long customProperty, String[] directionAsString, String queryMode,
			String subscriberMode, boolean isIntroducedSubscribers) {
		List<String> result = new ArrayList<String>();
		for (Subscriber sub : subscribers.values()) {
			// customProperty is compared with the subscriber's giaddr value, and "partial" keeps
			// only subscribers with exactly one known id.
			if (sub.giaddr != customProperty || (isIntroducedSubscribers && !sub.isPlaced())
					|| ("partial".equalsIgnoreCase(queryMode) && !sub.isPartial())) {
				continue;
			}
			StringBuilder line = new StringBuilder("mac".equalsIgnoreCase(subscriberMode) ? sub.mac : sub.ip);
			for (int i = 0; directionAsString != null && i < directionAsString.length; i++) {
				line.append(' ').append(directionAsString[i]).append(' ').append(sub.vlinkIds[directionIndex(directionAsString[i])]);
			}
			result.add(line.toString());
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Takes the removed vlinks' ids away from the subscribers behind the giaddr; returns the
	 * affected subscriber names.
	 */
	public synchronized List removeVlinksFromSubs(DeviceVLinks[] removedVlinks, long giaddrValue) {
		List result = new ArrayList();
		for (Subscriber sub : subscribers.values()) {
			for (int i = 0; i < removedVlinks.length; i++) {
				int dir = removedVlinks[i].getDirection();
				// A subscriber loses an id only when it sits behind the giaddr and a channel of a
				// removed vlink in that direction holds that id; -1 never matches.
				if (sub.giaddr == giaddrValue && hasChannel(removedVlinks[i], null, sub.vlinkIds[dir])) {
					sub.vlinkIds[dir] = -1;
					sub.lostVlink = true;
					// Each name is listed once, even when both directions are lost.
					if (!result.contains(sub.ip)) {
						result.add(sub.ip);
					}
				}
			}
		}
		return result;
	}

	public synchronized List removeVlinksFromSubsAssignedToGiaddr(long giaddrValue) {
		List result = new ArrayList();
		for (Subscriber sub : subscribers.values()) {
			if (sub.giaddr == giaddrValue) {
				// Both directions are cleared, whichever vlinks went away.
				sub.vlinkIds[0] = -1;
				sub.vlinkIds[1] = -1;
				sub.lostVlink = true;
				result.add(sub.ip);
			}
		}
		return result;
	}

	public synchronized void updateSubsGiaddrValue(long[] oldGiaddValue, long newGiaddValue) {
		for (Subscriber sub : subscribers.values()) {
			for (int i = 0; i < oldGiaddValue.length; i++) {
				// Every subscriber on any of the old giaddr values moves to the new one.
				if (sub.giaddr == oldGiaddValue[i]) {
					sub.giaddr = newGiaddValue;
				}
			}
		}
	}

	/**
	 * Subscribers that lost a vlink, or hold a vlink id that no channel of their device holds any
	 * more, and vlinks whose device is no longer in the device container: one line each; removed
	 * when apply is true.
	 */
	public synchronized List<String> checkStaleEntries(boolean apply) {
		List<String> result = new ArrayList<String>();
		// Iterates a copy so stale subscribers can be removed from the map inside the loop.
		for (Subscriber sub : new ArrayList<Subscriber>(subscribers.values())) {
			DeviceRecord record = devices.get(sub.deviceName);
			boolean stale = sub.lostVlink;
			for (int dir = 0; dir < 2; dir++) {
				// An id is stale when the subscriber's device has no record or none of its vlinks
				// in that direction holds the id; -1 alone is never stale.
				stale |= sub.vlinkIds[dir] >= 0 && (record == null || !record.holdsId(dir, sub.vlinkIds[dir]));
			}
			if (stale) {
				result.add("subscriber " + sub.ip + " of device " + sub.deviceName + " lost a vlink");
				if (apply) {
					subscribers.remove(sub.ip);
				}
			}
		}
		// Names are copied because removeDevice changes devices in this loop. Subscribers are
		// checked first, so one on a device removed here is reported only on a later run.
		for (String deviceName : new ArrayList<String>(devices.keySet())) {
			if (DeviceContainer.getInstance().getDevice(deviceName) == null) {
				for (String vlinkName : devices.get(deviceName).vlinks.keySet()) {
					result.add("vlink " + vlinkName + " of missing device " + deviceName);
				}
				if (apply) {
					removeDevice(deviceName, false);
				}
			}
		}
		return result;
	}

	// ------------------------------------------------------------------ helpers

	private SceIds getSceIds(String sceName, int min, int max) {
		// The range is fixed when the SCE first appears here.
		SceIds ids = sces.get(sceName);
		if (ids == null) {
			ids = new SceIds(min, max);
			sces.put(sceName, ids);
		}
		return ids;
	}

	private static int directionIndex(String direction) {
		// Takes the plain word or the property-style name for up; every other text maps to down.
		return "up".equalsIgnoreCase(direction) || "upVlinkId".equals(direction) ? 0 : 1;
	}

	private static boolean hasChannel(DeviceVLinks vlink, String name, int id) {
		for (DeviceChannel channel : vlink.getAllChannels()) {
			// A name search compares channel names; an id search needs id >= 0, so -1 matches
			// nothing.
			if (name != null ? name.equals(channel.getName()) : channel.getChannelIndex() == id && id >= 0) {
				return true;
			}
		}
		return false;
	}

	private static boolean hasGiaddr(DeviceIndices indices, String giaddr) {
		return (";" + indices.getGiaddr() + ";").contains(";" + giaddr + ";");
	}

	private static boolean removeGiaddr(DeviceIndices indices, String giaddr) {
		if (!hasGiaddr(indices, giaddr)) {
			return false;
		}
		StringBuilder rest = new StringBuilder();
		StringTokenizer tokens = new StringTokenizer(indices.getGiaddr(), ";");
		while (tokens.hasMoreTokens()) {
			String token = tokens.nextToken();
			if (!token.equals(giaddr)) {
				// Rebuilds the list without the giaddr; "a;b;c" minus "b" gives "a;c".
				rest.append(rest.length() == 0 ? "" : ";").append(token);
			}
		}
		indices.setGiaddr(rest.toString());
		return true;
	}

	/**
	 * A clean copy: same data and ids, no status or change flags, deleted channels left out.
	 */
	private static DeviceVLinks copy(DeviceVLinks vlink) {
		// The vlink index is copied as it stands.
		DeviceVLinks copy = new DeviceVLinks(vlink.getName(), vlink.getDirection(), vlink.getIfSpeed(),
				vlink.getIfIndex(), vlink.getParentId(), vlink.getDeviceIndex(), vlink.getVlinkIndex());
		for (DeviceChannel channel : vlink.getAllChannels()) {
			if (!channel.isDeleted()) {
				DeviceChannel channelCopy = new DeviceChannel(channel.getDeviceIndex(), channel.getName(),
						(short) (channel.isLegacy() ? 0 : 1), channel.getChannelSetIndex(), channel.getPir(), channel.getCir());
				// Set after construction so the copy keeps the allocated id.
				channelCopy.setChannelIndex(channel.getChannelIndex());
				copy.addChannel(channelCopy);
			}
		}
		return copy;
	}

	/**
	 * A device's record: its indices and its vlinks by name.
	 */
	private static class DeviceRecord {
		/**
		 * Taken from nextDeviceIndex and given out as the device index in
		 * getAllVlinksRelateToDevice.
		 */
		final int index;
		DeviceIndices indices;
		final TreeMap<String, DeviceVLinks> vlinks = new TreeMap<String, DeviceVLinks>();

		DeviceRecord(int index) {
			this.index = index;
		}

		/**
		 * Used by checkStaleEntries to test whether a subscriber's id still belongs to a channel
		 * of this device.
		 */
		boolean holdsId(int direction, int id) {
			for (DeviceVLinks vlink : vlinks.values()) {
				if (vlink.getDirection() == direction && hasChannel(vlink, null, id)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * The vlink ids taken in one SCE, and its ignored channels, per direction.
	 */
	private static class SceIds {
		final int min;
		final int max;
		/**
		 * Index 0 holds the taken up ids and index 1 the taken down ids.
		 */
		final TreeSet<Integer>[] used = new TreeSet[] { new TreeSet<Integer>(), new TreeSet<Integer>() };
		final HashSet<String>[] ignored = new HashSet[] { new HashSet<String>(), new HashSet<String>() };

		SceIds(int min, int max) {
			this.min = min;
			this.max = max;
		}

		void allocate(int direction, DeviceChannel channel) {
			// First fit from min: the lowest free id is taken, so freed ids are reused first.
			for (int id = min; id <= max; id++) {
				if (used[direction].add(Integer.valueOf(id))) {
					channel.setChannelIndex(id);
					ignored[direction].remove(channel.getName());
					return;
				}
			}
			// Reached only when every id in min..max is taken in this direction.
			ignored[direction].add(channel.getName());
			logcat.warn("No free vlink id for channel " + channel.getName() + ", it is ignored");
		}

		void release(int direction, DeviceChannel channel) {
			// A channel with a negative index removes nothing from used, but its ignored mark is
			// still cleared.
			used[direction].remove(Integer.valueOf(channel.getChannelIndex()));
			ignored[direction].remove(channel.getName());
		}
	}

	/**
	 * A subscriber placed on an up and a down vlink id (-1 for none) behind a giaddr.
	 */
	private static class Subscriber {
		final String ip;
		final String mac;
		final String deviceName;
		/**
		 * Not final because updateSubsGiaddrValue moves subscribers to a new giaddr value.
		 */
		long giaddr;
		final int[] vlinkIds;
		/**
		 * Set when a vlink id is taken away; checkStaleEntries reports such subscribers.
		 */
		boolean lostVlink = false;

		Subscriber(String ip, String mac, String deviceName, long giaddr, int[] vlinkIds) {
			this.ip = ip;
			this.mac = mac;
			this.deviceName = deviceName;
			this.giaddr = giaddr;
			this.vlinkIds = vlinkIds;
		}

		/**
		 * Placed means both ids are known, as in {5, 9}.
		 */
		boolean isPlaced() {
			return vlinkIds[0] >= 0 && vlinkIds[1] >= 0;
		}

		/**
		 * Partial means exactly one id is known, as in {5, -1}.
		 */
		boolean isPartial() {
			return (vlinkIds[0] >= 0) != (vlinkIds[1] >= 0);
		}
	}
}
