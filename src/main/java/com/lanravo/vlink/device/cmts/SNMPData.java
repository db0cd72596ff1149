/*
 * Holds fixed values as public final fields of an instance: the SNMP timeout and retries for the
 * query target, and data rates per modulation for 6 and 8 MHz widths, which ChannelData reads for
 * its bandwidth calculations.
 */
package com.lanravo.vlink.device.cmts;

/**
 * SNMP settings of a CMTS query and the data rate (bit/s) of a downstream channel by modulation
 * and width (6 or 8 MHz). The default modulation is qam256 in the DOCS-IF-MIB coding (4).
 */
public class SNMPData {

	public final short defaultModulationValue = 4;
	public final long defaultWidthValue = 6000000L;

	public final long qam64_6 = 26970000L;
	public final long qam64_8 = 38440000L;
	public final long qam256_6 = 38810000L;
	public final long qam256_8 = 51250000L;
	public final long qam1024_6 = 48510000L;
	public final long qam1024_8 = 64060000L;

	/**
	 * Milliseconds; CmtsDeviceQueryObserver passes it to CommunityTarget.setTimeout.
	 */
	public final long timeoutInMili = 1500L;
	public final int retries = 1;
}
