// Stand-in for the two legs (the RDR DHCP leg and the IPDR leg, other programs), not part of the product.
package com.lanravo.vlink.stubs;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ReflectionException;

import com.lanravo.vlink.DeviceGiaddInfo;
import com.lorsaza.management.common.MBeanNames;

/**
 * A leg MBean: answers isStarted, keeps the mapping tables the manager sends (per policy,
 * "giaddr option" -> vlink id), prints them, records deviceSyncIsDone and updateRemoveGiaddr,
 * and maps the records of a raw file through its tables, or through the entries of one device's
 * giaddrs (importSubsOnDevice).
 */
public class LegStandIn implements DynamicMBean {

	private final String name;
	/** the IPDR leg has the IPDR operations, the RDR DHCP leg the others */
	private final boolean ipdr;
	/** policy -> ("giaddr option" -> vlink id) */
	private final TreeMap<String, TreeMap<String, Integer>> tables = new TreeMap<String, TreeMap<String, Integer>>();
	private final List<String> records = new ArrayList<String>();
	/** device name -> its giaddrs, as the last successful deviceSyncIsDone gave them */
	private final Map<String, Set<String>> deviceGiaddrs = new HashMap<String, Set<String>>();

	public LegStandIn(String name, boolean ipdr) {
		this.name = name;
		this.ipdr = ipdr;
	}

