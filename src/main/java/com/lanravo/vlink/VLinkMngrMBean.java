/*
 * Serves the manager's operator commands and the legs' callbacks through one MBean. invoke finds a
 * public instance method of this class by name and parameter types and calls it by reflection, so
 * every public method here can be invoked as an operation. Device lookups go through getDevice,
 * which accepts a name, a host name or an address, and batch commands run through forEachDevice so
 * that one bad device adds a line instead of failing the whole batch. Subscriber commands depend
 * on order: querySubsOnDevice must run for a device before showSubsOnDevice or importSubsIntoQueue
 * can read what it stored.
 */
package com.lanravo.vlink;

import com.lorsaza.management.common.IPUtilities;
import com.lorsaza.management.common.MBeanNames;
import com.lorsaza.management.smm.database.DBFactory;
import com.lorsaza.management.smm.database.DataRepository;
import com.lanravo.vlink.VLinkData.DeviceVLinks;
import com.lanravo.vlink.device.DeviceConfig;
import com.lanravo.vlink.device.DeviceContainer;
import com.lanravo.vlink.device.DeviceData;
import com.lanravo.vlink.device.DeviceDoesNotExistException;
import com.lanravo.vlink.device.DeviceIllegalNameException;
import com.lanravo.vlink.device.DeviceQueryMngr;
import com.lanravo.vlink.device.DeviceQueryObserver;
import com.lanravo.vlink.device.DeviceRepositoryData;
import com.lanravo.vlink.device.cmts.CmtsDeviceQueryObserver;
import com.lanravo.vlink.device.cmts.CmtsUBR7200MappingInterface;
import com.lanravo.vlink.sce.SceContainer;
import com.lanravo.vlink.sce.SceObject;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeErrorException;

import org.apache.log4j.Logger;

/**
 * The VLink manager MBean. Its operations are invoked by name: a caller's signature may name a
 * parameter type by Class.getName() ("[Ljava.lang.String;", "int") or as written in Java
 * ("java.lang.Object[]"). It also answers the legs' calls (MappingPolicyInterface).
 */
public class VLinkMngrMBean implements DynamicMBean, MappingPolicyInterface {

	/**
	 * Also used by VLinkData.toString and by the result texts of this class.
	 */
	public static final String LINE_SEPARATOR = System.getProperty("line.separator");
	private static final String USER_LOG_NAME = "VLinkMngr";
	/**
	 * The legs that callLegOperation may reach, tried in this order.
	 */
	private static final ObjectName[] LEGS = { MBeanNames.RDR_DHCP_LEG, MBeanNames.IPDR_LEG };
	private static final Logger logCat = Logger.getLogger(VLinkMngrMBean.class);

	private final MBeanServer mbeanServer;
	private final boolean clearStaleEntries;
	/**
	 * Volatile because resetIsBoot and getAttribute may run on different threads; the startValue
	 * attribute reports its negation.
	 */
	private volatile boolean isBoot = true;
	private volatile boolean rdrHandlerEnabled = false;
	/**
	 * Per device, the subscribers the last querySubsOnDevice kept: {ip, mac, up id, down id}.
	 */
	private final HashMap<String, List<String[]>> partialSubs = new HashMap<String, List<String[]>>();

	/**
	 * clearStaleEntries is only stored here and read back through isClearStaleEntries.
	 */
	public VLinkMngrMBean(MBeanServer mbeanServer, boolean clearStaleEntries) {
		this.mbeanServer = mbeanServer;
		this.clearStaleEntries = clearStaleEntries;
	}

	public static String getUserLogName() {
		return USER_LOG_NAME;
	}

	public static String getCategory() {
		return USER_LOG_NAME;
	}

	// ------------------------------------------------------------------ start and init sync

	/**
	 * Adds a configured (static) device of the SCE to the device container.
	 */
	public DeviceData addDevice(String name, String ip, String sceName, DeviceConfig config) {
		DeviceData device = new DeviceData(name, null, (short) 0, true);
		device.setSce(sceName, SceContainer.getInstance().getSceObject(sceName));
		device.setDeviceIp(ip);
		device.setDeviceConfig(config);
		DeviceContainer.getInstance().addToDeviceIpMap(ip, name);
		// The container's addDevice result is returned, not the local object. The IP map entry is
		// added before the device itself.
		return DeviceContainer.getInstance().addDevice(name, device);
	}

	public void enableRdrHandler() {
		rdrHandlerEnabled = true;
	}

	public void resetIsBoot() {
		isBoot = false;
	}

	public boolean isClearStaleEntries() {
		return clearStaleEntries;
	}

	public void startQueryOnAllDevices() {
		DeviceData[] devices = DeviceContainer.getInstance().getAllDevices();
		for (int i = 0; i < devices.length; i++) {
			// Passes false, where startQueryOnDevice passes true; the result is ignored, so a
			// device that cannot start a query is passed over without notice.
			DeviceQueryMngr.getInstance().startQuery(devices[i].getName(), false);
		}
	}

	// ------------------------------------------------------------------ operations of VlinkMngrApi

