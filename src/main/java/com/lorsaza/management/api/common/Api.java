/*
 * Opens a JMX connection to the server, keeps the connector and its MBean server connection for
 * the client proxies, and hands out a VLinkApi bound to itself. connect must succeed before any
 * proxy is made, and close ends the connection for every proxy made from this instance.
 */
package com.lorsaza.management.api.common;

import com.lanravo.vlink.VLinkApi;
import com.lanravo.vlink.VlinkMngrApi;

import java.io.IOException;
import java.lang.reflect.Constructor;

import javax.management.MBeanServerConnection;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

/**
 * The dispatcher: holds the JMX connection to the VLM server and gives the APIs that use it.
 */
public class Api {

	private final JMXConnector connector;
	private final MBeanServerConnection connection;

	private Api(JMXConnector connector) throws IOException {
		this.connector = connector;
		// The MBean server connection is fetched once and shared by every proxy.
		this.connection = connector.getMBeanServerConnection();
	}

	/**
	 * Connects to the JMX RMI connector that the server serves at host:port.
	 */
	public static Api connect(String host, int port) throws IOException {
		return new Api(JMXConnectorFactory.connect(
				new JMXServiceURL("service:jmx:rmi:///jndi/rmi://" + host + ":" + port + "/jmxrmi")));
	}

	public MBeanServerConnection getConnection() {
		return connection;
	}

	/**
	 * A VlinkMngrApi over this connection. Its constructor is package-private, hence reflection.
	 */
	public VLinkApi getVLinkApi() {
		try {
			// Each call builds a new proxy; a missing constructor or failed reflection is rethrown
			// as an unchecked exception.
			Constructor<VlinkMngrApi> constructor = VlinkMngrApi.class.getDeclaredConstructor(Api.class);
			constructor.setAccessible(true);
			return constructor.newInstance(this);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public void close() throws IOException {
		connector.close();
	}
}
