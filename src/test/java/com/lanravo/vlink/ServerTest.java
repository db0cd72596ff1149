/*
 * Starts a fixture server before each test and connects to it over JMX through Api. It checks the
 * VLinkApi operations against the sample walk's device s1, and it checks the user log lines
 * written during the test. userLogStart marks the log's length at the start, so userLog gives only
 * what this test added. The operations the legs call are reached through invoke, which calls the
 * manager MBean on the fixture's own MBeanServer rather than over the connection. The After step
 * closes the connection before stopping the server.
 */
package com.lanravo.vlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lorsaza.management.api.common.Api;
import com.lorsaza.management.common.Exceptions;
import com.lorsaza.management.common.WrapperException;
import com.lorsaza.management.smm.database.DBFactory;
import com.lanravo.vlink.device.DeviceContainer;
import com.lanravo.vlink.device.DeviceData;
import com.lanravo.vlink.device.DeviceIllegalNameException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The server start, the init sync, the user log and the manager operations, over a real JMX
 * connection to the started server.
 */
public class ServerTest {

	/**
	 * A path relative to the working directory the tests run in.
	 */
	private static final String USER_LOG = "logs/vlm-user.log";

	private TestVlm vlm;
	private Api api;
	private VLinkApi vlinkApi;
	/** the user log's length when the test began */
	private long userLogStart;

	@Before
	public void start() throws Exception {
		// File.length gives 0 when the log does not exist yet, so userLog then returns the whole
		// file.
		userLogStart = new File(USER_LOG).length();
		vlm = new TestVlm("s1", "sceS1", 1000, TestVlm.SAMPLE_WALK);
		// Connects to the JMX port the fixture wrote into the server's config.
		api = Api.connect("127.0.0.1", vlm.jmxPort);
		vlinkApi = api.getVLinkApi();
	}

	@After
	public void stop() throws Exception {
		api.close();
		vlm.stop();
	}

	/**
	 * What the user log got since the test began.
	 */
	private String userLog() throws Exception {
		// Reads the whole log and keeps the bytes after the offset taken in start; a 5000 byte log
		// begun at 4200 gives its last 800 bytes.
		byte[] log = Files.readAllBytes(Paths.get(USER_LOG));
		return new String(log, (int) userLogStart, log.length - (int) userLogStart);
	}

	@Test
	public void operationsAnswerFromWhatWasQueried() throws Exception {
		assertTrue(vlinkApi.isVlmRunning());
		// Element 0 is the giaddrs joined by ';' and element 1 the seven vlinks. Element 2 holds
		// the counts 3 and 4, matching the three upstream and four downstream vlinks.
		Object[] device = vlinkApi.getFormattedDevice("s1", Boolean.TRUE);
		assertEquals("10.1.0.1;10.1.128.1;10.2.0.1", device[0]);
		assertEquals(7, ((java.util.List) device[1]).size());
		assertArrayEquals(new Integer[] { 3, 4 }, (Integer[]) device[2]);
		// Names come in sorted order; from an empty start, the first three are
		// s1_Cable1/0-downstream:257, s1_Cable1/0-ds3 and s1_Cable1/0-us0.
		VLinkData.DeviceVLinks[] first = vlinkApi.getVLinksNamesInRange("sceS1", "", 3);
		assertEquals("s1_Cable1/0-downstream:257", first[0].getName());
		// Starting after s1_Cable1/0-us0, which is left out, the remaining four are us1 and the
		// three Cable2 vlinks, ending at s1_Cable2/0-us0.
		VLinkData.DeviceVLinks[] rest = vlinkApi.getVLinksNamesInRange("sceS1", first[2].getName(), 100);
		assertEquals(4, rest.length);
		assertEquals("s1_Cable2/0-us0", rest[3].getName());
		assertTrue(userLog().contains("Device s1 was added to the VLink manager."));
	}

	@Test
	public void callersCallsAnswerFromTheDevice() throws Exception {
		assertTrue(vlinkApi.isSceExist("sceS1"));
		assertFalse(vlinkApi.isSceExist("nosce"));
		assertEquals("sceS1", vlinkApi.getDeviceSceName("s1"));
		// An unknown name gives -1 at its own position, while known names get their ids.
		int[] ids = vlinkApi.getVlinkIDs(new String[] { "s1_Cable1/0-ds3", "nosuch" });
		assertEquals(-1, ids[1]);
		// Direction 1 is the downstream side, to which the ds3 vlink belongs.
		assertEquals("s1_Cable1/0-ds3", vlinkApi.getChannelName(ids[0], (short) 1, "s1"));
		assertEquals(3, vlinkApi.getDeviceVlinks("s1", "upVlinkId").length);
		// The cmts1-host prefix is expected back as the device name s1.
		assertEquals("s1_Cable1/0-ds3", vlinkApi.changeVlinkName("cmts1-host_Cable1/0-ds3"));
		try {
			vlinkApi.getDeviceSceName("nosuch");
			fail();
		} catch (WrapperException e) {
			// The failure arrives wrapped, and the root cause found by Exceptions.getRoot carries
			// the missing device's message.
			assertEquals("Device nosuch does not exist", Exceptions.getRoot(e).getMessage());
		}
	}