	public boolean isSceExists(String sceName) {
		return SceContainer.getInstance().getSceObject(sceName) != null;
	}

	public String getChannelName(int vlinkId, short direction, String deviceName) throws DeviceIllegalNameException,
			DeviceDoesNotExistException {
		DeviceData device = getDevice(deviceName);
		// Finds the vlink by id inside this device with no SCE given, then picks the channel whose
		// channel index equals that same vlink id.
		DeviceVLinks vlink = repository().findVlinkById(null, device.getName(), vlinkId, direction);
		if (vlink != null) {
			for (DeviceChannel channel : vlink.getAllChannels()) {
				if (channel.getChannelIndex() == vlinkId) {
					return channel.getName();
				}
			}
		}
		// Reached both when no vlink has the id and when none of its channels carries it.
		throw new IllegalArgumentException("Device " + deviceName + " has no " + directionName(direction)
				+ " channel with vlink id " + vlinkId);
	}

	public String getDeviceSceName(String deviceName) throws DeviceIllegalNameException, DeviceDoesNotExistException {
		return getDevice(deviceName).getSceName();
	}

	public Object[] getVlinkDataByName(String vlinkName) {
		// Passes false, where getVlinkDataByChannelName passes true to look the name up as a
		// channel name.
		return describe(repository().findVlink(vlinkName, false), "Vlink " + vlinkName);
	}

	public Object[] getVlinkDataByChannelName(String channelName) {
		return describe(repository().findVlink(channelName, true), "Channel " + channelName);
	}

	public Object[] getVlinkDataByIndex(int vlinkId, short direction, String sceName) {
		checkSce(sceName);
		return describe(repository().findVlinkById(sceName, null, vlinkId, direction), "The " + directionName(direction)
				+ " vlink id " + vlinkId + " of SCE " + sceName);
	}

	public int[] getVlinkIDs(String[] vlinkNames) {
		int[] ids = new int[vlinkNames.length];
		for (int i = 0; i < vlinkNames.length; i++) {
			DeviceVLinks vlink = repository().findVlink(vlinkNames[i], false);
			// An unknown name gives -1 at its position, so the result always has one entry for
			// each input name.
			ids[i] = vlink == null ? -1 : vlink.getVlinkIndex();
		}
		return ids;
	}

	public Object[] getFormattedDevice(String deviceName, boolean detail) throws DeviceIllegalNameException,
			DeviceDoesNotExistException {
		return getDevice(deviceName).getRepositoryData().getFormatedInfo(detail);
	}

	public String[] getDeviceAliases(String deviceName) throws DeviceIllegalNameException, DeviceDoesNotExistException {
		return getDevice(deviceName).getRepositoryData().GetDeviceAliases();
	}

	public Integer[][] getDeviceVlinks(String deviceName, String direction) throws DeviceIllegalNameException,
			DeviceDoesNotExistException {
		return getDevice(deviceName).getRepositoryData().getDeviceVlinks(direction);
	}

	/**
	 * One line a device: name, IP, host name, SCE and query status.
	 */
	public Object[] getFormattedInfo() {
		DeviceData[] devices = DeviceContainer.getInstance().getAllDevices();
		List<String> lines = new ArrayList<String>();
		// The header and the device rows share one format, so columns line up unless a value is
		// wider than its field.
		lines.add(String.format("%-16s %-16s %-20s %-10s %s", "Device", "IP", "Host name", "SCE", "Query status"));
		for (int i = 0; i < devices.length; i++) {
			lines.add(String.format("%-16s %-16s %-20s %-10s %s", devices[i].getName(), devices[i].getDeviceIp(),
					devices[i].getSysName(), devices[i].getSceName(), devices[i].getQueryStateDescription()));
		}
		return lines.toArray();
	}

	/**
	 * Sends the full mapping tables of the given SCEs (all SCEs for none) to the legs.
	 */
	public Object[] synchVLMWithVLink(String[] sceNames) {
		// A null or empty array means every SCE in the container.
		if (sceNames == null || sceNames.length == 0) {
			SceObject[] sces = SceContainer.getInstance().getAllSces();
			sceNames = new String[sces.length];
			for (int i = 0; i < sces.length; i++) {
				sceNames[i] = sces[i].getSceName();
			}
		}
		final List<String> lines = new ArrayList<String>();
		for (int i = 0; i < sceNames.length; i++) {
			if (!isSceExists(sceNames[i])) {
				lines.add("SCE " + sceNames[i] + " does not exist");
				continue;
			}
			// The callback adds a line only when synchronizeLegOperation finds a leg started.
			VLinkDataSynchMngr.getInstance().synchronizeLegOperation(sceNames[i], new VlinkMappingSyncStatus() {
				public void sceSynchronizationCompletion(String sceName) {
					lines.add("The mapping tables of SCE " + sceName + " were sent to the legs");
				}
			});
			// Every earlier pass added exactly one line, so lines held i entries before the call
			// and still holds i if the callback never ran. For example, on the second SCE (i = 1)
			// the list holds one line; with no leg started it still holds one, and the not-sent
			// line is added.
			if (lines.size() == i) {
				lines.add("The mapping tables of SCE " + sceNames[i] + " were not sent: no leg is started");
			}
		}
		return lines.toArray();
	}

