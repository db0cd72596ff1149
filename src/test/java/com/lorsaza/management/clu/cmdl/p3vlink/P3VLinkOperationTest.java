package com.lorsaza.management.clu.cmdl.p3vlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanravo.vlink.TestVlm;
import com.lanravo.vlink.device.DeviceContainer;
import com.lanravo.vlink.stubs.CmtsAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Each p3vlink operation through the real parser and operation, against a started server.
 */
public class P3VLinkOperationTest {

	/**
	 * Shared by every test in the class: started once before them and stopped after the last.
	 */
	private static TestVlm vlm;
	/**
	 * Exit status of the last p3vlink call, read by tests after a failing command.
	 */
	private static int status;

	@BeforeClass
	public static void start() throws Exception {
		vlm = new TestVlm("p1", "sceP1", 1000, TestVlm.SAMPLE_WALK);
	}

	@AfterClass
	public static void stop() throws Exception {
		vlm.stop();
	}

	/**
	 * Runs p3vlink against the test server; gives what it printed, keeps its exit status.
	 */
	static String p3vlink(String... args) throws Exception {
		// "--port" and the port go after the caller's arguments, so "--show" runs as "--show
		// --port" followed by the fixture's JMX port.
		String[] all = Arrays.copyOf(args, args.length + 2);
		all[args.length] = "--port";
		all[args.length + 1] = String.valueOf(vlm.jmxPort);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The output and error streams write to the same buffer, so error messages come back in
		// the returned text too.
		status = P3VLink.run(all, new PrintStream(out, true), new PrintStream(out, true));
		return out.toString();
	}

	@Test
	public void show() throws Exception {
		String out = p3vlink("--show");
		assertTrue(out, out.contains("p1") && out.contains("sceP1") && out.contains("Completed"));
	}

	@Test
	public void outputOptionWritesTheResultToTheFile() throws Exception {
		File file = File.createTempFile("p3vlink", ".txt");
		file.deleteOnExit();
		// With -o the result goes to the file and nothing is printed.
		assertEquals("", p3vlink("--show", "-o", file.getPath()));
		String written = new String(Files.readAllBytes(file.toPath()));
		assertTrue(written, written.contains("p1") && written.contains("sceP1") && written.contains("Completed"));
	}

	@Test
	public void showDevice() throws Exception {
		String out = p3vlink("--show-device", "-d", "p1", "--detail");
		// --detail adds the giaddrs, the counts of three up and four down vlinks, and each vlink's
		// id.
		assertTrue(out, out.contains("Giaddr: 10.1.128.1") && out.contains("Up vlinks: 3") && out.contains("Down vlinks: 4"));
		assertTrue(out, out.contains("p1_Cable1/0-ds3: id="));
		// A missing device prints only its message and exits with status 1.
		assertEquals("Device nosuch does not exist", p3vlink("--show-device", "-d", "nosuch").trim());
		assertEquals(1, status);
	}

	@Test
	public void showVlinks() throws Exception {
		// The SCE's vlink names are filtered by prefix. The Cable2 ones are ds0, ds1 and us0, one
		// per line, with ds0 first.
		String out = p3vlink("--show-vlinks", "-n", "sceP1", "--prefix", "p1_Cable2");
		assertEquals(3, out.trim().split("\n").length);
		assertTrue(out, out.startsWith("p1_Cable2/0-ds0 "));
	}

	@Test
	public void showVlinkData() throws Exception {
		String byName = p3vlink("--show-vlink-data", "--vlink-name", "p1_Cable1/0-ds3");
		// Takes the id as the text after "Vlink id: " up to the next whitespace. Looking the vlink
		// up by id, SCE and direction must then print exactly the same.
		String id = byName.split("Vlink id: ")[1].split("\\s")[0];
		String byId = p3vlink("--show-vlink-data", "--vlink-id", id, "-n", "sceP1", "--direction", "down");
		assertEquals(byName, byId);
		// The legacy channel ds0-L1 belongs to the bonding group vlink, so a lookup by that
		// channel name shows that vlink.
		String byChannel = p3vlink("--show-vlink-data", "--channel-name", "p1_Cable1/0-ds0-L1");
		assertTrue(byChannel, byChannel.startsWith("Vlink: p1_Cable1/0-downstream:257"));
		assertEquals("Error: Vlink nosuch does not exist", p3vlink("--show-vlink-data", "--vlink-name", "nosuch").trim());
	}

