/*
 * Builds the device model of a CMTS from SNMP walks and fills the collections it inherits: MAC
 * domains by name and by ifIndex, their channels, the addresses of each domain, and bonding
 * groups. startQueryProcess reads the name first and stops on a failed get or a reboot. It then
 * walks the interface, stack, address and channel tables, links channels to their MAC domain
 * through the stack rows, and last turns channel sets into bonding groups. The order matters:
 * addBondingGroups only finds channels that addChannel has already stored, and every walk uses the
 * target that createTarget built. readCableModems is a separate entry point that builds its own
 * target and closes its session when done.
 */
package com.lanravo.vlink.device.cmts;

import com.lorsaza.management.common.CompleteConfFile;
import com.lanravo.vlink.device.ChannelData;
import com.lanravo.vlink.device.DeviceConfig;
import com.lanravo.vlink.device.DeviceContainer;
import com.lanravo.vlink.device.DeviceData;
import com.lanravo.vlink.device.DeviceIfData;
import com.lanravo.vlink.device.DeviceMacLayerData;
import com.lanravo.vlink.device.DeviceNotRespondingException;
import com.lanravo.vlink.device.DeviceQueryObserver;
import com.lanravo.vlink.device.WbInterface;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

/**
 * Queries a CMTS over SNMP with standard MIB objects: sysName and sysUpTime, the ifTable (MAC
 * domains, down and upstream channels), the ifStackTable (channels below each MAC domain), the
 * ipAddrTable (the MAC domain addresses are the giaddrs), the DOCS-IF-MIB channel tables and the
 * channel-set tables (a set of more than one channel is a bonding group).
 */
public class CmtsDeviceQueryObserver extends DeviceQueryObserver {

	private static final String SYS_NAME_OID = ".1.3.6.1.2.1.1.5.0";
	private static final String IF_DESCR_OID = "1.3.6.1.2.1.2.2.1.2";
	private static final String IF_TYPE_OID = "1.3.6.1.2.1.2.2.1.3";
	private static final String IF_SPEED_OID = "1.3.6.1.2.1.2.2.1.5";
	private static final String IF_STACK_STATUS_OID = "1.3.6.1.2.1.31.1.2.1.3";
	private static final String IP_AD_ENT_IF_INDEX_OID = "1.3.6.1.2.1.4.20.1.2";
	private static final String DOWN_CHANNEL_ID_OID = "1.3.6.1.2.1.10.127.1.1.1.1.1";
	private static final String DOWN_CHANNEL_WIDTH_OID = "1.3.6.1.2.1.10.127.1.1.1.1.3";
	private static final String DOWN_CHANNEL_MODULATION_OID = "1.3.6.1.2.1.10.127.1.1.1.1.4";
	private static final String UP_CHANNEL_ID_OID = "1.3.6.1.2.1.10.127.1.1.2.1.1";
	private static final String UP_CHANNEL_WIDTH_OID = "1.3.6.1.2.1.10.127.1.1.2.1.3";

	private static final String CM_MAC_OID = "1.3.6.1.2.1.10.127.1.3.3.1.2";
	private static final String CM_IP_OID = "1.3.6.1.2.1.10.127.1.3.3.1.3";
	private static final String CM_DOWN_IF_INDEX_OID = "1.3.6.1.2.1.10.127.1.3.3.1.4";
	private static final String CM_UP_IF_INDEX_OID = "1.3.6.1.2.1.10.127.1.3.3.1.5";

	private static final String MAC_DOMAIN_TYPE = "127";
	private static final String DOWNSTREAM_TYPE = "128";
	private static final String UPSTREAM_TYPE = "129";
	private static final String UPSTREAM_LOGICAL_TYPE = "205";

	/**
	 * Supplies the timeout, the retries and the rate table that ChannelData uses to turn
	 * modulation and width into bandwidth; all channels of this observer share this one instance.
	 */
	private final SNMPData snmpData = new SNMPData();
	/**
	 * Set by createTarget before any get or walk; null until the first query or cable modem read.
	 */
	private CommunityTarget target = null;