	public DeviceVLinks[] getVLinksNamesInRange(String sceName, String lastBulkEnd, int maxNumber) {
		checkSce(sceName);
		// A new SceRepositoryData is created for each call, here and in the other SCE queries.
		return new DeviceRepositoryData.SceRepositoryData().getVLinksInRange(sceName, lastBulkEnd, maxNumber);
	}

	public DeviceVLinks[] getVlinkNamesWithPrefix(String sceName, String lastBulkEnd, int maxNumber, String prefix) {
		checkSce(sceName);
		return new DeviceRepositoryData.SceRepositoryData().getVLinksInRangeWithPrefix(sceName, lastBulkEnd, maxNumber,
				prefix);
	}

	public int getMaxVLinksInSce(String sceName) {
		checkSce(sceName);
		return new DeviceRepositoryData.SceRepositoryData().getSceMaxPossibleVlinks(sceName);
	}

	public Object[] getAllChannelsAssociatedToSCE(String sceName) {
		checkSce(sceName);
		return new DeviceRepositoryData.SceRepositoryData().getChannelIndicesAssociatedWithSCE(sceName);
	}

	public int getNumFreeVlinkIdInSce(String sceName, short direction) {
		checkSce(sceName);
		return new DeviceRepositoryData.SceRepositoryData().getSceNumFreeVlinkId(sceName, direction);
	}

	public HashSet getIgnoredUpChannelsAssociatedToSCE(String sceName) {
		checkSce(sceName);
		// Direction (short) 0 is upstream and 1 is downstream, the same coding as DeviceVLinks.
		return repository().getIgnoredChannels(sceName, (short) 0);
	}

	public HashSet getIgnoredDownChannelsAssociatedToSCE(String sceName) {
		checkSce(sceName);
		return repository().getIgnoredChannels(sceName, (short) 1);
	}

	/**
	 * Queries each device now and gives the state each query ended in.
	 */
	public Object[] startQueryOnDevice(String[] deviceNames) {
		return forEachDevice(deviceNames, (device, lines) -> {
			// A false result is reported as the device already being in query; otherwise the line
			// gives the state description read right after the call.
			if (DeviceQueryMngr.getInstance().startQuery(device.getName(), true)) {
				lines.add("Query of device " + device.getName() + ": " + device.getQueryStateDescription());
			} else {
				lines.add("Device " + device.getName() + " is already in query");
			}
		}).toArray();
	}

	public Object[] enableLoggingOnDevice(String[] deviceNames) {
		return setLogAll(deviceNames, true);
	}

	public Object[] disableLoggingOnDevice(String[] deviceNames) {
		return setLogAll(deviceNames, false);
	}

	private Object[] setLogAll(String[] deviceNames, boolean logAll) {
		return forEachDevice(deviceNames, (device, lines) -> {
			// Only the device's config changes; the repository and the legs are not touched here.
			device.getDeviceConfig().setLogAll(logAll);
			lines.add("Logging of device " + device.getName() + " is " + (logAll ? "enabled" : "disabled"));
		}).toArray();
	}

	/**
	 * The device container refuses a host name that another device holds.
	 */
	public Object[] setDeviceHostName(String deviceName, String hostName) throws DeviceIllegalNameException,
			DeviceDoesNotExistException {
		DeviceData device = getDevice(deviceName);
		boolean isSet = DeviceContainer.getInstance().setDeviceHostName(device.getName(), hostName);
		// The repository gets device.getSysName() after the attempt, not hostName, so when the
		// container refuses the name the repository keeps the host name the device still has.
		device.getRepositoryData().setDeviceHostName(device.getName(), device.getSysName());
		if (isSet) {
			return new Object[] { "Host name of device " + device.getName() + " is " + hostName };
		}
		return new Object[] { "Host name " + hostName + " is used by another device; device " + device.getName()
				+ " keeps the host name " + device.getSysName() };
	}

	/**
	 * What removing each device would remove: its vlinks and giaddrs.
	 */
	public String[] verifyDeviceRemoval(String[] deviceNames) {
		return forEachDevice(deviceNames, (device, lines) -> {
			Object[] info = device.getRepositoryData().getFormatedInfo(false);
			// counts[0] is read as the up count and counts[1] as the down count.
			Integer[] counts = (Integer[]) info[DeviceRepositoryData.REPOSITORY_DATA_VLINK_COUNT_POS];
			lines.add("Removing device " + device.getName() + " removes " + counts[0] + " up and " + counts[1]
					+ " down vlinks, giaddrs: " + info[DeviceRepositoryData.REPOSITORY_DATA_GIADDR_POS]);
		}).toArray(new String[0]);
	}

