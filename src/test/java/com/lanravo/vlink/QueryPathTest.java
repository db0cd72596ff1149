package com.lanravo.vlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lorsaza.management.smm.database.DBFactory;
import com.lanravo.vlink.device.DeviceData;
import com.lanravo.vlink.device.DeviceQueryMngr;
import com.lanravo.vlink.device.DeviceQueryObserver;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeSet;

import org.junit.Test;

/**
 * A device query over SNMP against the CMTS stand-in, through the server's own classes.
 */
public class QueryPathTest {

	/**
	 * Reads the device's vlinks from the repository into a fresh VLinkData; the repository's
	 * boolean result is not checked here.
	 */
	private static VLinkData stored(String device) {
		VLinkData data = new VLinkData();
		DBFactory.getDataRepository().getAllVlinksRelateToDevice(device, data);
		return data;
	}

	@Test
	public void queryGivesVlinksWithIdsAndMappingsInTheLegs() throws Exception {
		TestVlm vlm = new TestVlm("q1", "sceQ1", 1000, TestVlm.SAMPLE_WALK);
		try {
			VLinkData data = stored("q1");
			TreeSet<String> names = new TreeSet<String>();
			for (VLinkData.DeviceVLinks vlink : data.getAllVlinks()) {
				names.add(vlink.getName());
				for (DeviceChannel channel : vlink.getAllChannels()) {
					// Every channel id must lie between 1 and the vlink_max of 1000 the fixture
					// was given.
					assertTrue(channel.toString(), channel.getChannelIndex() >= 1 && channel.getChannelIndex() <= 1000);
				}
			}
			// The TreeSet sorts the names, so the expected string does not depend on the order the
			// repository returns them in.
			assertEquals("[q1_Cable1/0-downstream:257, q1_Cable1/0-ds3, q1_Cable1/0-us0, q1_Cable1/0-us1, "
					+ "q1_Cable2/0-ds0, q1_Cable2/0-ds1, q1_Cable2/0-us0]", names.toString());
			VLinkData.DeviceVLinks bondingGroup = data.getVlinkByName("q1_Cable1/0-downstream:257");
			// The bonding group's speed is expected to be the sum of its three legacy channels: 3
			// × 38810000 = 116430000.
			assertEquals(3 * 38810000L, bondingGroup.getIfSpeed());
			assertEquals(3, bondingGroup.getLegacyChannels().length);
			// a channel with no wideband share keeps its whole bandwidth for normal data
			assertEquals(38810000L, bondingGroup.getLegacyChannels()[0].getCir());
			assertEquals(38810000L, data.getVlinkByName("q1_Cable1/0-ds3").getIfSpeed());
			assertEquals("[10.1.0.1, 10.1.128.1, 10.2.0.1]", java.util.Arrays.toString(data.getAllGiaddr()));

			// The wideband channel's id must be what the IPDR leg holds under the device IP and
			// key 2_257, where 257 is the number that ends the wideband channel's name.
			int wbId = bondingGroup.getWideBandChannel().get("q1_Cable1/0-downstream-W257").getChannelIndex();
			assertEquals(Integer.valueOf(wbId), vlm.ipdr.getTable("downVlinkId").get("127.0.0.1 2_257"));
			int us0 = data.getVlinkByName("q1_Cable1/0-us0").getVlinkIndex();
			// upstream ifIndex 30 + 1 = 0x1f above mac domain 2
			assertEquals(Integer.valueOf(us0), vlm.dhcp.getTable("upVlinkId").get("10.1.0.1 001f0002"));
			// The DHCP leg records each sync call as a string; a successful partial (fullSync
			// false) sync must have been reported for q1.
			assertTrue(vlm.dhcp.getSyncRecords().contains("deviceSyncIsDone q1 fullSync false success true"));
		} finally {
			vlm.stop();
		}
	}

	@Test
	public void channelGoneFromTheDeviceIsDeletedWithItsMappings() throws Exception {
		TestVlm vlm = new TestVlm("q2", "sceQ2", 1000, TestVlm.SAMPLE_WALK);
		try {
			// Before the change, ds3's vlink id is in the IPDR table under key 2_4.
			assertEquals(Integer.valueOf(stored("q2").getVlinkByName("q2_Cable1/0-ds3").getVlinkIndex()),
					vlm.ipdr.getTable("downVlinkId").get("127.0.0.1 2_4"));
			// Free downstream ids are counted before the change, so the deletion can be shown to
			// return exactly one id.
			int freeBefore = DBFactory.getDataRepository().countFreeVlinksRelatedToSce("sceQ2", (short) 1);
			// The walk drops these OID lines, so the next query no longer finds the channel ds3.
			vlm.changeWalk(TestVlm.walkWithout(".1.3.6.1.2.1.2.2.1.2.23", ".1.3.6.1.2.1.2.2.1.3.23", ".1.3.6.1.2.1.2.2.1.5.23",
					".1.3.6.1.2.1.31.1.2.1.3.2.23"));
			// startQuery must accept the new query; the checks after it read the stored result and
			// the leg table directly.
			assertTrue(DeviceQueryMngr.getInstance().startQuery("q2", true));

			assertNull(stored("q2").getVlinkByName("q2_Cable1/0-ds3"));
			assertNull(vlm.ipdr.getTable("downVlinkId").get("127.0.0.1 2_4"));
			assertEquals(freeBefore + 1, DBFactory.getDataRepository().countFreeVlinksRelatedToSce("sceQ2", (short) 1));
		} finally {
			vlm.stop();
		}
	}

