/*
 * Converts a dotted-quad IPv4 string to its 32-bit value, held in a long, rejecting any input
 * without exactly four parts or with a part outside 0 to 255.
 */
package com.lorsaza.management.common;

/**
 * IPv4 address conversions.
 */
public final class IPUtilities {

	private IPUtilities() {
	}

	/**
	 * "10.1.2.3" gives 0x0A010203.
	 */
	public static long parseDottedIpToLong(String ip) {
		String[] parts = ip.trim().split("\\.");
		if (parts.length != 4) {
			throw new IllegalArgumentException("Not a dotted IPv4 address: " + ip);
		}
		long value = 0;
		for (int i = 0; i < parts.length; i++) {
			int part = Integer.parseInt(parts[i]);
			if (part < 0 || part > 255) {
				throw new IllegalArgumentException("Not a dotted IPv4 address: " + ip);
			}
			value = (value << 8) | part;
		}
		return value;
	}
}