	/**
	 * Removes the devices, their vlinks and their mappings in the legs.
	 */
	public void removeDevices(String[] deviceNames) throws DeviceIllegalNameException, DeviceDoesNotExistException {
		// All names are resolved first, so one bad name throws before any device is removed.
		DeviceData[] devices = new DeviceData[deviceNames.length];
		for (int i = 0; i < deviceNames.length; i++) {
			devices[i] = getDevice(deviceNames[i]);
		}
		for (int i = 0; i < devices.length; i++) {
			DeviceData device = devices[i];
			// clearRepository returns what it removed, and the deleted giaddrs in it drive the
			// subscriber cleanup for each address.
			VLinkData removed = device.getRepositoryData().clearRepository(device.isLogAll());
			for (VLinkData.Giadder giaddr : removed.getAllRemovedGiaddr()) {
				device.getRepositoryData().removeVlinksFromSubsAssignedToGiaddr(
						IPUtilities.parseDottedIpToLong(giaddr.getValue()));
			}
			DeviceQueryMngr.getInstance().removeDevice(device.getName());
			DeviceContainer.getInstance().removeDevice(device.getName());
			// The legs are told last, with the removed data as the change set and an empty
			// VLinkData as the new state, sent to the address held by the device object.
			new CmtsUBR7200MappingInterface(mbeanServer).updateMappingsVLinkChanged(device, device.getDeviceIp(),
					removed, new VLinkData(), device.isLogAll(), false);
		}
	}

	/**
	 * The data of the device's last query.
	 */
	public String getDeviceInfoSupportUsage(String deviceName) throws DeviceIllegalNameException,
			DeviceDoesNotExistException {
		DeviceData device = getDevice(deviceName);
		DeviceQueryObserver observer = DeviceQueryMngr.getInstance().getObserver(device.getName());
		if (observer == null) {
			return "Device " + device.getName() + " was not queried yet";
		}
		return "Device " + device.getName() + ", last query: " + observer.getLastQueryStatus() + LINE_SEPARATOR
				+ observer.toString();
	}

	public void resetDeviceInternalCounterDevelopperUsage(String deviceName) throws DeviceIllegalNameException,
			DeviceDoesNotExistException {
		DeviceQueryObserver observer = DeviceQueryMngr.getInstance().getObserver(getDevice(deviceName).getName());
		if (observer != null) {
			observer.clearData();
		}
	}

	/**
	 * "import" adds and queries the CMTS devices of a CSV file (name, IP, SCE, vendor type, SNMP
	 * community, SNMP port, up factor, down factor), "validate" only checks it. Each bad line is
	 * reported and not added.
	 */
	public String importexportcsvfile(String command, String fileName) throws IOException {
		// Commands are matched without regard to case; anything other than import or validate is
		// refused before the file is opened.
		boolean doImport = "import".equalsIgnoreCase(command);
		if (!doImport && !"validate".equalsIgnoreCase(command)) {
			throw new IllegalArgumentException("Unknown command " + command + ", expected import or validate");
		}
		StringBuilder report = new StringBuilder();
		int good = 0;
		int bad = 0;
		// The finally block closes the reader even when a line throws, for example from addDevice.
		BufferedReader reader = new BufferedReader(new FileReader(fileName));
		try {
			String line;
			int lineNumber = 0;
			while ((line = reader.readLine()) != null) {
				lineNumber++;
				// Blank lines and lines starting with # are skipped and not counted as good or
				// bad, but lineNumber still counts them, so reports name the file's own line.
				if (line.trim().length() == 0 || line.trim().startsWith("#")) {
					continue;
				}
				// Limit -1 keeps trailing empty fields, so a line that ends in a comma has 9
				// fields and is reported as bad rather than silently losing a field.
				String[] fields = line.split(",", -1);
				for (int i = 0; i < fields.length; i++) {
					fields[i] = fields[i].trim();
				}
				String error = validateCsvDevice(fields);
				if (error != null) {
					bad++;
					report.append(fileName).append(" line ").append(lineNumber).append(": ").append(error).append(LINE_SEPARATOR);
					continue;
				}
				good++;
				// In import mode a later line with the same name fails validation, because the
				// earlier line has already added the device; in validate mode nothing is added, so
				// both lines count as valid.
				if (doImport) {
					addDevice(fields[0], fields[1], fields[2], new DeviceConfig(fields[3], fields[4], Integer
							.parseInt(fields[5]), Short.parseShort(fields[6]), Short.parseShort(fields[7]), false, false,
							false));
					DeviceQueryMngr.getInstance().startQuery(fields[0], false);
					report.append("Device ").append(fields[0]).append(" was added and is queried").append(LINE_SEPARATOR);
				}
			}
		} finally {
			reader.close();
		}
		// The summary counts only the lines that were checked, not the skipped ones.
		report.append(fileName).append(": ").append(good).append(" valid and ").append(bad).append(" bad lines");
		return report.toString();
	}

