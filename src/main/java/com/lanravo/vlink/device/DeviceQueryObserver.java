/*
 * Abstract base for a runnable query of one network device over SNMP, which holds the collections
 * a subclass fills and reports how the query ended. run() marks the query in-process, delegates to
 * the subclass's startQueryProcess(), and always ends in queryCompleted(), which closes the
 * subclass's resources and, outside debug mode, stamps the completion time and notifies the
 * synchronization and query managers. The SNMP helpers share the snmp session and the
 * responseArrayString field, so a get and the read of its result must happen in sequence on one
 * instance. Upstream and downstream channel-set maps come either from an SNMP table walk or from a
 * per-device CSV file, both keyed as "ifIndex_setId".
 */
package com.lanravo.vlink.device;

import com.lorsaza.management.common.ArrayUtilities;
import com.lorsaza.management.common.CompleteConfFile;
import com.lorsaza.management.framework.fsmanager.FileManagerMBean;
import com.lanravo.vlink.VLinkDataSynchMngr;
import com.lanravo.vlink.VLinkMngrMBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.util.DefaultPDUFactory;
import org.snmp4j.util.TableEvent;
import org.snmp4j.util.TableUtils;

public abstract class DeviceQueryObserver implements Runnable
{
	protected abstract short startQueryProcess() throws Exception;

	protected abstract void close();

	public abstract String getDeviceName();

	public abstract void clearData();

	public abstract String getDeviceNameByIp(CompleteConfFile.Section devNameConfSection,
			CompleteConfFile.Section criticalNeTypeSection, String usedIp)
			throws DeviceNotRespondingException;

	/**
	 * Index i of this array is the label of the status constant with value i (0 to 7), so
	 * getLastQueryStatus() and queryCompleted() index it directly with those shorts.
	 */
	public static final String[] QUERY_STATUS = { "Not started", "Completed", "Stopped", "Failure",
			"Waiting for query", "In-query", "Waiting For Deletion", "Query postponed due to CMTS just got rebooted" };
	public static final short QUERY_NOT_STARTED = 0;
	public static final short QUERY_COMPLETE = 1;
	public static final short QUERY_STOPPED = 2;
	public static final short QUERY_FAILURE = 3;
	public static final short QUERY_WAITING_FOR_PROCESS = 4;
	public static final short QUERY_IN_PROCESS = 5;
	public static final short QUERY_NEED_TO_BE_DELETED = 6;
	public static final short QUERY_STOPPED_FOR_CMTS_REBOOT = 7;
	protected static final short NEW_IP_WAS_FOUND = 0;
	protected static final short DEVICE_DISCONNECTION = 1;
	protected static final short DEVICE_NOT_EXISTS = 2;
	public static final short MODE_OPERATIONAL = 0;
	public static final short MODE_DEBUG = 1;
	/**
	 * In debug mode checkIfToStop() never throws and queryCompleted() returns before recording a
	 * completion time or notifying any manager.
	 */
	private short operationMode = MODE_OPERATIONAL;

	protected String usedDeviceIp = null;
	protected String sysName = null;

	/**
	 * Interface collection per device.
	 */
	protected HashMap<String, DeviceMacLayerData> macLayerCollectionByName = new HashMap<String, DeviceMacLayerData>();

	/**
	 * Maps an interface index to a channel id; the setter replaces the map reference rather than
	 * merging into it.
	 */
	protected Map<Integer, String> ifIndexToChannelId = new HashMap<>();

	protected HashMap macLayerCollectionByIndex = new HashMap();
	protected HashMap wbIdxToMacLayerIdx = new HashMap();
	protected HashMap wbIndexToWbObjectMap = new HashMap();
	protected HashMap<String, DeviceWideBandData> wbIndexToWB = new HashMap<String, DeviceWideBandData>();
	protected HashMap channelIndexToChannelData = new HashMap();
	protected HashSet primaryInterface = new HashSet();
	protected ArrayList ipCollection = new ArrayList();
	protected ArrayList mainIpCollection = new ArrayList();
	protected boolean toStop = false;
	protected DeviceData deviceData = null;
	protected String deviceName = null;
	/**
	 * Result of the most recent get(): one row per returned binding, with the OID in column
	 * OID_INDEX and the value text in column BINDING_INDEX, or null after a failed request.
	 */
	protected String[][] responseArrayString = null;
	protected PDU requestPDU = null;