	@Test
	public void resync() throws Exception {
		assertEquals("The mapping tables of SCE sceP1 were sent to the legs", p3vlink("--resync", "-n", "sceP1").trim());
		// The resync is reported to the DHCP leg as a successful full sync for p1.
		assertTrue(vlm.dhcp.getSyncRecords().contains("deviceSyncIsDone p1 fullSync true success true"));
		assertEquals("The mapping tables of SCE sceP1 were sent to the legs", p3vlink("--resync-all").trim());
	}

	@Test
	public void startQuery() throws Exception {
		assertEquals("Query of device p1: Completed", p3vlink("--start-query", "-d", "p1").trim());
	}

	@Test
	public void importThenRemoveDevice() throws Exception {
		File csv = File.createTempFile("cmts", ".csv");
		csv.deleteOnExit();
		// p2 has none of p1's giaddrs, whose mappings its removal would take from the legs
		CmtsAgent agent = CmtsAgent.start(TestVlm.walkWithout(".1.3.6.1.2.1.4.20.1.1.10.1.0.1", ".1.3.6.1.2.1.4.20.1.1.10.1.128.1",
				".1.3.6.1.2.1.4.20.1.1.10.2.0.1", ".1.3.6.1.2.1.4.20.1.2.10.1.0.1", ".1.3.6.1.2.1.4.20.1.2.10.1.128.1",
				".1.3.6.1.2.1.4.20.1.2.10.2.0.1"), 0);
		// The eight fields are name, IP, SCE, vendor, community, SNMP port and two numeric
		// factors.
		Files.write(csv.toPath(), Arrays.asList("p2,127.0.0.1,sceP1,cisco,public," + agent.getPort() + ",100,100"));
		assertTrue(p3vlink("--import-cmts-details", "--file-name", csv.getPath()).contains("Device p2 was added and is queried"));
		// Polls --show up to 100 times at 50 ms until p2's line is followed by Completed; the (?s)
		// flag lets .* cross newlines.
		for (int i = 0; i < 100 && !p3vlink("--show").matches("(?s).*p2 .*Completed.*"); i++) {
			Thread.sleep(50);
		}
		// The agent is no longer needed once p2's query has completed.
		agent.stop();
		String out = p3vlink("--remove-device", "-d", "p2");
		// Removal reports the vlinks it takes: three up and four down, as for p1's walk.
		assertTrue(out, out.contains("Removing device p2 removes 3 up and 4 down vlinks") && out.contains("Device p2 removed"));
		assertEquals("Device ghost does not exist", p3vlink("--remove-device", "-d", "ghost").trim());
		assertEquals(1, status);
		assertNull(DeviceContainer.getInstance().getDevice("p2"));
		// p2 had p1's address, whose IPDR mappings went with it: send p1's again
		p3vlink("--resync-all");
	}

	@Test
	public void enableAndDisableLogging() throws Exception {
		assertEquals("Logging of device p1 is enabled", p3vlink("--enable-logging", "-d", "p1").trim());
		assertTrue(DeviceContainer.getInstance().getDevice("p1").isLogAll());
		assertEquals("Logging of device p1 is disabled", p3vlink("--disable-logging", "-d", "p1").trim());
		assertFalse(DeviceContainer.getInstance().getDevice("p1").isLogAll());
	}

	@Test
	public void setHostName() throws Exception {
		assertEquals("Host name of device p1 is p1-host", p3vlink("--set-host-name", "-d", "p1", "--host-name", "p1-host")
				.trim());
		assertTrue(p3vlink("--show").contains("p1-host"));
	}

	@Test
	public void deviceInternalDataAndItsReset() throws Exception {
		// Starts a query first, so the device's internal data holds its ips before it is read.
		p3vlink("--start-query", "-d", "p1");
		assertTrue(p3vlink("--get-device-internal-data", "-d", "p1").contains("ip[2]=10.2.0.1"));
		p3vlink("--reset-device_internal_cnt", "-d", "p1");
		// After the reset, the internal data has no ips left.
		assertTrue(p3vlink("--get-device-internal-data", "-d", "p1").contains("Could not find ips"));
	}

	@Test
	public void validateCmtsDetails() throws Exception {
		File csv = File.createTempFile("cmts", ".csv");
		csv.deleteOnExit();
		Files.write(csv.toPath(), Arrays.asList("p3,127.0.0.1,sceP1,cisco,public,161,100,100", "p4,1.2.3",
				"p5,127.0.0.1,nosce,cisco,public,161,100,100", "p6,127.0.0.1,sceP1,cisco,public,x,100,100"));
		String out = p3vlink("--validate-cmts-details", "--file", csv.getPath());
		assertTrue(out, out.contains("line 2: expected 8 fields") && out.contains("line 3: SCE nosce does not exist")
				&& out.contains("line 4: port and factors must be numbers") && out.contains("1 valid and 3 bad lines"));
		// Validation only checks the file; the valid line's device p3 is not added.
		assertNull(DeviceContainer.getInstance().getDevice("p3"));
	}