	/**
	 * Why a CSV line cannot be a device, or null when it can.
	 */
	private String validateCsvDevice(String[] fields) {
		if (fields.length != 8) {
			return "expected 8 fields (name, IP, SCE, vendor type, community, SNMP port, up factor, down factor), found "
					+ fields.length;
		}
		// Same rule as getDevice: the name must be non-empty and contain no space.
		if (fields[0].length() == 0 || fields[0].indexOf(' ') >= 0) {
			return "illegal device name '" + fields[0] + "'";
		}
		if (DeviceContainer.getInstance().getDevice(fields[0]) != null) {
			return "device " + fields[0] + " already exists";
		}
		try {
			// Parsed only to check it; an IllegalArgumentException from the parser marks the
			// address as bad.
			IPUtilities.parseDottedIpToLong(fields[1]);
		} catch (IllegalArgumentException e) {
			return "illegal IP address '" + fields[1] + "'";
		}
		if (!isSceExists(fields[2])) {
			return "SCE " + fields[2] + " does not exist";
		}
		if (fields[3].length() == 0 || fields[4].length() == 0) {
			return "vendor type and community must be given";
		}
		try {
			int port = Integer.parseInt(fields[5]);
			short up = Short.parseShort(fields[6]);
			short down = Short.parseShort(fields[7]);
			// Port must be 1 to 65535 and both factors 1 to 100; for example 161, 100, 50 passes,
			// while a factor of 0 fails.
			if (port < 1 || port > 65535 || up < 1 || up > 100 || down < 1 || down > 100) {
				return "port must be 1-65535 and factors 1-100";
			}
		} catch (NumberFormatException e) {
			return "port and factors must be numbers";
		}
		return null;
	}

	// ------------------------------------------------------------------ subscribers

	/**
	 * The subscribers placed on the vlink id in the direction ("up" or "down"), at most
	 * numOfSubsOnVlink of them (all for 0), of the SCE when one is given, starting with the prefix.
	 */
	public String[] getSubscribersRelatedToVlink(int vlinkId, long numOfSubsOnVlink, String direction, int startID,
			String sceName, String prefix) {
		if (!"up".equalsIgnoreCase(direction) && !"down".equalsIgnoreCase(direction)) {
			throw new IllegalArgumentException("The direction must be up or down, not " + direction);
		}
		// Zero or a negative numOfSubsOnVlink becomes Integer.MAX_VALUE; a positive value is cast
		// to int.
		String[] subs = new DeviceRepositoryData.SceRepositoryData().getSubscribersRelatedToVlink(vlinkId, direction, 0L,
				"", numOfSubsOnVlink > 0 ? (int) numOfSubsOnVlink : Integer.MAX_VALUE, prefix);
		List<String> result = new ArrayList<String>();
		for (int i = 0; i < subs.length; i++) {
			DeviceData device = DeviceContainer.getInstance().getDevice(repository().getSubscriberDevice(subs[i]));
			// With an SCE given, a subscriber whose device is not in the container is dropped;
			// with none, every subscriber is kept.
			if (sceName == null || (device != null && sceName.equals(device.getSceName()))) {
				result.add(subs[i]);
			}
		}
		return result.toArray(new String[result.size()]);
	}

	/**
	 * Reads each device's cable modems and keeps those with only one of their two vlinks known.
	 */
	public Object[] querySubsOnDevice(String[] deviceNames) {
		return forEachDevice(deviceNames, (device, lines) -> {
			List<String[]> modems = readSubscribers(device);
			List<String[]> partial = new ArrayList<String[]>();
			for (String[] modem : modems) {
				// A modem is kept when exactly one of up and down is -1, so the two tests differ.
				// Up 5 with down -1 is kept; up 5 with down 7, or both -1, is dropped.
				if (modem[2].equals("-1") != modem[3].equals("-1")) {
					partial.add(modem);
				}
			}
			// partialSubs is shared by concurrent MBean calls, so every access locks it; a new
			// query replaces the device's earlier list.
			synchronized (partialSubs) {
				partialSubs.put(device.getName(), partial);
			}
			lines.add("Device " + device.getName() + ": " + modems.size() + " cable modems, " + partial.size()
					+ " with only one vlink known were kept");
		}).toArray();
	}

	/**
	 * The subscribers that querySubsOnDevice kept: "device ip mac up id down id" (-1 unknown).
	 */
	public Object[] showSubsOnDevice(String[] deviceNames) {
		return forEachDevice(deviceNames, (device, lines) -> {
			// getPartialSubs throws for a device that was not queried, and forEachDevice turns
			// that into the line for that device.
			for (String[] sub : getPartialSubs(device)) {
				lines.add(device.getName() + " " + sub[0] + " " + sub[1] + " up " + sub[2] + " down " + sub[3]);
			}
		}).toArray();
	}

	/**
	 * Stores the subscribers that querySubsOnDevice kept in the repository, behind the device's
	 * giaddr of their address.
	 */
	public Object[] importSubsIntoQueue(String[] deviceNames) {
		return forEachDevice(deviceNames, (device, lines) -> {
			List<String[]> subs = getPartialSubs(device);
			for (String[] sub : subs) {
				addSubscriber(device, sub);
			}
			lines.add("Device " + device.getName() + ": " + subs.size() + " subscribers imported");
		}).toArray();
	}