	protected static Logger logCat = Logger.getLogger(DeviceQueryObserver.class);
	private long queryCompletionTime = 0;
	public static final String SYS_UP_TIME_OID = ".1.3.6.1.2.1.1.3.0";
	private short lastQueryStatus = QUERY_NOT_STARTED;
	protected String queryFailureReason = null;
	protected boolean isAvailableForQuery = false;
	public static final String GIADDR_TOKEN = ";";
	public final String COMMA_SEPARATOR = ",";
	public final String COLON_SEPARATOR = ":";
	public final String EMPTY_SEPARATOR = " ";
	/**
	 * Minute threshold used by isDeviceJustUp(): uptimes under one hour count as long enough only
	 * when their minutes exceed this value.
	 */
	public int deviceUpTime;

	public static final double CONST_100_PERCENTAGE = 100;

	/**
	 * Set only when the constructor receives non-null data; checkIfToStop() polls it for a stop
	 * request.
	 */
	private DeviceQueryMngr deviceQueryMngr = null;
	
	private static final String UP_CHANNEL_SET_OID = "1.3.6.1.4.1.4491.2.1.20.1.22.1.2";
	private static final String DOWN_CHANNEL_SET_OID = "1.3.6.1.4.1.4491.2.1.20.1.23.1.2";
	/**
	 * Column positions inside each row that get() stores in responseArrayString.
	 */
	public static final int OID_INDEX = 0;
	public static final int BINDING_INDEX = 1;
	
	/**
	 * Shared SNMP session; get() and snmpGetTableWithOID() call listen() on it before each
	 * request, so it must be assigned before either runs.
	 */
	protected Snmp snmp = null;
	

	public DeviceData getDeviceData() {
		return deviceData;
	}

	public void setDeviceData(DeviceData deviceData) {
		this.deviceData = deviceData;
	}

	/**
	 * @return the ifIndexToChannelId
	 */
	public Map<Integer, String> getIfIndexToChannelId() {
		return ifIndexToChannelId;
	}

	/**
	 * @param ifIndexToChannelId
	 *            the ifIndexToChannelId to set
	 */
	public void setIfIndexToChannelId(Map<Integer, String> ifIndexToChannelId) {
		this.ifIndexToChannelId = ifIndexToChannelId;
	}

	public final String getDeviceHostName() {
		return sysName;
	}

	public final String getDeviceUsedIp() {
		return usedDeviceIp;
	}

	@Override
	public String toString() {
		// Lists the main IPs, then all IPs, then the MAC layer and wideband entries, with a
		// placeholder line when either IP list is empty.
		StringBuffer buf = new StringBuffer();
		String separator = VLinkMngrMBean.LINE_SEPARATOR;
		buf.append("SysName=" + sysName + separator);
		int ipSize = mainIpCollection.size();
		if (ipSize > 0) {
			buf.append("main ip addresses:" + separator);
			buf.append("-----------------" + separator);
			for (int i = 0; i < ipSize; i++)
				buf.append("ip[" + i + "]=" + mainIpCollection.get(i) + separator);
		} else
			buf.append("Could not find main ip address" + separator);

		ipSize = ipCollection.size();
		if (ipSize > 0) {
			buf.append("ip list:" + separator);
			buf.append("-------" + separator);
			for (int i = 0; i < ipSize; i++)
				buf.append("ip[" + i + "]=" + ipCollection.get(i) + separator);
		} else
			buf.append("Could not find ips " + separator);

		buf.append(separator);
		buf.append("MAC Layer Detailed Interface List:" + separator);
		buf.append("----------------------------------" + separator);

		Iterator iter = macLayerCollectionByName.values().iterator();
		while (iter.hasNext())
			buf.append(((DeviceMacLayerData) iter.next()).toString() + separator);

		buf.append(separator);
		buf.append("Wideband Detailed Interface List:" + separator);
		buf.append("----------------------------------" + separator);

		iter = wbIndexToWbObjectMap.values().iterator();
		while (iter.hasNext())
			buf.append(((WbInterface) iter.next()).toString() + separator);

		return buf.toString();
	}