	/** Registers the RDR DHCP leg and the IPDR leg in the server. */
	public static void register(MBeanServer server) {
		try {
			server.registerMBean(new LegStandIn("RDR DHCP leg", false), MBeanNames.RDR_DHCP_LEG);
			server.registerMBean(new LegStandIn("IPDR leg", true), MBeanNames.IPDR_LEG);
		} catch (JMException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A copy of the table of one policy, keyed "giaddr option". */
	public synchronized Map<String, Integer> getTable(String policy) {
		TreeMap<String, Integer> table = tables.get(policy);
		return table == null ? new TreeMap<String, Integer>() : new TreeMap<String, Integer>(table);
	}

	/** The deviceSyncIsDone and updateRemoveGiaddr calls received, one line each, in order. */
	public synchronized List<String> getSyncRecords() {
		return new ArrayList<String>(records);
	}

	/** "isStarted" gives true; any other name gives the printed tables. */
	@Override
	public synchronized Object getAttribute(String attribute) {
		if ("isStarted".equals(attribute)) {
			return Boolean.TRUE;
		}
		// Every other attribute name, even an unknown one, gives the printed tables here, where
		// the DynamicMBean contract calls for an AttributeNotFoundException.
		StringBuilder text = new StringBuilder(name).append(" mapping tables").append(System.lineSeparator());
		boolean empty = true;
		for (Map.Entry<String, TreeMap<String, Integer>> table : tables.entrySet()) {
			for (Map.Entry<String, Integer> entry : table.getValue().entrySet()) {
				text.append(table.getKey()).append(' ').append(entry.getKey()).append(" -> ").append(entry.getValue())
						.append(System.lineSeparator());
				empty = false;
			}
		}
		if (empty) {
			text.append("no mappings").append(System.lineSeparator());
		}
		for (String record : records) {
			text.append(record).append(System.lineSeparator());
		}
		return text.toString();
	}

	@Override
	public void setAttribute(Attribute attribute) throws AttributeNotFoundException {
		throw new AttributeNotFoundException(attribute.getName() + " is not writable");
	}

	@Override
	public AttributeList getAttributes(String[] attributes) {
		AttributeList list = new AttributeList();
		for (String attribute : attributes) {
			list.add(new Attribute(attribute, getAttribute(attribute)));
		}
		return list;
	}

	@Override
	public AttributeList setAttributes(AttributeList attributes) {
		return new AttributeList();
	}

	@Override
	public synchronized Object invoke(String actionName, Object[] params, String[] signature)
			throws MBeanException, ReflectionException {
		boolean ipdrOperation = actionName.contains("IPDR") || "importSubsOnDevice".equals(actionName);
		boolean dhcpOperation = "addMappingTableData".equals(actionName) || "removeMappingTableData".equals(actionName);
		if ((ipdrOperation && !ipdr) || (dhcpOperation && ipdr)) {
			throw new ReflectionException(new NoSuchMethodException(name + " has no " + actionName));
		}
		switch (actionName) {
		case "getAttribute":
			return getAttribute((String) params[0]);
		case "addMappingTableData":
		case "addIPDRMappingTableData":
			changeMappings(true, (String) params[0], (Object[]) params[1], (Object[]) params[2], (int[]) params[3]);
			return null;
		case "removeMappingTableData":
		case "removeIPDRMappingTableData":
			changeMappings(false, (String) params[0], (Object[]) params[1], (Object[]) params[2], (int[]) params[3]);
			return null;
		case "deviceSyncIsDone":
			DeviceGiaddInfo info = (DeviceGiaddInfo) params[0];
			records.add("deviceSyncIsDone " + info.getDeviceName() + " fullSync " + params[1] + " success " + params[2]);
			if (Boolean.TRUE.equals(params[2])) {
				Set<String> giaddrs = new HashSet<String>();
				for (Object giaddr : info.getGiaddrs()) {
					giaddrs.add(dotted(((Long) giaddr).longValue()));
				}
				deviceGiaddrs.put(info.getDeviceName(), giaddrs);
			}
			return null;
		case "updateRemoveGiaddr":
			for (Long giaddr : (Long[]) params[0]) {
				removeGiaddr(dotted(giaddr.longValue()));
			}
			return null;
		case "importSubsOnDevice":
			return importSubs((String) params[0], (String) params[1]);
		default:
			throw new ReflectionException(new NoSuchMethodException(actionName));
		}
	}

	@Override
	public MBeanInfo getMBeanInfo() {
		MBeanAttributeInfo isStarted = new MBeanAttributeInfo("isStarted", "boolean", "whether the leg runs", true,
				false, false);
		return new MBeanInfo(getClass().getName(), name, new MBeanAttributeInfo[] { isStarted }, null, null, null);
	}

	/** Adds or removes (giaddrs[i][j], options[i][j]) -> vlinkIds[i] in the table of the policy. */
	private void changeMappings(boolean add, String policy, Object[] giaddrs, Object[] options, int[] vlinkIds) {
		TreeMap<String, Integer> table = tables.computeIfAbsent(policy, p -> new TreeMap<String, Integer>());
		for (int i = 0; i < vlinkIds.length; i++) {
			Object[] entryGiaddrs = (Object[]) giaddrs[i];
			Object[] entryOptions = (Object[]) options[i];
			for (int j = 0; j < entryGiaddrs.length; j++) {
				String key = entryGiaddrs[j] + " " + entryOptions[j];
				if (add) {
					table.put(key, vlinkIds[i]);
				} else {
					table.remove(key);
				}
			}
		}
	}

	/** Removes every entry of that giaddr and records it. */
	private void removeGiaddr(String giaddr) {
		for (TreeMap<String, Integer> table : tables.values()) {
			table.keySet().removeIf(key -> key.startsWith(giaddr + " "));
		}
		records.add("updateRemoveGiaddr " + giaddr);
	}

	private static String dotted(long ip) {
		return ((ip >> 24) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 8) & 0xff) + "." + (ip & 0xff);
	}

	/**
	 * Maps each "subscriber,upKey,downKey" record of the raw file through the up and down tables:
	 * through the entries of the device's giaddrs when a device is given, else of any giaddr.
	 */
	private String[] importSubs(String rawFileName, String device) throws MBeanException {
		Set<String> giaddrs = device == null ? null : deviceGiaddrs.get(device);
		if (device != null && (giaddrs == null || giaddrs.isEmpty())) {
			throw new MBeanException(new IllegalArgumentException(name + " holds no giaddrs of device " + device));
		}
		List<String> lines;
		try {
			lines = Files.readAllLines(Paths.get(rawFileName), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new MBeanException(new IOException("cannot read raw file " + rawFileName, e));
		}
		List<String> result = new ArrayList<String>();
		for (String line : lines) {
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			String[] fields = line.split(",", -1);
			String subscriber = fields[0].trim();
			String upKey = fields.length > 1 ? fields[1].trim() : "";
			String downKey = fields.length > 2 ? fields[2].trim() : "";
			Integer up = findByOption("upVlinkId", upKey, giaddrs);
			Integer down = findByOption("downVlinkId", downKey, giaddrs);
			if (up == null) {
				result.add(subscriber + " could not be mapped: " + upKey);
			} else if (down == null) {
				result.add(subscriber + " could not be mapped: " + downKey);
			} else {
				result.add(subscriber + " up " + up + " down " + down);
			}
		}
		return result.toArray(new String[0]);
	}

	/** The vlink id of the first entry of the policy with that option, of the giaddrs (null: any). */
	private Integer findByOption(String policy, String option, Set<String> giaddrs) {
		TreeMap<String, Integer> table = tables.get(policy);
		if (table != null) {
			for (Map.Entry<String, Integer> entry : table.entrySet()) {
				int space = entry.getKey().indexOf(' ');
				if (entry.getKey().substring(space + 1).equals(option)
						&& (giaddrs == null || giaddrs.contains(entry.getKey().substring(0, space)))) {
					return entry.getValue();
				}
			}
		}
		return null;
	}
}
