/*
 * Runs one scenario against a TestVlm. A background SNMP query loads device u1, then the walk
 * loses four OIDs ending in .23 and u1 is queried again. The subscriber on ifIndex 23 must then
 * appear in --show-stale-entries while its neighbour must not, and after --clear-stale-entries it
 * must be gone. run sends both output streams of P3VLink.run into one buffer, so error text is
 * searched too.
 */
package com.lorsaza.management.clu.cmdl.p3vlink;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanravo.vlink.TestVlm;
import com.lanravo.vlink.device.DeviceQueryMngr;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Showing and clearing stale entries: a vlink removed from the device makes its subscribers stale.
 */
public class SubscriberStaleTest {

	@Test
	public void removedVlinkMakesItsSubscribersStale() throws Exception {
		TestVlm vlm = new TestVlm("u1", "sceU1", 1000, TestVlm.SAMPLE_WALK);
		String port = String.valueOf(vlm.jmxPort);
		try {
			run("--snmp-bg-query", "-d", "u1", "-m", "all", "--port", port);
			vlm.changeWalk(TestVlm.walkWithout(".1.3.6.1.2.1.2.2.1.2.23", ".1.3.6.1.2.1.2.2.1.3.23",
					".1.3.6.1.2.1.2.2.1.5.23", ".1.3.6.1.2.1.31.1.2.1.3.2.23"));
			DeviceQueryMngr.getInstance().startQuery("u1", true);

			// modem 10.1.0.11 was on the downstream with ifIndex 23
			String stale = run("--show-stale-entries", "--port", port);
			assertTrue(stale, stale.contains("subscriber 10.1.0.11 of device u1 lost a vlink"));
			// The trailing space limits the match to that exact address, not a longer one that
			// starts with the same digits.
			assertFalse(stale, stale.contains("10.1.0.10 "));
			assertTrue(run("--clear-stale-entries", "--port", port).contains("Removed stale entries:"));
			assertFalse(run("--show-stale-entries", "--port", port).contains("10.1.0.11"));
		} finally {
			vlm.stop();
		}
	}

	private static String run(String... args) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		P3VLink.run(args, new PrintStream(out, true), new PrintStream(out, true));
		return out.toString();
	}
}