	public String[] getIpArray() {
		// Copies the current IPs into a new array sized to the list, so later changes to
		// ipCollection do not show in the result.
		return (String[]) ipCollection.toArray(new String[ipCollection.size()]);
	}

	public final ArrayList getMainIpCollection() {
		return mainIpCollection;
	}

	public final HashMap getMacLayerCollection() {
		return macLayerCollectionByName;
	}

	public final HashMap getWideBandCollection() {
		return wbIndexToWbObjectMap;
	}

	public final HashMap getChannelList() {
		return channelIndexToChannelData;
	}

	public final boolean isToStop() {
		return toStop;
	}

	public final long getSynchCompletionTime() {
		return queryCompletionTime;
	}

	public final String getLastQueryStatus() {
		return QUERY_STATUS[lastQueryStatus];
	}

	public final short getLastQueryStatusIdx() {
		return lastQueryStatus;
	}

	public final String getLastQueryFailureDesc() {
		return queryFailureReason;
	}

	public void startQuery(Thread queryThread) {
		queryThread.start();
	}

	public void setDebugMode() {
		operationMode = MODE_DEBUG;
	}

	public void setOperationalMode() {
		operationMode = MODE_OPERATIONAL;
	}

	/*
	 * START : To retreieve data for MBE channel mapping
	 */
	private String channelMapFileEndsWith = "chset";

	/**
	 * Reads the upstream channel set mapping from the device's
	 * channel set CSV file.
	 * 
	 * @param deviceIp
	 * @return map of "ifIndex_setId" to channel set
	 */
	public Map<String, String> getUpChannelsMappingFromFile(String deviceIp) {
		// The file name has the form "<deviceIp>_chset", and readFile() adds the config directory
		// and the ".csv" extension; both directions read the same file and filter on the direction
		// column.
		String fileName = deviceIp + "_" + channelMapFileEndsWith;
		return readFile(fileName, "upstream");
	}

	/**
	 * Reads the downstream channel set mapping from the device's
	 * channel set CSV file.
	 * 
	 * @param deviceIp
	 * @return map of "ifIndex_setId" to channel set
	 */
	public Map<String, String> getDownChannelsMappingFromFile(String deviceIp) {
		String fileName = deviceIp + "_" + channelMapFileEndsWith;
		return readFile(fileName, "downstream");
	}

	/**
	 * Walks the upstream channel-set column and turns each row into a normalized channel-set
	 * string keyed by "ifIndex_setId"; it returns an empty map when the walk yields null.
	 */
	public Map<String, String> getUpChannelsMapping(CommunityTarget target) {
		Map<String, String> upChannelsMapping = new HashMap<String, String>();
		String channelSetRows[][] = snmpGetTableWithOID(target, new String[] { UP_CHANNEL_SET_OID });
		if (null != channelSetRows && logCat.isDebugEnabled()) {
			logCat.debug(" SNMP output for upchannelSet" + UP_CHANNEL_SET_OID + "\n******");
			for (int i = 0; i < channelSetRows.length; i++) {
				logCat.debug(Arrays.toString(channelSetRows[i]));
			}
		} else {
			logCat.debug(" SNMP output for upchannelSet" + UP_CHANNEL_SET_OID + " NULL");
		}
		if (null == channelSetRows) {
			return upChannelsMapping;
		}
		for (int i = 0; i < channelSetRows.length; i++) {
			// Column 1 holds the full row OID, whose last two parts are the ifIndex and the set
			// id; column 0 holds the value.
			String oidParts[] = channelSetRows[i][1].split("\\.");
			String channelSet = channelSetRows[i][0];
			if (null != channelSet && channelSet.length() > 0) {
				// Values that are not colon-separated hex octets are taken as raw characters and
				// turned into sorted, de-duplicated two-digit hex codes by stringToHexInOrder().
				if (!isHexDigit(channelSet)) {
					channelSet = this.stringToHexInOrder(channelSet);
				}
				// A single octet of at most two hex digits is rewritten in decimal, e.g. "0a"
				// becomes "10"; a value that fails to parse skips the whole row.
				if (channelSet.length() <= 2) {
					try {
						int result = Integer.parseInt(channelSet, 16);
						channelSet = Integer.toString(result);
					} catch (NumberFormatException err) {
						logCat.error("Error in converting Up channelset :" + Arrays.toString(channelSetRows[i]));
						continue;
					}
				}
				channelSet = orderChannelSet(channelSet);
				logCat.debug("Channel Set:" + channelSet);
			}
			Integer chSetId = 0;
			try {
				chSetId = Integer.parseInt(oidParts[oidParts.length - 1]);
			} catch (NumberFormatException nfe) {
				logCat.error("Unable to convert the channelSetId " + oidParts[oidParts.length - 1] + " to integer. Ignoring this.");
				continue;
			}
			// Only set ids above 255 are stored; for a row OID ending in ".1000.257" the key is
			// "1000_257", while a set id of 12 is only logged.
			if (chSetId > 255) {
				// .1.3.6.1.4.1.4491.2.1.20.1.22.1.2 # cmtsUpChannelSet
				// Oid index = <ifIndex>.<Set_Id>
				upChannelsMapping.put(oidParts[oidParts.length - 2] + "_" + oidParts[oidParts.length - 1], channelSet);
			} else {
				logCat.info("No need to add upChSet " + channelSet + " as it is legacy.");
			}
		}
		return upChannelsMapping;
	}