	@Test
	public void illegalDeviceNameRaisesItsException() throws Exception {
		try {
			// A name with a space raises DeviceIllegalNameException itself, not a
			// WrapperException, and its message contains the name.
			vlinkApi.getDeviceAliases("two words");
			fail();
		} catch (DeviceIllegalNameException e) {
			assertTrue(e.getMessage().contains("two words"));
		}
	}

	@Test
	public void hostNameHeldByAnotherDeviceIsRefused() throws Exception {
		// The second device goes into the container directly, with no config entry or query, only
		// to hold the host name taken-name.
		DeviceData other = new DeviceData("s1b", "taken-name", (short) 0, true);
		DeviceContainer.getInstance().addDevice("s1b", other);
		// The refusal comes back as text in the answer, not as an exception, and s1's sysName
		// stays s1.
		Object[] answer = vlinkApi.setDeviceHostName("s1", "taken-name");
		assertTrue(Arrays.toString(answer), answer[0].toString().contains("is used by another device"));
		assertEquals("s1", DeviceContainer.getInstance().getDevice("s1").getSysName());
		assertTrue(userLog().contains("Host name taken-name is already used by taken-name"));
		// the host name s1 gave up is free for another device
		assertEquals("Host name of device s1b is cmts1-host", vlinkApi.setDeviceHostName("s1b", "cmts1-host")[0]);
		// s1b is taken out of the container again before the fixture stops.
		DeviceContainer.getInstance().removeDevice("s1b");
	}

	@Test
	public void removedDeviceLosesItsVlinksAndMappings() throws Exception {
		// Precondition: the DHCP leg holds s1's upstream keys, so the empty tables checked below
		// show that the removal cleared them.
		assertFalse(vlm.dhcp.getTable("upVlinkId").isEmpty());
		// One call must take the stored vlinks, the container entry, both DHCP tables and the IPDR
		// down table.
		vlinkApi.removeDevices(new String[] { "s1" });
		assertFalse(DBFactory.getDataRepository().getAllVlinksRelateToDevice("s1", new VLinkData()));
		assertNull(DeviceContainer.getInstance().getDevice("s1"));
		assertTrue(vlm.dhcp.getTable("upVlinkId").isEmpty());
		assertTrue(vlm.dhcp.getTable("downVlinkId").isEmpty());
		assertTrue(vlm.ipdr.getTable("downVlinkId").toString(), vlm.ipdr.getTable("downVlinkId").isEmpty());
		assertTrue(userLog().contains("Device s1 was removed from the VLink manager."));
	}

	@Test
	public void initSyncWithoutLegsTimesOutInTheUserLog() throws Exception {
		// The fixture from start is stopped first, because this test needs one started with no
		// legs and its own wait. Assigning the new one to vlm lets the After step stop it.
		vlm.stop();
		// -119000 ms plus the 120000 ms an SCE adds leaves one second to wait
		TestVlm noLegs = new TestVlm("t1", "sceT1", 1000, TestVlm.SAMPLE_WALK, false, -119000);
		vlm = noLegs;
		{
			assertTrue(userLog().contains("The legs did not confirm the initial mapping tables within 1 seconds."));
			// The device query completes even though no leg confirmed the initial tables.
			assertEquals("Completed", DeviceContainer.getInstance().getDevice("t1").getQueryStateDescription());
			// a leg started alone still gets its tables
			noLegs.mbeanServer.registerMBean(noLegs.ipdr, com.lorsaza.management.common.MBeanNames.IPDR_LEG);
			// Syncing sceT1 by hand sends its tables to the leg registered just above; the
			// String[] argument lists the SCE names.
			invoke("synchVLMWithVLink", new Object[] { new String[] { "sceT1" } }, String[].class);
			assertTrue(noLegs.ipdr.getTable("downVlinkId").containsKey("127.0.0.1 2_4"));
		}
	}

	@Test
	public void legsCallsOnTheManagerAnswerFromItsDevices() throws Exception {
		// A giaddr of s1 with a null second argument returns true and causes a successful full
		// sync of s1.
		assertEquals(Boolean.TRUE, invoke("setMappingsForIp", new Object[] { "10.1.128.1", null }, String.class, String.class));
		assertTrue(vlm.dhcp.getSyncRecords().contains("deviceSyncIsDone s1 fullSync true success true"));
		// An address that no device has gives false.
		assertEquals(Boolean.FALSE, invoke("setMappingsForIPDRIp", new Object[] { "192.0.2.99" }, String.class));
		DeviceGiaddInfo info = (DeviceGiaddInfo) invoke("missingVlinkAssicoation", new Object[] { "s1" }, String.class);
		assertTrue(info.getGiaddrs().contains(Long.valueOf(0x0A018001L)));
		assertEquals(Boolean.TRUE, invoke("isSCEExistsForVLM", new Object[] { "sceS1" }, String.class));
		assertEquals(Boolean.FALSE, invoke("isSCEExistsForVLM", new Object[] { "nosce" }, String.class));
	}

	/**
	 * Builds the JMX signature from the parameter classes' names, since MBeanServer.invoke matches
	 * operations by them; String[].class gives "[Ljava.lang.String;". The call goes to the manager
	 * MBean on the fixture's in-process MBeanServer, not over the Api connection.
	 */
	private Object invoke(String operation, Object[] params, Class... types) throws Exception {
		String[] signature = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			signature[i] = types[i].getName();
		}
		return vlm.mbeanServer.invoke(com.lorsaza.management.common.MBeanNames.VLINK_MNGR, operation, params, signature);
	}
}