	public CmtsDeviceQueryObserver(DeviceData data) {
		super(data);
	}

	@Override
	protected short startQueryProcess() throws Exception {
		// Starts from empty collections so that a second query by the same observer keeps no MAC
		// domains or channels the device no longer reports.
		clearData();
		DeviceConfig config = deviceData.getDeviceConfig();
		createTarget();

		// The base class listens on each request, so every request gets a session of its own.
		openSession();
		String[][] name = snmpGet(target, SYS_NAME_OID, SYS_NAME_OID.substring(1));
		// A null result or a missing first binding means the device gave no usable answer, so no
		// table is read.
		if (name == null || name[0][BINDING_INDEX] == null) {
			queryFailureReason = "Device " + usedDeviceIp + ":" + config.getSnmpPort() + " does not answer SNMP";
			return QUERY_FAILURE;
		}
		// The host name is stored only the first time; later queries keep what the container
		// already holds and read it back below.
		if (deviceData.getSysName() == null) {
			DeviceContainer.getInstance().setDeviceHostName(deviceName, name[0][BINDING_INDEX]);
		}
		sysName = deviceData.getSysName();
		openSession();
		// When isDeviceJustUp returns false, the query ends with the reboot state rather than the
		// failure state, and no table is read.
		if (!isDeviceJustUp(target)) {
			queryFailureReason = "Device " + usedDeviceIp + " has just been rebooted";
			return QUERY_STOPPED_FOR_CMTS_REBOOT;
		}
		// Lets the base class end the query before the table walks start.
		checkIfToStop();

		// Each walk maps the row index to the column values in the order given. So interface rows
		// are [descr, type, speed] keyed by ifIndex, down channel rows are [id, width, modulation]
		// and up channel rows are [id, width].
		Map<String, String[]> interfaces = walk(IF_DESCR_OID, IF_TYPE_OID, IF_SPEED_OID);
		Map<String, String[]> stack = walk(IF_STACK_STATUS_OID);
		Map<String, String[]> addresses = walk(IP_AD_ENT_IF_INDEX_OID);
		Map<String, String[]> downChannels = walk(DOWN_CHANNEL_ID_OID, DOWN_CHANNEL_WIDTH_OID, DOWN_CHANNEL_MODULATION_OID);
		Map<String, String[]> upChannels = walk(UP_CHANNEL_ID_OID, UP_CHANNEL_WIDTH_OID);
		checkIfToStop();

		for (Map.Entry<String, String[]> entry : interfaces.entrySet()) {
			// Only interfaces whose type column equals MAC_DOMAIN_TYPE become MAC domains; a row
			// with a null type is skipped, because the constant is the receiver of equals.
			if (MAC_DOMAIN_TYPE.equals(entry.getValue()[1])) {
				DeviceMacLayerData macLayer = new DeviceMacLayerData(Integer.parseInt(entry.getKey()), entry.getValue()[0]);
				macLayerCollectionByName.put(macLayer.getDescription(), macLayer);
				macLayerCollectionByIndex.put(Integer.valueOf(macLayer.getIfIndex()), macLayer);
			}
		}
		// ifStack rows are "<higher>.<lower>": the channels below each MAC domain.
		for (String row : stack.keySet()) {
			// For row "2.5" the MAC domain is ifIndex 2 and the channel is ifIndex 5. Rows whose
			// higher part is not a known MAC domain, or whose lower part is not in the ifTable,
			// are skipped.
			String[] pair = row.split("\\.");
			DeviceMacLayerData macLayer = (DeviceMacLayerData) macLayerCollectionByIndex.get(Integer.valueOf(pair[0]));
			String[] channel = interfaces.get(pair[1]);
			if (macLayer != null && channel != null) {
				// Any type other than DOWNSTREAM_TYPE takes the upstream channel row; addChannel
				// then drops types that are neither downstream nor one of the upstream types.
				addChannel(macLayer, Integer.parseInt(pair[1]), channel, DOWNSTREAM_TYPE.equals(channel[1]) ? downChannels
						.get(pair[1]) : upChannels.get(pair[1]));
			}
		}
		// ipAddrTable rows are indexed by the address itself; the first address of each MAC domain
		// is its main one.
		Set<String> macLayersWithMainIp = new HashSet<String>();
		for (Map.Entry<String, String[]> entry : addresses.entrySet()) {
			// The value column holds the ifIndex the address belongs to; addresses on interfaces
			// that are not MAC domains are ignored.
			if (macLayerCollectionByIndex.containsKey(Integer.valueOf(entry.getValue()[0]))) {
				ipCollection.add(entry.getKey());
				if (macLayersWithMainIp.add(entry.getValue()[0])) {
					mainIpCollection.add(entry.getKey());
				}
			}
		}
		openSession();
		// Downstream groups are added before upstream ones; both only match channels that
		// addChannel stored above.
		addBondingGroups(getDownChannelsMapping(target), DeviceIfData.DOWNSTREAM);
		openSession();
		addBondingGroups(getUpChannelsMapping(target), DeviceIfData.UPSTREAM);
		return QUERY_COMPLETE;
	}

