// Stand-in launcher for the VLink manager with the two leg stand-ins in its MBean server, not part of the product.
package com.lanravo.vlink.stubs;

import java.lang.management.ManagementFactory;
import java.util.concurrent.CountDownLatch;

import javax.management.MBeanServer;

import com.lanravo.vlink.VLinkMngrServer;

/**
 * Registers the leg stand-ins in the platform MBean server, then starts the real VLM server.
 */
public class VLinkMngrWithLegs {

	/** VLinkMngrWithLegs &lt;settingsFile&gt;: runs until the process is stopped. */
	public static void main(String[] args) throws Exception {
		if (args.length != 1) {
			System.err.println("usage: VLinkMngrWithLegs <settingsFile>");
			System.exit(2);
		}
		MBeanServer server = ManagementFactory.getPlatformMBeanServer();
		LegStandIn.register(server);
		VLinkMngrServer.start(server, args[0]);
		new CountDownLatch(1).await();
	}
}