	/**
	 * Reads the device's cable modems now, stores them as subscribers and lists them: all or only
	 * the partial ones (queryMode "all" or "partial"), named by IP or MAC (subsMode "ip" or
	 * "mac").
	 */
	public String[] snmpBgQuery(String deviceName, String queryMode, String subsMode) throws Exception {
		if (!"all".equalsIgnoreCase(queryMode) && !"partial".equalsIgnoreCase(queryMode)) {
			throw new IllegalArgumentException("The query mode must be all or partial, not " + queryMode);
		}
		if (!"ip".equalsIgnoreCase(subsMode) && !"mac".equalsIgnoreCase(subsMode)) {
			throw new IllegalArgumentException("The subscriber mode must be ip or mac, not " + subsMode);
		}
		DeviceData device = getDevice(deviceName);
		// Every cable modem read now is stored, partial or not, before the repository is asked for
		// each giaddr.
		for (String[] sub : readSubscribers(device)) {
			addSubscriber(device, sub);
		}
		List<String> lines = new ArrayList<String>();
		String[] giaddrs = device.getRepositoryData().GetDeviceAliases();
		for (int i = 0; i < giaddrs.length; i++) {
			// One lookup per giaddr, each asking for both directions, with results appended in
			// giaddr order.
			lines.addAll(java.util.Arrays.asList(new DeviceRepositoryData.SceRepositoryData().getSubscriberOnDevice(
					IPUtilities.parseDottedIpToLong(giaddrs[i]), new String[] { "up", "down" }, queryMode, subsMode, false)));
		}
		return lines.toArray(new String[lines.size()]);
	}

	/**
	 * The device's cable modems as {ip, mac, up vlink id, down vlink id}, the ids found from the
	 * device's vlinks in the repository (-1 when not found).
	 */
	private List<String[]> readSubscribers(DeviceData device) throws IOException {
		List<String[]> result = new ArrayList<String[]>();
		for (String[] modem : new CmtsDeviceQueryObserver(device).readCableModems()) {
			// Modem fields as used here: [0] is the mac, [1] the ip, [2] and [3] the down lookup
			// values, [4] and [5] the up ones. A null in either value of a pair gives -1 without a
			// lookup. The output puts up before down, though down is looked up first.
			int down = modem[2] == null || modem[3] == null ? -1 : repository().findChannelId(device.getName(), (short) 1,
					Integer.parseInt(modem[2]), modem[3]);
			int up = modem[4] == null || modem[5] == null ? -1 : repository().findChannelId(device.getName(), (short) 0,
					Integer.parseInt(modem[4]), modem[5]);
			result.add(new String[] { modem[1], modem[0], String.valueOf(up), String.valueOf(down) });
		}
		return result;
	}

	private List<String[]> getPartialSubs(DeviceData device) {
		synchronized (partialSubs) {
			List<String[]> subs = partialSubs.get(device.getName());
			if (subs == null) {
				throw new IllegalArgumentException("No subscribers of device " + device.getName()
						+ " were queried, query them first");
			}
			// The stored list itself is returned, not a copy.
			return subs;
		}
	}

	/**
	 * Stores the subscriber behind the device's giaddr that shares the most leading bits with its
	 * address.
	 */
	private void addSubscriber(DeviceData device, String[] sub) {
		long ip = IPUtilities.parseDottedIpToLong(sub[0]);
		long giaddr = 0;
		String[] giaddrs = device.getRepositoryData().GetDeviceAliases();
		for (int i = 0; i < giaddrs.length; i++) {
			long candidate = IPUtilities.parseDottedIpToLong(giaddrs[i]);
			if (i == 0 || Long.numberOfLeadingZeros(candidate ^ ip) > Long.numberOfLeadingZeros(giaddr ^ ip)) {
				giaddr = candidate;
			}
		}
		// sub[2] is the up id and sub[3] the down id, parsed back from the strings that
		// readSubscribers built.
		repository().addSubscriber(sub[0], sub[1], device.getName(), giaddr, Integer.parseInt(sub[2]),
				Integer.parseInt(sub[3]));
	}

	/**
	 * Subscribers on vlinks that are gone and vlinks whose device is gone; removed when apply is
	 * true.
	 */
	public String checkStaleEntry(boolean apply) {
		// With apply false the repository only reports; the heading of the text says which of the
		// two happened.
		List<String> stale = repository().checkStaleEntries(apply);
		if (stale.isEmpty()) {
			return "No stale entries";
		}
		StringBuilder text = new StringBuilder(apply ? "Removed stale entries:" : "Stale entries:");
		for (String line : stale) {
			text.append(LINE_SEPARATOR).append(line);
		}
		return text.toString();
	}