	private void createTarget() throws IOException {
		DeviceConfig config = deviceData.getDeviceConfig();
		// The device address is read from deviceData on every call, so a changed configuration
		// applies to the next query.
		usedDeviceIp = deviceData.getDeviceIp();
		target = new CommunityTarget(new UdpAddress(InetAddress.getByName(usedDeviceIp), config.getSnmpPort()),
				new OctetString(config.getCommunity()));
		// Version 2c is needed for the GETBULK requests that walk sends.
		target.setVersion(SnmpConstants.version2c);
		// The timeout is in milliseconds; with one retry, each request is sent at most twice.
		target.setTimeout(snmpData.timeoutInMili);
		target.setRetries(snmpData.retries);
	}

	/**
	 * Reads the cable modems of the device (docsIfCmtsCmStatusTable): one row a modem of MAC
	 * address, IP address, then for the down and the upstream the MAC domain ifIndex and channel
	 * id of its channel, null where the channel is not known.
	 */
	public List<String[]> readCableModems() throws IOException {
		// Builds its own target, so this can run without a prior startQueryProcess; the finally
		// block closes the last session that walk opened.
		createTarget();
		try {
			Map<String, String[]> modems = walk(CM_MAC_OID, CM_IP_OID, CM_DOWN_IF_INDEX_OID, CM_UP_IF_INDEX_OID);
			Map<String, String[]> downChannels = walk(DOWN_CHANNEL_ID_OID);
			Map<String, String[]> upChannels = walk(UP_CHANNEL_ID_OID);
			Map<String, String> macDomainOf = new HashMap<String, String>();
			for (String row : walk(IF_STACK_STATUS_OID).keySet()) {
				// Maps each channel ifIndex to the ifIndex above it in the stack, so row "2.5"
				// gives 5 -> 2; a channel listed under several higher interfaces keeps the last
				// row.
				macDomainOf.put(row.split("\\.")[1], row.split("\\.")[0]);
			}
			List<String[]> result = new ArrayList<String[]>();
			for (String[] modem : modems.values()) {
				// modem[2] and modem[3] are the downstream and upstream ifIndex columns. Each one
				// looks up both the channel id and the MAC domain, and gives null where the device
				// has no such channel.
				String[] down = downChannels.get(modem[2]);
				String[] up = upChannels.get(modem[3]);
				result.add(new String[] { modem[0], modem[1], macDomainOf.get(modem[2]), down == null ? null : down[0],
						macDomainOf.get(modem[3]), up == null ? null : up[0] });
			}
			return result;
		} finally {
			close();
		}
	}