	/**
	 * Works like getUpChannelsMapping() on the downstream column; here orderChannelSet() runs even
	 * for a null or empty value, which it maps to "".
	 */
	public Map<String, String> getDownChannelsMapping(CommunityTarget target) {
		Map<String, String> downChannelsMapping = new HashMap();
		String channelSetRows[][] = snmpGetTableWithOID(target, new String[] { DOWN_CHANNEL_SET_OID });
		if (null != channelSetRows && logCat.isDebugEnabled()) {
			logCat.debug(" SNMP output for downchannelSet" + DOWN_CHANNEL_SET_OID + "\n******");
			for (int i = 0; i < channelSetRows.length; i++) {
				logCat.debug(Arrays.toString(channelSetRows[i]));
			}
		} else {
			logCat.debug(" SNMP output for downchannelSet" + DOWN_CHANNEL_SET_OID + " NULL");
		}
		if (null == channelSetRows) {
			return downChannelsMapping;
		}
		for (int i = 0; i < channelSetRows.length; i++) {
			String oidParts[] = channelSetRows[i][1].split("\\.");
			String channelSet = channelSetRows[i][0];
			if (null != channelSet && channelSet.length() > 0) {
				if (!isHexDigit(channelSet)) {
					channelSet = this.stringToHexInOrder(channelSet);
				}
				if (channelSet.length() <= 2) {
					try {
						int result = Integer.parseInt(channelSet, 16);
						channelSet = Integer.toString(result);
					} catch (NumberFormatException err) {
						logCat.error("Error in converting Down channelset :" + Arrays.toString(channelSetRows[i]));
						continue;
					}
				}
			}
			channelSet = orderChannelSet(channelSet);
			logCat.debug("Channel Set:" + channelSet);
			Integer chSetId = 0;
			try {
				chSetId = Integer.parseInt(oidParts[oidParts.length - 1]);
			} catch (NumberFormatException nfe) {
				logCat.error("Unable to convert the channelSetId " + oidParts[oidParts.length - 1] + " to integer. Ignoring this.");
				continue;
			}
			if (chSetId > 255) {
				// .1.3.6.1.4.1.4491.2.1.20.1.23.1.2 # cmtsDownChannelSet
				// Oid index = <ifIndex>.<Set_Id>
				downChannelsMapping.put(oidParts[oidParts.length - 2] + "_" + oidParts[oidParts.length - 1], channelSet);
			} else {
				logCat.info("No need to add downChSet " + channelSet + " as it is legacy.");
			}
		}
		return downChannelsMapping;
	}

