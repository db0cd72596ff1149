/*
 * Builds the three JMX object names once, at class load. name turns the checked
 * MalformedObjectNameException into IllegalStateException, so a malformed constant fails class
 * initialization instead of every caller.
 */
package com.lorsaza.management.common;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

/**
 * The object names of the VLink manager and of the two legs it sends mapping tables to.
 */
public final class MBeanNames {

	public static final ObjectName VLINK_MNGR = name("com.lanravo.vlink:type=VLinkMngr");
	public static final ObjectName RDR_DHCP_LEG = name("com.lanravo.vlink:type=Leg,name=RdrDhcp");
	public static final ObjectName IPDR_LEG = name("com.lanravo.vlink:type=Leg,name=Ipdr");

	private MBeanNames() {
	}

	private static ObjectName name(String name) {
		try {
			return new ObjectName(name);
		} catch (MalformedObjectNameException e) {
			throw new IllegalStateException(e);
		}
	}
}