	/**
	 * Adds one channel interface of a MAC domain with its channel data (channel id, width and, for
	 * a downstream, modulation in the DOCS-IF-MIB coding).
	 */
	private void addChannel(DeviceMacLayerData macLayer, int ifIndex, String[] ifRow, String[] channelRow) {
		boolean isDown = DOWNSTREAM_TYPE.equals(ifRow[1]);
		// Channels that have no channel table row, or whose interface type is not a channel type,
		// are left out of the model.
		if (channelRow == null || !(isDown || UPSTREAM_TYPE.equals(ifRow[1]) || UPSTREAM_LOGICAL_TYPE.equals(ifRow[1]))) {
			return;
		}
		String channelId = channelRow[0];
		String key = String.valueOf(ifIndex);
		// The ChannelData index is the channel id and its card index is the MAC domain's ifIndex;
		// addBondingGroups matches on exactly these two values.
		ChannelData channel = new ChannelData(Integer.parseInt(channelId), macLayer.getIfIndex(), channelId, snmpData,
				logCat, null);
		channel.setIfDescription(ifRow[0]);
		channel.setAsPrimary();
		if (isDown) {
			// A missing modulation column leaves the modulation unset on the channel.
			if (channelRow[2] != null) {
				channel.setModulationValue(Short.parseShort(channelRow[2]));
			}
			channel.setWidthValue(Long.parseLong(channelRow[1]));
			// calculateBWForArris maps the DOCS-IF-MIB codes: 3 qam64, 4 qam256.
			channel.calculateBWForArris(snmpData);
			macLayer.addDownStramInterface(new DeviceIfData(ifIndex, Long.parseLong(ifRow[2]), ifRow[1], ifRow[0], channelId));
		} else {
			channel.setUpstream();
			channel.setWidthValue(Long.parseLong(channelRow[1]));
			channel.calculateUpBW(snmpData);
			macLayer.addUpStreamInterface(new DeviceIfData(ifIndex, Long.parseLong(ifRow[2]), ifRow[1], ifRow[0], channelId));
		}
		// Both maps are keyed by the ifIndex, once as a String and once as an Integer, not by the
		// channel id, so two MAC domains that use the same channel id do not overwrite each other.
		channelIndexToChannelData.put(key, channel);
		ifIndexToChannelId.put(Integer.valueOf(ifIndex), key);
	}

	/**
	 * Each channel set of more than one channel ("0102" holds channels 1 and 2; a one-channel set
	 * comes as its decimal id) becomes a bonding group of its MAC domain, indexed by its set id.
	 * Channel data is keyed by the channel's ifIndex.
	 */
	private void addBondingGroups(Map<String, String> channelSets, short direction) {
		for (Map.Entry<String, String> entry : channelSets.entrySet()) {
			String channelSet = entry.getValue();
			// Keys have the form "<MAC domain ifIndex>_<set id>"; a key whose MAC domain is
			// unknown is skipped.
			String[] key = entry.getKey().split("_");
			DeviceMacLayerData macLayer = (DeviceMacLayerData) macLayerCollectionByIndex.get(Integer.valueOf(key[0]));
			// Fewer than four characters means a single channel, and a single channel is not a
			// bonding group.
			if (macLayer == null || channelSet.length() < 4) {
				continue;
			}
			int setId = Integer.parseInt(key[1]);
			WbInterface bondingGroup = new WbInterface(setId, macLayer.getDescription() + "-bg" + setId, direction, 0);
			bondingGroup.setChannelSetIndex(key[1]);
			// Reads the set two hex digits at a time: "0102" gives channels 1 and 2, and "0A0B"
			// gives 10 and 11; a trailing single digit is ignored.
			for (int i = 0; i + 2 <= channelSet.length(); i += 2) {
				int channelId = Integer.parseInt(channelSet.substring(i, i + 2), 16);
				// Every stored channel with the same MAC domain, channel id and direction joins
				// the group with weight 1.0, keyed by its ifIndex.
				for (Object channelKey : channelIndexToChannelData.keySet()) {
					ChannelData channel = (ChannelData) channelIndexToChannelData.get(channelKey);
					if (channel.getWbCardIndex() == macLayer.getIfIndex() && channel.getChannelIndex() == channelId
							&& channel.isUpstream() == (direction == DeviceIfData.UPSTREAM)) {
						bondingGroup.addChannelToInterface((String) channelKey, 1.0, channelId);
					}
				}
			}
			// A set that names no channel known from addChannel creates no group.
			if (bondingGroup.getChannelSet().isEmpty()) {
				continue;
			}
			bondingGroup.calculateWB(channelIndexToChannelData);
			if (direction == DeviceIfData.DOWNSTREAM) {
				macLayer.addWbInterface(bondingGroup);
			} else {
				macLayer.addUpWbInterface(bondingGroup);
			}
			// Stored under the full key, so the same set id in two MAC domains stays apart.
			wbIndexToWbObjectMap.put(entry.getKey(), bondingGroup);
		}
	}