	/**
	 * Checks whether the value is a colon separated list of hex octets
	 * (e.g. "01:0a:ff").
	 */
	public static boolean isHexDigit(String hexDigit) {
		// A valid value is groups of two hex digits with ':' at every third position, so "01:0a"
		// and "ab" pass, while "1", "01-0a" and a trailing ':' as in "01:" fail.
		if (hexDigit.length() < 2) {
			return false;
		}
		char[] hexDigitArray = hexDigit.toCharArray();
		boolean isNotHex = false;
		int hexDigitLength = hexDigitArray.length;
		for (int i = 0; i < hexDigitLength; i++) {
			isNotHex = (Character.digit(hexDigitArray[i], 16) == -1) ? true : false;
			// Positions 2, 5, 8 and so on must hold the colon; any other position must hold a hex
			// digit.
			if ((((i + 1) % 3) == 0) && hexDigitArray[i] != ':') {
				return false;
			}
			if (isNotHex && (((i + 1) % 3) != 0 || (i == hexDigit.length() - 1) || (hexDigitArray[i] != ':'))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Splits on ':', sorts the parts as strings in a TreeSet, which also drops duplicates, and
	 * joins them with no separator: "0b:01:0b" becomes "010b". Input without ':' comes back
	 * unchanged, and null gives "".
	 */
	public String orderChannelSet(String channelSet) {
		if (null != channelSet) {
			String result = channelSet;
			if (channelSet.contains(":")) {
				String[] channelIdArray = channelSet.split(":");
				Set<String> chIdSet = new TreeSet<String>();
				for (int i = 0; i < channelIdArray.length; i++) {
					chIdSet.add(channelIdArray[i]);
				}
				StringBuilder sb = new StringBuilder();
				Iterator<String> iter = chIdSet.iterator();
				while (iter.hasNext()) {
					sb.append(iter.next());
				}
				result = sb.toString();
			}
			logCat.debug("Channel set input - " + channelSet + " is (converted) in ascending order - " + result);
			return result;
		}
		return "";
	}

	/**
	 * Writes each character's code as hex in input order, padding codes below 16 to two digits:
	 * "A" followed by char 1 gives "4101". Duplicates are kept, and codes above 255 give more than
	 * two digits.
	 */
	public static String stringToHex(String str) {
		char[] chars = str.toCharArray();
		StringBuffer strBuffer = new StringBuffer();
		int intvalue = 0;
		for (int i = 0; i < chars.length; i++) {
			intvalue = (int) chars[i];
			if (intvalue < 16) {
				strBuffer.append("0");
			}
			strBuffer.append(Integer.toHexString(intvalue));
		}
		return strBuffer.toString();
	}

	/**
	 * Like stringToHex() but collects the character codes into a sorted set first, so order and
	 * repeats in the input are lost: chars 3, 1, 3 give "0103".
	 */
	public static String stringToHexInOrder(String str) {
		Set<Integer> resultSet = new TreeSet<Integer>();
		char[] chars = str.toCharArray();
		StringBuffer strBuffer = new StringBuffer();
		int intvalue = 0;
		for (int i = 0; i < chars.length; i++) {
			intvalue = (int) chars[i];
			resultSet.add(intvalue);
		}
		Iterator<Integer> iter = resultSet.iterator();
		while (iter.hasNext()) {
			intvalue = iter.next();
			if (intvalue < 16) {
				strBuffer.append("0");
			}
			strBuffer.append(Integer.toHexString(intvalue));
		}
		return strBuffer.toString();
	}

	/**
	 * Walks the given columns with TableUtils and returns one row per table event, holding the
	 * value text in column 0 and the OID text in column 1. A listen failure is only logged and the
	 * walk still runs.
	 */
	private String[][] snmpGetTableWithOID(CommunityTarget target, String[] oid) {
		String[][] responseArray = null;
		try {
			try {
				snmp.listen();
			} catch (IOException e) {
				logCat.error("Failed to get snmp table for OID " + ArrayUtilities.appendToString(oid)
						+ ", SnmpTarget = " + target.toString(), e);
			}
			TableUtils utils = new TableUtils(this.snmp, new DefaultPDUFactory());
			OID[] arr = new OID[oid.length];
			for (int i = 0; i < oid.length; i++) {
				arr[i] = new OID(oid[i]);
			}
			// Null lower and upper bounds ask TableUtils for the whole table under the given
			// column OIDs.
			List list = utils.getTable(target, arr, null, null);
			responseArray = new String[list.size()][2];
			Object[] listObject = list.toArray();
			int listSize = listObject.length;
			TableEvent tableEvent = null;
			VariableBinding[] varialbeBindingArray = null;
			for (int listCount = 0; listCount < listSize; listCount++) {
				tableEvent = (TableEvent) listObject[listCount];
				varialbeBindingArray = tableEvent.getColumns();
				// A table event without columns aborts the walk, and the whole method returns
				// null, not the rows gathered so far.
				if (varialbeBindingArray == null) {
					return null;
				}
				int varialbeBindingArrayLength = varialbeBindingArray.length;
				for (int j = 0; j < varialbeBindingArrayLength; j++) {
					responseArray[listCount][j] = varialbeBindingArray[j].getVariable().toString();
					responseArray[listCount][j + 1] = varialbeBindingArray[j].getOid().toString();
				}
			}
			return responseArray;
		} catch (Exception e) {
			logCat.error("Failed to get snmp table for OID " + ArrayUtilities.appendToString(oid) + ", SnmpTarget = "
					+ target.toString(), e);
			return responseArray;
		}
	}

	/**
	 * Reads sysUpTime and returns true when the device has been up for at least a day, at least an
	 * hour, or more than deviceUpTime minutes. It returns false on no response, a zero uptime, an
	 * uptime of deviceUpTime minutes or less, or a value with no ':'.
	 */
	public boolean isDeviceJustUp(CommunityTarget target) {
		boolean deviceUp = false;
		// The prefix passed is the OID without its leading dot, because get() compares it against
		// the OID string of the response.
		String result[][] = snmpGet(target, SYS_UP_TIME_OID, SYS_UP_TIME_OID.substring(1));
		if (result == null || result[0][OID_INDEX] == null) {
			return deviceUp;
		} else {
			// A comma means the value text has a day part in front, such as "1 day, 2:03:04.05";
			// days above zero settle the result at once.
			if (result[0][BINDING_INDEX].contains(this.COMMA_SEPARATOR)) {
				String[] strArray = result[0][BINDING_INDEX].split(this.COMMA_SEPARATOR);
				String oidVal = strArray[0];
				if (oidVal.contains("day")) {
					String[] noOfDays = oidVal.split(this.EMPTY_SEPARATOR);
					if (Integer.parseInt(noOfDays[0]) > 0) {
						deviceUp = true;
					}
				} else {
					// Without a "day" word before the comma, the clock part after the comma is
					// parsed as hours:minutes:seconds.hundredths.
					oidVal = strArray[1];
					if (oidVal.contains(this.COLON_SEPARATOR)) {
						String[] time = oidVal.split(this.COLON_SEPARATOR);
						String[] secArray = time[2].split("\\.");
						// With deviceUpTime 3, "0:05:12.34" returns true because 5 minutes exceed
						// 3, while "0:02:59.00" returns false.
						if (Integer.parseInt(time[0]) == 0 && Integer.parseInt(time[1]) == 0
								&& Integer.parseInt(secArray[0]) == 0 && Integer.parseInt(secArray[1]) == 0) {
							deviceUp = false;
						} else if (Integer.parseInt(time[0]) > 0) {
							deviceUp = true;
						} else if (Integer.parseInt(time[1]) > deviceUpTime) {
							deviceUp = true;
						} else {
							deviceUp = false;
						}
					}
				}
			} else {
				String oidVal = result[0][BINDING_INDEX];
				if (oidVal.contains(this.COLON_SEPARATOR)) {
					String[] time = oidVal.split(this.COLON_SEPARATOR);
					String[] secArray = time[2].split("\\.");
					if (Integer.parseInt(time[0]) == 0 && Integer.parseInt(time[1]) == 0
							&& Integer.parseInt(secArray[0]) == 0 && Integer.parseInt(secArray[1]) == 0) {
						deviceUp = false;
					} else if (Integer.parseInt(time[0]) > 0) {
						deviceUp = true;
					} else if (Integer.parseInt(time[1]) > deviceUpTime) {
						deviceUp = true;
					} else {
						deviceUp = false;
					}
				}
			}
			return deviceUp;
		}
	}

	/**
	 * Sends one request of the given PDU type and leaves the outcome in responseArrayString rather
	 * than returning it; snmpGet() reads that field right after the call.
	 */
	protected void get(CommunityTarget target, String oid, int pduType, String oidPrefix) {
		requestPDU = new PDU();
		requestPDU.add(new VariableBinding(new OID(oid)));
		requestPDU.setType(pduType);
		ResponseEvent response = null;
		try {
			snmp.listen();
			response = snmp.send(requestPDU, target);
		} catch (IOException e) {
			logCat.error("Failed to list for snmp " + snmp, e);
		}
		// extract the response PDU (could be null if error has occured)
		PDU responsePdu = response == null ? null : response.getResponse();
		if (responsePdu == null) {
			logCat.warn("Failed to get response on snmp " + target.getAddress() + " for request " + requestPDU
					+ ", problem may be in agent communication, timeouts or retries");
			responseArrayString = null;
			return;
		}
		// On success each binding is copied as OID text and value text; a non-zero error status
		// resets the result to null.
		if (responsePdu.getErrorStatus() == PDU.noError) {
			int pduSize = responsePdu.size();
			responseArrayString = new String[pduSize][2];
			String[][] lclReponseArrayStr = responseArrayString;
			OID retrieveOid = null;
			for (int i = 0; i < pduSize; i++) {
				retrieveOid = responsePdu.get(i).getOid();
				// Stop if the first returned OID is outside the requested prefix
				if (i == 0) {
					// Only the first binding is checked against oidPrefix, so a request that lands
					// outside the requested subtree stops the copy loop.
					if (!retrieveOid.toString().startsWith(oidPrefix)) {
						lclReponseArrayStr = null;
						return;
					}
				}
				lclReponseArrayStr[i][BINDING_INDEX] = responsePdu.get(i).getVariable().toString();
				lclReponseArrayStr[i][OID_INDEX] = responsePdu.get(i).getOid().toString();
			}
		} else {
			logCat.error("Failed to get response from " + snmp + ", pdu result = " + responsePdu.toString());
			responseArrayString = null;
		}
	}

	/**
	 * Wraps get() with a GET PDU; the returned array is the shared field, so another get on this
	 * instance replaces it.
	 */
	protected String[][] snmpGet(CommunityTarget target, String oid, String oidPrefix) {
		get(target, oid, PDU.GET, oidPrefix);
		return responseArrayString;
	}

	@Override
	public void run() {
		try {
			logCat.debug(getDeviceHostName() + " query started");
			setQueryState(DeviceQueryObserver.QUERY_IN_PROCESS, null);
			short queryResult = startQueryProcess();
			queryCompleted(queryResult);

		} catch (QueryStoppedException e) {
			queryCompleted(e.getStopReason());
		} catch (Throwable e) {
			logCat.error(getDeviceName() + " Unexpected error in query operation", e);
			// The failure text is kept so getLastQueryFailureDesc() can report it after the query
			// ends.
			queryFailureReason = "Unexpected Error when quering the Device" + e.getMessage();
			queryCompleted(DeviceQueryObserver.QUERY_FAILURE);
		}
	}

	protected void setQueryState(short state, String reason) {
		// Rejects states past the end of QUERY_STATUS, then mirrors the state and reason into the
		// device record held by DeviceContainer, if one exists under this device's name.
		if (state >= QUERY_STATUS.length)
			throw new IllegalArgumentException(state + " is unknown device query state");
		lastQueryStatus = state;
		DeviceData device = DeviceContainer.getInstance().getDevice(getDeviceName());
		if (device != null)
			device.setQueryState(lastQueryStatus, reason);
	}

	protected DeviceQueryObserver(DeviceData data) {
		// A null DeviceData leaves the observer unavailable for query, with no manager, name or IP
		// list.
		if (data != null) {
			deviceData = data;
			deviceName = deviceData.getName();

			deviceQueryMngr = DeviceQueryMngr.getInstance();
			isAvailableForQuery = true;
			sysName = data.getSysName();
			mainIpCollection = data.getMainIpCollection();
		} else
			isAvailableForQuery = false;
	}

	/**
	 * Stores the final status locally without passing it to DeviceContainer, then closes the
	 * subclass's resources before any notification.
	 */
	protected void queryCompleted(short queryStatus) {
		lastQueryStatus = queryStatus;
		close();
		if (logCat.isDebugEnabled()) {
			logCat.debug("Finish query on device " + deviceData.getName() + "; queryStatus:"
					+ QUERY_STATUS[queryStatus]);
		}
		// Debug runs stop here, so no completion time is recorded and neither manager hears of the
		// query.
		if (isInDebug())
			return;
		queryCompletionTime = System.currentTimeMillis();
		// Synchronization is triggered before the query manager is told this device's query has
		// finished.
		VLinkDataSynchMngr.getInstance().synchronizeDeviceOperation(this, deviceData.getSceName());
		DeviceQueryMngr.getInstance().queryCompleted(deviceData.getName());
	}

	public Snmp getSnmp() {
		return snmp;
	}

	/**
	 * Asks the query manager to start a query for each element, identified by its toString()
	 * value, passing false as the second argument.
	 */
	protected void startQueryOnDevices(HashSet deviceList) {
		DeviceQueryMngr queryMngr = DeviceQueryMngr.getInstance();
		Iterator iter = deviceList.iterator();
		while (iter.hasNext())
			queryMngr.startQuery(iter.next().toString(), false);
	}

	protected boolean isInDebug() {
		if (operationMode == MODE_DEBUG)
			return true;
		return false;
	}

	/**
	 * Throws a QueryStoppedException with QUERY_STOPPED once the manager reports a stop request,
	 * and run() turns it into the completion status; in debug mode it never throws.
	 */
	protected void checkIfToStop() throws QueryStoppedException {
		if (operationMode == MODE_DEBUG)
			return;
		if (deviceQueryMngr.isToStop()) {
			queryFailureReason = "Stop request";
			throw new QueryStoppedException(QUERY_STOPPED, queryFailureReason);
		}
	}

	/**
	 * Reads the code root plus "config/<fileName>.csv" and maps column0_column1 to column2 for
	 * lines whose fourth column equals stream, ignoring case. The line "1000,257,0103,upstream"
	 * read for "upstream" gives "1000_257" -> "0103".
	 */
	public HashMap<String, String> readFile(String fileName, String stream) {
		HashMap<String, String> ht = new HashMap<String, String>();
		StringBuilder local_fileName = new StringBuilder();
		BufferedReader br = null;
		local_fileName.append(FileManagerMBean.getCodeRoot());
		local_fileName.append("config");
		local_fileName.append(File.separator);
		local_fileName.append(fileName);
		local_fileName.append(".csv");
		File f = new File(local_fileName.toString());
		// A missing file gives an empty map and no log entry.
		if (f.exists()) {
			try {
				br = new BufferedReader(new FileReader(f));
				String line;
				while ((line = br.readLine()) != null) {
					// Blank lines are skipped, but a line with fewer than four columns throws and
					// ends the read, keeping the entries gathered before it.
					if (line.trim().length() == 0)
						continue;
					String[] splitstring = line.split(",");
					// Keep only the entries of the requested stream direction
					if (stream.equalsIgnoreCase(splitstring[3])) {
						ht.put(splitstring[0] + "_" + splitstring[1], splitstring[2]);
					}
				}
			} catch (Exception e) {
				logCat.error("Error occured while reading the " + local_fileName.toString() + " file :: "
						+ e.getMessage(), e);
			} finally {
				// The reader is closed in the finally block whether the loop ends normally or by
				// an exception.
				try {
					if (null != br) {
						br.close();
					}
				} catch (IOException e) {
					logCat.error("IO Exception in handling file", e);
				}
			}
		}
		return ht;
	}
}