	@Test
	public void upstreamMovedToAnotherMacDomainLeavesItsOldKeys() throws Exception {
		TestVlm vlm = new TestVlm("q6", "sceQ6", 1000, TestVlm.SAMPLE_WALK);
		try {
			// Precondition: before the move, the DHCP leg holds the wideband key for upstream 0x1f
			// under MAC domain 2.
			assertTrue(vlm.dhcp.getTable("downVlinkId").containsKey("10.1.0.1 001f0002_WB"));
			// upstream ifIndex 30 moves from MAC domain 2 to 3, which gets a bonding group too
			String walk = TestVlm.walkWithout(".1.3.6.1.2.1.31.1.2.1.3.2.30");
			// The walk is a temp copy made by walkWithout, so appending to it leaves the sample
			// walk untouched.
			Files.write(Paths.get(walk), Arrays.asList(".1.3.6.1.2.1.31.1.2.1.3.3.30 = INTEGER: 1",
					".1.3.6.1.4.1.4491.2.1.20.1.23.1.2.3.257 = Hex-STRING: 01 02"), StandardOpenOption.APPEND);
			vlm.changeWalk(walk);
			assertTrue(DeviceQueryMngr.getInstance().startQuery("q6", true));

			// The key follows the upstream to domain 3, and the old domain 2 key must be gone
			// rather than kept beside it.
			assertTrue(vlm.dhcp.getTable("downVlinkId").containsKey("10.1.0.1 001f0003_WB"));
			assertFalse(vlm.dhcp.getTable("downVlinkId").containsKey("10.1.0.1 001f0002_WB"));
		} finally {
			vlm.stop();
		}
	}

	@Test
	public void giaddrGoneFromTheDeviceLeavesTheLegs() throws Exception {
		TestVlm vlm = new TestVlm("q5", "sceQ5", 1000, TestVlm.SAMPLE_WALK);
		try {
			// Precondition: the upstream key exists under the giaddr that is about to vanish.
			assertTrue(vlm.dhcp.getTable("upVlinkId").containsKey("10.1.128.1 001f0002"));
			vlm.changeWalk(TestVlm.walkWithout(".1.3.6.1.2.1.4.20.1.1.10.1.128.1", ".1.3.6.1.2.1.4.20.1.2.10.1.128.1"));
			assertTrue(DeviceQueryMngr.getInstance().startQuery("q5", true));

			assertEquals("[10.1.0.1, 10.2.0.1]", java.util.Arrays.toString(stored("q5").getAllGiaddr()));
			// The giaddr removal must reach the DHCP leg as an updateRemoveGiaddr call. Only that
			// giaddr's keys go; the same upstream stays under 10.1.0.1.
			assertTrue(vlm.dhcp.getSyncRecords().contains("updateRemoveGiaddr 10.1.128.1"));
			assertFalse(vlm.dhcp.getTable("upVlinkId").containsKey("10.1.128.1 001f0002"));
			assertTrue(vlm.dhcp.getTable("upVlinkId").containsKey("10.1.0.1 001f0002"));
		} finally {
			vlm.stop();
		}
	}

	@Test
	public void channelsFindingNoFreeIdAreIgnored() throws Exception {
		// A vlink_max of 3 leaves only three downstream ids for the whole device.
		TestVlm vlm = new TestVlm("q3", "sceQ3", 3, TestVlm.SAMPLE_WALK);
		try {
			// 7 downstream channels (4 in the bonding group vlink) for 3 ids; the 3 upstreams fit
			assertEquals(4, DBFactory.getDataRepository().getIgnoredChannels("sceQ3", (short) 1).size());
			// Direction 0 is the upstream side, which loses nothing.
			assertEquals(0, DBFactory.getDataRepository().getIgnoredChannels("sceQ3", (short) 0).size());
			// All three downstream ids are in use, so none are left free.
			assertEquals(0, DBFactory.getDataRepository().countFreeVlinksRelatedToSce("sceQ3", (short) 1));
			for (Map.Entry<String, Integer> entry : vlm.ipdr.getTable("downVlinkId").entrySet()) {
				// No downstream id the IPDR leg received may exceed the limit of 3.
				assertTrue(entry.toString(), entry.getValue().intValue() <= 3);
			}
		} finally {
			vlm.stop();
		}
	}

	@Test
	public void deviceThatDoesNotAnswerFailsWithItsReason() throws Exception {
		// A null walk starts no agent, so nothing answers on the device's SNMP port and the first
		// query can only fail.
		TestVlm vlm = new TestVlm("q4", "sceQ4", 1000, null);
		try {
			// Returns once the query has left the not-started, in-process and waiting states.
			DeviceData device = vlm.waitForQuery();
			String state = device.getQueryStateDescription();
			// The state text starts with the failure status and carries the reason.
			assertTrue(state, state.startsWith(DeviceQueryObserver.QUERY_STATUS[DeviceQueryObserver.QUERY_FAILURE])
					&& state.contains("does not answer"));
			// A failed query still reports the end of its sync to the DHCP leg, with success
			// false.
			assertTrue(vlm.dhcp.getSyncRecords().contains("deviceSyncIsDone q4 fullSync false success false"));
			// Nothing was stored for q4, so the repository reports no vlinks.
			assertFalse(DBFactory.getDataRepository().getAllVlinksRelateToDevice("q4", new VLinkData()));
		} finally {
			vlm.stop();
		}
	}
}