	/**
	 * Reads the columns of a table: row index -> the column values (null where a row lacks one).
	 */
	private Map<String, String[]> walk(String... columns) throws IOException {
		openSession();
		// listen starts the transport so that the GETBULK responses are received; every walk
		// starts from a new session, which closes the one before it.
		snmp.listen();
		OID[] columnOids = new OID[columns.length];
		for (int i = 0; i < columns.length; i++) {
			columnOids[i] = new OID(columns[i]);
		}
		// Null lower and upper bounds read each column from its start to its end.
		List<TableEvent> events = new TableUtils(snmp, new DefaultPDUFactory(PDU.GETBULK)).getTable(target, columnOids,
				null, null);
		Map<String, String[]> rows = new LinkedHashMap<String, String[]>();
		for (TableEvent event : events) {
			// One failed event fails the whole table; the message names only the first column.
			if (event.isError()) {
				throw new IOException("Failed to read " + columns[0] + " from " + usedDeviceIp + ": "
						+ event.getErrorMessage());
			}
			VariableBinding[] bindings = event.getColumns();
			String[] values = new String[columns.length];
			for (int i = 0; bindings != null && i < bindings.length; i++) {
				values[i] = bindings[i] == null ? null : bindings[i].getVariable().toString();
			}
			// The row index is the OID suffix after the column, such as "2.5" for an ifStack row
			// or an IPv4 address for an ipAddrTable row.
			rows.put(event.getIndex().toString(), values);
		}
		return rows;
	}

	private void openSession() throws IOException {
		// Closing first means at most one session of this observer is open at a time.
		close();
		snmp = new Snmp(new DefaultUdpTransportMapping());
	}

	@Override
	protected void close() {
		if (snmp != null) {
			try {
				snmp.close();
			} catch (IOException e) {
				logCat.warn("Failed to close the SNMP session of " + deviceName, e);
			}
			// Setting snmp to null makes a second close do nothing.
			snmp = null;
		}
	}

	@Override
	public String getDeviceName() {
		return deviceName;
	}

	@Override
	public void clearData() {
		// Empties every collection the base class keeps for a query result, so that none of them
		// keeps entries from an earlier run.
		macLayerCollectionByName.clear();
		macLayerCollectionByIndex.clear();
		ifIndexToChannelId.clear();
		wbIdxToMacLayerIdx.clear();
		wbIndexToWbObjectMap.clear();
		wbIndexToWB.clear();
		channelIndexToChannelData.clear();
		primaryInterface.clear();
		ipCollection.clear();
		mainIpCollection.clear();
	}

	/**
	 * The device name that the section gives for the address.
	 */
	@Override
	public String getDeviceNameByIp(CompleteConfFile.Section devNameConfSection,
			CompleteConfFile.Section criticalNeTypeSection, String usedIp) throws DeviceNotRespondingException {
		// The address is the parameter name in the section; a missing entry is reported as a
		// device that does not respond.
		String name = devNameConfSection.getParam(usedIp, null);
		if (name == null) {
			throw new DeviceNotRespondingException("No device is configured for " + usedIp);
		}
		return name;
	}
}