	@Test
	public void showVlinkMappings() throws Exception {
		String out = p3vlink("--show-vlink-mappings");
		// Each leg's tables are listed under their own heading as table name, key and id.
		assertTrue(out, out.contains("RDR DHCP leg mapping tables") && out.contains("upVlinkId 10.1.0.1 001f0002 -> "));
		assertTrue(out, out.contains("IPDR leg mapping tables") && out.contains("downVlinkId 127.0.0.1 2_257 -> "));
	}

	@Test
	public void showVlinkDetails() throws Exception {
		String out = p3vlink("--show-vlink-details", "-n", "sceP1");
		// 993 of 1000 ids are free because the seven downstream channels take seven ids. These are
		// the bonding group's three legacy channels and one wideband channel, plus ds3 and the two
		// Cable2 channels.
		assertTrue(out, out.contains("Max vlinks: 1000") && out.contains("\nFree downstream vlink ids: 993\n"));
		// (?s) lets the pattern span lines; the downstream vlink list must come before the ignored
		// upstream channels section.
		assertTrue(out, out.matches("(?s).*down \\d+ p1_Cable1/0-ds3.*Ignored upstream channels:.*"));
	}

	@Test
	public void queryShowAndImportPartialSubscribers() throws Exception {
		assertEquals("Device p1: 4 cable modems, 2 with only one vlink known were kept",
				p3vlink("--query-subs-partial-vlink", "-d", "p1").trim());
		// modem 3's upstream and modem 4's downstream ifIndex are no interface; modems 1 and 2 are full
		String kept = p3vlink("--show-subs-partial-vlink", "-d", "p1");
		// Modem 3 is kept with up -1 and modem 4 with down -1, where -1 marks the side with no
		// known vlink.
		assertTrue(kept, kept.contains("p1 10.2.0.10 00:11:22:33:44:03 up -1 down ")
				&& kept.contains("p1 10.2.0.11 00:11:22:33:44:04 up ") && kept.contains(" down -1"));
		assertFalse(kept, kept.contains("10.1.0.10"));
		// Importing writes the two kept modems as subscribers.
		assertEquals("Device p1: 2 subscribers imported", p3vlink("--import-subs-into-db", "-d", "p1").trim());
		// Reads modem 3's downstream id, the number after "up -1 down ".
		String down = kept.split("up -1 down ")[1].split("\\s")[0];
		// That modem is then found among the subscribers of its downstream vlink.
		assertTrue(p3vlink("--show-subs", "--vlink-id", down, "--direction", "down").contains("10.2.0.10"));
	}

	@Test
	public void snmpBackgroundQuery() throws Exception {
		// Mode all prints one line per cable modem, four for p1.
		String all = p3vlink("--snmp-bg-query", "-d", "p1", "-m", "all");
		assertEquals(all, 4, all.trim().split("\n").length);
		assertTrue(all, all.matches("(?s).*10\\.1\\.0\\.10 up \\d+ down \\d+.*"));
		// partial,mac keeps only the two partial modems and starts each line with the modem's MAC.
		String partial = p3vlink("--snmp-bg-query", "-d", "p1", "-m", "partial,mac");
		assertTrue(partial, partial.startsWith("00:11:22:33:44:03 up -1 down "));
		assertEquals(2, partial.trim().split("\n").length);
	}

	@Test
	public void importQueueThroughTheIpdrTable() throws Exception {
		// The raw IPDR sample is mapped through the IPDR leg's downVlinkId table.
		String out = p3vlink("--import-queue", "--file-name", "stubs/ipdr-sample.raw");
		// The bonding group's id, read from the key the IPDR leg holds for it.
		int wbId = ((Integer) vlm.ipdr.getTable("downVlinkId").get("127.0.0.1 2_257")).intValue();
		assertTrue(out, out.contains("10.1.0.11 up ") && out.contains(" down " + wbId));
		// A record whose key has no entry in the table is reported with that key instead of ids.
		assertTrue(out, out.contains("10.2.0.10 could not be mapped: 3_9"));
		// Naming p1 with -d gives the same output as naming no device.
		assertEquals(out, p3vlink("--import-queue", "--file-name", "stubs/ipdr-sample.raw", "-d", "p1"));
		// For an unknown device, the command fails with an error that names it.
		assertEquals("Error: IPDR leg holds no giaddrs of device nosuch",
				p3vlink("--import-queue", "--file-name", "stubs/ipdr-sample.raw", "-d", "nosuch").trim());
	}
}