	/**
	 * The vlink name as the repository holds it: a name that starts with a device's host name is
	 * given the device name instead.
	 */
	public String changeVlinkName(String vlinkName) {
		// Each '_' is tried from left to right, so the shortest prefix that maps to a known device
		// wins; for a_b_c, a is tried before a_b. A '_' at index 0 ends the loop and the name
		// comes back unchanged.
		int separator = vlinkName.indexOf('_');
		while (separator > 0) {
			String prefix = vlinkName.substring(0, separator);
			String deviceName = DeviceContainer.getInstance().translateSysNameToDeviceName(prefix);
			if (DeviceContainer.getInstance().getDevice(deviceName) != null) {
				// Only the matched prefix is replaced; the '_' and everything after it stay.
				return deviceName + vlinkName.substring(separator);
			}
			separator = vlinkName.indexOf('_', separator + 1);
		}
		return vlinkName;
	}

	/**
	 * Invokes the operation on each registered leg that is started and has that operation.
	 */
	public void callLegOperation(String operation, Object[] params, String[] signature) {
		for (int i = 0; i < LEGS.length; i++) {
			try {
				// A leg that is not registered or not started is skipped without any error.
				if (VLinkDataSynchMngr.isLegStarted(mbeanServer, LEGS[i])) {
					mbeanServer.invoke(LEGS[i], operation, params, signature);
				}
			} catch (ReflectionException e) {
				logCat.debug(LEGS[i] + " has no operation " + operation);
			} catch (Exception e) {
				logCat.error("Failed to call " + operation + " on " + LEGS[i], e);
			}
		}
	}

	// ------------------------------------------------------------------ MappingPolicyInterface

	public boolean setMappingsForIp(String giaddr, String netAddr) {
		DeviceData[] devices = DeviceContainer.getInstance().getAllDevices();
		for (int i = 0; i < devices.length; i++) {
			String[] aliases = devices[i].getRepositoryData().GetDeviceAliases();
			for (int j = 0; j < aliases.length; j++) {
				// Stops at the first device that holds the giaddr among its aliases and resends
				// that device's full data.
				if (aliases[j].equals(giaddr)) {
					VLinkDataSynchMngr.getInstance().synchronizeDevice(devices[i]);
					return true;
				}
			}
		}
		return false;
	}

	public boolean setMappingsForIPDRIp(String ipAddr) {
		String deviceName = DeviceContainer.getInstance().getDeviceName(ipAddr);
		// A zero-length name counts as no device for that address, and nothing is sent.
		if (deviceName.length() == 0) {
			return false;
		}
		VLinkDataSynchMngr.getInstance().synchronizeDevice(DeviceContainer.getInstance().getDevice(deviceName));
		return true;
	}

	public DeviceGiaddInfo missingVlinkAssicoation(String deviceName) {
		DeviceData device = DeviceContainer.getInstance().getDevice(deviceName);
		if (device == null) {
			return null;
		}
		HashSet giaddrs = new HashSet();
		String[] aliases = device.getRepositoryData().GetDeviceAliases();
		for (int i = 0; i < aliases.length; i++) {
			// Giaddrs are stored as the Long values of the parsed dotted addresses, the form that
			// DeviceGiaddInfo describes.
			giaddrs.add(Long.valueOf(IPUtilities.parseDottedIpToLong(aliases[i])));
		}
		return new DeviceGiaddInfo(deviceName, giaddrs);
	}

	/**
	 * The device's giaddrs, each with the device's address.
	 */
	public Map<String, String> getDeviceGiaddr(String deviceName) {
		Map<String, String> result = new HashMap<String, String>();
		DeviceData device = DeviceContainer.getInstance().getDevice(deviceName);
		if (device != null) {
			String[] aliases = device.getRepositoryData().GetDeviceAliases();
			for (int i = 0; i < aliases.length; i++) {
				// Every alias maps to the same device address; an unknown device gives an empty
				// map.
				result.put(aliases[i], device.getDeviceIp());
			}
		}
		return result;
	}

	public boolean isSCEExistsForVLM(String sceName) {
		return isSceExists(sceName);
	}

	// ------------------------------------------------------------------ helpers

	/**
	 * The device of a name, host name or address.
	 */
	private DeviceData getDevice(String deviceName) throws DeviceIllegalNameException, DeviceDoesNotExistException {
		// Null, blank or space-containing names are refused before any lookup.
		if (deviceName == null || deviceName.trim().length() == 0 || deviceName.indexOf(' ') >= 0) {
			throw new DeviceIllegalNameException("Illegal device name '" + deviceName + "'");
		}
		DeviceContainer container = DeviceContainer.getInstance();
		// The text is tried first as a host name translated to a device name, then as an address
		// through getDeviceName.
		DeviceData device = container.getDevice(container.translateSysNameToDeviceName(deviceName));
		if (device == null) {
			device = container.getDevice(container.getDeviceName(deviceName));
		}
		if (device == null) {
			throw new DeviceDoesNotExistException("Device " + deviceName + " does not exist");
		}
		return device;
	}

	/**
	 * An operation on one device that adds its result lines.
	 */
	private interface DeviceOperation {
		void run(DeviceData device, List<String> lines) throws Exception;
	}

