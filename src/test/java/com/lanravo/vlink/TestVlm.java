package com.lanravo.vlink;

import com.lorsaza.management.common.MBeanNames;
import com.lanravo.vlink.device.DeviceContainer;
import com.lanravo.vlink.device.DeviceData;
import com.lanravo.vlink.device.DeviceQueryObserver;
import com.lanravo.vlink.stubs.CmtsAgent;
import com.lanravo.vlink.stubs.LegStandIn;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;

/**
 * Test fixture: the CMTS stand-in on a free port with a walk file, the two leg stand-ins and the
 * VLM server started as its start does, with one SCE and one device on free ports.
 */
public class TestVlm {

	public static final String SAMPLE_WALK = "stubs/cmts-sample.walk";

	/**
	 * A fresh MBeanServer for each fixture, so the legs and server of one fixture are not
	 * registered in another's.
	 */
	public final MBeanServer mbeanServer = MBeanServerFactory.newMBeanServer();
	public final LegStandIn dhcp = new LegStandIn("RDR DHCP leg", false);
	public final LegStandIn ipdr = new LegStandIn("IPDR leg", true);
	public final int jmxPort;
	public final String device;
	public CmtsAgent agent;
	public VLinkMngrServer server;

	public TestVlm(String device, String sce, int vlinkMax, String walk) throws Exception {
		// Legs registered and a minimum init wait of 1000 ms.
		this(device, sce, vlinkMax, walk, true, 1000);
	}

	/**
	 * Starts everything; the device's SNMP port is the agent's, or a closed port when walk is null.
	 */
	public TestVlm(String device, String sce, int vlinkMax, String walk, boolean withLegs, long minInitWait)
			throws Exception {
		this.device = device;
		jmxPort = freePort();
		// Taken even when walk is null; with no agent started, nothing listens on it and the
		// device's queries fail.
		int snmpPort = freePort();
		if (walk != null) {
			agent = CmtsAgent.start(walk, snmpPort);
		}
		File conf = File.createTempFile("vlm", ".conf");
		conf.deleteOnExit();
		FileWriter writer = new FileWriter(conf);
		writer.write("[General]\njmx_port=" + jmxPort + "\nminimum_init_sync_tyme_in_mili=" + minInitWait + "\n[SCE " + sce
				+ "]\nindex=1\nvlink_max=" + vlinkMax + "\n[Device " + device + "]\nip=127.0.0.1\nport=" + snmpPort
				+ "\ncommunity=public\nsce=" + sce + "\nvendor=cisco\n");
		writer.close();
		if (withLegs) {
			// The legs are registered before the server starts, so its init sync finds them; with
			// withLegs false, the init sync has no leg to confirm its tables.
			mbeanServer.registerMBean(dhcp, MBeanNames.RDR_DHCP_LEG);
			mbeanServer.registerMBean(ipdr, MBeanNames.IPDR_LEG);
		}
		server = VLinkMngrServer.start(mbeanServer, conf.getPath());
		waitForQuery();
	}

	/**
	 * Waits until the device's query (started by the init sync) has ended.
	 */
	public DeviceData waitForQuery() throws InterruptedException {
		DeviceData data = DeviceContainer.getInstance().getDevice(device);
		// Polls up to 200 times at 50 ms, about ten seconds, and returns on any state other than
		// the three waiting ones, whether completed or failed.
		for (int i = 0; i < 200; i++) {
			String state = data.getQueryStateDescription();
			if (!state.equals(DeviceQueryObserver.QUERY_STATUS[DeviceQueryObserver.QUERY_NOT_STARTED])
					&& !state.equals(DeviceQueryObserver.QUERY_STATUS[DeviceQueryObserver.QUERY_IN_PROCESS])
					&& !state.equals(DeviceQueryObserver.QUERY_STATUS[DeviceQueryObserver.QUERY_WAITING_FOR_PROCESS])) {
				return data;
			}
			Thread.sleep(50);
		}
		throw new IllegalStateException("query of " + device + " did not end");
	}

	/**
	 * Serves another walk file on the same port.
	 */
	public void changeWalk(String walk) throws IOException {
		// Keeps the port because the device's config points at it; this needs a running agent, so
		// it cannot serve a fixture built with a null walk.
		int port = agent.getPort();
		agent.stop();
		agent = CmtsAgent.start(walk, port);
	}

	public void stop() throws Exception {
		server.stop();
		if (agent != null) {
			agent.stop();
		}
	}

	private static int freePort() throws IOException {
		// Binding port 0 lets the system pick a free port, which is read and then released for the
		// server or agent to bind.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/**
	 * The sample walk less the lines of the given OIDs.
	 */
	public static String walkWithout(String... oids) throws Exception {
		List<String> walk = new ArrayList<String>();
		for (String line : Files.readAllLines(Paths.get(TestVlm.SAMPLE_WALK))) {
			// The OID is the text before the first space of a walk line; lines whose OID is listed
			// are dropped.
			if (!java.util.Arrays.asList(oids).contains(line.split(" ")[0])) {
				walk.add(line);
			}
		}
		// The result goes to a temp file removed when the JVM exits, and its path is returned for
		// changeWalk or CmtsAgent.start.
		File changed = File.createTempFile("cmts", ".walk");
		changed.deleteOnExit();
		Files.write(changed.toPath(), walk);
		return changed.getPath();
	}
}
