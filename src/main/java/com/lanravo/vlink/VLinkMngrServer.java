/*
 * Boots the vlink manager from a settings file and returns a handle whose stop undoes the start.
 * start fills the shared SCE and device singletons from the file's SCE and Device sections and
 * registers one manager MBean. It then exposes the MBean server through a JMX RMI connector that
 * listens only on loopback, and finally launches the init operation. The query manager's stop flag
 * links the two ends: start clears it and stop sets it first.
 */
package com.lanravo.vlink;

import com.lorsaza.management.common.CompleteConfFile;
import com.lorsaza.management.common.MBeanNames;
import com.lorsaza.management.framework.fsmanager.FileManagerMBean;
import com.lanravo.vlink.device.DeviceConfig;
import com.lanravo.vlink.device.DeviceContainer;
import com.lanravo.vlink.device.DeviceQueryMngr;
import com.lanravo.vlink.sce.SceContainer;
import com.lanravo.vlink.sce.SceObject;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import org.apache.log4j.Logger;

/**
 * The start of the VLM server: reads the settings file, creates the SCEs and the configured
 * devices, registers the manager MBean, serves the MBean server over JMX on 127.0.0.1 and starts
 * the initial sync, after which every device is queried.
 */
public final class VLinkMngrServer {

	private static final Logger logCat = Logger.getLogger(VLinkMngrServer.class);
	private static final String GENERAL = "General";

	private final MBeanServer mbeanServer;
	/**
	 * Kept so stop can unexport the registry and release its port.
	 */
	private final Registry registry;
	private final JMXConnectorServer connector;

	private VLinkMngrServer(MBeanServer mbeanServer, Registry registry, JMXConnectorServer connector) {
		this.mbeanServer = mbeanServer;
		this.registry = registry;
		this.connector = connector;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: VLinkMngrServer <settings file>");
			System.exit(2);
		}
		start(ManagementFactory.getPlatformMBeanServer(), args[0]);
	}

	public static VLinkMngrServer start(MBeanServer mbeanServer, String settingsFile) throws Exception {
		CompleteConfFile conf = new CompleteConfFile(settingsFile);
		System.setProperty(FileManagerMBean.CODE_ROOT_KEY, conf.getParam(GENERAL, "code_root", "." + File.separator));
		VLinkConfiguration.getInstanace().setLogAll(conf.getBooleanParam(GENERAL, "log_all", false));
		// Cleared because stop sets it on this shared singleton; without this, a start after a
		// stop would refuse every query.
		DeviceQueryMngr.getInstance().setToStop(false);

		CompleteConfFile.Section[] sces = conf.getSections("SCE ");
		for (int i = 0; i < sces.length; i++) {
			// substring(4) drops "SCE ", so a section named "SCE east" yields "east". A missing
			// number defaults to 0, but a non-numeric one throws NumberFormatException and aborts
			// the whole start.
			SceContainer.getInstance().addSce(new SceObject(Integer.parseInt(sces[i].getParam("index", "0")), sces[i]
					.getName().substring(4).trim(), Integer.parseInt(sces[i].getParam("vlink_max", "0"))));
		}
		VLinkMngrMBean mbean = new VLinkMngrMBean(mbeanServer, conf.getBooleanParam(GENERAL, "clear_stale_entries", false));
		CompleteConfFile.Section[] devices = conf.getSections("Device ");
		for (int i = 0; i < devices.length; i++) {
			CompleteConfFile.Section device = devices[i];
			// substring(7) drops "Device ". A missing ip or sce stays null, and a factor above
			// 32767 or a non-numeric one throws and aborts start. The two trailing flags are
			// always false for configured devices.
			mbean.addDevice(device.getName().substring(7).trim(), device.getParam("ip", null), device.getParam("sce", null),
					new DeviceConfig(device.getParam("vendor", "cisco"), device.getParam("community", "public"), Integer
							.parseInt(device.getParam("port", "161")), Short.parseShort(device.getParam(
							"upstream_factor", "100")), Short.parseShort(device.getParam("downstream_factor", "100")),
							Boolean.parseBoolean(device.getParam("log_all", "false")), false, false));
		}
		mbeanServer.registerMBean(mbean, MBeanNames.VLINK_MNGR);
		VLinkDataSynchMngr.getInstance().setMBeanServer(mbeanServer);

		int port = conf.getIntParam(GENERAL, "jmx_port", 9999);
		// Set before any export, since RMI writes this host into the stubs that clients receive.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		RMIServerSocketFactory loopback = new RMIServerSocketFactory() {
			public ServerSocket createServerSocket(int socketPort) throws java.io.IOException {
				// Backlog 0 picks the default queue length, and binding to the loopback address
				// hides the port from other hosts.
				return new ServerSocket(socketPort, 0, InetAddress.getLoopbackAddress());
			}

			// RMI shares one listening port between exports only when their socket factories are
			// equal, so equality by class lets the registry and the connector use the same port.
			public boolean equals(Object other) {
				return other != null && other.getClass() == getClass();
			}

			public int hashCode() {
				return getClass().hashCode();
			}
		};
		Registry registry = LocateRegistry.createRegistry(port, null, loopback);
		Map<String, Object> env = new HashMap<String, Object>();
		env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback);
		JMXConnectorServer connector = JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL(
				"service:jmx:rmi://127.0.0.1:" + port + "/jndi/rmi://127.0.0.1:" + port + "/jmxrmi"), env, mbeanServer);
		connector.start();
		logCat.info("VLink manager version " + VLMVersion.getVersion() + " serves JMX on 127.0.0.1:" + port);

		new VLinkInitOperation(mbean, conf, logCat).start();
		return new VLinkMngrServer(mbeanServer, registry, connector);
	}

	/**
	 * Stops the connector and the queries and forgets the devices and SCEs.
	 */
	public void stop() throws Exception {
		// Set first so that no new query can start during teardown.
		DeviceQueryMngr.getInstance().setToStop(true);
		connector.stop();
		// The forced unexport frees the port, so a later start can create the registry again.
		UnicastRemoteObject.unexportObject(registry, true);
		mbeanServer.unregisterMBean(MBeanNames.VLINK_MNGR);
		DeviceContainer.getInstance().stop();
		// The containers are singletons that outlive this instance; clearing them keeps a later
		// start from seeing this run's entries.
		SceContainer.getInstance().clear();
	}
}