	/**
	 * Runs the operation on each named device; a device that cannot be had adds the reason.
	 */
	private List<String> forEachDevice(String[] deviceNames, DeviceOperation operation) {
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < deviceNames.length; i++) {
			try {
				// getDevice runs inside the try, so an illegal or unknown name adds its exception
				// message and the loop goes on to the next name.
				operation.run(getDevice(deviceNames[i]), lines);
			} catch (Exception e) {
				lines.add(e.getMessage());
			}
		}
		return lines;
	}

	private void checkSce(String sceName) {
		if (!isSceExists(sceName)) {
			throw new IllegalArgumentException("SCE " + sceName + " does not exist");
		}
	}

	private static DataRepository repository() {
		return DBFactory.getDataRepository();
	}

	private static String directionName(short direction) {
		// direction indexes the array directly, so a value outside its bounds throws
		// ArrayIndexOutOfBoundsException.
		return DeviceRepositoryData.DIRECTION_DESCRIPTION[direction];
	}

	private Object[] describe(DeviceVLinks vlink, String what) {
		if (vlink == null) {
			throw new IllegalArgumentException(what + " does not exist");
		}
		List<String> lines = new ArrayList<String>();
		lines.add("Vlink: " + vlink.getName());
		lines.add("Vlink id: " + vlink.getVlinkIndex());
		// The device name comes from the repository by vlink name, not from the vlink's
		// deviceIndex.
		lines.add("Device: " + repository().getVlinkDeviceName(vlink.getName()));
		lines.add("Direction: " + directionName(vlink.getDirection()));
		lines.add("Mac layer: " + vlink.getParentId());
		lines.add("Speed: " + vlink.getIfSpeed());
		for (DeviceChannel channel : vlink.getAllChannels()) {
			lines.add("Channel: " + channel);
		}
		return lines.toArray();
	}

	// ------------------------------------------------------------------ DynamicMBean

	public Object getAttribute(String attribute) throws AttributeNotFoundException {
		// startValue is the only attribute; it reads true once resetIsBoot has run.
		if ("startValue".equals(attribute)) {
			return Boolean.valueOf(!isBoot);
		}
		throw new AttributeNotFoundException(attribute);
	}

	public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
		throw new AttributeNotFoundException(attribute.getName());
	}

	public AttributeList getAttributes(String[] attributes) {
		AttributeList list = new AttributeList();
		for (int i = 0; i < attributes.length; i++) {
			try {
				// Unknown names are left out of the list rather than failing the whole call.
				list.add(new Attribute(attributes[i], getAttribute(attributes[i])));
			} catch (AttributeNotFoundException e) {
				logCat.debug("No attribute " + attributes[i]);
			}
		}
		return list;
	}

	public AttributeList setAttributes(AttributeList attributes) {
		// Nothing can be written, so the list of set attributes is always empty.
		return new AttributeList();
	}

	/**
	 * Runs the public method of this class with the operation's name whose parameter types match
	 * the signature. An exception of the method reaches the caller as the cause of an
	 * MBeanException.
	 */
	public Object invoke(String actionName, Object[] params, String[] signature) throws MBeanException,
			ReflectionException {
		// A null signature is treated as no parameters.
		String[] types = signature == null ? new String[0] : signature;
		// getDeclaredMethods covers only this class's own methods; the first public instance
		// method that matches is called, so overloads are told apart by signature alone.
		for (Method method : VLinkMngrMBean.class.getDeclaredMethods()) {
			if (method.getName().equals(actionName) && Modifier.isPublic(method.getModifiers())
					&& !Modifier.isStatic(method.getModifiers()) && matches(method.getParameterTypes(), types)) {
				try {
					return method.invoke(this, params);
				} catch (InvocationTargetException e) {
					if (e.getCause() instanceof Exception) {
						// The message prefixes the operation name to the cause's message; an Error
						// cause is wrapped in RuntimeErrorException instead.
						throw new MBeanException((Exception) e.getCause(), actionName + ": " + e.getCause().getMessage());
					}
					throw new RuntimeErrorException((Error) e.getCause());
				} catch (IllegalAccessException e) {
					throw new ReflectionException(e);
				}
			}
		}
		// No match, for example a misspelled type name, ends in a ReflectionException that names
		// the operation and the types.
		throw new ReflectionException(new NoSuchMethodException(actionName + java.util.Arrays.toString(types)));
	}

	private static boolean matches(Class[] parameterTypes, String[] signature) {
		if (parameterTypes.length != signature.length) {
			return false;
		}
		for (int i = 0; i < parameterTypes.length; i++) {
			// Plain classes and primitives have the same name both ways; the names differ only for
			// arrays and nested classes, such as VLinkData$DeviceVLinks against
			// VLinkData.DeviceVLinks.
			if (!signature[i].equals(parameterTypes[i].getName())
					&& !signature[i].equals(parameterTypes[i].getCanonicalName())) {
				return false;
			}
		}
		return true;
	}

	public MBeanInfo getMBeanInfo() {
		// No attributes, constructors, operations or notifications are described, so a generic
		// client sees none, although invoke still serves the operations.
		return new MBeanInfo(getClass().getName(), "VLink manager", null, null, null, null);
	}
}
